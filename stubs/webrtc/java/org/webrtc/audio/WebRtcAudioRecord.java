// Stand-in for the WebRTC Android library (org.webrtc), whose served builds are native code that
// cannot load here. Plain Java: only what the project calls.

package org.webrtc.audio;

import java.nio.ByteBuffer;

/**
 * The engine's microphone recorder, with the project's own record callback: each recorded buffer
 * is handed to the callback set here.
 */
public class WebRtcAudioRecord {
    public interface WebRtcAudioRecordCallback {
        void onWebRtcAudioRecord(ByteBuffer buffer);
    }

    private static volatile WebRtcAudioRecordCallback recordCallback;

    /**
     * This stub only stores the callback and never calls it, since nothing is recorded.
     */
    public static void setRecordCallback(WebRtcAudioRecordCallback callback) {
        recordCallback = callback;
    }
}
