// Stand-in for the WebRTC Android library (org.webrtc), whose served builds are native code that
// cannot load here. Plain Java: only what the project calls.

package org.webrtc;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A peer connection that relays no media. Its offers and answers describe its streams' tracks; it
 * reports ICE CONNECTED once it has a local and a remote description and CLOSED when closed, and a
 * remote offer brings one remote stream (an audio and a video track) through onAddStream. Callbacks
 * run on the calling thread.
 */
public class PeerConnection {
    public enum IceConnectionState { CONNECTED, DISCONNECTED, CLOSED }

    public enum PeerConnectionState { CONNECTED, CLOSED }

    public enum SignalingState { STABLE, CLOSED }

    public enum IceGatheringState { COMPLETE }

    public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onConnectionChange(PeerConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);
    }

    public static class IceServer {
        public final String url;
        public final String username;
        public final String password;

        public IceServer(String url) {
            this(url, "", "");
        }

        public IceServer(String url, String username, String password) {
            this.url = url;
            this.username = username;
            this.password = password;
        }

        @Override
        public String toString() {
            return url + " [" + username + ":" + password + "]";
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    private final Observer observer;
    private final List<MediaStream> localStreams = new ArrayList<>();
    private final String sessionId = Long.toString(Math.abs(UUID.randomUUID().getMostSignificantBits()));
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private MediaStream remoteStream;
    private boolean connected;
    private boolean closed;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    public synchronized boolean addStream(MediaStream stream) {
        if (localStreams.contains(stream)) {
            return false;
        }
        return localStreams.add(stream);
    }

    public synchronized void removeStream(MediaStream stream) {
        localStreams.remove(stream);
    }

    /**
     * The constraints are ignored, as in createAnswer; the SDP holds only an m-line per local
     * track, with none of the ICE credentials, fingerprints or codec lines the library writes.
     */
    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        create(sdpObserver, SessionDescription.Type.OFFER);
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (remoteDescription == null || remoteDescription.type != SessionDescription.Type.OFFER) {
            sdpObserver.onCreateFailure("CreateAnswer called without a remote offer.");
            return;
        }
        create(sdpObserver, SessionDescription.Type.ANSWER);
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        if (set(sdpObserver, sdp)) {
            localDescription = sdp;
            sdpObserver.onSetSuccess();
            // Gathering is reported complete at once and onIceCandidate is never called, where the
            // library gathers candidates after a local description is set.
            observer.onIceGatheringChange(IceGatheringState.COMPLETE);
            connectIfReady();
        }
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        if (set(sdpObserver, sdp)) {
            remoteDescription = sdp;
            sdpObserver.onSetSuccess();
            // The remote SDP is not read: any offer gives the same one stream, made once per
            // connection, and onAddTrack is never called.
            if (sdp.type == SessionDescription.Type.OFFER && remoteStream == null) {
                remoteStream = new MediaStream(UUID.randomUUID().toString());
                remoteStream.addTrack(new AudioTrack(UUID.randomUUID().toString()));
                remoteStream.addTrack(new VideoTrack(UUID.randomUUID().toString(), new VideoSource()));
                observer.onAddStream(remoteStream);
            }
            connectIfReady();
        }
    }

    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        observer.onSignalingChange(SignalingState.CLOSED);
        observer.onIceConnectionChange(IceConnectionState.CLOSED);
        observer.onConnectionChange(PeerConnectionState.CLOSED);
    }

    public void dispose() {
        close();
        localStreams.clear();
    }

    private void create(SdpObserver sdpObserver, SessionDescription.Type type) {
        if (closed) {
            sdpObserver.onCreateFailure("The peer connection is closed.");
            return;
        }
        StringBuilder sdp = new StringBuilder("v=0\r\no=- " + sessionId + " 2 IN IP4 127.0.0.1\r\n"
                + "s=-\r\nt=0 0\r\n");
        synchronized (this) {
            for (MediaStream stream : localStreams) {
                for (AudioTrack track : stream.audioTracks) {
                    appendTrack(sdp, "audio 9 RTP/AVP 111", stream, track);
                }
                for (VideoTrack track : stream.videoTracks) {
                    appendTrack(sdp, "video 9 RTP/AVP 96", stream, track);
                }
            }
        }
        sdpObserver.onCreateSuccess(new SessionDescription(type, sdp.toString()));
    }

    private static void appendTrack(StringBuilder sdp, String media, MediaStream stream,
            MediaStreamTrack track) {
        sdp.append("m=").append(media).append("\r\n")
                .append("a=msid:").append(stream.getId()).append(' ').append(track.id()).append("\r\n")
                .append("a=sendonly\r\n");
    }

    private boolean set(SdpObserver sdpObserver, SessionDescription sdp) {
        if (closed) {
            sdpObserver.onSetFailure("The peer connection is closed.");
            return false;
        }
        // Only the leading v=0 is checked, where the library parses the whole SDP.
        if (sdp.description == null || !sdp.description.startsWith("v=0")) {
            sdpObserver.onSetFailure("Failed to parse SessionDescription.");
            return false;
        }
        return true;
    }

    private void connectIfReady() {
        // The connected state comes as soon as both descriptions are set, with no ICE checks, and
        // DISCONNECTED is never reported.
        if (!connected && localDescription != null && remoteDescription != null) {
            connected = true;
            observer.onSignalingChange(SignalingState.STABLE);
            observer.onIceConnectionChange(IceConnectionState.CONNECTED);
            observer.onConnectionChange(PeerConnectionState.CONNECTED);
        }
    }
}
