/*
 * Drives a WebRtcClient on behalf of a PresenterView: public methods turn UI requests into client
 * calls, and results and connection events come back as view callbacks on the Android main thread.
 * init must run first; it creates the CompositeDisposable that startVideo and connect check, and
 * subscribes to the client's event streams plus four local subjects. Camera, microphone and
 * camera-switch toggles pass through those subjects and are debounced for 500 ms, so only the last
 * request in a burst reaches the client. Callbacks skip a null view, and the ExtendedPresenterView
 * callbacks are sent only when the view implements it.
 */
package app.call;

import android.app.Activity;

import java.util.List;
import java.util.concurrent.TimeUnit;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

public class StreamPresenter {

    /**
     * Owned by this presenter and released in dispose.
     */
    private final WebRtcClient connection = new WebRtcClient();
    /**
     * Null until init and again after dispose; startVideo and connect refuse to run while it is
     * null.
     */
    private CompositeDisposable disposables;
    private PresenterView view;
    /**
     * Stored angle passed to startVideo2; set by setRotationAngle or setRotation.
     */
    private int rotationAngle = 0;
    /**
     * PublishSubjects only reach current subscribers, so toggles requested before init subscribes
     * are lost.
     */
    private Subject<Boolean> cameraSubject = PublishSubject.create();
    private Subject<Boolean> micSubject = PublishSubject.create();
    private Subject<Boolean> switchCameraSubject = PublishSubject.create();
    private Subject<SizeAndRatio> sizeSubject = PublishSubject.create();

    /**
     * Carries a size and ratio together through sizeSubject to onVideoSizeAndRatio.
     */
    private static class SizeAndRatio {
        private VideoSize videoSize;
        private double aspectRatio;

    }

    /**
     * Only an ExtendedPresenterView receives the new ratio; a plain view gets nothing.
     */
    private void onAspectRatioChanged(Double res) {
        if (view != null && view instanceof ExtendedPresenterView) {
            Logger.debug("onUpdateAspectRatio(newAspectRatio) " + res);
            ((ExtendedPresenterView) view).onAspectRatio(res);
        }
    }

    private void onAspectRatioError(Throwable t) {
        if (view != null) {
            Logger.debug("onError() " + t.getLocalizedMessage());
            view.onError(CallCommand.changeAspectRatio, t.getLocalizedMessage());
        }
    }

    /**
     * Logs the requested angle but hands the view the angle returned by the client.
     */
    private void onRotationChanged(int rotationAngle, Integer res) {
        if (view != null && view instanceof ExtendedPresenterView) {
            Logger.debug("onUpdateRotationAngle(angle) " + rotationAngle);
            ((ExtendedPresenterView) view).onRotationAngle(res);
        }
    }

    private void onChangeVideoSizeError(Throwable t) {
        if (view != null) {
            Logger.debug("onError() " + t.getLocalizedMessage());
            view.onError(CallCommand.changeVideoSize, t.getLocalizedMessage());
        }
    }

    private void onVideoSizeChanged(VideoSize videoSize) {
        if (view != null) {
            Logger.debug("onUpdateVideoSize(newVideoSize) " + videoSize);
            view.onVideoSizeChanged(videoSize);
        }
    }

    private void onVideoSizeError(Throwable t) {
        if (view != null) {
            Logger.debug("onError() " + t.getLocalizedMessage());
            view.onError(CallCommand.changeVideoSize, t.getLocalizedMessage());
        }
    }

    /**
     * The view callback runs first, then the matching protected hook; states other than the four
     * handled here are ignored.
     */
    private void onConnectionEvent(WebRtcClient.ConnectionEvent event) {
        if (event.state == WebRtcClient.ConnectionState.CONNECTED) {
            if (view != null) {
                Logger.debug("onOpen()");
                view.onOpen();
            }

            onConnected();
        } else if (event.state == WebRtcClient.ConnectionState.DISCONNECTED) {
            if (view != null) {
                Logger.debug("onClose() " + event.errorCode);
                view.onDisconnected(event.errorCode);
            }

            onDisconnected(event.errorCode);
        } else if (event.state == WebRtcClient.ConnectionState.RELEASED) {

            if (view != null && view instanceof ExtendedPresenterView) {
                Logger.debug("onReleased()");

                ((ExtendedPresenterView) view).onReleased();
            }

            onReleased2();
        } else if (event.state == WebRtcClient.ConnectionState.ERROR) {
            if (view != null) {
                Logger.debug("onError() " + event.errorMessage);
                view.onError(CallCommand.network, event.errorMessage);
            }

            onConnectionError(event.errorMessage, event.errorCode);
        }
    }

    /**
     * Log events are not moved to the main thread in init, so this runs on whatever thread the
     * client emits them.
     */
    private void onStatusUpdate(LogEntry log) {
        onStatusChanged(log);
    }

    /**
     * The emitted value is ignored; every debounced emission switches the camera once.
     */
    private void onSwitchCamera(Boolean enabled) {
        connection.changeCamera2().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(this::onCameraStreamUpdated, this::onChangeCameraError);
    }

    private void onLocalVideoSizeChanged(VideoSize videoSize) {
        if (view != null) {
            Logger.debug("onUpdateVideoSize(newVideoSize) " + videoSize);
            view.onVideoSizeChanged(videoSize);
        }
    }

    private void onLocalVideoSizeError(Throwable t) {
        if (view != null) {
            Logger.debug("onError() " + t.getLocalizedMessage());
            view.onError(CallCommand.changeVideoSize, t.getLocalizedMessage());
        }
    }

    /**
     * Keeps the client's current frame rate while changing size and ratio.
     */
    private void onVideoSizeAndRatio(SizeAndRatio sizeAndRatio) {
        connection.changeVideoSize(sizeAndRatio.videoSize, sizeAndRatio.aspectRatio, connection.getFrameRate())
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(this::onLocalVideoSizeChanged, this::onLocalVideoSizeError);
    }

    /**
     * Reports 0 while the microphone is disabled, whatever level the client measured.
     */
    private void onAudioLevel(Float audioLevel) {
        if (view != null) {
            if (!isAudioEnabled()) {
                audioLevel = 0.0f;
            }

            view.onAudioLevel(audioLevel);
        }
    }

    private void onPublisherAdded(Publisher publisher) {
        if (view != null) {
            Logger.debug("onAddPublisher(publisher) " + publisher);
            view.onPublisherAdded(publisher);
        }
    }

    private void onPublisherRemoved(Publisher publisher) {
        if (view != null) {
            Logger.debug("onRemovePublisher(publisher) " + publisher);
            view.onPublisherRemoved(publisher);
        }
    }

    private void onRemoteStreamAdded(StreamWrapper stream) {
        if (view != null) {
            Logger.debug("onAddRemoteStream(stream) " + stream);
            view.onRemoteStreamAdded(stream);
        }
    }

    private void onRemoteStreamRemoved(StreamWrapper stream) {
        if (view != null) {
            Logger.debug("onRemoveRemoteStream(stream) " + stream);
            view.onRemoteStreamRemoved(stream);
        }
    }

    private void onRemoteStreamUpdated(StreamWrapper stream) {
        if (view != null) {
            Logger.debug("onUpdateRemoteStream(stream) " + stream);
            view.onRemoteStreamUpdated(stream);
        }
    }

    private void onLocalStreamUpdated(StreamWrapper stream) {
        if (view != null) {
            Logger.debug("onUpdateLocalStream(stream, useBackCamera) " + stream + " " + connection.isUseBackCamera());
            view.onLocalStreamUpdated(stream, connection.isUseBackCamera());
        }
    }

    private void onPlayAudioStreamAdded(StreamWrapper stream) {
        if (view != null) {
            Logger.debug("onAddPlayAudioStream(stream) " + stream);
            view.onPlayAudioStreamAdded(stream);
        }
    }

    private void onPlayAudioStreamRemoved(StreamWrapper stream) {
        if (view != null) {
            Logger.debug("onRemovePlayAudioStream(stream) " + stream);
            view.onPlayAudioStreamRemoved(stream);
        }
    }

    private void onToggleCameraError(Throwable t) {
        if (view != null) {
            Logger.debug("onError() " + t.getLocalizedMessage());
            view.onError(CallCommand.toggleCamera, t.getLocalizedMessage());
        }
    }

    /**
     * true starts and false stops the camera; either result is reported as a local stream update,
     * failures under CallCommand.toggleCamera.
     */
    private void onToggleCamera(Boolean enabled) {
        (enabled ? connection.startCamera2() : connection.stopCamera2()).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(streamWrapper -> onLocalStreamUpdated(streamWrapper), this::onToggleCameraError);
    }

    private void onMicStreamUpdated(StreamWrapper stream) {
        if (view != null) {
            Logger.debug("onUpdateLocalStream(stream, useBackCamera) " + stream + " " + connection.isUseBackCamera());
            view.onLocalStreamUpdated(stream, connection.isUseBackCamera());
        }
    }

    private void onToggleMicError(Throwable t) {
        if (view != null) {
            Logger.debug("onError() " + t.getLocalizedMessage());
            view.onError(CallCommand.toggleMic, t.getLocalizedMessage());
        }
    }

    /**
     * Same pattern as onToggleCamera, with failures reported under CallCommand.toggleMic.
     */
    private void onToggleMic(Boolean enabled) {
        (enabled ? connection.startMicrophone2() : connection.stopMicrophone2()).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(this::onMicStreamUpdated, this::onToggleMicError);
    }

    private void onCameraStreamUpdated(StreamWrapper stream) {
        if (view != null) {
            Logger.debug("onUpdateLocalStream(stream, useBackCamera) " + stream + " " + connection.isUseBackCamera());
            view.onLocalStreamUpdated(stream, connection.isUseBackCamera());
        }
    }

    private void onChangeCameraError(Throwable t) {
        if (view != null) {
            Logger.debug("onError() " + t.getLocalizedMessage());
            view.onError(CallCommand.changeCamera, t.getLocalizedMessage());
        }
    }

    private void onLocalStreamAdded(StreamWrapper localStream) {
        if (view != null) {
            Logger.debug("onAddLocalStream(stream, useBackCamera) " + localStream + " " + connection.isUseBackCamera());
            view.onLocalStreamAdded(localStream, connection.isUseBackCamera());
        }
    }

    private void onStartVideoError(Throwable t) {
        if (view != null) {
            Logger.debug("onError() " + t.getLocalizedMessage());
            view.onError(CallCommand.startVideo, t.getLocalizedMessage());
        }
    }

    /**
     * A wrapper holding no stream is passed on as null; the wrapper itself must be non-null.
     */
    private void onLocalStreamRemoved(StreamWrapper stream) {
        if (view != null) {
            if (stream.getStream() == null) {
                view.onLocalStreamRemoved(null);
            } else {
                view.onLocalStreamRemoved(stream);
            }
        }
    }

    /**
     * Returns true once publishing is requested, not when it completes; false if the client is
     * inactive or has no local stream.
     */
    public boolean publish() {
        Logger.info("publish");

        if (!connection.isActive()) {
            Logger.warn("not connected.");
            return false;
        }

        if (connection.localMediaStream != null) {
            connection.publish2(connection.localMediaStream).subscribe();
            return true;
        }

        Logger.warn("localMediaStream is null.");
        return false;
    }

    /**
     * Subscriptions are disposed before the client is released, so release-time events no longer
     * reach the view, and clearing disposables makes startVideo and connect refuse until init runs
     * again.
     */
    public void dispose() {
        Logger.traceCall();
        if (disposables != null) {
            disposables.dispose();
            disposables = null;
        }
        connection.release2();
    }

    public void setFilter(GPUImageFilter filter) {
        connection.setFilter(filter);
    }

    /**
     * Empty hook for subclasses, called after view.onOpen.
     */
    protected void onConnected() {

    }

    /**
     * Empty hook called after view.onDisconnected with the same code.
     */
    protected void onDisconnected(int errorCode) {

    }

    /**
     * Empty hook called after view.onError with CallCommand.network.
     */
    protected void onConnectionError(String message, int errorCode) {

    }

    /**
     * Overridable; the default forwards the entry only to an ExtendedPresenterView.
     */
    protected void onStatusChanged(LogEntry log) {
        if (view != null && view instanceof ExtendedPresenterView) {
            ((ExtendedPresenterView) view).onStateUpdate(log);
        }
    }

    /**
     * Empty hook called after the extended view's onReleased.
     */
    protected void onReleased2() {

    }

    /**
     * May be null; every callback checks before using it.
     */
    public void setView(PresenterView view) {
        Logger.trace();

        this.view = view;
    }

    /**
     * Only stores the angle for the next startVideo; setRotation also sends it to the client.
     */
    public void setRotationAngle(int rotationAngle) {
        this.rotationAngle = rotationAngle;
    }

    public void setAspectRatio(double aspectRatio) {
        Logger.info("aspectRatio:" + aspectRatio);
        connection.changeAspectRatio2(aspectRatio).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(res -> onAspectRatioChanged(res), t -> onAspectRatioError(t));
    }

    public void setIceServers(List<String> iceServers) {
        connection.setTurnUrls(iceServers);
    }

    /**
     * Debounced: several calls within 500 ms trigger a single switch.
     */
    public void switchCamera() {
        Logger.traceCall();
        switchCameraSubject.onNext(true);
    }

    /**
     * Debounced with disableCamera on one subject; enableCamera followed by disableCamera within
     * 500 ms only stops the camera.
     */
    public void enableCamera() {
        Logger.traceCall();
        cameraSubject.onNext(true);
    }

    /**
     * Stores the angle for later startVideo calls and sends it to the client; failures are
     * reported under CallCommand.changeVideoSize.
     */
    public void setRotation(int rotationAngle) {
        Logger.info("angle:" + rotationAngle);
        this.rotationAngle = rotationAngle;
        connection.changeRotationAngle2(rotationAngle).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(res -> onRotationChanged(rotationAngle, res), t -> onChangeVideoSizeError(t));
    }

    public void enableMic() {
        Logger.traceCall();
        micSubject.onNext(true);
    }

    /**
     * Keeps the client's effective aspect ratio and frame rate, going through setVideoSizeAndRatio
     * to setVideoFormat.
     */
    public void setVideoSize(VideoSize videoSize) {
        setVideoSizeAndRatio(videoSize, connection.getEffectiveAspectRatio());
    }

    /**
     * true only means the request was submitted; the stream arrives through onLocalStreamAdded on
     * the main thread, failures under CallCommand.startVideo.
     */
    public boolean startVideo(VideoSize videoSize, double aspectRatio, boolean enableCamera, boolean enableMic, boolean useFrontCamera, int maxVideoBitrateKbps) {
        if (disposables == null) {
            Logger.warn("not initialize.");
            return false;
        }

        Logger.info("startVideo:" + videoSize.getLabel());
        connection.setMaxBitrateKbs(maxVideoBitrateKbps);
        connection.startVideo2(videoSize, aspectRatio, enableCamera, enableMic, useFrontCamera, rotationAngle)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onLocalStreamAdded, this::onStartVideoError);

        return true;
    }

    /**
     * Keeps the client's current frame rate.
     */
    public void setVideoSizeAndRatio(VideoSize videoSize, double aspectRatio) {
        setVideoFormat(videoSize, aspectRatio, connection.getFrameRate());
    }

    public void disableCamera() {
        Logger.traceCall();
        cameraSubject.onNext(false);
    }

    /**
     * The resulting size reaches the view through onVideoSizeChanged, failures under
     * CallCommand.changeVideoSize.
     */
    public void setVideoFormat(VideoSize videoSize, double aspectRatio, int frameRate) {
        Logger.info("videoSize:" + videoSize + " aspectRatio:" + aspectRatio + " fps:" + frameRate);
        connection.changeVideoSize(videoSize, aspectRatio, frameRate).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(this::onVideoSizeChanged, this::onVideoSizeError);
    }

    public void disableMic() {
        Logger.traceCall();
        micSubject.onNext(false);
    }

    /**
     * Does nothing before init. autoPublish is set before webSocketConnect2, so the connection has it
     * from the start.
     */
    public void connect(String url, String roomHash, String roomUserHash, boolean autoPublish) {
        if (disposables == null) {
            Logger.warn("not initialize.");

            return;
        }

        Logger.info("url:" + url + " roomHash:" + roomHash + " roomUserHash:" + roomUserHash + " autoPublish:" + autoPublish);

        connection.autoPublish = autoPublish;
        connection.webSocketConnect2(url, roomHash, roomUserHash);
    }

    public void stopPublish() {
        Logger.info("stopPublish");
        connection.stopPublish2();
    }

    public void disconnect() {
        Logger.traceCall();
        connection.disconnect2();
    }

    /**
     * The removed stream is normalized by onLocalStreamRemoved before the view sees it.
     */
    public void stopVideo() {
        Logger.traceCall();
        connection.stopVideo2().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onLocalStreamRemoved);
    }

    public GPUImageFilter getFilter() {
        return connection.getFilter();
    }

    public void stopView(String roomUserHash) {
        Logger.info("roomUserHash:" + roomUserHash);
        connection.stopView2(roomUserHash).subscribe();
    }

    /**
     * A second call with the same activity is ignored.
     */
    public void init(Activity activity, EglHolder eglHolder, boolean audioOnly) {
        if (connection.getActivity() == activity) {
            Logger.warn("already init.");

            return;
        }

        Logger.traceCall();

        // The client is initialised before any subscription is made to its event streams.
        connection.init2(activity, eglHolder, audioOnly);

        disposables = new CompositeDisposable();

        disposables.add(connection.getConnectionEvents()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onConnectionEvent));

        // Unlike the other client streams, log events are not observed on the main thread.
        disposables.add(connection.getLogEvents()
                .subscribe(this::onStatusUpdate));

        // Time-based debounce emits on RxJava's computation scheduler; the toggle handlers then
        // move work to io and results to the main thread.
        disposables.add(cameraSubject
                .debounce(500, TimeUnit.MILLISECONDS)
                .subscribe(this::onToggleCamera));

        disposables.add(micSubject
                .debounce(500, TimeUnit.MILLISECONDS)
                .subscribe(this::onToggleMic));

        disposables.add(switchCameraSubject
                .debounce(500, TimeUnit.MILLISECONDS)
                .subscribe(this::onSwitchCamera));

        disposables.add(sizeSubject
                .debounce(500, TimeUnit.MILLISECONDS)
                .subscribe(this::onVideoSizeAndRatio));

        disposables.add(connection.getAudioLevelEvents()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onAudioLevel));

        disposables.add(connection.getPublisherAddedEvents()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onPublisherAdded));

        disposables.add(connection.getPublisherRemovedEvents()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onPublisherRemoved));

        disposables.add(connection.getAddedStreamEvents()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onRemoteStreamAdded));

        disposables.add(connection.getRemovedStreamEvents()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onRemoteStreamRemoved));

        disposables.add(connection.getUpdatedStreamEvents()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onRemoteStreamUpdated));

        disposables.add(connection.getPlayAudioEvents()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onPlayAudioStreamAdded));

        disposables.add(connection.getRemovedPlayAudioEvents()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onPlayAudioStreamRemoved));
    }

    public void turnOffLight() {
        Logger.traceCall();
        connection.turnOffLight2();
    }

    /**
     * Also consulted by onAudioLevel to zero the reported level.
     */
    public boolean isAudioEnabled() {
        return connection.isMicEnabled();
    }

    public void turnOnLight() {
        Logger.traceCall();
        connection.turnOnLight2();
    }

    public boolean isUseBackCamera() {
        return connection.isUseBackCamera();
    }

    /**
     * Returns false without requesting anything when the client is inactive; true only means the
     * view request was issued.
     */
    public boolean view(String roomUserHash) {
        if (!connection.isActive()) {
            Logger.warn("not connected.");
            return false;
        }

        Logger.info("roomUserHash:" + roomUserHash);
        connection.view2(roomUserHash).subscribe();

        return true;
    }

}
