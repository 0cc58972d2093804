/*
 * Callbacks StreamPresenter uses to report stream, publisher, connection, audio-level and error
 * changes to the UI, each delivered on the Android main thread after a null-view check.
 */
package app.call;

public interface PresenterView {

    void onRemoteStreamAdded(StreamWrapper stream);

    /**
     * isBackCamera is the client's current back-camera flag, read when the callback is sent.
     */
    void onLocalStreamAdded(StreamWrapper stream, boolean isBackCamera);

    void onLocalStreamUpdated(StreamWrapper stream, boolean isBackCamera);

    void onRemoteStreamUpdated(StreamWrapper stream);

    void onPlayAudioStreamRemoved(StreamWrapper stream);

    void onDisconnected(int code);

    void onAudioLevel(float audioLevel);

    void onPublisherAdded(Publisher publisher);


    void onPlayAudioStreamAdded(StreamWrapper stream);

    /**
     * command names which requested operation or network failure produced errorMessage.
     */
    void onError(CallCommand command, String errorMessage);

    void onPublisherRemoved(Publisher publisher);

    void onLocalStreamRemoved(StreamWrapper stream);

    void onVideoSizeChanged(VideoSize newVideoSize);

    void onRemoteStreamRemoved(StreamWrapper stream);

    void onOpen();
}
