/*
 * Declares the call-audio contract both audio manager utilities implement: start a session, list
 * and switch devices, then end it.
 */
package fm.media;

import android.media.AudioDeviceInfo;

import java.util.concurrent.CompletableFuture;

public interface INativeAudioManagerUtility {
  void endSession();

  AudioDeviceInfo[] enumerateDevices();

  /**
   * Takes base class constants such as WIRED_HEADSET, not native AudioDeviceInfo types.
   */
  CompletableFuture<AudioDeviceInfo> setAudioCommunicationDeviceType(int deviceType);

  CompletableFuture<AudioDeviceInfo> setAudioCommunicationDevice(int deviceID);

  void startSession();

  String serializeDevice(AudioDeviceInfo device);
}
