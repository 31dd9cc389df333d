/*
 * Runs one TCP connection. connect starts a thread that connects with a 10-second timeout and
 * reports the result. It then reads until the peer ends the stream or a read fails, passing each
 * chunk to the message handler, and finally closes the socket. sendMsg writes on the caller's
 * thread. The thread calls both handlers without null checks, so they must be set before connect.
 * Once closeConnection sets closed, no state is reported, so the read failure that closing causes
 * stays silent.
 */
package com.renralio.nettools.network;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;

/**
 * One TCP connection to ip:port; its state changes go to the state handler, what arrives to the
 * message handler.
 */
public class TCPClient {

    public enum State {
        SOCKET_CONNECT_SUCCESS, SOCKET_CONNECT_FAIL, SOCKET_SEND_FAIL, SOCKET_READ_FAIL, SOCKET_DISCONNECT
    }

    public interface TCPClientStateHandler {
        void process(State state);
    }

    public interface TCPClientMsgHandler {
        void process(byte[] data);
    }

    /**
     * A closed Socket cannot connect again, so each connection needs a new TCPClient.
     */
    private final Socket socket = new Socket();
    private volatile boolean closed = false;
    private TCPClientStateHandler stateHandler;
    private TCPClientMsgHandler msgHandler;

    public void setTCPClientStateHandler(TCPClientStateHandler stateHandler) {
        this.stateHandler = stateHandler;
    }

    public void setTCPClientMsgHandler(TCPClientMsgHandler msgHandler) {
        this.msgHandler = msgHandler;
    }

    public void connect(final String ip, final int port) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    socket.connect(new InetSocketAddress(ip, port), 10000);
                } catch (IOException e) {
                    report(State.SOCKET_CONNECT_FAIL);
                    return;
                }
                report(State.SOCKET_CONNECT_SUCCESS);
                byte[] buf = new byte[4096];
                try {
                    InputStream in = socket.getInputStream();
                    int n;
                    while ((n = in.read(buf)) != -1) {
                        // The next read reuses buf, so each chunk is copied at its exact length.
                        // Chunks follow reads, not the peer's writes, so one write may arrive
                        // split or joined with another.
                        msgHandler.process(Arrays.copyOf(buf, n));
                    }
                    report(State.SOCKET_DISCONNECT);
                } catch (IOException e) {
                    report(State.SOCKET_READ_FAIL);
                }
                closeSocket();
            }
        }).start();
    }

    public boolean isConnected() {
        // isConnected stays true after a successful connect even once the socket is closed, hence
        // the isClosed check.
        return socket.isConnected() && !socket.isClosed();
    }

    public void sendMsg(byte[] data) {
        try {
            socket.getOutputStream().write(data);
        } catch (IOException e) {
            report(State.SOCKET_SEND_FAIL);
        }
    }

    /**
     * Ends the connection; nothing is reported after this.
     */
    public void closeConnection() {
        closed = true;
        closeSocket();
    }

    private void report(State state) {
        if (!closed) {
            stateHandler.process(state);
        }
    }

    private void closeSocket() {
        try {
            socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
