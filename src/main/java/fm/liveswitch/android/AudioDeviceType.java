package fm.liveswitch.android;

/**
 * The kinds of audio communication device that AudioManagerUtility can route to.
 */
public enum AudioDeviceType {
    BUILTIN_SPEAKER,
    BUILTIN_EARPIECE,
    WIRED_HEADSET,
    BLUETOOTH_HEADSET
}
