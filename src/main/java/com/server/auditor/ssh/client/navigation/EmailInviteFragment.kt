/*
 * Collects an email address for a team invitation and hands it to the host activity through
 * StringCallback. The entered text is mirrored into selectedTeam on a TeamCreationViewModel scoped
 * to the activity. That view-model value, not the EditText, is what gets passed on. The keyboard's
 * done action and the send button pass it only when the field is non-empty. The responsible button
 * substitutes the signed-in user's name instead, and back finishes the activity.
 */
package com.server.auditor.ssh.client.navigation

import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v4.app.Fragment
import android.text.Editable
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import com.server.auditor.ssh.client.R
import com.server.auditor.ssh.client.app.AppSettings
import com.server.auditor.ssh.client.utils.SimpleTextWatcher
import com.server.auditor.ssh.client.utils.analytics.AnalyticsManager
import com.server.auditor.ssh.client.utils.analytics.AvoTracker

class EmailInviteFragment : Fragment(){

    private lateinit var viewModel: TeamCreationViewModel
    private var callback: StringCallback? = null

    /**
     * Throws unless the host implements StringCallback. A null activity also fails that check, so
     * by the time onViewCreated runs, viewModel is always initialised.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val hostActivity = activity
        if (hostActivity != null){
            viewModel = ViewModelProviders.of(hostActivity).get(TeamCreationViewModel::class.java)
        }
        if (hostActivity is StringCallback){
            callback = hostActivity
        } else {
            throw IllegalStateException("Incorrect using of fragment, activity has no implemented the TeamCreationInterface")
        }
        return inflater.inflate(R.layout.create_new_team_fragment_layout, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val managers_email_field = view.findViewById<EditText>(R.id.managers_email_field)!!
        val send_invite_button = view.findViewById<View>(R.id.send_invite_button)!!
        val i_am_responsible_button = view.findViewById<View>(R.id.i_am_responsible_button)!!
        val back_button = view.findViewById<View>(R.id.back_button)!!
        // Seeds the field from the activity-scoped view model, so text typed earlier reappears
        // when the view is recreated.
        managers_email_field.setText(viewModel.selectedTeam)
        managers_email_field.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable?) {
                super.afterTextChanged(s)
                // Writes only when the text differs from the stored value; a null Editable stores
                // an empty string.
                if (s == null || s.toString() != viewModel.selectedTeam) {
                    val txt = s?.toString() ?: ""
                    viewModel.selectedTeam = txt
                }
            }
        })


        managers_email_field.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
                // Soft-keyboard actions arrive with a null event. For hardware keys only
                // ACTION_DOWN is handled, so one Enter press sends once rather than twice.
                if (event != null && event.action != KeyEvent.ACTION_DOWN) {
                    return false
                }
                // The bitwise test matches any action ID sharing a bit with IME_ACTION_DONE (6).
                // For example, IME_ACTION_NEXT (5) gives 5 and 6 = 4, which is non-zero, so it is
                // handled too.
                if (actionId and EditorInfo.IME_ACTION_DONE != 0 ||
                        actionId == EditorInfo.IME_NULL) {
                    v.clearFocus()
                    val value = managers_email_field.text
                    // An empty field still consumes the action but sends nothing.
                    if (value != null && value.isNotEmpty()) {
                        callback?.onValueReceived(viewModel.selectedTeam)
                    }
                    return true
                }
                return false
            }

        })

        send_invite_button.setOnClickListener {
            val value = managers_email_field.text
            if (value != null && value.isNotEmpty()) {
                AnalyticsManager.getInstance().reportOwnerFlag(AvoTracker.OwnerFlag.NO)
                callback?.onValueReceived(viewModel.selectedTeam)
            }
        }

        i_am_responsible_button.setOnClickListener {
            AnalyticsManager.getInstance().reportOwnerFlag(AvoTracker.OwnerFlag.YES)
            // Replaces the typed address with the current account's username; the EditText is not
            // updated to match.
            val userName = AppSettings.getInstance().apiKey.username
            viewModel.selectedTeam = userName
            callback?.onValueReceived(viewModel.selectedTeam)
        }

        back_button.setOnClickListener {
            activity?.finish()
        }
    }


}
