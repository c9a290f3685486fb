/*
 * Drives AudioManagerUtility against Robolectric's ShadowAudioManager, which plays the host: each
 * test sets the devices the host offers, starts a session, then reads back through manager what
 * the utility chose or switched to. The Promise that each set call returns is checked with
 * AudioRecordSource2Test.await, which fails after 5 s, and reportChange stands in for Android's
 * report that the communication device changed. The two legacy tests lower Build.VERSION.SDK_INT
 * to 30 before building the utility; there, routing shows in the speakerphone, wired and SCO flags
 * and in a 400 ms plug delay rather than in a communication device.
 */
package fm.liveswitch.android;

import static fm.liveswitch.android.AudioRecordSource2Test.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Looper;

import fm.liveswitch.IAction1;
import fm.liveswitch.Promise;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AudioManagerUtilityTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final AudioManager manager = context.getSystemService(AudioManager.class);
    /**
     * host is the shadow of the same AudioManager the tests read from, so devices set on it and
     * reports fired through it reach the utility built from this context.
     */
    private final ShadowAudioManager host = shadowOf(manager);

    /**
     * Ids 1 to 4 keep the four devices apart in serializeDevice output and in
     * setAudioCommunicationDeviceId; the legacy test adds a microphone with id 10.
     */
    private final AudioDeviceInfo earpiece = device(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, 1);
    private final AudioDeviceInfo speaker = device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, 2);
    private final AudioDeviceInfo wired = device(AudioDeviceInfo.TYPE_WIRED_HEADSET, 3);
    private final AudioDeviceInfo bluetooth = device(AudioDeviceInfo.TYPE_BLUETOOTH_SCO, 4);

    /** A device with its own id; Robolectric's builder gives every device id 0. */
    static AudioDeviceInfo device(int type, int id) {
        AudioDeviceInfo device = AudioDeviceInfoBuilder.newBuilder().setType(type).build();
        // The id is written on the handle of the device's port, and it is this value that getId
        // and the "id:" part of serializeDevice show below.
        Object port = ReflectionHelpers.getField(device, "mPort");
        ReflectionHelpers.setField(ReflectionHelpers.getField(port, "mHandle"), "mId", id);
        return device;
    }

    /** Reports the communication device that the library set, as Android does. */
    private void reportChange() {
        // manager.getCommunicationDevice() returns whatever the utility last set, so the report
        // names that device; the set calls' promises are awaited only after such a report.
        host.callOnCommunicationDeviceChangedListeners(manager.getCommunicationDevice());
    }

    private static void assertRejects(Promise<AudioDeviceInfo> promise) throws Exception {
        // await turns a rejection into ExecutionException; a promise that never settles ends in
        // TimeoutException instead, which fails this assertion too.
        assertThrows(ExecutionException.class, () -> await(promise));
    }

    private static void setSdk(int sdk) {
        // Rewrites the static SDK_INT by reflection; the legacy tests call it before constructing
        // the utility, so the utility runs as on API 30.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    @Test
    public void startSessionPicksThePreferredDeviceOfTheProfile() {
        AudioManagerUtility audioOnly = new AudioManagerUtility(context, AudioDevicePreferenceProfile.AUDIO_ONLY_CONFERENCE);
        // The speaker is listed first, yet the audio-only profile picks the earpiece, so the
        // profile's order, not the host's list order, decides.
        host.setAvailableCommunicationDevices(Arrays.asList(speaker, earpiece));
        audioOnly.startSession();
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, manager.getMode());
        assertSame(earpiece, manager.getCommunicationDevice());
        audioOnly.endSession();

        // A second utility on the same manager, after the first ended its session; the same two
        // devices are on offer, and the audio-video profile puts the speaker above the earpiece.
        AudioManagerUtility audioVideo = new AudioManagerUtility(context, AudioDevicePreferenceProfile.AUDIO_VIDEO_CONFERENCE);
        audioVideo.startSession();
        assertSame(speaker, manager.getCommunicationDevice());

        // A device that comes later is applied by the same order: wired, then Bluetooth above it.
        host.addAvailableCommunicationDevice(wired, true);
        // Passing true lets the utility hear the added device, and it applies the profile order at
        // once: wired beats the speaker here.
        assertSame(wired, manager.getCommunicationDevice());
        host.addAvailableCommunicationDevice(bluetooth, true);
        assertSame(bluetooth, manager.getCommunicationDevice());
        // Android drops a device that goes away; the order then picks the best one left.
        manager.clearCommunicationDevice();
        host.removeAvailableCommunicationDevice(bluetooth, true);
        // With Bluetooth gone, wired is the best device left, above the speaker and the earpiece.
        assertSame(wired, manager.getCommunicationDevice());
        audioVideo.endSession();
    }

    @Test
    public void setDeviceTypeResolvesOnceTheChangeIsReportedAndRejectsWithoutSuchDevice() throws Exception {
        host.setAvailableCommunicationDevices(Arrays.asList(earpiece, speaker, bluetooth));
        AudioManagerUtility utility = new AudioManagerUtility(context, AudioDevicePreferenceProfile.AUDIO_ONLY_CONFERENCE);
        utility.startSession();
        // Bluetooth is first in both profiles, so the session starts on it even in audio-only
        // mode, where the earpiece would otherwise win.
        assertSame(bluetooth, manager.getCommunicationDevice());

        Promise<AudioDeviceInfo> speakerOn = utility.setSpeakerOn();
        // The device switches at once; the promise is awaited only after reportChange fires the
        // host's listener.
        assertSame(speaker, manager.getCommunicationDevice());
        reportChange();
        assertSame(speaker, await(speakerOn));

        Promise<AudioDeviceInfo> earpieceOn = utility.setEarpieceOn();
        reportChange();
        assertSame(earpiece, await(earpieceOn));

        // Requests that overlap each settle, with the device the change ends on; one that fails
        // in between drops neither.
        Promise<AudioDeviceInfo> speakerFirst = utility.setSpeakerOn();
        // No wired headset is on offer, so this request rejects at once while speakerFirst is
        // still pending.
        assertRejects(utility.setWiredHeadsetOn());
        Promise<AudioDeviceInfo> bluetoothOn = utility.setBluetoothOn();
        // One report settles both pending requests with the device the change ends on:
        // speakerFirst resolves with bluetooth, not the speaker it asked for.
        reportChange();
        assertSame(bluetooth, await(bluetoothOn));
        assertSame(bluetooth, await(speakerFirst));

        // The current device needs no change, so no report comes and none is awaited.
        assertSame(bluetooth, await(utility.setBluetoothOn()));
        // A rejected request leaves the current device as it was, as the next line checks.
        assertRejects(utility.setWiredHeadsetOn());
        assertSame(bluetooth, manager.getCommunicationDevice());
        utility.endSession();
    }

    @Test
    public void setDeviceIdResolvesWithThatDeviceAndRejectsAnIdNotAvailable() throws Exception {
        host.setAvailableCommunicationDevices(Arrays.asList(earpiece, speaker));
        AudioManagerUtility utility = new AudioManagerUtility(context, AudioDevicePreferenceProfile.AUDIO_ONLY_CONFERENCE);
        utility.startSession();

        // speaker.getId() is 2, one of the two ids on offer; 99 matches none, so that request
        // rejects before any report while the first stays pending.
        Promise<AudioDeviceInfo> promise = utility.setAudioCommunicationDeviceId(speaker.getId());
        assertRejects(utility.setAudioCommunicationDeviceId(99));
        reportChange();
        assertSame(speaker, await(promise));
        assertSame(speaker, manager.getCommunicationDevice());
        utility.endSession();
    }

    @Test
    public void enumeratesAndDescribesTheDevices() {
        host.setAvailableCommunicationDevices(Arrays.asList(earpiece, bluetooth));
        AudioManagerUtility utility = new AudioManagerUtility(context, AudioDevicePreferenceProfile.AUDIO_ONLY_CONFERENCE);

        // Without a session, enumerateDevices returns the host's communication devices in the
        // host's order.
        assertArrayEquals(new AudioDeviceInfo[] {earpiece, bluetooth}, utility.enumerateDevices());
        // Each description is a label, the AudioDeviceInfo type constant, the make (robolectric
        // for built devices) and the id: 7 is TYPE_BLUETOOTH_SCO, 1 is TYPE_BUILTIN_EARPIECE, and
        // 9, TYPE_HDMI, falls under "Other".
        assertEquals("Bluetooth Device, type: 7, make: robolectric, id: 4", utility.serializeDevice(bluetooth));
        assertEquals("Builtin earpiece, type: 1, make: robolectric, id: 1", utility.serializeDevice(earpiece));
        assertEquals("Other, type: 9, make: robolectric, id: 5", utility.serializeDevice(device(AudioDeviceInfo.TYPE_HDMI, 5)));
    }

    @Test
    public void deviceListenersHearAddsRemovesAndChangesUntilRemoved() throws Exception {
        host.setAvailableCommunicationDevices(Arrays.asList(earpiece));
        // The listeners are added before startSession; the assertions below show they hear host
        // events once the session runs.
        AudioManagerUtility utility = new AudioManagerUtility(context, AudioDevicePreferenceProfile.AUDIO_ONLY_CONFERENCE);
        List<String> heard = new CopyOnWriteArrayList<>();
        IAction1<AudioDeviceInfo> added = device -> heard.add("added " + device.getId());
        IAction1<AudioDeviceInfo> removed = device -> heard.add("removed " + device.getId());
        IAction1<AudioDeviceInfo> changed = device -> heard.add("changed " + device.getId());
        utility.addOnDeviceAdded(added);
        utility.addOnDeviceRemoved(removed);
        utility.addOnDeviceChanged(changed);
        utility.startSession();

        // The shadow reports the speaker's add and remove with true, then fires a change naming
        // the earpiece, so the listeners should see ids 2, 2 and 1 in that order.
        host.addAvailableCommunicationDevice(speaker, true);
        host.removeAvailableCommunicationDevice(speaker, true);
        host.callOnCommunicationDeviceChangedListeners(earpiece);
        // Changes are reported on the listener's own thread.
        for (int i = 0; i < 500 && heard.size() < 3; i++) {
            // Polls for up to 5 s, 500 rounds of 10 ms, and stops early once all three events are
            // heard.
            Thread.sleep(10);
        }
        assertEquals(Arrays.asList("added 2", "removed 2", "changed 1"), heard);

        // Each listener is removed by the same instance it was added with; repeating the three
        // host events then leaves the count at 3 after 100 ms.
        utility.removeOnDeviceAdded(added);
        utility.removeOnDeviceRemoved(removed);
        utility.removeOnDeviceChanged(changed);
        host.addAvailableCommunicationDevice(speaker, true);
        host.removeAvailableCommunicationDevice(speaker, true);
        host.callOnCommunicationDeviceChangedListeners(earpiece);
        Thread.sleep(100);
        assertEquals(3, heard.size());
        utility.endSession();
    }

    @Test
    public void endSessionRestoresTheModeClearsTheDeviceAndReleasesTheHooks() throws Exception {
        // A mode other than MODE_NORMAL before the session shows that endSession puts back the
        // mode it found rather than a fixed one.
        manager.setMode(AudioManager.MODE_RINGTONE);
        host.setAvailableCommunicationDevices(Arrays.asList(earpiece, speaker));
        AudioManagerUtility utility = new AudioManagerUtility(context, AudioDevicePreferenceProfile.AUDIO_ONLY_CONFERENCE);
        List<AudioDeviceInfo> heard = new CopyOnWriteArrayList<>();
        utility.addOnDeviceAdded(heard::add);
        utility.addOnDeviceChanged(heard::add);
        utility.startSession();
        assertSame(earpiece, manager.getCommunicationDevice());

        utility.endSession();
        assertEquals(AudioManager.MODE_RINGTONE, manager.getMode());
        // endSession clears the communication device it set, so the manager reports none.
        assertNull(manager.getCommunicationDevice());
        // After endSession, the host's add and change events reach neither listener and set no
        // device.
        host.addAvailableCommunicationDevice(wired, true);
        host.callOnCommunicationDeviceChangedListeners(wired);
        Thread.sleep(100);
        assertTrue(heard.isEmpty());
        assertNull(manager.getCommunicationDevice());
    }

    @Test
    public void legacyRoutingSwitchesTheSpeakerphoneWiredAndScoFlags() throws Exception {
        setSdk(30);
        // The speakerphone is on before the session, so the final checks can see endSession put it
        // back.
        manager.setSpeakerphoneOn(true);
        host.setInputDevices(Arrays.asList(device(AudioDeviceInfo.TYPE_BUILTIN_MIC, 10)));
        host.setOutputDevices(Arrays.asList(earpiece, speaker, wired));
        AudioManagerUtility utility = new AudioManagerUtility(context, AudioDevicePreferenceProfile.AUDIO_VIDEO_CONFERENCE);
        // Legacy enumeration counts both input and output devices: one microphone plus three
        // outputs gives 4.
        assertEquals(4, utility.enumerateDevices().length);

        // The audio-video profile ranks a wired headset above the speaker, so startSession turns
        // the wired flag on and the speakerphone and SCO flags off.
        utility.startSession();
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, manager.getMode());
        assertTrue(manager.isWiredHeadsetOn());
        assertFalse(manager.isSpeakerphoneOn());
        assertFalse(manager.isBluetoothScoOn());

        // Legacy requests settle without any reportChange and resolve with null rather than a
        // device.
        assertNull(await(utility.setSpeakerOn()));
        assertTrue(manager.isSpeakerphoneOn());
        assertFalse(manager.isWiredHeadsetOn());
        // The SCO flag is switched on even though no Bluetooth device is among the outputs.
        assertNull(await(utility.setBluetoothOn()));
        assertTrue(manager.isBluetoothScoOn());
        assertFalse(manager.isSpeakerphoneOn());

        // A plug broadcast applies the order again, 400 ms later.
        context.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG));
        // At 399 ms the SCO flag is still on; 1 ms more reaches the 400 ms delay, and the profile
        // order puts the wired headset back ahead of the Bluetooth request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(399));
        assertTrue(manager.isBluetoothScoOn());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertFalse(manager.isBluetoothScoOn());
        assertTrue(manager.isWiredHeadsetOn());

        utility.endSession();
        // The mode returns to MODE_NORMAL, the mode found at start, and the speakerphone to the on
        // state set before the session.
        assertEquals(AudioManager.MODE_NORMAL, manager.getMode());
        assertTrue(manager.isSpeakerphoneOn());
        assertFalse(manager.isWiredHeadsetOn());
        assertFalse(manager.isBluetoothScoOn());
        // A plug broadcast after endSession changes nothing even after the full 400 ms.
        context.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertFalse(manager.isWiredHeadsetOn());
    }

    @Test
    public void legacyRejectsDeviceIdsAndDeviceListeners() throws Exception {
        setSdk(30);
        host.setOutputDevices(Arrays.asList(earpiece, speaker));
        AudioManagerUtility utility = new AudioManagerUtility(context, AudioDevicePreferenceProfile.AUDIO_ONLY_CONFERENCE);

        // Under API 30, choosing a device by id rejects instead of resolving.
        assertRejects(utility.setAudioCommunicationDeviceId(speaker.getId()));
        // In the legacy mode, each kind of device listener throws UnsupportedOperationException at
        // registration.
        assertThrows(UnsupportedOperationException.class, () -> utility.addOnDeviceAdded(device -> { }));
        assertThrows(UnsupportedOperationException.class, () -> utility.addOnDeviceRemoved(device -> { }));
        assertThrows(UnsupportedOperationException.class, () -> utility.addOnDeviceChanged(device -> { }));
    }
}
