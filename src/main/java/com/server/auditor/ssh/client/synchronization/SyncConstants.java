package com.server.auditor.ssh.client.synchronization;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Constants shared by the sync service and the screens that show its state.
 */
public final class SyncConstants {

    private SyncConstants() {
    }

    public static final class LastSyncTime {

        /**
         * Format of "last_sync_datetime": the stored date form of DateUtils2 (UTC), so the
         * screens can parse it back for display.
         */
        public static final SimpleDateFormat sLastSyncFormat =
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

        static {
            sLastSyncFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        private LastSyncTime() {
        }
    }
}
