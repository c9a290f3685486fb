package fm.liveswitch;

/**
 * An audio configuration: clock rate and channel count.
 */
public class AudioConfig {
    private final int clockRate;
    private final int channelCount;

    /**
     * @param clockRate - The clock rate, in Hz.
     * @param channelCount - The number of channels.
     */
    public AudioConfig(int clockRate, int channelCount) {
        this.clockRate = clockRate;
        this.channelCount = channelCount;
    }

    public int getClockRate() {
        return clockRate;
    }

    public int getChannelCount() {
        return channelCount;
    }
}
