/*
 * Bridges a Flutter app to a native streaming client. Method calls on the controller channel are
 * dispatched by name to private handlers, which read positional arguments and drive the
 * StreamPresenter. Presenter callbacks come back to Dart as maps keyed by "event" through the
 * event sink. Attaching to an activity creates the presenter, the audio router, the placeholder
 * bitmap filter and a broadcast receiver that re-applies volumes when audio output changes, and
 * detaching tears all of these down. Streams sit in a static map, under "local" for the own stream
 * or the remote id, and the pause and resume handlers read that map.
 */
package app.audio;

import app.call.CallCommand;
import app.call.EglHolder;
import app.call.ExtendedPresenterView;
import app.call.LogEntry;
import app.call.Publisher;
import app.call.StreamPresenter;
import app.call.StreamWrapper;
import app.call.VideoSize;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.DisplayMetrics;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.webrtc.AudioTrack;
import org.webrtc.VideoTrack;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

import app.beauty.BitmapFilter;
import app.beauty.BeautyCoolFilter;
import app.beauty.BeautyFilter;
import app.beauty.BeautyRetroFilter;
import app.beauty.BeautySoftFilter;
import app.beauty.BeautyVividFilter;
import app.beauty.BeautyMonoFilter;
import app.beauty.PartialMosaicFilter;
import app.beauty.GrayBackgroundFilter;
import app.beauty.MosaicFilter;

/**
 * WebrtcPlugin
 */
public class WebRtcPlugin implements FlutterPlugin, ActivityAware, MethodCallHandler, EventChannel.StreamHandler, ExtendedPresenterView {
    /**
     * Static, so every instance shares it; it is set on activity attach and cleared on detach, and
     * the handlers use it for display metrics and for posting to the UI thread.
     */
    static Activity activity = null;
    static EglHolder mediaConfig = new EglHolder();
    /**
     * Keyed by each remote stream's id, or by "local" for the own stream; the added callbacks fill
     * it and the removed callbacks empty it.
     */
    static Map<String, StreamWrapper> streams = new HashMap<>();
    /**
     * The volume receiver mutes or restores every view in this list, and activity detach clears
     * it.
     */
    static List<VideoPlatformView> remoteAudioPlayers = new ArrayList<>();
    /**
     * Null until Dart starts listening and again after it cancels, so each event sender checks it
     * first.
     */
    private EventChannel.EventSink eventSink;
    private StreamPresenter rtcClient;
    private AudioRouter audioManager;
    /**
     * Holds the result of a release call until onReleased or the one-second timer answers it;
     * whichever runs first clears the field, so the result is answered once.
     */
    private Result pendingResult;
    /**
     * Player volume, which setVolume derives as the Dart value times 0.05; the default of 0.05
     * matches a Dart value of 1.
     */
    private float volume = 0.05f;
    private MediaPlayer player;

    /**
     * Filters are kept as single instances, so setFilter can update one in place and its identity
     * check against the presenter's current filter holds.
     */
    private final GrayBackgroundFilter monoFilter = new GrayBackgroundFilter();
    /**
     * Shared by the "mosaic" and "mosaicArea" types, so a region set through "mosaicArea" stays on
     * this instance when "mosaic" is chosen afterward.
     */
    private final MosaicFilter mosaicFilter = new MosaicFilter(0.0f);
    /**
     * Built from the placeholder image in onAttachedToActivity and null before that.
     */
    private BitmapFilter bitmapFilter;
    private final MosaicFilter halfMosaicFilter = new PartialMosaicFilter(0.0f);

    private final BeautyFilter beautyFilter = new BeautyFilter();
    private final BeautyRetroFilter retroBeautyFilter = new BeautyRetroFilter();
    private final BeautyVividFilter vividBeautyFilter = new BeautyVividFilter();
    private final BeautyCoolFilter coolBeautyFilter = new BeautyCoolFilter();
    private final BeautySoftFilter softBeautyFilter = new BeautySoftFilter();
    private final BeautyMonoFilter monoBeautyFilter = new BeautyMonoFilter();

    /**
     * Sends the inverse of the Dart ratio, so 4/3 becomes 0.75, while 0 is passed through as 0
     * rather than divided.
     */
    private void changeAspectRatio(List<Object> args, Result result) {
        double aspectRatio = (double) args.get(0);

        double ratio = 0.0;
        if (aspectRatio != 0) {
            ratio = 1 / aspectRatio;
        }

        rtcClient.setAspectRatio(ratio);
        result.success(true);
    }

    private void changeRotationAngle(List<Object> args, Result result) {
        int rotationAngle = (int) args.get(0);
        rtcClient.setRotation(rotationAngle);

        result.success(true);
    }

    private void changeVideoQuality(List<Object> args, Result result) {
        String label = (String) args.get(0);
        int width = (int) args.get(1);
        int height = (int) args.get(2);
        // If either side is 0, the full display size in pixels is used instead, for example
        // 1080x2340 on such a screen.
        if (width == 0 || height == 0) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            width = displayMetrics.widthPixels;
            height = displayMetrics.heightPixels;
        }

        AppLog.logDebug("handleChangeVideoQuality " +label+" " + width + "x" + height);
        VideoSize videoSize = new VideoSize(label, width, height);
        rtcClient.setVideoSize(videoSize);
        result.success(true);
    }

    private void connect(List<Object> args, Result result) {
        String url = (String) args.get(0);
        String token = (String) args.get(1);
        String roomName = (String) args.get(2);
        boolean preferLowLatency = (boolean) args.get(3);
        // The ICE servers are only replaced when the list is non-empty, so an empty list leaves
        // the presenter's current servers in place.
        List<String> iceServers = (List<String>) args.get(4);
        if (!iceServers.isEmpty()) {
            rtcClient.setIceServers(iceServers);
        }
        rtcClient.connect(url, token, roomName, preferLowLatency);
        result.success(true);
    }

    private void disconnect(List<Object> args, Result result) {
        rtcClient.disconnect();
        result.success(true);
    }

    private void initialize(List<Object> args, Result result) {
        rtcClient.init(activity, mediaConfig, false);
        result.success(true);
    }

    private void pauseCamera(List<Object> args, Result result) {
        // Disables each local video track rather than going through the presenter, and still
        // answers true when there is no local stream.
        final StreamWrapper stream = streams.get("local");
        if (null != stream) {
            for (VideoTrack track : stream.getVideoTracks()) {
                track.setEnabled(false);
            }
        }
        result.success(true);
    }

    private void pauseMicrophone(List<Object> args, Result result) {
        // Like pauseCamera, but for the local audio tracks.
        final StreamWrapper stream = streams.get("local");
        if (null != stream) {
            for (AudioTrack track : stream.getAudioTracks()) {
                track.setEnabled(false);
            }
        }
        result.success(true);
    }

    /**
     * The player plays on the voice-call stream. It starts muted whenever the router reports low
     * volume; otherwise it plays at the scaled volume. A sound that cannot be loaded answers false.
     */
    private void playSound(List<Object> args, Result result) {
        String path = (String) args.get(0);
        boolean isRepeat = (boolean) args.get(1);
        // A sound still playing is released before the new one replaces it.
        if (null != player) {
            player.release();
        }
        try {
            player = new MediaPlayer();
            player.setDataSource(path);
            player.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
            player.setLooping(isRepeat);
            if (audioManager.isVolumeLow()) {
                player.setVolume(0.0f, 0.0f);
            } else {
                player.setVolume(volume, volume);
            }
            // Prepare runs synchronously and must come before start; an IOException from
            // setDataSource or prepare lands in the catch block.
            player.prepare();
            player.start();
        } catch (IOException e) {
            // The partly set up player is released and the field cleared, so that stopSound,
            // setVolume and the volume receiver see no player.
            player.release();
            player = null;
            result.success(false);
            return;
        }

        result.success(true);
    }

    private void publish(List<Object> args, Result result) {
        // Answers with whatever the presenter's publish returns rather than a fixed true.
        result.success(rtcClient.publish());
    }

    private void release(List<Object> args, Result result) {
        // Disposes the presenter and stops the audio router before parking the result, so
        // onReleased can arrive at any point afterward.
        rtcClient.dispose();

        if (audioManager != null) {
            audioManager.stop();
        }
        // onReleased answers this result with null and the timer answers it with true, so Dart can
        // tell a reported release from a timeout; new Handler() binds to the looper of the calling
        // thread.
        pendingResult = result;
        // Completes the pending result after one second unless onReleased answered it first
        final WebRtcPlugin plugin = this;
        (new Handler()).postDelayed(() -> plugin.releasePending(), 1000);
    }

    private void resumeCamera(List<Object> args, Result result) {
        // Reverses pauseCamera by enabling every local video track again.
        final StreamWrapper stream = streams.get("local");
        if (null != stream) {
            for (VideoTrack track : stream.getVideoTracks()) {
                track.setEnabled(true);
            }
        }
        result.success(true);
    }

    private void resumeMicrophone(List<Object> args, Result result) {
        final StreamWrapper stream = streams.get("local");
        if (null != stream) {
            for (AudioTrack track : stream.getAudioTracks()) {
                track.setEnabled(true);
            }
        }
        result.success(true);
    }

    private void setFilter(List<Object> args, Result result) {
        // Chooses a filter by type name; an unknown type leaves the filter null, and null is then
        // handed to the presenter whenever a filter is currently set.
        String filterType = (String) args.get(0);
        GPUImageFilter filter = null;
        // Takes five numbers: an intensity divided by 10, so 5.0 gives 0.5, followed by the
        // region's x, y, width and height.
        if ("mosaicArea".equals(filterType)) {
            double factor1 = (double) args.get(1);
            double x = (double) args.get(2);
            double y = (double) args.get(3);
            double width = (double) args.get(4);
            double height = (double) args.get(5);

            AppLog.logDebug("filterType:"+filterType+" factor1:"+factor1 +" x:"+x+" y:"+y+" width:"+width+" height:"+height);
            mosaicFilter.setIntensity((float) factor1 / 10.0f);
            mosaicFilter.setRegion(new MosaicFilter.Region((float) x, (float) y, (float) width, (float) height));
            filter = mosaicFilter;
        } else {
            // Every other type takes two optional factors, and a null factor stays 0.
            Object param1 = args.get(1);
            Object param2 = args.get(2);
            double factor1 = 0;
            double factor2 = 0;
            if (param1 != null) {
                factor1 = (double) param1;
            }
            if (param2 != null) {
                factor2= (double) param2;
            }

            AppLog.logDebug("filterType:"+filterType+" factor1:"+param1 +" factor2:"+param2);
            if ("mosaic".equals(filterType)) {
                mosaicFilter.setIntensity((float) factor1 / 10.0f);
                filter = mosaicFilter;
            } else if ("mosaicHalf".equals(filterType)) {
                halfMosaicFilter.setIntensity((float) factor1 / 10.0f);
                filter = halfMosaicFilter;
            } else if ("mono".equals(filterType)) {
                filter = monoFilter;
            } else if ("beauty".equals(filterType)) {
                // Beauty factors are divided by 100, so a value of 40 sets an intensity of 0.4.
                beautyFilter.setIntensity((float) factor1/100);
                filter = beautyFilter;
            } else if ("beautyRetro".equals(filterType)) {
                retroBeautyFilter.setIntensity((float) factor1/100);
                retroBeautyFilter.setSecondaryIntensity((float) factor2/100);
                filter = retroBeautyFilter;
            } else if ("beautyVivid".equals(filterType)) {
                vividBeautyFilter.setIntensity((float) factor1/100);
                vividBeautyFilter.setSecondaryIntensity((float) factor2/100);
                filter = vividBeautyFilter;
            } else if ("beautyCool".equals(filterType)) {
                coolBeautyFilter.setIntensity((float) factor1/100);
                coolBeautyFilter.setSecondaryIntensity((float) factor2/100);
                filter = coolBeautyFilter;
            } else if ("beautySoft".equals(filterType)) {
                softBeautyFilter.setIntensity((float) factor1/100);
                softBeautyFilter.setSecondaryIntensity((float) factor2/100);
                filter = softBeautyFilter;
            } else if ("beautyMono".equals(filterType)) {
                monoBeautyFilter.setIntensity((float) factor1/100);
                filter = monoBeautyFilter;
            } else if ("hige".equals(filterType)) {
                // Uses the bitmap filter that was built from the placeholder image when the
                // activity attached.
                filter = bitmapFilter;
            }
        }

        // Compares by identity: picking the same type again with a new intensity skips setFilter,
        // yet the new value still applies because the instance is shared.
        if (filter != rtcClient.getFilter()) {
            rtcClient.setFilter(filter);
        }

        result.success(true);
    }

    private void setVolume(List<Object> args, Result result) {
        // A Dart value of 10.0 gives 0.5; a playing sound picks up the new volume at once unless
        // the router reports low volume, in which case it stays muted.
        volume = (float) ((double) args.get(0)) * 0.05f;
        if (null != player) {
            if (audioManager.isVolumeLow()) {
                player.setVolume(0.0f, 0.0f);
            } else {
                player.setVolume(volume, volume);
            }
        }
        result.success(true);
    }

    private void startAudioController(List<Object> args, Result result) {
        // The router is null before attach and after detach, and the call still answers true in
        // those cases.
        if (null != audioManager) {
            audioManager.start();
        }
        result.success(true);
    }

    private void startCamera(List<Object> args, Result result) {
        rtcClient.enableCamera();
        result.success(true);
    }

    private void startMicrophone(List<Object> args, Result result) {
        rtcClient.enableMic();
        result.success(true);
    }

    private void startVideo(List<Object> args, Result result) {
        // The arguments are read out of order: device id, long side, short side, aspect ratio, max
        // bitrate, visibility, audio, front camera, then rotation at index 8.
        String deviceId = (String) args.get(0);
        int longSide = (int) args.get(1);
        int shortSide = (int) args.get(2);
        double aspectRatio = (double) args.get(3);
        int rotationAngle = (int) args.get(8);

        boolean isVisible = (boolean) args.get(5);
        boolean hasAudio = (boolean) args.get(6);

        boolean useFront = (boolean) args.get(7);
        int maxBitrate = (int) args.get(4);


        // Falls back to the display size, with the larger side taken as the long side, so a
        // 1080x2340 screen gives 2340 and 1080 in either orientation.
        if (longSide == 0 || shortSide == 0) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            longSide = Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels);
            shortSide = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
        }

        // Inverted the same way as in changeAspectRatio, with 0 kept as 0.
        double ratio = 0.0;
        if (aspectRatio != 0) {
            ratio = 1 / aspectRatio;
        }

        VideoSize videoSize = new VideoSize(deviceId, longSide, shortSide);
        // The rotation is only set when it is positive, so 0 leaves the presenter's current angle
        // unchanged.
        if (rotationAngle > 0) {
            rtcClient.setRotationAngle(rotationAngle);
        }
        // The answer to Dart is the presenter's own result from starting video.
        result.success(rtcClient.startVideo(videoSize, ratio, isVisible, hasAudio, useFront, maxBitrate));
    }

    private void stopAudioController(List<Object> args, Result result) {
        // Guarded like startAudioController, because the router may already have been dropped.
        if (audioManager != null) {
            audioManager.stop();
        }
        result.success(true);
    }

    private void stopCamera(List<Object> args, Result result) {
        // Goes through the presenter, unlike pauseCamera, which only toggles the local tracks.
        rtcClient.disableCamera();
        result.success(true);
    }

    private void stopMicrophone(List<Object> args, Result result) {
        rtcClient.disableMic();
        result.success(true);
    }

    private void stopPublish(List<Object> args, Result result) {
        rtcClient.stopPublish();
        result.success(true);
    }

    private void stopSound(List<Object> args, Result result) {
        // Answers true even when no sound was playing.
        if (null != player) {
            player.stop();
            player.release();
            player = null;
        }
        result.success(true);
    }

    private void stopVideo(List<Object> args, Result result) {
        rtcClient.stopVideo();
        result.success(true);
    }

    private void stopView(List<Object> args, Result result) {
        final String roomUserHash = (String) args.get(0);
        // The same id that the addRemoteStream event reported as roomUserHash.
        rtcClient.stopView(roomUserHash);
        result.success(true);
    }

    private void switchCamera(List<Object> args, Result result) {
        boolean useFront = (boolean) args.get(0);
        // Switch only when the requested camera differs from the current one
        boolean ret = !(rtcClient.isUseBackCamera() == !useFront);
        if (ret) {
            rtcClient.switchCamera();
        }
        // For example, when useFront is true and the back camera is in use, the two sides differ,
        // so a switch happens and true is returned; when no switch is needed, false is returned.
        result.success(ret);
    }

    private void turnLightOff(List<Object> args, Result result) {
        rtcClient.turnOffLight();
        result.success(true);
    }

    private void turnLightOn(List<Object> args, Result result) {
        rtcClient.turnOnLight();
        result.success(true);
    }

    private void view(List<Object> args, Result result) {
        final String roomUserHash = (String) args.get(0);
        result.success(rtcClient.view(roomUserHash));
    }

    /**
     * Timer side of release: answers true only if onReleased has not already answered.
     */
    private void releasePending() {
        if (pendingResult != null) {
            pendingResult.success(true);
            pendingResult = null;
        }
    }

    /**
     * Used by onStateUpdate from the UI thread; the event is dropped when nobody is listening.
     */
    private void sendEvent(Map map) {
        if (eventSink != null) {
            eventSink.success(map);
        }
    }

    /**
     * Each registered audio broadcast re-applies mute or volume to the sound player and to every
     * remote audio view, and an unmuted view gets its own stored volume back.
     */
    private BroadcastReceiver volumeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AppLog.logDebug("intent.action:" + intent.getAction());
            if (null != player) {
                if (audioManager.isVolumeLow()) {
                    player.setVolume(0.0f, 0.0f);
                } else {
                    player.setVolume(volume, volume);
                }
            }
            for (VideoPlatformView view : remoteAudioPlayers) {
                if (audioManager.isVolumeLow()) {
                    view.getRenderView().setVolume(0.0);
                } else {
                    view.getRenderView().setVolume(view.getVolume());
                }
            }
        }
    };

    @Override
    public void onRotationAngle(int rotationAngle) {
        // Forwards the presenter's rotation angle to Dart.
        if (null != eventSink) {
            Map<String, Object> event = new HashMap<>();
            event.put("event", "updateRotationAngle");
            event.put("rotationAngle", rotationAngle);
            eventSink.success(event);
        }
    }

    @Override
    public void onOpen() {
        if (null != eventSink) {
            Map<String, Object> event = new HashMap<>();
            event.put("event", "open");
            eventSink.success(event);
        }
    }

    @Override
    public void onRemoteStreamAdded(StreamWrapper remoteStream) {
        // remote streams start muted
        remoteStream.setVolume(0.0);
        // Stored under its id, which the removal callback later uses and the event reports as
        // roomUserHash.
        streams.put(remoteStream.getId(), remoteStream);
        if (null != eventSink) {
            Map<String, Object> event = new HashMap<>();
            event.put("event", "addRemoteStream");
            event.put("roomUserHash", remoteStream.getId());
            event.put("cameraOn", remoteStream.isVideoEnabled());
            event.put("micOn", remoteStream.isAudioEnabled());
            eventSink.success(event);
        }
    }

    /**
     * Play-audio streams are neither stored nor reported.
     */
    @Override
    public void onPlayAudioStreamAdded(StreamWrapper remoteStream) {
    }

    @Override
    public void onLocalStreamAdded(StreamWrapper localStream, boolean isBackCamera) {
        // Replaces any earlier local stream; the pause and resume handlers read this entry.
        streams.put("local", localStream);
        if (null != eventSink) {
            Map<String, Object> event = new HashMap<>();
            event.put("event", "addLocalStream");
            event.put("cameraOn", localStream.isVideoEnabled());
            event.put("micOn", localStream.isAudioEnabled());
            event.put("useBackCamera", isBackCamera);
            eventSink.success(event);
        }
    }

    @Override
    public void onLocalStreamUpdated(StreamWrapper localStream, boolean isBackCamera) {
        // Only reports the change; the "local" map entry is left as it is.
        if (null != eventSink) {
            Map<String, Object> event = new HashMap<>();
            event.put("event", "updateLocalStream");
            event.put("cameraOn", localStream.isVideoEnabled());
            event.put("micOn", localStream.isAudioEnabled());
            event.put("useBackCamera", isBackCamera);
            eventSink.success(event);
        }
    }

    @Override
    public void onRemoteStreamUpdated(StreamWrapper remoteStream) {
        if (null != eventSink) {
            Map<String, Object> event = new HashMap<>();
            event.put("event", "updateRemoteStream");
            event.put("roomUserHash", remoteStream.getId());
            event.put("cameraOn", remoteStream.isVideoEnabled());
            event.put("micOn", remoteStream.isAudioEnabled());
            eventSink.success(event);
        }
    }

    @Override
    public void onLocalStreamRemoved(StreamWrapper localStream) {
        // Dropped first, so the pause and resume handlers find no local stream afterward.
        streams.remove("local");
        if (null != eventSink) {
            Map<String, Object> event = new HashMap<>();
            event.put("event", "removeLocalStream");
            eventSink.success(event);
        }
    }

    @Override
    public void onVideoSizeChanged(VideoSize videoSize) {
        if (null != eventSink) {
            Map<String, Object> event = new HashMap<>();
            event.put("event", "updateVideoSize");
            // Only the size's label is sent, not its dimensions.
            event.put("quality", videoSize.getLabel());
            eventSink.success(event);
        }
    }

    /**
     * Presenter side of release: answers the parked result with null and clears it, so the timer
     * then finds nothing to answer.
     */
    @Override
    public void onReleased() {
        AppLog.logHere();
        if (null != this.pendingResult) {
            this.pendingResult.success(null);
            this.pendingResult = null;
        }
    }

    @Override
    public void onError(CallCommand command, String message) {
        if (null != eventSink) {
            Map<String, Object> event = new HashMap<>();
            event.put("event", "error");
            // The type is the enum constant's name.
            event.put("type", command.name());
            event.put("msg", message);
            eventSink.success(event);
        }
    }

    @Override
    public void onAudioLevel(float volume) {
        if (null != eventSink) {
            Map<String, Object> event = new HashMap<>();
            event.put("event", "updateMicVolume");
            event.put("volume", volume);
            eventSink.success(event);
        }
    }


    @Override
    public void onDisconnected(int reason) {
        if (null != eventSink) {
            Map<String, Object> event = new HashMap<>();
            event.put("event", "close");
            eventSink.success(event);
        }
    }

    @Override
    public void onAspectRatio(double aspectRatio) {
        // The value is forwarded to Dart as it is, without inversion.
        if (null != eventSink) {
            Map<String, Object> event = new HashMap<>();
            event.put("event", "updateAspectRatio");
            event.put("aspectRatio", aspectRatio);
            eventSink.success(event);
        }
    }

    @Override
    public void onPublisherAdded(Publisher pubisher) {
        if (null != eventSink) {
            Map<String, Object> event = new HashMap<>();
            event.put("event", "addPublisher");
            // Only the room user hash of the publisher is sent.
            event.put("roomUserHash", pubisher.getRoomUserHash());
            eventSink.success(event);
        }
    }

    @Override
    public void onRemoteStreamRemoved(StreamWrapper remoteStream) {
        // Removed under the same id that onRemoteStreamAdded stored it with.
        streams.remove(remoteStream.getId());
        if (null != eventSink) {
            Map<String, Object> event = new HashMap<>();
            event.put("event", "removeRemoteStream");
            event.put("roomUserHash", remoteStream.getId());
            eventSink.success(event);
        }
    }

    @Override
    public void onPlayAudioStreamRemoved(StreamWrapper remoteStream) {
    }

    @Override
    public void onPublisherRemoved(Publisher publisher) {
        if (null != eventSink) {
            Map<String, Object> event = new HashMap<>();
            event.put("event", "removePublisher");
            event.put("roomUserHash", publisher.getRoomUserHash());
            eventSink.success(event);
        }
    }

    /**
     * Unlike the other callbacks, this one builds the event even without a listener and hands it
     * to the UI thread, where sendEvent checks the sink.
     */
    @Override
    public void onStateUpdate(LogEntry entry) {
        Map<String, Object> event = new HashMap<>();

        String level = "";
        // A level outside these four is sent as an empty string.
        switch(entry.level) {
            case DEBUG:
                level = "debug";
                break;
            case INFO:
                level = "info";
                break;
            case WARN:
                level = "warn";
                break;
            case ERROR:
                level = "error";
                break;
            default:
                break;
        }

        event.put("event", "mediaReport");
        event.put("level", level);
        event.put("message", entry.message);
        // Extras are sent to Dart as a JSON string rather than a nested map.
        if (null != entry.extras) {
            event.put("data", (new JSONObject(entry.extras)).toString());
        }
        // With no activity attached, the report is dropped.
        if (null != activity) {
            final WebRtcPlugin plugin = this;
            activity.runOnUiThread(() -> plugin.sendEvent(event));
        }
    }

    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        AppLog.logDebug("onAttachedToActivity");
        activity = binding.getActivity();
        // A new presenter is created on each attach, with this plugin as its view, so its
        // callbacks come back here.
        this.rtcClient = new StreamPresenter();
        this.rtcClient.setView(this);
        // The router is a shared instance that is attached to the current activity.
        this.audioManager = AudioRouter.getInstance();
        this.audioManager.attach(activity);

        // The placeholder is decoded once per attach and kept inside the "hige" filter.
        Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), ViewResources.placeholderImageRes);
        this.bitmapFilter = new BitmapFilter(bitmap);

        // Volume, Bluetooth SCO, ringer mode, noisy output, headset and HDMI changes all make the
        // receiver re-check for low volume.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.media.VOLUME_CHANGED_ACTION");
        intentFilter.addAction("android.media.ACTION_SCO_AUDIO_STATE_UPDATED");
        intentFilter.addAction("android.media.RINGER_MODE_CHANGED");
        intentFilter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        intentFilter.addAction(AudioManager.ACTION_HDMI_AUDIO_PLUG);
        activity.registerReceiver(volumeReceiver, intentFilter);


    }

    @Override
    public void onAttachedToEngine(FlutterPluginBinding flutterPluginBinding) {
        AppLog.logDebug("onAttachedToEngine");
        final BinaryMessenger messenger = flutterPluginBinding.getBinaryMessenger();
        // The channel names here must match the ones the Dart side opens.
        final MethodChannel wcplugin = new MethodChannel(messenger, "plugins.its.webrtc/mspcontroller");
        final EventChannel wevent = new EventChannel(messenger, "plugins.its.webrtc/mspevent");
        wcplugin.setMethodCallHandler(this);
        wevent.setStreamHandler(this);

        final VideoViewFactory factory = new VideoViewFactory(flutterPluginBinding.getBinaryMessenger());
        // Registers the factory that Dart platform views are created from under this view type.
        flutterPluginBinding.getPlatformViewRegistry().registerViewFactory("plugins.its.webrtc/mspview", factory);
    }

    @Override
    public void onDetachedFromActivity() {
        AppLog.logDebug("onDetachedFromActivity");
        // Tears down in order, unregistering the receiver while the activity is still set; once
        // rtcClient is null, every method call answers false.
        remoteAudioPlayers.clear();
        if (null != activity) {
            activity.unregisterReceiver(volumeReceiver);
        }
        if (null != rtcClient) {
            rtcClient.dispose();
            rtcClient = null;
        }
        if (this.audioManager != null) {
            this.audioManager.stop();
            this.audioManager = null;
        }
        if (null != player) {
            player.release();
            player = null;
        }
        activity = null;
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        AppLog.logDebug("onDetachedFromActivityForConfigChanges");
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        AppLog.logDebug("onDetachedFromEngine");
    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        AppLog.logDebug("onReattachedToActivityForConfigChanges");
    }

    @Override
    public void onListen(Object o, EventChannel.EventSink eventSink) {
        AppLog.logDebug("onListen");
        // Every presenter event is routed through this sink until onCancel clears it.
        this.eventSink = eventSink;
    }

    @Override
    public void onCancel(Object o) {
        AppLog.logDebug("onCancel");
        this.eventSink = null;
    }

    @Override
    public void onMethodCall(MethodCall call, Result result) {
        AppLog.logDebug("onMethodCall method:" + call.method);
        String method = call.method;
        if (method == null) {
            result.notImplemented();
            return;
        }

        if (rtcClient == null) {
            result.success(false);
            return;
        }
        // Every handler reads positional entries from this list, and the handlers that take no
        // arguments ignore it.
        List<Object> args = (List<Object>) call.arguments;

        if (method.equals("initialize")) {
            initialize(args, result);
        } else if (method.equals("connect")) {
            connect(args, result);
        } else if (method.equals("disconnect")) {
            disconnect(args, result);
        } else if (method.equals("startVideo")) {
            startVideo(args, result);
        } else if (method.equals("stopVideo")) {
            stopVideo(args, result);
        } else if (method.equals("publish")) {
            publish(args, result);
        } else if (method.equals("stopPublish")) {
            stopPublish(args, result);
        } else if (method.equals("view")) {
            view(args, result);
        } else if (method.equals("stopView")) {
            stopView(args, result);
        } else if (method.equals("changeVideoQuality")) {
            changeVideoQuality(args, result);
        } else if (method.equals("changeAspectRatio")) {
            changeAspectRatio(args, result);
        } else if (method.equals("changeRotationAngle")) {
            changeRotationAngle(args, result);
        } else if (method.equals("startCamera")) {
            startCamera(args, result);
        } else if (method.equals("stopCamera")) {
            stopCamera(args, result);
        } else if (method.equals("startMicrophone")) {
            startMicrophone(args, result);
        } else if (method.equals("stopMicrophone")) {
            stopMicrophone(args, result);
        } else if (method.equals("resumeCamera")) {
            resumeCamera(args, result);
        } else if (method.equals("pauseCamera")) {
            pauseCamera(args, result);
        } else if (method.equals("resumeMicrophone")) {
            resumeMicrophone(args, result);
        } else if (method.equals("pauseMicrophone")) {
            pauseMicrophone(args, result);
        } else if (method.equals("turnLightOn")) {
            turnLightOn(args, result);
        } else if (method.equals("turnLightOff")) {
            turnLightOff(args, result);
        } else if (method.equals("switchCamera")) {
            switchCamera(args, result);
        } else if (method.equals("setFilter")) {
            setFilter(args, result);
        } else if (method.equals("startAudioController")) {
            startAudioController(args, result);
        } else if (method.equals("stopAudioController")) {
            stopAudioController(args, result);
        } else if (method.equals("playSound")) {
            playSound(args, result);
        } else if (method.equals("stopSound")) {
            stopSound(args, result);
        } else if (method.equals("setVolume")) {
            setVolume(args, result);
        } else if (method.equals("release")) {
            release(args, result);
        } else {
            // Unknown method names are reported to Dart as not implemented.
            result.notImplemented();
        }
    }
}
