/*
 * Compound view that edits a connection's credentials: a username, a password and, if enabled, an
 * SSH key, or instead a stored identity picked from the database. All state converges on the
 * single identity field, and typed text, picked keys and picked identities all end up there. Each
 * change is reported to OnIdentityChangedListener through getIdentity, which first folds the field
 * contents into that object. An identity whose isVisible is true, as built from a picked record,
 * hides the password and key row and shows its title read-only. setup must run before the attach
 * and detach buttons are used, because the pickers need the fragment manager and the key detach
 * path reads the group.
 */
package com.server.auditor.ssh.client.widget.editors;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.IdentityDBModel;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.fragments.identity.IdentitySelectFragment;
import com.server.auditor.ssh.client.fragments.identity.KeySelectFragment;
import com.server.auditor.ssh.client.fragments.tags.SingleChoiceFragment;
import com.server.auditor.ssh.client.keymanager.SshKeyInfo;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.properties.ConnectionRemoteProperties;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.utils.HostFormatChecker;
import com.server.auditor.ssh.client.utils.animation.CardFlipAnimation;
import com.server.auditor.ssh.client.widget.validation.FieldValidator;
import com.server.auditor.ssh.client.widget.validation.Validator;

public class IdentityEditorLayout extends LinearLayout {
    private final Context context;
    private ConstraintLayout usernameLayout;
    private MaterialEditText usernameEditText;
    private LinearLayout passwordAndKeyLayout;
    private View identityLabel;
    private View identityDivider;
    private TextView identityTextView;
    private RelativeLayout flipAnimationIdentityLayout;
    private ConstraintLayout keyLayout;
    private TextView keyTextView;
    private RelativeLayout flipAnimationKeyLayout;
    private ImageView attachKeyButton;
    private ImageView detachKeyButton;
    private MaterialEditText passwordEditText;
    private LinearLayout itemLayout;
    private TextWatcher textWatcher;
    private ImageButton attachIdentityButton;
    private ImageButton detachIdentityButton;
    private Identity identity;
    private FragmentManager fragmentManager;
    private ConnectionRemoteProperties properties = new SshProperties(null, null, null, null, new Identity(), null, null);
    private GroupDBModel group;

    /**
     * Read from styleable index 1; shows or hides the attach and detach identity buttons in
     * initViews.
     */
    private boolean showIdentityFlip;
    private OnIdentityChangedListener identityChangedListener;
    /**
     * Read from styleable index 0; controls the key row's visibility and whether a key alone
     * counts as credentials in hasAnyCredentials.
     */
    private boolean showKeyLayout;
    private FieldValidator usernameValidator;

    /**
     * With no attributes, both flags stay false, so the key row and identity buttons are hidden.
     */
    public IdentityEditorLayout(Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    public IdentityEditorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        TypedArray styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.IdentityEditorLayout);
        // Indexes follow the styleable's declared order, and both default to false when the
        // attribute is absent. They must be read before initViews, which uses them to set
        // visibility.
        showKeyLayout = styledAttributes.getBoolean(0, false);
        showIdentityFlip = styledAttributes.getBoolean(1, false);
        // The TypedArray is recycled only after both reads, since it can't be used once recycled.
        styledAttributes.recycle();
        initViews();
    }

    public IdentityEditorLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        TypedArray styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.IdentityEditorLayout, defStyleAttr, 0);
        showKeyLayout = styledAttributes.getBoolean(0, false);
        showIdentityFlip = styledAttributes.getBoolean(1, false);
        styledAttributes.recycle();
        initViews();
    }

    /**
     * The group may be null, in which case detaching a key simply clears it instead of falling
     * back to a group key.
     */
    public void setup(FragmentManager fragmentManager, GroupDBModel group) {
        this.fragmentManager = fragmentManager;
        this.group = group;
    }

    /**
     * Turning saving off stops the framework from restoring the fields' text on its own when the
     * view state is restored.
     */
    public void setFieldsSaveEnabled(boolean saveEnabled) {
        usernameEditText.setSaveEnabled(saveEnabled);
        passwordEditText.setSaveEnabled(saveEnabled);
    }

    /**
     * Giving each instance distinct ids lets several editors in one hierarchy save and restore
     * their fields separately instead of sharing the inflated ids.
     */
    public void setFieldIds(boolean saveEnabled, int usernameEditTextId, int passwordEditTextId) {
        setFieldsSaveEnabled(saveEnabled);
        usernameEditText.setId(usernameEditTextId);
        passwordEditText.setId(passwordEditTextId);
    }

    /**
     * The && short-circuits, so an empty username gets only the required_field message and the
     * format check runs only on non-empty text.
     */
    public boolean isValid() {
        return usernameValidator.validate(R.string.required_field, new Validator<String>() {
            @Override
            public boolean validate(String data) {
                return !TextUtils.isEmpty(data);
            }
        }) && usernameValidator.validate(R.string.error_incorrect_format, new Validator<String>() {
            @Override
            public boolean validate(String data) {
                return HostFormatChecker.isValidFormat(data);
            }
        });
    }

    /**
     * Same two checks as isValid, but through FieldValidator.isValid, which takes no message
     * resource, for callers that only need the boolean.
     */
    public boolean isValidQuietly() {
        return usernameValidator.isValid(new Validator<String>() {
            @Override
            public boolean validate(String data) {
                return !TextUtils.isEmpty(data);
            }
        }) && usernameValidator.isValid(new Validator<String>() {
            @Override
            public boolean validate(String data) {
                return HostFormatChecker.isValidFormat(data);
            }
        });
    }

    /**
     * Runs only the format check, so the result for an empty username depends entirely on
     * HostFormatChecker.
     */
    public boolean isUsernameFormatValid() {
        return usernameValidator.validate(R.string.error_incorrect_format, new Validator<String>() {
            @Override
            public boolean validate(String data) {
                return HostFormatChecker.isValidFormat(data);
            }
        });
    }

    /**
     * A visible identity is left as it is, because its values come from the database record and
     * its fields are hidden. With no identity, a new one is created only when some credential is
     * filled, so an empty form keeps identity null. For example, username "root" with no password
     * or key gives new Identity("root", "", null, false).
     */
    public void updateIdentityFromFields() {
        if (hasIdentity()) {
            if (!identity.isVisible()) {
                identity.setUsername(getUsername());
                identity.setPassword(getPassword());
                identity.setSshKey(getSshKey());
            }
        } else if (hasAnyCredentials()) {
            identity = new Identity(getUsername(), getPassword(), getSshKey(), false);
        }
    }

    /**
     * This can create or change the identity, and the text watcher calls it after every edit.
     */
    public Identity getIdentity() {
        updateIdentityFromFields();
        return identity;
    }

    public String getPassword() {
        return passwordEditText.getText().toString();
    }

    public void setPassword(String password) {
        passwordEditText.setText(password);
    }

    public void setUsername(String username) {
        usernameEditText.setText(username);
    }

    public String getUsername() {
        return usernameEditText.getText().toString();
    }

    public MaterialEditText getUsernameEditText() {
        return usernameEditText;
    }

    /**
     * The identity must not be null, since its getters are called directly. The watcher is
     * detached while the fields are filled so each setText doesn't report a change. The
     * updateKeyView call can still notify the listener once.
     */
    public void setIdentity(Identity identity) {
        usernameEditText.removeTextChangedListener(textWatcher);
        passwordEditText.removeTextChangedListener(textWatcher);
        this.identity = identity;
        setUsername(identity.getUsername());
        setPassword(identity.getPassword());
        updateKeyView(identity.getSshKey(), false, false);
        usernameEditText.addTextChangedListener(textWatcher);
        passwordEditText.addTextChangedListener(textWatcher);
    }


    /**
     * There are three display modes: null shows the plain editable fields, a non-visible identity
     * fills or hints them, and a visible identity replaces them with its title. With showAsHint
     * the values appear only as hints, and this.identity is left unchanged.
     */
    public void setIdentity(Identity identity, boolean showAsHint, boolean animate) {
        boolean editable = identity == null || !identity.isVisible();
        // These clears run with the text watcher attached, so a listener can be notified here
        // before the new values are shown.
        setUsername("");
        setPassword("");
        passwordEditText.setEnabled(editable);
        usernameEditText.setEnabled(editable);
        if (identity == null) {
            showPasswordAndKey();
            identityLabel.setVisibility(GONE);
            identityDivider.setVisibility(GONE);
            identityTextView.setVisibility(GONE);
            identityTextView.setText("");
            usernameEditText.setVisibility(VISIBLE);
        } else if (!identity.isVisible()) {
            showPasswordAndKey();
            // Hinted values stay out of the field text, so updateIdentityFromFields and the
            // validators never see them.
            if (showAsHint) {
                if (!TextUtils.isEmpty(identity.getUsername())) {
                    usernameEditText.setHint(identity.getUsername());
                }
                if (!TextUtils.isEmpty(identity.getPassword())) {
                    // The hint shows only the password's length, never its characters.
                    passwordEditText.setHint(maskPassword(identity.getPassword()));
                }
            } else {
                setUsername(identity.getUsername());
                setPassword(identity.getPassword());
            }
            if (showKeyLayout)
                updateKeyView(identity.getSshKey(), showAsHint, false);
        } else {
            // A stored identity supplies its own password and key, so that whole row is hidden and
            // the username field gives way to the title.
            hidePasswordAndKey();
            identityLabel.setVisibility(VISIBLE);
            identityDivider.setVisibility(VISIBLE);
            identityTextView.setVisibility(VISIBLE);
            usernameEditText.setVisibility(GONE);
            CharSequence identityTitle = getIdentityTitle(identity);
            if (showAsHint) {
                identityTextView.setHint(identityTitle);
            } else {
                identityTextView.setText(identityTitle);
            }
        }
        // Only the non-hint path stores the identity, null included as on detach, and notifies the
        // listener.
        if (!showAsHint) {
            this.identity = identity;
            if (identityChangedListener != null)
                identityChangedListener.onIdentityChanged(getIdentity());
        } else {
            // With a null hint, the key text and any key hint are cleared, but the stored key
            // itself is kept.
            if (showKeyLayout && identity == null)
                updateKeyView(null, true, false);
        }
        updateIdentityView(identity, animate);
    }

    public void setIdentityChangedListener(OnIdentityChangedListener identityChangedListener) {
        this.identityChangedListener = identityChangedListener;
    }

    /**
     * Applies a suggested identity as hints without overriding anything the user has chosen or
     * typed. A visible identity is never touched. With no identity and both fields empty, the
     * whole suggestion is hinted; a null suggestion then just resets to plain fields. With a
     * non-visible identity, the whole suggestion is hinted only if both fields are empty and, when
     * the key row is shown, no key is set. Otherwise each empty field gets its own hint from a
     * non-visible suggestion.
     */
    public void setMergeIdentity(Identity suggestedIdentity) {
        if (identity == null) {
            if ((usernameEditText == null || TextUtils.isEmpty(usernameEditText.getText())) &&
                    (passwordEditText == null || TextUtils.isEmpty(passwordEditText.getText()))) {
                setIdentity(suggestedIdentity, true, false);
            }
        } else if (!identity.isVisible()) {
            if ((usernameEditText != null && TextUtils.isEmpty(usernameEditText.getText())) &&
                    (passwordEditText != null && TextUtils.isEmpty(passwordEditText.getText()))) {
                // These two conditions are exclusive on showKeyLayout, so setIdentity runs at most
                // once.
                if (showKeyLayout && getSshKey() == null) {
                    setIdentity(suggestedIdentity, true, false);
                }
                if (!showKeyLayout) {
                    setIdentity(suggestedIdentity, true, false);
                }
            } else if (suggestedIdentity != null && !suggestedIdentity.isVisible()) {
                if ((usernameEditText != null) && TextUtils.isEmpty(usernameEditText.getText()) && !TextUtils.isEmpty(suggestedIdentity.getUsername())) {
                    usernameEditText.setHint(suggestedIdentity.getUsername());
                }
                if ((passwordEditText != null) && TextUtils.isEmpty(passwordEditText.getText()) && !TextUtils.isEmpty(suggestedIdentity.getPassword())) {
                    passwordEditText.setHint(maskPassword(suggestedIdentity.getPassword()));
                }
                if (showKeyLayout && getSshKey() == null && suggestedIdentity.getSshKey() != null) {
                    updateKeyView(suggestedIdentity.getSshKey(), true, false);
                }
            }
        }
    }

    /**
     * Falls back to the username when the title is null or empty.
     */
    private CharSequence getIdentityTitle(Identity identity) {
        String title = identity.getTitle();
        if (!TextUtils.isEmpty(title)) {
            return title;
        }
        return identity.getUsername(); // a default title
    }

    /**
     * Emits one bullet per character, so "abc" becomes three bullets and an empty password an
     * empty string.
     */
    private CharSequence maskPassword(String password) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < password.length(); i++) {
            sb.append("•");
        }
        return sb.toString();
    }

    /**
     * In hint mode with a key, any stored key is dropped; setSshKey(null) creates an empty
     * Identity if there was none, so identity is non-null afterwards. The label then appears only
     * as a hint, and this branch doesn't refresh the key buttons. Otherwise the hint is cleared,
     * and only a non-hint call stores the key and notifies. The text and tag then mirror the key,
     * and the buttons are refreshed.
     */
    private void updateKeyView(SshKeyDBModel sshKeyDBModel, boolean isHintView, boolean animate) {
        if (isHintView && sshKeyDBModel != null) {
            keyTextView.setTag(null);
            setSshKey(null);
            keyTextView.setText("");
            keyTextView.setHint(sshKeyDBModel.getLabel());
        } else {
            keyTextView.setHint("");
            if (!isHintView) {
                setSshKey(sshKeyDBModel);
                if (identityChangedListener != null)
                    identityChangedListener.onIdentityChanged(getIdentity());
            }
            if (keyTextView != null) {
                if (sshKeyDBModel == null)
                    keyTextView.setText("");
                else
                    keyTextView.setText(sshKeyDBModel.getLabel());
                keyTextView.setTag(sshKeyDBModel);
            }
            updateKeyButtons(animate);
        }
    }

    /**
     * With animation, a null identity reverses the flip back to the attach button, and a visible
     * one flips forward to detach. A non-visible identity returns early, leaving the buttons as
     * they were. Without animation, the visibilities are set directly.
     */
    private void updateIdentityView(Identity identity, boolean animate) {
        if (animate) {
            CardFlipAnimation flipAnimation = new CardFlipAnimation(attachIdentityButton, detachIdentityButton);
            if (identity == null) {
                flipAnimation.reverse();
            } else {
                if (!identity.isVisible())
                    return;
            }
            flipAnimationIdentityLayout.startAnimation(flipAnimation);
        } else {
            if (identity != null && identity.isVisible()) {
                attachIdentityButton.setVisibility(GONE);
                detachIdentityButton.setVisibility(VISIBLE);
            } else {
                attachIdentityButton.setVisibility(VISIBLE);
                detachIdentityButton.setVisibility(GONE);
            }
        }
    }

    /**
     * The state is keyed on getSshKey, so this must run after the key is stored or cleared. A null
     * key reverses the flip to show attach.
     */
    private void updateKeyButtons(boolean animate) {
        if (animate) {
            CardFlipAnimation flipAnimation = new CardFlipAnimation(attachKeyButton, detachKeyButton);
            if (getSshKey() == null)
                flipAnimation.reverse();
            flipAnimationKeyLayout.startAnimation(flipAnimation);
        } else {
            attachKeyButton.setVisibility(getSshKey() == null ? VISIBLE : GONE);
            detachKeyButton.setVisibility(getSshKey() == null ? GONE : VISIBLE);
        }
    }

    private void initViews() {
        // Inflating with this as root attaches the children to this layout and returns the layout
        // itself, which is why the cast succeeds.
        itemLayout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.identity_editor_item_layout, this);
        usernameLayout = itemLayout.findViewById(R.id.username_layout);
        usernameEditText = itemLayout.findViewById(R.id.username_edit_text);
        identityLabel = itemLayout.findViewById(R.id.identity_label);
        identityDivider = itemLayout.findViewById(R.id.identity_divider);
        identityTextView = itemLayout.findViewById(R.id.identity_text_view);
        flipAnimationIdentityLayout = itemLayout.findViewById(R.id.flip_animation_identity_layout);
        attachIdentityButton = itemLayout.findViewById(R.id.attach_identity_button);
        detachIdentityButton = itemLayout.findViewById(R.id.detach_identity_button);
        passwordAndKeyLayout = itemLayout.findViewById(R.id.password_and_key_layout);
        passwordEditText = itemLayout.findViewById(R.id.password_edit_text);
        // Only afterTextChanged acts: it passes getIdentity so the listener receives the fields
        // already folded into the identity.
        textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (identityChangedListener != null)
                    identityChangedListener.onIdentityChanged(getIdentity());
            }
        };
        usernameEditText.addTextChangedListener(textWatcher);
        passwordEditText.addTextChangedListener(textWatcher);
        keyLayout = itemLayout.findViewById(R.id.key_layout);
        keyTextView = itemLayout.findViewById(R.id.key_text_view);
        flipAnimationKeyLayout = itemLayout.findViewById(R.id.flip_animation_key_layout);
        attachKeyButton = itemLayout.findViewById(R.id.attach_key_button);
        detachKeyButton = itemLayout.findViewById(R.id.detach_key_button);
        // Uses the flags read in the constructor, which is why initViews runs after the attributes
        // are read.
        flipAnimationIdentityLayout.setVisibility(showIdentityFlip ? VISIBLE : GONE);
        keyLayout.setVisibility(showKeyLayout ? VISIBLE : GONE);
        // One shared listener dispatches on the clicked view's id.
        ButtonClickListener listener = new ButtonClickListener();
        attachIdentityButton.setOnClickListener(listener);
        detachIdentityButton.setOnClickListener(listener);
        keyLayout.setOnClickListener(listener);
        attachKeyButton.setOnClickListener(listener);
        detachKeyButton.setOnClickListener(listener);

        usernameValidator = new FieldValidator(usernameEditText);
    }

    private void showPasswordAndKey() {
        passwordAndKeyLayout.setVisibility(VISIBLE);
    }

    private void hidePasswordAndKey() {
        passwordAndKeyLayout.setVisibility(GONE);
    }

    private SshKeyDBModel getSshKey() {
        if (identity != null) {
            return identity.getSshKey();
        }
        return null;
    }

    private void setSshKey(SshKeyDBModel sshKey) {
        if (identity == null) {
            identity = new Identity();
        }
        identity.setSshKey(sshKey);
    }

    private boolean hasIdentity() {
        return identity != null;
    }

    private boolean hasAnyCredentials() {
        if (showKeyLayout)
            return !TextUtils.isEmpty(getUsername()) ||
                    !TextUtils.isEmpty(getPassword()) ||
                    getSshKey() != null;
        else
            return !TextUtils.isEmpty(getUsername()) ||
                    !TextUtils.isEmpty(getPassword());
    }

    private void showIdentityPicker() {
        IdentitySelectFragment identitySelectFragment = new IdentitySelectFragment();
        identitySelectFragment.setChoiceListener(new SingleChoiceFragment.ChoiceListener<Object>() {
            @Override
            public void onChoice(Object choice) {
                long id = -1;
                if (choice instanceof SshKeyInfo) {
                    id = ((SshKeyInfo) choice).getId();
                } else if (choice instanceof Identity) {
                    id = ((Identity) choice).getId();
                }
                // A choice of neither type keeps id at -1 for the lookup, and only a found record
                // replaces the identity. The linked key is loaded separately because the record
                // holds just its id.
                IdentityDBModel byLocalId = AppComponent.getInstance().getIdentityDBAdapter().getItemByLocalId(id);
                if (byLocalId != null) {
                    SshKeyDBModel sshKey = null;
                    if (byLocalId.getSshKeyId() != null) {
                        sshKey = AppComponent.getInstance().getSshKeyDBAdapter().getItemByLocalId(byLocalId.getSshKeyId());
                    }
                    // Built with the visibility flag true, so it takes the read-only title mode
                    // and the change animates and is reported.
                    setIdentity(new Identity(byLocalId.getTitle(),
                            byLocalId.getUsername(), byLocalId.getPassword(),
                            sshKey, byLocalId.getIdInDatabase(), true), false, true);
                }
                // The back stack is popped whether or not a record was found, returning to the
                // editor either way.
                fragmentManager.popBackStack();
            }
        });
        // The picker replaces the content_frame container and goes on the back stack, so Back also
        // returns here without a choice.
        fragmentManager.beginTransaction().replace(R.id.content_frame, identitySelectFragment).addToBackStack((String) null).commit();
    }

    private void showKeyPicker() {
        KeySelectFragment keySelectFragment = new KeySelectFragment();
        keySelectFragment.setChoiceListener(new SingleChoiceFragment.ChoiceListener<Object>() {
            @Override
            public void onChoice(Object choice) {
                long id = -1;
                if (choice instanceof SshKeyInfo) {
                    id = ((SshKeyInfo) choice).getId();
                } else if (choice instanceof Identity) {
                    id = ((Identity) choice).getId();
                }
                // Only a found key is stored, with animation; the key then shows as the row text
                // and the buttons flip to detach.
                SshKeyDBModel sshKey = AppComponent.getInstance().getSshKeyDBAdapter().getItemByLocalId(id);
                if (sshKey != null) {
                    updateKeyView(sshKey, false, true);
                }
                fragmentManager.popBackStack();
            }
        });
        fragmentManager.beginTransaction().replace(R.id.content_frame, keySelectFragment).addToBackStack((String) null).commit();
    }

    public interface OnIdentityChangedListener {
        void onIdentityChanged(Identity identity);
    }

    // Shows the key inherited from the group's SSH config as a hint, if there is one.
    private void loadKeyFromGroupConfig() {
        // Without a group or a group config, detaching stores a null key and flips back to the
        // attach button.
        if (group != null && group.getSshConfigId() != null) {
            SshProperties sshConfig = AppComponent.getInstance().getSshConfigDBAdapter()
                    .getItemByLocalId(group.getSshConfigId()).convertToSshConfig();
            if (sshConfig != null) {
                SshKeyDBModel sshKeyFromGroup = sshConfig.getSshKey();
                if (sshKeyFromGroup != null) {
                    // The hint branch of updateKeyView leaves the buttons alone, so they are
                    // flipped here; the stored key is now null, so the attach button shows.
                    updateKeyView(sshKeyFromGroup, true, true);
                    updateKeyButtons(true);
                } else {
                    updateKeyView(null, false, true);
                }
            }
        } else {
            updateKeyView(null, false, true);
        }
    }

    private class ButtonClickListener implements OnClickListener {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.attach_key_button:
                    showKeyPicker();
                    break;
                case R.id.detach_key_button:
                    loadKeyFromGroupConfig();
                    break;
                case R.id.key_layout:
                    // The row opens the picker only while no key is set; once a key is set, it is
                    // removed through the detach button.
                    if (getSshKey() == null)
                        showKeyPicker();
                    break;
                case R.id.attach_identity_button:
                    showIdentityPicker();
                    break;
                case R.id.detach_identity_button:
                    // Detaching stores null, clears the identity display, animates back to the
                    // attach button and notifies the listener.
                    setIdentity(null, false, true);
                    break;
            }
        }
    }
}
