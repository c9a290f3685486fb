package fm.liveswitch.android;

import android.content.Context;

import fm.liveswitch.AudioBuffer;
import fm.liveswitch.AudioConfig;
import fm.liveswitch.AudioFrame;
import fm.liveswitch.AudioSource;
import fm.liveswitch.DataBuffer;
import fm.liveswitch.Future;
import fm.liveswitch.Log;
import fm.liveswitch.ManagedThread;
import fm.liveswitch.Promise;
import fm.liveswitch.pcm.Format;
import fm.media.NativeAudioRecordEvent;
import fm.media.NativeAudioRecordSource2;

/**
 * Represents a source that provides audio data from a microphone on an Android device.
 */
public class AudioRecordSource2 extends AudioSource {

    /**
     * Performs the actual capture. This class turns its callbacks into AudioFrames and maps start
     * and stop onto the AudioSource lifecycle.
     */
    private final NativeAudioRecordSource2 nativeSource;

    /*
     * Initializes a new instance of an AudioRecordSource2 class with the supplied audio configuration.
     *
     * @param config - The AudioConfig audio configuration.
     */
    @Deprecated
    public AudioRecordSource2(AudioConfig config) {
        // Delegates with a null context. The warning can only be logged afterwards, because
        // this(...) must be the first statement.
        this(null, config);
        Log.warn("Please migrate to the new AudioRecordSource2(Context context, AudioConfig config) constructor to minimise lipsync issues.");
    }

    /*
     * Initializes a new instance of an AudioRecordSource2 class with a context and audio configuration.
     *
     * @param context - The context of the application or activity.
     * @param config - The AudioConfig audio configuration.
     */
    public AudioRecordSource2(Context context, AudioConfig config) {

        // The output format is built from config here. Every captured buffer is later tagged with
        // this same format.
        super(new Format(config));

        // Receives captured PCM and log messages from the native source and turns each captured
        // buffer into one raised AudioFrame.
        NativeAudioRecordEvent delegate = new NativeAudioRecordEvent() {
            public void onBufferCaptured(byte[] buffer, int length, long timestamp) {
                // Only the first length bytes of buffer belong to this capture.
                DataBuffer dataBuffer = DataBuffer.wrap(buffer, 0, length);
                // The byte order must match the output format, or downstream consumers would read
                // the samples with the wrong endianness.
                dataBuffer.setLittleEndian(getOutputFormat().getLittleEndian());
                AudioBuffer audioBuffer = new AudioBuffer(dataBuffer, getOutputFormat());
                // The duration is derived from the wrapped byte length, not from the native
                // buffer's full size.
                AudioFrame audioFrame = new AudioFrame(calculateDuration(dataBuffer.getLength()), audioBuffer);
                // Carries the capture timestamp supplied by the native source alongside the frame.
                audioFrame.setSystemTimestamp(timestamp);

                raiseFrame(audioFrame);
            }

            public void onDebugMessageLogged(String debugMessage) {
                Log.debug(debugMessage);
            }

            public void onDebugMessageLogged(String debugMessage, Exception exception) {
                Log.debug(debugMessage, exception);
            }

            public void onInfoMessageLogged(String infoMessage) {
                Log.info(infoMessage);
            }

            public void onWarnMessageLogged(String warningMessage) {
                Log.warn(warningMessage);
            }

            public void onErrorMessageLogged(String errorMessage) {
                Log.error(errorMessage);
            }

            public void onErrorMessageLogged(String errorMessage, Exception exception) {
                Log.error(errorMessage, exception);
            }

            public void onFatalMessageLogged(String fatalMessage) {
                Log.fatal(fatalMessage);
            }

            public void onCommunicationDeviceSwitch() {
                // After the communication device switches, the source is told to reset its
                // timestamps instead of continuing the previous device's timeline.
                setForceTimestampReset(true);
            }

            public void onReceive() {

            }
        };

        // Clock rate and channel count come from config. The context is null when the deprecated
        // constructor is used.
        this.nativeSource = new NativeAudioRecordSource2(config.getClockRate(), config.getChannelCount(), delegate, context);
    }

    /**
     * Returns the buffer delay from the audio configuration.
     *
     * @param config - The AudioConfig audio configuration.
     */
    public static int getBufferDelay(AudioConfig config) {
        // Static, and depends only on the clock rate and channel count, so it can be queried
        // before any instance exists.
        return NativeAudioRecordSource2.getBufferDelay(config.getClockRate(), config.getChannelCount());
    }

    /**
     * Gets whether or not the AudioRecord loop should use the AcousticEchoCanceler.
     */
    public boolean getUseAcousticEchoCanceler() {
        return nativeSource.getUseAcousticEchoCanceler();
    }

    /**
     * Sets whether or not the AudioRecord loop should use the AcousticEchoCanceler.
     */
    public void setUseAcousticEchoCanceler(boolean useAcousticEchoCanceler) {
        nativeSource.setUseAcousticEchoCanceler(useAcousticEchoCanceler);
    }

    /**
     * Gets whether or not the AudioRecord loop should use the AutomaticGainControl.
     */
    public boolean getUseAutomaticGainControl() {
        return nativeSource.getUseAutomaticGainControl();
    }

    /**
     * Sets whether or not the AudioRecord loop should use the AutomaticGainControl.
     */
    public void setUseAutomaticGainControl(boolean useAutomaticGainControl) {
        nativeSource.setUseAutomaticGainControl(useAutomaticGainControl);
    }

    /**
     * Gets whether or not the AudioRecord loop should use the NoiseSuppressor.
     */
    public boolean getUseNoiseSuppressor() {
        return nativeSource.getUseNoiseSuppressor();
    }

    /**
     * Sets whether or not the AudioRecord loop should use the NoiseSuppressor.
     */
    public void setUseNoiseSuppressor(boolean useNoiseSuppressor) {
        nativeSource.setUseNoiseSuppressor(useNoiseSuppressor);
    }

    /**
     * Gets the underlying AudioSource to set the AudioRecord source with.
     */
    public int getAudioSource() {
        return nativeSource.getAudioSource();
    }

    /**
     * Sets the underlying AudioSource to set the AudioRecord source with.
     */
    public void setAudioSource(int audioSource) {
        nativeSource.setAudioSource(audioSource);
    }

    protected Future<Object> doStart() {
        Promise<Object> promise = new Promise<Object>();

        // Start runs on a ManagedThread, so the caller gets the promise before capture has begun.
        // Exceptions from start reject the promise instead of propagating to the caller.
        ManagedThread.dispatch(() -> {
            try {
                nativeSource.start();
                promise.resolve(null);
            } catch (Exception ex) {
                promise.reject(ex);
            }
        });

        return promise;
    }

    protected Future<Object> doStop() {
        Promise<Object> promise = new Promise<Object>();

        // Stop runs on a ManagedThread, so the caller gets the promise before capture has stopped.
        // Exceptions from stop reject the promise instead of propagating to the caller.
        ManagedThread.dispatch(() -> {
            try {
                nativeSource.stop();
                promise.resolve(null);
            } catch (Exception ex) {
                promise.reject(ex);
            }
        });

        return promise;
    }

    public String getLabel() {
        return "AudioRecordSource2";
    }
}
