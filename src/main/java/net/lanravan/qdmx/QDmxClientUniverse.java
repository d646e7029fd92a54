/*
 * Represents one server universe. updateInformations fills its state from a record in a server
 * reply, and the methods that send commands address the server by uid over the transport shared
 * with QDmxClient, waiting for each reply before returning. Emitting goes through setChannels with
 * a reusable byte buffer. Listening opens a second connection whose worker thread reads raw frames
 * and hands each one to the registered listeners. The accessors return values from the last record
 * read, so they change only after refreshInformations, reconfigureUniverse, or a client fetch or
 * configure.
 */
package net.lanravan.qdmx;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class QDmxClientUniverse implements QDmxConstants {

    /**
     * Decoded from the mode byte in updateInformations.
     */
    public static enum Mode {
        ModeNone, ModeEmit, ModeReceive
    }
    private final QDmxConnectivity transport;
    private final QDmxClient client;
    private Mode mode;
    private int uid;
    private String name;
    private String permaId;
    private String parameter;
    private int activeUserCount;
    private boolean started;
    private boolean available;
    private boolean permanent;
    private boolean configureSupported;
    // stuff for data emitting
    private byte[] buffer = new byte[QDMX_MAX_CHANNEL]; 	// recycling byte array
    // stuff for data listening
    private List<QDmxUniverseListner> listeners = new CopyOnWriteArrayList<QDmxUniverseListner>();
    /**
     * Listening thread. It stays set after it ends, so the last received frame remains readable.
     */
    private QDmxClientUniverseListnerWorker worker;

    public QDmxClientUniverse(QDmxConnectivity transport, QDmxClient client) {
        this.transport = transport;
        this.client = client;
    }

    /**
     * Set channels values.
     *
     * Each value is truncated to a single byte before being sent.
     *
     * @param firstChannel the starting position, starting at zero
     * @param channelCount the number of values to set, hence channelCount +
     * firstChannel <= 512
     * @param channels an array of short, hence each values must fit in a single
     * byte (0 - 255)
     */
    public void setChannels(int firstChannel, int channelCount, short[] channels) throws IOException {

        // channels[0..channelCount) are copied, and firstChannel only tells the server where they
        // start. Each value keeps its low byte, so 300 is sent as 44. A channelCount above 512
        // overruns buffer and throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < channelCount; ++i) {
            buffer[i] = (byte) (channels[i] & 0xFF);
        }

        // Body: channel count and first channel as 16-bit values, then the uid, then the bytes.
        QDmxOutputMessage msg = new QDmxOutputMessage();
        msg.setCode(QDMX_CMD_SET_CHANNELS);
        msg.writeShort(channelCount);
        msg.writeShort(firstChannel);
        msg.writeInt(uid);
        msg.write(buffer, 0, channelCount);

        transport.sendCommand(msg);

        int code = transport.readEmptyResponse();
        if (code != QDMX_REP_OK) {
            throw new IOException("Bad server response.");
        }
    }

    /**
     * The reply holds an unsigned 16-bit length followed by that many bytes, stored into channels
     * starting at firstChannel; for example, firstChannel 10 with a 4-byte reply fills
     * channels[10..13].
     */
    public void getChannels(int firstChannel, int channelCount, short[] channels) throws IOException {
        QDmxOutputMessage msg = new QDmxOutputMessage();
        msg.setCode(QDMX_CMD_GET_CHANNELS);
        msg.writeShort(channelCount);
        msg.writeShort(firstChannel);
        msg.writeInt(uid);

        transport.sendCommand(msg);

        QDmxInputMessage in = transport.readResponse();
        int code = in.getCode();
        if (code != QDMX_REP_OK) {
            throw new IOException("Bad server response.");
        }

        int len = in.readUnsignedShort();
        // Rejects a reply longer than requested, or longer than the 512-byte buffer, before
        // anything is copied.
        if (len > channelCount || len > buffer.length) {
            throw new IOException("Message too long");
        }

        in.read(buffer, 0, len);

        for (int i = 0; i < len; ++i) {
            channels[i + firstChannel] = (short) (buffer[i] & 0xFF);
        }
    }

    /**
     * Body order is uid then count, the reverse of the header order used by setChannels.
     */
    public void setActiveChannelsCount(int cnt) throws IOException {
        QDmxOutputMessage msg = new QDmxOutputMessage();
        msg.setCode(QDMX_CMD_SETACTIVECHANNELSCOUNT);
        msg.writeInt(uid);
        msg.writeShort(cnt);
        transport.sendCommand(msg);

        int code = transport.readEmptyResponse();
        if (code != QDMX_REP_OK) {
            throw new IOException("Bad server response.");
        }
    }

    /**
     * Returns the unsigned 16-bit count from the reply, in the range 0 to 65535.
     */
    public int getActiveChannelsCount() throws IOException {
        QDmxOutputMessage msg = new QDmxOutputMessage();
        msg.setCode(QDMX_CMD_GETACTIVECHANNELSCOUNT);
        msg.writeInt(uid);
        transport.sendCommand(msg);

        QDmxInputMessage msg2 = transport.readResponse();
        if (msg2.getCode() != QDMX_REP_OK) {
            throw new IOException("Bad server response.");
        }

        return msg2.readUnsignedShort();
    }

    /**
     * Starts the server-side driver for this uid; any non-OK reply throws.
     */
    public void start() throws IOException {
        QDmxOutputMessage msg = new QDmxOutputMessage();
        msg.setCode(QDMX_CMD_START_DRIVER);
        msg.writeInt(uid);
        transport.sendCommand(msg);

        int code = transport.readEmptyResponse();
        if (code != QDMX_REP_OK) {
            throw new IOException("Bad server response.");
        }
    }

    public void stop() throws IOException {
        QDmxOutputMessage msg = new QDmxOutputMessage();
        msg.setCode(QDMX_CMD_STOP_DRIVER);
        msg.writeInt(uid);

        transport.sendCommand(msg);

        int code = transport.readEmptyResponse();
        if (code != QDMX_REP_OK) {
            throw new IOException("Bad server response.");
        }
    }

    /**
     * The status reply begins with uid and permaId, which are read first as arguments before
     * updateInformations reads the rest; Java evaluates arguments left to right, so this order
     * holds.
     */
    public void refreshInformations() throws IOException {
        QDmxOutputMessage msg = new QDmxOutputMessage();
        msg.setCode(QDMX_CMD_STATUS);
        msg.writeInt(uid);

        transport.sendCommand(msg);

        QDmxInputMessage in = transport.readResponse();
        if (in.getCode() != QDMX_REP_OK) {
            throw new IOException("Bad server response.");
        }

        updateInformations(in.readInt(), in.readQString(), in);
    }

    /**
     * Returns false on a non-OK reply and leaves the fields as they were; on success the record in
     * the reply replaces them.
     */
    public boolean reconfigureUniverse(String param, String displayName) throws IOException {

        QDmxOutputMessage msg = new QDmxOutputMessage();
        msg.setCode(QDMX_CMD_RECONFIGURE_UNIVERSE);
        msg.writeInt(uid);
        msg.writeQString(param);
        msg.writeQString(displayName);
        transport.sendCommand(msg);

        QDmxInputMessage in = transport.readResponse();
        int code = in.getCode();
        if (code != QDMX_REP_OK) {
            return false;
        }

        updateInformations(in.readInt(), in.readQString(), in);
        return true;
    }

    /**
     * On success the client's whole list is fetched again. This object is reused there by uid, so
     * its permanent flag is updated in place.
     */
    public boolean permanentUniverse(boolean makePersist) throws IOException {

        QDmxOutputMessage msg = new QDmxOutputMessage();
        msg.setCode(QDMX_CMD_PERMANENT_UNIVERSE);
        msg.writeInt(uid);
        msg.writeBoolean(makePersist);
        transport.sendCommand(msg);

        int code = transport.readEmptyResponse();
        if (code != QDMX_REP_OK) {
            return false;
        }

        // refresh list of universes
        client.fetchUniverses();
        return true;
    }

    // accessors to internal state
    public String getPermaId() {
        return permaId;
    }

    public String getName() {
        return name;
    }

    public String getParameter() {
        return parameter;
    }

    public int getUid() {
        return uid;
    }

    public int getActiveUsersCount() {
        return activeUserCount;
    }

    public boolean isStarted() {
        return started;
    }

    public boolean isAvailable() {
        return available;
    }

    public boolean isConfiguredPermanently() {
        return permanent;
    }

    public boolean isConfigureSupported() {
        return configureSupported;
    }

    public Mode getMode() {
        return mode;
    }

    /**
     * ModeNone counts as both receive and emit.
     */
    public boolean isReceiveMode() {
        return mode == Mode.ModeReceive || mode == Mode.ModeNone;
    }

    public boolean isEmitMode() {
        return mode == Mode.ModeEmit || mode == Mode.ModeNone;
    }

    /**
     * this is backed by a separate thread
     */
    private class QDmxClientUniverseListnerWorker extends Thread implements QDmxConstants {

        /**
         * The second connection, owned by this thread and closed when the thread ends.
         */
        private final QDmxConnectivity transport;
        /**
         * Volatile, so the worker sees a stop request from another thread.
         */
        private volatile boolean stop = false;
        /**
         * Channel count of the latest frame. It is written by the worker thread and read without
         * synchronization by getListenActiveChannelsCount.
         */
        public int activeCount;
        /**
         * Latest frame as values 0 to 255; entries past activeCount keep values from earlier,
         * longer frames.
         */
        public final short[] dataBuffer = new short[QDMX_MAX_CHANNEL];
        private final byte[] byteBuffer = new byte[QDMX_MAX_CHANNEL];

        public QDmxClientUniverseListnerWorker(QDmxConnectivity transport) {
            this.transport = transport;
        }

        public void askStop() {
            stop = true;
            // Closing the connection ends a read that waits for a frame.
            try {
                transport.close();
            } catch (IOException e) {
                /* ignoring */
            }
        }

        @Override
        public void run() {
            try {
                QtDataInputStream d = transport.getRawInput();

                // stop when asked or connection died or IOError
                while (stop == false && transport.isConnected()) {
                    activeCount = d.readUnsignedShort();
                    // A count over 512 ends listening through the IOException path.
                    if (activeCount > byteBuffer.length) {
                        throw new IOException("Message too long");
                    }
                    // A frame may come in several pieces, so it is read whole.
                    d.readFully(byteBuffer, 0, activeCount);
                    for (int i = 0; i < activeCount; ++i) {
                        dataBuffer[i] = (short) (byteBuffer[i] & 0xFF);
                    }

                    // Listeners run on this thread and receive the shared dataBuffer, which the
                    // next frame overwrites.
                    for (QDmxUniverseListner c : listeners) {
                        c.newFrame(activeCount, dataBuffer);
                    }
                }
            } catch (IOException e) {
                return;
            } finally {
                try {
                    transport.close();
                } catch (IOException e2) {
                    /* ignoring */
                }

                // Runs on every exit path, so each listener is told that listening ended.
                for (QDmxUniverseListner c : listeners) {
                    c.stoppedListening();
                }
            }
        }
    }

    // listening to dmx data
    public void startListening() throws IOException {
        // we need a SEPARATE connection since the worker
        // thread blockingly read on data

        if (isListening()) {
            // Only one worker runs at a time: a live one is stopped and joined before a new
            // connection opens.
            stopListening();
        }

        QDmxConnectivity trans2 = new QDmxConnectivity();
        // Reuses the address and port of the shared transport, with its own hello exchange.
        trans2.connectToSame(transport);

        QDmxOutputMessage msg = new QDmxOutputMessage();
        msg.setCode(QDMX_CMD_LISTEN_CHANNELS);
        msg.writeInt(uid);
        trans2.sendCommand(msg);

        int code = trans2.readEmptyResponse();
        
        if (code != QDMX_REP_OK) {
            // Closed here because no worker exists yet to own the connection.
            trans2.close();
            throw new IOException("Bad server response.");
        }

        worker = new QDmxClientUniverseListnerWorker(trans2);
        worker.start();
    }

    /**
     * Blocks until the worker ends; does nothing if listening was never started.
     */
    public void stopListening() {
        if (worker != null) {
            worker.askStop();
            try {
                // Waits for the worker, whose read ends when askStop closes the connection.
                worker.join();
            } catch (InterruptedException e) {
                /* ignore */
            }
        }
    }

    public boolean isListening() {
        return worker != null && worker.isAlive();
    }

    public void addListener(QDmxUniverseListner l) {
        // The list copies itself on each change, so the worker's iteration is never disturbed.
        synchronized (l) {
            listeners.add(l);
        }
    }

    public void removeListener(QDmxUniverseListner l) {
        synchronized (l) {
            listeners.remove(l);
        }
    }

    /**
     * Copies from the worker buffer at the same offsets in both arrays; channels is left untouched
     * if listening was never started.
     */
    public void getListenChannels(int firstChannel, int channelCount, short[] channels) {
        if (worker != null) {
            System.arraycopy(worker.dataBuffer, firstChannel, channels, firstChannel, channelCount);
        }
    }

    /**
     * Returns 0 before the first startListening, and the last frame's count after listening stops.
     */
    public int getListenActiveChannelsCount() {
        if (worker != null) {
            return worker.activeCount;
        }
        return 0;
    }

    /**
     * Reads the record fields in a fixed order: parameter, name, started, available, user count,
     * permanent, mode byte, configure-supported. This order must match the server's layout, or the
     * later fields decode wrongly.
     */
    public void updateInformations(int uid, String permaId, QDmxInputMessage in) throws IOException {
        this.uid = uid;
        this.permaId = permaId;

        parameter = in.readQString();
        name = in.readQString();
        started = in.readBoolean();
        available = in.readBoolean();
        activeUserCount = in.readInt();
        permanent = in.readBoolean();

        byte m = in.readByte();
        // Byte 3 means ModeNone, 1 means ModeEmit, and any other value means ModeReceive.
        if (m == 3) {
            mode = Mode.ModeNone;
        } else if (m == 1) {
            mode = Mode.ModeEmit;
        } else {
            mode = Mode.ModeReceive;
        }

        configureSupported = in.readBoolean();
    }
}
