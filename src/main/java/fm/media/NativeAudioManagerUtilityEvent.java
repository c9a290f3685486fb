package fm.media;

import android.media.AudioDeviceInfo;

/** Native audio manager utility events. */

public interface NativeAudioManagerUtilityEvent {

  /**
   * Indicates the current state has something which should be brought to the
   * user's attention.
   *
   * @param message
   *          string to inform the user about.
   */
  public void onInfoMessageLogged(final String message);

  /**
   * Indicates there has been an error which should be brought to the
   * user's attention.
   *
   * @param message
   *          string message to pass down to wrapper.
   */
  public void onErrorMessageLogged(final String message);

  /**
   * Indicates there has been an error which should be brought to the
   * user's attention.
   *
   * @param message
   *          string message to pass down to wrapper.
   * @param error
   *          error to pass down to wrapper.
   */
  public void onErrorMessageLogged(final String message, final Exception error);

  /**
   * Passes a debug message.
   * 
   * @param message
   *          string to inform the user about.
   */
  public void onDebugMessageLogged(final String message);

  /**
   * Passes a debug message.
   * 
   * @param message
   *          string message to pass down to wrapper.
   * @param error
   *          error to pass down to wrapper.
   */
  public void onDebugMessageLogged(final String message, final Exception error);

  /**
   * Called when a configuration change has been observed from the manager.
   */
  public void onReceive();

  /**
   * Called when a new device is added to the enumeration.
   */
  public void onDeviceAdded(final AudioDeviceInfo device);

  /**
   * Called when a device is removed from the enumeration.
   */
  public void onDeviceRemoved(final AudioDeviceInfo device);

  /**
   * Called when the communication device changed.
   */
  public void onDeviceChanged(final AudioDeviceInfo device);

}
