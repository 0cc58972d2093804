/*
 * The tone scales red by 0.85, green by 0.95 and blue by 1.15.
 */
package app.beauty;

/**
 * Skin smoothing with a cool tone: less red, more blue.
 */
public class BeautyCoolFilter extends BeautyFilter {

    public BeautyCoolFilter() {
        super("return color * vec3(0.85, 0.95, 1.15);\n");
    }
}
