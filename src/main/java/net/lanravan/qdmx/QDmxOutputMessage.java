/*
 * Collects a message body in an in-memory buffer and then frames it onto another stream with a
 * leading code. The typed write methods all pass through to a QtDataOutputStream that wraps the
 * buffer, so the body only grows until clear resets it. writeMessageTo is meant to follow the body
 * writes: it sends the code, the body length and the body bytes, then flushes. The code is kept
 * apart from the body, so it can be set at any time before sending, and the no-argument
 * constructor leaves it at 0.
 */
package net.lanravan.qdmx;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public final class QDmxOutputMessage {

    private ByteArrayOutputStream buffer;

    private QtDataOutputStream output;

    private int code;

    public QDmxOutputMessage() {
        this.buffer = new ByteArrayOutputStream();
        this.output = new QtDataOutputStream(this.buffer);
    }


    public QDmxOutputMessage(int code) {
        this.code = code;
        this.buffer = new ByteArrayOutputStream();
        this.output = new QtDataOutputStream(this.buffer);
    }

    /**
     * Empties only the body, so the same instance can be reused for a new message while the code
     * stays as it was.
     */
    public void clear() {
        this.buffer.reset();
    }

    public void write(byte[] b, int off, int len) throws IOException {
        this.output.write(b, off, len);
    }

    public void write(byte[] b) throws IOException {
        this.output.write(b);
    }

    public void write(int b) throws IOException {
        this.output.write(b);
    }
    public final void writeBoolean(boolean v) throws IOException {
        this.output.writeBoolean(v);
    }

    public final void writeByte(int v) throws IOException {
        this.output.writeByte(v);
    }

    public final void writeBytes(String s) throws IOException {
        this.output.writeBytes(s);
    }

    public final void writeChar(int v) throws IOException {
        this.output.writeChar(v);
    }

    public final void writeDouble(double v) throws IOException {
        this.output.writeDouble(v);
    }

    public final void writeFloat(float v) throws IOException {
        this.output.writeFloat(v);
    }

    public final void writeInt(int v) throws IOException {
        this.output.writeInt(v);
    }

    public final void writeLong(long v) throws IOException {
        this.output.writeLong(v);
    }

    public void writeQString(String v) throws IOException {
        this.output.writeQString(v);
    }

    public final void writeShort(int v) throws IOException {
        this.output.writeShort(v);
    }

    public int getCode() {
        return this.code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    /**
     * Each frame is the code as an int, the body length as an int, then the body, so a body
     * holding one writeInt is sent as 12 bytes. The buffer is not reset here, so a second call
     * sends the same body again.
     */
    public void writeMessageTo(QtDataOutputStream out) throws IOException {

        out.writeInt(this.code);

        byte[] bytes = this.buffer.toByteArray();
        out.writeInt(bytes.length);
        out.write(bytes);

        out.flush();
    }

}
