/*
 * Drives QDmxClient and QDmxClientUniverse over TCP against the qdmxsv server process. One shared
 * server is started for the class, and each test gets a freshly connected client with its universe
 * list already fetched, which is disconnected afterwards if still connected. A few tests instead
 * run their own server process, or a hand-written socket server on a thread, to check a split
 * frame, a wrong protocol version or the stop command without disturbing the shared one. Every
 * process startServer starts is destroyed after the last test.
 */
package net.lanravan.qdmx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the client against the stand-in for the qdmx server, started by stubs/qdmxsv.
 */
public class QDmxClientTest implements QDmxConstants {

    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
    /**
     * Holds every process startServer starts, including servers single tests start for themselves,
     * so stopServers can end them all.
     */
    private static final List<Process> servers = new ArrayList<Process>();
    private static int port;
    private final QDmxClient client = new QDmxClient();

    /**
     * Starts a stand-in server with the given arguments; returns the port it printed.
     */
    private static int startServer(String... args) throws IOException {
        List<String> command = new ArrayList<String>(Arrays.asList(args));
        command.add(0, "stubs/qdmxsv");
        // Merging the error stream into standard output lets readLine see whatever the process
        // prints first, which is expected to be its start-up line; readLine blocks until that line
        // is printed.
        Process server = new ProcessBuilder(command).redirectErrorStream(true).start();
        servers.add(server);
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        // The port is the text after the last space: a line ending in "on port 41234" gives 41234.
        return Integer.parseInt(line.substring(line.lastIndexOf(' ') + 1));
    }

    @BeforeClass
    public static void startSharedServer() throws IOException {
        // Port "0" lets the server take a free port. The server keeps its universes between tests,
        // so tests that change a universe each use their own dummy number instead of relying on
        // test order.
        port = startServer("0");
    }

    @AfterClass
    public static void stopServers() {
        for (Process server : servers) {
            server.destroy();
        }
    }

    @Before
    public void connect() throws IOException {
        // Fetching right after connecting lets tests look universes up by uid or perma id without
        // a fetch of their own.
        client.connectToServer(LOOPBACK, port);
        client.fetchUniverses();
    }

    @After
    public void disconnect() throws IOException {
        // connectsAndDisconnects has already disconnected the client, so no second disconnect is
        // made there.
        if (client.isConnected()) {
            client.disconnectFromServer();
        }
    }

    @Test
    public void connectsAndDisconnects() throws IOException {
        assertTrue(client.isConnected());
        client.disconnectFromServer();
        assertFalse(client.isConnected());
    }

    @Test
    public void pings() throws IOException {
        assertTrue(client.ping() >= 0);
    }

    @Test
    public void tellsAboutAndVersionOfServer() throws IOException {
        assertTrue(client.aboutServer().startsWith("qdmxsv stand-in"));
        // versionInfo is expected to join the library's own version line and the server's version
        // reply with a newline; passing the string as the message shows it on failure.
        String version = client.versionInfo();
        assertTrue(version, version.startsWith("QDMXLib for Java 0.1 (c) 2009. Under the terms of the LGPL 2.\nqdmxsv stand-in"));
    }

    @Test
    public void listsAndFindsUniverses() throws IOException {
        // dummy:0 needs no configuring, because the server creates it at start-up with uid 1.
        QDmxClientUniverse u = client.getUniverseByPermaId("dummy:0");
        assertNotNull(u);
        assertSame(u, client.getUniverseByUid(u.getUid()));
        // It is also listed first, since the server lists universes in the order it made them.
        assertSame(u, client.getUniverseList().iterator().next());
        // After a second fetch the client must hand back the same object, not a new one, for a
        // universe it already knows.
        client.fetchUniverses();
        assertSame(u, client.getUniverseByPermaId("dummy:0"));
    }

    @Test
    public void redetectsUniverses() throws IOException {
        client.redetectUniverses();
        assertNotNull(client.getUniverseByPermaId("dummy:0"));
    }

    @Test
    public void configuresUniverses() throws IOException {
        // Configuring an unknown dummy universe creates it on the server; the object returned is
        // then also found under its new uid.
        QDmxClientUniverse u = client.configureUniverse("dummy:3", "three", false);
        assertEquals("dummy:3", u.getPermaId());
        assertEquals("three", u.getParameter());
        assertSame(u, client.getUniverseByUid(u.getUid()));
        // The server knows only perma ids of the form dummy:<number> and answers any other with
        // not-found, which the client is expected to turn into null.
        assertNull(client.configureUniverse("artnet:0", null, false));
        assertSame(client.getUniverseByPermaId("dummy:0"), client.getOrConfigureUniverse("dummy:0"));
    }

    @Test
    public void setsAndGetsChannels() throws IOException {
        QDmxClientUniverse u = client.getOrConfigureUniverse("dummy:1");
        // 300 keeps its low byte, 44
        u.setChannels(5, 3, new short[] {10, 20, 300});
        short[] channels = new short[QDMX_MAX_CHANNEL];
        // The getters put each channel at its own index, while setChannels took its values from
        // index 0: reading channels 4 to 7 gives 0, 10, 20, 44 at indices 4 to 7, and indices 0 to
        // 3 keep the array's zeros.
        u.getChannels(4, 4, channels);
        assertArrayEquals(new short[] {0, 0, 0, 0, 0, 10, 20, 44}, Arrays.copyOf(channels, 8));

        u.setActiveChannelsCount(12);
        assertEquals(12, u.getActiveChannelsCount());
    }

    @Test
    public void startsAndStopsDriver() throws IOException {
        QDmxClientUniverse u = client.getOrConfigureUniverse("dummy:0");
        u.start();
        // isStarted is checked only after refreshInformations has reread the universe's status
        // from the server.
        u.refreshInformations();
        assertTrue(u.isStarted());
        // The server reports emit and receive mode for every dummy universe.
        assertTrue(u.isEmitMode() && u.isReceiveMode());
        u.stop();
        u.refreshInformations();
        assertFalse(u.isStarted());
    }

    @Test
    public void reconfiguresAndMakesPermanent() throws IOException {
        QDmxClientUniverse u = client.getOrConfigureUniverse("dummy:5");
        assertTrue(u.reconfigureUniverse("five", "Stage left"));
        assertEquals("five", u.getParameter());
        assertEquals("Stage left", u.getName());
        assertTrue(u.permanentUniverse(true));
        // No fetch happens in between, so the permanent flag is read from the object the client
        // already holds.
        assertTrue(client.getUniverseByPermaId("dummy:5").isConfiguredPermanently());
    }

    @Test
    public void listensToFrames() throws Exception {
        final QDmxClientUniverse u = client.getOrConfigureUniverse("dummy:2");
        final CountDownLatch frame = new CountDownLatch(1);
        final CountDownLatch stopped = new CountDownLatch(1);
        u.addListener(new QDmxUniverseListner() {
            public void newFrame(int activeCount, short[] data) {
                // Only a frame carrying the values set below counts, so frames sent before the set
                // are ignored.
                if (data[5] == 10 && data[6] == 20 && data[7] == 30) {
                    frame.countDown();
                }
            }

            public void stoppedListening() {
                stopped.countDown();
            }
        });
        // a listener that leaves on its first frame, while the worker goes through the list
        final CountDownLatch left = new CountDownLatch(1);
        u.addListener(new QDmxUniverseListner() {
            public void newFrame(int activeCount, short[] data) {
                u.removeListener(this);
                left.countDown();
            }

            public void stoppedListening() {
            }
        });
        // Each frame then carries 8 channels, enough to reach indices 5 to 7.
        u.setActiveChannelsCount(8);
        u.startListening();
        assertTrue(u.isListening());
        // The self-removing listener's first frame shows frames arrive before anything is set; the
        // frame latch firing afterwards shows that removing a listener during dispatch leaves
        // delivery to the other one going.
        assertTrue(left.await(5, TimeUnit.SECONDS));
        // The server puts the last values set into each frame it sends, every 25 ms.
        u.setChannels(0, 8, new short[] {1, 2, 3, 4, 5, 10, 20, 30});
        assertTrue(frame.await(5, TimeUnit.SECONDS));

        short[] channels = new short[8];
        // getListenChannels reads the last frame received, again filling indices 5 to 7 and
        // leaving the rest zero.
        u.getListenChannels(5, 3, channels);
        assertArrayEquals(new short[] {0, 0, 0, 0, 0, 10, 20, 30}, channels);
        assertEquals(8, u.getListenActiveChannelsCount());
        u.stopListening();
        assertFalse(u.isListening());
        // Checked without waiting, so stopListening must have called stoppedListening before it
        // returned.
        assertEquals(0, stopped.getCount());
    }

    // the server sends one frame in two pieces, then nothing
    @Test(timeout = 10000)
    public void listeningReadsSplitFrameAndStopsWhileServerIsSilent() throws Exception {
        // A backlog of two holds the transport's connection and the one startListening opens.
        final ServerSocket fake = new ServerSocket(0, 2, LOOPBACK);
        new Thread() {
            @Override
            public void run() {
                try (ServerSocket server = fake) {
                    Socket listen = null;
                    // the main connection, then the listening one
                    for (int i = 0; i < 2; ++i) {
                        listen = server.accept();
                        // Takes the 8-byte greeting, magic and version, and answers with the same
                        // magic and version and an OK code.
                        new DataInputStream(listen.getInputStream()).readFully(new byte[8]);
                        DataOutputStream out = new DataOutputStream(listen.getOutputStream());
                        out.writeInt(QDMX_MAGIC);
                        out.writeInt(QDMX_VERSION);
                        out.writeInt(QDMX_REP_OK);
                    }
                    // the listen command: code, length, uid
                    new DataInputStream(listen.getInputStream()).readFully(new byte[12]);
                    DataOutputStream out = new DataOutputStream(listen.getOutputStream());
                    // An OK reply with an empty body, then a raw frame: a two-byte count of 4 and
                    // channels 1, 2, then 3, 4 after 200 ms, so the client must read one frame
                    // across two reads.
                    out.writeInt(QDMX_REP_OK);
                    out.writeInt(0);
                    out.write(new byte[] {0, 4, 1, 2});
                    Thread.sleep(200);
                    out.write(new byte[] {3, 4});
                    // Blocks, sending nothing more, until the client closes the connection.
                    listen.getInputStream().read();
                } catch (Exception e) {
                }
            }
        }.start();
        QDmxConnectivity transport = new QDmxConnectivity();
        transport.connectToServer(LOOPBACK, fake.getLocalPort());
        // Built directly on the transport without a fetch; the fake server ignores the uid it
        // sends.
        QDmxClientUniverse u = new QDmxClientUniverse(transport, client);
        final List<short[]> frames = new ArrayList<short[]>();
        final CountDownLatch frame = new CountDownLatch(1);
        u.addListener(new QDmxUniverseListner() {
            public void newFrame(int activeCount, short[] data) {
                // Copied to activeCount values, the length the frame declared.
                frames.add(Arrays.copyOf(data, activeCount));
                frame.countDown();
            }

            public void stoppedListening() {
            }
        });
        u.startListening();
        assertTrue(frame.await(5, TimeUnit.SECONDS));
        assertArrayEquals(new short[] {1, 2, 3, 4}, frames.get(0));
        // by then the worker waits for the next frame
        Thread.sleep(200);
        // The worker is blocked on a read that will get no more bytes, yet stopListening must end
        // it; the test timeout catches a hang.
        u.stopListening();
        assertFalse(u.isListening());
        transport.close();
    }

    @Test
    public void unknownUniverseIsRefused() throws IOException {
        QDmxConnectivity transport = new QDmxConnectivity();
        transport.connectToServer(LOOPBACK, port);
        // uid 0 is never handed out
        final QDmxClientUniverse u = new QDmxClientUniverse(transport, client);
        // The server answers not-found for uid 0, and both calls are expected to turn that into an
        // IOException.
        assertThrows(IOException.class, () -> u.setChannels(0, 1, new short[1]));
        assertThrows(IOException.class, () -> u.startListening());
        transport.close();
    }

    @Test
    public void serverOfAnotherVersionIsRefused() throws Exception {
        final ServerSocket other = new ServerSocket(0, 1, LOOPBACK);
        new Thread() {
            @Override
            public void run() {
                try (Socket s = other.accept()) {
                    new DataInputStream(s.getInputStream()).readFully(new byte[8]);
                    DataOutputStream out = new DataOutputStream(s.getOutputStream());
                    out.writeInt(QDMX_MAGIC);
                    // The reply code is OK but the version differs, so the client must check the
                    // version itself.
                    out.writeInt(QDMX_VERSION + 1);
                    out.writeInt(QDMX_REP_OK);
                    s.getInputStream().read();
                } catch (IOException e) {
                }
            }
        }.start();
        final QDmxClient c = new QDmxClient();
        assertThrows(IOException.class, () -> c.connectToServer(LOOPBACK, other.getLocalPort()));
        // A refused handshake leaves the client disconnected.
        assertFalse(c.isConnected());
        other.close();
    }

    @Test
    public void stopsServer() throws IOException {
        // A server of its own, since stopServer ends the process and the shared one must keep
        // running.
        int stoppedPort = startServer("0");
        QDmxClient c = new QDmxClient();
        c.connectToServer(LOOPBACK, stoppedPort);
        c.stopServer();
        // The server closes its listening socket before replying to the stop command, so this
        // connection fails.
        assertThrows(IOException.class, () -> new QDmxClient().connectToServer(LOOPBACK, stoppedPort));
    }

    // 10000 commands: without TCP_NODELAY each one waits some 40 ms
    @Test(timeout = 60000)
    public void commandLineProgramRuns() throws IOException {
        // With no argument the server takes the default QDMX_PORT, the port main is expected to
        // connect to.
        assertEquals(QDMX_PORT, startServer());
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Output is captured for the checks below and put back in finally, even when main throws.
        System.setOut(new PrintStream(printed, true));
        try {
            QDmxClient.main(new String[0]);
        } finally {
            System.setOut(stdout);
        }
        String s = printed.toString();
        // The listing must show dummy:0 with uid 1, and the output must end with a timing in msec.
        assertTrue(s, s.contains("(uid=1, permaId=dummy:0)"));
        assertTrue(s, s.trim().endsWith("msec"));
    }
}
