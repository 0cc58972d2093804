package app.audio;

public final class ViewResources {
    // Drawable resource id of the image used by the "hige" filter.
    public static final int placeholderImageRes;

    static {
        // Hard-coded, so it must stay in step with the app's generated resource ids.
        placeholderImageRes =
                2131165293;
    }
}
