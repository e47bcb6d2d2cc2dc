/*
 * Creates or edits an SSH identity made of username, password, title and an optional SSH key, and
 * sends it through the identity API adapter. The form lives in an IdentityEditorLayout;
 * setIdentityData has to be called before onCreateView for stored values to appear, and an
 * identityLocalId above zero selects edit mode, which affects the title string, put versus post,
 * and copying the server id and update time from the stored row. saveItem validates, builds an
 * IdentityDBModel, asks for confirmation when a matching non-deleted item exists, then pops the
 * back stack and starts a full sync. Revealing the password first requires confirming the app lock
 * when one is enabled.
 */
package com.server.auditor.ssh.client.fragments.identity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ToggleButton;

import com.haibison.android.lockpattern.LockPatternActivity;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.app.changepassword.LockSettingsHelper;
import com.server.auditor.ssh.client.database.models.IdentityDBModel;
import com.server.auditor.ssh.client.fragments.connection.BaseEditFragment;
import com.server.auditor.ssh.client.f.ItemTyped;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.pincode.PinScreenActivity;
import com.server.auditor.ssh.client.utils.BusProvider;
import com.server.auditor.ssh.client.utils.SimpleTextWatcher;
import com.server.auditor.ssh.client.utils.dialogs.ConfirmDialogs;
import com.server.auditor.ssh.client.widget.editors.IdentityEditorLayout;

public class IdentityEditorFragment extends BaseEditFragment implements ItemTyped {
    /**
     * Starts as an empty Identity so onCreateView always has something to show; setIdentityData
     * may replace it with null, and then the fill-in is skipped.
     */
    private Identity identity = new Identity();
    /**
     * -1 marks a new identity; only values above zero count as an existing row, so 0 is treated as
     * new too.
     */
    private long identityLocalId = -1;

    private IdentityEditorLayout identityEditorLayout;
    
    private EditText titleEditText;

    private ToggleButton passLockButton;

    private MaterialEditText passwordEditText;

    public void setIdentityData(long identityLocalId, Identity identity) {
        this.identityLocalId = identityLocalId;
        this.identity = identity;
    }

    /**
     * Updates both the model and the field, so it needs titleEditText and only works after
     * onCreateView has assigned it.
     */
    public void setTitle(String title) {
        identity.setTitle(title);
        titleEditText.setText(title);
    }

    @Override
    public boolean isSaveDisabled() {
        // Uses isValidQuietly for the menu state, whereas saveItem calls isValid before it saves.
        return !identityEditorLayout.isValidQuietly();
    }

    @Override
    public void setupSaveStateWatcher() {
        // Each username change invalidates the options menu so it is rebuilt; no other field
        // registers this watcher.
        identityEditorLayout.getUsernameEditText().addTextChangedListener(
                new SimpleTextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        getActivity().invalidateOptionsMenu();
                    }
                }
        );
    }

    @Override
    public int getItemType() {
        // Returns a string resource id as the item type: the edit title for ids above zero, the
        // create title otherwise.
        if (identityLocalId > 0) {
            return R.string.edit_ssh_identity;
        } else {
            return R.string.create_new_identity;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 100 is the one passLockClickListener starts the lock screen with; only a
        // RESULT_OK reply checks the toggle and shows the password in plain text by removing the
        // transformation.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            passLockButton.setChecked(true);
            passLockButton.setBackgroundResource(R.drawable.btn_pass_unlock);
            passwordEditText.setTransformationMethod(null);
        }
    }

    // Shows the password only after the app lock (pin or pattern) is confirmed, if one is set
    private View.OnClickListener passLockClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // isChecked already reflects the new state after the click, so true means the user
            // asked to reveal the password.
            if (passLockButton.isChecked()) {
                if (LockSettingsHelper.isLockEnabled(getActivity())) {
                    Intent intent = new Intent(getActivity(), PinScreenActivity.class);
                    intent.setAction("pin_screen_action_confirm");

                    // The pattern intent replaces the pin intent, so when both checks are true the
                    // pattern screen is the one started.
                    if (LockSettingsHelper.isPatternLockEnabled(getActivity())) {
                        intent = new Intent(getActivity(), LockPatternActivity.class);
                        intent.setAction(LockPatternActivity.ACTION_COMPARE_PATTERN);
                    }
                    ((ToggleButton) view).setChecked(false);
                    // The toggle is reset to unchecked before the lock screen starts, so the
                    // password stays hidden unless onActivityResult later gets RESULT_OK.
                    startActivityForResult(intent, 100);
                } else {
                    // With no app lock enabled the password is shown at once, without any
                    // confirmation screen.
                    passLockButton.setBackgroundResource(R.drawable.btn_pass_unlock);
                    passwordEditText.setTransformationMethod(null);
                }
            } else {
                // Unchecking always hides the password again and restores the lock icon.
                passLockButton.setBackgroundResource(R.drawable.btn_pass_lock);
                passwordEditText.setTransformationMethod(new PasswordTransformationMethod());
            }
        }
    };

    @NonNull
    private DialogInterface.OnClickListener createReplaceListener(final IdentityDBModel model) {
        // The returned listener saves the captured model through onReplaceConfirmed whenever the
        // dialog invokes it.
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                onReplaceConfirmed(model, dialogInterface, i);
            }
        };
    }
    private boolean checkRepeatAndConfirm(IdentityDBModel model, DialogInterface.OnClickListener clickListener) {
        // Only non-deleted items count as repeats; when one is found the dialog is shown and true
        // is returned, so saveItem does not save directly.
        boolean isRepeatFound = AppComponent.getInstance().getIdentityDBAdapter().checkOnRepeatInNotDeletedItems(model);
        if (isRepeatFound) {
            ConfirmDialogs.showDuplicateConfirm(getActivity(), clickListener);
        }
        return isRepeatFound;
    }

    private void saveIdentity(IdentityDBModel model) {
        // Existing identities go out with putItem and new ones with postItem; either way the
        // editor then leaves through popBackStack and a full sync is started.
        if (identityLocalId > 0) {
            AppComponent.getInstance().getIdentityApiAdapter().putItem(model);
        } else {
            AppComponent.getInstance().getIdentityApiAdapter().postItem(model);
        }
        getFragmentManager().popBackStack();
        AppComponent.getInstance().getSyncServiceHelper().startFullSync();
    }

    private void onReplaceConfirmed(IdentityDBModel model, DialogInterface dialogInterface, int i) {
        // The dialog and button index are ignored, so every invocation of this listener saves the
        // model.
        saveIdentity(model);
    }

    @Override
    protected void saveItem() {
        // An invalid form stops here, before any model is built, saved or posted on the bus.
        if (!identityEditorLayout.isValid()) {
            return;
        }

        IdentityDBModel model = buildIdentityModel();
        // A duplicate is only saved once the user confirms the replace dialog
        if (!checkRepeatAndConfirm(model, createReplaceListener(model))){
            saveIdentity(model);
        }

        // Posted on every valid save attempt, including the case where saving waits on the
        // duplicate dialog.
        BusProvider.getInstance().post(new IdentityEvent(model.convertToIdentity()));
    }

    public String getTitleText() {
        return titleEditText.getText().toString();
    }

    public IdentityDBModel buildIdentityModel() {
        // Values are read from the layout and title field at call time, so the model reflects what
        // is on screen when save is pressed.
        IdentityDBModel identityModel = new IdentityDBModel(identityEditorLayout.getUsername(),
                identityEditorLayout.getPassword(),
                getTitleText(),
                false);
        // The SSH key id is set only when the layout's identity holds a key; otherwise the model
        // keeps its default key id.
        if (identityEditorLayout.getIdentity().getSshKey() != null)
            identityModel.setSshKeyId(identityEditorLayout.getIdentity().getSshKey().getIdInDatabase());

        if (identityLocalId > 0) {
            // In edit mode the server id and update time are copied from the stored row; the
            // lookup result is used without a null check, so that row must exist.
            IdentityDBModel item = AppComponent.getInstance().getIdentityDBAdapter()
                    .getItemByLocalId(identityLocalId);
            identityModel.setIdOnServer(item.getIdOnServer());
            identityModel.setUpdatedAtTime(item.getUpdatedAtTime());
            identityModel.setIdInDatabase(identityLocalId);
        }
        ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(titleEditText.getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);

        // The model is always marked visible, whatever the constructor set.
        identityModel.setVisible(true);
        return identityModel;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The fragment's own layout is inflated here, after the base onCreateView has run.
        View view = inflater.inflate(R.layout.create_identity, container, false);

        titleEditText = (EditText) view.findViewById(R.id.title_edit_text);

        identityEditorLayout = (IdentityEditorLayout) view.findViewById(R.id.identity_editor_layout);
        // setup receives the fragment manager and null for its second argument.
        identityEditorLayout.setup(getFragmentManager(), null);
        identityEditorLayout.setFieldsSaveEnabled(true);

        // The toggle and password field are looked up inside the editor layout; if either id were
        // absent, the calls that follow would throw NullPointerException.
        passLockButton = (ToggleButton) identityEditorLayout.findViewById(R.id.pass_lock_button);
        passLockButton.setOnClickListener(passLockClickListener);

        passwordEditText = (MaterialEditText) identityEditorLayout
                .findViewById(R.id.password_edit_text);

        if (identity != null) {
            // setTitle can run here because titleEditText was assigned above.
            setTitle(identity.getTitle());
            identityEditorLayout.setIdentity(identity);
        }

        // The inflated view is handed back through the base class wrapContent rather than returned
        // directly.
        return wrapContent(view);
    }
}
