package fm.liveswitch;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Base of the sources that raise audio frames of one output format, on a timeline in clock-rate
 * units.
 */
public abstract class AudioSource {

    private final AudioFormat outputFormat;
    private final List<IAction1<AudioFrame>> onRaiseFrame = new CopyOnWriteArrayList<IAction1<AudioFrame>>();
    /** Set when the next frame begins a new timeline instead of continuing the last one. */
    private final AtomicBoolean forceTimestampReset = new AtomicBoolean(true);
    /** Timestamp of the next frame on the current timeline. */
    private long nextTimestamp;

    /**
     * @param outputFormat - The format of the frames that the source raises.
     */
    public AudioSource(AudioFormat outputFormat) {
        this.outputFormat = outputFormat;
    }

    public AudioFormat getOutputFormat() {
        return outputFormat;
    }

    public abstract String getLabel();

    protected abstract Future<Object> doStart();

    protected abstract Future<Object> doStop();

    /**
     * Starts the source; its first frame begins a new timeline.
     */
    public Future<Object> start() {
        setForceTimestampReset(true);
        return doStart();
    }

    /**
     * Stops the source.
     */
    public Future<Object> stop() {
        return doStop();
    }

    /**
     * Sets whether the next frame begins a new timeline at its system timestamp.
     */
    public void setForceTimestampReset(boolean forceTimestampReset) {
        this.forceTimestampReset.set(forceTimestampReset);
    }

    public void addOnRaiseFrame(IAction1<AudioFrame> value) {
        onRaiseFrame.add(value);
    }

    public void removeOnRaiseFrame(IAction1<AudioFrame> value) {
        onRaiseFrame.remove(value);
    }

    /**
     * Returns how many milliseconds byteLength bytes of 16-bit PCM last in the output format.
     */
    protected double calculateDuration(int byteLength) {
        return byteLength * 1000.0 / (2.0 * outputFormat.getClockRate() * outputFormat.getChannelCount());
    }

    /**
     * Gives the frame its timestamp and hands it to each listener. The timestamp continues from
     * the frame before; a new timeline begins at the frame's system timestamp (100 ns ticks) in
     * clock-rate units, or at 0 when the frame has none.
     */
    protected void raiseFrame(AudioFrame frame) {
        int clockRate = outputFormat.getClockRate();
        if (forceTimestampReset.getAndSet(false)) {
            long systemTimestamp = frame.getSystemTimestamp();
            nextTimestamp = systemTimestamp < 0 ? 0 : systemTimestamp * clockRate / 10000000L;
        }
        frame.setTimestamp(nextTimestamp);
        nextTimestamp += frame.getBuffer().getDataBuffer().getLength() / (2 * outputFormat.getChannelCount());

        for (IAction1<AudioFrame> action : onRaiseFrame) {
            action.invoke(frame);
        }
    }
}
