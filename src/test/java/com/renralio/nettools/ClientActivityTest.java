/*
 * Drives the connection screen under Robolectric through Screen, which is given an item name, a
 * port and a type (0 udp client, 3 tcp server here). The tests cover the title bar, the back
 * button, the clear buttons, and when an interstitial ad is asked for. Each test closes the
 * screens it opens.
 */
package com.renralio.nettools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.renralio.nettools.view.TitleLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.net.DatagramSocket;

@RunWith(RobolectricTestRunner.class)
public class ClientActivityTest {

    /** The title's two lines show on the screen; back finishes; closing frees the port. */
    @Test
    public void opensForServerAndClient() throws Exception {
        int port = Screen.freePort();
        Screen server = new Screen("loopback server", port, 3);
        // The port starts listening only some time after the screen opens, so the test waits for
        // it before reading the title.
        assertTrue(server.waitFor(() -> Screen.listens(port)));
        // The content root's first child is the LinearLayout that bindContentView makes, and that
        // layout's first child is the TitleLayout. In the bar, child 1 is the title and child 0
        // the back button.
        ViewGroup root = (ViewGroup) ((ViewGroup) server.view(android.R.id.content)).getChildAt(0);
        TitleLayout titleLayout = (TitleLayout) root.getChildAt(0);
        String[] title = ((TextView) titleLayout.getChildAt(1)).getText().toString().split("\n");
        // The 15-character name is cut to its first ten characters plus "...". For the server, the
        // second line holds this device's non-loopback address and the port.
        assertEquals("loopback s...", title[0]);
        assertTrue(title[1].endsWith(":" + port));
        assertFalse(title[1].startsWith("127.0.0.1"));
        titleLayout.getChildAt(0).performClick();
        assertTrue(server.activity.isFinishing());
        server.close();
        assertTrue(server.waitFor(() -> !Screen.listens(port)));

        Screen client = new Screen("udp", port, 0);
        assertEquals("udp\n127.0.0.1:" + port, client.activity.getTitle().toString());
        client.close();
    }

    /** Clear received empties the list; clear send empties both boxes. */
    @Test
    public void clears() throws Exception {
        try (DatagramSocket peer = new DatagramSocket()) {
            Screen screen = new Screen("udp", peer.getLocalPort(), 0);
            // The peer never answers; the sent text listed as a row is enough to give the clear
            // something to remove.
            screen.send("abc");
            assertTrue(screen.shows("abc"));
            screen.click(R.id.btn_clear_recv);
            assertTrue(screen.rows().isEmpty());
            ((EditText) screen.view(R.id.et_client_data_send)).setText("text");
            ((EditText) screen.view(R.id.et_client_data_send_hex)).setText("41");
            screen.click(R.id.btn_client_clear_send);
            assertEquals("", ((EditText) screen.view(R.id.et_client_data_send)).getText().toString());
            assertEquals("", ((EditText) screen.view(R.id.et_client_data_send_hex)).getText().toString());
            screen.close();
        }
    }

    /** The 30th clear at the latest asks the ad stand-in for the stored unit; none without one. */
    @Test
    public void asksForAdOnlyWithStoredUnit() throws Exception {
        Screen screen = new Screen("udp", Screen.freePort(), 0);
        for (int i = 0; i < 30; i++) {
            screen.click(R.id.btn_client_clear_send);
        }
        // With no unit id stored, TTAdManagerHolder.isEnableAdUnit is false, so nothing may be
        // logged under that tag.
        assertFalse(screen.waitFor(() -> !ShadowLog.getLogsForTag("IntersitialFullAd").isEmpty()));

        screen.activity.getSharedPreferences("csj_Ad", Context.MODE_PRIVATE).edit()
                .putString("insert_udp_client_send", "unit-7").commit();
        for (int i = 0; i < 30; i++) {
            screen.click(R.id.btn_client_clear_send);
        }
        assertTrue(screen.waitFor(() -> !ShadowLog.getLogsForTag("IntersitialFullAd").isEmpty()));
        assertEquals("loadAd unit-7", ShadowLog.getLogsForTag("IntersitialFullAd").get(0).msg);
        screen.close();
    }
}
