/*
 * Stands in for the qdmx server (qdmxsv), for runs and tests: it drives no DMX hardware, only a
 * "dummy" driver whose universes keep their state in memory. Started by stubs/qdmxsv.
 */
package net.lanravan.qdmx;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public final class QDmxStandInServer implements QDmxConstants {

    private static final class Universe {
        int uid;
        String permaId;
        String parameter;
        String name;
        boolean started;
        int activeUserCount;
        boolean permanent;
        int activeCount = QDMX_MAX_CHANNEL;
        final byte[] channels = new byte[QDMX_MAX_CHANNEL];
    }

    private final List<Universe> universes = new ArrayList<Universe>();
    private final ServerSocket server;

    private QDmxStandInServer(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        configure("dummy:0", false, null);
    }

    /**
     * Usage: QDmxStandInServer [port]; port 0 takes a free one. Prints the port it listens on.
     */
    public static void main(String[] args) throws IOException {
        final QDmxStandInServer s = new QDmxStandInServer(args.length > 0 ? Integer.parseInt(args[0]) : QDMX_PORT);
        System.out.println("qdmxsv stand-in listening on port " + s.server.getLocalPort());
        while (true) {
            final Socket socket = s.server.accept();
            new Thread(() -> s.serve(socket)).start();
        }
    }

    /**
     * Serves one connection on its own thread, until the client closes it.
     */
    private void serve(Socket socket) {
        try (Socket closing = socket) {
            // replies go out in several small writes, as the client's commands do
            socket.setTcpNoDelay(true);
            QtDataInputStream input = new QtDataInputStream(socket.getInputStream());
            QtDataOutputStream output = new QtDataOutputStream(socket.getOutputStream());

            int magic = input.readInt();
            int version = input.readInt();
            boolean same = magic == QDMX_MAGIC && version == QDMX_VERSION;
            output.writeInt(QDMX_MAGIC);
            output.writeInt(QDMX_VERSION);
            output.writeInt(same ? QDMX_REP_OK : QDMX_REP_BAD_VERSION);
            output.flush();

            while (same) {
                QDmxInputMessage in = new QDmxInputMessage();
                in.readMessageFrom(input);
                QDmxOutputMessage out = new QDmxOutputMessage(QDMX_REP_OK);
                Universe u;
                synchronized (this) {
                    u = answer(in, out);
                }
                if (in.getCode() == QDMX_CMD_STOP) {
                    // Closed before the reply, so a connection tried after it is refused.
                    server.close();
                    out.writeMessageTo(output);
                    System.exit(0);
                }
                out.writeMessageTo(output);
                if (in.getCode() == QDMX_CMD_LISTEN_CHANNELS && out.getCode() == QDMX_REP_OK) {
                    sendFrames(u, output);
                }
            }
        } catch (IOException e) {
            /* the client went away */
        }
    }

    /**
     * Fills the reply to one command; returns the universe it named, if any.
     */
    private Universe answer(QDmxInputMessage in, QDmxOutputMessage out) throws IOException {
        switch (in.getCode()) {
        case QDMX_CMD_PING:
        case QDMX_CMD_REDETECT:
        case QDMX_CMD_STOP:
            return null;
        case QDMX_CMD_ABOUT:
            out.writeQString("qdmxsv stand-in: a dummy driver, no DMX hardware");
            return null;
        case QDMX_CMD_VERSIONINFO:
            out.writeQString("qdmxsv stand-in, protocol " + Integer.toHexString(QDMX_VERSION));
            return null;
        case QDMX_CMD_FETCH_UNIVERSES:
            out.writeInt(universes.size());
            for (Universe u : universes) {
                writeStatus(u, out);
            }
            return null;
        case QDMX_CMD_CONFIGURE_UNIVERSE: {
            String permaId = in.readQString();
            boolean permanent = in.readBoolean();
            Universe u = configure(permaId, permanent, in.readQString());
            if (u == null) {
                out.setCode(QDMX_REP_NOT_FOUND);
            } else {
                writeStatus(u, out);
            }
            return u;
        }
        case QDMX_CMD_SET_CHANNELS:
        case QDMX_CMD_GET_CHANNELS: {
            int count = in.readShort();
            int first = in.readShort();
            Universe u = find(in.readInt(), out);
            if (u == null) {
                return null;
            }
            if (first < 0 || count < 0 || first + count > QDMX_MAX_CHANNEL) {
                out.setCode(QDMX_REP_ERR);
            } else if (in.getCode() == QDMX_CMD_SET_CHANNELS) {
                in.read(u.channels, first, count);
            } else {
                out.writeShort(count);
                out.write(u.channels, first, count);
            }
            return u;
        }
        case QDMX_CMD_STATUS:
        case QDMX_CMD_START_DRIVER:
        case QDMX_CMD_STOP_DRIVER:
        case QDMX_CMD_SETACTIVECHANNELSCOUNT:
        case QDMX_CMD_GETACTIVECHANNELSCOUNT:
        case QDMX_CMD_LISTEN_CHANNELS:
        case QDMX_CMD_RECONFIGURE_UNIVERSE:
        case QDMX_CMD_PERMANENT_UNIVERSE: {
            Universe u = find(in.readInt(), out);
            if (u != null) {
                answer(u, in, out);
            }
            return u;
        }
        default:
            out.setCode(QDMX_REP_UNKNOWN_COMMAND);
            return null;
        }
    }

    /**
     * The commands whose body starts with the uid of a known universe.
     */
    private void answer(Universe u, QDmxInputMessage in, QDmxOutputMessage out) throws IOException {
        switch (in.getCode()) {
        case QDMX_CMD_START_DRIVER:
        case QDMX_CMD_STOP_DRIVER:
            u.started = in.getCode() == QDMX_CMD_START_DRIVER;
            break;
        case QDMX_CMD_SETACTIVECHANNELSCOUNT:
            int count = in.readShort();
            if (count < 0 || count > QDMX_MAX_CHANNEL) {
                out.setCode(QDMX_REP_ERR);
            } else {
                u.activeCount = count;
            }
            break;
        case QDMX_CMD_GETACTIVECHANNELSCOUNT:
            out.writeShort(u.activeCount);
            break;
        case QDMX_CMD_RECONFIGURE_UNIVERSE:
            u.parameter = in.readQString();
            u.name = in.readQString();
            writeStatus(u, out);
            break;
        case QDMX_CMD_STATUS:
            writeStatus(u, out);
            break;
        case QDMX_CMD_PERMANENT_UNIVERSE:
            u.permanent = in.readBoolean();
            break;
        }
    }

    private Universe find(int uid, QDmxOutputMessage out) {
        for (Universe u : universes) {
            if (u.uid == uid) {
                return u;
            }
        }
        out.setCode(QDMX_REP_NOT_FOUND);
        return null;
    }

    /**
     * Makes or updates a universe of the dummy driver, the only one there is; null for any other.
     */
    private Universe configure(String permaId, boolean permanent, String parameter) {
        if (permaId == null || !permaId.matches("dummy:\\d+")) {
            return null;
        }
        Universe u = null;
        for (Universe a : universes) {
            if (a.permaId.equals(permaId)) {
                u = a;
            }
        }
        if (u == null) {
            u = new Universe();
            // uids start at 1
            u.uid = universes.size() + 1;
            u.permaId = permaId;
            u.name = "Dummy universe " + permaId.substring("dummy:".length());
            universes.add(u);
        }
        u.permanent = permanent;
        u.parameter = parameter;
        return u;
    }

    private static void writeStatus(Universe u, QDmxOutputMessage out) throws IOException {
        out.writeInt(u.uid);
        out.writeQString(u.permaId);
        out.writeQString(u.parameter);
        out.writeQString(u.name);
        out.writeBoolean(u.started);
        out.writeBoolean(true);             // available
        out.writeInt(u.activeUserCount);
        out.writeBoolean(u.permanent);
        out.writeByte(3);                   // emit and receive
        out.writeBoolean(true);             // configure supported
    }

    /**
     * The dummy driver hands back as input what was last set on the universe: a frame every 25 ms,
     * until the client closes the connection.
     */
    private void sendFrames(Universe u, QtDataOutputStream output) throws IOException {
        synchronized (this) {
            u.activeUserCount++;
        }
        try {
            while (true) {
                byte[] frame;
                synchronized (this) {
                    frame = new byte[2 + u.activeCount];
                    frame[0] = (byte) (u.activeCount >> 8);
                    frame[1] = (byte) u.activeCount;
                    System.arraycopy(u.channels, 0, frame, 2, u.activeCount);
                }
                output.write(frame);
                output.flush();
                Thread.sleep(25);
            }
        } catch (InterruptedException e) {
            /* not interrupted: it ends when the client closes the connection */
        } finally {
            synchronized (this) {
                u.activeUserCount--;
            }
        }
    }
}
