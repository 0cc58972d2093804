/*
 * Immutable value holding a labelled video width and height, with a toString for logging; it
 * defines no equals or hashCode, so instances compare by identity.
 */
package app.call;

public class VideoSize {
    private final String label;
    private final int width;
    private final int height;

    public VideoSize(String label, int width, int height) {
        this.label = label;
        this.width = width;
        this.height = height;
    }

    public int getHeight() {
        return height;
    }

    public String getLabel() {
        return label;
    }

    public int getWidth() {
        return width;
    }

    @Override
    public String toString() {
        return "VideoSize{" +
                "label='" + label + '\'' +
                ", width=" + width +
                ", height=" + height +
                '}';
    }
}
