package fm.media;

import android.media.AudioDeviceInfo;
import android.media.AudioManager;

/**
 * Possible implementations must extend this class in order to utilize NativeAudioManagerUtility native interface.
 * 
 * @see NativeAudioManagerUtility
 */
public abstract class NativeAudioManagerUtilityBase {

  /** 
   * Flag to indicate the audio manager should run in audio-video mode, i.e., preferring the speaker
   * over the earpiece.
	 */
  public static final int AUDIO_VIDEO_CONFERENCE = 0x01;
  
  /** 
   * Flag to indicate the audio manager should run in audio-only mode, i.e., preferring the earpiece
   * over the speaker.
   */
  public static final int AUDIO_ONLY_CONFERENCE = 0x02;
  
  /** Value indicating the device is the speaker for calls. */
  public static final int BUILTIN_SPEAKER = 0x01;
  /** Value indicating the device is the earpiece for calls. */
  public static final int BUILTIN_EARPIECE = 0x02;
  /** Value indicating the output device is headset (i.e., earphones + microphone). */
  public static final int WIRED_HEADSET = 0x03;
  /** Value indicating the output device is bluetooth. */
  public static final int BLUETOOTH_HEADSET = 0x04;
  /** Instance of AudioManager. */
	protected AudioManager manager;
	/** Instance of Events which receive updates from the class.*/
	protected NativeAudioManagerUtilityEvent delegate;
	/** Cached previous audio manager mode. */
	protected int savedAudioManagerMode;
  /** Cached preference order of device types. */
  protected int[] devicePreference;

  /**
   * Convenience method for getting device string.
   * 
   * @param device the device to describe.
   * @return device string with info and property values.
   * @see AudioDeviceInfo
   * @see AudioDeviceInfo#getId()
   * @see AudioDeviceInfo#getProductName()
   * @see AudioDeviceInfo#getType()
   * @see #getDeviceKind(int)
   */
  public String serializeDevice(AudioDeviceInfo device) {
    // Gives, for example, "Bluetooth Device, type: 7, make: Headset, id: 12", where make is the
    // product name. The device constants share values with the conference flags, for example
    // BUILTIN_SPEAKER and AUDIO_VIDEO_CONFERENCE are both 0x01, so the two must not be mixed.
    return getDeviceKind(device.getType()) + ", type: " + device.getType() + ", make: "
        + device.getProductName() + ", id: " + device.getId();
  }

  /**
   * Returns type of the device in human readable format.
   * @param deviceType one of <code>AudioDeviceInfo.deviceType</code>
   * @return kind of device.
   * @see AudioDeviceInfo#getType()
   */
  public String getDeviceKind(int deviceType) {

    // The kind depends on the subclass's classification. A BLE type is "Other" in
    // NativeAudioManagerUtility but "Bluetooth Device" in NativeAudioManagerUtility2. Any type
    // outside the four sets, such as a microphone, is "Other".
    if (isBluetooth(deviceType)) {
      return "Bluetooth Device";
    }

    if (isWiredHeadphones(deviceType)) {
      return "Wired Headphones";
    }

    if (isBuiltinEarpiece(deviceType)) {
      return "Builtin earpiece";
    }

    if (isBuiltInSpeaker(deviceType)) {
      return "Builtin speaker";
    }

    return "Other";
  }

  /**
   * Is bluetooth.
   * 
   * @param deviceType
   *          native device type
   * @return whether this is bluetooth
   */
  protected abstract boolean isBluetooth(int deviceType);

  /**
   * Is wired headphones.
   * 
   * @param deviceType
   *          native device type
   * @return whether this is a wired headset or headphones.
   */
  protected abstract boolean isWiredHeadphones(int deviceType);

  /**
   * Is builtin earpiece.
   * 
   * @param deviceType
   *          native device type
   * @return whether this is the builtin earpiece.
   */
  protected abstract boolean isBuiltinEarpiece(int deviceType);

  /**
   * Is builtin speaker.
   * 
   * @param deviceType
   *          native device type
   * @return whether this is the builtin speaker.
   */
  protected abstract boolean isBuiltInSpeaker(int deviceType);

}
