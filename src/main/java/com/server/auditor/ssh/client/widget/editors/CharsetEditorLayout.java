/*
 * Shows and edits the charset of a ConnectionProperties object through a CharsetPickerDialog. A
 * tap on the row or on the button opens the picker with the current charset, plus a default taken
 * from the group's merged charset or UTF-8. The chosen value goes through setCharset, which
 * updates the button text and colour and writes the charset back unless it is only a hint.
 * setConfig must be called before any tap or setCharset call, and setGroupAndFragmentManager
 * before any tap.
 */
package com.server.auditor.ssh.client.widget.editors;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.fragments.tags.CharsetPickerDialog;
import com.server.auditor.ssh.client.fragments.tags.SingleChoiceFragment;
import com.server.auditor.ssh.client.models.properties.ConnectionProperties;

public class CharsetEditorLayout extends ConstraintLayout {
    private ConstraintLayout container;
    private final Context context;
    private Button charsetButton;
    private View dividerLayout;
    private FragmentManager fragmentManager;
    private GroupDBModel group;
    private ConnectionProperties connectionProperties;

    public CharsetEditorLayout(Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    public CharsetEditorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    public CharsetEditorLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initViews();
    }

    private void initViews() {
        container = (ConstraintLayout) LayoutInflater.from(context).inflate(R.layout.charset_editor_item_layout, this);

        charsetButton = container.findViewById(R.id.charset_settings_button);
        dividerLayout = container.findViewById(R.id.divider_layout);

        // One listener instance serves both the row and the button, so a tap on either opens the
        // same chooser.
        CharsetClickListener clickListener = new CharsetClickListener();
        container.setOnClickListener(clickListener);
        charsetButton.setOnClickListener(clickListener);
    }

    public void setGroupAndFragmentManager(FragmentManager fragmentManager, GroupDBModel group) {
        this.fragmentManager = fragmentManager;
        this.group = group;
    }

    protected void openCharsetChooser() {
        CharsetPickerDialog charsetPickerDialog = new CharsetPickerDialog();
        // The choice arrives as an Object and is cast to String, then stored as a real value
        // rather than a hint.
        charsetPickerDialog.setChoice(connectionProperties.getCharset(), new SingleChoiceFragment.ChoiceListener() {

            public void applyCharset(String choice) {
                setCharset(choice, false);
            }

            @Override
            public void onChoice(Object choice) {
                applyCharset((String) choice);
            }

        });
        charsetPickerDialog.setDefaultCharset(getCurrentDefaultCharset());
        charsetPickerDialog.show(fragmentManager);
    }

    /**
     * Without a group no merged value is looked up; a null or empty merged charset falls back to
     * "UTF-8", so the picker always gets a non-empty default.
     */
    protected String getCurrentDefaultCharset() {
        String defaultCharset = group != null ? connectionProperties.getMergedCharset(group.getIdInDatabase()) : null;
        return TextUtils.isEmpty(defaultCharset) ? "UTF-8" : defaultCharset;
    }

    /**
     * The first block reflects the stored charset, but the second block then sets both text and
     * colour again from the arguments, so the final display depends only on charset and isHint.
     * Example: setCharset(null, false) shows UTF-8 in hint colour and stores null;
     * setCharset("KOI8-R", true) shows KOI8-R in hint colour and leaves the stored value
     * unchanged. Throws NullPointerException if setConfig has not been called.
     */
    public void setCharset(String charset, boolean isHint) {
        if (!TextUtils.isEmpty(connectionProperties.getCharset())) {
            charsetButton.setText(connectionProperties.getCharset());
            charsetButton.setTextColor(context.getResources().getColor(android.R.color.black));
        } else {
            charsetButton.setText("UTF-8");
            charsetButton.setTextColor(context.getResources().getColor(R.color.label_like_hint_text_color));
        }

        if (TextUtils.isEmpty(charset)) {
            charsetButton.setText("UTF-8");
            charsetButton.setTextColor(context.getResources().getColor(R.color.label_like_hint_text_color));
        } else {
            charsetButton.setText(charset);
            if (isHint) {
                charsetButton.setTextColor(context.getResources().getColor(R.color.label_like_hint_text_color));
            } else {
                charsetButton.setTextColor(context.getResources().getColor(android.R.color.black));
            }
        }

        // A hint only changes the display; only real choices are written to the properties.
        if (!isHint) {
            connectionProperties.setCharset(charset);
        }
    }

    public <T extends ConnectionProperties> void setConfig(T connectionProperties) {
        this.connectionProperties = connectionProperties;
    }

    /**
     * GONE rather than INVISIBLE, so a hidden divider takes up no space in the layout.
     */
    public void setUnderlineVisibible(boolean isUnderlineVisibible) {
        if (isUnderlineVisibible) {
            dividerLayout.setVisibility(VISIBLE);
        } else {
            dividerLayout.setVisibility(GONE);
        }
    }

    private class CharsetClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            openCharsetChooser();
        }
    }
}
