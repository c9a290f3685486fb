package fm.liveswitch.android.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import fm.liveswitch.AudioConfig;
import fm.liveswitch.android.AudioDevicePreferenceProfile;
import fm.liveswitch.android.AudioManagerUtility;
import fm.liveswitch.android.AudioRecordSource2;

import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Uses the library as an app does: routes call audio, then captures the microphone.
 * Android is the host, and Robolectric stands in for it here. This class plays the host's part
 * and no more: its devices, its reports of device changes and a 440 Hz tone from the microphone.
 * Not a test: run it with mvn -B -Pexample test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AudioExample {

    /** A device with its own id, as the host gives them. */
    private static AudioDeviceInfo device(int type, int id) {
        AudioDeviceInfo device = AudioDeviceInfoBuilder.newBuilder().setType(type).build();
        Object port = ReflectionHelpers.getField(device, "mPort");
        ReflectionHelpers.setField(ReflectionHelpers.getField(port, "mHandle"), "mId", id);
        return device;
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        Context context = RuntimeEnvironment.getApplication();
        AudioManager manager = context.getSystemService(AudioManager.class);
        ShadowAudioManager host = shadowOf(manager);
        host.setAvailableCommunicationDevices(Arrays.asList(
                device(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, 1),
                device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, 2)));

        // The app's part: a session that prefers the earpiece, and a listener for the chosen device.
        AudioManagerUtility audio = new AudioManagerUtility(context, AudioDevicePreferenceProfile.AUDIO_ONLY_CONFERENCE);
        CompletableFuture<AudioDeviceInfo> chosen = new CompletableFuture<>();
        audio.addOnDeviceChanged(chosen::complete);
        audio.startSession();
        host.callOnCommunicationDeviceChangedListeners(manager.getCommunicationDevice());
        for (AudioDeviceInfo device : audio.enumerateDevices()) {
            System.out.println("Device: " + audio.serializeDevice(device));
        }
        System.out.println("Chosen: " + audio.serializeDevice(chosen.get(5, TimeUnit.SECONDS)));

        CompletableFuture<AudioDeviceInfo> switched = new CompletableFuture<>();
        audio.setSpeakerOn().then(switched::complete, switched::completeExceptionally);
        host.callOnCommunicationDeviceChangedListeners(manager.getCommunicationDevice());
        System.out.println("Switched to: " + audio.serializeDevice(switched.get(5, TimeUnit.SECONDS)));

        // The microphone: 10 ms of a 440 Hz tone at 48 kHz mono a read, in real time.
        long[] sample = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                for (int i = 0; i < 480; i++, sample[0]++) {
                    short value = (short) (8000 * Math.sin(2 * Math.PI * 440 * sample[0] / 48000));
                    audioData[offsetInBytes + 2 * i] = (byte) value;
                    audioData[offsetInBytes + 2 * i + 1] = (byte) (value >> 8);
                }
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    return 0;
                }
                return 960;
            }
        });

        AudioRecordSource2 source = new AudioRecordSource2(context, new AudioConfig(48000, 1));
        AtomicLong frames = new AtomicLong();
        AtomicLong bytes = new AtomicLong();
        source.addOnRaiseFrame(frame -> {
            frames.incrementAndGet();
            bytes.addAndGet(frame.getBuffer().getDataBuffer().getLength());
        });
        source.start();
        Thread.sleep(500);
        CompletableFuture<Object> stopped = new CompletableFuture<>();
        source.stop().then(stopped::complete, stopped::completeExceptionally);
        stopped.get(5, TimeUnit.SECONDS);
        System.out.println("Captured " + frames.get() + " frames, " + bytes.get() + " bytes");

        audio.endSession();
    }
}
