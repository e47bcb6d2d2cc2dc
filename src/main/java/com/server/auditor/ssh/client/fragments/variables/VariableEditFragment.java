/*
 * Edits one variable, held as a name and value Pair of Strings. newInstance puts optional JSON in
 * the arguments, onCreate parses it into initialVariable, and onCreateView fills the two fields
 * from it and builds their validators. isSaveDisabled reports whether saving is blocked, which it
 * is unless both fields are non-empty; saveItem validates again, pops the back stack and hands the
 * collected pair to the listener.
 */
package com.server.auditor.ssh.client.fragments.variables;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.connection.BaseEditFragment;
import com.server.auditor.ssh.client.f.ItemTyped;
import com.server.auditor.ssh.client.utils.SimpleTextWatcher;
import com.server.auditor.ssh.client.widget.validation.FieldValidator;

import java.lang.reflect.Type;

public class VariableEditFragment extends BaseEditFragment implements ItemTyped {
    private Gson gson;

    private MaterialEditText nameField;
    private MaterialEditText valueField;

    private FieldValidator nameValidator;
    private FieldValidator valueValidator;

    private Pair<String, String> initialVariable;
    private VariableCreateListener listener;

    public VariableEditFragment() {
        gson = new Gson();
    }

    /**
     * A null argument still stores the key; onCreate then finds empty text and skips parsing, and
     * the screen opens as a new variable.
     */
    public static VariableEditFragment newInstance(@Nullable String jsonVariable) {
        Bundle args = new Bundle();
        args.putString("variable_key", jsonVariable);
        VariableEditFragment fragment = new VariableEditFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * All four checks apply the same TextUtils.isEmpty test, so name and value each need at least
     * one character.
     */
    private static boolean isNonEmptyText(String text) {
        return !TextUtils.isEmpty(text);
    }

    private static boolean isNonEmptyName(String text) {
        return !TextUtils.isEmpty(text);
    }

    private static boolean isNonEmptyValue(String text) {
        return !TextUtils.isEmpty(text);
    }

    private static boolean isNonEmptyLabel(String text) {
        return !TextUtils.isEmpty(text);
    }

    private void createValidators() {
        nameValidator = new FieldValidator(nameField);
        valueValidator = new FieldValidator(valueField);
    }

    private Pair<String, String> collectPair() {
        // Also overwrites initialVariable, so after a save getItemType reports an edit.
        initialVariable = new Pair<>(nameField.getText().toString(), valueField.getText().toString());
        return initialVariable;
    }

    private boolean validateRequiredFields() {
        // The && stops after a failed name check, so the value validator is not run in that case.
        return nameValidator.validate(R.string.required_field, VariableEditFragment::isNonEmptyLabel)
                && valueValidator.validate(R.string.required_field, VariableEditFragment::isNonEmptyValue);
    }

    private boolean validateFields() {
        return nameValidator.isValid(VariableEditFragment::isNonEmptyName)
                && valueValidator.isValid(VariableEditFragment::isNonEmptyText);
    }

    public void setListener(VariableCreateListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean isSaveDisabled() {
        return !validateFields();
    }

    @Override
    public void setupSaveStateWatcher() {
        SimpleTextWatcher textWatcher = new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Rebuilds the options menu after each character change in either field.
                getActivity().invalidateOptionsMenu();
            }
        };

        nameField.addTextChangedListener(textWatcher);
        valueField.addTextChangedListener(textWatcher);
    }

    @Override
    public int getItemType() {
        // The title depends only on whether a variable was parsed in onCreate or collected by a
        // save.
        if(initialVariable == null) {
            return R.string.new_variable;
        } else {
            return R.string.edit_variable;
        }
    }

    @Override
    protected void saveItem() {
        if (!validateRequiredFields()) {
            return;
        }
        // popBackStack only queues the pop, so the listener still runs while this fragment is
        // attached; setListener is expected to have been called before a save.
        getFragmentManager().popBackStack();
        listener.onCreateVariable(collectPair());
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getArguments() != null && getArguments().containsKey("variable_key")){
            String s = getArguments().getString("variable_key");
            if(!TextUtils.isEmpty(s)) {
                // With Gson's default field naming the text has the form
                // {"first":"NAME","second":"x"}; malformed text throws JsonSyntaxException, which
                // is dropped, leaving initialVariable null.
                Type type = new com.google.gson.reflect.TypeToken<Pair<String, String>>() {}.getType();
                try {initialVariable = gson.fromJson(s, type);} catch (JsonSyntaxException ignored) {}
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.variable_edit_fragment, container, false);
        nameField = (MaterialEditText) rootView.findViewById(R.id.variable_name);
        // AllCaps upper-cases typed and pasted text, so typing path gives PATH.
        nameField.setFilters(new InputFilter[] { new InputFilter.AllCaps()});
        valueField = (MaterialEditText) rootView.findViewById(R.id.variable_value);
        if(initialVariable != null) {
            nameField.setText(initialVariable.first);
            valueField.setText(initialVariable.second);
        }
        // The validators wrap the fields just found, so this must follow the findViewById calls;
        // setupSaveStateWatcher also needs those fields and works only after this method has run.
        createValidators();
        return wrapContent(rootView);
    }

    public interface VariableCreateListener {
        void onCreateVariable(Pair<String, String> variable);
    }
}
