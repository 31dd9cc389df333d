package com.renralio.nettools;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renralio.nettools.activity.ClientActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Opens ClientActivity as the Android host does, runs its main looper and reads its message list.
 */
public class Screen {

    public final ActivityController<ClientActivity> controller;
    public final ClientActivity activity;

    public Screen(String msg) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ClientActivity.class).putExtra("msg", msg);
        controller = Robolectric.buildActivity(ClientActivity.class, intent).setup();
        activity = controller.get();
        pump();
    }

    public Screen(String name, int port, int type) {
        this("{\"name\":\"" + name + "\",\"ip\":\"127.0.0.1\",\"port\":" + port + ",\"type\":" + type + "}");
    }

    /** A port that nothing listens on now. */
    public static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Whether a connection to the port on this machine is accepted. */
    public static boolean listens(int port) {
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Runs what the main looper holds for the next 50 ms. */
    public void pump() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Runs the main looper until the condition holds, for 5 seconds at most. */
    public boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250; i++) {
            pump();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /** Each row of the message list as it shows: its time, then its text. */
    public List<String> rows() {
        return rows(true);
    }

    /** The texts of the rows. */
    public List<String> msgs() {
        return rows(false);
    }

    private List<String> rows(boolean withTime) {
        RecyclerView rv = view(R.id.rv_msg);
        RecyclerView.Adapter adapter = rv.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(rv, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            CharSequence time = ((TextView) holder.itemView.findViewById(R.id.tv_msg_time)).getText();
            rows.add((withTime ? time + " " : "") + ((TextView) holder.itemView.findViewById(R.id.tv_msg)).getText());
        }
        return rows;
    }

    public boolean shows(String msg) throws InterruptedException {
        return waitFor(() -> msgs().contains(msg));
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T view(int id) {
        return (T) activity.findViewById(id);
    }

    public void click(int id) {
        view(id).performClick();
        pump();
    }

    /** Types text into the send box that shows and taps send. */
    public void send(String text) {
        EditText box = view(R.id.et_client_data_send);
        if (box.getVisibility() != View.VISIBLE) {
            box = view(R.id.et_client_data_send_hex);
        }
        box.setText(text);
        click(R.id.btn_client_send);
    }

    public void close() {
        controller.pause().stop().destroy();
        pump();
    }
}
