package com.server.auditor.ssh.client.fragments.userprofile.user2fa;

import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;

import com.google.gson.Gson;
import com.server.auditor.ssh.client.synchronization.api.models.user.AuthyToken;
import com.server.auditor.ssh.client.synchronization.api.models.user.CellPhoneModel;
import com.server.auditor.ssh.client.synchronization.api.models.user.errormodels.AuthyTokenErrorModel;
import com.server.auditor.ssh.client.synchronization.api.models.user.errormodels.RegisterCellPhoneErrorModel;
import com.server.auditor.ssh.client.synchronization.retrofit.RetrofitHelper;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Drives two-factor setup, disabling and code entry by chaining a TwoFactorDialog to the v3 REST
 * calls through Retrofit. Setup runs install prompt, phone prompt, register2fa, code prompt,
 * enable2fa, then closes and reports true; disabling runs code prompt, disable2fa, then reports
 * false. startCodeEntry instead hands the code to the caller, who drives the dialog through
 * setLoading, setPromptError and dismissDialog. Each start method builds a fresh dialog into the
 * shared field, and each request shows the blackout and hides it in both onResponse and onFailure
 * so the buttons are re-enabled.
 */
public class TwoFactorManager {

    public TwoFactorManager(Context context) {
        this.context = context;
    }

    interface StateListener {
        void onStateChanged(boolean enabled);
    }

    public interface AuthyCodeListener {
        void onAuthyCode(String authyToken);
    }

    /**
     * Replaced by each start method; the wrappers below act only on the latest dialog.
     */
    private Context context;
    private TwoFactorDialog dialog;
    private TwoFactorManager.StateListener stateListener;
    /**
     * One Gson instance is reused to parse every error body.
     */
    private Gson gson = new Gson();

    /**
     * Parses the JSON error body into AuthyTokenErrorModel and shows its first detail under the
     * prompt. Any exception while reading or parsing, or an empty details array, is printed and
     * leaves the prompt without an error.
     */
    private void showAuthyError(Response<Void> response) {
        try {
            String string = response.errorBody().string();
            AuthyTokenErrorModel errorModel = gson.fromJson(string, AuthyTokenErrorModel.class);
            dialog.setPromptError(errorModel.getAuthyTokenErrorDetails()[0]);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void registerPhone(String phoneNumber) {
        dialog.showBlackout();
        RetrofitHelper.getRestInterfacev3().register2fa(new CellPhoneModel(phoneNumber))
                .enqueue(new Callback<Void>() {
                    @Override
                    public void onResponse(Call<Void> call, Response<Void> response) {
                        // The blackout is hidden before branching, so the buttons are usable again
                        // whether or not the call succeeded.
                        dialog.hideBlackout();
                        if (response.isSuccessful()) {
                            // Flips the same dialog to the code prompt; the entered code goes
                            // straight into enableTwoFactor.
                            dialog.showCodePrompt(new TwoFactorDialog.ValueCallback<String>() {
                                @Override
                                public void onResult(@Nullable String authyCode) {
                                    enableTwoFactor(authyCode);
                                }
                            });
                        } else {
                            try {
                                RegisterCellPhoneErrorModel errorModel =
                                        gson.fromJson(response.errorBody().string(),
                                                RegisterCellPhoneErrorModel.class);
                                // A cell phone error takes priority over the general error message
                                // in the server's reply.
                                if (errorModel.isCellPhoneError()) {
                                    dialog.setPromptError(errorModel.getCellPhoneError());
                                } else {
                                    dialog.setPromptError(errorModel.getError());
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }


                    @Override
                    public void onFailure(Call<Void> call, Throwable t) {
                        // A network failure only clears the blackout, leaving the phone prompt
                        // open for another try.
                        dialog.hideBlackout();
                    }
                });
    }

    private void enableTwoFactor(String authyCode) {
        dialog.showBlackout();
        AuthyToken authyToken = new AuthyToken(authyCode);

        RetrofitHelper.getRestInterfacev3().enable2fa(authyToken)
                .enqueue(new Callback<Void>() {
                    @Override
                    public void onResponse(Call<Void> call, Response<Void> response) {
                        dialog.hideBlackout();
                        if (response.isSuccessful()) {
                            // dismiss cancels the dialog, so any cancel listener runs before the
                            // state listener reports true.
                            dialog.dismiss();
                            if (stateListener != null) {
                                stateListener.onStateChanged(true);
                            }
                        } else {
                            showAuthyError(response);
                        }
                    }

                    @Override
                    public void onFailure(Call<Void> call, Throwable t) {
                        dialog.hideBlackout();
                    }
                });
    }

    private void initDialog() {
        LayoutInflater inflater = LayoutInflater.from(context);
        dialog = new TwoFactorDialog(context, inflater);
    }

    /**
     * Flow entry point: continuing from the install message moves the same dialog on to the phone
     * prompt.
     */
    public void startSetup() {
        initDialog();
        dialog.showInstallAuthyPrompt(new TwoFactorDialog.ValueCallback() {
            @Override
            public void onResult(@Nullable Object unused) {
                promptPhoneNumber();
            }
        });
    }

    /**
     * Applies only to the dialog built so far, so it must be called after a start method; a dialog
     * built later does not get it.
     */
    public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
        if (dialog != null) {
            dialog.setOnCancelListener(listener);
        }
    }

    /**
     * No request is made here; the caller receives the code and reports back through setLoading,
     * setPromptError and dismissDialog.
     */
    public void startCodeEntry(final AuthyCodeListener listener) {
        initDialog();
        dialog.showCodePrompt(new TwoFactorDialog.ValueCallback<String>() {
            @Override
            public void onResult(@Nullable String authyCode) {
                listener.onAuthyCode(authyCode);
            }
        });
    }

    public void setStateListener(StateListener listener) {
        this.stateListener = listener;
    }

    public void setPromptError(String promptError) {
        if (dialog != null) {
            dialog.setPromptError(promptError);
        }
    }

    /**
     * Safe to call before any start method, when it does nothing.
     */
    public void setLoading(boolean isLoading) {
        if (dialog != null) {
            if (isLoading) {
                dialog.showBlackout();
            } else {
                dialog.hideBlackout();
            }
        }
    }

    void promptPhoneNumber() {
        dialog.showPhonePrompt(new TwoFactorDialog.ValueCallback<String>() {
            @Override
            public void onResult(@Nullable String phoneNumber) {
                registerPhone(phoneNumber);
            }
        });
    }

    public void disableTwoFactor() {
        initDialog();
        dialog.showCodePrompt(new TwoFactorDialog.ValueCallback<String>() {
            @Override
            public void onResult(@Nullable String authyCode) {
                // The state listener is called without a null check, so setStateListener must have
                // been called before this request can succeed.
                dialog.showBlackout();
                RetrofitHelper.getRestInterfacev3()
                        .disable2fa(new AuthyToken(authyCode))
                        .enqueue(new Callback<Void>() {
                            @Override
                            public void onResponse(Call<Void> call, Response<Void> response) {
                                if (response.isSuccessful()) {
                                    stateListener.onStateChanged(false);
                                    dialog.dismiss();
                                } else {
                                    showAuthyError(response);
                                }
                                // Runs after both branches, so the blackout clears even after a
                                // successful dismiss.
                                dialog.hideBlackout();
                            }

                            @Override
                            public void onFailure(Call<Void> call, Throwable t) {
                                dialog.hideBlackout();
                            }
                        });
            }
        });
    }

    /**
     * Returns false until a start method has built a dialog.
     */
    public boolean isDialogShowing() {
        if (dialog != null) {
            return dialog.isShowing();
        }

        return false;
    }

    public void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
