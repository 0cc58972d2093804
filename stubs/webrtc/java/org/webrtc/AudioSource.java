// Stand-in for the WebRTC Android library (org.webrtc), whose served builds are native code that
// cannot load here. Plain Java: only what the project calls.

package org.webrtc;

/** The microphone source of an audio track; the stand-in holds nothing to free. */
public class AudioSource {
    public void dispose() {
    }
}
