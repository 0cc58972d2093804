// Stand-in for the WebRTC Android library (org.webrtc), whose served builds are native code that
// cannot load here. Plain Java: only what the project calls.

package org.webrtc;

/** What audio and video tracks share: an id and an enabled flag. */
public abstract class MediaStreamTrack {
    private final String id;
    private volatile boolean enabled = true;

    MediaStreamTrack(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    public boolean enabled() {
        return enabled;
    }

    /**
     * Returns nothing here; the library's setEnabled returns a boolean.
     */
    public void setEnabled(boolean enable) {
        enabled = enable;
    }
}
