/*
 * Screen offering three choices, each reported to the caller as an activity result: -1 from the
 * add-data button, 0 from dismiss, and -32 after deletion is confirmed in a dialog. Buttons are
 * found through a lazily built cache that maps view ids to views. On non-tablets, orientation is
 * locked to portrait before the layout is inflated, and the dark theme is applied after it.
 */
package com.server.auditor.ssh.client.fragments.loginregistration;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.utils.ThemeHelper;

import java.util.HashMap;

public final class TeamLoginActivity extends AppCompatActivity {

    private final void setupButtons() {
        ((Button) getCachedView(R.id.add_data_to_team_account))
                .setOnClickListener((View.OnClickListener) new View.OnClickListener() {
                    @Override
                    public final void onClick(View it) {
                        // -1 is Activity.RESULT_OK.
                        setResult(-1);
                        finish();
                    }
                });
        ((Button) getCachedView(R.id.delete_data_from_device))
                .setOnClickListener((View.OnClickListener) new View.OnClickListener() {
                    @Override
                    public final void onClick(View it) {
                        onDeleteDataClick(TeamLoginActivity.this);
                    }
                });
        ((Button) getCachedView(R.id.dismiss_team_login))
                .setOnClickListener((View.OnClickListener) new View.OnClickListener() {
                    @Override
                    public final void onClick(View it) {
                        // 0 is RESULT_CANCELED, the same code the caller gets on a back press.
                        setResult(0);
                        finish();
                    }
                });
    }

    /**
     * Static entry used by the delete button; it only opens the confirmation dialog, so no result
     * is set until OK is chosen.
     */
    public static final void onDeleteDataClick(TeamLoginActivity activity) {
        activity.showDeleteDialog();
    }

    /**
     * Pressing Cancel or cancelling the dialog leaves the activity open with no result set.
     */
    private final void showDeleteDialog() {
        (new AlertDialog.Builder((Context) this))
                .setTitle(R.string.team_subscription_login_delete_dialog_title)
                .setMessage(R.string.team_subscription_login_delete_dialog_message)
                .setCancelable(true).setPositiveButton(android.R.string.ok,
        (DialogInterface.OnClickListener) (new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Custom result code: the user chose to delete the local data
                        setResult(-32);
                        finish();
                    }
                }))
                        .setNegativeButton(android.R.string.cancel,
        (DialogInterface.OnClickListener) DismissClickListener.INSTANCE)
                                .create().show();
    }

    private final void setPortraitIfPhone() {
        // isTablet comes from a resource boolean, so the choice follows the device's resource
        // qualifiers.
        boolean isTablet = getResources().getBoolean(R.bool.isTablet);
        if(!isTablet) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    private final void applyDarkTheme() {
        ThemeHelper.applyTheme((Activity) this, ThemeHelper.Theme.DefaultDark);
    }

    /**
     * Creates the map on first use and stores each findViewById result under its id; a null lookup
     * is stored too, and because get then returns null, that id is searched again on the next
     * call.
     */
    public View getCachedView(int id) {
        if(this.viewCache == null) {
            this.viewCache = new HashMap<>();
        }

        View view = (View) this.viewCache.get(id);
        if(view == null) {
            view = this.findViewById(id);
            this.viewCache.put(id, view);
        }

        return view;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The orientation request is made before super.onCreate and before the content view is
        // set; the theme is applied after setContentView, and the buttons are then wired through
        // the cache.
        this.setPortraitIfPhone();
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.team_login_activity_layout);
        this.applyDarkTheme();
        this.setupButtons();
    }

    /**
     * Created lazily by getCachedView; a raw HashMap keyed by boxed view ids.
     */
    private HashMap viewCache;
}
