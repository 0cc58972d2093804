/*
 * Runs one Android WebRTC session that is signalled over a Socket.IO connection. It captures
 * camera and microphone into a local stream, sends that stream on one publish peer connection, and
 * opens one receiving peer connection for each publisher being viewed and each audio being played.
 * Callers use public methods that return RxJava observables; most media work is queued onto one
 * static executor thread, with mediaLock serialising camera and microphone toggles and releaseLock
 * keeping init2, stopVideo2, disconnect2 and release2 apart. Socket events update the publisher
 * and stream maps, and view, play-audio and media-change requests pass through subjects that
 * initRxSubscriptions merges and handles one at a time. The expected order is init2, startVideo2,
 * webSocketConnect2, then disconnect2 and release2.
 */
package app.call;

import android.app.Activity;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Process;
import android.view.Display;
import android.view.Surface;

import errors.RtcException;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableSource;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;

import java.io.File;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.DataChannel;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.IceCandidate;
import org.webrtc.Logging;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SoftwareVideoDecoderFactory;
import org.webrtc.SoftwareVideoEncoderFactory;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoDecoderFactory;
import org.webrtc.VideoEncoderFactory;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;
import org.webrtc.audio.AudioDeviceModule;
import org.webrtc.audio.JavaAudioDeviceModule;
import org.webrtc.audio.WebRtcAudioRecord;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

public class WebRtcClient implements WebRtcAudioRecord.WebRtcAudioRecordCallback {
    /**
     * Static, so every instance shares it, and single-threaded, so camera switches, size, aspect
     * and rotation changes, light toggles, socket setup and local stream creation run one after
     * another in submission order. The semaphore acquisitions in the camera and microphone chains
     * happen on this thread, so a held mediaLock blocks every later task queued here.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Created by startStatsTimer once the socket is set up and cancelled by disconnect2; its task
     * runs updateRotationIfChanged every 2000 ms.
     */
    private Timer refreshTimer;
    /**
     * Built by init2 through createPeerConnectionFactory2 and disposed by release2;
     * createLocalMediaStream fails with an error while it is null, so startVideo2 only works
     * between those two calls.
     */
    private PeerConnectionFactory peerConnectionFactory;
    /**
     * The single sending connection. Null means nothing is published, which requestSourcesIfNeeded
     * uses to choose between publishing and stopping; the stopPublish ack, releaseVideoResources,
     * disconnect2 and release2 each clear it.
     */
    private PeerConnection publisherConnection;
    private PeerObserver publisherObserver;
    private VideoSource videoSource;
    private VideoTrack videoTrack;
    /**
     * The WebRTC stream holding the local audio and video tracks; a non-null value also tells
     * handleJoinResponse that a media-change request should be queued after joining.
     */
    private MediaStream mediaStream;
    /**
     * Wrapper around mediaStream that callers receive; publishStream rebuilds it with localName as
     * its id, and releaseVideoResources and release2 clear it together with mediaStream.
     */
    public StreamWrapper localMediaStream;
    private AudioTrack audioTrack;
    private AudioSource audioSource;
    private VideoCapturer videoCapturer;
    /**
     * Rebuilt from the joinRoom response and left null until one carries iceServers, so it holds
     * the server list for every connection created after joining.
     */
    private LinkedList<PeerConnection.IceServer> iceServers;
    /**
     * When non-empty, this list replaces the URL list of every server entry from the join
     * response, while each entry's username and credential are still applied to the replacement
     * URLs.
     */
    private List<String> turnUrls;
    private WebRtcConfig webRtcConfig;
    private SurfaceTextureHelper surfaceTextureHelper;
    private RotatingCapturerObserver videoCapturerAdapter;
    private AudioRecord audioRecord;
    private AudioRecordThread audioRecordThread;
    private Activity activity;
    /**
     * Holds the signalling chains of one connection; webSocketConnect2 creates it and disconnect2
     * disposes and nulls it, after which sendOffer and the SDP handlers return without starting
     * anything.
     */
    private CompositeDisposable connectDisposables;
    /**
     * Lives from init2 to release2 and also serves as the initialised flag: init2 throws while it
     * is set, release2 returns early while it is null.
     */
    private CompositeDisposable rxDisposables;
    private EglHolder cameraSettings;
    private Context context;
    private GPUImageFilter filter;
    private String roomName;
    private String localName;
    private Socket socket;
    /**
     * One permit, so at most one of the start and stop camera or microphone chains runs its body
     * at a time; each acquires on the executor thread and releases in doFinally, which runs on
     * completion, error or disposal.
     */
    private final Semaphore mediaLock = new Semaphore(1);
    /**
     * A random UUID set when createLocalMediaStream builds a new stream and cleared by
     * releaseVideoResources; updateRotationIfChanged sends nothing while it is null.
     */
    private String localStreamId = null;
    private VideoSize videoSize = new VideoSize("VGA", 640, 480);
    private int frameRate = 30;
    /**
     * Sent divided by 1000: the default 10 * 1000 * 1000 = 10,000,000 goes out as 10000 in the
     * maxBitrateKbs field of publish, view, playAudio and answer messages.
     */
    private int maxBitrateKbs = 10 * 1000 * 1000;
    /**
     * Zero means no ratio was set; getEffectiveAspectRatio then derives one from videoSize, and
     * startCaptureInternal passes the raw value to the capture adapter.
     */
    private double aspectRatio = 0;
    /**
     * Angle given to the capture adapter through setRotation at each capture start; it is separate
     * from rotation, which is derived from the display and reported to the server.
     */
    private int videoAngle = 0;
    private long lastAudioLevelTime = 0;
    /**
     * No method here changes it, so every local stream starts the local recording thread and every
     * stopPublish ack restarts it.
     */
    private boolean audioRecordEnabled = true;
    /**
     * Remote streams keyed by publisher name, filled by PeerObserver.onAddStream for VIEW
     * connections and emptied by stop-view, publisher removal and disconnect2.
     */
    private final Map<String, StreamWrapper> remoteStreams = new ConcurrentHashMap<>();
    /**
     * Streams of played audio keyed by audio hash, filled by PeerObserver.onAddStream for
     * PLAY_AUDIO connections.
     */
    private final Map<String, StreamWrapper> playAudioStreams = new ConcurrentHashMap<>();
    /**
     * Known publishers keyed by name, filled from the join response and publisherAdded events;
     * startViewInternal refuses names missing here.
     */
    private final Map<String, Publisher> publishers = new ConcurrentHashMap<>();
    /**
     * Names the app has asked to view, with key equal to value. Entries survive until
     * stopViewInternal or disconnect2, so a publisher that appears or returns later is viewed
     * again automatically.
     */
    private final Map<String, String> viewRequests = new ConcurrentHashMap<>();
    private boolean cameraEnabled = true;
    private boolean micEnabled = true;
    /**
     * Starts at -1, which no computed angle equals, so the first check after a local stream exists
     * always sends an update.
     */
    private int rotation = -1;
    /**
     * Forces updateRotationIfChanged to send even when the angle is unchanged; set after a camera
     * switch and when the local stream is created.
     */
    private boolean rotationChanged = false;
    private boolean audioOnly = false;
    /**
     * When true, media changes publish or stop publishing on their own through
     * requestSourcesIfNeeded.
     */
    public boolean autoPublish = true;
    /**
     * Set by the join response and cleared by disconnect2; requestSourcesIfNeeded,
     * updateRotationIfChanged and onSignalingError act only while it is true.
     */
    private boolean connected = false;
    /**
     * True from connectSocket until the join response or disconnect2; together with connected it
     * forms isActive.
     */
    private boolean connecting = false;
    /**
     * Receiving connections and their observers are stored in pairs under the same key, and every
     * teardown marks the observer released before closing the connection so late callbacks are
     * ignored.
     */
    private Map<String, PeerConnection> viewerConnections = new ConcurrentHashMap<>();
    private Map<String, PeerObserver> viewerObservers = new ConcurrentHashMap<>();
    private Map<String, PeerConnection> playAudioConnections = new ConcurrentHashMap<>();
    private Map<String, PeerObserver> playAudioObservers = new ConcurrentHashMap<>();
    /**
     * Passed to every capturer created by the enumerators; stopCaptureInternal parks its emitter
     * here until the camera reports closed, disconnected or an error.
     */
    private CameraEventsListener cameraEventsListener = new CameraEventsListener();
    /**
     * Guards against starting capture twice or stopping it when idle; set only after startCapture
     * is called and cleared only after stopCapture returns without interruption.
     */
    private boolean videoCapturing = false;
    private boolean lightOn = false;
    /**
     * The subjects below are hot and keep no history, so a subscriber sees only events emitted
     * after it subscribes; the waits in the view and play paths subscribe just after triggering
     * the work.
     */
    private Subject<ConnectionEvent> connectionEvents = PublishSubject.create();
    private Subject<StreamWrapper> addedStreamEvents = PublishSubject.create();
    private Subject<StreamWrapper> removedStreamEvents = PublishSubject.create();
    private Subject<StreamWrapper> updatedStreamEvents = PublishSubject.create();
    private Subject<StreamWrapper> playAudioEvents = PublishSubject.create();
    private Subject<StreamWrapper> removedPlayAudioEvents = PublishSubject.create();
    private Subject<Float> audioLevelEvents = PublishSubject.create();
    private Subject<JSONObject> messageEvents = PublishSubject.create();
    private Subject<Publisher> publisherAddedEvents = PublishSubject.create();
    private Subject<Publisher> publisherRemovedEvents = PublishSubject.create();
    /**
     * Fed only by the observer of the publish connection, named localName: true on ICE connected,
     * false on disconnected or closed; publishStream completes on its first value.
     */
    private Subject<Boolean> iceConnectedEvents = PublishSubject.create();
    private Subject<LogEntry> logEvents = PublishSubject.create();
    /**
     * Together with mediaChangedEvents and playAudioRequestEvents this feeds the single request
     * queue built in initRxSubscriptions.
     */
    private Subject<ViewRequest> sourceRequestEvents = PublishSubject.create();
    private Subject<PlayAudioRequest> playAudioRequestEvents = PublishSubject.create();
    private Subject<StreamChangedEvent> mediaChangedEvents = PublishSubject.create();
    /**
     * One permit held by init2, stopVideo2, disconnect2 and release2 so none of them tears down or
     * builds state while another is running.
     */
    private final Semaphore releaseLock = new Semaphore(1);


    /**
     * Builder form of AudioRecord, chosen by startAudioRecordThread on API 23 and later.
     */
    private static AudioRecord createAudioRecord(int audioSource, int sampleRate, int channelConfig, int audioFormat, int bufferSize) {
        return new AudioRecord.Builder()
                .setAudioSource(audioSource)
                .setAudioFormat(new AudioFormat.Builder()
                        .setEncoding(audioFormat)
                        .setSampleRate(sampleRate)
                        .setChannelMask(channelConfig)
                        .build())
                .setBufferSizeInBytes(bufferSize)
                .build();
    }

    /**
     * Constructor form of AudioRecord for devices below API 23.
     */
    private static AudioRecord createAudioRecordLegacy(int audioSource, int sampleRate, int channelConfig, int audioFormat, int bufferSize) {
        return new AudioRecord(audioSource, sampleRate, channelConfig, audioFormat, bufferSize);
    }

    /**
     * The filter is stored as well as applied, because the capture adapter is replaced on camera
     * switches and startCaptureInternal hands the stored filter to whichever adapter exists.
     */
    public void setFilter(GPUImageFilter filter) {
        this.filter = filter;
        if (videoCapturerAdapter != null) {
            videoCapturerAdapter.setFilter(filter);
        }
    }

    public GPUImageFilter getFilter() {
        return filter;
    }

    /**
     * True while the back camera is in use: selectCamera tries front-facing devices first when
     * useFrontCamera is set.
     */
    public boolean isUseBackCamera() {
        // useFrontCamera is flipped by changeCameraInternal and set by startVideo2, so this value
        // changes with those calls.
        return !cameraSettings.useFrontCamera;
    }

    Activity getActivity() {
        return activity;
    }

    public Observable<StreamWrapper> getAddedStreamEvents() {
        return addedStreamEvents;
    }

    public Observable<StreamWrapper> getUpdatedStreamEvents() {
        return updatedStreamEvents;
    }

    public Observable<StreamWrapper> getPlayAudioEvents() {
        return playAudioEvents;
    }

    public Observable<StreamWrapper> getRemovedPlayAudioEvents() {
        return removedPlayAudioEvents;
    }

    public Observable<StreamWrapper> getRemovedStreamEvents() {
        return removedStreamEvents;
    }

    public Observable<Publisher> getPublisherAddedEvents() {
        return publisherAddedEvents;
    }

    public Observable<Publisher> getPublisherRemovedEvents() {
        return publisherRemovedEvents;
    }

    public Observable<ConnectionEvent> getConnectionEvents() {
        return connectionEvents;
    }

    public Observable<LogEntry> getLogEvents() {
        return logEvents;
    }

    public Observable<Float> getAudioLevelEvents() {
        return audioLevelEvents;
    }

    public int getFrameRate() {
        return frameRate;
    }

    public boolean isMicEnabled() {
        return micEnabled;
    }

    public void setMaxBitrateKbs(int kbs) {
        maxBitrateKbs = kbs;
    }

    public void setTurnUrls(List<String> urls) {
        turnUrls = urls;
    }

    /**
     * These matchers ignore the stream and return TRUE; they turn "a matching stream arrived" into
     * the Boolean result that the queued request chains expect.
     */
    private static Boolean matchAll(StreamWrapper streamWrapper) {
        return Boolean.TRUE;
    }

    private static Boolean matchAllPublished(StreamWrapper streamWrapper) {
        return Boolean.TRUE;
    }

    private static Boolean matchAllStreams(StreamWrapper streamWrapper) {
        return Boolean.TRUE;
    }

    private static Boolean matchAllRemote(StreamWrapper streamWrapper) {
        return Boolean.TRUE;
    }

    /**
     * Runs from the joinRoom ack on a socket thread. State flags change and CONNECTED is emitted
     * before parsing, so a later JSON failure still leaves the client marked connected.
     */
    private void handleJoinResponse(JSONObject response) throws JSONException {
        // Setting connected before the media-change request below lets requestSourcesIfNeeded see
        // a live connection and publish.
        connecting = false;
        connected = true;
        connectionEvents.onNext(new ConnectionEvent(ConnectionState.CONNECTED));

        // iceServers
        if (response.has("iceServers")) {
            // Each join response replaces the whole list. A JSON error inside the loop is
            // swallowed, leaving the servers parsed so far.
            iceServers = new LinkedList<>();
            try {
                JSONArray jsonArray = response.getJSONArray("iceServers");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject iceServer = jsonArray.getJSONObject(i);
                    List<String> urls = new LinkedList<>();
                    // Example: turnUrls [a, b] and two server entries that both carry username and
                    // credential give four servers, a and b once with each entry's credentials.
                    if (turnUrls != null && !turnUrls.isEmpty()) {
                        Logger.debug("use local turnUrls:" + turnUrls);
                        urls = turnUrls;
                    } else {
                        JSONArray jsonArray2 = iceServer.getJSONArray("urls");
                        for (int j = 0; j < jsonArray2.length(); j++) {
                            urls.add(jsonArray2.getString(j));
                        }
                    }
                    for (String url : urls) {
                        // Credentials are attached only when both keys are present; otherwise the
                        // URL is added on its own.
                        if (iceServer.has("username") && iceServer.has("credential")) {
                            String username = iceServer.getString("username");
                            String credential = iceServer.getString("credential");
                            iceServers.add(new PeerConnection.IceServer(url, username,
                                    credential));
                        } else {
                            iceServers.add(new PeerConnection.IceServer(url));
                        }
                    }
                    Logger.debug("iceServers:" + iceServers);
                }
            } catch (JSONException e) {
            }
        }

        // A local stream created before joining could not be published; this queues
        // requestDefaultSources so it is published now that connected is true.
        if (mediaStream != null) {
            mediaChangedEvents.onNext(new StreamChangedEvent());
        }

        // publishers
        JSONArray jsonArray = response.getJSONArray("publishers");
        // The publishers key is required: without it getJSONArray throws, and onJoinRoomResponse
        // rethrows after CONNECTED has already gone out.
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject node = jsonArray.getJSONObject(i);
            String name = node.getString("name");
            // Defaults here are false, while addPublisher and updateStreamState default camera and
            // mic to true when the keys are absent.
            boolean cameraOn = node.optBoolean("camera", false);
            boolean micOn = node.optBoolean("mic", false);
            Publisher publisher = new Publisher(name, cameraOn, micOn);
            publishers.put(name, publisher);
            publisherAddedEvents.onNext(publisher);
            // A view asked for before the publisher was known is queued again now, through the
            // same request queue as other view requests.
            if (viewRequests.get(name) != null) {
                sourceRequestEvents.onNext(new ViewRequest(name, true));
            }
        }
    }

    /**
     * A participant leaving gets the same teardown as a publisherRemoved event.
     */
    private void handleParticipantLeft(JSONObject response) throws JSONException {
        removePublisher(response);
    }

    /**
     * A second event with the same name replaces the stored publisher and emits
     * publisherAddedEvents again; a pending view request for the name is queued each time.
     */
    private synchronized void addPublisher(JSONObject publisherInfo) throws JSONException {
        String name = publisherInfo.getString("name");
        boolean cameraOn = publisherInfo.optBoolean("camera", true);
        boolean micOn = publisherInfo.optBoolean("mic", true);
        Publisher publisher = new Publisher(name, cameraOn, micOn);
        publishers.put(name, publisher);
        publisherAddedEvents.onNext(publisher);
        if (viewRequests.get(name) != null) {
            sourceRequestEvents.onNext(new ViewRequest(name, true));
        }
    }

    /**
     * Steps run in this order so the observer ignores callbacks raised while its connection
     * closes. Names not held in a map are skipped without error. viewRequests keeps the name, so a
     * later publisherAdded for it reopens the view.
     */
    private void removePublisher(JSONObject publisherInfo) throws JSONException {
        String name = publisherInfo.getString("name");
        PeerObserver peerObserver = viewerObservers.remove(name);
        if (peerObserver != null) {
            peerObserver.markReleased();
        }
        PeerConnection peer = viewerConnections.remove(name);
        if (peer != null) {
            peer.close();
        }
        StreamWrapper streamWrapper = remoteStreams.remove(name);
        if (streamWrapper != null) {
            removedStreamEvents.onNext(streamWrapper);
        }
        Publisher publisher = publishers.remove(name);
        if (publisher != null) {
            publisherRemovedEvents.onNext(publisher);
        }
    }

    /**
     * Publisher flags are updated even when nothing is viewed; updatedStreamEvents fires only when
     * a remote stream for the name exists, after its audio and video flags are applied.
     */
    private synchronized void updateStreamState(JSONObject stateInfo) throws JSONException {
        String name = stateInfo.getString("name");
        boolean cameraOn = stateInfo.optBoolean("camera", true);
        boolean micOn = stateInfo.optBoolean("mic", true);
        Publisher publisher = publishers.get(name);
        if (publisher != null) {
            publisher.cameraOn = cameraOn;
            publisher.micOn = micOn;
        }
        StreamWrapper streamWrapper = remoteStreams.get(name);
        if (streamWrapper != null) {
            streamWrapper.setVideoEnabled(cameraOn);
            streamWrapper.setAudioEnabled(micOn);
            updatedStreamEvents.onNext(streamWrapper);
        }
    }

    /**
     * Driven by the server's stopAudio event and keyed by audio_hash; unlike stopPlayAudioInternal
     * it sends nothing back over the socket.
     */
    private void removePlayAudioStream(JSONObject streamInfo) throws JSONException {
        String audioHash = streamInfo.getString("audio_hash");
        PeerObserver peerObserver = playAudioObservers.remove(audioHash);
        if (peerObserver != null) {
            peerObserver.markReleased();
        }
        PeerConnection peer = playAudioConnections.remove(audioHash);
        if (peer != null) {
            peer.close();
        }
        StreamWrapper streamWrapper = playAudioStreams.remove(audioHash);
        if (streamWrapper != null) {
            removedPlayAudioEvents.onNext(streamWrapper);
        }
    }

    /**
     * Completes pending stop requests once the camera has been closed.
     */
    private static class CameraEventsListener implements CameraVideoCapturer.CameraEventsHandler {
        private List<ObservableEmitter<Boolean>> pendingRequests = new ArrayList<>();
        private boolean cameraReady = false;

        /**
         * With the camera not open or running nothing would ever report it closed, so the request
         * completes at once with TRUE; otherwise it is held until closed, disconnected or an error
         * arrives.
         */
        synchronized void waitForCameraReady(ObservableEmitter<Boolean> e) {
            if (cameraReady == false) {
                e.onNext(Boolean.TRUE);
                e.onComplete();
            } else {
                pendingRequests.add(e);
            }
        }

        @Override
        public synchronized void onCameraError(String error) {
            Logger.warn(error);
            // Every waiting stop fails with an RtcException carrying the camera's message, and the
            // camera is treated as not ready afterwards.
            for (ObservableEmitter<Boolean> e : pendingRequests) {
                e.onError(new RtcException("onCameraError:" + error));
            }
            pendingRequests.clear();
            cameraReady = false;
        }

        @Override
        public synchronized void onCameraDisconnected() {
            // A disconnect resolves pending stops the same way as a normal close.
            Logger.trace();
            for (ObservableEmitter<Boolean> e : pendingRequests) {
                e.onNext(true);
                e.onComplete();
            }
            pendingRequests.clear();
            cameraReady = false;
        }

        @Override
        public synchronized void onCameraFreezed(String errorDescription) {
            // A freeze marks the camera not ready but leaves pending stops waiting for a close or
            // error.
            Logger.debug(errorDescription);
            cameraReady = false;
        }

        @Override
        public synchronized void onCameraOpening(String cameraName) {
            // Opening and the first frame both mark the camera ready, so a stop issued after
            // either waits for the close callback.
            Logger.debug(cameraName);
            cameraReady = true;
        }

        @Override
        public synchronized void onFirstFrameAvailable() {
            Logger.trace();
            cameraReady = true;
        }

        @Override
        public synchronized void onCameraClosed() {
            Logger.trace();
            for (ObservableEmitter<Boolean> e : pendingRequests) {
                e.onNext(true);
                e.onComplete();
            }
            pendingRequests.clear();
            cameraReady = false;
        }
    }

    /**
     * Plain state changes keep code 0 and an empty message; every ERROR built in this class also
     * uses code 0, with the text from the socket or signalling error.
     */
    public static class ConnectionEvent {
        public int errorCode = 0;
        public String errorMessage = "";
        public ConnectionState state;

        ConnectionEvent(ConnectionState state) {
            this.state = state;
        }

        ConnectionEvent(ConnectionState state, int errorCode, String errorMessage) {
            this.state = state;
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
        }
    }

    /**
     * Immutable settings bundle. init2 builds one with fixed values; this class reads
     * enableTracing, videoCodec, useHardwareCodec, enableFlexFec, disableAgc, useOpenSlesAdm,
     * disableHardwareAec, disableHardwareNs and enableAecDump from it.
     */
    public static class WebRtcConfig {
        public final boolean audioOnly;
        public final boolean enableTracing;
        public final int videoWidth;
        public final int videoHeight;
        public final int videoFps;
        public final int minBitrate;
        public final String videoCodec;
        public final boolean enableFlexFec;
        public final boolean useHardwareCodec;
        public final int maxAudioBitrate;
        public final String audioCodec;
        public final boolean enableLowLatency;
        public final boolean enableAecDump;
        public final boolean enableRtcEventLog;
        public final boolean useOpenSlesAdm;
        public final boolean disableHardwareAec;
        public final boolean enableMediaCodec;
        public final boolean disableHardwareNs;
        public final boolean disableAgc;
        public final boolean enableVerboseLogging;

        public WebRtcConfig(boolean audioOnly, boolean enableTracing, int videoWidth,
                            int videoHeight, int videoFps, int minBitrate, String videoCodec,
                            boolean useHardwareCodec, boolean enableFlexFec, int maxAudioBitrate,
                            String audioCodec, boolean enableLowLatency, boolean enableAecDump,
                            boolean enableRtcEventLog, boolean useOpenSlesAdm,
                            boolean disableHardwareAec, boolean enableMediaCodec,
                            boolean disableHardwareNs, boolean disableAgc,
                            boolean enableVerboseLogging) {
            this.audioOnly = audioOnly;
            this.enableTracing = enableTracing;
            this.videoWidth = videoWidth;
            this.videoHeight = videoHeight;
            this.videoFps = videoFps;
            this.minBitrate = minBitrate;
            this.videoCodec = videoCodec;
            this.enableFlexFec = enableFlexFec;
            this.useHardwareCodec = useHardwareCodec;
            this.maxAudioBitrate = maxAudioBitrate;
            this.audioCodec = audioCodec;
            this.enableLowLatency = enableLowLatency;
            this.enableAecDump = enableAecDump;
            this.enableRtcEventLog = enableRtcEventLog;
            this.useOpenSlesAdm = useOpenSlesAdm;
            this.disableHardwareAec = disableHardwareAec;
            this.enableMediaCodec = enableMediaCodec;
            this.disableHardwareNs = disableHardwareNs;
            this.disableAgc = disableAgc;
            this.enableVerboseLogging = enableVerboseLogging;
        }
    }

    /**
     * Chooses the signalling event names (publish, view, playAudio) and which connection map a
     * peer belongs to.
     */
    enum PeerRole {
        PUBLISH, VIEW, PLAY_AUDIO
    }

    /**
     * Values pushed on connectionEvents: CONNECTED after joining, DISCONNECTED on socket loss
     * while inactive or when a peer closes, ERROR on socket loss while active or a signalling
     * failure, RELEASED at the end of release2.
     */
    public enum ConnectionState {
        CONNECTED, DISCONNECTED, RELEASED, ERROR
    }

    /**
     * Sets nothing up; init2 must run before any media or connection call.
     */
    public WebRtcClient() {
        Logger.trace();
        logEvents.onNext(new LogEntry(LogLevel.DEBUG, "constructor()", null));
    }

    /**
     * Without rxDisposables, meaning init2 has not set it, no queue is built. concatMap subscribes
     * to one request's observable only after the previous one completes, so view, stop-view,
     * play-audio and media-change work never overlaps and runs in arrival order.
     */
    private void initRxSubscriptions() {
        if (rxDisposables == null) {
            return;
        }

        Disposable disposable = Observable.merge(mediaChangedEvents, sourceRequestEvents,
                        playAudioRequestEvents)
                .concatMap(this::requestSourceRx)
                .subscribe(WebRtcClient::logRequestSourceReturned, WebRtcClient::logRequestSourceError);
        rxDisposables.add(disposable);
    }

    /**
     * Logs each completed request's result; the queue keeps running after FALSE results.
     */
    private static void logRequestSourceReturned(Boolean result) {
        Logger.debug("<<< requestSource ret:" + result);
    }

    private static void logRequestSourceError(Throwable e) {
        Logger.errorWithThrowable("requestSource error.", e);
    }

    private static void logError(Throwable e) {
        Logger.error(e.getMessage());
    }

    private static void logResult(Boolean result) {
        Logger.debug(result.toString());
    }

    /**
     * Wrapping in just and flatMap defers requestSource until concatMap reaches this item, so it
     * reads the camera, mic and connection state at that moment rather than when the request was
     * queued.
     */
    private ObservableSource<Boolean> requestSourceRx(Object object) {
        return Observable.just(object).flatMap((source) -> {
            return requestSource(source);
        });
    }

    /**
     * Anything that is neither a view nor a play-audio request, in practice a StreamChangedEvent,
     * applies the current camera and mic flags through requestDefaultSources.
     */
    private ObservableSource<Boolean> requestSource(Object source) {
        if (source instanceof ViewRequest) {
            ViewRequest request = (ViewRequest) source;
            Logger.debug(">>> requestSource ruh:" + request.roomUserHash
                    + " view:" + request.view);
            if (request.view) {
                return startViewSource(request.roomUserHash);
            } else {
                return stopViewSource(request.roomUserHash);
            }
        } else if (source instanceof PlayAudioRequest) {
            PlayAudioRequest request = (PlayAudioRequest) source;
            Logger.debug(">>> requestSource ah:" + request.audioHash
                    + " play:" + request.play);
            if (request.play) {
                return startPlayAudio(request.audioHash);
            } else {
                return stopPlayAudioSource(request.audioHash);
            }
        } else {
            Logger.debug(">>> requestSource camera:" + cameraEnabled + " mic:" + micEnabled);
            return requestDefaultSources();
        }
    }

    /**
     * Used by onErrorReturn so a 1000 ms timeout becomes FALSE and completes normally, keeping the
     * request queue alive.
     */
    private static Boolean falseOnError(Throwable e) {
        return false;
    }

    private static Boolean falseOnErrorRx(Throwable e) {
        return false;
    }

    private Observable<Boolean> startViewSource(String nameToView) {
        return Observable.just(nameToView).flatMap((name) -> startViewInternal(name));
    }

    /**
     * The 100 ms delay holds the queue, so the request after a stop starts at least 100 ms later.
     */
    private Observable<Boolean> stopViewSource(String roomUserHash) {
        return Observable.just(roomUserHash).flatMap((name) -> stopViewInternal(name)).delay(100,
                TimeUnit.MILLISECONDS);
    }

    /**
     * Both arguments receive the same audio hash: one is sent to the server, the other keys the
     * local maps.
     */
    private Observable<Boolean> stopPlayAudioSource(String audioHash) {
        return Observable.just(audioHash).flatMap((name) -> stopPlayAudioInternal(audioHash, name)).delay(100,
                TimeUnit.MILLISECONDS);
    }

    /**
     * Only logs the server's reply; local teardown has already happened before the emit.
     */
    private static void onStopPlayAudioResponse(Object[] args) {
        if (args != null && args[0] != null) {
            Logger.info("stopPlayAudio response." + args[0].toString());
            return;
        }
        Logger.warn("stopPlayAudio response is null.");
    }

    /**
     * The server is told to stop even when no connection existed for the hash; the result is TRUE
     * only when a played stream had been delivered and is now removed.
     */
    private Observable<Boolean> stopPlayAudioInternal(String audioHash, String name) {
        PeerObserver peerObserver = playAudioObservers.get(name);
        if (peerObserver != null) {
            peerObserver.markReleased();
            playAudioObservers.remove(name);
        }
        PeerConnection peer = playAudioConnections.get(name);
        if (peer != null) {
            peer.close();
            playAudioConnections.remove(name);
        }
        try {
            JSONObject jsonData = new JSONObject();
            jsonData.put("name", audioHash);
            this.socket.emit("stopPlayAudio", jsonData,
                    (Ack) (args) -> onStopPlayAudioResponse(args));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        StreamWrapper streamWrapper = playAudioStreams.get(name);
        Boolean result;
        if (streamWrapper != null) {
            playAudioStreams.remove(name);
            removedPlayAudioEvents.onNext(streamWrapper);
            result = Boolean.TRUE;
        } else {
            result = Boolean.FALSE;
        }
        return Observable.just(result);
    }

    /**
     * Capture is started or stopped first, then publishing is decided; requestSourcesIfNeeded
     * ignores the capture result and reads the flags and connection state again.
     */
    private Observable<Boolean> requestDefaultSources() {
        return Observable.just(Boolean.TRUE)
                .flatMap((empty) -> requestCameraMicSources(empty))
                .flatMap((returned) -> requestSourcesIfNeeded(returned));
    }

    /**
     * Example: camera on, mic off, autoPublish set, no publish connection, connected: the first
     * branch publishes the current local stream.
     */
    private ObservableSource<Boolean> requestSourcesIfNeeded(Boolean requested) {
        StreamWrapper stream = localMediaStream;
        // publish2 is handed localMediaStream as read at the start, which is null if stopVideo2
        // has run.
        if ((cameraEnabled || micEnabled) && autoPublish
                && publisherConnection == null && connected) {
            return publish2(stream).map((st) -> matchAllPublished(st));
        } else if (autoPublish && !cameraEnabled && !micEnabled && !audioOnly
                && publisherConnection != null && connected) {
            // Both flags off outside audio-only mode with a live publish connection: stopPublish
            // is sent and the connection is closed when the server acknowledges.
            stopPublish2();
            return Observable.just(Boolean.TRUE);
        } else {
            // Otherwise only the current state is sent while connected, and FALSE is returned
            // while not connected.
            if (connected == true) {
                updateStreamInfo();
                return Observable.just(Boolean.TRUE);
            } else {
                return Observable.just(false);
            }
        }
    }

    /**
     * FALSE with no local stream, that is before startVideo2 or after stopVideo2 or release2.
     */
    private ObservableSource<Boolean> requestCameraMicSources(Boolean assigned) {
        StreamWrapper stream = localMediaStream;
        if (stream == null) {
            Logger.warn("localMediaStream is null.");
            return Observable.just(false);
        }
        stream.setVideoEnabled(cameraEnabled);
        stream.setAudioEnabled(micEnabled);

        // Capture stops only when both flags are off; mic-only still starts the camera capturer,
        // and startCaptureInternal answers FALSE if capture already runs.
        if (cameraEnabled == false && micEnabled == false) {
            return stopCapture();
        } else {
            return startCapture();
        }
    }

    private Observable<Boolean> startPlayAudio(String streamName) {
        return Observable.just(streamName).flatMap((name) -> {
            return playAudioStreamInternal(name);
        });
    }

    /**
     * If the stream is already held it is returned at once; otherwise the result waits with no
     * time limit for the matching added stream. The wait is built when the returned observable is
     * subscribed.
     */
    public synchronized Observable<StreamWrapper> view2(String nameToView) {
        Logger.info("view roomUserHash:" + nameToView);
        logEvents.onNext(new LogEntry(LogLevel.DEBUG,
                "view() roomUserHash:" + nameToView, null));

        return Observable.just(nameToView).flatMap((name) -> {
            return viewStream(name);
        });
    }

    /**
     * Completes with TRUE when the stream is removed within 1000 ms, otherwise FALSE.
     */
    public synchronized Observable<Boolean> stopView2(String nameToView) {
        Logger.info("stopView roomUserHash:" + nameToView);
        logEvents.onNext(new LogEntry(LogLevel.DEBUG,
                "stopView() roomUserHash:" + nameToView, null));

        return Observable.just(nameToView).flatMap((name) -> {
            return stopViewRemoteStream(name);
        });
    }

    /**
     * The result is the first removed stream whose id equals the name, or FALSE when none is
     * removed within 1000 ms.
     */
    private ObservableSource<Boolean> stopViewRemoteStream(String roomUserHash) {
        sourceRequestEvents.onNext(new ViewRequest(roomUserHash, false));
        return removedStreamEvents.filter((st) -> {
            return matchRemoteStream(roomUserHash, st);
        }).take(1).map((stream) -> matchAll(stream)).timeout(1000,
                TimeUnit.MILLISECONDS).onErrorReturn((e) -> falseOnError(e));
    }

    /**
     * FALSE when a connection for the hash already exists. Otherwise the connection and offer are
     * created and the result waits up to 1000 ms for the PLAY_AUDIO stream to arrive, giving FALSE
     * on timeout.
     */
    private ObservableSource<Boolean> playAudioStreamInternal(String audioHash) {
        PeerConnection c = playAudioConnections.get(audioHash);
        if (c != null) {
            return Observable.just(false);
        }

        createPlayAudioConnection(audioHash);
        return playAudioEvents.filter((st) -> {
            return matchPlayAudioStream(audioHash, st);
        }).take(1).map((stream) -> matchAllStreams(stream)).timeout(1000,
                TimeUnit.MILLISECONDS).onErrorReturn((e) -> falseOnError(e));
    }

    /**
     * The request is queued before subscribing to addedStreamEvents; the queue handles it later,
     * so the added event is not missed.
     */
    private ObservableSource<StreamWrapper> viewStream(String nameToView) {
        StreamWrapper stream = remoteStreams.get(nameToView);
        if (stream != null) {
            return Observable.just(stream);
        }

        sourceRequestEvents.onNext(new ViewRequest(nameToView, true));
        return addedStreamEvents.filter((st) -> {
            return matchAddedRemoteStream(nameToView, st);
        }).take(1);
    }

    /**
     * The name is recorded before any check, so a publisher that is unknown now is viewed when
     * addPublisher or the join response reports it.
     */
    private ObservableSource<Boolean> startViewInternal(String roomUserHash) {
        viewRequests.put(roomUserHash, roomUserHash);
        Publisher publisher = publishers.get(roomUserHash);
        // Unknown publisher: FALSE now, with the request kept for later.
        if (publisher == null) {
            return Observable.just(Boolean.FALSE);
        }
        // An existing connection means a view is in progress; no second offer is sent.
        PeerConnection p = viewerConnections.get(roomUserHash);
        if (p != null) {
            return Observable.just(Boolean.FALSE);
        }

        // Waits up to 1000 ms for PeerObserver.onAddStream to deliver the stream, giving FALSE on
        // timeout.
        createViewConnection(roomUserHash);
        return addedStreamEvents.filter((st) -> {
            return matchNewRemoteStream(roomUserHash, st);
        }).take(1).map((stream) -> matchAllRemote(stream)).timeout(1000,
                TimeUnit.MILLISECONDS).onErrorReturn((e) -> falseOnErrorRx(e));
    }

    /**
     * Removing the request first stops a later publisherAdded for the same name from reopening the
     * view.
     */
    private ObservableSource<Boolean> stopViewInternal(String roomUserHash) {
        viewRequests.remove(roomUserHash);
        PeerObserver peerObserver = viewerObservers.get(roomUserHash);
        if (peerObserver != null) {
            peerObserver.markReleased();
            viewerObservers.remove(roomUserHash);
        }
        PeerConnection peer = viewerConnections.get(roomUserHash);
        if (peer != null) {
            peer.close();
            viewerConnections.remove(roomUserHash);
        }
        StreamWrapper streamWrapper = remoteStreams.get(roomUserHash);
        Boolean result;
        if (streamWrapper != null) {
            remoteStreams.remove(roomUserHash);
            removedStreamEvents.onNext(streamWrapper);
            result = Boolean.TRUE;
        } else {
            result = Boolean.FALSE;
        }
        return Observable.just(result);
    }

    /**
     * Reuses an existing connection for the key but sends an offer either way. Plan B semantics
     * matches the stream-based addStream and onAddStream used throughout this class.
     */
    private void createViewConnection(String roomUserHash) {
        Logger.trace();
        PeerConnection viewerConnection = this.viewerConnections.get(roomUserHash);
        if (viewerConnection == null) {
            PeerConnection.RTCConfiguration rtcConfig = new PeerConnection.RTCConfiguration(iceServers);
            rtcConfig.sdpSemantics = PeerConnection.SdpSemantics.PLAN_B;
            PeerObserver viewerObserver = new PeerObserver(this, roomUserHash,
                    PeerRole.VIEW);
            viewerConnection = this.peerConnectionFactory.createPeerConnection(rtcConfig,
                    viewerObserver);
            this.viewerConnections.put(roomUserHash, viewerConnection);
            this.viewerObservers.put(roomUserHash, viewerObserver);
        }
        sendOffer(viewerConnection, roomUserHash, PeerRole.VIEW);
    }

    /**
     * Same construction as createViewConnection, keyed by audio hash with the PLAY_AUDIO role so
     * its stream lands in playAudioStreams.
     */
    private void createPlayAudioConnection(String audioHash) {
        Logger.trace();
        PeerConnection playAudioConnection = this.playAudioConnections.get(audioHash);
        if (playAudioConnection == null) {
            PeerConnection.RTCConfiguration rtcConfig = new PeerConnection.RTCConfiguration(iceServers);
            rtcConfig.sdpSemantics = PeerConnection.SdpSemantics.PLAN_B;
            PeerObserver playAudioObserver = new PeerObserver(this, audioHash,
                    PeerRole.PLAY_AUDIO);
            playAudioConnection = this.peerConnectionFactory.createPeerConnection(rtcConfig,
                    playAudioObserver);
            this.playAudioConnections.put(audioHash, playAudioConnection);
            this.playAudioObservers.put(audioHash, playAudioObserver);
        }
        sendOffer(playAudioConnection, audioHash, PeerRole.PLAY_AUDIO);
    }

    /**
     * Nothing happens until subscription; the emitter is then completed from the executor by
     * createLocalMediaStream.
     */
    private Observable<StreamWrapper> createLocalStreamRx() {
        Logger.trace();
        return Observable.create((emitter) -> {
            createLocalStreamInternal(emitter);
        });
    }


    /**
     * Blocks the executor thread until mediaLock is free; the value passes through unchanged.
     */
    private Boolean acquireCameraLock(Boolean exec) throws InterruptedException {
        this.mediaLock.acquire();
        Logger.debug("==> startCamera");
        return exec;
    }

    /**
     * Throwing RtcException inside flatMap turns into an error on the returned observable, and
     * doFinally still releases mediaLock.
     */
    private ObservableSource<Boolean> startCameraInternal(Boolean exec) throws RtcException {
        logEvents.onNext(new LogEntry(LogLevel.DEBUG, "startCamera()", null));
        StreamWrapper stream = localMediaStream;
        if (stream == null) {
            throw new RtcException("startCamera error. localMediaStream is null.");
        }

        cameraEnabled = true;
        stream.setAudioEnabled(micEnabled);
        localMediaStream.setVideoEnabled(cameraEnabled);
        // Capture starts only when idle; otherwise TRUE returns at once and capture keeps running.
        if (!videoCapturing) {
            return startCapture();
        } else {
            // already startCapture.
            return Observable.just(Boolean.TRUE);
        }
    }

    private void finishStartCamera() {
        WebRtcClient.this.mediaLock.release();
        Logger.debug("<== startCamera");
    }

    /**
     * In audio-only mode the current stream is returned untouched. Otherwise the chain takes
     * mediaLock on the executor, enables the camera, emits a media change so the request queue
     * publishes or sends the new state, and returns the local stream.
     */
    public Observable<StreamWrapper> startCamera2() {
        Logger.info("startCamera");
        if (audioOnly) {
            return Observable.just(localMediaStream);
        }
        return Observable.just(Boolean.TRUE)
                .observeOn(Schedulers.from(executor))
                .map((exec) -> acquireCameraLock(exec))
                .flatMap((lock) -> startCameraInternal(lock))
                .map((exec) -> emitLocalStreamAfterStart(exec))
                .doFinally((() -> finishStartCamera()));
    }

    /**
     * The media change queues requestDefaultSources, which runs after this chain on the request
     * queue.
     */
    private StreamWrapper emitLocalStreamAfterStart(Boolean exec) {
        mediaChangedEvents.onNext(new StreamChangedEvent());
        return localMediaStream;
    }

    /**
     * Capture is not stopped here; the queued media change stops it through
     * requestCameraMicSources only when the mic is also off, so with the mic on the camera keeps
     * capturing.
     */
    public Observable<StreamWrapper> stopCamera2() {
        Logger.info("stopCamera");
        if (audioOnly) {
            return Observable.just(localMediaStream);
        }
        return Observable.just(Boolean.TRUE)
                .observeOn(Schedulers.from(executor))
                .map((exec) -> acquireCameraLockForStop(exec))
                .flatMap((lock) -> stopCameraInternal(lock))
                .map((exec) -> emitLocalStreamAfterStop(exec))
                .doFinally((() -> releaseCameraLockAfterStop()));
    }

    private Boolean acquireCameraLockForStop(Boolean exec) throws InterruptedException {
        this.mediaLock.acquire();
        Logger.debug("==> stopCamera");
        return exec;
    }

    private ObservableSource<Boolean> stopCameraInternal(Boolean exec) throws RtcException {
        logEvents.onNext(new LogEntry(LogLevel.DEBUG, "stopCamera()", null));
        StreamWrapper stream = localMediaStream;
        if (stream == null) {
            throw new RtcException("stopCamera error. localMediaStream is null.");
        }

        cameraEnabled = false;
        stream.setAudioEnabled(micEnabled);
        localMediaStream.setVideoEnabled(cameraEnabled);
        return Observable.just(Boolean.TRUE);
    }

    private StreamWrapper emitLocalStreamAfterStop(Boolean exec) {
        mediaChangedEvents.onNext(new StreamChangedEvent());
        return localMediaStream;
    }

    private void releaseCameraLockAfterStop() {
        WebRtcClient.this.mediaLock.release();
        Logger.debug("<== stopCamera");
    }

    /**
     * With no stream the full startVideo path builds one. With a stream, capture stops and the
     * video track is replaced under the same id, so the published stream keeps its track id.
     */
    private Observable<StreamWrapper> startVideoStream() {
        Logger.trace();
        if (mediaStream == null) {
            return this.startVideoWithSize(this.videoSize);
        } else {
            // Read before stopCapture so the replacement track reuses this id.
            String videoTrackId = videoTrack.id();
            return stopCapture().flatMap((assigned) -> replaceVideoTrackRx(videoTrackId, assigned));
        }
    }

    /**
     * Waits for releaseLock so that release and disconnect cannot run while the local stream
     * is being torn down; the lock is released when the stream has been released.
     */
    public synchronized Observable<StreamWrapper> stopVideo2() {
        Logger.info("stopVideo");
        logEvents.onNext(new LogEntry(LogLevel.DEBUG, "stopVideo()", null));

        return Observable.just(Boolean.TRUE)
                .map((exec) -> acquireReleaseLockForVideo(exec))
                .map((empty) -> stopPublishIfNeeded(empty))
                .flatMap((empty) -> stopCaptureForVideo(empty))
                .map((released) -> releaseVideoResources(released))
                .doFinally((() -> releaseStopVideoLock()));
    }

    private Boolean acquireReleaseLockForVideo(Boolean exec) throws InterruptedException {
        Logger.debug("stopVideo releaseLock.acquire");
        WebRtcClient.this.releaseLock.acquire();
        Logger.debug("stopVideo releaseLock.acquire after");
        return exec;
    }

    /**
     * stopPublish goes out only while connected with a publish connection; the connection itself
     * is torn down in releaseVideoResources, so the later ack finds nothing to close and only
     * restarts recording.
     */
    private Boolean stopPublishIfNeeded(Boolean released) {
        if (publisherConnection != null && connected) {
            sendStopPublish();
        }
        return released;
    }

    private ObservableSource<Boolean> stopCaptureForVideo(Boolean released) {
        return stopCapture();
    }

    /**
     * Releases the publish side and forgets local media state. Sources and tracks are dropped
     * without dispose here, while release2 disposes sources it still holds.
     */
    private StreamWrapper releaseVideoResources(Boolean released) {
        StreamWrapper stream = null;
        if (localMediaStream != null) {
            // Marking the observer released first makes callbacks raised during dispose return
            // early.
            if (publisherObserver != null) {
                publisherObserver.markReleased();
                publisherObserver = null;
            }

            if (publisherConnection != null) {
                publisherConnection.removeStream(mediaStream);
            }

            if (publisherConnection != null) {
                publisherConnection.dispose();
                publisherConnection = null;
            }

            mediaStream = null;
            stream = localMediaStream;
            localMediaStream = null;
            videoSource = null;
            videoTrack = null;
            audioTrack = null;
            audioSource = null;
            localStreamId = null;
        } else {
            // With no local stream an empty wrapper is returned so the chain still emits a value.
            stream = new StreamWrapper(null, null);
        }
        Logger.debug("stopVideo finished");
        return stream;
    }

    private void releaseStopVideoLock() {
        WebRtcClient.this.releaseLock.release();
    }

    /**
     * This method acquires mediaLock to prevent startCamera and stopCamera from being called at the
     * same time.
     */
    public Observable<StreamWrapper> startMicrophone2() {
        Logger.info("startMicrophone");
        return Observable.just(Boolean.TRUE)
                .observeOn(Schedulers.from(executor))
                .map((exec) -> acquireMicLock(exec))
                .flatMap((lock) -> startMicrophoneInternal(lock))
                .map((stream) -> emitLocalStreamAfterMic(stream))
                .doFinally((() -> releaseMicLock()));
    }

    private Boolean acquireMicLock(Boolean exec) throws InterruptedException {
        this.mediaLock.acquire();
        Logger.debug("==> startMicrophone");
        return exec;
    }

    /**
     * Same failure rule as startCameraInternal: no local stream raises RtcException, and doFinally
     * releases mediaLock.
     */
    private ObservableSource<Boolean> startMicrophoneInternal(Boolean exec) throws RtcException {
        logEvents.onNext(new LogEntry(LogLevel.DEBUG, "startMicrophone()", null));
        StreamWrapper stream = localMediaStream;
        if (stream == null) {
            throw new RtcException("startMicrophone error. localMediaStream is null.");
        }

        micEnabled = true;
        // Audio is enabled outright while video keeps the current camera flag.
        stream.setAudioEnabled(true);
        localMediaStream.setVideoEnabled(cameraEnabled);
        return Observable.just(Boolean.TRUE);
    }

    private StreamWrapper emitLocalStreamAfterMic(Boolean exec) {
        mediaChangedEvents.onNext(new StreamChangedEvent());
        return localMediaStream;
    }

    private void releaseMicLock() {
        WebRtcClient.this.mediaLock.release();
        Logger.debug("<== startMicrophone");
    }

    /**
     * Microphone counterpart of stopCamera2; the media change that follows stops capture only when
     * the camera is also off.
     */
    public Observable<StreamWrapper> stopMicrophone2() {
        Logger.info("stopMicrophone");
        return Observable.just(Boolean.TRUE)
                .observeOn(Schedulers.from(executor))
                .map((exec) -> acquireMicLockForStop(exec))
                .flatMap((lock) -> stopMicrophoneInternal(lock))
                .map((stream) -> emitLocalStreamAfterStopMic(stream))
                .doFinally((() -> releaseMicLockAfterStop()));
    }

    private Boolean acquireMicLockForStop(Boolean exec) throws InterruptedException {
        this.mediaLock.acquire();
        Logger.debug("==> stopMicrophone");
        return exec;
    }

    private ObservableSource<Boolean> stopMicrophoneInternal(Boolean exec) throws RtcException {
        logEvents.onNext(new LogEntry(LogLevel.DEBUG, "stopMicrophone()", null));
        StreamWrapper stream = localMediaStream;
        if (stream == null) {
            throw new RtcException("stopMicrophone error. localMediaStream is null.");
        }

        micEnabled = false;
        stream.setAudioEnabled(false);
        localMediaStream.setVideoEnabled(cameraEnabled);
        return Observable.just(Boolean.TRUE);
    }

    private StreamWrapper emitLocalStreamAfterStopMic(Boolean exec) {
        mediaChangedEvents.onNext(new StreamChangedEvent());
        return localMediaStream;
    }

    private void releaseMicLockAfterStop() {
        WebRtcClient.this.mediaLock.release();
        Logger.debug("<== stopMicrophone");
    }

    /**
     * Audio-only mode returns the current stream without switching; otherwise the work runs on the
     * executor and the result is the local stream after the switch.
     */
    public Observable<StreamWrapper> changeCamera2() {
        Logger.info("changeCamera");
        if (audioOnly) {
            return Observable.just(localMediaStream);
        }
        return Observable.create((emitter) -> {
            changeCameraAsync(emitter);
        });
    }

    private void changeCameraAsync(ObservableEmitter<StreamWrapper> emitter) {
        executor.execute(() -> changeCameraInternal(emitter));
    }

    private void changeCameraInternal(ObservableEmitter<StreamWrapper> emitter) {
        Logger.debug("==> changeCamera");
        logEvents.onNext(new LogEntry(LogLevel.DEBUG, "changeCamera()", null));

        // Without a local stream there is nothing to switch, so the request fails.
        if (localMediaStream == null) {
            emitter.onError(new RtcException("changeCamera error. localMediaStream is null."));
            return;
        }

        // Flipped before the adapter and rotation update so both use the new facing; at display
        // rotation 0 the angle goes from 90 to 270 when switching to the front camera.
        this.cameraSettings.useFrontCamera = !this.cameraSettings.useFrontCamera;
        this.rotationChanged = true;
        this.videoCapturerAdapter.setUseBackCamera(isUseBackCamera());
        updateRotationIfChanged();
        // The new stream or replaced track is forwarded when ready; the emitter completes only
        // then.
        startVideoStream().subscribe((assigned) -> notifyCameraChanged(emitter, assigned));
    }

    private static void notifyCameraChanged(ObservableEmitter<StreamWrapper> emitter, StreamWrapper assigned) {
        emitter.onNext(assigned);
        emitter.onComplete();
        Logger.debug("<== changeCamera");
    }

    private Observable<StreamWrapper> replaceVideoTrackRx(String videoTrackId, Boolean assigned) {
        return Observable.create((emitter) -> {
            replaceVideoTrackAsync(videoTrackId, emitter);
        });
    }

    private void replaceVideoTrackAsync(String videoTrackId, ObservableEmitter<StreamWrapper> emitter) {
        executor.execute(() -> replaceVideoTrack(emitter, videoTrackId));
    }

    /**
     * Runs on the executor. The old track leaves the stream first; if the new camera cannot open,
     * the stream is left without a video track and the request fails.
     */
    private void replaceVideoTrack(ObservableEmitter<StreamWrapper> emitter, String videoTrackId) {
        mediaStream.removeTrack(videoTrack);
        this.videoCapturer = this.openVideoCapturer();
        if (this.videoCapturer == null) {
            emitter.onError(new RtcException("camera open failed."));
            return;
        }

        // A new source and adapter come with each new capturer; the stored filter reaches the new
        // adapter at the next capture start.
        this.videoSource = this.peerConnectionFactory.createVideoSource(
                this.videoCapturer.isScreencast());
        this.videoCapturerAdapter = new RotatingCapturerObserver(this.context,
                this.surfaceTextureHelper, videoSource.getCapturerObserver());
        this.videoCapturer.initialize(this.surfaceTextureHelper,
                this.context, this.videoCapturerAdapter);
        this.videoCapturerAdapter.setUseBackCamera(isUseBackCamera());
        this.videoTrack = this.peerConnectionFactory.createVideoTrack(videoTrackId,
                this.videoSource);
        mediaStream.addTrack(videoTrack);
        // The new track follows the current camera flag, so a disabled camera stays disabled after
        // the switch.
        videoTrack.setEnabled(cameraEnabled);

        // Capture restarts only when the camera is on, then the state is sent and the caller
        // receives the stream.
        Observable.just(Boolean.TRUE)
            .flatMap((ok) -> startCaptureIfTrue(ok))
            .flatMap((ok) -> finishCreateLocalStream(emitter, ok))
            .subscribe();
    }

    private ObservableSource<Boolean> startCaptureIfTrue(Boolean ok) {
        if (cameraEnabled) {
            return startCapture();
        } else {
            return Observable.just(Boolean.TRUE);
        }
    }

    /**
     * Sends the current state to the server before handing the stream to the caller.
     */
    private ObservableSource<Boolean> finishCreateLocalStream(ObservableEmitter<StreamWrapper> emitter, Boolean ok) {
        updateStreamInfo();
        emitter.onNext(localMediaStream);
        emitter.onComplete();
        return Observable.just(Boolean.TRUE);
    }

    /**
     * Called every 2000 ms from the Timer thread and after a camera switch. Skipped until
     * connected, not connecting, with a local stream id, mediaStream and activity. Display
     * rotation maps to an angle: 0 gives 270 or 90 by useFrontCamera, 90 gives 0, 180 gives
     * 90 or 270, 270 gives 180, and an unknown value gives 0.
     */
    private void updateRotationIfChanged() {
        if (!connected || connecting || localStreamId == null
                || mediaStream == null || activity == null) {
            return;
        }
        int r = activity.getWindowManager().getDefaultDisplay().getRotation();
        int newRotation;
        switch (r) {
            case Surface.ROTATION_0:
                newRotation = cameraSettings.useFrontCamera ? 270 : 90;
                break;
            case Surface.ROTATION_90:
                newRotation = 0;
                break;
            case Surface.ROTATION_180:
                newRotation = cameraSettings.useFrontCamera ? 90 : 270;
                break;
            case Surface.ROTATION_270:
                newRotation = 180;
                break;
            default:
                newRotation = 0;
                break;
        }
        // Example: back camera, display at rotation 0 gives 90; a later tick with the same angle
        // sends nothing unless rotationChanged was set.
        if (newRotation == rotation && !rotationChanged) {
            return;
        }
        // The flag is cleared before sending, so one forced update results per camera switch or
        // new stream.
        rotationChanged = false;
        rotation = newRotation;
        updateStreamInfo();
    }

    /**
     * Returns silently once disconnect2 has cleared the socket. frontCamera is sent as
     * cameraSettings.useFrontCamera, the negation of isUseBackCamera(). Width and height go out
     * only when the adapter reports positive sizes.
     */
    private void updateStreamInfo() {
        if (this.socket == null) {
            return;     // closed
        }
        try {
            JSONObject jsonData = new JSONObject();
            jsonData.put("name", localName);
            jsonData.put("mic", micEnabled);
            jsonData.put("camera", cameraEnabled);
            // Width and height come from the adapter's output, which reflects the aspect and
            // rotation it applies.
            jsonData.put("frontCamera", !isUseBackCamera());
            jsonData.put("rotate", rotation);
            if (videoCapturerAdapter != null) {
                // video size.
                int width = videoCapturerAdapter.getOutputWidth();
                int height = videoCapturerAdapter.getOutputHeight();
                if (width > 0 && height > 0) {
                    jsonData.put("width", width);
                    jsonData.put("height", height);
                }
            }
            // The ack is only logged.
            this.socket.emit("updateStream", jsonData, (Ack) (args) -> onUpdateStreamResponse(args));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    private static void onUpdateStreamResponse(Object[] args) {
        Logger.info("updateStream response.");
    }

    /**
     * view true starts viewing the named publisher, false stops it.
     */
    private static class ViewRequest {
        private final String roomUserHash;
        private final boolean view;

        public ViewRequest(String roomUserHash, boolean view) {
            this.roomUserHash = roomUserHash;
            this.view = view;
        }
    }

    /**
     * Queued by the server's playAudio event; requestSource starts playback when play is true.
     */
    private static class PlayAudioRequest {
        private final String audioHash;
        private final boolean play;

        public PlayAudioRequest(String audioHash, boolean play) {
            this.audioHash = audioHash;
            this.play = play;
        }
    }

    /**
     * Marker only: any instance makes the request queue apply the current camera and mic flags.
     */
    private static class StreamChangedEvent {
    }

    /**
     * The flag is set on the caller's thread and the torch call runs later on the executor; with
     * no capturer nothing is queued.
     */
    public void turnOnLight2() {
        Logger.info("turnOnLight");
        if (videoCapturer == null) {
            Logger.warn("turnOnLight failed. videoCapturer is null.");
            return;
        }
        logEvents.onNext(new LogEntry(LogLevel.DEBUG,
                "turnOnLight()", null));
        this.lightOn = true;
        executor.execute(() -> turnOnCameraLight());
    }


    private void turnOnCameraLight() {
        // Capturers here come from a CameraEnumerator, which produces CameraVideoCapturer
        // instances, so the cast holds for them.
        CameraVideoCapturer cameraVideoCapturer = (CameraVideoCapturer) videoCapturer;
        cameraVideoCapturer.turnOnLight();
    }

    public void turnOffLight2() {
        Logger.info("turnOffLight");
        if (videoCapturer == null) {
            Logger.warn("turnOffLight failed. videoCapturer is null.");
            return;
        }
        logEvents.onNext(new LogEntry(LogLevel.DEBUG,
                "turnOffLight()", null));

        this.lightOn = false;
        executor.execute(() -> turnOffCameraLight());
    }

    private void turnOffCameraLight() {
        CameraVideoCapturer cameraVideoCapturer = (CameraVideoCapturer) videoCapturer;
        cameraVideoCapturer.turnOffLight();
    }

    /**
     * A stream matches when its id equals the hash; a null hash never matches.
     */
    private static boolean matchPlayAudioStream(String audioHash,
                                                StreamWrapper streamWrapper) {
        Logger.debug("addPlayAudioStreamSource. stream:" + streamWrapper);
        return audioHash != null && audioHash.equals(streamWrapper.getId());
    }

    /**
     * Used on removedStreamEvents; the id of a remote wrapper is the publisher name it was created
     * with.
     */
    private static boolean matchRemoteStream(String roomUserHash, StreamWrapper stream) {
        Logger.debug("removeRemoteStreamSource roomUserHash:" + roomUserHash
                + " stream:" + stream);
        return (roomUserHash != null && roomUserHash.equals(stream.getId()));
    }

    /**
     * Used on addedStreamEvents by startViewInternal; same id rule.
     */
    private static boolean matchNewRemoteStream(String roomUserHash,
                                                StreamWrapper streamWrapper) {
        Logger.debug("addRemoteStreamSource. stream:" + streamWrapper);
        return roomUserHash != null && roomUserHash.equals(streamWrapper.getId());
    }

    /**
     * Used on addedStreamEvents by viewStream; same id rule.
     */
    private static boolean matchAddedRemoteStream(String roomUserHash,
                                                  StreamWrapper stream) {
        Logger.debug("addRemoteStreamSource roomUserHash:" + roomUserHash
                + " stream:" + stream);
        return (roomUserHash != null && roomUserHash.equals(stream.getId()));
    }

    /**
     * audioOnly is stored before the early return, so a repeated call with the same activity still
     * changes it.
     */
    public void init2(Activity _activity,
                      EglHolder _cameraSettings, boolean audioOnly) {
        Logger.info("init");
        this.audioOnly = audioOnly;

        // Same activity: already initialised. A different activity while rxDisposables is set
        // throws below until release2 has run.
        if (this.activity == _activity) {
            Logger.warn("already init.");
            return;
        }

        if (rxDisposables != null) {
            throw new RuntimeException("init error. RxMediaConnection not released.");
        }

        this.cameraSettings = _cameraSettings;

        try {
            Logger.debug("init releaseLock.acquire");
            // Holding releaseLock makes a concurrent stopVideo2, disconnect2 or release2 wait
            // until setup finishes.
            this.releaseLock.acquire();
            Logger.debug("init releaseLock.acquire after");

            this.rxDisposables = new CompositeDisposable();
            logEvents.onNext(new LogEntry(LogLevel.DEBUG, "init()", null));
            activity = _activity;
            context = _activity.getApplicationContext();
            // An EGL base is created only when the holder lacks one; release2 releases it and
            // clears the holder.
            if (this.cameraSettings.getEglBase() == null) {
                this.cameraSettings.setEglBase(org.webrtc.EglBase.create(null,
                        EglConfigs.plainConfig));
            }

            // Fixed settings: with audioOnly false, useHardwareCodec is true; FlexFEC, AGC
            // disabling, tracing and AEC dump are all false, so buildFieldTrials returns only the
            // IntelVP8 trial.
            this.webRtcConfig = new WebRtcConfig(!this.audioOnly, false,
                    1280, 720, this.frameRate, 0, "VP8", !this.audioOnly, false,
                    0, "OPUS", false, false, false, false, false,
                    false, false, false,
                    false);

            String fieldTrials = buildFieldTrials(webRtcConfig);

            PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
            // The global WebRTC initialisation with field trials must run before the factory is
            // built.
            PeerConnectionFactory.initialize(
                    PeerConnectionFactory.InitializationOptions.builder(context)
                            .setFieldTrials(fieldTrials)
                            .setEnableInternalTracer(false).createInitializationOptions());

            createPeerConnectionFactory2(options);
            initRxSubscriptions();
            Logger.debug("init finished");
        } catch (Exception e) {
            // Any failure is logged and swallowed. rxDisposables was already set, so init2 then
            // throws until release2 runs.
            Logger.warnWithThrowable("init error.", e);
        } finally {
            this.releaseLock.release();
        }
    }

    /**
     * Field trials are concatenated name/value pairs, each ending in a slash.
     */
    private static String buildFieldTrials(WebRtcConfig config) {
        String fieldTrials = "";
        if (config.enableFlexFec) {
            fieldTrials += "WebRTC-FlexFEC-03-Advertised/Enabled/WebRTC-FlexFEC-03/Enabled/";
            Logger.debug("Enable FlexFEC field trial.");
        }

        // Enable use of Intel VP8 encoder.
        fieldTrials += "WebRTC-IntelVP8/Enabled/";

        // With disableAgc the minimise-resampling trial is added.
        if (config.disableAgc) {
            fieldTrials += "WebRTC-Audio-MinimizeResamplingOnMobile/Enabled/";
            Logger.debug("Disable WebRTC AGC field trial.");
        }
        return fieldTrials;
    }

    private void createPeerConnectionFactory2(PeerConnectionFactory.Options options) {
        // Tracing writes to a file in external storage; init2's config has it off.
        if (webRtcConfig.enableTracing) {
            PeerConnectionFactory.startInternalTracingCapture(
                    Environment.getExternalStorageDirectory().getAbsolutePath()
                            + File.separator + "webrtc-trace.txt");
        }

        AudioDeviceModule adm = createAudioDeviceModule2();

        VideoEncoderFactory encoderFactory = null;
        VideoDecoderFactory decoderFactory = null;
        // High-profile H264 is requested only when the codec name is exactly "H264 High"; with
        // "VP8" from init2 it stays false.
        boolean h264high = "H264 High".equals(webRtcConfig.videoCodec);
        // Hardware factories share the EGL context of cameraSettings; software factories need
        // none.
        if (webRtcConfig.useHardwareCodec) {
            encoderFactory = new DefaultVideoEncoderFactory(cameraSettings.getEglContext(),
                    true, h264high);
            decoderFactory = new DefaultVideoDecoderFactory(cameraSettings.getEglContext());
        } else {
            encoderFactory = new SoftwareVideoEncoderFactory();
            decoderFactory = new SoftwareVideoDecoderFactory();
        }

        peerConnectionFactory = PeerConnectionFactory.builder()
                .setOptions(options)
                .setAudioDeviceModule(adm)
                .setVideoEncoderFactory(encoderFactory)
                .setVideoDecoderFactory(decoderFactory)
                .createPeerConnectionFactory();

        Logger.debug("Peer connection factory created.");
        // The module is released once the factory has been built with it.
        adm.release();
    }

    private AudioDeviceModule createAudioDeviceModule2() {
        // init2's config leaves useOpenSlesAdm false, so this warning appears on each init.
        if (!this.webRtcConfig.useOpenSlesAdm) {
            Logger.warn("External OpenSLES ADM not implemented yet.");
        }

        // Every record and playout error is logged twice, with a specific message and through
        // logPeerError.
        JavaAudioDeviceModule.AudioRecordErrorCallback audioRecordErrorCallback =
                new JavaAudioDeviceModule.AudioRecordErrorCallback() {
                    @Override
                    public void onWebRtcAudioRecordInitError(String errorMessage) {
                        Logger.error("onWebRtcAudioRecordInitError: " + errorMessage);
                        logPeerError(errorMessage);
                    }

                    @Override
                    public void onWebRtcAudioRecordStartError(
                            JavaAudioDeviceModule.AudioRecordStartErrorCode errorCode, String errorMessage) {
                        Logger.error("onWebRtcAudioRecordStartError: " + errorCode + ". " + errorMessage);
                        logPeerError(errorMessage);
                    }

                    @Override
                    public void onWebRtcAudioRecordError(String errorMessage) {
                        Logger.error("onWebRtcAudioRecordError: " + errorMessage);
                        logPeerError(errorMessage);
                    }
                };

        JavaAudioDeviceModule.AudioTrackErrorCallback audioTrackErrorCallback =
                new JavaAudioDeviceModule.AudioTrackErrorCallback() {
                    @Override
                    public void onWebRtcAudioTrackInitError(String errorMessage) {
                        Logger.error("onWebRtcAudioTrackInitError: " + errorMessage);
                        logPeerError(errorMessage);
                    }

                    @Override
                    public void onWebRtcAudioTrackStartError(
                            JavaAudioDeviceModule.AudioTrackStartErrorCode errorCode, String errorMessage) {
                        Logger.error("onWebRtcAudioTrackStartError: " + errorCode + ". " + errorMessage);
                        logPeerError(errorMessage);
                    }

                    @Override
                    public void onWebRtcAudioTrackError(String errorMessage) {
                        Logger.error("onWebRtcAudioTrackError: " + errorMessage);
                        logPeerError(errorMessage);
                    }
                };

        JavaAudioDeviceModule.AudioRecordStateCallback audioRecordStateCallback =
                new JavaAudioDeviceModule.AudioRecordStateCallback() {
                    @Override
                    public void onWebRtcAudioRecordStart() {
                        Logger.info("Audio recording starts");
                    }

                    @Override
                    public void onWebRtcAudioRecordStop() {
                        Logger.info("Audio recording stops");
                    }
                };

        JavaAudioDeviceModule.AudioTrackStateCallback audioTrackStateCallback =
                new JavaAudioDeviceModule.AudioTrackStateCallback() {
                    @Override
                    public void onWebRtcAudioTrackStart() {
                        Logger.info("Audio playout starts");
                    }

                    @Override
                    public void onWebRtcAudioTrackStop() {
                        Logger.info("Audio playout stops");
                    }
                };

        // No samples callback is set; hardware echo cancellation and noise suppression follow the
        // disable flags, both false with init2's config.
        return JavaAudioDeviceModule.builder(context)
                .setSamplesReadyCallback(null)
                .setUseHardwareAcousticEchoCanceler(!this.webRtcConfig.disableHardwareAec)
                .setUseHardwareNoiseSuppressor(!this.webRtcConfig.disableHardwareNs)
                .setAudioRecordErrorCallback(audioRecordErrorCallback)
                .setAudioTrackErrorCallback(audioTrackErrorCallback)
                .setAudioRecordStateCallback(audioRecordStateCallback)
                .setAudioTrackStateCallback(audioTrackStateCallback)
                .createAudioDeviceModule();
    }

    private void logPeerError(String errorMessage) {
        Logger.error("Peerconnection error: " + errorMessage);
    }

    /**
     * True from connectSocket until disconnect2, covering the time before the join ack.
     */
    public boolean isActive() {
        return (connected || connecting);
    }

    /**
     * Audio-only mode returns the requested size without changing anything.
     */
    public Observable<VideoSize> changeVideoSize(VideoSize videoSize,
                                          double aspectRatio, int frameRate) {
        Logger.info("changeVideoSize:" + videoSize + " aspectRatio:" + aspectRatio);
        if (audioOnly) {
            return Observable.just(videoSize);
        }
        return Observable.create((emitter) -> {
            scheduleVideoSizeChange(videoSize, aspectRatio, frameRate, emitter);
        });
    }

    private void scheduleVideoSizeChange(VideoSize videoSize, double aspectRatio,
                                         int frameRate, ObservableEmitter<VideoSize> emitter) {
        executor.execute(() -> changeVideoSizeInternal(emitter, videoSize, aspectRatio, frameRate));
    }

    /**
     * Runs on the executor. The new values are stored first so the restarted capture uses them.
     */
    private void changeVideoSizeInternal(ObservableEmitter<VideoSize> emitter, VideoSize videoSize,
                                         double aspectRatio, int frameRate) {
        Logger.debug("==> changeVideoSize");
        if (localMediaStream == null) {
            emitter.onError(new RtcException("changeVideoSize error. localMediaStream is null."));
            return;
        }

        WebRtcClient.this.videoSize = videoSize;
        WebRtcClient.this.aspectRatio = aspectRatio;
        WebRtcClient.this.frameRate = frameRate;

        // Capture stops, then restarts with the stored size and frame rate; the caller gets the
        // size only after the restart and a state update.
        stopCapture().flatMap((assigned) -> restartCaptureForSize(assigned))
                .subscribe((assigned) -> notifyVideoSizeChanged(emitter, assigned));
    }

    private ObservableSource<Boolean> restartCaptureForSize(Boolean assigned) {
        return startCapture();
    }

    private void notifyVideoSizeChanged(ObservableEmitter<VideoSize> emitter, Boolean assigned) {
        updateStreamInfo();
        emitter.onNext(videoSize);
        emitter.onComplete();
        Logger.debug("<== changeVideoSize");
    }

    /**
     * The 500 ms delay holds every caller, and so the request queue, for half a second after
     * capture is asked to start.
     */
    private Observable<Boolean> startCapture() {
        Logger.info("startCapture");
        return Observable.create((ObservableEmitter<Object> emitter) -> {
            startCaptureInternal(emitter);
        }).delay(500, TimeUnit.MILLISECONDS).map((value) -> toBoolean(value));
    }

    /**
     * startCaptureInternal emits Boolean values only, so the cast holds.
     */
    private static Boolean toBoolean(Object value) {
        return (Boolean) value;
    }

    /**
     * FALSE with no capturer or when already capturing. The adapter gets aspect ratio and rotation
     * before startCapture so the first frames use them. The filter is applied again here
     * because setFilter may have run before the adapter existed.
     */
    private void startCaptureInternal(ObservableEmitter<Object> emitter) {
        Boolean result;
        if (videoCapturer == null) {
            Logger.warn("videoCapturer is null.");
            result = Boolean.FALSE;
        } else if (!videoCapturing) {
            // These values are only logged; the capturer receives width, height and frame rate
            // below.
            Map<String, Object> params = new HashMap<>();
            params.put("width", videoSize.getWidth());
            params.put("height", videoSize.getHeight());
            params.put("fps", frameRate);
            params.put("aspect", aspectRatio);
            logEvents.onNext(new LogEntry(LogLevel.INFO, "start capture.", params));
            // Aspect and angle are set on the adapter before capture starts so the first frames
            // already use them.
            if (videoCapturerAdapter != null) {
                videoCapturerAdapter.setAspectRatio(aspectRatio);
                videoCapturerAdapter.setRotation(videoAngle);
            }
            if (videoCapturer != null) {
                videoCapturer.startCapture(videoSize.getWidth(), videoSize.getHeight(), frameRate);
            }
            videoCapturing = true;
            if (filter != null && videoCapturerAdapter != null) {
                videoCapturerAdapter.setFilter(filter);
            }
            result = Boolean.TRUE;
        } else {
            Logger.warn("already videoCaptureRunning.");
            result = Boolean.FALSE;
        }
        emitter.onNext(result);
        emitter.onComplete();
    }

    private Observable<Boolean> stopCapture() {
        Logger.info("stopCapture");
        return Observable.create((emitter) -> {
            stopCaptureInternal(emitter);
        });
    }

    private void stopCaptureInternal(ObservableEmitter<Boolean> emitter) {
        // Nothing to stop yields FALSE without touching the camera listener.
        if (videoCapturer == null || !videoCapturing) {
            emitter.onNext(false);
            emitter.onComplete();
            return;
        }
        logEvents.onNext(new LogEntry(LogLevel.INFO, "stop capture.", null));

        // The emitter is parked before stopping because the close callback can arrive during
        // stopCapture; the listener completes it, not this method.
        this.cameraEventsListener.waitForCameraReady(emitter);
        try {
            videoCapturer.stopCapture();
            // Cleared only when stopCapture returns normally; after an interruption the flag stays
            // set.
            videoCapturing = false;
        } catch (InterruptedException e) {
            Logger.errorWithThrowable("videoCapturer.stopCapture error.", e);
        }
    }

    /**
     * Unlike changeVideoSize there is no audio-only shortcut; the executor path fails when no
     * local stream exists.
     */
    public Observable<Double> changeAspectRatio2(double aspectRatio) {
        Logger.info("changeAspectRatio:" + aspectRatio);
        Map<String, Object> params = new HashMap<>();
        params.put("aspect", aspectRatio);
        logEvents.onNext(new LogEntry(LogLevel.DEBUG, "changeAspectRatio()", params));
        return Observable.create((emitter) -> {
            scheduleAspectRatio(aspectRatio, emitter);
        });
    }

    private void scheduleAspectRatio(double aspectRatio, ObservableEmitter<Double> emitter) {
        executor.execute(() -> changeAspectRatioInternal(emitter, aspectRatio));
    }

    /**
     * Stores the ratio, restarts capture so the adapter picks it up, then reports the new state
     * and value.
     */
    private void changeAspectRatioInternal(ObservableEmitter<Double> emitter, double aspectRatio) {
        if (localMediaStream == null) {
            emitter.onError(new RtcException("changeAspectRatio error. localMediaStream is null."));
            return;
        }

        this.aspectRatio = aspectRatio;

        stopCapture().flatMap((assigned) -> restartCaptureForAspect(assigned))
                .subscribe((assigned) -> notifyAspectRatioChanged(emitter, assigned));
    }

    private ObservableSource<Boolean> restartCaptureForAspect(Boolean assigned) {
        return startCapture();
    }

    private void notifyAspectRatioChanged(ObservableEmitter<Double> emitter, Boolean assigned) {
        updateStreamInfo();
        emitter.onNext(aspectRatio);
        emitter.onComplete();
    }

    /**
     * Example: ratio 0 with the default 640 x 480 gives 640 / 480.0 = 1.333…; any positive stored
     * ratio is returned as is.
     */
    public double getEffectiveAspectRatio() {
        double videoAspectRatio = aspectRatio;
        if (videoAspectRatio > 0) {
            return videoAspectRatio;
        } else {
            return videoSize.getWidth() / (double) videoSize.getHeight();
        }
    }

    /**
     * Changes the adapter angle, not the display-derived rotation sent in updateStreamInfo.
     */
    public Observable<Integer> changeRotationAngle2(int rotationAngle) {
        Logger.info("changeRotationAngle:" + rotationAngle);
        Map<String, Object> params = new HashMap<>();
        params.put("rotationAngle", rotationAngle);
        logEvents.onNext(new LogEntry(LogLevel.DEBUG, "changeRotationAngle()", params));
        return Observable.create((emitter) -> {
            scheduleRotationChange(rotationAngle, emitter);
        });
    }

    private void scheduleRotationChange(int rotationAngle, ObservableEmitter<Integer> emitter) {
        executor.execute(() -> applyRotationAngle(emitter, rotationAngle));
    }

    /**
     * Stores the angle and restarts capture, since startCaptureInternal applies it to the adapter
     * only at capture start.
     */
    private void applyRotationAngle(ObservableEmitter<Integer> emitter, int rotationAngle) {
        if (localMediaStream == null) {
            emitter.onError(new RtcException("changeRotationAngle error. localMediaStream is null."));
            return;
        }

        videoAngle = rotationAngle;

        stopCapture().flatMap((assigned) -> restartCaptureForRotation(assigned))
                .subscribe((assigned) -> notifyRotationChanged(emitter, assigned));
    }

    private ObservableSource<Boolean> restartCaptureForRotation(Boolean assigned) {
        return startCapture();
    }

    private void notifyRotationChanged(ObservableEmitter<Integer> emitter, Boolean assigned) {
        updateStreamInfo();
        emitter.onNext(videoAngle);
        emitter.onComplete();
    }

    /**
     * synchronized only covers building the observable; the connection is created when it is
     * subscribed.
     */
    public synchronized Observable<StreamWrapper> publish2(StreamWrapper stream) {
        Logger.info("publish");
        Map<String, Object> params = new HashMap<>();
        params.put("label", stream.getId());
        params.put("camera", stream.isVideoEnabled());
        params.put("mic", stream.isAudioEnabled());
        logEvents.onNext(new LogEntry(LogLevel.DEBUG, "publish()", params));

        // stop the local recording thread while publishing.
        stopAudioRecordThread();
        // The local recording thread is stopped before this; the stopPublish ack restarts it.
        return Observable.just(stream).flatMap((st) -> publishStream(st));
    }

    private ObservableSource<StreamWrapper> publishStream(StreamWrapper st) {
        // The publish side takes over the caller's stream and rewraps it with localName as id,
        // which PeerObserver compares to recognise the publish connection.
        mediaStream = st.getStream();
        localMediaStream = new StreamWrapper(mediaStream, localName);
        createPublishConnection(localName);
        // Completes on the first ICE value of the publish connection, whether connected or not,
        // and returns the caller's wrapper rather than the new one.
        return iceConnectedEvents.take(1).map((iceConnected) -> returnStream(st, iceConnected));
    }

    private static StreamWrapper returnStream(StreamWrapper st, Boolean iceConnected) {
        return st;
    }

    /**
     * An existing connection is reused; the stream is added and a fresh offer sent either way.
     */
    private void createPublishConnection(String streamName) {
        Logger.trace();
        PeerConnection mPeerConnection = publisherConnection;
        if (mPeerConnection == null) {
            PeerConnection.RTCConfiguration rtcConfig = new PeerConnection.RTCConfiguration(iceServers);
            rtcConfig.sdpSemantics = PeerConnection.SdpSemantics.PLAN_B;
            publisherObserver = new PeerObserver(this, streamName, PeerRole.PUBLISH);
            publisherConnection = peerConnectionFactory.createPeerConnection(rtcConfig,
                    publisherObserver);
        }
        mPeerConnection = publisherConnection;
        mPeerConnection.addStream(mediaStream);

        sendOffer(mPeerConnection, streamName, PeerRole.PUBLISH);
    }

    /**
     * The boolean is only a trigger from the chain.
     */
    private ObservableSource<SessionDescription> createOfferForPublish(PeerConnection connection, Boolean assigned) {
        return createOfferRx(connection);
    }

    /**
     * Only the publish offer is set as local description; view and play-audio offers are sent
     * unset, and those connections later take the server's offer as remote.
     */
    private ObservableSource<SessionDescription> createLocalDescriptionIfPublish(PeerRole role,
                                                 PeerConnection connection, SessionDescription desc) {
        if (role == PeerRole.PUBLISH) {
            return setLocalDescriptionRx(connection, desc);
        } else {
            return Observable.just(desc);
        }
    }

    private static ObservableSource<Boolean> returnTrueForDescription(SessionDescription desc) {
        return Observable.just(Boolean.TRUE);
    }

    private static void logSessionDescription(SessionDescription desc) {
        Logger.debug(desc.toString());
    }

    private static void logSendError(Throwable error) {
        Logger.error(error.getMessage());
    }

    public synchronized void stopPublish2() {
        Logger.info("stopPublish");
        sendStopPublish();
    }

    /**
     * Local teardown waits for the server's ack in onStopPublishResponse.
     */
    private void sendStopPublish() {
        logEvents.onNext(new LogEntry(LogLevel.DEBUG, "stopPublish()", null));

        try {
            JSONObject jsonData = new JSONObject();
            jsonData.put("name", localName);
            this.socket.emit("stopPublish", jsonData,
                    (Ack) (args) -> onStopPublishResponse(args));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Closes the publish connection after the server confirms, marking its observer released
     * first, then restarts local recording.
     */
    private void onStopPublishResponse(Object[] args) {
        Logger.info("stopPublish response.");
        PeerObserver observer = this.publisherObserver;
        if (observer != null) {
            observer.markReleased();
            this.publisherObserver = null;
        }
        PeerConnection peer = this.publisherConnection;
        if (peer != null) {
            peer.close();
            publisherConnection = null;
        }
        if (audioRecordEnabled) {
            // restart the local recording thread.
            startAudioRecordThread();
        }
    }

    /**
     * Without connectDisposables, before connecting or after disconnect2, no offer is sent. The
     * chain creates the offer, sets it locally for publishing, emits it on the socket and logs
     * TRUE.
     */
    private void sendOffer(PeerConnection peer,
                           String streamName, PeerRole role) {
        Logger.debug("sendOffer");
        boolean isPublishing = streamName.equals(localName);
        CompositeDisposable disposables = this.connectDisposables;
        if (disposables == null) {
            return;
        }
        Disposable disposable = Observable.just(Boolean.TRUE)
                .flatMap((ok) -> createOfferForPublish(peer, ok))
                .flatMap((desc) -> createLocalDescriptionIfPublish(role, peer, desc))
                .flatMap((desc) -> sendSdp(role, streamName, desc))
                .flatMap((desc) -> returnTrueForDescription(desc))
                .subscribe((result) -> logResult(result), (throwable) -> logError(throwable));
        disposables.add(disposable);
    }

    /**
     * Returns the description unchanged so the chain can continue.
     */
    private ObservableSource<SessionDescription> sendSdp(PeerRole role, String streamName,
                        SessionDescription desc) {
        if (role == PeerRole.PUBLISH) {
            Map<String, Object> params = new HashMap<>();
            params.put("name", streamName);
            params.put("sdp", desc.description.split("\r\n"));
            logEvents.onNext(new LogEntry(
                    LogLevel.INFO, "sdp: send offer.", params));
        }

        try {
            JSONObject jsonData = new JSONObject();

            String event = "";
            // Publishing adds the track ids, with empty strings for missing tracks, the flags and
            // the display-derived rotation.
            if (role == PeerRole.PUBLISH) {
                event = "publish";
                jsonData.put("videoTrackId",
                        this.videoTrack != null ? this.videoTrack.id() : "");
                jsonData.put("audioTrackId",
                        this.audioTrack != null ? this.audioTrack.id() : "");
                jsonData.put("camera", cameraEnabled);
                jsonData.put("mic", micEnabled);
                jsonData.put("rotate", computeRotation());
            } else if (role == PeerRole.PLAY_AUDIO) {
                event = "playAudio";
            } else {
                event = "view";
            }
            jsonData.put("name", streamName);
            // Example: the default 10,000,000 is sent as 10000.
            jsonData.put("maxBitrateKbs", maxBitrateKbs / 1000);
            jsonData.put("sdpOffer", desc.description);
            // The ack carries the answer for publish, or the server's offer for view and
            // play-audio.
            this.socket.emit(event, jsonData,
                    (Ack) (args) -> onSdpResponse(role, args));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return Observable.just(desc);
    }

    /**
     * Same mapping as updateRotationIfChanged except that an unknown value gives 270; it reads the
     * activity directly.
     */
    private int computeRotation() {
        Display display = activity.getWindowManager().getDefaultDisplay();
        int rotation = display.getRotation();
        switch (rotation) {
            case Surface.ROTATION_0:
                return cameraSettings.useFrontCamera ? 270 : 90;
            case Surface.ROTATION_90:
                return 0;
            case Surface.ROTATION_180:
                return cameraSettings.useFrontCamera ? 90 : 270;
            case Surface.ROTATION_270:
                return 180;
            default:
                return 270;
        }
    }

    private void onSdpResponse(PeerRole role, Object[] args) {
        // The first ack argument holds the JSON reply.
        String answerData = args[0].toString();
        Logger.info("response." + answerData);
        try {
            JSONObject jsonData = new JSONObject(answerData);
            // A publish reply holds the SDP answer; view and play-audio replies hold an offer from
            // the server.
            if (role == PeerRole.PUBLISH) {
                handleSdpAnswer(jsonData);
            } else {
                handleSdpOffer(jsonData, role);
            }
        } catch (JSONException e) {
            Logger.error(answerData);
            throw new RuntimeException(e);
        }
    }

    private void handleSdpAnswer(JSONObject jsonData) throws JSONException {
        String streamName = jsonData.getString("name");
        String sdpAnswer = jsonData.getString("sdpAnswer");
        // Logging happens only when the name is not a viewer connection, that is for the publish
        // answer.
        if (viewerConnections.get(streamName) == null) {
            Map<String, Object> params = new HashMap<>();
            params.put("name", streamName);
            params.put("sdp", sdpAnswer.split("\r\n"));
            logEvents.onNext(new LogEntry(
                    LogLevel.INFO, "sdp: send answer.", params));
        }
        // A viewer connection with that name wins; otherwise the answer is applied to the publish
        // connection.
        PeerConnection peer = viewerConnections.get(streamName) != null ?
                viewerConnections.get(streamName) : publisherConnection;
        CompositeDisposable disposables = this.connectDisposables;
        if (disposables == null) {
            return;
        }
        Disposable disposable = Observable.just(Boolean.TRUE)
                .flatMap((ok) -> applyAnswer(sdpAnswer, peer, ok))
                .subscribe((desc) -> logSessionDescription(desc),
                        (throwable) -> logSendError(throwable));
        disposables.add(disposable);
    }

    private ObservableSource<SessionDescription> applyAnswer(String sdpAnswer, PeerConnection peer, Boolean ok) {
        return setRemoteDescriptionRx(peer,
                new SessionDescription(SessionDescription.Type.ANSWER, sdpAnswer));
    }

    private void handleSdpOffer(JSONObject jsonData, PeerRole role) throws JSONException {
        String name = jsonData.getString("name");
        String sdpOffer = jsonData.getString("sdpOffer");
        // RTP parameter objects are optional and passed back unchanged in the answer.
        JSONObject audioRtpParameters = jsonData.has("audioRtpParameters")
                ? jsonData.getJSONObject("audioRtpParameters") : null;
        JSONObject videoRtpParameters = jsonData.has("videoRtpParameters")
                ? jsonData.getJSONObject("videoRtpParameters") : null;

        String logType = (role == PeerRole.VIEW) ? "recvPeer" : "playAudioPeer";
        if (role == PeerRole.VIEW) {
            if (viewerConnections.get(name) != null) {
                Map<String, Object> params = new HashMap<>();
                params.put("name", name);
                params.put("sdp", sdpOffer.split("\r\n"));
                logEvents.onNext(new LogEntry(
                        LogLevel.INFO, "sdp: " + logType + " offer.", params));
            }
        } else {
            if (playAudioConnections.get(name) != null) {
                Map<String, Object> params = new HashMap<>();
                params.put("name", name);
                params.put("sdp", sdpOffer.split("\r\n"));
                logEvents.onNext(new LogEntry(
                        LogLevel.INFO, "sdp: " + logType + " offer.", params));
            }
        }

        // The role picks which map holds the connection for the name.
        Map<String, PeerConnection> connections = (role == PeerRole.VIEW)
                ? viewerConnections : playAudioConnections;

        PeerConnection peer = connections.get(name);
        CompositeDisposable disposables = this.connectDisposables;
        if (disposables == null) {
            return;
        }
        // The server's offer becomes the remote description, a local answer is created, and that
        // answer is sent without being set locally.
        Disposable disposable = Observable
                .just(Boolean.TRUE)
                .flatMap((ok) -> applyOffer(sdpOffer, peer, ok))
                .flatMap((desc) -> createAnswerAfterRemote(peer, desc))
                .flatMap((desc) -> sendViewAnswer(role, name, logType,
                        audioRtpParameters, videoRtpParameters, peer, desc))
                .subscribe((desc) -> logAnswer(desc),
                        (throwable) -> logRequestError(throwable));
        disposables.add(disposable);
    }

    private static void logAnswer(SessionDescription desc) {
        Logger.debug(desc.toString());
    }

    private static void logRequestError(Throwable error) {
        Logger.error(error.getMessage());
    }

    private ObservableSource<SessionDescription> createAnswerAfterRemote(PeerConnection p, SessionDescription desc) {
        return createAnswerRx(p);
    }

    private ObservableSource<SessionDescription> applyOffer(String sdpOffer, PeerConnection p, Boolean ok) {
        return setRemoteDescriptionRx(p,
                new SessionDescription(SessionDescription.Type.OFFER, sdpOffer));
    }

    /**
     * Returns the description unchanged so the chain can continue.
     */
    private ObservableSource<SessionDescription> sendViewAnswer(PeerRole role, String streamName,
                               String logType, JSONObject audioRtpParameters,
                               JSONObject videoRtpParameters,
                               PeerConnection p, SessionDescription desc) {
        if (role == PeerRole.VIEW) {
            if (viewerConnections.get(streamName) != null) {
                Map<String, Object> params = new HashMap<>();
                params.put("name", streamName);
                params.put("sdp", desc.description.split("\r\n"));
                logEvents.onNext(new LogEntry(
                        LogLevel.INFO, "sdp: " + logType + " answer.", params));
            }
        } else {
            if (playAudioConnections.get(streamName) != null) {
                Map<String, Object> params = new HashMap<>();
                params.put("name", streamName);
                params.put("sdp", desc.description.split("\r\n"));
                logEvents.onNext(new LogEntry(
                        LogLevel.INFO, "sdp: " + logType + " answer.", params));
            }
        }

        try {
            JSONObject jsonData = new JSONObject();
            jsonData.put("name", streamName);
            jsonData.put("maxBitrateKbs", maxBitrateKbs / 1000);
            jsonData.put("sdpAnswer", desc.description);
            // A null value removes the key in org.json, so absent parameters are left out of the
            // message.
            jsonData.put("audioRtpParameters", audioRtpParameters);
            jsonData.put("videoRtpParameters", videoRtpParameters);
            // viewAnswer for views, playAudioAnswer for played audio.
            String event = (role == PeerRole.VIEW) ? "viewAnswer" : "playAudioAnswer";
            this.socket.emit(event, jsonData,
                    (Ack) (args) -> onViewAnswer(p, args));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return Observable.just(desc);
    }

    /**
     * The server's reply carries an sdpAnswer, which is applied as the local description of the
     * receiving connection.
     */
    private void onViewAnswer(PeerConnection p, Object[] args) {
        String data = args[0].toString();
        Logger.info("response." + data);
        try {
            JSONObject jsonData = new JSONObject(data);
            // A reply without sdpAnswer throws and is rethrown as RuntimeException.
            String sdpAnswer = jsonData.getString("sdpAnswer");
            SessionDescription desc = new SessionDescription(
                    SessionDescription.Type.ANSWER, sdpAnswer);
            CompositeDisposable disposables = this.connectDisposables;
            if (disposables == null) {
                return;
            }
            disposables.add(setLocalDescriptionRx(p, desc).subscribe(
                    (result) -> logLocalAnswerSet(result), (throwable) -> logSdpError(throwable)));
        } catch (JSONException e) {
            Logger.error(data);
            throw new RuntimeException(e);
        }
    }

    private static void logLocalAnswerSet(SessionDescription desc) {
        Logger.debug("setLocalDescription(answer) success.");
    }

    private static void logSdpError(Throwable e) {
        Logger.error(e.getMessage());
    }

    public synchronized void disconnect2() {
        Logger.info("disconnect");
        // Nothing to do when neither connected nor connecting.
        if (connected == false && connecting == false) {
            Logger.warn("already disconnected.");
            return;
        }

        logEvents.onNext(new LogEntry(LogLevel.DEBUG, "disconnect()", null));
        try {
            Logger.debug("disconnect releaseLock.acquire");
            // Waits for any running init2, stopVideo2 or release2 to finish first.
            WebRtcClient.this.releaseLock.acquire();
            Logger.debug("disconnect releaseLock.acquire after");

            // Flags drop first so rotation ticks and the request queue stop acting on the
            // connection during teardown.
            connected = false;
            connecting = false;
            // Disposing cancels in-flight SDP chains; sendOffer and the SDP handlers then return
            // early.
            if (connectDisposables != null) {
                connectDisposables.dispose();
                connectDisposables = null;
            }

            stopStatsTimer();

            // Subscribers get a removal event for each stream before the maps are cleared.
            for (StreamWrapper streamWrapper : remoteStreams.values()) {
                removedStreamEvents.onNext(streamWrapper);
            }
            remoteStreams.clear();
            for (StreamWrapper streamWrapper : playAudioStreams.values()) {
                removedPlayAudioEvents.onNext(streamWrapper);
            }
            playAudioStreams.clear();

            // Closing and nulling the socket makes updateStreamInfo return silently afterwards.
            if (socket != null) {
                socket.close();
                socket = null;
            }

            if (this.publisherObserver != null) {
                this.publisherObserver.markReleased();
                this.publisherObserver = null;
            }
            // Connections are closed, not disposed; release2 disposes what remains.
            if (this.publisherConnection != null) {
                this.publisherConnection.close();
                this.publisherConnection = null;
            }

            for (PeerObserver peerObserver : viewerObservers.values()) {
                peerObserver.markReleased();
            }
            viewerObservers.clear();
            for (PeerConnection val : viewerConnections.values()) {
                val.close();
            }
            viewerConnections.clear();

            for (PeerObserver peerObserver : playAudioObservers.values()) {
                peerObserver.markReleased();
            }
            playAudioObservers.clear();
            for (PeerConnection val : playAudioConnections.values()) {
                val.close();
            }
            playAudioConnections.clear();
            // Pending view requests and known publishers are forgotten, so a new connection starts
            // from the join response. Local media and capture are kept.
            viewRequests.clear();

            publishers.clear();
            Logger.debug("disconnect finished");
        } catch (Exception e) {
            Logger.warnWithThrowable("disconnect error.", e);
        } finally {
            WebRtcClient.this.releaseLock.release();
        }
    }

    public synchronized void release2() {
        Logger.info("release");
        // Not initialised, or already released.
        if (rxDisposables == null) {
            Logger.warn("already released.");
            return;
        }

        logEvents.onNext(new LogEntry(LogLevel.DEBUG, "release()", null));
        try {
            Logger.debug("release releaseLock.acquire");
            WebRtcClient.this.releaseLock.acquire();
            Logger.debug("release releaseLock.acquire after");

            // Disposing ends the request queue built by initRxSubscriptions.
            if (rxDisposables != null) {
                rxDisposables.dispose();
                rxDisposables = null;
            }

            // Local recording stops after its current read.
            stopAudioRecordThread();

            // The adapter is told capture stopped and then dropped.
            if (this.videoCapturerAdapter != null) {
                videoCapturerAdapter.onCapturerStopped();
                videoCapturerAdapter = null;
            }

            if (this.publisherObserver != null) {
                this.publisherObserver.markReleased();
                this.publisherObserver = null;
            }
            // Connections are disposed here rather than closed.
            if (this.publisherConnection != null) {
                this.publisherConnection.dispose();
                this.publisherConnection = null;
            }
            for (PeerObserver peerObserver : viewerObservers.values()) {
                peerObserver.markReleased();
            }
            viewerObservers.clear();
            for (PeerConnection val : viewerConnections.values()) {
                val.dispose();
            }
            viewerConnections.clear();
            for (PeerObserver peerObserver : playAudioObservers.values()) {
                peerObserver.markReleased();
            }
            playAudioObservers.clear();
            for (PeerConnection val : playAudioConnections.values()) {
                val.dispose();
            }
            playAudioConnections.clear();

            // The local stream and tracks go with their sources and factory, so a later
            // startVideo2 builds new ones.
            mediaStream = null;
            // The local stream and tracks go with their sources and factory, so a later
            // startVideo2 builds new ones.
            localMediaStream = null;
            audioTrack = null;
            videoTrack = null;
            Logger.debug("Closing audio source.");
            if (this.audioSource != null) {
                this.audioSource.dispose();
                this.audioSource = null;
            }
            Logger.debug("Closing video source.");
            if (this.videoSource != null) {
                this.videoSource.dispose();
                this.videoSource = null;
            }
            Logger.debug("Stopping capture.");
            if (this.videoCapturer != null) {
                videoCapturing = false;
                this.videoCapturer.dispose();
                this.videoCapturer = null;
            }
            if (surfaceTextureHelper != null) {
                surfaceTextureHelper.dispose();
                surfaceTextureHelper = null;
            }
            // AEC dump is stopped only when enabled, which init2's config never does.
            if (peerConnectionFactory != null && webRtcConfig.enableAecDump) {
                peerConnectionFactory.stopAecDump();
            }
            if (peerConnectionFactory != null) {
                peerConnectionFactory.dispose();
                peerConnectionFactory = null;
            }
            if (videoCapturerAdapter != null) {
                videoCapturerAdapter.disposeCapturer();
                videoCapturerAdapter = null;
            }

            // The EGL base is released and cleared so init2 creates a new one.
            if (cameraSettings.getEglBase() != null) {
                cameraSettings.getEglBase().release();
                cameraSettings.setEglBase(null);
            }

            if (filter != null) {
                filter.destroy();
                filter = null;
            }

            // Clearing activity lets init2 accept the same activity again.
            activity = null;
            context = null;
            // RELEASED is the last event emitted.
            connectionEvents.onNext(new ConnectionEvent(ConnectionState.RELEASED));
            Logger.debug("release finished");
        } catch (Exception e) {
            Logger.warnWithThrowable("release error.", e);
        } finally {
            WebRtcClient.this.releaseLock.release();
        }
    }

    public void webSocketConnect2(String webSocketUrl,
                                  String roomHash, String roomUserHash) {
        Logger.info("connect roomHash:" + roomHash
                + " roomUserHash:" + roomUserHash);
        // Created on the caller's thread before the socket work is queued, so SDP chains started
        // after joining have a container.
        connectDisposables = new CompositeDisposable();
        Map<String, Object> params = new HashMap<>();
        params.put("url", webSocketUrl);
        params.put("roomHash", roomHash);
        params.put("roomUserHash", roomUserHash);
        logEvents.onNext(new LogEntry(LogLevel.DEBUG, "connect()", params));

        // Socket setup runs on the executor.
        executor.execute(() -> connectSocket(webSocketUrl, roomHash, roomUserHash));
    }

    /**
     * These wrappers run the callback API only when subscribed and complete on its callback.
     */
    private Observable<SessionDescription> createAnswerRx(PeerConnection p) {
        return Observable.create((emitter) -> createAnswer(p, emitter));
    }

    private Observable<SessionDescription> createOfferRx(PeerConnection p) {
        return Observable.create((emitter) -> createOffer(p, emitter));
    }

    private Observable<SessionDescription> setRemoteDescriptionRx(PeerConnection peer, SessionDescription desc) {
        return Observable.create((emitter) -> setRemoteDescription(peer, desc, emitter));
    }

    private Observable<SessionDescription> setLocalDescriptionRx(PeerConnection peer,
                                      SessionDescription desc) {
        return Observable.create((emitter) -> setLocalDescription2(peer, desc, emitter));
    }

    /**
     * Every call here passes true for both; video receiving is turned off in audio-only mode.
     */
    private MediaConstraints createMediaConstraints(boolean hasVideo, boolean hasAudio) {
        MediaConstraints constraints = new MediaConstraints();
        constraints.mandatory.add(
                new MediaConstraints.KeyValuePair("OfferToReceiveAudio",
                        hasAudio ? "true" : "false"));
        constraints.mandatory.add(
                new MediaConstraints.KeyValuePair("OfferToReceiveVideo",
                        hasVideo && !this.audioOnly ? "true" : "false"));
        return constraints;
    }

    /**
     * onSetSuccess and onSetFailure are not expected for a create call and throw if invoked.
     */
    private void createOffer(PeerConnection p, ObservableEmitter<SessionDescription> emitter) {
        MediaConstraints constraints = createMediaConstraints(true, true);
        p.createOffer(new SdpObserver() {
            @Override
            public void onSetSuccess() {
                throw new UnsupportedOperationException("onSetSuccess");
            }

            @Override
            public void onCreateSuccess(SessionDescription sdp) {
                Logger.debug("createOffer onCreateSuccess");
                emitter.onNext(sdp);
                emitter.onComplete();
            }

            @Override
            public void onSetFailure(String s) {
                throw new UnsupportedOperationException("onSetSuccess");
            }

            @Override
            public void onCreateFailure(String s) {
                // The error is reported before disconnect2 because onSignalingError emits only
                // while connected.
                onSignalingError(s);
                disconnect2();
                emitter.onError(new RtcException("create offer failed."));
            }
        }, constraints);
    }

    private void createAnswer(PeerConnection p, ObservableEmitter<SessionDescription> emitter) {
        // Same flow as createOffer, producing an answer.
        MediaConstraints constraints = createMediaConstraints(true, true);
        p.createAnswer(new SdpObserver() {
            @Override
            public void onSetSuccess() {
                throw new UnsupportedOperationException("onSetSuccess");
            }

            @Override
            public void onCreateSuccess(SessionDescription sdp) {
                Logger.debug("createOffer onCreateSuccess");
                emitter.onNext(sdp);
                emitter.onComplete();
            }

            @Override
            public void onSetFailure(String s) {
                throw new UnsupportedOperationException("onSetSuccess");
            }

            @Override
            public void onCreateFailure(String s) {
                onSignalingError(s);
                disconnect2();
                emitter.onError(new RtcException("create offer failed."));
            }
        }, constraints);
    }

    /**
     * The emitter receives the given description once it has been applied.
     */
    private void setRemoteDescription(PeerConnection p,
                                      SessionDescription desc, ObservableEmitter<SessionDescription> emitter) {
        p.setRemoteDescription(new SdpObserver() {
            @Override
            public void onCreateSuccess(SessionDescription sdp) {
                throw new UnsupportedOperationException("onCreateSuccess");
            }

            @Override
            public void onSetSuccess() {
                Logger.debug("peer.setRemoteDescription onSetSuccess");
                emitter.onNext(desc);
                emitter.onComplete();
            }

            @Override
            public void onCreateFailure(String s) {
                throw new UnsupportedOperationException("onCreateSuccess");
            }

            @Override
            public void onSetFailure(String s) {
                onSignalingError(s);
                disconnect2();
                emitter.onError(new RtcException("peer.setRemoteDescription failed."));
            }
        }, desc);
    }

    /**
     * Same flow as setRemoteDescription for the local side.
     */
    private void setLocalDescription2(PeerConnection p,
                                      SessionDescription desc, ObservableEmitter<SessionDescription> emitter) {
        p.setLocalDescription(new SdpObserver() {
            @Override
            public void onCreateSuccess(SessionDescription sdp) {
                throw new UnsupportedOperationException("onCreateSuccess");
            }

            @Override
            public void onSetSuccess() {
                Logger.debug("peer.setLocalDescription onSetSuccess");
                emitter.onNext(desc);
                emitter.onComplete();
            }

            @Override
            public void onCreateFailure(String s) {
                throw new UnsupportedOperationException("onCreateSuccess");
            }

            @Override
            public void onSetFailure(String s) {
                onSignalingError(s);
                disconnect2();
                emitter.onError(new RtcException("peer.setLocalDescription failed."));
            }
        }, desc);
    }

    private void stopStatsTimer() {
        if (this.refreshTimer != null) {
            this.refreshTimer.cancel();
            this.refreshTimer = null;
        }
    }

    private void startStatsTimer() {
        // Only one timer per connection.
        if (this.refreshTimer != null) {
            return;
        }

        this.refreshTimer = new Timer();
        // First run immediately, then every 2000 ms on the Timer thread.
        this.refreshTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                updateRotationIfChanged();
            }
        }, 0, 2000);
    }

    /**
     * ERROR goes out only while connected.
     */
    private void onSignalingError(String error) {
        Logger.error("signalingError: " + error);
        if (connected) {
            connectionEvents.onNext(new ConnectionEvent(ConnectionState.ERROR, 0, error));
        }
    }

    /**
     * Runs on the executor. Stores room and user names, builds a TLS client with the platform
     * trust store, opens a websocket-only Socket.IO connection and registers handlers.
     */
    private void connectSocket(String webSocketUrl, String roomHash, String roomUserHash) {
        Uri uri = Uri.parse(webSocketUrl).buildUpon().appendQueryParameter("v", "2").build();
        this.roomName = roomHash;
        this.localName = roomUserHash;
        // A second call while active or with a socket does nothing.
        if (!isActive() && socket == null) {
            connecting = true;

            HostnameVerifier hostnameVerifierObject = HttpsURLConnection.getDefaultHostnameVerifier();

            X509TrustManager trustManagerObject = null;
            SSLContext sslContext = null;
            try {
                TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(
                        TrustManagerFactory.getDefaultAlgorithm());
                // A null KeyStore initialises the factory with the platform default trust store.
                trustManagerFactory.init((KeyStore) null);
                // The first X509 trust manager found is used.
                for (TrustManager manager : trustManagerFactory.getTrustManagers()) {
                    if (manager instanceof X509TrustManager) {
                        trustManagerObject = (X509TrustManager) manager;
                        break;
                    }
                }
                TrustManager[] trustManager = new TrustManager[]{trustManagerObject};

                // Failures in this setup are printed and setup continues.
                sslContext = SSLContext.getInstance("TLS");
                try {
                    sslContext.init(null, trustManager, null);
                } catch (KeyManagementException e) {
                    e.printStackTrace();
                }
            } catch (NoSuchAlgorithmException | KeyStoreException e) {
                e.printStackTrace();
            }

            OkHttpClient okHttpClient = new OkHttpClient.Builder()
                    .hostnameVerifier(hostnameVerifierObject)
                    .sslSocketFactory(sslContext.getSocketFactory(), trustManagerObject)
                    .build();
            // The client is also set as the global Socket.IO default, which affects other sockets
            // created through IO in the process.
            IO.setDefaultOkHttpCallFactory(okHttpClient);
            IO.setDefaultOkHttpWebSocketFactory(okHttpClient);

            IO.Options options = new IO.Options();
            options.callFactory = okHttpClient;
            options.webSocketFactory = okHttpClient;
            // Websocket transport only, with reconnection off, so a dropped socket ends the
            // session through onSocketDisconnected.
            options.transports = new String[] {"websocket"};
            options.reconnection = false;
            // The path goes in options.path, and the URL passed to the socket is scheme and authority
            // only.
            options.path = uri.getPath();
            try {
                String url = uri.getScheme() + "://" + uri.getAuthority();
                Logger.debug("origin:" + url + " path:" + options.path);
                this.socket = IO.socket(url, options);
            } catch (URISyntaxException e) {
                Logger.errorWithThrowable("IO.socket. ", e);
                this.connecting = false;
                boolean active = this.isActive();
                this.disconnect2();
                if (active) {
                    this.connectionEvents.onNext(new ConnectionEvent(
                            ConnectionState.ERROR,
                            0,
                            e.getLocalizedMessage()));
                }
                return;
            }

            // Handlers are registered before connect so the connect event is not missed.
            this.socket.on("connect", (args) -> onSocketConnected(args));
            this.socket.on("disconnect", (args) -> onSocketDisconnected(args));
            this.socket.on("publisherAdded", (args) -> onPublisherAdded(args));
            this.socket.on("publisherRemoved", (args) -> onPublisherRemoved(args));
            this.socket.on("participantLeft", (args) -> onParticipantLeft(args));
            this.socket.on("streamUpdated", (args) -> onStreamUpdated(args));
            this.socket.on("playAudio", (args) -> onPlayAudio(args));
            this.socket.on("stopAudio", (args) -> onStopAudio(args));
            this.socket.connect();

            // The timer starts at once; updateRotationIfChanged does nothing until connected.
            startStatsTimer();
        }
    }

    private void onSocketConnected(Object[] args) {
        Logger.info("socket connected.");
        // Joining is the first message after connect; its ack drives the rest of the session.
        sendJoin();
    }

    private void onSocketDisconnected(Object[] args) {
        // Reason is empty when the event carries no argument.
        String reason = args.length >  0 ? args[0].toString() : "";
        Logger.info("socket disconnected. (" + reason + ")");
        // An unexpected drop while active is ERROR; a drop after disconnect2 is DISCONNECTED, and
        // the following disconnect2 returns early.
        if (isActive()) {
            this.connectionEvents.onNext(new ConnectionEvent(ConnectionState.ERROR,
                    0, reason));
        } else {
            this.connectionEvents.onNext(new ConnectionEvent(ConnectionState.DISCONNECTED,
                    0, reason));
        }
        disconnect2();
    }

    private void onPublisherAdded(Object[] args) {
        // A missing argument becomes "", which JSONObject cannot parse, so the handler rethrows.
        String data = args.length >  0 ? args[0].toString() : "";
        Logger.info("socket publisherAdded. (" + data + ")");
        try {
            // Parsing and rethrow follow the same pattern in every socket handler below.
            JSONObject jsonData = new JSONObject(data);
            addPublisher(jsonData);
        } catch (JSONException e) {
            Logger.error(data);
            throw new RuntimeException(e);
        }
    }

    private void onPublisherRemoved(Object[] args) {
        String data = args.length >  0 ? args[0].toString() : "";
        Logger.info("socket publisherRemoved. (" + data + ")");
        try {
            JSONObject jsonData = new JSONObject(data);
            removePublisher(jsonData);
        } catch (JSONException e) {
            Logger.error(data);
            throw new RuntimeException(e);
        }
    }

    private void onParticipantLeft(Object[] args) {
        String data = args.length > 0 ? args[0].toString() : "";
        Logger.info("socket participantLeft. (" + data + ")");

        try {
            JSONObject jsonData = new JSONObject(data);
            handleParticipantLeft(jsonData);
        } catch (JSONException e) {
            Logger.error(data);
            throw new RuntimeException(e);
        }
    }

    private void onStreamUpdated(Object[] args) {
        String data = args.length >  0 ? args[0].toString() : "";
        Logger.info("socket streamUpdated. (" + data + ")");
        try {
            JSONObject jsonData = new JSONObject(data);
            updateStreamState(jsonData);
        } catch (JSONException e) {
            Logger.error(data);
            throw new RuntimeException(e);
        }
    }

    private void onPlayAudio(Object[] args) {
        String data = args.length > 0 ? args[0].toString() : "";
        Logger.info("socket playAudio. (" + data + ")");
        try {
            JSONObject jsonData = new JSONObject(data);
            String audioHash = jsonData.getString("audio_hash");
            // Playback is queued and starts when the request queue reaches it.
            this.playAudioRequestEvents.onNext(new PlayAudioRequest(audioHash, true));
        } catch (JSONException e) {
            Logger.error(data);
            throw new RuntimeException(e);
        }
    }

    private void onStopAudio(Object[] args) {
        String data = args.length > 0 ? args[0].toString() : "";
        Logger.info("socket stopAudio. (" + data + ")");
        try {
            JSONObject jsonData = new JSONObject(data);
            // Stopping is handled at once, not through the queue.
            removePlayAudioStream(jsonData);
        } catch (JSONException e) {
            Logger.error(data);
            throw new RuntimeException(e);
        }
    }

    private void sendJoin() {
        Logger.debug("sendJoin");
        try {
            JSONObject jsonData = new JSONObject();
            jsonData.put("name", localName);
            jsonData.put("roomName", roomName);
            // Reported device type is fixed.
            jsonData.put("deviceType", "app");
            this.socket.emit("joinRoom", jsonData,
                    (Ack) (args) -> onJoinRoomResponse(args));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    private void onJoinRoomResponse(Object[] args) {
        // A null reply is logged and ignored, leaving the client connecting.
        if (args != null && args[0] != null) {
            String response = args[0].toString();
            Logger.info("joinRoom response." + response);
            try {
                JSONObject jsonData = new JSONObject(response);
                handleJoinResponse(jsonData);
            } catch (JSONException e) {
                Logger.error(response);
                throw new RuntimeException(e);
            }
        } else {
            Logger.warn("joinRoom response is null.");
        }
    }

    private void createLocalStreamInternal(ObservableEmitter<StreamWrapper> emitter) {
        // Stream creation runs on the executor.
        executor.execute(() -> createLocalMediaStream(emitter));
    }

    /**
     * Runs on the executor. With no factory, before init2, after release2 or after init2 failed,
     * the request fails. Each part is created only if missing, so a repeated call reuses the
     * existing stream and tracks.
     */
    private void createLocalMediaStream(ObservableEmitter<StreamWrapper> emitter) {
        if (peerConnectionFactory == null) {
            emitter.onError(new RtcException("peerConnectionFactory is null."));
            return;
        }
        // Forces the next rotation tick to send the state.
        this.rotationChanged = true;
        // local media stream
        if (mediaStream == null) {
            // Each new stream gets a new random id.
            localStreamId = UUID.randomUUID().toString();
            Logger.debug("createLocalMediaStream");
            mediaStream = peerConnectionFactory.createLocalMediaStream(localStreamId);
            localMediaStream = new StreamWrapper(mediaStream, localName);
            // An existing publish connection takes the new stream.
            if (publisherConnection != null) {
                publisherConnection.addStream(mediaStream);
            }
        }
        if (audioTrack == null) {
            // audio
            String audioTrackId = UUID.randomUUID().toString();
            MediaConstraints audioConstraints = new MediaConstraints();
            // Audio source and track are created once and reused on later calls.
            audioSource = peerConnectionFactory.createAudioSource(audioConstraints);
            audioTrack = peerConnectionFactory.createAudioTrack(audioTrackId, audioSource);
            mediaStream.addTrack(audioTrack);
            audioTrack.setEnabled(micEnabled);
        }
        // Registers this client as the WebRtcAudioRecord callback and starts local recording;
        // startAudioRecordThread returns if a thread exists.
        if (audioRecordEnabled) {
            WebRtcAudioRecord.setRecordCallback(this);
            startAudioRecordThread();
        }
        // Video is built only outside audio-only mode and only when no source exists yet.
        if (!audioOnly && videoSource == null) {
            videoCapturer = openVideoCapturer();
            if (videoCapturer == null) {
                emitter.onError(new RtcException("camera open failed."));
                return;
            }

            videoSource = peerConnectionFactory.createVideoSource(videoCapturer.isScreencast());
            videoCapturerAdapter = new RotatingCapturerObserver(context,
                    surfaceTextureHelper, videoSource.getCapturerObserver());
            // Facing is set on the adapter before the capturer starts sending frames.
            videoCapturerAdapter.setUseBackCamera(isUseBackCamera());
            videoCapturer.initialize(surfaceTextureHelper, context, videoCapturerAdapter);

            // video
            String videoTrackId = UUID.randomUUID().toString();
            // Track enabled state follows the camera flag.
            videoTrack = peerConnectionFactory.createVideoTrack(videoTrackId, videoSource);
            mediaStream.addTrack(videoTrack);
            videoTrack.setEnabled(cameraEnabled);
        }
        localMediaStream.setVideoEnabled(cameraEnabled);
        localMediaStream.setAudioEnabled(micEnabled);
        // These chains are queued on the executor behind this task, take mediaLock and emit media
        // changes.
        if (cameraEnabled) {
            startCamera2().subscribe();
        }
        if (micEnabled) {
            startMicrophone2().subscribe();
        }
        // Queues a request so publishing or state updates follow the new stream.
        mediaChangedEvents.onNext(new StreamChangedEvent());
        emitter.onNext(localMediaStream);
        emitter.onComplete();
    }

    private VideoCapturer openVideoCapturer() {
        CameraEnumerator enumerator = null;
        // Camera2 when the device supports it, otherwise Camera1 with capture to texture.
        if (Camera2Enumerator.isSupported(context)) {
            Logger.info("Use Camera2 API.");
            enumerator = new Camera2Enumerator(context);
        } else {
            Logger.info("Use Camera1 API.");
            enumerator = new Camera1Enumerator(true);
        }

        VideoCapturer capturer = selectCamera(enumerator);
        if (capturer == null) {
            Logger.error("Failed to open camera");
            return null;
        }

        // Created once and reused across capturers; release2 disposes it.
        if (surfaceTextureHelper == null) {
            surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread",
                    cameraSettings.getEglContext());
        }
        return capturer;
    }

    /**
     * useFrontCamera tries front-facing devices first, otherwise the others first, and each
     * falls back to the other kind. Null when no device yields a capturer.
     */
    private VideoCapturer selectCamera(CameraEnumerator enumerator) {
        VideoCapturer cam = null;
        if (this.cameraSettings.useFrontCamera) {
            cam = findFrontCamera(enumerator);
            if (cam == null) {
                cam = findBackCamera(enumerator);
            }
        } else {
            cam = findBackCamera(enumerator);
            if (cam == null) {
                cam = findFrontCamera(enumerator);
            }
        }
        return cam;
    }

    private VideoCapturer findFrontCamera(CameraEnumerator enumerator) {
        Logger.trace();
        String[] deviceNames = enumerator.getDeviceNames();
        // First, try to find front facing camera
        Logger.debug("Looking for front facing cameras.");
        for (String deviceName : deviceNames) {
            // The first front-facing device that yields a capturer wins.
            if (enumerator.isFrontFacing(deviceName)) {
                Logger.debug("Creating front facing camera capturer.");
                VideoCapturer videoCapturer = enumerator.createCapturer(deviceName,
                        cameraEventsListener);
                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }
        return null;
    }

    private VideoCapturer findBackCamera(CameraEnumerator enumerator) {
        Logger.trace();
        String[] deviceNames = enumerator.getDeviceNames();
        Logger.debug("Looking for other cameras.");
        for (String deviceName : deviceNames) {
            // Any device not front-facing counts here.
            if (!enumerator.isFrontFacing(deviceName)) {
                Logger.debug("Creating other camera capturer.");
                VideoCapturer videoCapturer = enumerator.createCapturer(deviceName,
                        cameraEventsListener);
                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }
        return null;
    }

    public Observable<StreamWrapper> startVideoWithSize(VideoSize size) {
        // Uses the stored aspect ratio with the given size.
        return startVideoInternal(size, aspectRatio);
    }

    public Observable<StreamWrapper> startVideoInternal(
            VideoSize videoSize, double aspectRatio) {
        Logger.info("videoSize:" + videoSize + " aspectRatio:" + aspectRatio);
        // The current camera, mic, front camera and angle settings are passed along unchanged.
        return startVideo2(videoSize, aspectRatio, cameraEnabled,
                micEnabled, cameraSettings.useFrontCamera, videoAngle);
    }

    /**
     * Fails when both camera and mic are false. All settings are stored before the stream is
     * created, useFrontCamera among them.
     */
    public synchronized Observable<StreamWrapper> startVideo2(
            VideoSize videoSize, double aspectRatio,
            boolean enableCamera, boolean enableMic,
            boolean useFrontCamera, int videoAngle) {
        Logger.info("videoSize:" + videoSize + " aspectRatio:" + aspectRatio);

        if (enableCamera == false && enableMic == false) {
            return Observable.error(new RtcException(
                    "startVideo error. Set the camera or mic to true."));
        }

        // Stored before capture so selectCamera uses it.
        this.cameraSettings.useFrontCamera = useFrontCamera;

        Map<String, Object> params = new HashMap<>();
        params.put("width", videoSize.getWidth());
        params.put("height", videoSize.getHeight());
        params.put("aspect", aspectRatio);
        params.put("camera", enableCamera);
        params.put("mic", enableMic);
        params.put("videoAngle", videoAngle);

        logEvents.onNext(new LogEntry(
                LogLevel.DEBUG, "startVideo()", params));
        // Stored settings are read by capture start and updateStreamInfo.
        this.videoSize = videoSize;
        this.aspectRatio = aspectRatio;
        this.micEnabled = enableMic;
        this.cameraEnabled = enableCamera;
        this.videoAngle = videoAngle;

        return createLocalStreamRx();
    }

    /**
     * One per peer connection, holding the client, the stream name or hash used as key, and the
     * role that decides where an incoming stream is stored.
     */
    private static class PeerObserver implements PeerConnection.Observer {
        private boolean released = false;
        private WebRtcClient client;
        private String streamName;
        private PeerRole role;

        private PeerObserver(WebRtcClient client, String streamName, PeerRole role) {
            this.client = client;
            this.streamName = streamName;
            this.role = role;
        }

        private void markReleased() {
            this.released = true;
        }

        @Override
        public void onSignalingChange(PeerConnection.SignalingState newState) {
            Logger.debug("signalingState:" + newState + " name:" + streamName);
        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
            Logger.debug("iceConnectionState:" + newState + " name:" + streamName);
            // Released observers ignore ICE changes so a closed connection cannot affect the
            // session.
            if (this.released) {
                Logger.debug("already released.");
                return;
            }
            if (newState == PeerConnection.IceConnectionState.CONNECTED) {
                // Only the publish connection, named localName, feeds iceConnectedEvents.
                if (streamName.equals(client.localName)) {
                    this.client.iceConnectedEvents.onNext(true);
                }
            }
            if (newState == PeerConnection.IceConnectionState.DISCONNECTED) {
                if (streamName.equals(client.localName)) {
                    this.client.iceConnectedEvents.onNext(false);
                }
            }
            // A closed connection of any role emits DISCONNECTED on connectionEvents.
            if (newState == PeerConnection.IceConnectionState.CLOSED) {
                if (streamName.equals(client.localName)) {
                    this.client.iceConnectedEvents.onNext(false);
                }
                this.client.connectionEvents.onNext(
                        new ConnectionEvent(ConnectionState.DISCONNECTED));
            }
        }

        /**
         * State changes go to logEvents with the connection name.
         */
        @Override
        public void onConnectionChange(PeerConnection.PeerConnectionState newState) {
            Map<String, Object> params = new HashMap<>();
            params.put("state", newState.toString());
            params.put("name", streamName);
            this.client.logEvents.onNext(new LogEntry(LogLevel.INFO,
                    "webrtc peer state changed. state:" + newState.toString(), params));
        }

        @Override
        public void onIceConnectionReceivingChange(boolean receiving) {
            Logger.debug("onIceConnectionReceivingChange. " + receiving + " name:" + streamName);
        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState newState) {
            Logger.debug("onIceGatheringChange. " + newState + " name:" + streamName);
        }

        @Override
        public void onIceCandidate(IceCandidate candidate) {
            // Candidates are only logged; none are sent over the socket here.
            Logger.debug("onIceCandidate name:" + streamName);
        }

        @Override
        public void onIceCandidatesRemoved(IceCandidate[] candidates) {
            Logger.debug("onIceCandidatesRemoved name:" + streamName);
        }

        @Override
        public void onAddStream(MediaStream stream) {
            Logger.debug("onAddStream id:" + stream.getId() + " name:" + streamName);

            // Released observers drop late streams.
            if (this.released) {
                Logger.warn("already released.");
                return;
            }

            // Streams on the publish connection are ignored.
            if (streamName.equals(this.client.localName)) {
                Logger.debug("local stream.");
                return;
            }
            StreamWrapper streamWrapper = new StreamWrapper(stream, streamName);

            // The publisher's flags set the initial track state of the remote stream.
            Publisher p = this.client.publishers.get(streamName);
            // set the initial state of the video track.
            if (p != null) {
                streamWrapper.setVideoEnabled(p.cameraOn);
                streamWrapper.setAudioEnabled(p.micOn);
            }
            Logger.debug("publisher:" + p);

            // The role decides the map and subject, which the waits in startViewInternal,
            // viewStream and playAudioStreamInternal listen on.
            if (role == PeerRole.VIEW) {
                this.client.remoteStreams.put(streamName, streamWrapper);
                this.client.addedStreamEvents.onNext(streamWrapper);
            } else if (role == PeerRole.PLAY_AUDIO) {
                this.client.playAudioStreams.put(streamName, streamWrapper);
                this.client.playAudioEvents.onNext(streamWrapper);
            }
        }

        @Override
        public void onAddTrack(RtpReceiver receiver, MediaStream[] streams) {
            Logger.debug("onAddTrack name:" + streamName);
        }

        @Override
        public void onDataChannel(DataChannel dataChannel) {
            Logger.debug("onDataChannel name:" + streamName);
        }

        @Override
        public void onRenegotiationNeeded() {
            Logger.debug("onRenegotiationNeeded name:" + streamName);
        }

        @Override
        public void onRemoveStream(MediaStream stream) {
            Logger.debug("onRemoveStream id:" + stream.getId() + " name:" + streamName);
        }
    }

    /**
     * Inner class so it reads micEnabled and calls onWebRtcAudioRecord of the client.
     */
    private class AudioRecordThread extends Thread {
        /**
         * Volatile so requestStop from another thread is seen by the loop.
         */
        private volatile boolean running = true;
        // This thread's own recorder, so a thread started after it never shares it.
        private final AudioRecord record = audioRecord;
        /**
         * Twice the minimum buffer for 44100 Hz mono 16-bit, with a silence array of the same
         * size.
         */
        private ByteBuffer audioBuffer = ByteBuffer.allocateDirect(AudioRecord.getMinBufferSize(
                44100,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT) * 2);
        private byte[] silenceBytes = new byte[audioBuffer.capacity()];

        public AudioRecordThread(String name) {
            super(name);
        }

        public void requestStop() {
            running = false;
        }

        @Override
        public void run() {
            // Raised to urgent-audio priority for steady reads.
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
            while (running) {
                int bytesRead = record.read(
                        audioBuffer, audioBuffer.capacity());
                // Only full buffers are reported; partial reads are logged and the loop continues.
                if (bytesRead == audioBuffer.capacity()) {
                    onWebRtcAudioRecord(audioBuffer);
                    // Overwrite the buffer with silence while the mic is off.
                    if (micEnabled == false) {
                        audioBuffer.clear();
                        audioBuffer.put(silenceBytes);
                    }
                } else {
                    // Invalid-operation errors end the loop; other errors retry.
                    Logging.e("AudioRecordThread", "AudioRecord.read failed: " + bytesRead);
                    if (bytesRead == AudioRecord.ERROR_INVALID_OPERATION) {
                        running = false;
                    }
                }
            }
            // After the loop the thread stops and releases its own recorder.
            try {
                if (record != null) {
                    record.stop();
                }
            } catch (IllegalStateException e) {
                Logging.e("AudioRecordThread", "AudioRecord.stop failed: " + e.getMessage());
            }
            record.release();
        }
    }

    // Publishes the mean absolute sample value at most every 50 ms.
    @Override
    public void onWebRtcAudioRecord(ByteBuffer byteBuffer) {
        // Example: bytes 10, -20, 30, -40 sum in absolute value to 100, and 100 / 4 gives 25.0;
        // the long division drops remainders before the float cast.
        long current = System.currentTimeMillis();
        // At most one level event per 50 ms.
        if (current - lastAudioLevelTime > 50) {
            long total = 0;
            for (int i = 0; i < byteBuffer.capacity(); ++i) {
                total += Math.abs(byteBuffer.get(i));
            }
            float ratio = (float) (total / byteBuffer.capacity());

            this.audioLevelEvents.onNext(ratio);
            lastAudioLevelTime = current;
        }
    }

    private void startAudioRecordThread() {
        // One thread at a time; a second start only logs.
        if (audioRecordThread != null) {
            Logger.error("audioRecordThread already created.");
            return;
        }

        // Minimum buffer size for 44100 Hz mono 16-bit from the platform.
        int bufferSizeBytes = AudioRecord.getMinBufferSize(
                44100,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);

        // Builder on API 23 and later, constructor below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            audioRecord = createAudioRecord(
                    MediaRecorder.AudioSource.MIC, 44100,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSizeBytes);
        } else {
            audioRecord = createAudioRecordLegacy(
                    MediaRecorder.AudioSource.MIC, 44100,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSizeBytes);
        }

        try {
            // A start failure releases the recorder without starting a thread.
            audioRecord.startRecording();
        } catch (IllegalStateException e) {
            Logger.error("AudioRecord.startRecording failed: " + e.getMessage());
            audioRecord.release();
            return;
        }
        // The thread starts only after the recording state is confirmed. On failure audioRecord
        // is released and no thread runs.
        if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            Logger.error("AudioRecord.startRecording failed - incorrect state: "
                    + audioRecord.getRecordingState());
            audioRecord.release();
            return;
        }

        // The thread captures audioRecord at construction as its own recorder.
        audioRecordThread = new AudioRecordThread("AudioRecordThread");
        audioRecordThread.start();
    }

    /**
     * This only flags the thread, which stops and releases its recorder after its current read.
     * The reference is cleared at once so a new thread can be started.
     */
    private void stopAudioRecordThread() {
        if (audioRecordThread != null) {
            audioRecordThread.requestStop();
            audioRecordThread = null;
        }
    }
}
