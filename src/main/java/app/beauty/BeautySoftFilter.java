/*
 * Maps each channel from 0–1 to 0.15–1: black becomes 0.15, white stays 1.
 */
package app.beauty;

/**
 * Skin smoothing with a soft tone: lighter shadows and less contrast.
 */
public class BeautySoftFilter extends BeautyFilter {

    public BeautySoftFilter() {
        super("return color * 0.85 + 0.15;\n");
    }
}
