/*
 * Runs a two-factor setup dialog whose ViewFlipper switches between a message page and a
 * text-prompt page inside one non-cancelable AlertDialog. Each public flow (install message, phone
 * prompt, code prompt) fills the page, shows the dialog, then rebinds both buttons; a positive
 * click validates the prompt and hands the text to a ValueCallback without closing the dialog. A
 * blackout overlay with a spinner disables the buttons while a caller does work, and only
 * cancel(), reached through dismiss, the cancel buttons or the install prompt's cancel, ends the
 * dialog and fires the cancel listener. The caller drives the order of flows on the same instance.
 */
package com.server.auditor.ssh.client.fragments.userprofile.user2fa;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.utils.NetworkUtils;
import com.server.auditor.ssh.client.widget.validation.FieldValidator;
import com.server.auditor.ssh.client.widget.validation.ValidationRule;

class TwoFactorDialog {

    private Context context;
    private AlertDialog dialog;
    private ViewFlipper flipper;
    private TextView titleView;
    private MaterialEditText promptEditText;
    private ProgressBar progressBar;
    private View rootView;
    private TextWatcher phoneWatcher;
    private FieldValidator promptValidator;
    /**
     * Any editor action on the prompt, such as the keyboard's done key, clicks the positive
     * button, so keyboard submits go through the same validation as the button; returning true
     * consumes the event.
     */
    private TextView.OnEditorActionListener editorActionListener =
            new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                    return true;
                }
            };

    /**
     * Result handed from a positive click; the install flow passes null, the prompt flows pass the
     * prompt text.
     */
    interface ValueCallback<T> {
        void onResult(@Nullable T t);
    }

    TwoFactorDialog(Context context, LayoutInflater layoutInflater) {
        this.context = context;
        this.rootView = layoutInflater.inflate(R.layout.two_factor_flow_dialog, null);
        this.createDialog();
        initViews();
    }

    private void setPromptHint(int string) {
        promptEditText.setHint(string);
    }

    /**
     * Resets the prompt page for a new question: hides the keyboard, sets the hint, empties the
     * text, focuses the field and flips to the prompt layout. The message resource is parsed as
     * HTML and given LinkMovementMethod so links in it can be tapped.
     */
    private void showPrompt(int hintMessageId, int labelMessageId, int checkMessageId) {
        NetworkUtils.hideKeyboard(context);
        setPromptHint(hintMessageId);
        clearPromptText();
        promptEditText.requestFocus();
        titleView.setText(labelMessageId);
        View v = rootView.findViewById(R.id.prompt_layout);
        flipper.setDisplayedChild(flipper.indexOfChild(v));
        Spanned messageResult = Html.fromHtml(context.getString(checkMessageId));

        TextView messageView = (TextView) v.findViewById(R.id.message_prompt);
        messageView.setText(messageResult);
        messageView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * The label is a string resource id; null hides the button entirely instead of leaving it
     * blank.
     */
    private void setButtonLabel(int whichButton, Integer string) {
        if (string == null) {
            dialog.getButton(whichButton).setVisibility(View.GONE);
        } else {
            dialog.getButton(whichButton).setVisibility(View.VISIBLE);
            dialog.getButton(whichButton).setText(string);
        }
    }

    /**
     * Shows the dialog before anything touches its buttons, since AlertDialog creates the button
     * views when it is shown; every flow calls this before setButtons.
     */
    private void showDialog(@Nullable final EditText field) {
        dialog.show();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // Before Lollipop the buttons get a white background; on all versions both labels use the
        // accent color.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setBackgroundColor(
                    ContextCompat.getColor(context, R.color.white)
            );
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setBackgroundColor(
                    ContextCompat.getColor(context, R.color.white)
            );
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(
                ContextCompat.getColor(context, R.color.accent)
        );
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(
                ContextCompat.getColor(context, R.color.accent)
        );

        // When a field is given, the accessibility focus and window events are posted so they run
        // after the pending layout, and the field then takes focus.
        if (field != null) {
            field.post(new Runnable() {
                @Override
                public void run() {
                    field.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                    field.sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
                }
            });
            field.requestFocus();
        }
    }

    private void setButtons(@Nullable Integer positiveLabel, @Nullable Integer negativeLabel,
                            View.OnClickListener positiveListener,
                            View.OnClickListener negativeListener) {
        setButtonLabel(DialogInterface.BUTTON_POSITIVE, positiveLabel);
        setButtonLabel(DialogInterface.BUTTON_NEGATIVE, negativeLabel);

        // Setting the button's own click listener replaces AlertDialog's built-in handler, which
        // would otherwise close the dialog on every click, so the dialog stays open until code
        // cancels it.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(positiveListener);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(negativeListener);
    }

    /**
     * Cancels through dismiss, which also fires the cancel listener and reshows the keyboard; the
     * null check covers a dialog that was never built.
     */
    class CancelClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (dialog != null) {
                dismiss();
            }
        }
    }

    /**
     * Passes when the text is non-empty and matches Patterns.PHONE; the formatter has already made
     * it "+" followed by digits, such as "+15551234".
     */
    private boolean isPhoneValid(FieldValidator validator) {
        return validator.validate(
                R.string.error_incorrect_format,
                new ValidationRule() {
                    public boolean isPhone(String value) {
                        return !TextUtils.isEmpty(value)
                                && Patterns.PHONE.matcher(value)
                                .matches();
                    }

                    @Override
                    public boolean validate(Object object) {
                        String cellPhoneValue = (String) object;
                        return isPhone(cellPhoneValue);
                    }
                }
        );
    }

    /**
     * Only checks that the code is non-empty; its length and digits are left to the server.
     */
    private boolean isCodeValid(FieldValidator validator) {
        return validator.validate(
                R.string.two_factor_authy_code_empty_validator,
                new ValidationRule() {
                    public boolean isNotEmpty(String value) {
                        return !TextUtils.isEmpty(value);
                    }

                    @Override
                    public boolean validate(Object object) {
                        String codeValue = (String) object;
                        return isNotEmpty(codeValue);
                    }
                }
        );
    }

    /**
     * The buttons get null listeners so they exist for setButtons to rebind later. Turning off
     * cancelable and cancel-on-outside-touch means back presses and outside taps cannot close the
     * dialog, only cancel() can.
     */
    private void createDialog() {
        dialog = new AlertDialog.Builder(context).setPositiveButton(R.string.yes, null)
                .setNegativeButton(R.string.no, null)
                .create();

        dialog.setView(rootView);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
    }

    private void initViews() {
        progressBar = (ProgressBar) rootView.findViewById(R.id.progress);

        // Before Lollipop the progress drawables are tinted with accent_dark using SRC_IN, which
        // keeps their shape and replaces their color.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            progressBar.getProgressDrawable().setColorFilter(
                    ContextCompat.getColor(context, R.color.accent_dark),
                    PorterDuff.Mode.SRC_IN
            );
            progressBar.getIndeterminateDrawable().setColorFilter(
                    ContextCompat.getColor(context, R.color.accent_dark),
                    PorterDuff.Mode.SRC_IN
            );
        }

        flipper = (ViewFlipper) rootView.findViewById(R.id.flipper);
        // The first page shown appears without animation; fade animations are only set later by
        // showInstallAuthyPrompt.
        flipper.setAnimateFirstView(false);
        titleView = (TextView) rootView.findViewById(R.id.message_title);
        promptEditText = (MaterialEditText) rootView.findViewById(R.id.edittext_prompt);
        // The validator is bound to the prompt field and reused by both the phone and the code
        // checks.
        promptValidator = new FieldValidator(promptEditText);
        promptEditText.setOnEditorActionListener(editorActionListener);
    }

    private void clearPromptText() {
        promptEditText.setText("");
    }

    /**
     * Each call adds a new watcher and stores only the latest one in phoneWatcher, which is the
     * only one removePhoneFormatter can detach.
     */
    private void addPhoneFormatter() {
        phoneWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Keeps only digits behind a leading "+"
                if (!TextUtils.isEmpty(editable) && !editable.toString().startsWith("+")) {
                    promptEditText.setText(String.format("+%s",
                            editable.toString().replaceAll("\\D+", "")));
                    // Puts the cursor after the first digit; if the new text is shorter than 2, as
                    // when a non-digit leaves just "+", setSelection throws and the fallback uses
                    // editable.length() - 1, or 0 for empty text.
                    try {
                        promptEditText.setSelection(2);
                    } catch (Exception ignored) {
                        promptEditText.setSelection(
                                editable.length() > 0 ?
                                        editable.length() - 1 :
                                        0
                        );
                    }
                }
            }
        };
        promptEditText.addTextChangedListener(phoneWatcher);
    }

    /**
     * Does nothing when no formatter was added.
     */
    private void removePhoneFormatter() {
        if (phoneWatcher != null) {
            promptEditText.removeTextChangedListener(phoneWatcher);
        }
    }

    void setOnCancelListener(DialogInterface.OnCancelListener listener) {
        if (dialog != null) {
            dialog.setOnCancelListener(listener);
        }
    }

    /**
     * Sets fade in and out animations so this and later page flips fade. Continue passes null to
     * the callback and leaves the dialog open for the next page; cancel calls cancel() directly,
     * which fires the cancel listener but does not reshow the keyboard as dismiss does.
     */
    public void showInstallAuthyPrompt(final ValueCallback callback) {
        flipper.setInAnimation(context, android.R.anim.fade_in);
        flipper.setOutAnimation(context, android.R.anim.fade_out);

        int messageTitle = R.string.two_factor_dialog_install_authy;
        int messageContent = R.string.two_factor_dialog_install_authy_message;
        int viewId = R.id.messageLayout;

        titleView.setText(messageTitle);

        View v = rootView.findViewById(viewId);
        flipper.setDisplayedChild(flipper.indexOfChild(v));
        Spanned messageResult = Html.fromHtml(context.getString(messageContent));

        TextView messageView = (TextView) v.findViewById(R.id.message);
        messageView.setText(messageResult);
        messageView.setMovementMethod(LinkMovementMethod.getInstance());

        showDialog((EditText) null);
        setButtons(R.string.two_factor_dialog_continue, R.string.cancel, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callback.onResult(null);
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
            }
        });
    }

    void setPromptError(String errorMessage) {
        promptEditText.setError(errorMessage);
    }

    void setButtonsEnabled(boolean enabled) {
        // Null checks allow calls before the dialog has been shown, when its buttons do not exist
        // yet.
        if (dialog.getButton(DialogInterface.BUTTON_NEGATIVE) != null) {
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(enabled);
        }

        if (dialog.getButton(DialogInterface.BUTTON_POSITIVE) != null) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(enabled);
        }
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    /**
     * Uses cancel rather than dismiss so the cancel listener runs on every close, then brings the
     * keyboard back.
     */
    public void dismiss() {
        dialog.cancel();
        NetworkUtils.showKeyboard(context);
    }

    /**
     * The formatter is attached before showPrompt clears the text; empty text passes through the
     * watcher unchanged. The callback gets the formatted number with its leading "+", and only
     * when it is valid.
     */
    void showPhonePrompt(final ValueCallback callback) {
        addPhoneFormatter();
        showPrompt(R.string.two_factor_hint_phone,
                R.string.two_factor_dialog_provide_phone,
                R.string.two_factor_dialog_provide_phone_message);
        showDialog((EditText) null);
        setButtons(R.string.two_factor_dialog_continue, R.string.cancel, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isPhoneValid(promptValidator)) {
                    callback.onResult(promptEditText.getEditableText().toString());
                }
            }
        }, new CancelClickListener());
    }

    /**
     * Shows the overlay, spins the progress bar and disables both buttons so a request cannot be
     * sent twice; hideBlackout undoes each step and callers must pair the two.
     */
    void showBlackout() {
        View v = rootView.findViewById(R.id.blackout_layout);
        v.setVisibility(View.VISIBLE);
        progressBar.setIndeterminate(true);
        setButtonsEnabled(false);
    }

    void showCodePrompt(final ValueCallback callback) {
        // The phone formatter is removed first, otherwise an entered code would be rewritten into
        // "+" and digits.
        removePhoneFormatter();
        showPrompt(R.string.two_factor_hint_authy_code,
                R.string.two_factor_dialog_auth_token,
                R.string.two_factor_dialog_confirm_message);
        showDialog((EditText) null);
        setButtons(R.string.two_factor_dialog_continue, R.string.cancel, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isCodeValid(promptValidator)) {
                    callback.onResult(promptEditText.getEditableText().toString());
                }
            }
        }, new CancelClickListener());
    }

    void hideBlackout() {
        View v = rootView.findViewById(R.id.blackout_layout);
        v.setVisibility(View.GONE);
        progressBar.setIndeterminate(false);
        setButtonsEnabled(true);
    }

}
