package com.github.aakira.expandablelayout;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

// Stand-in for aakira's ExpandableLinearLayout: a LinearLayout whose height animates to a closed position.
public class ExpandableLinearLayout extends LinearLayout {

    private int duration = 300;
    private int closePosition;
    private int currentPosition;
    private ValueAnimator animator;

    public ExpandableLinearLayout(Context context) {
        super(context);
    }

    public ExpandableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setClosePosition(int closePosition) {
        this.closePosition = closePosition;
    }

    /**
     * Current height in pixels.
     */
    public int getCurrentPosition() {
        return currentPosition;
    }

    /**
     * Takes the present height as the starting position.
     */
    public void initLayout() {
        currentPosition = getLayoutParams() != null && getLayoutParams().height >= 0
                ? getLayoutParams().height : getMeasuredHeight();
    }

    /**
     * Collapsing is the only movement this stub offers, while the aakira library also has expand,
     * toggle and a listener for the open and close events.
     */
    public void collapse() {
        moveTo(closePosition);
    }

    private void moveTo(int target) {
        if (animator != null) {
            animator.cancel();
        }
        animator = ValueAnimator.ofInt(currentPosition, target);
        animator.setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                currentPosition = (Integer) animation.getAnimatedValue();
                ViewGroup.LayoutParams params = getLayoutParams();
                if (params != null) {
                    params.height = currentPosition;
                    setLayoutParams(params);
                }
            }
        });
        animator.start();
    }
}
