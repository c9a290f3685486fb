package fm.liveswitch.pcm;

import fm.liveswitch.AudioConfig;
import fm.liveswitch.AudioFormat;

/**
 * 16-bit little-endian PCM, the format that AudioRecord's ENCODING_PCM_16BIT delivers.
 */
public class Format extends AudioFormat {

    /**
     * @param config - The clock rate and channel count.
     */
    public Format(AudioConfig config) {
        super(config.getClockRate(), config.getChannelCount(), true);
    }
}
