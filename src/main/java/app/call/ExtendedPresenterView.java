/*
 * Extra view callbacks that StreamPresenter sends only when its view implements this interface.
 */
package app.call;

public interface ExtendedPresenterView extends PresenterView {

    void onRotationAngle(int rotationAngle);

    void onAspectRatio(double aspectRatio);

    void onReleased();

    void onStateUpdate(LogEntry log);
}
