package fm.media;

import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.CompletableFuture;

/**
 * This utility class allows management of multiple sources of audio devices on mobile,
 * using the speakerphone, wired headset and bluetooth SCO switches of {@link AudioManager}.
 * This class can be used in one of two ways:
 * <ul>
 * <li>To select the audio device automatically. Pass {@link NativeAudioManagerUtilityBase#AUDIO_ONLY_CONFERENCE}
 * or {@link NativeAudioManagerUtilityBase#AUDIO_VIDEO_CONFERENCE} to the constructor. The device types are tried in this order:
 * 	<ol>
 * 		<li>Bluetooth
 * 		<li>Wired headset
 * 		<li>Builtin earpiece, then speakerphone (audio only); speakerphone, then builtin earpiece (audio and video)
 * 	</ol>
 * 	The first type with a connected device is activated when the session starts, and again shortly after a
 * 	headset plug, bluetooth headset or phone state broadcast is received.
 * <li>To manually set the audio device, call {@link #setAudioCommunicationDeviceType(int)} with one of the following values:
 *  <ul>
 *  	<li>{@link NativeAudioManagerUtilityBase#BUILTIN_EARPIECE}
 *  	<li>{@link NativeAudioManagerUtilityBase#BUILTIN_SPEAKER}
 *  	<li>{@link NativeAudioManagerUtilityBase#WIRED_HEADSET}
 *  	<li>{@link NativeAudioManagerUtilityBase#BLUETOOTH_HEADSET}
 * 	</ul>
 * </ul>
 *
 * @see #setAudioCommunicationDeviceType(int)
 * @see NativeAudioManagerUtilityBase#BUILTIN_SPEAKER
 * @see NativeAudioManagerUtilityBase#BLUETOOTH_HEADSET
 * @see NativeAudioManagerUtilityBase#BUILTIN_EARPIECE
 * @see NativeAudioManagerUtilityBase#WIRED_HEADSET
 * @see NativeAudioManagerUtilityBase#AUDIO_VIDEO_CONFERENCE
 * @see NativeAudioManagerUtilityBase#AUDIO_ONLY_CONFERENCE
 */

public class NativeAudioManagerUtility extends NativeAudioManagerUtilityBase implements INativeAudioManagerUtility{

    
  /** Broadcast receiver that captures changes to device configuration. */
	private BroadcastReceiver bluetoothReceiver;
  /** Application context, used to register/unregister {@link #bluetoothReceiver}.*/
	private final Context context;
  /** Runs on the main thread the enforcements that broadcasts schedule; endSession cancels those pending.*/
	private final Handler handler = new Handler(Looper.getMainLooper());
  /** Cached value, set when the session starts, holding whether speakerphone was on before the call.*/
	private boolean speakerphoneWasOn;
  /** Cached value, set when the session starts, holding whether wired headset was on before the call.*/
	private boolean wiredHeadsetWasOn;
	
  /** Cached list of previously logged devices. This is used to avoid logging the same device list twice. 
	 * Set in {@link #printDevices(boolean)}.*/
	private String previousDeviceStr;
	
	/**
	 * Constructor. Registers for device change broadcasts and builds the device preference order.
	 * 
	 * @param context  a context of the app.
	 * @param conferenceType the device preference profile to use
	 * @param someDelegate receiver of the events of this class.
	 * @see NativeAudioManagerUtilityEvent
	 * @see #generateDevicePreferences(int)
	 */
  public NativeAudioManagerUtility(Context context, int conferenceType, NativeAudioManagerUtilityEvent someDelegate) {
    if (context == null) {
      throw new RuntimeException("Context cannot be null.");
    }

    this.context = context;

    if (someDelegate == null) {
      throw new RuntimeException("NativeAudioManagerUtilityEvent cannot be null.");
    }

		delegate = someDelegate;
		bluetoothReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	delegate.onReceive();
	      // we make it have a delay so that we get all the device check messages at once,
	      // then do the enforcements
	      // Each broadcast schedules its own enforcement 400 ms later on the main thread. Nothing
	      // is coalesced, so three broadcasts arriving together still run enforcement three times.
	      handler.postDelayed(() -> {
          enforceDevicePreferences();  
        }, 400);
	    }
		};

		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_HEADSET_PLUG);
		filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
		filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		filter.addAction(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED);
		
		// The receiver is registered at construction, not in startSession. Broadcasts can
		// therefore re-route audio before startSession, and keep doing so until endSession
		// unregisters it. It is never registered again, so a second startSession gets no
		// broadcast-driven enforcement.
		context.registerReceiver(bluetoothReceiver, filter);
		
		manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// conferenceType must be AUDIO_ONLY_CONFERENCE or AUDIO_VIDEO_CONFERENCE. Any other value
		// leaves devicePreference null, and enforceDevicePreferences iterates it without a check.
		generateDevicePreferences(conferenceType);
	}
    
  /**
   * Maps an AudioDeviceInfo type to a base-class device constant, or -1 for kinds with no
   * constant, such as microphones. Bluetooth is tested first, so A2DP and SCO both map to
   * BLUETOOTH_HEADSET.
   */
  private int getDeviceType(int nativeType) {

    if (isBluetooth(nativeType)) {
      return BLUETOOTH_HEADSET;
    }
    
    if (isBuiltinEarpiece(nativeType)) {
      return BUILTIN_EARPIECE;
    }
    
    if (isWiredHeadphones(nativeType)) {
      return WIRED_HEADSET;
    }
    
    if (isBuiltInSpeaker(nativeType)) {
      return BUILTIN_SPEAKER;
    }
    
    return -1;
  }

  @Override
  protected boolean isBluetooth(int deviceType) {
    // BLE types are not listed here, so BLE devices map to -1 and getDeviceKind reports them as
    // "Other".
    return deviceType == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP || deviceType == AudioDeviceInfo.TYPE_BLUETOOTH_SCO;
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
	 * Sets the specified audio communication device type (speakerphone, bluetooth, builtin earpiece and wired headset). 
	 * The returned promise always resolves with null.
	 * 
	 * @param deviceType type of device to select. 
	 * @return a promise
	 * @see NativeAudioManagerUtilityBase#BUILTIN_SPEAKER
   * @see NativeAudioManagerUtilityBase#BLUETOOTH_HEADSET
   * @see NativeAudioManagerUtilityBase#BUILTIN_EARPIECE
   * @see NativeAudioManagerUtilityBase#WIRED_HEADSET
	 */
	public CompletableFuture<AudioDeviceInfo> setAudioCommunicationDeviceType(int deviceType) {
	  // The promise is already complete when returned, so it does not signal when routing actually
	  // changed.
	  CompletableFuture<AudioDeviceInfo> promise = new CompletableFuture<AudioDeviceInfo>();

		// Each branch turns the competing routes off before enabling its own. For Bluetooth the
		// SCO flag is set before the link is started; for the others the link is stopped before
		// the flag is cleared. These sequences repeat those in enforceDevicePreferences and must
		// stay in step with them. An unknown deviceType matches no branch, changes nothing and
		// still resolves.
		if (deviceType == BLUETOOTH_HEADSET) {
			manager.setSpeakerphoneOn(false);
			manager.setWiredHeadsetOn(false);
			manager.setBluetoothScoOn(true);
			manager.startBluetoothSco();
		}
		
		else if (deviceType == WIRED_HEADSET) {
			manager.stopBluetoothSco();
			manager.setBluetoothScoOn(false);
			manager.setSpeakerphoneOn(false);
			manager.setWiredHeadsetOn(true);
		}
		
		else if (deviceType == BUILTIN_SPEAKER) {
			manager.stopBluetoothSco();
			manager.setBluetoothScoOn(false);
			manager.setSpeakerphoneOn(true);
			manager.setWiredHeadsetOn(false);
		}
		
		else if (deviceType == BUILTIN_EARPIECE) {
			manager.stopBluetoothSco();
			manager.setBluetoothScoOn(false);
			manager.setSpeakerphoneOn(false);
			manager.setWiredHeadsetOn(false);
		}
		
		printDevices(true);
		
		promise.complete(null);
		return promise;
	}
	
  /**
   * Returns an array of audio devices. Includes input and output devices,
   * without duplicate entries.
   * 
   * @return an array of devices, empty if they could not be enumerated
   */
  public AudioDeviceInfo[] enumerateDevices() {
    
    AudioDeviceInfo[] devicesInputs = new AudioDeviceInfo[0];
    AudioDeviceInfo[] devicesOutputs = new AudioDeviceInfo[0];
    final ArrayList<AudioDeviceInfo> devices = new ArrayList<AudioDeviceInfo>();
    // If the inputs call succeeds and the outputs call throws, the inputs are kept and the outputs
    // stay empty.
    try {
      devicesInputs = manager.getDevices(AudioManager.GET_DEVICES_INPUTS);
      devicesOutputs = manager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
    } catch (SecurityException ex) {
      // The application does not have permission to enumerate audio devices.
      delegate.onErrorMessageLogged("Could not enumerate devices: no permission.");
    }


    Collections.addAll(devices, devicesInputs);
    
    
    /*
     * An input and an output device may share the same ID.
     * We have to make sure this does not result in the duplication of the 
     * enumerated list - only add unique devices.
     */

    boolean same;
    // Outputs are checked only against inputs, so duplicate IDs within one list are kept. Inputs
    // come first in the result.
    for (AudioDeviceInfo outDevice : devicesOutputs) {
      same = false;
      for (AudioDeviceInfo device : devicesInputs) {
        if (device.getId() == outDevice.getId()) {
          same = true;
          break;
        }
      }
      
      if (!same) {
        devices.add(outDevice);
      }
    }
   
    return devices.toArray(new AudioDeviceInfo[0]);  
  }
	
	/**
	 * Logs connected audio devices, marking the current one, if the list changed since the last call. 
	 * 
	 * @param setDevice whether the active device is being updated.
	 */
	private void printDevices(boolean setDevice) {
		int currentDeviceType = getCurrentCommunicationDeviceType();
	  AudioDeviceInfo[] availableDevices = enumerateDevices();
		StringBuilder sb = new StringBuilder();

		for (final AudioDeviceInfo device : availableDevices) {
			
			// Devices of no known kind are left out of the log.
			if (getDeviceKind(device.getType()).equals("Other"))
				continue;
						
			// Every listed device whose kind matches the current type is starred, so several
			// devices can be marked at once.
			if (getDeviceType(device.getType()) == currentDeviceType) {
				sb.append("* ");
			}
			
			sb.append(serializeDevice(device)).append(System.getProperty("line.separator"));
		}

		// previousDeviceStr changes only when a message is logged, so identical consecutive lists
		// are reported once, whatever setDevice is. The first call always logs.
		if (previousDeviceStr == null || !previousDeviceStr.contentEquals(sb)) {  	
  		if (delegate != null) {
        if (setDevice) {
          delegate.onInfoMessageLogged("Updating active audio device... Currently connected devices: " + System.getProperty("line.separator") 
            + sb);
        } else {
          delegate.onInfoMessageLogged("Currently connected devices: " + System.getProperty("line.separator") 
            + sb);
        }
      }
			
  		previousDeviceStr = sb.toString(); 
		}
	}
	
	/**
	 * Determines whether a wired headset is connected, based on <code>android.media.AudioDeviceInfo.getType()</code>
	 * of the enumerated devices, falling back to the audio manager's state. 
	 * @return <code>boolean</code> on whether wired headset is on
	 */
	private boolean isWiredHeadsetOn() {
    // Any enumerated wired or USB device counts, even if audio is routed elsewhere. The manager's
    // own flag decides only when none is enumerated.
    AudioDeviceInfo[] audioDevices = enumerateDevices();
    for(AudioDeviceInfo deviceInfo : audioDevices){
      if (deviceInfo.getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES ||
          deviceInfo.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET || 
          deviceInfo.getType() == AudioDeviceInfo.TYPE_USB_HEADSET || 
          deviceInfo.getType() == AudioDeviceInfo.TYPE_USB_DEVICE || 
          deviceInfo.getType() == AudioDeviceInfo.TYPE_USB_ACCESSORY) {
        return true;
      }
    }
    return manager.isWiredHeadsetOn();
  }

	/**
	 * Returns the current device in use from a predefined set of values.
	 * 
	 * @return One of {@link NativeAudioManagerUtilityBase#BUILTIN_SPEAKER} {@link NativeAudioManagerUtilityBase#BLUETOOTH_HEADSET}
	 * 	{@link NativeAudioManagerUtilityBase#BUILTIN_EARPIECE} {@link NativeAudioManagerUtilityBase#WIRED_HEADSET}
	 * @see #setAudioCommunicationDeviceType(int)
	 * @see #printDevices(boolean)
	 */
	private int getCurrentCommunicationDeviceType() {
		// Precedence is SCO, then wired, then speaker, with the earpiece as the default.
		// isWiredHeadsetOn counts any plugged headset, so an active speakerphone is reported as
		// WIRED_HEADSET while a headset is connected.
		if (manager.isBluetoothScoOn()) {
			return BLUETOOTH_HEADSET; 
		}
		
		if (isWiredHeadsetOn()) {
			return WIRED_HEADSET;
		}
		
		if (manager.isSpeakerphoneOn()) {
			return BUILTIN_SPEAKER;
		}
		
		return BUILTIN_EARPIECE;
	}

	
	/**
	 * Not available on SDK 30 and earlier: logs an error and returns a promise that fails.
	 * Use <code>setAudioCommunicationDeviceType(deviceType)</code> instead.
	 */
	public CompletableFuture<AudioDeviceInfo> setAudioCommunicationDevice(int deviceID) {
	  // Always rejects and logs an error; no device state is touched.
	  String errorStr = "AudioManagerUtility.setAudioCommunicationDevice(id) is not available in SDK 30 and earlier. On legacy SDK, please use AudioManagerUtility.setAudioCommunicationDeviceType(deviceType).";
	  delegate.onErrorMessageLogged(errorStr);
	  CompletableFuture<AudioDeviceInfo> promise = new CompletableFuture<AudioDeviceInfo>();
    promise.completeExceptionally(new Exception(errorStr));
    return promise;
	}
	
  /**
   * Cleans up and releases system hooks on modes and devices
	 */
	public void endSession() {
		// An enforcement that a broadcast scheduled must not undo the state restored below.
		handler.removeCallbacksAndMessages(null);
		manager.stopBluetoothSco();
		manager.setBluetoothScoOn(false);
		// Restores the states cached by startSession. If startSession never ran, they are false
		// and the mode is 0 (MODE_NORMAL).
		manager.setSpeakerphoneOn(speakerphoneWasOn);
		manager.setWiredHeadsetOn(wiredHeadsetWasOn);
		manager.setMode(savedAudioManagerMode);
		
		// Nulling the field makes a second endSession skip the unregister, which would otherwise
		// throw IllegalArgumentException.
		if (bluetoothReceiver != null) {
    	context.unregisterReceiver(bluetoothReceiver);
			bluetoothReceiver = null;
		}
	}

	/**
	 * Caches the existing audio mode, then sets the communication mode.
	 * The current speakerphone and wired headset states are cached, followed by an enforcement of the device priority.
	 * Priority is determined on manager preference at its instantiation.
	 */
	public void startSession() {
		// The mode is read before switching so endSession can restore it. The speaker and headset
		// flags are cached after the mode change, before enforcement alters them.
		savedAudioManagerMode = manager.getMode();
		manager.setMode(AudioManager.MODE_IN_COMMUNICATION);
		printDevices(false);
		speakerphoneWasOn = manager.isSpeakerphoneOn();
		wiredHeadsetWasOn = manager.isWiredHeadsetOn();
		enforceDevicePreferences();
	}

	/**
	 * Builds the device priority order for the given profile.
	 * @param devicePreference preference of device mode.
	 * @see #startSession()
	 */
	private void generateDevicePreferences(int devicePreference) {
		if (devicePreference == AUDIO_ONLY_CONFERENCE) {
			this.devicePreference = new int[] {
			  NativeAudioManagerUtilityBase.BLUETOOTH_HEADSET,
	      NativeAudioManagerUtilityBase.WIRED_HEADSET, 
	      NativeAudioManagerUtilityBase.BUILTIN_EARPIECE, 
	      NativeAudioManagerUtilityBase.BUILTIN_SPEAKER 
			};
		}
		else if (devicePreference == AUDIO_VIDEO_CONFERENCE) {
			this.devicePreference = new int[] {
			  NativeAudioManagerUtilityBase.BLUETOOTH_HEADSET,
        NativeAudioManagerUtilityBase.WIRED_HEADSET, 
        NativeAudioManagerUtilityBase.BUILTIN_SPEAKER,
        NativeAudioManagerUtilityBase.BUILTIN_EARPIECE
			};
		}
	}
	
	/**
	 * Runs through device preferences and sets the appropriate output mode.
	 * Then, requests {@link #printDevices(boolean)} to maintain application's knowledge.
	 * 
	 * @see #startSession()
	 */
	private void enforceDevicePreferences() {
	  
		AudioDeviceInfo[] devices = enumerateDevices();
		
		// Preferences form the outer loop, so priority decides, not enumeration order. The first
		// preferred type with any enumerated input or output wins and returns. Example: with
		// AUDIO_VIDEO_CONFERENCE and an earpiece, a speaker and a wired headset present,
		// WIRED_HEADSET matches at the second preference and is selected.
		for (int preference : this.devicePreference) {
			for (AudioDeviceInfo device : devices) {
				if (getDeviceType(device.getType()) == preference) {
					if (preference == BLUETOOTH_HEADSET ) {
						manager.setSpeakerphoneOn(false);
						manager.setWiredHeadsetOn(false);
						manager.setBluetoothScoOn(true);
						manager.startBluetoothSco();
						printDevices(true);
						return;
					}
					else if (preference == WIRED_HEADSET) {
						manager.stopBluetoothSco();
						manager.setBluetoothScoOn(false);
						manager.setSpeakerphoneOn(false);
						manager.setWiredHeadsetOn(true);
						printDevices(true);
						return;
					}
					else if (preference == BUILTIN_SPEAKER) {
						manager.stopBluetoothSco();
						manager.setBluetoothScoOn(false);
						manager.setSpeakerphoneOn(true);
						manager.setWiredHeadsetOn(false);
						printDevices(true);
						return;
					}
					else if (preference == BUILTIN_EARPIECE) {
						manager.stopBluetoothSco();
						manager.setBluetoothScoOn(false);
						manager.setSpeakerphoneOn(false);
						manager.setWiredHeadsetOn(false);
						printDevices(true);
						return;
					}
				}
			}
		}
		// Reached only when no enumerated device matches any preference; routing is left
		// unchanged.
		printDevices(true);
	}
}
