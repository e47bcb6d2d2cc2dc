package nordpol.android;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Handler;
import android.os.Looper;

// Stand-in for nordpol's TagDispatcher: routes NFC tags to the listener while the activity holds NFC in the foreground.
public class TagDispatcher {

    public enum NfcStatus {
        AVAILABLE_ENABLED, AVAILABLE_DISABLED, NOT_AVAILABLE
    }

    private final Activity activity;
    private final OnDiscoveredTagListener listener;
    private final boolean dispatchOnUiThread;

    private TagDispatcher(Activity activity, OnDiscoveredTagListener listener, boolean dispatchOnUiThread) {
        this.activity = activity;
        this.listener = listener;
        this.dispatchOnUiThread = dispatchOnUiThread;
    }

    /**
     * The flags follow nordpol: handle unavailable NFC, disable sounds, dispatch on the UI thread,
     * Broadcom workaround, no reader mode. This stand-in always uses foreground dispatch and only
     * honours the UI-thread flag.
     */
    public static TagDispatcher get(Activity activity, OnDiscoveredTagListener listener,
                                    boolean handleUnavailableNfc, boolean disableSounds,
                                    boolean dispatchOnUiThread, boolean broadcomWorkaround,
                                    boolean noReaderMode) {
        return new TagDispatcher(activity, listener, dispatchOnUiThread);
    }

    /**
     * Sends the ISO-DEP tags (smart cards) to this activity while it is in the foreground, as
     * ACTION_TECH_DISCOVERED intents.
     */
    public NfcStatus enableExclusiveNfc() {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
        if (adapter == null) {
            return NfcStatus.NOT_AVAILABLE;
        }
        if (!adapter.isEnabled()) {
            return NfcStatus.AVAILABLE_DISABLED;
        }
        Intent intent = new Intent(activity, activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0, intent, PendingIntent.FLAG_MUTABLE);
        adapter.enableForegroundDispatch(activity, pendingIntent,
                new IntentFilter[]{new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED)},
                new String[][]{{IsoDep.class.getName()}});
        return NfcStatus.AVAILABLE_ENABLED;
    }

    public void disableExclusiveNfc() {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
        if (adapter != null) {
            adapter.disableForegroundDispatch(activity);
        }
    }

    /**
     * Hands the intent's tag to the listener; false when the intent carries none.
     */
    public boolean interceptIntent(Intent intent) {
        final Tag tag = intent == null ? null : (Tag) intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (tag == null) {
            return false;
        }
        if (dispatchOnUiThread) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.tagDiscovered(tag);
                }
            });
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    listener.tagDiscovered(tag);
                }
            }).start();
        }
        return true;
    }
}
