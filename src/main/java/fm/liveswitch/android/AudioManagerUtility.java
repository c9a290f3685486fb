package fm.liveswitch.android;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.os.Build;

import fm.liveswitch.IAction1;
import fm.liveswitch.Log;
import fm.liveswitch.Promise;
import fm.media.INativeAudioManagerUtility;
import fm.media.NativeAudioManagerUtility;
import fm.media.NativeAudioManagerUtility2;
import fm.media.NativeAudioManagerUtilityBase;
import fm.media.NativeAudioManagerUtilityEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * Represents an object that manages Audio devices.
 */
public class AudioManagerUtility {

    /**
     * Picked once in the constructor by SDK level: NativeAudioManagerUtility2 on SDK 31 and later,
     * NativeAudioManagerUtility below that.
     */
    private final INativeAudioManagerUtility amu;

    /**
     * Listener lists are only added to on SDK 31 and later. A listener added twice is kept twice
     * and is invoked twice.
     */
    private final List<IAction1<AudioDeviceInfo>> _onDeviceAdded = new ArrayList();
    private final List<IAction1<AudioDeviceInfo>> _onDeviceRemoved = new ArrayList();
    private final List<IAction1<AudioDeviceInfo>> _onDeviceChanged = new ArrayList();
    /**
     * Each device-change request replaces this field with its own promise, so it refers to the
     * most recent request.
     */
    Promise<AudioDeviceInfo> changeAudioDevicePromise;

    /**
     * Initializes a new instance of an AudioManager class with the given context and default preference profile.
     *
     * @param context - The context from current activity.
     * @param profile - The default preference profile of the AudioManagerUtility.  This profile determines how the AudioManager prefers devices to be switched; see the AudioDevicePreferenceProfile enum options for more information.
     */
    public AudioManagerUtility(Context context, AudioDevicePreferenceProfile profile) {

        // Forwards native callbacks to the library log and to the listener lists. Listeners run in
        // the order they were added.
        NativeAudioManagerUtilityEvent delegate = new NativeAudioManagerUtilityEvent() {
            public void onDebugMessageLogged(String debugMessage) {
                Log.debug(debugMessage);
            }

            public void onDebugMessageLogged(String debugMessage, Exception exception) {
                Log.debug(debugMessage, exception);
            }

            public void onInfoMessageLogged(String infoMessage) {
                Log.info(infoMessage);
            }

            public void onErrorMessageLogged(String errorMessage) {
                Log.error(errorMessage);
            }

            public void onErrorMessageLogged(String errorMessage, Exception exception) {
                Log.error(errorMessage, exception);
            }

            public void onReceive() {

            }

            public void onDeviceAdded(AudioDeviceInfo device) {
                for (IAction1<AudioDeviceInfo> action : _onDeviceAdded) {
                    action.invoke(device);
                }
            }

            public void onDeviceRemoved(AudioDeviceInfo device) {
                for (IAction1<AudioDeviceInfo> action : _onDeviceRemoved) {
                    action.invoke(device);
                }
            }

            public void onDeviceChanged(AudioDeviceInfo device) {
                for (IAction1<AudioDeviceInfo> action : _onDeviceChanged) {
                    action.invoke(device);
                }
            }
        };

        // Each profile maps to the NativeAudioManagerUtilityBase flag of the same name. Any other
        // value, including null, is passed as -1.
        int profileInt = -1;
        if (profile == AudioDevicePreferenceProfile.AUDIO_VIDEO_CONFERENCE) {
            profileInt = NativeAudioManagerUtilityBase.AUDIO_VIDEO_CONFERENCE;
        } else if (profile == AudioDevicePreferenceProfile.AUDIO_ONLY_CONFERENCE) {
            profileInt = NativeAudioManagerUtilityBase.AUDIO_ONLY_CONFERENCE;
        }


        // SDK 31 is the dividing line for this class. Below it, the legacy utility is used,
        // setAudioCommunicationDeviceId rejects, and the listener adders throw.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
            amu = new NativeAudioManagerUtility2(context, profileInt, delegate);
        } else {
            Log.warn("Using legacy Android Audio Manager API. Some functionality may be unavailable." + " SDK in use: " + Build.VERSION.SDK_INT + ".");
            amu = new NativeAudioManagerUtility(context, profileInt, delegate);
        }

    }

    /**
     * Returns the device serialized as a string.
     *
     * @param device - The Android AudioDeviceInfo object to serialize.
     */
    public String serializeDevice(AudioDeviceInfo device) {
        return amu.serializeDevice(device);
    }

    /*
     * Sets the audio communication device using the device ID.
     *
     * @param deviceId - The ID of the device to set as the audio communication device.
     */
    public Promise<AudioDeviceInfo> setAudioCommunicationDeviceId(int deviceId) {
        // On SDK 30 and earlier the returned promise is rejected immediately. In that case amu is
        // not called and changeAudioDevicePromise keeps its previous value.
        Promise<AudioDeviceInfo> setAudioDevicePromise = new Promise<AudioDeviceInfo>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
            changeAudioDevicePromise = setAudioDevicePromise;
            CompletableFuture<AudioDeviceInfo> setAudioDeviceFuture = amu.setAudioCommunicationDevice(deviceId);
            // A failed future rejects with the Throwable wrapped in an Exception. A successful one
            // resolves with the device the native call returned. Each request settles its own
            // promise, so one that overlaps a later request still settles.
            setAudioDeviceFuture.handle((deviceInfo, t) -> t != null ? setAudioDevicePromise.reject(new Exception(t)) : setAudioDevicePromise.resolve(deviceInfo));
        } else {
            setAudioDevicePromise.reject(new UnsupportedOperationException("AudioManagerUtility.setAudioCommunicationDeviceId() is not supported for SDK 30 and earlier."));
        }

        return setAudioDevicePromise;
    }

    /*
     * Returns the available devices on the local machine as an array of AudioDeviceInfo objects.
     */
    public AudioDeviceInfo[] enumerateDevices() {
        return amu.enumerateDevices();
    }

    /*
     * Sets the audio communication device using AudioDeviceType.
     *
     * @param type - The device type to set as the audio communication device.
     */
    private Promise<AudioDeviceInfo> setAudioCommunicationDeviceType(AudioDeviceType type) {

        // Unlike the by-ID variant, this path has no SDK check and calls amu on every SDK level.
        Promise<AudioDeviceInfo> setAudioDevicePromise = new Promise<AudioDeviceInfo>();
        changeAudioDevicePromise = setAudioDevicePromise;

        // Each type maps to the NativeAudioManagerUtilityBase constant of the same name. Any other
        // type, including null, is passed as 0.
        int intType = 0;
        if (type == AudioDeviceType.BLUETOOTH_HEADSET) {
            intType = NativeAudioManagerUtilityBase.BLUETOOTH_HEADSET;
        } else if (type == AudioDeviceType.WIRED_HEADSET) {
            intType = NativeAudioManagerUtilityBase.WIRED_HEADSET;
        } else if (type == AudioDeviceType.BUILTIN_EARPIECE) {
            intType = NativeAudioManagerUtilityBase.BUILTIN_EARPIECE;
        } else if (type == AudioDeviceType.BUILTIN_SPEAKER) {
            intType = NativeAudioManagerUtilityBase.BUILTIN_SPEAKER;
        }

        CompletableFuture<AudioDeviceInfo> setAudioDeviceFuture = amu.setAudioCommunicationDeviceType(intType);
        setAudioDeviceFuture.handle((deviceInfo, t) -> t != null ? setAudioDevicePromise.reject(new Exception(t)) : setAudioDevicePromise.resolve(deviceInfo));

        return setAudioDevicePromise;
    }

    /*
     * Sets the speakers as the audio communication device.
     */
    public Promise<AudioDeviceInfo> setSpeakerOn() {
        return setAudioCommunicationDeviceType(AudioDeviceType.BUILTIN_SPEAKER);
    }

    /*
     * Sets the Bluetooth headset as the audio communication device.
     */
    public Promise<AudioDeviceInfo> setBluetoothOn() {
        return setAudioCommunicationDeviceType(AudioDeviceType.BLUETOOTH_HEADSET);
    }

    /*
     * Sets the earpiece as the audio communication device.
     */
    public Promise<AudioDeviceInfo> setEarpieceOn() {
        return setAudioCommunicationDeviceType(AudioDeviceType.BUILTIN_EARPIECE);
    }

    /*
     * Sets the wired headset as the audio communication device.
     */
    public Promise<AudioDeviceInfo> setWiredHeadsetOn() {
        return setAudioCommunicationDeviceType(AudioDeviceType.WIRED_HEADSET);
    }

    /*
     * Starts the audio device session.
     */
    public void startSession() {
        amu.startSession();
    }

    /*
     * Ends the audio device session.
     */
    public void endSession() {
        amu.endSession();
    }

    /*
     * Adds a new device added listener.
     *
     * Note: Only API 31 and later is supported.
     */
    public void addOnDeviceAdded(IAction1<AudioDeviceInfo> value) throws UnsupportedOperationException {
        // The SDK check comes first, so below SDK 31 even a null listener throws. On SDK 31 and
        // later a null listener is silently ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (value != null) {
                _onDeviceAdded.add(value);
            }
        } else {
            throw new UnsupportedOperationException("AudioManagerUtility.setAudioCommunicationDeviceId() is not supported for SDK 30 and earlier.");
        }
    }

    /*
     * Removes an existing device added listener.
     */
    public void removeOnDeviceAdded(IAction1<AudioDeviceInfo> value) {
        // Removal works on any SDK level. Null is ignored, and a listener added twice needs two
        // removals.
        if (value != null) {
            _onDeviceAdded.remove(value);
        }
    }

    /*
     * Adds a device removed listener.
     *
     * Note: Only API 31 and later is supported.
     */
    public void addOnDeviceRemoved(IAction1<AudioDeviceInfo> value) throws UnsupportedOperationException {
        // The SDK check comes first, so below SDK 31 even a null listener throws. On SDK 31 and
        // later a null listener is silently ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (value != null) {
                _onDeviceRemoved.add(value);
            }
        } else {
            throw new UnsupportedOperationException("AudioManagerUtility.setAudioCommunicationDeviceId() is not supported for SDK 30 and earlier.");
        }

    }

    /*
     * Removes an existing device removed listener.
     */
    public void removeOnDeviceRemoved(IAction1<AudioDeviceInfo> value) {
        if (value != null) {
            _onDeviceRemoved.remove(value);
        }
    }

    /*
     * Adds a device changed listener.
     *
     * Note: Only API 31 and later is supported.
     */
    public void addOnDeviceChanged(IAction1<AudioDeviceInfo> value) throws UnsupportedOperationException {
        // The SDK check comes first, so below SDK 31 even a null listener throws. On SDK 31 and
        // later a null listener is silently ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (value != null) {
                _onDeviceChanged.add(value);
            }
        } else {
            throw new UnsupportedOperationException("AudioManagerUtility.setAudioCommunicationDeviceId() is not supported for SDK 30 and earlier.");
        }
    }

    /*
     * Removes an existing device changed listener.
     */
    public void removeOnDeviceChanged(IAction1<AudioDeviceInfo> value) {
        if (value != null) {
            _onDeviceChanged.remove(value);
        }
    }
}
