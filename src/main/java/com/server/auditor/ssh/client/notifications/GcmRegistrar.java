/*
 * Fetches a push token from Google's InstanceID and keeps it in private SharedPreferences together
 * with the app's version code. The constructor binds the context and its InstanceID instance.
 * checkPlayServices reports whether Play services are usable. register reads the token and stores
 * it. Preferences live in a file named after this class.
 */
package com.server.auditor.ssh.client.notifications;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

class GcmRegistrar implements PushTokenManager {
  private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

  private GoogleCloudMessaging gcm;

  private InstanceID instanceId;

  private Context context;

  public GcmRegistrar(Context context) {
    this.context = context;
    instanceId = InstanceID.getInstance(this.context);
  }

  /**
   * @return Shared preferences for push
   */
  private SharedPreferences getPreferences(Context context) {
    // The file name comes from getSimpleName, so renaming the class would point reads and writes
    // at a different, empty file.
    return context.getSharedPreferences(getClass().getSimpleName(),
        Context.MODE_PRIVATE);
  }

  /**
   * Stores the registration ID and the app versionCode in the application's
   * {@code SharedPreferences}.
   *
   * @param context application's context.
   * @param regId   registration ID
   */
  private void storeRegistrationId(Context context, String regId) {
    final SharedPreferences prefs = getPreferences(context);
    // Stored under appVersion beside the ID, recording which build saved it.
    int appVersion = getAppVersion(context);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putString("registration_id", regId);
    editor.putInt("appVersion", appVersion);
    editor.apply();
  }

  /**
   * @return Application's version code from the {@code PackageManager}.
   */
  private static int getAppVersion(Context context) {
    try {
      PackageInfo packageInfo = context.getPackageManager()
          .getPackageInfo(context.getPackageName(), 0);
      return packageInfo.versionCode;
    } catch (PackageManager.NameNotFoundException e) {
      // Failing to find the app's own package is treated as fatal and rethrown unchecked.
      throw new RuntimeException("Could not get package name: " + e);
    }
  }

  @Override
  public String getToken() {
    try {
      // Asks for a token for SENDER_ID with the "GCM" scope. An IOException is logged at debug
      // level and turned into null.
      return instanceId.getToken(SENDER_ID, "GCM", null);
    } catch (IOException e) {
      timber.log.Timber.d(e);
      return null;
    }
  }

  @Override
  public boolean checkPlayServices(Activity activity) {
    int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
    // A nonzero result means Play services are not ready. A user-resolvable error shows the
    // library's dialog with request code 9000; otherwise the activity is finished. Both paths
    // return false.
    if (resultCode != 0) {
      if (GoogleApiAvailability.getInstance().isUserResolvableError(resultCode))
        GoogleApiAvailability.getInstance().getErrorDialog(activity, resultCode, 9000)
            .show();
      else
        activity.finish();

      return false;
    }
    return true;
  }

  @Override
  public void register(Activity activity) {
    gcm = GoogleCloudMessaging.getInstance(activity);
    // getToken runs on the calling thread, and its result, null on failure, is what gets stored.
    storeRegistrationId(context, getToken());
  }
}
