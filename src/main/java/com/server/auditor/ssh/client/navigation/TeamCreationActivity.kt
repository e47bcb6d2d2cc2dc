/*
 * Hosts the team-creation flow: it shows EmailInviteFragment and, as its StringCallback, turns the
 * delivered address into a team creation instructions request. Each request first checks
 * connectivity. It then runs the blocking Retrofit call on a one-thread dispatcher while a
 * progress dialog is shown. On success it swaps in TeamInvitationSentFragment; on failure it
 * finishes with RESULT_CANCELED. UI coroutines are children of uiJob, and onDestroy cancels them
 * and closes the dispatcher.
 */
package com.server.auditor.ssh.client.navigation

import android.app.Activity
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.Toast
import com.server.auditor.ssh.client.R
import com.server.auditor.ssh.client.synchronization.retrofit.RetrofitHelper
import com.server.auditor.ssh.client.utils.asyncOnlineChecker
import com.server.auditor.ssh.client.utils.ThemeHelper
import com.server.auditor.ssh.client.utils.dialogs.ProgressDialogHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.Executors

class TeamCreationActivity : AppCompatActivity(), StringCallback {

    private fun lockPortraitIfPhone() {
        if (!resources.getBoolean(R.bool.isTablet)) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }

    // Single-thread dispatcher for the network request
    private val scope = Executors.newFixedThreadPool(1).asCoroutineDispatcher()

    // Parent of the per-request UI jobs; cancelled when the activity is destroyed
    private val uiJob = Job()

    private fun applyDarkTheme() {
        ThemeHelper.applyTheme(this, ThemeHelper.Theme.DefaultDark)
    }

    /**
     * Each call gets its own child Job of uiJob, so destroying the activity cancels a pending
     * request's UI work.
     */
    override fun onValueReceived(email: String) {
        val progressDialogHelper = ProgressDialogHelper("Sending invite")
        val job = Job(uiJob)
        val uiScope = CoroutineScope(Dispatchers.Main + job)
        asyncOnlineChecker(this) { res ->
            uiScope.launch {
                if (res) {
                    progressDialogHelper.show(this@TeamCreationActivity)
                    // execute() blocks, so it runs on the single-thread dispatcher while the
                    // main-thread coroutine suspends.
                    val success = withContext(scope) {
                        try {
                            val response = RetrofitHelper
                                    .getRegularSyncRestInterface()
                                    .requestTeamCreationInstructions(email)
                                    .execute()
                            // A non-2xx response and any thrown exception both count as failure.
                            return@withContext response.isSuccessful
                        } catch (e: Exception) {
                            return@withContext false
                        }
                    }

                    progressDialogHelper.dismiss()

                    if (success) {
                        // commitAllowingStateLoss lets the swap happen even if the response
                        // arrives after the activity has saved its state.
                        supportFragmentManager
                                .beginTransaction()
                                .replace(R.id.container, TeamInvitationSentFragment())
                                .commitAllowingStateLoss()
                    } else {

                        Toast.makeText(this@TeamCreationActivity, "Bad request", Toast.LENGTH_SHORT).show()
                        setResult(Activity.RESULT_CANCELED)
                        finish()
                    }

                } else {
                    // When offline, nothing is sent and the email screen stays open so the user
                    // can try again.
                    Toast.makeText(this@TeamCreationActivity, "Network is unreachable! Try later.", Toast.LENGTH_SHORT).show()
                }
            }
        }

    }


    override fun onCreate(savedInstanceState: Bundle?) {
        // Orientation is requested before super.onCreate so phones start in portrait.
        lockPortraitIfPhone()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.team_creation_activity_layout)
        applyDarkTheme()
        supportFragmentManager
                .beginTransaction()
                .replace(R.id.container, EmailInviteFragment())
                .commit()
    }

    override fun onDestroy() {
        // Cancels the UI coroutines first, so none resumes on the destroyed activity, and then
        // shuts down the executor behind the dispatcher.
        uiJob.cancel()
        scope.close()
        super.onDestroy()
    }

}
