package fm.liveswitch;

/**
 * A region of a byte array, held without copying.
 */
public class DataBuffer {
    private final byte[] data;
    private final int index;
    private final int length;
    private boolean littleEndian;

    private DataBuffer(byte[] data, int index, int length) {
        this.data = data;
        this.index = index;
        this.length = length;
    }

    /**
     * Wraps length bytes of data from index on. The array is not copied, so a change to it shows
     * in the buffer.
     */
    public static DataBuffer wrap(byte[] data, int index, int length) {
        return new DataBuffer(data, index, length);
    }

    /** The wrapped array; the buffer's bytes start at getIndex(). */
    public byte[] getData() {
        return data;
    }

    public int getIndex() {
        return index;
    }

    public int getLength() {
        return length;
    }

    /** Whether multi-byte values in the buffer are little-endian. */
    public boolean getLittleEndian() {
        return littleEndian;
    }

    public void setLittleEndian(boolean littleEndian) {
        this.littleEndian = littleEndian;
    }
}
