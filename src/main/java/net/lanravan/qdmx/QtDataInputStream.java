/*
 * Adds to DataInputStream the reading of strings sent as an int byte count followed by two-byte
 * characters.
 */
package net.lanravan.qdmx;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class QtDataInputStream extends DataInputStream {

    public QtDataInputStream(InputStream in) {
        super(in);
    }

    public final String readQString() throws IOException {
        int qBytesSize = this.readInt();
        // A count of -1 stands for a null string, which is kept apart from the empty string
        // returned for 0.
        if (qBytesSize == -1) {
            return null;
        }
        if (qBytesSize == 0) {
            return "";
        }
        // Each character takes two bytes, so an odd count cannot hold a whole string.
        if ((qBytesSize & 1) == 1) {
            throw new IOException("Corrcupted data");
        }
        StringBuilder out = new StringBuilder(qBytesSize / 2);

        byte[] buffer= new byte[qBytesSize];
        char[] utfBuffer = new char[qBytesSize / 2];
        this.readFully(buffer, 0, qBytesSize);
        // High byte first: the pair 0x00 0x41 becomes 'A', so a count of 6 gives three characters.
        for (int i = 0, j = 0 ; i < buffer.length; i = i + 2, j++) {
            // build char in our buffer
            utfBuffer[j] = (char) (((buffer[i] & 0xFF) << 8) | ((buffer[i + 1] & 0xFF) << 0));
        }
        out.append(utfBuffer, 0, utfBuffer.length);
        return out.toString();
    }


}
