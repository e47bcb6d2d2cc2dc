package com.valmenex.termius.libtermius;

import static org.junit.Assert.assertEquals;

import android.os.Looper;

import com.valmenex.terminal.transport.mosh.IMoshListener;
import com.valmenex.terminal.transport.mosh.MoshClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MoshClientShadowTest {

    @Test
    public void startReportsBrokenStop() {
        final List<String> events = new ArrayList<>();
        MoshClient client = new MoshClient("127.0.0.1", 60001, "key", 80, 24, new IMoshListener() {
            @Override
            public void onDisconnect(int suspend, boolean start) {
                events.add("disconnect");
            }

            @Override
            public void onReceived(byte[] bytes) {
                events.add("data");
            }

            @Override
            public void onStop(boolean broken) {
                events.add("stop " + broken);
            }
        });
        client.start();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[stop true]", events.toString());
        client.dispose();
    }
}
