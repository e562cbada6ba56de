package com.pos.standalone.api.core;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * LAN auto-discovery between slave and master.
 *
 * Protocol (simple UDP broadcast):
 *   - Master runs a {@link #startResponder responder} on UDP {@value #DISCOVER_PORT} and answers
 *     each query with its api_port.
 *   - Slave {@link #find broadcasts a WHOIS} and takes the first reply with a valid payload.
 */
public final class MasterFinder {

    private MasterFinder() {}

    /** UDP discovery port. */
    public static final int DISCOVER_PORT = 18081;

    /** Query payload sent by the slave. */
    public static final String QUERY = "QD-POS-WHOIS/1";

    /** Reply prefix sent by the master: "QD-POS-MASTER/1 <port>". */
    public static final String REPLY_PREFIX = "QD-POS-MASTER/1 ";

    /** master address returned after discovery: ip is the source IP, port is the master's api_port. */
    public static final class HostInfo {
        /**
         * Taken from the reply's source address, not from the payload.
         */
        public final String ip;
        public final int port;
        public HostInfo(String ip, int port) { this.ip = ip; this.port = port; }
    }

    /**
     * Parses the master's responder payload. Legal format = {@code QD-POS-MASTER/1 <port>}:
     * - Returns the port on success;
     * - Returns -1 on non-conforming / unparseable / port out of 1..65535.
     */
    public static int parseReply(String text) {
        if (text == null) return -1;
        String s = text.trim();
        if (!s.startsWith(REPLY_PREFIX)) return -1;
        try {
            // The prefix ends with a space, so a bare "QD-POS-MASTER/1" fails startsWith and
            // yields -1.
            int port = Integer.parseInt(s.substring(REPLY_PREFIX.length()).trim());
            return (port >= 1 && port <= 65535) ? port : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static volatile DatagramSocket responderSocket;

    /**
     * Starts the UDP responder (master side): on receiving QUERY returns {@code REPLY_PREFIX + apiPort}.
     * Runs on a daemon thread; {@link #stopResponder} closes it.
     */
    public static synchronized void startResponder(final int apiPort) {
        // Stops any earlier responder first so only one owns the socket field.
        stopResponder();
        final DatagramSocket bound;
        try {
            // Binding fails if DISCOVER_PORT is in use; the responder then does not start.
            bound = new DatagramSocket(DISCOVER_PORT);
        } catch (Exception e) {
            return;
        }
        // Set before the thread starts, so stopResponder always finds the bound socket.
        responderSocket = bound;
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                DatagramSocket sock = bound;
                try {
                    sock.setSoTimeout(500); // wake up regularly to notice the socket being closed
                    // The reply is encoded once, because apiPort is fixed for this responder's
                    // lifetime.
                    byte[] reply = (REPLY_PREFIX + apiPort).getBytes("UTF-8");
                    // A datagram longer than 128 bytes is truncated, so it cannot equal QUERY.
                    byte[] buf = new byte[128];
                    while (!sock.isClosed()) {
                        DatagramPacket in = new DatagramPacket(buf, buf.length);
                        try {
                            sock.receive(in);
                        } catch (SocketTimeoutException ste) {
                            continue;
                        }
                        // Trimmed so a trailing newline or spaces after the query still match.
                        String q = new String(in.getData(), 0, in.getLength(), "UTF-8").trim();
                        if (QUERY.equals(q)) {
                            // The reply goes to the sender's own address and port, not by
                            // broadcast.
                            sock.send(new DatagramPacket(reply, reply.length, in.getAddress(), in.getPort()));
                        }
                    }
                } catch (Exception e) {
                    // socket closed (stopResponder): the responder ends
                } finally {
                    sock.close();
                }
            }
        }, "qd-master-responder");
        // Daemon, so a running responder never keeps the JVM alive.
        t.setDaemon(true);
        t.start();
    }

    public static synchronized void stopResponder() {
        DatagramSocket s = responderSocket;
        responderSocket = null;
        if (s != null) s.close();
    }

    /**
     * Slave UDP discovery with bounded blocking. Runs the search on a daemon thread and waits
     * for it up to budgetMs + 400ms; returns the first valid HostInfo, or null.
     */
    public static HostInfo findBlocking(final long budgetMs) {
        final HostInfo[] result = new HostInfo[1];
        final CountDownLatch done = new CountDownLatch(1);
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    result[0] = find(budgetMs);
                } finally {
                    done.countDown();
                }
            }
        }, "qd-master-find");
        t.setDaemon(true);
        t.start();
        try {
            // The extra 400 ms covers the search's final 200 ms receive timeout. With budgetMs
            // 1000 the search stops by about 1200 ms and the wait ends at 1400 ms. If the wait
            // expires first, null is returned while the thread may still run.
            done.await(budgetMs + 400, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
        }
        return result[0];
    }

    /** Blocking implementation: broadcasts and collects master replies, returns the first valid HostInfo (null on timeout). */
    private static HostInfo find(long budgetMs) {
        DatagramSocket sock = null;
        try {
            sock = new DatagramSocket();
            sock.setBroadcast(true);
            // The short receive timeout lets the loop recheck the deadline about every 200 ms.
            sock.setSoTimeout(200);
            byte[] q = QUERY.getBytes("UTF-8");
            for (InetAddress target : broadcastTargets()) {
                try {
                    sock.send(new DatagramPacket(q, q.length, target, DISCOVER_PORT));
                } catch (Exception ignore) {
                    // A single broadcast target send failure does not abort the whole round
                }
            }
            // The listening window is at least 200 ms, even for a zero or negative budget.
            long deadline = System.currentTimeMillis() + Math.max(200, budgetMs);
            byte[] buf = new byte[128];
            while (System.currentTimeMillis() < deadline) {
                DatagramPacket in = new DatagramPacket(buf, buf.length);
                try {
                    sock.receive(in);
                } catch (SocketTimeoutException ste) {
                    continue;
                }
                // Non-UTF-8 or foreign payloads fail parseReply and are skipped.
                String text = new String(in.getData(), 0, in.getLength(), "UTF-8");
                int mport = parseReply(text);
                String mip = in.getAddress().getHostAddress();
                // Replies from 127.x sources are skipped; the first valid reply from any other
                // address wins.
                if (mport > 0 && mip != null && !mip.startsWith("127.")) {
                    return new HostInfo(mip, mport);
                }
            }
            return null; // No master found within timeout
        } catch (Exception e) {
            return null;
        } finally {
            if (sock != null) sock.close();
        }
    }

    /** Broadcast target list: 255.255.255.255 + broadcast addresses of all up non-loopback interfaces. */
    private static List<InetAddress> broadcastTargets() {
        List<InetAddress> list = new ArrayList<InetAddress>();
        try {
            // The limited broadcast is always tried first; per-interface addresses follow.
            list.add(InetAddress.getByName("255.255.255.255"));
        } catch (Exception ignore) {}
        try {
            Enumeration<NetworkInterface> nifs = NetworkInterface.getNetworkInterfaces();
            while (nifs != null && nifs.hasMoreElements()) {
                NetworkInterface nif = nifs.nextElement();
                if (!nif.isUp() || nif.isLoopback()) continue;
                for (InterfaceAddress ia : nif.getInterfaceAddresses()) {
                    // getBroadcast returns null for IPv6 addresses, so only IPv4 broadcasts are
                    // added.
                    InetAddress b = ia.getBroadcast();
                    // Deduplicated so the same broadcast address is not sent twice.
                    if (b != null && !list.contains(b)) list.add(b);
                }
            }
        } catch (Exception ignore) {}
        return list;
    }

    /** First non-loopback IPv4 address of an up non-loopback interface; "127.0.0.1" if none. */
    public static String localIpv4() {
        try {
            Enumeration<NetworkInterface> nifs = NetworkInterface.getNetworkInterfaces();
            while (nifs != null && nifs.hasMoreElements()) {
                NetworkInterface nif = nifs.nextElement();
                if (!nif.isUp() || nif.isLoopback()) continue;
                Enumeration<InetAddress> addrs = nif.getInetAddresses();
                while (addrs.hasMoreElements()) {
                    InetAddress a = addrs.nextElement();
                    // Enumeration order decides which address is returned when several interfaces
                    // are up.
                    if (a instanceof Inet4Address && !a.isLoopbackAddress()) {
                        return a.getHostAddress();
                    }
                }
            }
        } catch (Exception ignore) {}
        return "127.0.0.1";
    }
}
