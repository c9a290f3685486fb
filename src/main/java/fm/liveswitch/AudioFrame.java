package fm.liveswitch;

/**
 * A frame of audio: its buffer, duration and timestamps.
 */
public class AudioFrame {
    private final double duration;
    private final AudioBuffer buffer;
    private long systemTimestamp = -1;
    private long timestamp;

    /**
     * @param duration - The duration, in milliseconds.
     * @param buffer - The audio buffer.
     */
    public AudioFrame(double duration, AudioBuffer buffer) {
        this.duration = duration;
        this.buffer = buffer;
    }

    /** The duration, in milliseconds. */
    public double getDuration() {
        return duration;
    }

    public AudioBuffer getBuffer() {
        return buffer;
    }

    /** The capture time, in 100 ns ticks; negative when there is none. */
    public long getSystemTimestamp() {
        return systemTimestamp;
    }

    public void setSystemTimestamp(long systemTimestamp) {
        this.systemTimestamp = systemTimestamp;
    }

    /** The frame's place on its source's timeline, in clock-rate units. */
    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
