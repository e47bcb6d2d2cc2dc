/*
 * Wraps the platform fingerprint API for one unlock prompt, driving an icon and a hint label and
 * reporting the outcome to a FingerprintListener. A FingerprintAuthFactory holds the
 * FingerprintManager and binds it to views and a listener in create(). startListening begins
 * authentication with a fresh CancellationSignal, and the system then calls back into the
 * overridden methods. Errors and help messages show a warning that mResetHintRunnable clears after
 * two seconds. Success notifies the listener after 1.5 seconds, a fatal error after two seconds
 * unless stopListening set mIsCancelled first.
 */
package com.server.auditor.ssh.client.pincode;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.support.annotation.VisibleForTesting;
import android.support.v4.content.ContextCompat;
import android.widget.ImageView;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;

/**
 * Small helper class to manage fingerprint authentication.
 *
 * Instances are created through {@link FingerprintAuthFactory}.
 * The FingerprintManager must not be null, otherwise this thing is not going to work.
 */

@TargetApi(Build.VERSION_CODES.M)
public class FingerprintAuthHelper extends
		FingerprintManager.AuthenticationCallback {

	/**
	 * Called from delayed runnables posted on the icon view, so both run on the UI thread after
	 * the feedback has been shown.
	 */
	public interface FingerprintListener {
		void onFingerprintSuccess();
		void onFingerprintError();
	}

	/**
	 * Creates {@link FingerprintAuthHelper} instances for a given {@link FingerprintManager}.
	 */
	public static class FingerprintAuthFactory {

		private final FingerprintManager fingerprintManager;

		/**
		 * The same manager is shared by every helper this factory creates.
		 */
		public FingerprintAuthFactory(FingerprintManager fingerprintManager) {
			this.fingerprintManager = fingerprintManager;
		}

		public FingerprintAuthHelper create(Context context,
				ImageView iconView, TextView hintView,
				FingerprintListener listener) {
			return new FingerprintAuthHelper(context, fingerprintManager, iconView, hintView,
					listener);
		}
	}

	/**
	 * Constructor.
	 *
	 * @param context {@link android.content.Context}
	 * @param fingerprintManager {@link FingerprintManager}
	 * @param iconView {@link ImageView}
	 * @param hintView {@link TextView}
	 * @param listener {@link FingerprintListener}
	 */
	private FingerprintAuthHelper(Context context,
			FingerprintManager fingerprintManager, ImageView iconView,
			TextView hintView, FingerprintListener listener) {
		mContext = context;
		mFingerprintManager = fingerprintManager;
		mIconView = iconView;
		mHintView = hintView;
		mListener = listener;
	}

	/**
	 * Initializes a new instance of {@link android.os.CancellationSignal} then
	 * tries to authenticate.
	 */
	public void startListening() {
		// Without the permission it returns silently: no authentication starts and no listener
		// method is ever called.
		if (ContextCompat.checkSelfPermission(mContext, Manifest.permission
				.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
			return;
		}

		// With no sensor or no enrolled finger nothing starts, and the icon keeps whatever image
		// the layout gave it.
		if (mFingerprintManager.isHardwareDetected()
				&& mFingerprintManager.hasEnrolledFingerprints()) {
			mCancellationSignal = new CancellationSignal();
			mIsCancelled = false;
			// A null crypto object means plain authentication, and a null handler delivers the
			// callbacks on the main looper.
			mFingerprintManager.authenticate(null, mCancellationSignal, 0 /* flags */,
					this, null);
			mIconView.setImageResource(R.drawable.ic_fp_40px);
		}		
	}

	/**
	 * Cancel the current {@link android.os.CancellationSignal} object.
	 */
	public void stopListening() {
		if (mCancellationSignal != null) {
			// Set before cancel() because cancelling makes the framework report an error, which
			// onAuthenticationError must then ignore.
			mIsCancelled = true;
			mCancellationSignal.cancel();
			mCancellationSignal = null;
		}
	}

	@Override
	public void onAuthenticationError(int errMsgId, CharSequence errString) {
		if (!mIsCancelled) {
			showError(errString);
			mIconView.postDelayed(new Runnable() {
				@Override public void run() {
					mListener.onFingerprintError();
				}
			}, 2000L);
		}
	}

	@Override
	public void onAuthenticationFailed() {
		// An unrecognised finger is not fatal; the sensor keeps listening, so only the hint
		// changes and the listener is not told.
		showError(mIconView.getResources().getString(
				R.string.fingerprint_not_recognized));
	}

	@Override
	public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
		showError(helpString);
	}

	@Override
	public void onAuthenticationSucceeded(
			FingerprintManager.AuthenticationResult result) {
		// Drops a pending hint reset so it cannot overwrite the success state during the 1.5
		// second pause.
		mHintView.removeCallbacks(mResetHintRunnable);
		mIconView.setImageResource(R.drawable.ic_fingerprint_success);
		mHintView.setTextColor(mHintView.getResources().getColor(R.color.accent,
				null));
		mHintView.setText(
				mHintView.getResources().getString(
						R.string.fingerprint_success));
		mIconView.postDelayed(new Runnable() {
			@Override public void run() {
				mListener.onFingerprintSuccess();
			}
		}, 1500L);
	}

	private void showError(CharSequence error) {
		mIconView.setImageResource(R.drawable.ic_fingerprint_error);
		mHintView.setText(error);
		mHintView.setTextColor(mHintView.getResources().getColor(R.color.warning_color,
				null));
		// Removing before posting restarts the two second timer, so repeated errors each stay
		// visible for the full delay.
		mHintView.removeCallbacks(mResetHintRunnable);
		mHintView.postDelayed(mResetHintRunnable, 2000L);
	}

	private final FingerprintListener mListener;
	private final TextView mHintView;
	private final ImageView mIconView;
	/**
	 * Restores the neutral colour, hint text and icon; left non-private so tests can run it
	 * directly.
	 */
	@VisibleForTesting Runnable mResetHintRunnable =
			new Runnable() {
		@Override public void run() {
			mHintView.setTextColor(mHintView.getResources()
					.getColor(R.color.hint_color, null));
			mHintView.setText(
					mHintView.getResources().getString(R.string.fingerprint_hint));
			mIconView.setImageResource(R.drawable.ic_fp_40px);
		}
	};

	private CancellationSignal mCancellationSignal;

	private final FingerprintManager mFingerprintManager;

	/**
	 * True between stopListening and the next startListening.
	 */
	@VisibleForTesting boolean mIsCancelled;

	private Context mContext;
}
