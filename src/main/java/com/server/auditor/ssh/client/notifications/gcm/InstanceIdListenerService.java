/*
 * When the instance ID token is refreshed, runs the base handling and then reactivates this device
 * through the sync service helper.
 */
package com.server.auditor.ssh.client.notifications.gcm;

import com.google.android.gms.iid.InstanceIDListenerService;
import com.server.auditor.ssh.client.app.AppComponent;

public class InstanceIdListenerService extends InstanceIDListenerService {
  @Override
  public void onTokenRefresh() {
    super.onTokenRefresh();
    AppComponent.getInstance().getSyncServiceHelper().activateDevice();
  }
}
