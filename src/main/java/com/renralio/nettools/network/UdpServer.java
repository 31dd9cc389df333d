/*
 * Runs a UDP server on the caller's thread. run binds the port on all addresses and receives in a
 * loop, recording each sender as peer before passing its payload on. send replies only to that
 * latest peer, so with several senders the reply goes to whoever sent last. exit sets the flag and
 * closes the socket, which makes receive throw; the flag keeps that from being reported. Errors
 * reach the error handler as {"type", "msg"}: 2 when no peer is known yet, 3 for socket failures.
 */
package com.renralio.nettools.network;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketAddress;
import java.util.Arrays;

/**
 * Receives datagrams on a port of this device and answers the peer that sent last.
 */
public class UdpServer {

    public interface MsgHandler {
        void process(byte[] data);
    }

    public interface ErrorHandler {
        void error(JSONObject err);
    }

    private final int port;
    private volatile DatagramSocket socket;
    private volatile SocketAddress peer;
    private volatile boolean exit = false;
    private MsgHandler msgHandler;
    private ErrorHandler errorHandler;

    /**
     * ip is the saved item's; the server listens on every address of this device.
     */
    public UdpServer(String ip, int port) {
        this.port = port;
    }

    public void setMsgHandler(MsgHandler msgHandler) {
        this.msgHandler = msgHandler;
    }

    public void setErrorHandler(ErrorHandler errorHandler) {
        this.errorHandler = errorHandler;
    }

    /**
     * Receives until exit(); runs on the caller's thread.
     */
    public void run() {
        try {
            socket = new DatagramSocket(port);
        } catch (IOException e) {
            error(3, "端口" + port + "打开失败: " + e.getMessage());
            return;
        }
        // exit ran while the socket was being opened and saw it null, so the socket is closed here
        // instead.
        if (exit) {
            socket.close();
            return;
        }
        byte[] buf = new byte[65536];
        DatagramPacket packet = new DatagramPacket(buf, buf.length);
        try {
            while (true) {
                socket.receive(packet);
                // Stored before the handler runs, so a reply sent from inside the handler already
                // reaches this sender.
                peer = packet.getSocketAddress();
                msgHandler.process(Arrays.copyOf(buf, packet.getLength()));
            }
        } catch (IOException e) {
            if (!exit) {
                error(3, "接收失败: " + e.getMessage());
            }
        }
        socket.close();
    }

    public void send(byte[] data) {
        if (peer == null) {
            error(2, "还没有客户端发来数据");
            return;
        }
        try {
            // peer is set only after the socket is open, so socket is not null here.
            socket.send(new DatagramPacket(data, data.length, peer));
        } catch (IOException e) {
            error(3, "发送失败: " + e.getMessage());
        }
    }

    public void exit() {
        exit = true;
        if (socket != null) {
            socket.close();
        }
    }

    private void error(int type, String msg) {
        JSONObject err = new JSONObject();
        err.put("type", type);
        err.put("msg", msg);
        errorHandler.error(err);
    }
}
