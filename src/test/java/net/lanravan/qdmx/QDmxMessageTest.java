/*
 * Checks the wire format that client and server share: QStrings written by QtDataOutputStream and
 * read by QtDataInputStream, and whole messages made of a code, a body length and a body,
 * including malformed input that must be refused.
 */
package net.lanravan.qdmx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;

import org.junit.Test;

public class QDmxMessageTest implements QDmxConstants {

    private static byte[] qString(String s) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new QtDataOutputStream(bytes).writeQString(s);
        return bytes.toByteArray();
    }

    private static QtDataInputStream input(byte[] bytes) {
        return new QtDataInputStream(new ByteArrayInputStream(bytes));
    }

    @Test
    public void qStringsHaveQtBytesAndReadBack() throws IOException {
        // "ab" gives a byte count of 4, two chars of two bytes each, then each char high byte
        // first.
        assertArrayEquals(new byte[] {0, 0, 0, 4, 0, 0x61, 0, 0x62}, qString("ab"));
        // Null is the int -1, four bytes of all ones, while the empty string is a count of 0 and
        // reads back as "", not null.
        assertArrayEquals(new byte[] {-1, -1, -1, -1}, qString(null));
        assertArrayEquals(new byte[] {0, 0, 0, 0}, qString(""));

        assertEquals("Lumière ☀", input(qString("Lumière ☀")).readQString());
        assertNull(input(qString(null)).readQString());
        assertEquals("", input(qString("")).readQString());
    }

    @Test
    public void messageReadsBackWithCodeAndFields() throws IOException {
        // Fields go into the message body; writeMessageTo sends the code before it.
        QDmxOutputMessage out = new QDmxOutputMessage(QDMX_CMD_CONFIGURE_UNIVERSE);
        out.writeQString("dummy:1");
        out.writeBoolean(true);
        out.writeShort(512);
        out.writeInt(-7);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        out.writeMessageTo(new QtDataOutputStream(bytes));

        QDmxInputMessage in = new QDmxInputMessage();
        in.readMessageFrom(input(bytes.toByteArray()));
        assertEquals(QDMX_CMD_CONFIGURE_UNIVERSE, in.getCode());
        assertEquals("dummy:1", in.readQString());
        assertTrue(in.readBoolean());
        assertEquals(512, in.readUnsignedShort());
        assertEquals(-7, in.readInt());
        // Nothing is left after the last field, so the body held exactly what was written.
        assertEquals(0, in.available());
    }

    @Test
    public void malformedInputIsRejected() {
        // Code 1 with a length of -1: unlike a QString, a message has no null form, so a negative
        // length is an error.
        final byte[] negativeLength = {0, 0, 0, 1, -1, -1, -1, -1};
        assertThrows(IOException.class, () -> new QDmxInputMessage().readMessageFrom(input(negativeLength)));
        // A length of 10 with only 3 body bytes runs out of input and gives EOFException.
        final byte[] shortBody = {0, 0, 0, 1, 0, 0, 0, 10, 1, 2, 3};
        assertThrows(EOFException.class, () -> new QDmxInputMessage().readMessageFrom(input(shortBody)));
        // A QString byte count of 3 is not a whole number of two-byte chars.
        final byte[] oddString = {0, 0, 0, 3, 0, 0x61, 0};
        assertThrows(IOException.class, () -> input(oddString).readQString());
    }
}
