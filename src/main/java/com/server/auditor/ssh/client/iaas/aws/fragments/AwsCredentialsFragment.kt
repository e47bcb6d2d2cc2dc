/*
 * Collects an AWS access key, secret key, optional bucket name and region, checks them against S3,
 * then either hands one named bucket to a listener or swaps in a bucket list screen. The text
 * fields and the activity-scoped AwsCredentialsViewModel are kept in sync both ways. Text watchers
 * push edits into the view model's LiveData, and observers write values back only when they
 * differ, which ends what would otherwise be an endless loop. The "view buckets" button in the
 * activity's action container starts the S3 check on a single-thread dispatcher, then returns to
 * the main thread to save and navigate. If the save switch is on, the credentials are encrypted
 * with SecretStringCipher and stored in shared preferences.
 */
package com.server.auditor.ssh.client.iaas.aws.fragments

import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.DialogInterface
import android.content.SharedPreferences
import android.os.Bundle
import android.support.v4.app.FragmentTransaction
import android.support.v7.widget.SwitchCompat
import android.text.Editable
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.amazonaws.auth.BasicAWSCredentials
import com.amazonaws.regions.Region
import com.amazonaws.regions.Regions
import com.amazonaws.services.s3.AmazonS3Client
import com.amazonaws.services.s3.model.Bucket
import com.rengwuxian.materialedittext.MaterialEditText
import com.server.auditor.ssh.client.R
import com.server.auditor.ssh.client.app.AppComponent as SAFactory
import com.server.auditor.ssh.client.crypto.SecretStringCipher
import com.server.auditor.ssh.client.fragments.hostpicker.HostListFragment
import com.server.auditor.ssh.client.fragments.layout.HostBaseFragment
import com.server.auditor.ssh.client.iaas.aws.AwsRegionPicker
import com.server.auditor.ssh.client.models.HostBucketWrapper
import com.server.auditor.ssh.client.sftp.aws.S3Endpoint
import com.server.auditor.ssh.client.sftp.fragments.SftpFragment
import com.server.auditor.ssh.client.utils.SimpleTextWatcher
import com.server.auditor.ssh.client.widget.validation.FieldValidator
import com.server.auditor.ssh.client.widget.validation.Validator
import timber.log.Timber
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AwsCredentialsFragment : HostBaseFragment() {

    /**
     * Assigned in onCreate. It decides whether the options menu appears, and saveCredentials
     * writes to it.
     */
    private var preferences: SharedPreferences? = null
    private var regionTextView: TextView? = null
    private var accessKeyEdit: MaterialEditText? = null
    private var secretKeyEdit: MaterialEditText? = null
    private var bucketNameEdit: MaterialEditText? = null
    /**
     * Both validators are built in onViewCreated, once the edit fields exist, and are used only by
     * showValidationErrors.
     */
    private var accessKeyValidator: FieldValidator? = null
    private var secretKeyValidator: FieldValidator? = null
    /**
     * This switch lives in the activity's action container, not in this fragment's layout, so it
     * stays null until inflateBucketsActionView finds that container.
     */
    private var saveCredentialsSwitch: SwitchCompat? = null
    /**
     * Set only through newInstance. It gets the bucket directly when a bucket name is given, and
     * is passed on to AwsBucketsFragment otherwise.
     */
    private var bucketChosenListener: HostListFragment.HostBucketListener? = null
    /**
     * Assigned in onCreateView. Any method that reads it before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var credentialsViewModel: AwsCredentialsViewModel
    /**
     * One thread, so S3 requests from repeated button presses run one after another. Closed in
     * onDestroy.
     */
    private val dispatcher = Executors.newFixedThreadPool(1).asCoroutineDispatcher()

    /**
     * Passes any non-empty string; null and "" fail.
     */
    private object AccessKeyRequiredValidator: Validator<String> {
        override fun validate(data: String?): Boolean {
            return isValid(data)
        }
        fun isValid(data: String?) = !TextUtils.isEmpty(data)
    }

    private object SecretKeyRequiredValidator: Validator<String> {
        override fun validate(data: String?): Boolean {
            return isValid(data)
        }
        fun isValid(data: String?) = !TextUtils.isEmpty(data)
    }

    /**
     * The check ends the sync loop. setText would fire the bucket watcher, which writes to the
     * view model, whose observer calls this method again. A null field counts as "".
     */
    private fun setBucketNameText(text: String) {
        if ((bucketNameEdit?.text?.toString() ?: "") != text) {
            bucketNameEdit?.setText(text)
        }
    }

    private fun openRegionChooser() {
        AwsRegionPicker(activity).show()
    }

    /**
     * An empty value shows the "choose region" placeholder; any other value is shown as is. Both
     * branches skip the write when the view already shows that text.
     */
    private fun setRegionText(text: String?) {
        val defRegionText = getString(R.string.choose_region)
        if (TextUtils.isEmpty(text) && defRegionText != regionTextView!!.text.toString()) {
            regionTextView!!.setText(R.string.choose_region)
        }
        if (!TextUtils.isEmpty(text) && regionTextView!!.text.toString() != text) {
            regionTextView!!.text = text
        }
    }

    /**
     * If the activity has no import_action_container, nothing is inflated. removeAllViews clears
     * whatever was there before this layout is added. This runs from onActivityCreated, after
     * onCreateView has set credentialsViewModel, which is read here.
     */
    private fun inflateBucketsActionView() {
        val container = activity!!.findViewById<ViewGroup?>(R.id.import_action_container)
        container?.run {
            val inflater = LayoutInflater.from(context)
            removeAllViews()
            val viewGroup = inflater.inflate(R.layout.aws_view_buckets_action_layout, container, true) as ViewGroup
            saveCredentialsSwitch = viewGroup.findViewById(R.id.save_credentials_switch)
            saveCredentialsSwitch!!.isChecked = credentialsViewModel.isEnabled()
            // Toggling the switch sets the view-model flag that saveCredentials checks before
            // writing anything.
            saveCredentialsSwitch!!.setOnCheckedChangeListener { _, isChecked -> credentialsViewModel.setEnabled(isChecked) }
            viewGroup.findViewById<View>(R.id.view_buckets_button)!!.setOnClickListener {
                validateAndListBuckets()
            }
        }
    }

    /**
     * Updates the field only when the text differs, which ends the watcher/observer loop. The
     * switch visibility is refreshed only after a real change.
     */
    private fun setAccessKeyText(text: String) {
        val currentText = accessKeyEdit!!.text!!.toString()
        if (currentText != text) {
            accessKeyEdit!!.setText(text)
            updateSwitchVisibility()
        }
    }

    private fun setSecretKeyText(text: String) {
        val currentText = secretKeyEdit!!.text!!.toString()
        if (currentText != text) {
            secretKeyEdit!!.setText(text)
            updateSwitchVisibility()
        }
    }

    /**
     * Reads the keys from the view model, not from the fields. The switch shows while either key
     * is null or empty and hides once both are set. For example, access key "a" and secret ""
     * gives VISIBLE.
     */
    private fun updateSwitchVisibility() {
        val accessKey = credentialsViewModel.accessKey.value
        val secretKey = credentialsViewModel.secretKey.value
        if (TextUtils.isEmpty(accessKey) || TextUtils.isEmpty(secretKey)) {
            saveCredentialsSwitch!!.visibility = View.VISIBLE
        } else {
            saveCredentialsSwitch!!.visibility = View.GONE
        }
    }

    /**
     * Called only when a key is missing. FieldValidator marks each empty key field with the
     * required_field message, and a toast appears if no region has been chosen.
     */
    private fun showValidationErrors() {
        accessKeyValidator!!.validate(R.string.required_field, AccessKeyRequiredValidator)
        secretKeyValidator!!.validate(R.string.required_field, SecretKeyRequiredValidator)
        val checkedRegion = credentialsViewModel.region.value
        if (TextUtils.isEmpty(checkedRegion)) {
            Toast.makeText(activity, R.string.incorrect_region, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Writes nothing unless the switch flag is on. A missing bucket name is stored as the
     * encrypted form of "". These keys match the ones onCreate looks for. apply() writes in the
     * background.
     */
    private fun saveCredentials() {
        if (credentialsViewModel.isEnabled()) {
            val cipher = SecretStringCipher()
            val accessKey = cipher.encrypt(credentialsViewModel.accessKey.value)
            val secretKey = cipher.encrypt(credentialsViewModel.secretKey.value)
            val bucketName = cipher.encrypt(credentialsViewModel.bucketName?.value ?: "")
            preferences!!.edit()
                    .putString("key_access_s3", accessKey)
                    .putString("key_secret_s3", secretKey)
                    .putString("key_aws_bucket_name", bucketName)
                    .apply()
        }
    }

    /**
     * Values come from the view model, with null turned into "". If either key is empty, only the
     * validation errors are shown and no request is made. Otherwise, old errors are cleared and
     * the bucket name decides the path.
     */
    private fun validateAndListBuckets() {
        val accessKey = credentialsViewModel.accessKey?.value ?: ""
        val secretKey = credentialsViewModel.secretKey?.value ?: ""
        val specificBucketName = credentialsViewModel.bucketName?.value ?: ""
        if (TextUtils.isEmpty(accessKey) || TextUtils.isEmpty(secretKey)) {
            showValidationErrors()
        } else {
            accessKeyEdit!!.error = null
            secretKeyEdit!!.error = null
            val credentials = BasicAWSCredentials(accessKey, secretKey)
            // Each press gets a new SupervisorJob on the shared single-thread dispatcher.
            val job = SupervisorJob()
            // S3 requests run on the fragment's own thread, UI updates go back to the main thread
            CoroutineScope(dispatcher + job).launch {
                val s3Client = S3Endpoint.apply(AmazonS3Client(credentials))
                // With a bucket name, listing that bucket's objects serves as the credential
                // check. On success, the bucket goes straight to the listener and no list screen
                // is shown.
                if (!specificBucketName.isNullOrEmpty()) {
                    try {
                        s3Client.listObjects(specificBucketName)
                        withContext(Dispatchers.Main) {
                            saveCredentials()
                            bucketChosenListener?.onBucketSelected(HostBucketWrapper(SftpFragment.S3Connection(accessKey, secretKey,
                                            Bucket(specificBucketName), "")))
                        }
                    } catch (exception: RuntimeException) {
                        withContext(Dispatchers.Main) {
                            Timber.v(exception)
                            // Errors are set only while the fragment is resumed. If the user has
                            // left the screen, the failure is only logged.
                            if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                                accessKeyEdit?.error = getString(R.string.aws_s3_access_key_invalid)
                                secretKeyEdit?.error = getString(R.string.aws_s3_secret_token_invalid)
                                bucketNameEdit?.error = getString(R.string.aws_s3_specific_bucket_name_invalid)
                            }
                        }
                    }
                } else {
                    // Without a bucket name, the client is pointed at Regions.DEFAULT_REGION and
                    // passed through S3Endpoint.apply again after that change. Then listBuckets
                    // checks the credentials for the whole account.
                    s3Client.setRegion(Region.getRegion(Regions.DEFAULT_REGION))
                    S3Endpoint.apply(s3Client)
                    try {
                        s3Client.listBuckets()
                        withContext(Dispatchers.Main) {
                            // Saving comes before navigating, so stored credentials reflect the
                            // request that just succeeded.
                            saveCredentials()
                            showBucketsFragment()
                        }
                    } catch (exception: RuntimeException) {
                        withContext(Dispatchers.Main) {
                            Timber.v(exception)
                            if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                                accessKeyEdit?.error = getString(R.string.aws_s3_access_key_invalid)
                                secretKeyEdit?.error = getString(R.string.aws_s3_secret_token_invalid)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Commits only when the fragment is at least STARTED, because committing after the state is
     * saved throws IllegalStateException. The bucket list replaces R.id.container and receives the
     * same listener.
     */
    private fun showBucketsFragment() {
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            activity?.supportFragmentManager?.beginTransaction()
                    ?.replace(R.id.container, AwsBucketsFragment.newInstance(bucketChosenListener))
                    ?.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                    ?.commit()
        }
    }

    /**
     * The action view is inflated here because it needs the activity's views and the view model
     * set in onCreateView.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        inflateBucketsActionView()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The options menu, which holds the forget action, is enabled only if either saved key
        // exists.
        preferences = SAFactory.getInstance().getPreferences()
        setHasOptionsMenu(preferences!!.run {
            contains("key_access_s3") || contains("key_secret_s3")
        })
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater!!.inflate(R.menu.aws_import_menu, menu)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val content = inflater.inflate(R.layout.aws_import_layout, container, false)
        accessKeyEdit = content.findViewById(R.id.editForAccessKey)
        secretKeyEdit = content.findViewById(R.id.editForSecretKey)
        bucketNameEdit = content.findViewById(R.id.specific_bucket_name)
        content.findViewById<LinearLayout>(R.id.regionLayout)!!.setOnClickListener { openRegionChooser() }
        regionTextView = content.findViewById(R.id.regionTextView)
        // Scoped to the activity, so these values are shared with other components of the same
        // activity rather than owned by this fragment.
        credentialsViewModel = ViewModelProviders.of(activity!!).get(AwsCredentialsViewModel::class.java)
        // The first values are set before the watchers are attached, so filling the fields does
        // not write back to the view model.
        accessKeyEdit?.setText(credentialsViewModel.accessKey.value)
        secretKeyEdit?.setText(credentialsViewModel.secretKey.value)
        bucketNameEdit?.setText(credentialsViewModel.bucketName.value)
        // Each watcher clears its field's error as the user types and copies the text into the
        // matching view-model value.
        accessKeyEdit?.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                super.afterTextChanged(s)
                accessKeyEdit?.error = null
                credentialsViewModel.accessKey?.setValue(s.toString())
            }
        })
        secretKeyEdit?.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                super.afterTextChanged(s)
                secretKeyEdit?.error = null
                credentialsViewModel.secretKey?.setValue(s.toString())
            }
        })
        bucketNameEdit?.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                super.afterTextChanged(s)
                bucketNameEdit?.error = null
                credentialsViewModel.bucketName?.setValue(s.toString())
            }
        })
        // These observers are tied to this fragment's lifecycle. A null value is ignored, so it
        // never clears a field.
        credentialsViewModel.accessKey.observe(this, object : Observer<String> {
            override fun onChanged(t: String?) {
                if (t != null) {
                    setAccessKeyText(t)
                }
            }
        })

        credentialsViewModel.secretKey.observe(this, object : Observer<String> {
            override fun onChanged(t: String?) {
                if (t != null) {
                    setSecretKeyText(t)
                }
            }
        })

        credentialsViewModel.region.observe(this, object : Observer<String> {
            override fun onChanged(t: String?) {
                if (t != null) {
                    setRegionText(t)
                }
            }
        })

        credentialsViewModel.bucketName?.observe(this, object : Observer<String> {
            override fun onChanged(t: String?) {
                if (t != null) {
                    setBucketNameText(t)
                }
                // The region chooser is disabled while a bucket name is set. For example, "logs"
                // disables it, and null or "" enables it.
                regionTextView?.isEnabled = t.isNullOrEmpty()
            }
        })
        return wrapContent(content)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Shuts down the executor thread behind the S3 dispatcher.
        dispatcher.close()
    }

    /**
     * Only the forget item is handled here; returning false for any other item lets other handlers
     * receive it. After confirmation, the fields are cleared and the item is hidden.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return if (item!!.itemId == R.id.forget_aws_credentials) {
            CredentialsDialogs.showForgetConfirmation(activity, DialogInterface.OnClickListener { dialog, _ ->
                CredentialsDialogs.onForgetConfirmed()
                dialog.dismiss()
                // Clearing the fields fires the watchers, which set both view-model keys to "".
                // That is why updateSwitchVisibility then shows the switch.
                accessKeyEdit!!.setText(null as CharSequence?)
                secretKeyEdit!!.setText(null as CharSequence?)
                updateSwitchVisibility()
                item.isVisible = false
            })
            true
        } else {
            false
        }
    }

    /**
     * The validators wrap the edit fields found in onCreateView, so they can only be built here.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        accessKeyValidator = FieldValidator(accessKeyEdit!!)
        secretKeyValidator = FieldValidator(secretKeyEdit!!)
    }

    companion object {
        /**
         * Sets the listener that receives the chosen bucket, either directly or through
         * AwsBucketsFragment.
         */
        fun newInstance(bucketChosenListener: HostListFragment.HostBucketListener): AwsCredentialsFragment {
            return AwsCredentialsFragment().apply {
                this.bucketChosenListener = bucketChosenListener
            }
        }
    }
}
