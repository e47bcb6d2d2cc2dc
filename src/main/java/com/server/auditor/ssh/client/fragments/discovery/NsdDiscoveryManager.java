/*
 * Collects the DNS-SD service types to browse and hands them, with a caller's listener, to an
 * NsdHelper that runs the discovery. Three built-in types are shared by every instance. Each
 * instance adds user-entered types, read once from default shared preferences when it is
 * constructed. startDiscovery and stopDiscovery just forward to the helper.
 */
package com.server.auditor.ssh.client.fragments.discovery;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.nsd.NsdManager;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@TargetApi(16)
public class NsdDiscoveryManager {
    private final Collection<String> customServiceTypes = new ArrayList<>();
    private final NsdHelper nsdHelper;

    /**
     * Static and filled once by the initializer below; instances only copy from it.
     */
    private static final List<String> serviceTypes = new ArrayList<String>();

    static {
        final String ssh = "_ssh._tcp";
        serviceTypes.add(ssh);
        final String workstation = "_workstation._tcp";
        serviceTypes.add(workstation);
        final String telnet = "_telnet._tcp";
        serviceTypes.add(telnet);
    }

    public NsdDiscoveryManager(Context context) {
        this.nsdHelper = new NsdHelper(context);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // When the preference is unset, getString yields null and parseServiceTypes returns an
        // empty list, so only the built-in types are browsed.
        this.customServiceTypes.addAll(parseServiceTypes(preferences.getString("dns_sd_services", null)));
    }

    private Collection<String> parseServiceTypes(String customServices) {
        Collection<String> result = new ArrayList<>();
        if (customServices != null) {
            // Removes every whitespace character, including any inside names, before splitting on
            // commas.
            customServices = customServices.replaceAll("\\s", "");
            for (String serviceType : customServices.split(",")) {
                // Normalises each entry: for example " printer , http._udp" becomes
                // "_printer._tcp" and "_http._udp".
                if (!serviceType.startsWith("_")) serviceType = "_" + serviceType;
                // Without a protocol suffix the service type defaults to TCP.
                if (!serviceType.endsWith("._tcp") && !serviceType.endsWith("._udp")) {
                    serviceType += "._tcp";
                }
                result.add(serviceType);
            }
        }
        return result;
    }

    private void startNsdDiscovery(final NsdManager.DiscoveryListener listener) {
        // Copies the static list so adding custom types never changes it; a custom type equal to a
        // built-in one is passed on twice.
        List<String> allServiceTypes = new ArrayList<String>(serviceTypes);
        allServiceTypes.addAll(customServiceTypes);
        this.nsdHelper.startDiscovery(listener, allServiceTypes);
    }

    public void stopDiscovery() {
        nsdHelper.stop();
    }

    public void startDiscovery(final NsdManager.DiscoveryListener listener) {
        startNsdDiscovery(listener);
    }
}
