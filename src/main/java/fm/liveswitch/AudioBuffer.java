/*
 * Pairs a DataBuffer with the AudioFormat its bytes are in; both references are fixed at
 * construction and only read back through the getters.
 */
package fm.liveswitch;

/**
 * Audio data with its format.
 */
public class AudioBuffer {
    private final DataBuffer dataBuffer;
    private final AudioFormat format;

    public AudioBuffer(DataBuffer dataBuffer, AudioFormat format) {
        this.dataBuffer = dataBuffer;
        this.format = format;
    }

    public DataBuffer getDataBuffer() {
        return dataBuffer;
    }

    public AudioFormat getFormat() {
        return format;
    }
}
