package fm.media;

/** 
 * Native audio recorder record events. 
 */

public interface NativeAudioRecordEvent {
	/**
	 * Indicates a new buffer has been recorded.
	 * 
	 * @param buffer buffer with region of recorded audio.
	 * @param bufferSize size of the recorded region.
	 * @param timestamp timestamp of the captured buffer.
	 */
  public void onBufferCaptured(final byte[] buffer, final int bufferSize, long timestamp);
  /**
   * Indicates the current state has something which should be brought to the user's attention.
   * @param message string to inform the wrapper about.
   */
  public void onInfoMessageLogged(final String message);
  /**
   * Passes a debug message.
   * 
   * @param message
   *          string message to pass down to wrapper.
   */
  public void onDebugMessageLogged(final String message);
  /**
   * Passes a debug message.
   * 
   * @param message string message to pass down to wrapper.
   * @param error error to pass down to wrapper.
   */
  public void onDebugMessageLogged(final String message, final Exception error);
  /**
   * Indicates there has been an error which should be brought to the user's attention.
   * @param message string to inform the wrapper about.
   */
  public void onErrorMessageLogged(final String message);
  /**
   * Indicates there has been an error which should be brought to the user's attention.
   * 
   * @param message
   *          string message to pass down to wrapper.
   * @param error
   *          error to pass down to wrapper.
   */
  public void onErrorMessageLogged(final String message, final Exception error);
  /**
  * Indicates a broadcast receiver has received a new intent.
  */
  public void onReceive();
  /**
  * Indicates the communication device was switched.
  */
  public void onCommunicationDeviceSwitch();
 /**
  * Indicates there has been a fatal error to bring user's attention and wrapper should react to.
  * @param message string to inform the wrapper about.
  */
  public void onFatalMessageLogged(final String message);
  /**
   * Indicates a warning which should be brought to the user's attention.
   * @param message string to inform the user about.
   */
  public void onWarnMessageLogged(final String message);
}
