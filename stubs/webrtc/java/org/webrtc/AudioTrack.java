// Stand-in for the WebRTC Android library (org.webrtc), whose served builds are native code that
// cannot load here. Plain Java: only what the project calls.

package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    private double volume = 1.0;

    AudioTrack(String id) {
        super(id);
    }

    /** Playout gain of a remote track, 0 to 10. */
    public void setVolume(double volume) {
        // Only stored here; WebRTC hands the gain to the native track.
        this.volume = volume;
    }
}
