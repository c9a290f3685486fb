package fm.liveswitch;

/**
 * An audio format: clock rate, channel count and byte order of the samples.
 */
public class AudioFormat {
    private final int clockRate;
    private final int channelCount;
    private final boolean littleEndian;

    public AudioFormat(int clockRate, int channelCount, boolean littleEndian) {
        this.clockRate = clockRate;
        this.channelCount = channelCount;
        this.littleEndian = littleEndian;
    }

    public int getClockRate() {
        return clockRate;
    }

    public int getChannelCount() {
        return channelCount;
    }

    public boolean getLittleEndian() {
        return littleEndian;
    }
}
