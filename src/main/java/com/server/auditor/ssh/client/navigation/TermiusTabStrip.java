/*
 * Draws a tab strip as a decor view inside its parent ViewPager: one text view per adapter page,
 * plus a shadow view along the bottom edge. On attach it registers an inner observer for page
 * scrolls, page selection, adapter swaps and data changes. Each of these events rebinds tab text,
 * colours and icons, remeasures the tabs and lays them out shifted by the scroll offset, so the
 * tabs slide sideways with the pages. currentIdx, pagePosition and positionOffset hold the shared
 * scroll state, and suppressLayout blocks requestLayout while tab content is rewritten.
 * setTabModelList supplies per-tab titles, colours and icons that override the adapter's page
 * titles.
 */
package com.server.auditor.ssh.client.navigation;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.TextViewCompat;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The DecorView annotation makes ViewPager treat this view as decoration rather than as a page.
 * onAttachedToWindow throws unless the ViewPager is the direct parent.
 */
@ViewPager.DecorView
public class TermiusTabStrip extends ViewGroup {
    /**
     * One object serves as both the pager listener and the adapter data observer; it is removed on
     * detach and on adapter swaps.
     */
    private final PagerObserver pageListener = new PagerObserver();
    /**
     * The constructor reads only index 0, the text appearance resource.
     */
    private static final int[] TEXT_STYLE_ATTRS;
    /**
     * Index of the highlighted tab. It is updated while scrolling by rounding position plus
     * offset, and on selections made while the pager is idle.
     */
    private int currentIdx = 0;

    /**
     * Set on attach and cleared on detach; the observer callbacks that dereference it rely on the
     * strip being attached.
     */
    ViewPager pager;
    private ArrayList<AppCompatTextView> tabViews = new ArrayList<>();
    private List<NavigationItem> tabModels = new ArrayList<>();
    /**
     * Weak, so the strip does not keep a replaced adapter alive; it is used to find the old
     * adapter to unregister from.
     */
    private WeakReference<PagerAdapter> adapterRef;
    /**
     * Total horizontal travel shared among the tabs in layoutTabs; it is -1 until createTabs loads
     * it from resources.
     */
    private int maxTabWidth = -1;

    private int shadowHeight = 0;
    private View shadowView;
    private int pagePosition;

    /**
     * While true, requestLayout is ignored, so text and measure changes made during a bind do not
     * queue another layout pass.
     */
    private boolean suppressLayout;
    private int textAppearance;
    /**
     * True while layoutTabs runs; updateFromAdapter skips its own layout call in that case.
     */
    private boolean updatingIndicator;
    /**
     * The chained initialiser sets pagePosition to currentIdx and this field to the same value, so
     * both start at 0.
     */
    float positionOffset = pagePosition = currentIdx;

    static {
        TEXT_STYLE_ATTRS = new int[]{android.R.attr.textAppearance, android.R.attr.textSize, android.R.attr.textColor, android.R.attr.gravity};
    }

    public TermiusTabStrip(@NonNull Context context) {
        this(context, null);
    }

    public TermiusTabStrip(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        shadowView = new View(context);
        // A text appearance of 0 means none was given in XML, and createTabs then leaves tab text
        // styling at its defaults.
        TypedArray a = context.obtainStyledAttributes(attrs, TEXT_STYLE_ATTRS);
        this.textAppearance = a.getResourceId(0, 0);
        a.recycle();
        // The shadow height feeds both the shadow's layout params in createTabs and its measure
        // spec in onMeasure.
        shadowHeight = getResources().getDimensionPixelSize(R.dimen.choose_purchase_plans_tabs_elevation);
        float density = context.getResources().getDisplayMetrics().density;
    }

    /**
     * Adds tabsCount tab views and then the shadow, so the shadow is the last child. The tabs of an
     * earlier attach are dropped first.
     */
    private void createTabs(int tabsCount) {
        removeAllViews();
        tabViews.clear();
        Typeface robotoFont = ResourcesCompat.getFont(getContext(), R.font.circularstd_medium);
        maxTabWidth = getResources().getDimensionPixelSize(R.dimen.choose_purchase_plans_tabs_maximum_width);
        for (int i = 0; i < tabsCount; i++) {
            final int finalI = i;
            AppCompatTextView tab = new AppCompatTextView(getContext());
            tab.setCompoundDrawablePadding(getContext().getResources().getDimensionPixelSize(R.dimen.choose_purchase_plans_tabs_drawable_padding));
            tab.setGravity(Gravity.CENTER_VERTICAL);
            tabViews.add(tab);
            addView(tab);
            // finalI captures the tab index for the lambda, so each tab switches the pager to its
            // own page.
            tab.setOnClickListener(v -> {
                onTabClicked(finalI, v);
            });
        }
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, shadowHeight);
        addView(shadowView, layoutParams);

        // Text appearance, single-line ellipsis, 20sp size and the font are applied only when a
        // text appearance was set.
        if (textAppearance != 0) {
            for (AppCompatTextView tab : tabViews) {
                TextViewCompat.setTextAppearance(tab, textAppearance);
                tab.setSingleLine();
                tab.setEllipsize(TextUtils.TruncateAt.END);
                tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                tab.setTypeface(robotoFont);
            }
        }
    }

    private void onTabClicked(int index, View tab) {
        pager.setCurrentItem(index);
    }

    /**
     * Expects tabsCount to be no more than the number of tab views made by createTabs. Each title
     * starts as the adapter page title and is replaced by the model title when a model exists at
     * that index. For those tabs, getSummaryRes is used as the text colour resource and a non-zero
     * getTitleRes as the left icon. Tabs other than currentIdx get primary_light text and an icon
     * tinted with it.
     */
    private void bindTabText(PagerAdapter adapter, int tabsCount) {
        for (int i = 0; i < tabsCount; i++) {
            TextView tab = tabViews.get(i);
            CharSequence pageTitle = adapter.getPageTitle(i);
            if (tabModels.size() > i) {
                NavigationItem item = tabModels.get(i);
                pageTitle = item.getTitle();
                tab.setTextColor(ContextCompat.getColor(tab.getContext(), item.getSummaryRes()));
                if (item.getTitleRes() != 0) {
                    Drawable tabIcon = ContextCompat.getDrawable(tab.getContext(), item.getTitleRes());
                    if (i != currentIdx && tabIcon != null) {
                        // mutate gives this drawable its own state, so the tint does not spread to
                        // other drawables loaded from the same resource.
                        tabIcon = tabIcon.mutate();
                        tabIcon.setColorFilter(ContextCompat.getColor(tab.getContext(), R.color.primary_light), PorterDuff.Mode.SRC_IN);
                    }
                    tab.setCompoundDrawablesWithIntrinsicBounds(tabIcon, null, null, null);
                }
                if (i != currentIdx) {
                    tab.setTextColor(ContextCompat.getColor(tab.getContext(), R.color.primary_light));
                }
            }
            tab.setText(pageTitle);
        }

    }

    /**
     * Runs only when forced or when the offset differs from the stored one; a change of position
     * with the same offset is skipped. Each tab is centred vertically, and its left edge is centre
     * minus half its width, plus moveX times its index, minus moveX times (position + offset).
     * moveX is maxTabWidth divided by the tab count in integer division. For example, width 1000,
     * tab width 200, maxTabWidth 300 and three tabs give moveX 100, so tab 1 at position 0 and
     * offset 0.5 lands at 500-100+100-50 = 450.
     */
    void layoutTabs(int pagePosition, float positionOffset, boolean updateIndicator) {
        float pagePositionOffset = pagePosition + positionOffset;
        if (updateIndicator || positionOffset != this.positionOffset) {
            timber.log.Timber.d("---BadMagic pos=%d; offs=%f", pagePosition, positionOffset);
            updatingIndicator = true;
            int width = getWidth();
            int height = getHeight();
            int centerX = width / 2;
            int leftPadding = getPaddingLeft();
            int rightPadding = getPaddingRight();
            int topPadding = getPaddingTop();
            int bootomPadding = getPaddingBottom();

            for (int i = 0; i < tabViews.size(); i++) {
                TextView view = tabViews.get(i);

                int widthHalf = view.getMeasuredWidth() / 2;
                int heightHalf = view.getMeasuredHeight() / 2;

                int rightStop = centerX - widthHalf;
                int moveX = maxTabWidth/tabViews.size();
                int textLeft = rightStop + moveX * i - (int) (moveX * pagePositionOffset);
                int textTop = height / 2 - heightHalf;

                tabViews.get(i).layout(
                        textLeft,
                        textTop,
                        textLeft + view.getMeasuredWidth(),
                        textTop + view.getMeasuredHeight());
            }
            // The shadow spans its measured width along the bottom edge.
            int shadowHeight = shadowView.getMeasuredHeight();
            int shadowWidth = shadowView.getMeasuredWidth();
            shadowView.layout(0, height - shadowHeight, shadowWidth, height);
            // The stored values are reused by later calls from updateFromAdapter and onLayout.
            this.pagePosition = pagePosition;
            this.positionOffset = positionOffset;
            updatingIndicator = false;
        }
    }

    /**
     * A null adapter gives zero tabs, so nothing is bound or measured. Tabs are measured to at
     * most 80% of the inner width and the full inner height: 1000 px wide with 20 px padding on
     * each side gives 768 px. They are then laid out at the stored position unless layoutTabs is
     * already running.
     */
    void updateFromAdapter(PagerAdapter adapter) {
        int tabsCount = 0;
        if (adapter != null) {
            tabsCount = adapter.getCount();
        }
        suppressLayout = true;
        bindTabText(adapter, tabsCount);

        int maxWidth = (int) ((getWidth() - getPaddingLeft() - getPaddingRight()) * 0.8f);
        int widthSpec = MeasureSpec.makeMeasureSpec(Math.max(0, maxWidth), MeasureSpec.AT_MOST);
        int heightSpec = MeasureSpec.makeMeasureSpec(Math.max(0, getHeight() - getPaddingTop() - getPaddingBottom()), MeasureSpec.AT_MOST);

        for (int i = 0; i < tabsCount; i++) {
            View view = tabViews.get(i);
            view.measure(widthSpec, heightSpec);
        }

        if (!updatingIndicator) {
            float positionOffset = this.positionOffset;
            layoutTabs(pagePosition, positionOffset, false);
        }
        suppressLayout = false;

    }

    /**
     * Moves the observer from the old adapter to the new one. While attached, it also resets the
     * scroll state to the current index, rebinds the tabs and asks for a layout.
     */
    void swapAdapters(PagerAdapter oldAdapter, PagerAdapter newAdapter) {
        if (oldAdapter != null) {
            oldAdapter.unregisterDataSetObserver(pageListener);
            adapterRef = null;
        }

        if (newAdapter != null) {
            newAdapter.registerDataSetObserver(pageListener);
            adapterRef = new WeakReference<>(newAdapter);
        }

        if (pager != null) {
            // currentIdx itself is kept, so after a swap the strip starts at the previously
            // selected index.
            positionOffset = pagePosition = currentIdx;
            updateFromAdapter(newAdapter);
            requestLayout();
        }
    }

    public int getCurrentIdx() {
        return currentIdx;
    }

    /**
     * The background's intrinsic height is the minimum for a non-exact measured height; it is 0
     * when there is no background.
     */
    int getMinHeight() {
        Drawable bg = getBackground();
        return bg != null ? bg.getIntrinsicHeight() : 0;
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        ViewParent parent = this.getParent();
        if (!(parent instanceof ViewPager)) {
            throw new IllegalStateException("PagerTitleStrip must be a direct child of a ViewPager.");
        } else {
            ViewPager pager = (ViewPager) parent;
            PagerAdapter adapter = pager.getAdapter();
            pager.addOnPageChangeListener((ViewPager.OnPageChangeListener) this.pageListener);
            pager.addOnAdapterChangeListener(this.pageListener);
            this.pager = pager;
            // Tabs are created only here, from the adapter's count at attach time.
            if (adapter != null) {
                createTabs(adapter.getCount());
                WeakReference<PagerAdapter> adapterRef = this.adapterRef;
                swapAdapters(adapterRef != null ? adapterRef.get() : null, adapter);
            }

        }
    }


    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (this.pager != null) {
            this.pager.removeOnPageChangeListener(this.pageListener);
            this.pager.removeOnAdapterChangeListener(this.pageListener);
            this.pager = null;
            // pager is nulled first, so swapAdapters only unregisters from the old adapter and
            // skips the rebind.
            swapAdapters(adapterRef != null ? adapterRef.get() : null, null);
        }

    }


    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (this.pager != null) {
            float offset = this.positionOffset;
            // The negated comparison also catches NaN, not only negative offsets, and clamps both
            // to 0.
            if (!(offset >= 0.0F)) {
                offset = 0.0F;
            }
            layoutTabs(pagePosition, offset, true);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // An exact width is required; any other mode throws.
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY) {
            throw new IllegalStateException("Must measure with an exact width");
        } else {

            // The shadow is measured at full width and shadowHeight.
            int width = getChildMeasureSpec(widthMeasureSpec, 0, LayoutParams.MATCH_PARENT);
            int height = getChildMeasureSpec(heightMeasureSpec, 0, shadowHeight);

            shadowView.measure(width, height);

            int verticalPadding = getPaddingTop() + getPaddingBottom();
            // Despite the names, childWidthSpec is a wrap-content spec taken from the parent
            // height spec, and height is one taken from the parent width spec. The measure call
            // below passes them in width, height order.
            int childWidthSpec = getChildMeasureSpec(heightMeasureSpec, 0, LayoutParams.WRAP_CONTENT);

            width = MeasureSpec.getSize(widthMeasureSpec);
            height = getChildMeasureSpec(widthMeasureSpec, 0, LayoutParams.WRAP_CONTENT);

            for (TextView textView : tabViews) {
                textView.measure(height, childWidthSpec);
            }

            // Both branches below read the tab at currentIdx, so currentIdx must index an existing
            // tab. With a non-exact height, the strip is as tall as the larger of the background's
            // intrinsic height and that tab.
            int measuredHeight;
            if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
                measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
            } else {
                int textIsize = tabViews.get(currentIdx).getMeasuredHeight();
                measuredHeight = Math.max(getMinHeight(), textIsize);
            }
            int resolvedHeight = resolveSizeAndState(measuredHeight, heightMeasureSpec, tabViews.get(currentIdx).getMeasuredState() << MEASURED_HEIGHT_STATE_SHIFT);
            setMeasuredDimension(width, resolvedHeight);
        }
    }

    @Override
    public void requestLayout() {
        // Lets binds and remeasures inside the strip change tab content without triggering a fresh
        // layout pass.
        if (!this.suppressLayout) {
            super.requestLayout();
        }
    }

    /**
     * Only stores the index; the tabs are not rebound until the next scroll, selection or data
     * change.
     */
    public void setCurrentIdx(int currentIdx) {
        this.currentIdx = currentIdx;
    }

    public void setShadowColor(int color) {
        if (shadowView != null) {
            shadowView.setBackgroundColor(color);
        }
    }

    /**
     * Turns pager and adapter events into rebinds and relayouts of the strip.
     */
    private class PagerObserver extends DataSetObserver implements ViewPager.OnAdapterChangeListener, ViewPager.OnPageChangeListener {
        private int scrollState;


        private PagerObserver() {

        }


        @Override
        public void onPageScrollStateChanged(int state) {
            // Stored so onPageSelected can ignore selections that arrive while the pager is
            // dragging or settling.
            this.scrollState = state;
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Rounds to the nearest page: position 1 with offset 0.6 gives 2.1, so tab 2 is
            // highlighted, while offset 0.4 gives 1.9 and tab 1 stays highlighted.
            currentIdx = (int) (+position + positionOffset + 0.5);
            layoutTabs(position, positionOffset, false);
            int tabsCount = 0;
            if (pager.getAdapter() != null) {
                tabsCount = pager.getAdapter().getCount();
            }
            // Rebinds with layout suppressed, so colours and icons follow the new currentIdx
            // without requesting another layout.
            suppressLayout = true;
            bindTabText(pager.getAdapter(), tabsCount);
            suppressLayout = false;
        }

        @Override
        public void onPageSelected(int position) {
            // Only selections made while the scroll state is idle are handled; during a scroll,
            // onPageScrolled keeps the strip up to date.
            if (this.scrollState == ViewPager.SCROLL_STATE_IDLE) {
                currentIdx = position;
                updateFromAdapter(pager.getAdapter());
                float offset = positionOffset;
                if (!(offset >= 0.0F)) {
                    offset = 0.0F;
                }
                layoutTabs(pager.getCurrentItem(), offset, true);
            }
        }

        @Override
        public void onAdapterChanged(ViewPager viewPager, PagerAdapter oldAdapter, PagerAdapter newAdapter) {
            swapAdapters(oldAdapter, newAdapter);
        }

        @Override
        public void onChanged() {
            // After a data change it rebinds and remeasures, then forces a layout at the pager's
            // current item with the stored offset clamped to 0.
            updateFromAdapter(pager.getAdapter());
            float offset = positionOffset;
            if (!(offset >= 0.0F)) {
                offset = 0.0F;
            }
            layoutTabs(pager.getCurrentItem(), offset, true);
        }
    }

    /**
     * Copies the items, which take effect on the next bind; indices beyond the list keep the
     * adapter's page title and the default colour.
     */
    public void setTabModelList(List<NavigationItem> items) {
        tabModels.clear();
        tabModels.addAll(items);
    }
}
