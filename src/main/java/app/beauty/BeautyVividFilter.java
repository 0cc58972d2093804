/*
 * Moves each colour away from its weighted channel average to 1.6 times the original distance.
 */
package app.beauty;

/**
 * Skin smoothing with a vivid tone: stronger colours.
 */
public class BeautyVividFilter extends BeautyFilter {

    public BeautyVividFilter() {
        super("return mix(vec3(dot(color, vec3(0.299, 0.587, 0.114))), color, 1.6);\n");
    }
}
