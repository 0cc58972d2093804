/*
 * Names the commands a call accepts, from network setup to mic and camera toggles.
 */
package app.call;

public enum CallCommand {
  network,
  startVideo,
  changeVideoSize,
  changeAspectRatio,
  changeMaxBitrate,
  changeCamera,
  toggleMic,
  toggleCamera,
}
