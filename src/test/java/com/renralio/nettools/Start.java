package com.renralio.nettools;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * The start: opens ClientActivity with the item JSON in -Dmsg, runs it for -Dseconds (default 60)
 * and prints each row of its message list as it appears. Optional: -Drecv and -Dsendcharset pick
 * the charset spinners (0 hex, 1 utf-8, 2 gbk), and -Dsend=TEXT is typed into the send box and sent
 * every -Devery seconds (default 5); each -Dcsj_Ad.KEY=ID is stored in the "csj_Ad" preferences
 * before the screen opens.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        SharedPreferences.Editor ad = RuntimeEnvironment.getApplication().getSharedPreferences("csj_Ad", Context.MODE_PRIVATE).edit();
        for (String name : System.getProperties().stringPropertyNames()) {
            if (name.startsWith("csj_Ad.")) {
                ad.putString(name.substring(7), System.getProperty(name));
            }
        }
        ad.commit();
        Screen screen = new Screen(System.getProperty("msg"));
        System.out.println("open: " + screen.activity.getTitle().toString().replace('\n', ' '));
        if (System.getProperty("recv") != null) {
            ((Spinner) screen.view(R.id.sp_charset_recv)).setSelection(Integer.parseInt(System.getProperty("recv")));
        }
        if (System.getProperty("sendcharset") != null) {
            ((Spinner) screen.view(R.id.sp_charset_send)).setSelection(Integer.parseInt(System.getProperty("sendcharset")));
        }
        String send = System.getProperty("send");
        long every = Long.getLong("every", 5) * 1000;
        long start = System.currentTimeMillis();
        long end = start + Long.getLong("seconds", 60) * 1000;
        long nextSend = start + every;
        int printed = 0;
        while (System.currentTimeMillis() < end) {
            screen.pump();
            if (send != null && System.currentTimeMillis() >= nextSend) {
                nextSend += every;
                screen.send(send);
            }
            if (((RecyclerView) screen.view(R.id.rv_msg)).getAdapter().getItemCount() > printed) {
                List<String> rows = screen.rows();
                for (; printed < rows.size(); printed++) {
                    System.out.println(rows.get(printed));
                }
            }
            Thread.sleep(50);
        }
        screen.close();
    }
}
