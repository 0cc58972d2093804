// Stand-in for the WebRTC Android library (org.webrtc), whose served builds are native code that
// cannot load here. Plain Java: only what the project calls.

package org.webrtc;

/** The stand-in encodes nothing; a factory only says how the real one would. */
public interface VideoEncoderFactory {
}
