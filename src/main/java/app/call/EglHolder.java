/*
 * Holds an optional WebRTC EGL base and a front-camera flag; the context getter returns null until
 * setEglBase supplies a base.
 */
package app.call;

import org.webrtc.EglBase;

public class EglHolder {
  private EglBase eglBase;
  boolean useFrontCamera = true;

  public EglBase getEglBase() {
    return eglBase;
  }

  public EglBase.Context getEglContext() {
    if (this.getEglBase() != null) {
      return this.getEglBase().getEglBaseContext();
    } else {
      return null;
    }
  }

  public void setEglBase(EglBase eglBase) {
    this.eglBase = eglBase;
  }
}
