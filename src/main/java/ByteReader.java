// Reads big-endian numbers and '\n'-ended ISO-8859-1 strings from a byte array.
public final class ByteReader {
    public byte[] data;
    public int length;
    public int pos;

    public ByteReader(byte[] data) {
        this.data = data;
        length = data.length;
    }

    public final byte readByte() {
        return data[pos++];
    }

    public final int readUnsignedByte() {
        return data[pos++] & 255;
    }

    public final int readShort() {
        // The short cast sign-extends, so bytes FF FE give 65534, which becomes -2.
        return (short) (readUnsignedByte() << 8 | readUnsignedByte());
    }

    public final int readInt() {
        // The low half is masked because readShort sign-extends, so bytes 00 01 FF FF give 65536 |
        // 65535 = 131071.
        return readShort() << 16 | readShort() & 65535;
    }

    public final String readString() {
        StringBuffer text = new StringBuffer();
        while (pos < length) {
            int c = data[pos++] & 255;
            if (c == '\n') {
                break;
            }
            // Carriage returns are dropped, so CRLF lines read the same as LF lines.
            if (c != '\r') {
                text.append((char) c);
            }
        }
        return text.toString();
    }

    public final void skip(int n) {
        // There is no bounds check: once pos is past length, readString returns an empty string
        // and the other reads throw.
        pos += n;
    }
}
