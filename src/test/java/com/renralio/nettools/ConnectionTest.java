/*
 * Checks the connection screen end to end against real sockets on loopback: one test per
 * connection type, plus the send and receive charsets. Each test plays the other side itself with
 * a DatagramSocket, ServerSocket or Socket, moves real bytes, and waits for the screen to list the
 * expected text. On both charset spinners, position 0 is hex and position 2 is gbk.
 */
package com.renralio.nettools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {

    /**
     * The 5-second timeout makes a missing datagram fail with SocketTimeoutException instead of
     * hanging. The copy keeps only this datagram's getLength bytes of the shared buffer.
     */
    private static byte[] receive(DatagramSocket socket, DatagramPacket packet) throws Exception {
        socket.setSoTimeout(5000);
        socket.receive(packet);
        return Arrays.copyOf(packet.getData(), packet.getLength());
    }

    private static byte[] read(Socket socket, int length) throws Exception {
        socket.setSoTimeout(5000);
        // readNBytes blocks until length bytes arrive or the stream ends, so a write split into
        // segments is still read whole; the timeout bounds the wait.
        return socket.getInputStream().readNBytes(length);
    }

    private static void select(Screen screen, int spinner, int position) {
        ((Spinner) screen.view(spinner)).setSelection(position);
        screen.pump();
    }

    /** A text reaches the peer, and what the peer sends back is listed. */
    @Test
    public void udpClient() throws Exception {
        // Port 0 lets the system pick a free port, which the udp screen then targets.
        try (DatagramSocket peer = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            Screen screen = new Screen("udp", peer.getLocalPort(), 0);
            screen.send("hello");
            DatagramPacket packet = new DatagramPacket(new byte[100], 100);
            assertEquals("hello", new String(receive(peer, packet), "UTF-8"));
            // The receive above filled in packet's socket address with that of the app's UDPClient
            // socket, so this reply reaches its receive thread.
            peer.send(new DatagramPacket("hi".getBytes(), 2, packet.getSocketAddress()));
            assertTrue(screen.shows("hi"));
            screen.close();
        }
    }

    /** Datagrams are listed and a send answers the peer; a port in use is listed as an error. */
    @Test
    public void udpServer() throws Exception {
        int port = Screen.freePort();
        Screen screen = new Screen("udp server", port, 1);
        try (DatagramSocket peer = new DatagramSocket()) {
            // Binding the same port fails while the server holds it, so a SocketException here
            // means the server is listening.
            assertTrue(screen.waitFor(() -> {
                try (DatagramSocket probe = new DatagramSocket(port)) {
                    return false;
                } catch (SocketException e) {
                    return true;
                }
            }));
            // This datagram makes the test's socket the UdpServer's peer; without it the "pong"
            // send would be listed as a type 2 error.
            peer.send(new DatagramPacket("ping".getBytes(), 4, InetAddress.getLoopbackAddress(), port));
            assertTrue(screen.shows("ping"));
            screen.send("pong");
            assertEquals("pong", new String(receive(peer, new DatagramPacket(new byte[100], 100))));

            Screen second = new Screen("udp server", port, 1);
            // The second server cannot bind the taken port, so run reports a single type 3 error
            // whose text starts with "端口" and the port.
            assertTrue(second.waitFor(() -> second.msgs().size() == 1 && second.msgs().get(0).startsWith("端口" + port)));
            second.close();
        }
        screen.close();
    }

    /**
     * Connects, sends, lists what arrives and the disconnect; unconnected, a hex send lists a
     * failure; a refused connect is listed as failed.
     */
    @Test
    public void tcpClient() throws Exception {
        try (ServerSocket peer = new ServerSocket(0)) {
            Screen screen = new Screen("tcp", peer.getLocalPort(), 2);
            Socket socket = peer.accept();
            assertTrue(screen.shows("连成功"));
            screen.send("hello");
            assertEquals("hello", new String(read(socket, 5)));
            socket.getOutputStream().write("hi".getBytes());
            assertTrue(screen.shows("hi"));
            // Closing this end makes the app's read return -1, which TCPClient reports as
            // SOCKET_DISCONNECT before closing its own socket.
            socket.close();
            assertTrue(screen.shows("连接已断开"));
            select(screen, R.id.sp_charset_send, 0);
            // The client socket is closed by now, so the write in sendMsg throws and
            // SOCKET_SEND_FAIL is reported. closed is still false, so the report is not silenced.
            screen.send("41");
            assertTrue(screen.shows("发送失败"));
            screen.close();
        }
        // Nothing listens on this port, so connect throws and SOCKET_CONNECT_FAIL is reported.
        Screen refused = new Screen("tcp", Screen.freePort(), 2);
        assertTrue(refused.shows("连失败"));
        refused.close();
    }

    /**
     * A client that connects is listed and selected, its data is listed, a send reaches it;
     * when it leaves it is removed and sending is disabled. A send reaches an IPv6 client too.
     */
    @Test
    public void tcpServer() throws Exception {
        int port = Screen.freePort();
        Screen screen = new Screen("tcp server", port, 3);
        assertFalse(screen.view(R.id.btn_client_send).isEnabled());
        Socket client = null;
        // The listener appears only after the screen starts, so connecting is retried up to 100
        // times, 50 ms apart, about five seconds in all. A refused connect throws
        // ConnectException, which is a SocketException.
        for (int i = 0; client == null && i < 100; i++) {
            try {
                client = new Socket(InetAddress.getLoopbackAddress(), port);
            } catch (SocketException e) {
                Thread.sleep(50);
            }
        }
        Spinner clients = screen.view(R.id.sp_client);
        assertTrue(screen.waitFor(() -> clients.getCount() == 1 && screen.view(R.id.btn_client_send).isEnabled()));
        // The entry is the client's host and its local port, the same pair that TcpServer.sendMsg
        // compares with each socket's remote address and port.
        assertEquals("127.0.0.1:" + client.getLocalPort(), clients.getSelectedItem());
        client.getOutputStream().write("hi".getBytes());
        assertTrue(screen.shows("hi"));
        screen.send("hello");
        assertEquals("hello", new String(read(client, 5)));
        client.close();
        assertTrue(screen.waitFor(() -> clients.getCount() == 0 && !screen.view(R.id.btn_client_send).isEnabled()));
        // ServerSocket(port) binds the wildcard address, so an IPv6 loopback client reaches it
        // too. Its getHostAddress form contains colons of its own.
        try (Socket ipv6 = new Socket(InetAddress.getByName("::1"), port)) {
            assertTrue(screen.waitFor(() -> clients.getCount() == 1));
            screen.send("hello");
            assertEquals("hello", new String(read(ipv6, 5)));
        }
        screen.close();
    }

    /**
     * Switching to hex converts the box and a hex send gives those bytes, stray and odd digits
     * included; gbk text is sent as gbk bytes.
     */
    @Test
    public void sendCharsets() throws Exception {
        try (DatagramSocket peer = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            Screen screen = new Screen("udp", peer.getLocalPort(), 0);
            DatagramPacket packet = new DatagramPacket(new byte[100], 100);
            ((EditText) screen.view(R.id.et_client_data_send)).setText("Hi");
            select(screen, R.id.sp_charset_send, 0);
            assertEquals("48 69", ((EditText) screen.view(R.id.et_client_data_send_hex)).getText().toString());
            screen.click(R.id.btn_client_send);
            assertArrayEquals(new byte[]{0x48, 0x69}, receive(peer, packet));
            assertTrue(screen.shows("48 69"));
            screen.send("4g8 6");
            assertArrayEquals(new byte[]{0x48, 0x06}, receive(peer, packet));
            select(screen, R.id.sp_charset_send, 2);
            screen.send("你好");
            // GBK gives these two characters two bytes each, where UTF-8 gives three, so matching
            // bytes show that the charset was applied.
            assertArrayEquals("你好".getBytes("GBK"), receive(peer, packet));
            screen.close();
        }
    }

    /** Received bytes are shown as hex or as gbk, as the receive spinner says. */
    @Test
    public void receiveCharsets() throws Exception {
        try (DatagramSocket peer = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            Screen screen = new Screen("udp", peer.getLocalPort(), 0);
            // The first send is what gives the peer the app's socket address, which it needs in
            // order to reply.
            screen.send("a");
            DatagramPacket packet = new DatagramPacket(new byte[100], 100);
            receive(peer, packet);
            select(screen, R.id.sp_charset_recv, 0);
            // 0xFF is -1 as a Java byte, yet the list must still show FF.
            peer.send(new DatagramPacket(new byte[]{0x0A, (byte) 0xFF}, 2, packet.getSocketAddress()));
            assertTrue(screen.shows("0A FF"));
            select(screen, R.id.sp_charset_recv, 2);
            byte[] gbk = "你好".getBytes("GBK");
            peer.send(new DatagramPacket(gbk, gbk.length, packet.getSocketAddress()));
            assertTrue(screen.shows("你好"));
            screen.close();
        }
    }
}
