/*
 * Tests AudioRecordSource2 on Robolectric, whose ShadowAudioRecord serves every read from the
 * microphone queue that each test fills, and the AudioSource timeline rules through an anonymous
 * subclass. capture adds a listener that copies each raised frame into frames, where nextFrame
 * waits up to 5 s for it; await bridges the library's Future to a CompletableFuture and is shared
 * with AudioManagerUtilityTest. logged reads back ShadowLog entries under the library tag, and
 * ShadowRefusedAudioRecord stands in for a host that denies recording.
 */
package fm.liveswitch.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AudioEffect;
import android.util.Log;

import fm.liveswitch.AudioConfig;
import fm.liveswitch.AudioFrame;
import fm.liveswitch.AudioSource;
import fm.liveswitch.DataBuffer;
import fm.liveswitch.Future;
import fm.liveswitch.Promise;
import fm.liveswitch.pcm.Format;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AudioRecordSource2Test {

    /** A raised frame, its bytes copied, since the source reuses its buffer. */
    record Captured(long timestamp, double duration, byte[] data) {
    }

    private final Context context = RuntimeEnvironment.getApplication();
    /** What the microphone yields: one chunk a read, nothing once they are used up. */
    private final BlockingQueue<byte[]> microphone = new LinkedBlockingQueue<>();
    /**
     * Filled on the capture thread and drained by the test thread, hence a blocking, thread-safe
     * queue.
     */
    private final BlockingQueue<Captured> frames = new LinkedBlockingQueue<>();

    @Before
    public void setUp() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                try {
                    // The 5 ms poll keeps a read from holding the capture thread long while no
                    // chunk is queued; an empty queue yields 0 bytes.
                    byte[] chunk = microphone.poll(5, TimeUnit.MILLISECONDS);
                    if (chunk == null) {
                        return 0;
                    }
                    // Each chunk fills one read whole, starting at offsetInBytes, and its length
                    // is the byte count returned.
                    System.arraycopy(chunk, 0, audioData, offsetInBytes, chunk.length);
                    return chunk.length;
                } catch (InterruptedException e) {
                    return 0;
                }
            }
        });
    }

    @After
    public void tearDown() {
        // Removes the source so the next test starts from its own setUp.
        ShadowAudioRecord.clearSource();
    }

    private AudioRecordSource2 capture(AudioRecordSource2 source) {
        source.addOnRaiseFrame(frame -> {
            DataBuffer buffer = frame.getBuffer().getDataBuffer();
            // Copies only the buffer's region, from getIndex for getLength bytes, since the
            // wrapped array may be larger than the frame.
            byte[] data = Arrays.copyOfRange(buffer.getData(), buffer.getIndex(), buffer.getIndex() + buffer.getLength());
            frames.add(new Captured(frame.getTimestamp(), frame.getDuration(), data));
        });
        return source;
    }

    private Captured nextFrame() throws InterruptedException {
        Captured frame = frames.poll(5, TimeUnit.SECONDS);
        assertTrue("no frame raised", frame != null);
        return frame;
    }

    /**
     * A rejection completes the CompletableFuture exceptionally, so get throws ExecutionException;
     * no outcome within 5 s throws TimeoutException.
     */
    static <T> T await(Future<T> future) throws Exception {
        CompletableFuture<T> outcome = new CompletableFuture<>();
        future.then(outcome::complete, outcome::completeExceptionally);
        return outcome.get(5, TimeUnit.SECONDS);
    }

    /** The library's log messages of one level. */
    static List<String> logged(int level) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(fm.liveswitch.Log.TAG)) {
            // level is an android.util.Log priority such as Log.INFO or Log.ERROR, matched against
            // each entry's type.
            if (item.type == level) {
                messages.add(item.msg);
            }
        }
        return messages;
    }

    private static byte[] bytes(int length, int seed) {
        byte[] data = new byte[length];
        for (int i = 0; i < length; i++) {
            // The cast wraps past 127, so any length works; seed 1 gives 1, 2, 3 and so on, which
            // lets chunks with different seeds be told apart.
            data[i] = (byte) (seed + i);
        }
        return data;
    }

    @Test
    public void startRaisesCapturedBytesOnOneTimelineAndStopEndsCapture() throws Exception {
        AudioRecordSource2 source = capture(new AudioRecordSource2(context, new AudioConfig(48000, 1)));
        // At 48 kHz mono 16-bit PCM, 960 bytes are 480 samples, or 10 ms, and 480 bytes are 5 ms.
        microphone.add(bytes(960, 1));
        microphone.add(bytes(480, 7));

        await(source.start());
        Captured first = nextFrame();
        Captured second = nextFrame();
        assertArrayEquals(bytes(960, 1), first.data());
        assertArrayEquals(bytes(480, 7), second.data());
        assertEquals(10.0, first.duration(), 1e-9);
        assertEquals(5.0, second.duration(), 1e-9);
        // The second frame continues the timeline by the first frame's sample count: 960 / (2 × 1)
        // = 480.
        assertEquals(first.timestamp() + 480, second.timestamp());

        await(source.stop());
        // A chunk queued after stop stays unread: nothing is raised and the queue still holds it.
        microphone.add(bytes(960, 3));
        Thread.sleep(100);
        assertTrue(frames.isEmpty());
        assertEquals(1, microphone.size());
    }

    @Test
    public void communicationDeviceSwitchRestartsTheTimelineAtTheNextFrame() throws Exception {
        AudioRecordSource2 source = capture(new AudioRecordSource2(context, new AudioConfig(16000, 2)));
        // At 16 kHz stereo, each 640-byte chunk holds 640 / (2 × 2) = 160 sample frames, so the
        // second timestamp is start + 160.
        microphone.add(bytes(640, 0));
        microphone.add(bytes(640, 0));
        await(source.start());
        long start = nextFrame().timestamp();
        assertEquals(start + 160, nextFrame().timestamp());

        AudioDeviceInfo speaker = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build();
        // No AudioManagerUtility exists here, so this report matters only because the source
        // itself listens on the AudioManager.
        shadowOf(context.getSystemService(AudioManager.class)).callOnCommunicationDeviceChangedListeners(speaker);
        // The pause lets the report reach the source before the third chunk is queued, so the
        // reset applies to that frame.
        Thread.sleep(100);
        microphone.add(bytes(640, 0));
        // Without a reset this frame would sit at start + 320; the test expects the timeline to
        // begin again at start.
        assertEquals(start, nextFrame().timestamp());
        await(source.stop());
    }

    @Test
    public void timelineBeginsAtTheSystemTimestampInClockRateUnits() {
        List<Long> timestamps = new ArrayList<>();
        // 8 kHz mono; doStart and doStop return promises that never settle, since only raiseFrame
        // is exercised.
        var source = new AudioSource(new Format(new AudioConfig(8000, 1))) {
            public String getLabel() {
                return "test";
            }

            protected Future<Object> doStart() {
                return new Promise<>();
            }

            protected Future<Object> doStop() {
                return new Promise<>();
            }

            void raise(long systemTimestamp) {
                // 160 bytes of mono 16-bit PCM are 80 samples, the step between consecutive
                // timestamps.
                AudioFrame frame = new AudioFrame(10, new fm.liveswitch.AudioBuffer(DataBuffer.wrap(new byte[160], 0, 160), getOutputFormat()));
                frame.setSystemTimestamp(systemTimestamp);
                raiseFrame(frame);
            }
        };
        source.addOnRaiseFrame(frame -> timestamps.add(frame.getTimestamp()));
        // start sets the reset flag, so the first raise begins a new timeline.
        source.start();
        // 2 s in 100 ns ticks is 16000 samples at 8 kHz; the next frame continues from there.
        source.raise(20000000L);
        // No reset is pending, so this system timestamp is ignored and the timestamp is 16000 +
        // 80.
        source.raise(30000000L);
        // A reset begins anew; without a system timestamp, at 0.
        source.setForceTimestampReset(true);
        source.raise(-1);
        assertEquals(Arrays.asList(16000L, 16080L, 0L), timestamps);
    }

    @Test
    public void bufferDelayIsTheMinimumBufferInMilliseconds() {
        // Robolectric's AudioRecord asks for half the clock rate in bytes: 24000 bytes at 48 kHz.
        assertEquals(250, AudioRecordSource2.getBufferDelay(new AudioConfig(48000, 1)));
        // Stereo doubles the bytes per millisecond to 192, so the same 24000 bytes last 125 ms;
        // mono, at 96 bytes per ms, gives 250.
        assertEquals(125, AudioRecordSource2.getBufferDelay(new AudioConfig(48000, 2)));
    }

    @Test
    public void startAppliesTheAudioSourceAndTheEffects() throws Exception {
        // The host offers all three effects; the source asks for AEC and AGC only.
        for (UUID type : new UUID[] {AudioEffect.EFFECT_TYPE_AEC, AudioEffect.EFFECT_TYPE_AGC, AudioEffect.EFFECT_TYPE_NS}) {
            // Each descriptor is registered as a pre-processing effect of its type, so the host
            // offers all three.
            ShadowAudioEffect.addEffect(new AudioEffect.Descriptor(type.toString(), UUID.randomUUID().toString(), AudioEffect.EFFECT_PRE_PROCESSING, "test", "test"));
        }
        CompletableFuture<AudioRecord> recording = new CompletableFuture<>();
        // The provider hands back the AudioRecord that the source builds, so its audio source can
        // be checked.
        ShadowAudioRecord.setSourceProvider(record -> {
            recording.complete(record);
            return new ShadowAudioRecord.AudioRecordSource() {
            };
        });
        AudioRecordSource2 source = new AudioRecordSource2(context, new AudioConfig(48000, 1));
        source.setAudioSource(MediaRecorder.AudioSource.MIC);
        source.setUseAcousticEchoCanceler(true);
        // With the noise suppressor turned off, the test expects the line calling it not
        // available, even though the host offers it.
        source.setUseNoiseSuppressor(false);

        await(source.start());
        assertEquals(MediaRecorder.AudioSource.MIC, recording.get(5, TimeUnit.SECONDS).getAudioSource());
        await(source.stop());

        List<String> logged = logged(Log.INFO);
        assertTrue(logged.contains("Acoustic echo canceler is active."));
        assertTrue(logged.contains("Automatic gain control is active."));
        assertTrue(logged.contains("Noise suppressor is not available."));
    }

    @Test
    @SuppressWarnings("deprecation")
    public void deprecatedConstructorStillCaptures() throws Exception {
        // The deprecated constructor takes no Context; 96 bytes are 1 ms at 48 kHz mono.
        AudioRecordSource2 source = capture(new AudioRecordSource2(new AudioConfig(48000, 1)));
        microphone.add(bytes(96, 5));
        await(source.start());
        assertArrayEquals(bytes(96, 5), nextFrame().data());
        await(source.stop());
    }

    /** An AudioRecord that the host refuses, as it does without the record permission. */
    @Implements(AudioRecord.class)
    public static class ShadowRefusedAudioRecord {
        @Implementation
        protected static int native_get_min_buff_size(int sampleRateInHz, int channelCount, int audioFormat) {
            // A fixed minimum buffer of 3840 bytes, so that the failure comes from the constructor
            // below and not from the size query.
            return 3840;
        }

        @Implementation
        protected void __constructor__(int audioSource, int sampleRateInHz, int channelConfig, int audioFormat, int bufferSizeInBytes) {
            throw new SecurityException("Permission denied: RECORD_AUDIO");
        }
    }

    @Test
    @Config(shadows = ShadowRefusedAudioRecord.class)
    public void startWithoutPermissionLogsTheErrorAndRaisesNoFrame() throws Exception {
        AudioRecordSource2 source = capture(new AudioRecordSource2(context, new AudioConfig(48000, 1)));
        microphone.add(bytes(96, 5));

        // start still resolves, with null, rather than rejecting; the failure shows only as the
        // single error line.
        assertNull(await(source.start()));
        Thread.sleep(100);
        // No frame arrives from the queued chunk within 100 ms.
        assertTrue(frames.isEmpty());
        assertEquals(Arrays.asList("Could not create Record Source: missing permission."), logged(Log.ERROR));
        // stop settles even though capture never began.
        await(source.stop());
    }
}
