package fm.liveswitch.android;

/**
 * How AudioManagerUtility prefers devices when it picks one by itself.
 */
public enum AudioDevicePreferenceProfile {
    /** Bluetooth, then wired headset, then speaker before earpiece. */
    AUDIO_VIDEO_CONFERENCE,
    /** Bluetooth, then wired headset, then earpiece before speaker. */
    AUDIO_ONLY_CONFERENCE
}
