/*
 * Sets only the region in its constructor; setRegion can still replace it afterwards.
 */
package app.beauty;

/**
 * The mosaic over one half of the frame: texture rows 0 to 0.5 across the full width.
 */
public class PartialMosaicFilter extends MosaicFilter {

    public PartialMosaicFilter(float intensity) {
        super(intensity);
        setRegion(new Region(0.0f, 0.0f, 1.0f, 0.5f));
    }
}
