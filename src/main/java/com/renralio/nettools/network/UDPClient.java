/*
 * Runs a UDP client on a local port the system picks. connect stores the target, opens the socket
 * and starts a thread that passes each received datagram, from any sender, to the message handler
 * until close closes the socket. send addresses every datagram to the stored ip and port and
 * resolves ip on each call. If the socket cannot be opened, no thread starts and socket stays
 * null.
 */
package com.renralio.nettools.network;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.Arrays;

/**
 * Sends datagrams to ip:port and hands each datagram that comes back to the message handler.
 */
public class UDPClient {

    public interface UDPClientMsgHandler {
        void process(byte[] data);
    }

    private DatagramSocket socket;
    private String ip;
    private int port;
    private UDPClientMsgHandler msgHandler;

    public void setUDPClientMsgHandler(UDPClientMsgHandler msgHandler) {
        this.msgHandler = msgHandler;
    }

    public void connect(String ip, int port) {
        this.ip = ip;
        this.port = port;
        try {
            socket = new DatagramSocket();
        } catch (SocketException e) {
            e.printStackTrace();
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // 65536 bytes can hold any UDP payload, so no datagram is cut short.
                byte[] buf = new byte[65536];
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                try {
                    while (true) {
                        socket.receive(packet);
                        // getLength is the size of this datagram; the rest of buf may still hold
                        // bytes of an earlier, longer one.
                        msgHandler.process(Arrays.copyOf(buf, packet.getLength()));
                    }
                } catch (IOException e) {
                    // close() ends the receiving here
                }
            }
        }).start();
    }

    public void send(byte[] data) {
        try {
            socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(ip), port));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void close() {
        if (socket != null) {
            socket.close();
        }
    }
}
