// Stand-in for the WebRTC Android library (org.webrtc), whose served builds are native code that
// cannot load here. Plain Java: only what the project calls.

package org.webrtc;

/** Converts texture frames to I420 in the real library; the stand-in converts nothing. */
public class YuvConverter {
    public void release() {
    }
}
