/*
 * Creates a video platform view with id 5 through the registered factory and drives it over its
 * own method channel. The events it sends back on its event channel are collected in a list.
 * Attaching a stream makes the view report each new frame resolution, and the tests also send
 * filter, overlay and volume calls through the channel. The last test checks that release keeps
 * the view registered while dispose takes it out of the plugin's registry and removes both of its
 * channels.
 */
package app.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;

import app.beauty.BeautyRetroFilter;
import app.beauty.BitmapFilter;
import app.beauty.MosaicFilter;
import app.call.StreamWrapper;

import io.flutter.plugin.platform.PlatformView;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;

/** The platform view, made by the registered factory and driven on its own channels. */
public class VideoPlatformViewTest extends FlutterHost {
    private static final String VIEW = "plugins.its.webrtc/mspview_5";
    /**
     * Copy-on-write, so the test can read the list while events are still being added to it.
     */
    private final List<Map<?, ?>> viewEvents = new CopyOnWriteArrayList<>();
    private PlatformView view;
    private RendererView renderer;

    @Before
    public void createView() {
        view = factories.get("plugins.its.webrtc/mspview").create(activity, 5, null);
        renderer = (RendererView) view.getView();
        // The event channel carries the same id 5 as VIEW.
        listen("plugins.its.webrtc/mspviewevent_5", viewEvents);
    }

    /**
     * The count must be exact, not just reached, so an extra report fails the test; the newest
     * event must be a resolution change.
     */
    private void awaitResolutions(int count) {
        await(() -> viewEvents.size() >= count);
        assertEquals(count, viewEvents.size());
        assertEquals("frameResolutionChanged", viewEvents.get(count - 1).get("event"));
    }

    @Test
    public void attachShowsTheStreamsFramesUntilDetachAndRotationIsReported() {
        startVideo();
        assertEquals(Arrays.asList("null"), answers(VIEW, "attach", "local", true));
        // The first frame's size is reported as the first resolution.
        awaitResolutions(1);
        assertEquals(640, viewEvents.get(0).get("videoWidth"));
        assertEquals(480, viewEvents.get(0).get("videoHeight"));
        // A turned frame is a new resolution, though its size is the same.
        answers(VIEW, "setRotation", 90);
        awaitResolutions(2);
        assertEquals(640, viewEvents.get(1).get("videoWidth"));

        answers(VIEW, "detach");
        // A detached view must not report the QVGA frames.
        call("changeVideoQuality", "QVGA", 320, 240);
        awaitEvent("updateVideoSize", "quality", "QVGA");
        // Allows 300 ms for any stray report to arrive before the count is checked.
        long later = System.currentTimeMillis() + 300;
        await(() -> System.currentTimeMillis() > later);
        assertEquals(2, viewEvents.size());
        answers(VIEW, "attach", "local", true);
        // Reattaching reports the resolution again, as a third event.
        awaitResolutions(3);
        // An unknown stream leaves the view as it is.
        answers(VIEW, "attach", "nobody", true);
    }

    @Test
    public void setFilterSetOverlayAndSetVolumeReachTheRendererAndTheStream() throws Exception {
        ((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE))
                .setStreamVolume(AudioManager.STREAM_VOICE_CALL, 5, 0);
        StreamWrapper local = startVideo();
        // A volume set before attach is held by the view and applied to the stream when it is
        // attached.
        answers(VIEW, "setVolume", 0.6);
        answers(VIEW, "attach", "local", false);
        assertEquals(0.6, volume(local), 0);
        answers(VIEW, "setVolume", 0.3);
        assertEquals(0.3, volume(local), 0);

        answers(VIEW, "setFilter", "beautyRetro", 50.0, 10.0);
        assertSame(BeautyRetroFilter.class, renderer.getFilter().getClass());
        // The mosaic factor is in tenths, so 2.0 gives an intensity of 0.2; the last four numbers
        // give the region.
        answers(VIEW, "setFilter", "mosaicArea", 2.0, 0.0, 0.0, 0.5, 0.5);
        MosaicFilter mosaic = (MosaicFilter) renderer.getFilter();
        assertEquals(0.2f, (float) field(mosaic, "intensity"), 1e-6);
        answers(VIEW, "setFilter", "mosaic", 4.0, null);
        // A plain mosaic reuses the instance already set rather than building a new one.
        assertSame(mosaic, renderer.getFilter());
        answers(VIEW, "setFilter", "hige", null, null);
        assertSame(BitmapFilter.class, renderer.getFilter().getClass());
        answers(VIEW, "setFilter", "sepia", null, null);
        // An unrecognised type clears the filter.
        assertNull(renderer.getFilter());

        // A media overlay sits one sublayer above plain media.
        int plain = (int) field(renderer, "mRequestedSubLayer");
        answers(VIEW, "setOverlay", true);
        assertEquals(plain + 1, (int) field(renderer, "mRequestedSubLayer"));
        answers(VIEW, "setOverlay", false);
        assertEquals(plain, (int) field(renderer, "mRequestedSubLayer"));
    }

    @Test
    public void releaseStopsTheRendererAndDisposeUnregistersTheView() {
        // Creating the view registered it with the plugin's remote audio players.
        assertTrue(WebRtcPlugin.remoteAudioPlayers.contains(view));
        answers(VIEW, "setFilter", "mono", null, null);
        assertEquals(Arrays.asList("null"), answers(VIEW, "release"));
        // Release drops the filter, but the view stays registered until it is disposed.
        assertNull(renderer.getFilter());
        assertTrue(WebRtcPlugin.remoteAudioPlayers.contains(view));
        // Unknown methods are answered with null, a null one not at all.
        assertEquals(Arrays.asList("null"), answers(VIEW, "zoom"));
        assertEquals(Arrays.asList(), answers(VIEW, null));
        view.dispose();
        assertFalse(WebRtcPlugin.remoteAudioPlayers.contains(view));
        // Its channels no longer reach it.
        assertNull(handlers.get(VIEW));
        assertNull(handlers.get("plugins.its.webrtc/mspviewevent_5"));
    }
}
