/*
 * Puts one weighted sum of the three channels into every channel.
 */
package app.beauty;

/**
 * Skin smoothing with a monochrome tone: grey levels.
 */
public class BeautyMonoFilter extends BeautyFilter {

    public BeautyMonoFilter() {
        super("return vec3(dot(color, vec3(0.299, 0.587, 0.114)));\n");
    }
}
