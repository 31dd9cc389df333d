/*
 * Runs a TCP listener on the caller's thread. run opens a ServerSocket on the port and loops on
 * accept; each client is added to the shared clients list, reported to the client handler, and
 * given a reader thread of its own. A reader hands each chunk to the message handler. When the
 * stream ends or fails, the reader removes the client, closes it and reports the disconnect.
 * sendMsg finds a client by its remote address and port. exit sets the flag and closes the
 * listener and every client, which makes accept and the reads throw; the flag keeps those
 * exceptions from being reported. Errors reach the error handler as {"type", "msg"}: 2 for an
 * unknown client, 3 for socket failures. All three handlers must be set before run.
 */
package com.renralio.nettools.network;

import com.alibaba.fastjson.JSONObject;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Listens on a port of this device; each client is read on a thread of its own.
 */
public class TcpServer {

    public interface ClientHandler {
        void connected(Socket socket);

        void disConnect(Socket socket);
    }

    public interface MsgHandler {
        void process(byte[] data);
    }

    public interface ErrorHandler {
        void error(JSONObject err);
    }

    private final int port;
    /**
     * The accept loop and the reader threads change this list while sendMsg and exit iterate it.
     * This list's iterators walk a snapshot, so that iteration never throws
     * ConcurrentModificationException.
     */
    private final List<Socket> clients = new CopyOnWriteArrayList<>();
    private volatile ServerSocket serverSocket;
    private volatile boolean exit = false;
    private ClientHandler clientHandler;
    private MsgHandler msgHandler;
    private ErrorHandler errorHandler;

    /**
     * ip is the saved item's; the server listens on every address of this device.
     */
    public TcpServer(String ip, int port) {
        this.port = port;
    }

    public void setClientHandler(ClientHandler clientHandler) {
        this.clientHandler = clientHandler;
    }

    public void setMsgHandler(MsgHandler msgHandler) {
        this.msgHandler = msgHandler;
    }

    public void setErrorHandler(ErrorHandler errorHandler) {
        this.errorHandler = errorHandler;
    }

    /**
     * Accepts clients until exit(); runs on the caller's thread.
     */
    public void run() {
        try {
            serverSocket = new ServerSocket(port);
        } catch (IOException e) {
            error(3, "端口" + port + "监听失败: " + e.getMessage());
            return;
        }
        // exit may run while the ServerSocket is still being made, find it null and skip closing
        // it; this check closes it instead.
        if (exit) {
            close(serverSocket);
            return;
        }
        try {
            while (true) {
                final Socket client = serverSocket.accept();
                clients.add(client);
                clientHandler.connected(client);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        read(client);
                    }
                }).start();
            }
        } catch (IOException e) {
            // After exit, closing the listener makes accept throw; the flag keeps that from being
            // listed as an error.
            if (!exit) {
                error(3, "监听失败: " + e.getMessage());
            }
        }
        close(serverSocket);
    }

    private void read(Socket client) {
        byte[] buf = new byte[4096];
        try {
            InputStream in = client.getInputStream();
            int n;
            while ((n = in.read(buf)) != -1) {
                msgHandler.process(Arrays.copyOf(buf, n));
            }
        } catch (IOException e) {
            if (!exit) {
                error(3, "接收失败: " + e.getMessage());
            }
        }
        // The client is removed before disConnect runs, so while the handler runs sendMsg no
        // longer finds it.
        clients.remove(client);
        close(client);
        clientHandler.disConnect(client);
    }

    /**
     * Writes data to the connected client at host:port.
     */
    public void sendMsg(String host, int port, byte[] data) {
        for (Socket client : clients) {
            if (client.getInetAddress().getHostAddress().equals(host) && client.getPort() == port) {
                try {
                    client.getOutputStream().write(data);
                } catch (IOException e) {
                    error(3, "发送失败: " + e.getMessage());
                }
                return;
            }
        }
        error(2, "客户端" + host + ":" + port + "不在连接中");
    }

    public void exit() {
        exit = true;
        if (serverSocket != null) {
            close(serverSocket);
        }
        for (Socket client : clients) {
            close(client);
        }
    }

    private void error(int type, String msg) {
        JSONObject err = new JSONObject();
        err.put("type", type);
        err.put("msg", msg);
        errorHandler.error(err);
    }

    private static void close(Closeable c) {
        try {
            c.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
