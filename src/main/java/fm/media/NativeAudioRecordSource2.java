package fm.media;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTimestamp;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Audio capture source built on the host OS's native AudioRecord, with optional
 * use of the OS's acoustic echo canceler, automatic gain control and noise suppressor.
 */
public class NativeAudioRecordSource2 {
    private final int clockRate;
    private final int channelCount;
    private final NativeAudioRecordEvent delegate;
    private int audioSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
    private boolean useAcousticEchoCanceler;
    private boolean useAutomaticGainControl = true;
    private boolean useNoiseSuppressor = true;
    private AudioRecord audioRecord;
    /** The effects that start attached to audioRecord; stop releases them. */
    private final List<AudioEffect> effects = new ArrayList<AudioEffect>();
    private int bufferLength;
    private volatile boolean isCapturing;
    private volatile boolean isStopped = true;

    private AudioManager manager = null;
    private AudioManager.OnCommunicationDeviceChangedListener listener;
    /** Runs listener while it is registered, from start to stop; null otherwise. */
    private ExecutorService listenerExecutor;
    /**
     * The delegate is required, and a null delegate throws. A null context is accepted but skips
     * the device-change listener.
     */
    public NativeAudioRecordSource2(int clockRate, int channelCount, NativeAudioRecordEvent delegate, Context context) {
        this.clockRate = clockRate;
        this.channelCount = channelCount;

        if (delegate == null) {
            throw new RuntimeException("CaptureEvent cannot be null.");
        }
        this.delegate = delegate;

        if (context == null) {
            this.delegate.onWarnMessageLogged("Deprecated version of AudioRecordSource2 constructor in use. Lipsync issues may occur. Use the constructor containing Context parameter.");
        } else {
            manager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
            // The communication-device listener API exists only from API level 31, and without it
            // no switch notifications are delivered.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // start registers it and stop removes it.
                listener = device -> {
                    this.delegate.onCommunicationDeviceSwitch();
                };
            }
        }
    }

    /**
     * Returns the minimum capture buffer length expressed in milliseconds of 16-bit PCM.
     */
    public static int getBufferDelay(int clockRate, int channelCount) {
        int channelConfig = AudioFormat.CHANNEL_IN_STEREO;

        if (channelCount == 1) {
            channelConfig = AudioFormat.CHANNEL_IN_MONO;
        }

        int minBufferSize = AudioRecord.getMinBufferSize(clockRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
        // Integer division truncates, e.g. 44100 Hz mono gives 88200 / 1000 = 88 bytes per ms, so
        // the delay is rounded. Below 500 samples per second in total, this is 0 and the division
        // on return throws ArithmeticException.
        int bytesPerMilli = ((clockRate * channelCount * 2) / 1000);  // (bytes/sec * (1 per 2 bytes) / (1000 milli/sec)) = bytes/mill

        // For example, a 3840-byte minimum at 48000 Hz mono (96 bytes per ms) gives 40 ms. A
        // negative error code from getMinBufferSize yields a non-positive delay.
        return minBufferSize / bytesPerMilli; //return n milli
    }

    /**
     * Gets the use acoustic echo canceler flag.  If set, will attempt to
     * use the host OS's Acoustic Echo Canceler (AEC) module when initializing
     * the recording source.
     * @return The use acoustic echo canceler flag value.
     */
    public boolean getUseAcousticEchoCanceler() {
        return this.useAcousticEchoCanceler;
    }

    /**
     * Sets the use acoustic echo canceler flag.  If set, will attempt to
     * use the host OS's Acoustic Echo Canceler (AEC) module when initializing
     * the recording source.
     * @param useAcousticEchoCanceler The use acoustic echo canceler flag value.
     */
    public void setUseAcousticEchoCanceler(boolean useAcousticEchoCanceler) {
        this.useAcousticEchoCanceler = useAcousticEchoCanceler;
    }

    /**
     * Gets the use automatic gain control flag.  If set, will attempt to
     * use the host OS's Automatic Gain Control (AGC) module when initializing
     * the recording source.
     * @return The use automatic gain control flag value.
     */
    public boolean getUseAutomaticGainControl() {
        return this.useAutomaticGainControl;
    }

    /**
     * Sets the use automatic gain control flag.  If set, will attempt to
     * use the host OS's Automatic Gain Control (AGC) module when initializing
     * the recording source.
     * @param useAutomaticGainControl The use automatic gain control flag value.
     */
    public void setUseAutomaticGainControl(boolean useAutomaticGainControl) {
        this.useAutomaticGainControl = useAutomaticGainControl;
    }

    /**
     * Gets the use noise suppressor flag.  If set, will attempt to
     * use the host OS's Noise Suppressor (NS) module when initializing
     * the recording source.
     * @return The use noise suppressor flag value.
     */
    public boolean getUseNoiseSuppressor() {
        return this.useNoiseSuppressor;
    }

    /**
     * Sets the use noise suppressor flag.  If set, will attempt to
     * use the host OS's Noise Suppressor (NS) module when initializing
     * the recording source.
     * @param useNoiseSuppressor The use noise suppressor flag value.
     */
    public void setUseNoiseSuppressor(boolean useNoiseSuppressor) {
        this.useNoiseSuppressor = useNoiseSuppressor;
    }

    /**
     * Gets the set audio source.  This value indicates the audio input source type
     * the OS will use to capture audio from (Default: VOICE_COMMUNICATION).
     * @return The audio source value (use values from MediaRecorder.AudioSource).
     */
    public int getAudioSource() { return this.audioSource; }

    /**
     * Sets the audio source.  This value indicates the audio input source type
     * the OS will use to capture audio from (use values from MediaRecorder.AudioSource).
     * @param audioSource Audio source type for the OS to capture audio from.
     */
    public void setAudioSource(int audioSource) { this.audioSource = audioSource; }

    /**
     * Runs on the thread created by start() and loops until stop() clears isCapturing.
     */
    private void captureLoop(){
        // Check the thread priority for audio capture:
        int priority = android.os.Process.getThreadPriority(android.os.Process.myTid());
        if (priority != android.os.Process.THREAD_PRIORITY_URGENT_AUDIO) {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        }

        // One array is reused for every read, so onBufferCaptured receives the same instance each
        // time and must consume or copy the first bytesRead bytes before returning.
        byte[] buffer = new byte[bufferLength];

        while (isCapturing){
            // Stays -1 when no timestamp could be obtained. The timestamp is taken before the
            // read, so it describes the stream at that moment, not the end of the returned bytes.
            long timestamp = -1;

            AudioTimestamp ts = new AudioTimestamp();

            // Timestamps use the monotonic clock base.
            if (audioRecord.getTimestamp(ts, AudioTimestamp.TIMEBASE_MONOTONIC) == AudioRecord.SUCCESS) {
                // Converted to 100-nanosecond ticks.
                timestamp = ts.nanoTime / 100;
            }

            //bytesRead will either be an error value OR be <= to the requested buffer length
            int bytesRead = audioRecord.read(buffer, 0, buffer.length);

            // A read returning zero or a negative error code is skipped and the loop simply tries
            // again.
            if (bytesRead > 0){
                //only return buffer in memory if we actually have bytes in it.
                this.delegate.onBufferCaptured(buffer, bytesRead, timestamp);
            }
        }

        // Set only after the loop exits; stop() polls this flag to know the capture thread no
        // longer touches audioRecord.
        isStopped = true;
    }

    /**
     * Starts the native audio capture service.
     * @throws Exception If audio record (capture) could not be started.
     */
    public void start() throws Exception {
        int channelConfig = (this.channelCount == 1)
                ? AudioFormat.CHANNEL_IN_MONO
                : AudioFormat.CHANNEL_IN_STEREO;

        // The minimum size is used both as the AudioRecord buffer size and as the size of each
        // read in captureLoop.
        int min = AudioRecord.getMinBufferSize(clockRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);

        if (min <= 0) {
            // Record throws exception if we don't check
            throw new Exception("Audio capture min buffer size must be greater than 0.");
        }

        // Sane amount of buffering here:
        this.bufferLength = min;

        try {
            this.audioRecord = new AudioRecord(
                    getAudioSource(),
                    clockRate,
                    channelConfig,
                    AudioFormat.ENCODING_PCM_16BIT,
                    this.bufferLength);
        } catch (SecurityException ex) {
            // We've lost record permissions.
            this.delegate.onErrorMessageLogged("Could not create Record Source: missing permission.");
            // Returns normally without capturing. isStopped is still true, so a later stop() does
            // not wait.
            return;
        }
        if (this.audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            this.audioRecord.release();
            throw new Exception("Could not start audio capture using specified configuration.");
        }

        // The effects attach by audio session id, so they must follow the AudioRecord creation and
        // precede startRecording. Each effect has its own try so one failure does not prevent the
        // others.
        try {
            if (getUseAcousticEchoCanceler() && AcousticEchoCanceler.isAvailable()) {
                AcousticEchoCanceler aec = AcousticEchoCanceler.create(this.audioRecord.getAudioSessionId());

                if (aec != null) {
                    effects.add(aec);
                    if (!aec.getEnabled()) {
                        aec.setEnabled(true);
                    }

                    // Re-read after setEnabled, since enabling can be refused without throwing.
                    if (aec.getEnabled()) {
                        this.delegate.onInfoMessageLogged("Acoustic echo canceler is active.");
                    } else {
                        this.delegate.onWarnMessageLogged("Acoustic echo canceler was created, but could not be enabled.");
                    }
                } else {
                    this.delegate.onWarnMessageLogged("Acoustic echo canceler is available, but could not be created.");
                }
            } else {
                this.delegate.onInfoMessageLogged("Acoustic echo canceler is not available.");
            }
        } catch (Exception ex) {
            this.delegate.onErrorMessageLogged(String.format(
                    Locale.getDefault(),
                    "Acoustic echo canceler could not be enabled. %s",
                    ex.getMessage()));
        }

        try {
            if (getUseAutomaticGainControl() && AutomaticGainControl.isAvailable()) {
                AutomaticGainControl agc = AutomaticGainControl.create(this.audioRecord.getAudioSessionId());

                if (agc != null) {
                    effects.add(agc);
                    if (!agc.getEnabled()) {
                        agc.setEnabled(true);
                    }

                    if (agc.getEnabled()) {
                        this.delegate.onInfoMessageLogged("Automatic gain control is active.");
                    } else {
                        this.delegate.onWarnMessageLogged("Automatic gain control was created, but could not be enabled.");
                    }
                } else {
                    this.delegate.onWarnMessageLogged("Automatic gain control is available, but could not be created.");
                }
            } else {
                this.delegate.onInfoMessageLogged("Automatic gain control is not available.");
            }
        } catch (Exception ex) {
            this.delegate.onErrorMessageLogged(String.format(
                    Locale.getDefault(),
                    "Automatic gain control could not be enabled. %s",
                    ex.getMessage()));
        }

        try {
            if (getUseNoiseSuppressor() && NoiseSuppressor.isAvailable()) {
                NoiseSuppressor ns = NoiseSuppressor.create(this.audioRecord.getAudioSessionId());

                if (ns != null) {
                    effects.add(ns);
                    if (!ns.getEnabled()) {
                        ns.setEnabled(true);
                    }

                    if (ns.getEnabled()) {
                        this.delegate.onInfoMessageLogged("Noise suppressor is active.");
                    } else {
                        this.delegate.onWarnMessageLogged("Noise suppressor was created, but could not be enabled.");
                    }
                } else {
                    this.delegate.onWarnMessageLogged("Noise suppressor is available, but could not be created.");
                }
            } else {
                this.delegate.onInfoMessageLogged("Noise suppressor is not available.");
            }
        } catch (Exception ex) {
            this.delegate.onErrorMessageLogged(String.format(
                    Locale.getDefault(),
                    "Noise suppressor could not be enabled. %s",
                    ex.getMessage()));
        }

        this.audioRecord.startRecording();

        // The callback runs on its own single-thread executor, so
        // onCommunicationDeviceSwitch is never called on the capture thread.
        if (listener != null && listenerExecutor == null) {
            listenerExecutor = Executors.newFixedThreadPool(1);
            manager.addOnCommunicationDeviceChangedListener(listenerExecutor, listener);
        }

        // Both flags must be set before the thread starts: the loop would otherwise exit at once,
        // and stop() would not wait for it.
        isCapturing = true;
        isStopped = false;

        // start thread of receiving data:
        Thread captureThread = new Thread(this::captureLoop);
        captureThread.start();
    }

    /**
     * Stops the native audio capture service.
     */
    public void stop() throws Exception {
        isCapturing = false;

        // Busy-waits in 10 ms steps until captureLoop has left its read loop, so the AudioRecord
        // is never stopped or released while a read is still using it.
        while (!isStopped) {
            Thread.sleep(10);
        }

        if (this.audioRecord != null){
            this.audioRecord.stop();
            this.audioRecord.release();
            this.audioRecord = null;
        }
        for (AudioEffect effect : effects) {
            effect.release();
        }
        effects.clear();

        // Only a listener that start registered is removed, so a second stop does not throw.
        if (listenerExecutor != null) {
            manager.removeOnCommunicationDeviceChangedListener(listener);
            listenerExecutor.shutdown();
            listenerExecutor = null;
        }
    }

    public String getLabel() {
        return "NativeAudioRecordSource2";
    }
}
