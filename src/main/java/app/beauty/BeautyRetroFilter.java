/*
 * Builds each output channel from its own weighted sum of the inputs; bright colours exceed 1
 * before output.
 */
package app.beauty;

/**
 * Skin smoothing with an old-photo tone: sepia.
 */
public class BeautyRetroFilter extends BeautyFilter {

    public BeautyRetroFilter() {
        super("return vec3(dot(color, vec3(0.393, 0.769, 0.189)),\n" +
                "        dot(color, vec3(0.349, 0.686, 0.168)),\n" +
                "        dot(color, vec3(0.272, 0.534, 0.131)));\n");
    }
}
