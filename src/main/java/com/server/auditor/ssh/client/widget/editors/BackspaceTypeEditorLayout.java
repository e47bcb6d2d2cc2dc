/*
 * Binds a checkbox to the backspaceType field of a HostEditModel so that the whole row toggles it.
 * A tap on the row flips the checkbox, the checkbox's change listener calls setBackspaceType, and
 * that writes the new value into the model. setHostEditModel must run before any toggle or any
 * setBackspaceType call, since the model field is written without a null check.
 */
package com.server.auditor.ssh.client.widget.editors;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.connection.HostEditModel;

public class BackspaceTypeEditorLayout extends LinearLayout {
    private View rootView;
    private final Context context;
    private CheckBox backspaceTypeCheckBox;
    private HostEditModel hostEditModel;

    public BackspaceTypeEditorLayout(Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    public BackspaceTypeEditorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    public BackspaceTypeEditorLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initViews();
    }

    private void initViews() {
        rootView = LayoutInflater.from(context).inflate(R.layout.backspace_type_editor_item_layout, this);

        LinearLayout backspaceTypeLayout = rootView.findViewById(R.id.backspace_type_layout);
        backspaceTypeCheckBox = rootView.findViewById(R.id.backspace_type_value);
        // Android fires this listener for programmatic setChecked calls too, but only when the
        // state actually changes, so setBackspaceType re-enters once and the inner setChecked,
        // seeing no change, stops the loop.
        backspaceTypeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setBackspaceType(isChecked);
            }
        });

        backspaceTypeLayout.setOnClickListener(getLayoutClickListener());
    }

    @NonNull
    private OnClickListener getLayoutClickListener() {
        return new OnClickListener() {
            @Override
            public void onClick(View v) {
                backspaceTypeCheckBox.setChecked(!backspaceTypeCheckBox.isChecked());
            }
        };
    }

    /**
     * A null argument shows as unchecked but is stored in the model as null, so null and false
     * stay distinct there.
     */
    public void setBackspaceType(Boolean backspaceType) {
        backspaceTypeCheckBox.setChecked(backspaceType != null && backspaceType);
        hostEditModel.backspaceType = backspaceType;
    }

    public void setHostEditModel(HostEditModel item) {
        hostEditModel = item;
    }
}
