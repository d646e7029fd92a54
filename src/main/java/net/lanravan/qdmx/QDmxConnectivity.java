/*
 * Owns one TCP connection to the server. connectToServer opens it and runs the hello exchange;
 * after that, commands go out as an int code and int length header plus a body, and replies come
 * back in the same shape. The send and read methods lock on this object, and getRawInput exposes
 * the stream for listening connections that receive bare frames.
 */
package net.lanravan.qdmx;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

public final class QDmxConnectivity implements QDmxConstants {

    private Socket socket;
    private QtDataInputStream input;
    private QtDataOutputStream output;
    /**
     * Kept so connectToSame can open a second connection to the same server.
     */
    private InetAddress address;
    private int port;
    
    
    public void connectToSame(QDmxConnectivity peer) throws IOException {
    	connectToServer(peer.address, peer.port);
    }

    public void connectToServer(InetAddress address, int port) throws IOException {
		this.address = address;
		this.port = port;
    	
        this.socket = new Socket();
        // Each message goes out in several small writes; without this every command waits on the
        // peer's delayed acknowledgement.
        socket.setTcpNoDelay(true);
        // The connection attempt times out after 1000 milliseconds.
        socket.connect(new InetSocketAddress(address, port), 1000);

        input = new QtDataInputStream(socket.getInputStream());
        output = new QtDataOutputStream(socket.getOutputStream());

        // send hello message
        output.writeInt(QDMX_MAGIC);
        output.writeInt(QDMX_VERSION);

        // read hello response
        int magic, version, code;
        try {
            magic = input.readInt();
            version = input.readInt();
            code = input.readInt();
        } catch (IOException e) {
            // A failed hello leaves no open socket behind.
            socket.close();
            throw e;
        }

        if (magic != QDMX_MAGIC || version != QDMX_VERSION) {
            socket.close();
            throw new IOException("Invalid version");
        }

        if (code != QDMX_REP_OK) {
            socket.close();
            throw new IOException("Invalid response");
        }
    }

    public void close() throws IOException {
        socket.close();
    }

    public boolean isConnected() {
        return (this.socket != null) && socket.isConnected() && !socket.isClosed();
    }

    /**
     * A header with length zero, flushed at once so the server receives it without waiting.
     */
    public synchronized void sendEmptyCommand(int code) throws IOException {
        output.writeInt(code);
        output.writeInt(0);
        output.flush();
    }
    
    /**
     * Skips any body and returns only the code.
     */
    public synchronized int readEmptyResponse() throws IOException {
        int code = input.readInt();
        int len = input.readInt();
        if (len > 0) {
         // skip len bytes whatever we want
         input.skipBytes(len);
        }
        return code;
    }

    public synchronized QDmxInputMessage readResponse() throws IOException {
        QDmxInputMessage message = new QDmxInputMessage();
        message.readMessageFrom(input);
        return message;
    }

    public synchronized void sendCommand(QDmxOutputMessage msg) throws IOException {
        msg.writeMessageTo(output);
    }

    public QtDataInputStream getRawInput() {
    	return input;
    }

    /**
     * Closes a still-open socket when the object is garbage collected.
     */
    @Override
    public void finalize() {
		if (isConnected()) {
			try {
				close();
			} catch (IOException e) {
			}
		}
    }
    
}
