/*
 * Holds one server reply. readMessageFrom reads the int code and int length header, then the whole
 * body into memory, and the read methods decode that body through a QtDataInputStream.
 * readMessageFrom must run before any read method, since wrapped is null until then and a read
 * would throw NullPointerException.
 */
package net.lanravan.qdmx;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.DataInputStream;
import java.io.IOException;

public final class QDmxInputMessage {

    private int code;
    private QtDataInputStream wrapped;

    public void readMessageFrom(DataInputStream input) throws IOException {
            code = input.readInt();
            int len = input.readInt();
            if (len < 0) {
                    throw new IOException("Invalid message length");
            }
            // Chunks of at most 8192 bytes tie the allocation to bytes actually received rather
            // than to the claimed length. For example, a length of 20000 takes at least three
            // reads, and a length of 0 gives an empty body.
            byte[] chunk = new byte[Math.min(len, 8192)];
            ByteArrayOutputStream buffer = new ByteArrayOutputStream(chunk.length);
            int remaining = len;
            while (remaining > 0) {
                    int n = input.read(chunk, 0, Math.min(remaining, chunk.length));
                    // If the stream ends before len bytes arrive, EOFException is thrown instead
                    // of returning a short body.
                    if (n < 0) {
                            throw new EOFException();
                    }
                    buffer.write(chunk, 0, n);
                    remaining -= n;
            }
            wrapped = new QtDataInputStream(new ByteArrayInputStream(buffer.toByteArray()));
    }

    public int getCode() {
            return code;
    }

    public int available() throws IOException {
            return wrapped.available();
    }

    public final int read(byte[] b, int off, int len) throws IOException {
            return wrapped.read(b, off, len);
    }

    public final int read(byte[] b) throws IOException {
            return wrapped.read(b);
    }

    public final boolean readBoolean() throws IOException {
            return wrapped.readBoolean();
    }

    public final byte readByte() throws IOException {
            return wrapped.readByte();
    }

    public final char readChar() throws IOException {
            return wrapped.readChar();
    }

    public final double readDouble() throws IOException {
            return wrapped.readDouble();
    }

    public final float readFloat() throws IOException {
            return wrapped.readFloat();
    }

    public final int readInt() throws IOException {
            return wrapped.readInt();
    }

    public final long readLong() throws IOException {
            return wrapped.readLong();
    }

    public String readQString() throws IOException {
            return wrapped.readQString();
    }

    public final short readShort() throws IOException {
            return wrapped.readShort();
    }

    public final int readUnsignedByte() throws IOException {
            return wrapped.readUnsignedByte();
    }


    public final int readUnsignedShort() throws IOException {
            return wrapped.readUnsignedShort();
    }

    public final int skipBytes(int n) throws IOException {
            return wrapped.skipBytes(n);
    }

}
