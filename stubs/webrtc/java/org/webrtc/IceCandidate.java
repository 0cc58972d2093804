// Stand-in for the WebRTC Android library (org.webrtc), whose served builds are native code that
// cannot load here. Plain Java: only what the project calls.

package org.webrtc;

/** The stand-in gathers no candidates; the type is only named by PeerConnection.Observer. */
public class IceCandidate {
}
