/*
 * Shows an S3 bucket picker. When the view is created, it reads the access and secret keys from an
 * activity-scoped credentials view model and checks them by listing buckets on a single background
 * thread. It then places a child fragment in R.id.container: the bucket list if the check
 * succeeds, or the credentials form if a key is empty or the listing throws. The listener passed
 * to newInstance goes to whichever child is shown.
 */
package com.server.auditor.ssh.client.iaas.aws.fragments

import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v4.app.Fragment
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.amazonaws.auth.BasicAWSCredentials
import com.amazonaws.services.s3.AmazonS3Client
import com.server.auditor.ssh.client.R
import com.server.auditor.ssh.client.fragments.hostpicker.HostListFragment
import com.server.auditor.ssh.client.sftp.aws.S3Endpoint
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.Executors

class AwsBucketContainerFragment : Fragment() {

    /**
     * Single-thread dispatcher for the S3 call. It is closed in onDestroy, so nothing may be
     * dispatched on it after that.
     */
    private val coroutineDispatcher = Executors.newFixedThreadPool(1).asCoroutineDispatcher()

    private var credentialsViewModel: AwsCredentialsViewModel? = null
    /**
     * Set only through newInstance and not kept in saved state.
     */
    private var bucketChosenListener: HostListFragment.HostBucketListener? = null

    companion object {

        fun newInstance(onBucketChosenListener: HostListFragment.HostBucketListener): AwsBucketContainerFragment {
            val fragment = AwsBucketContainerFragment()
            fragment.bucketChosenListener = onBucketChosenListener
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val activity = activity!!
        // Scoped to the activity, so the keys come from whatever else in that activity wrote them.
        credentialsViewModel = ViewModelProviders.of(activity).get(AwsCredentialsViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.s3_buckets_fragment, container, false)
    }

    override  fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
        coroutineDispatcher.close()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val accessKey = credentialsViewModel!!.accessKey.value
        val secretKey = credentialsViewModel!!.secretKey.value
        // Both keys must be non-null and non-empty; otherwise the form is shown at once, with no
        // network call.
        if (!TextUtils.isEmpty(accessKey) && !TextUtils.isEmpty(secretKey)) {
            val credentials = BasicAWSCredentials(accessKey!!, secretKey!!)
            CoroutineScope(Dispatchers.Main + SupervisorJob()).launch {
                // Listing the buckets checks the credentials; on failure the credentials form is shown again
                try {
                    withContext(coroutineDispatcher) {
                        val s3Client = S3Endpoint.apply(AmazonS3Client(credentials))
                        s3Client.listBuckets()
                    }
                    // Runs back on the main thread once withContext returns, so the transaction is
                    // committed from Main.
                    showBuckets()
                } catch(e: RuntimeException) {
                    showCredentialsFragment()
                }
            }
        } else {
            showCredentialsFragment()
        }
    }

    private fun showBuckets() {
        try {
            // A failed commit, such as one made after the state was saved, is only logged.
            childFragmentManager.beginTransaction()
                    .replace(R.id.container, AwsBucketsFragment.newInstance(bucketChosenListener))
                    .commit()
        } catch (e: Exception) {
            timber.log.Timber.v(e)
        }
    }

    private fun showCredentialsFragment() {
        try {
            // If the listener is null, no child is added and the container stays empty.
            bucketChosenListener?.let { listener ->
                childFragmentManager.beginTransaction()
                        .replace(R.id.container, AwsCredentialsFragment.newInstance(listener))
                        .commit()
            }
        } catch (e: Exception) {
            timber.log.Timber.v(e)
        }
    }
}
