package net.lanravan.qdmx;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class QtDataOutputStream extends DataOutputStream {

    public QtDataOutputStream(OutputStream out) {
        super(out);
    }

    /**
     * Null is written as the byte count -1; otherwise the byte count, then each char as two bytes.
     */
    public final void writeQString(String s) throws IOException {
        if (s == null) {
            this.writeInt(-1);
            return;
        }
        this.writeInt(s.length() * 2);
        this.writeChars(s);
    }

}
