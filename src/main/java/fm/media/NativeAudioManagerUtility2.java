package fm.media;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * This utility class allows management of multiple sources of audio devices on
 * mobile, using the communication device API of {@link AudioManager}. This
 * class can be used in one of two ways:
 * <ul>
 * <li>To select one audio/video device automatically. Pass either value of
 * {@link NativeAudioManagerUtilityBase#AUDIO_ONLY_CONFERENCE } or
 * {@link NativeAudioManagerUtilityBase#AUDIO_VIDEO_CONFERENCE} and the
 * following will happen:
 * <li>The available communication device types are tried in this order:
 * <ol>
 * <li>Bluetooth
 * <li>Wired headset and headphones
 * <li>Builtin earpiece, then speakerphone (audio only); speakerphone, then
 * builtin earpiece (audio and video)
 * </ol>
 * <li>If a device is added or removed, the order is enforced: the first
 * available device in this list will be activated, unless the current device
 * comes earlier in the list.
 * </ul>
 * <ul>
 * <li>To manually set the audio device
 * <ul>
 * <li>Choose {@link #setAudioCommunicationDeviceType(int)} with one of the
 * following values:<br>
 *     <ul>
 *     <li>{@link NativeAudioManagerUtilityBase#BUILTIN_SPEAKER}
 *     <li>{@link NativeAudioManagerUtilityBase#BLUETOOTH_HEADSET}
 *     <li>{@link NativeAudioManagerUtilityBase#BUILTIN_EARPIECE}
 *     <li>{@link NativeAudioManagerUtilityBase#WIRED_HEADSET}
 *     </ul>
 * <li>{@link #setAudioCommunicationDevice(int)} is used to set the device.
 * ID of the device is passed as parameter.
 * <li>{@link #enumerateDevices()} can be used to retrieve device
 * list including their corresponding IDs.
 * </ul>
 * </ul>
 *
 * @see NativeAudioManagerUtilityBase#BUILTIN_SPEAKER
 * @see NativeAudioManagerUtilityBase#BLUETOOTH_HEADSET
 * @see NativeAudioManagerUtilityBase#BUILTIN_EARPIECE
 * @see NativeAudioManagerUtilityBase#WIRED_HEADSET
 * @see NativeAudioManagerUtilityBase#AUDIO_VIDEO_CONFERENCE
 * @see NativeAudioManagerUtilityBase#AUDIO_ONLY_CONFERENCE
 * @see #setAudioCommunicationDeviceType(int)
 */
@SuppressLint("NewApi")
public class NativeAudioManagerUtility2 extends NativeAudioManagerUtilityBase implements INativeAudioManagerUtility {

  /**
   * How many ms to wait on event to fire after request for device change
   * is done.
   */
  private static final int DEFAULT_TIMEOUT = 30000;

  /**
   * Mode saved by startSession and restored by endSession; savedAudioManagerMode is not used by
   * this class.
   */
  private int cachedManagerMode;

  /**
   * Registered with a null handler, so these callbacks run on the main looper. Registration also
   * reports the devices already connected through onAudioDevicesAdded, so enforcement first runs
   * during construction, before startSession.
   */
  final AudioDeviceCallback audioDeviceCallback = new AudioDeviceCallback() {
    @Override
    public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
      delegate.onInfoMessageLogged("Audio communication device added: " + System.getProperty("line.separator"));
      for (final AudioDeviceInfo device : addedDevices) {
        delegate.onInfoMessageLogged(serializeDevice(device));
        delegate.onDeviceAdded(device);
      }
      enforceDevicePreferences();
    }

    @Override
    public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
      delegate.onInfoMessageLogged("Audio communication device removed: " + System.getProperty("line.separator"));
      for (final AudioDeviceInfo device : removedDevices) {
        delegate.onInfoMessageLogged(serializeDevice(device));
        delegate.onDeviceRemoved(device);
      }
      enforceDevicePreferences();
    }
  };

  /** Runs the timeouts of device change requests; shut down by endSession. */
  private ScheduledExecutorService executorService = Executors.newScheduledThreadPool(1);

  /** Runs the communication-device listener; shut down by endSession. */
  private final ExecutorService listenerExecutor = Executors.newFixedThreadPool(1);

  /**
   * Pending promise of the latest set request. The next communication-device change completes it
   * with whatever device is reported, including null. It is not cleared on success, but completing
   * a finished future has no effect.
   */
  private CompletableFuture<AudioDeviceInfo> deviceSwitchCompleted;

  /**
   * Id last marked as current by printDevices; -1 means none yet.
   */
  private int lastDeviceChangeId = -1;


  public NativeAudioManagerUtility2(Context context, int devicePreferenceProfile, NativeAudioManagerUtilityEvent delegate) {
    this.delegate = delegate;
    generateDevicePreferences(devicePreferenceProfile);

    manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    manager.registerAudioDeviceCallback(audioDeviceCallback, null);
    // listener is declared further down, but field initializers run before the constructor body,
    // so it is already set here. It runs on its own single-thread executor, not on the main looper
    // used by the device callback; endSession shuts that executor down.
    manager.addOnCommunicationDeviceChangedListener(
             listenerExecutor, listener);
  }

  /**
   * Maps a base-class device constant to a name for error messages; any other value reads
   * "Unknown".
   */
  private static String getErrorString(int type) {
    String deviceString = "Unknown";

    if (type == WIRED_HEADSET) {
      deviceString = "Wired Headset";
    } else if (type == BLUETOOTH_HEADSET) {
      deviceString = "Bluetooth Headset";
    } else if (type == BUILTIN_EARPIECE) {
      deviceString = "Built-in Earpiece";
    } else if (type == BUILTIN_SPEAKER) {
      deviceString = "Built-in Speaker";
    }

    return "Could not set new communication device of type " + deviceString + ".";
  }

  protected boolean isBluetooth(int deviceType) {
    return deviceType == AudioDeviceInfo.TYPE_BLE_HEADSET || deviceType == AudioDeviceInfo.TYPE_BLE_SPEAKER
           || deviceType == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP || deviceType == AudioDeviceInfo.TYPE_BLUETOOTH_SCO;
  }

  @Override
  protected boolean isBuiltinEarpiece(int deviceType) {
    return deviceType == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE;
  }

  @Override
  protected boolean isWiredHeadphones(int deviceType) {
    return deviceType == AudioDeviceInfo.TYPE_WIRED_HEADSET || deviceType == AudioDeviceInfo.TYPE_WIRED_HEADPHONES || deviceType == AudioDeviceInfo.TYPE_USB_HEADSET || deviceType == AudioDeviceInfo.TYPE_USB_DEVICE || deviceType == AudioDeviceInfo.TYPE_USB_ACCESSORY;
  }

  @Override
  protected boolean isBuiltInSpeaker(int deviceType) {
    return deviceType == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER;
  }

  /**
   * Sets the communication device to the first available device in the
   * preference order, unless the current device comes earlier in that order.
   */
  private void enforceDevicePreferences() {
    AudioDeviceInfo currentDevice = manager.getCommunicationDevice();
    // Unlike the legacy class, devicePreference here holds AudioDeviceInfo TYPE_* values and is
    // compared directly with getType().
    AudioDeviceInfo[] currentDevices = manager.getAvailableCommunicationDevices().toArray(new AudioDeviceInfo[0]);

    AudioDeviceInfo aDevice = null;
    // An empty device list skips the loop. Reaching the current device's type before any available
    // one breaks out, so the current device is kept when it ranks at least as high. Example with
    // AUDIO_ONLY_CONFERENCE: earpiece current and a wired headset available gives no match at
    // indexes 0 to 3, then TYPE_WIRED_HEADSET at index 4 is selected. With a BLE headset current,
    // index 0 breaks at once.
    for (int index = 0; aDevice == null && index < devicePreference.length && currentDevices.length > 0; index++) {
      int tryDeviceType = devicePreference[index];

      // Stop if we are already on that device type
      if (currentDevice != null && currentDevice.getType() == tryDeviceType) {
        break;
      }

      for (AudioDeviceInfo device : currentDevices) {
        if (device.getType() == tryDeviceType) {
          aDevice = device;
          break;
        }
      }
    }

    // Set device
    if (aDevice != null) {
      // Returns before the change takes effect; confirmation, if any, arrives through listener.
      boolean result = manager.setCommunicationDevice(aDevice);
      if (delegate != null) {
        if (result) {
          delegate.onInfoMessageLogged("Setting new audio communication device: " + serializeDevice(aDevice) + ".");
        } else {
          delegate.onErrorMessageLogged("Could not set new audio communication device " + serializeDevice(aDevice) + ".");
        }
      }
    } else if (delegate != null) {
      if (currentDevice != null) {
        delegate.onInfoMessageLogged("System picked audio communication device: " + serializeDevice(currentDevice) + ".");
      }
    }
  }

  /**
   * Builds the preference order of device types for the given profile.
   *
   * @param devicePreference
   *          preference of device mode.
   * @see #startSession()
   */
  private void generateDevicePreferences(int devicePreference) {
    if (devicePreference == AUDIO_ONLY_CONFERENCE) {
      this.devicePreference = new int[] { AudioDeviceInfo.TYPE_BLE_HEADSET,
                                          AudioDeviceInfo.TYPE_BLE_SPEAKER,
                                          AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
                                          AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
                                          AudioDeviceInfo.TYPE_WIRED_HEADSET,
                                          AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
                                          AudioDeviceInfo.TYPE_USB_HEADSET,
                                          AudioDeviceInfo.TYPE_USB_DEVICE,
                                          AudioDeviceInfo.TYPE_USB_ACCESSORY,
                                          AudioDeviceInfo.TYPE_BUILTIN_EARPIECE,
                                          AudioDeviceInfo.TYPE_BUILTIN_SPEAKER };
    } else if (devicePreference == AUDIO_VIDEO_CONFERENCE) {
      this.devicePreference = new int[] { AudioDeviceInfo.TYPE_BLE_HEADSET,
                                          AudioDeviceInfo.TYPE_BLE_SPEAKER,
                                          AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
                                          AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
                                          AudioDeviceInfo.TYPE_WIRED_HEADSET,
                                          AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
                                          AudioDeviceInfo.TYPE_USB_HEADSET,
                                          AudioDeviceInfo.TYPE_USB_DEVICE,
                                          AudioDeviceInfo.TYPE_USB_ACCESSORY,
                                          AudioDeviceInfo.TYPE_BUILTIN_SPEAKER,
                                          AudioDeviceInfo.TYPE_BUILTIN_EARPIECE };
    }
  }

  /**
   * Sets the output communication device type. If multiple devices of specified
   * type exist, the first available one is used.
   *
   * @param deviceType
   *          type of device to select.
   * @return a promise which resolves with the new device upon completion of the
   *         request, or rejects if the request was unsuccessful or timed out.
   * @see NativeAudioManagerUtilityBase#BUILTIN_SPEAKER
   * @see NativeAudioManagerUtilityBase#BLUETOOTH_HEADSET
   * @see NativeAudioManagerUtilityBase#BUILTIN_EARPIECE
   * @see NativeAudioManagerUtilityBase#WIRED_HEADSET
   */
  public CompletableFuture<AudioDeviceInfo> setAudioCommunicationDeviceType(int deviceType) {
    AudioDeviceInfo currentDevice = manager.getCommunicationDevice();
    boolean set = false;
    AudioDeviceInfo aDevice = null;
    CompletableFuture<AudioDeviceInfo> promise = new CompletableFuture<AudioDeviceInfo>();

    // The timeout is scheduled before the lookup and fires even if the promise completes at once.
    // After 30 s it acts only if the promise is still pending: it clears the communication device
    // and rejects with TimeoutException. The message shows the numeric deviceType. A request
    // after endSession starts a new executor.
    if (executorService.isShutdown()) {
      executorService = Executors.newScheduledThreadPool(1);
    }
    executorService.schedule(() -> {
      if (!promise.isDone()) {
        manager.clearCommunicationDevice();
        String errorStr = "Could not set audio communication device of type " + deviceType + ".";
        delegate.onErrorMessageLogged(errorStr);
        promise.completeExceptionally(new TimeoutException(errorStr));
      }
    }, DEFAULT_TIMEOUT, TimeUnit.MILLISECONDS);

    // deviceType is matched against native types with the isX helpers. The first matching device
    // in system order is taken, even if another device of the same kind is current.
    for (final AudioDeviceInfo device : manager.getAvailableCommunicationDevices()) {
      final int type = device.getType();
      if ((isBluetooth(type) && deviceType == BLUETOOTH_HEADSET)
          || (isBuiltinEarpiece(type) && deviceType == BUILTIN_EARPIECE)
          || (isWiredHeadphones(type) && deviceType == WIRED_HEADSET)
          || (isBuiltInSpeaker(type) && deviceType == BUILTIN_SPEAKER)) {
        // Published before setCommunicationDevice so the listener, on its own thread, can resolve
        // this promise when the change is reported. A request still pending completes with it.
        CompletableFuture<AudioDeviceInfo> pending = deviceSwitchCompleted;
        if (pending != null) {
          promise.whenComplete((switched, error) -> pending.complete(switched));
        }
        deviceSwitchCompleted = promise;
        aDevice = device;
        // No change event follows when the device is already current, so the promise resolves
        // here.
        if (currentDevice != null && currentDevice.getId() == device.getId()) {
          promise.complete(device);
          set = true;
          break;
        }
        delegate.onInfoMessageLogged("Setting new communication device of type " + getDeviceKind(device.getType()) + ".");
        set = manager.setCommunicationDevice(device);
        break;
      }
    }

    // Could not enumerate and set device type. Only a promise that was published is withdrawn.
    if (!set) {
      if (aDevice == null) {
        String errorStr = getErrorString(deviceType);
        promise.completeExceptionally(new Exception(errorStr));
        delegate.onErrorMessageLogged(errorStr);
      } else {
        deviceSwitchCompleted = null;
        manager.clearCommunicationDevice();
        String errorStr = "Could not set new communication device " + serializeDevice(aDevice)
                          + ".";
        promise.completeExceptionally(new Exception(errorStr));
        delegate.onErrorMessageLogged(errorStr);
      }
    }
    return promise;
  }

  /**
   * Sets the output communication device based on id. Obtain the device id from
   * enumerateDevices. If the device with particular id is not present, the
   * promise rejects.
   *
   * @param id
   *          ID of the device to pick up.
   * @return a promise which resolves with the new device upon completion of the
   *         request, or rejects if the request was unsuccessful.
   */
  public CompletableFuture<AudioDeviceInfo> setAudioCommunicationDevice(int id) {

    AudioDeviceInfo currentDevice = manager.getCommunicationDevice();
    boolean set = false;
    AudioDeviceInfo aDevice = null;
    CompletableFuture<AudioDeviceInfo> promise = new CompletableFuture<AudioDeviceInfo>();

    // No timeout is scheduled here. If the switch is accepted but no change is ever reported, the
    // promise stays pending. Unknown ids reject without a delegate log.
    for (final AudioDeviceInfo device : manager.getAvailableCommunicationDevices()) {
      
      // Try to look for specified device
      if(device.getId() != id) {
        continue;
      }

      CompletableFuture<AudioDeviceInfo> pending = deviceSwitchCompleted;
      if (pending != null) {
        promise.whenComplete((switched, error) -> pending.complete(switched));
      }
      deviceSwitchCompleted = promise;
      aDevice = device;
      // If device is current one return
      if (currentDevice != null && currentDevice.getId() == device.getId()) {
        promise.complete(device);
        set = true;
        break;
      }
      delegate.onInfoMessageLogged("Setting new communication device with id " + id + ".");
      set = manager.setCommunicationDevice(device);
      break;
    }

    // Could not enumerate and set right device. Only a promise that was published is withdrawn.
    if (!set) {
      if (aDevice == null) {
        promise.completeExceptionally(new Exception("Could not set new communication device with ID "
                                                    + id + " because it is not available."));
      } else {
        deviceSwitchCompleted = null;
        manager.clearCommunicationDevice();
        promise.completeExceptionally(
                                      new Exception("Could not set new communication device " + serializeDevice(aDevice) + "."));
      }

    }

    return promise;
  }

  /**
   * Logs the available communication devices, marking the current one. Nothing
   * is logged if the current device was already reported.
   *
   * @param onChange
   *          whether this is called on new device configuration.
   */
  private void printDevices(boolean onChange) {
    AudioDeviceInfo currentDevice = manager.getCommunicationDevice();
    int id = -1;
    boolean skip = false;

    if (currentDevice != null) {
      id = currentDevice.getId();
    }

    AudioDeviceInfo[] availableDevices = manager.getAvailableCommunicationDevices().toArray(new AudioDeviceInfo[0]);
    StringBuilder sb = new StringBuilder();
    for (final AudioDeviceInfo device : availableDevices) {
      if (device.getId() == id) {
        sb.append("* ");
        // A repeat is suppressed only when the current device is listed with the same id as last
        // time. With no current device, or one not listed, the list is always logged. The
        // startSession call records the id too, so a later change to that same device is not
        // logged.
        if (lastDeviceChangeId == id) {
          skip = true;
        } else {
          lastDeviceChangeId = id;
        }
      }
      sb.append(serializeDevice(device)).append(System.getProperty("line.separator"));
    }

    if ((delegate == null) || skip) {
      return;
    }

    if (onChange) {
      delegate.onInfoMessageLogged("Audio communication device changed: " + System.getProperty("line.separator") + sb);
    } else {
      delegate.onInfoMessageLogged("Currently connected devices: " + System.getProperty("line.separator") + sb);
    }

  }

  /**
   * Returns the array of available communication devices.
   */
  public AudioDeviceInfo[] enumerateDevices() {
    return manager.getAvailableCommunicationDevices().toArray(new AudioDeviceInfo[0]);
  }

  /**
   * Cleans up and releases system hooks on modes and devices.
   */
  public void endSession() {

    // Hooks are removed first, so the change caused by clearCommunicationDevice reaches neither
    // the listener nor a pending promise.
    manager.unregisterAudioDeviceCallback(audioDeviceCallback);
    manager.removeOnCommunicationDeviceChangedListener(listener);
    listenerExecutor.shutdown();
    // Timeouts already scheduled still run.
    executorService.shutdown();
    manager.clearCommunicationDevice();
    // If startSession never ran, cachedManagerMode is 0 (MODE_NORMAL).
    manager.setMode(cachedManagerMode);
  }

  /**
   * Caches the existing audio mode, then sets the communication mode. Once the
   * mode is set, the priority of devices is enforced.
   * Priority is determined based on device profile passed at constructor of this
   * class.
   *
   */
  public void startSession() {
    // The mode is read before the switch so endSession restores it. Devices are logged before
    // enforcement may change the current one.
    cachedManagerMode = manager.getMode();
    manager.setMode(AudioManager.MODE_IN_COMMUNICATION);

    printDevices(false);
    
    enforceDevicePreferences();
  }

  /**
   * Listener called on communications device change. This listener can be called
   * due to events, i.e., plugin events bluetooth connection etc. It also may be
   * called when the method for setting communications device has been called, in
   * which case it is used for the success callback. 
   */
  private final AudioManager.OnCommunicationDeviceChangedListener listener = new AudioManager.OnCommunicationDeviceChangedListener() {
    @Override
    public void onCommunicationDeviceChanged(AudioDeviceInfo device) {
      // Read once into a local because the field is written from other threads.
      CompletableFuture<AudioDeviceInfo> s = deviceSwitchCompleted;
      if (s != null) {
        // Success callback
        s.complete(device);
      }
      // A null device means no communication device is set. A pending promise has already been
      // resolved with null above, and onDeviceChanged is not called.
      if (device == null) {
        if (delegate != null) {
          delegate.onInfoMessageLogged("Audio communication device removed.");
        }
        return;
      }
      
      delegate.onDeviceChanged(device);
      printDevices(true);
    }
  };
}
