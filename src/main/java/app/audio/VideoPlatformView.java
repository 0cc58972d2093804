/*
 * Shows a WebRTC media stream inside a Flutter view and lets Dart drive it over two channels whose
 * names end in the view id. Dart sends commands over the method channel, and onMethodCall hands
 * each one by name to a private helper that changes the shared RendererView: attaching a stream,
 * mirroring, rotation, overlay order, volume or a GPU filter. Frame size changes from the renderer
 * come back through onFrameResolutionChanged and are sent to Dart over the event channel, but only
 * while Dart is listening. The constructor adds the view to WebRtcPlugin.remoteAudioPlayers, and
 * dispose removes it again and unhooks both channels.
 */
package app.audio;

import app.call.StreamWrapper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.View;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.webrtc.RendererCommon;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

import app.beauty.BeautyCoolFilter;
import app.beauty.BeautyFilter;
import app.beauty.BeautyMonoFilter;
import app.beauty.BeautyRetroFilter;
import app.beauty.BeautySoftFilter;
import app.beauty.BeautyVividFilter;
import app.beauty.BitmapFilter;
import app.beauty.MosaicFilter;
import app.beauty.PartialMosaicFilter;

public class VideoPlatformView implements PlatformView, MethodChannel.MethodCallHandler,
        RendererView.FrameResolutionListener, EventChannel.StreamHandler {
    private final Context context;
    private final RendererView renderView;
    private final MethodChannel methodChannel;
    private final EventChannel eventChannel;
    private EventChannel.EventSink eventSink;
    private final Handler mainHandler;
    private int viewId;
    /**
     * One instance serves both "mosaic" and "mosaicArea", so a region set by "mosaicArea" stays in
     * place when "mosaic" later changes only the intensity.
     */
    private final MosaicFilter mosaicAreaFilter = new MosaicFilter(0);

    private final MosaicFilter mosaicHalfFilter = new PartialMosaicFilter(0);

    /**
     * Each filter type has one long-lived instance; setFilter changes its settings in place
     * instead of building a new filter.
     */
    private final BeautyFilter beautyFilter = new BeautyFilter();
    private final BeautyRetroFilter beautyRetroFilter = new BeautyRetroFilter();
    private final BeautyVividFilter beautyVividFilter = new BeautyVividFilter();
    private final BeautyCoolFilter beautyCoolFilter = new BeautyCoolFilter();
    private final BeautySoftFilter beautySoftFilter = new BeautySoftFilter();
    private final BeautyMonoFilter beautyMonoFilter = new BeautyMonoFilter();
    /**
     * Built in the constructor from the placeholder drawable and chosen by the "hige" filter type.
     */
    private BitmapFilter higeFilter;
    private AudioRouter audioRouter = AudioRouter.getInstance();
    /**
     * The last volume Dart sent, starting at full (1.0); attach applies it again to each new
     * stream unless the audio router reports low volume.
     */
    private double volume = 1.0;


    @Override
    public void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation) {
        AppLog.logDebug(viewId+":"+this);
        AppLog.logDebug("onFrameResolutionChanged:"+videoWidth+"x"+videoHeight+" "+rotation);
        Map<String,Object> event = new HashMap<>();
        event.put("event","frameResolutionChanged");
        event.put("videoWidth",videoWidth);
        event.put("videoHeight",videoHeight);
        mainHandler.post(() -> sendEvent(event));
    }

    VideoPlatformView(Context context, BinaryMessenger messenger, int viewId) {
        this.context = context;
        this.viewId = viewId;

        AppLog.logDebug(viewId+":"+this);

        // A Handler built without a Looper binds to the looper of the thread that runs this
        // constructor.
        mainHandler = new Handler();

        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), ViewResources.placeholderImageRes);
        higeFilter = new BitmapFilter(bitmap);

        // Adding the view id to the name gives each view its own pair of channels; view 3, for
        // example, listens on "plugins.its.webrtc/mspview_3".
        methodChannel =
                new MethodChannel(
                    messenger, "plugins.its.webrtc/mspview_" + viewId);
        methodChannel.setMethodCallHandler(this);
        eventChannel = new EventChannel(messenger,
            "plugins.its.webrtc/mspviewevent_" + viewId);
        eventChannel.setStreamHandler(this);

        renderView = new RendererView(context);
        // The renderer must be initialised before the scaling type, the listener and any stream
        // can be applied.
        renderView.initRenderer(WebRtcPlugin.mediaConfig,false);
        renderView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
        renderView.setListener(this);
        WebRtcPlugin.remoteAudioPlayers.add(this);
    }

    @Override
    public View getView() {
        return renderView;
    }

    @Override
    public void dispose() {
        AppLog.logDebug(viewId+":"+this);
        // Releases the renderer, drops the view from the shared player list and clears both
        // handlers, so the channels no longer call into this instance.
        renderView.release();
        WebRtcPlugin.remoteAudioPlayers.remove(this);
        methodChannel.setMethodCallHandler(null);
        eventChannel.setStreamHandler(null);
    }

    private void attach(List<Object> arguments) {
        // The arguments are [stream key, mirror flag]; the key is looked up in
        // WebRtcPlugin.streams.
        String ruh =((String)arguments.get(0));
        boolean mirror = ((Boolean)arguments.get(1));
        AppLog.logDebug(viewId+":"+this+
                " ruh:"+ruh+
                " mirror:"+mirror);
        StreamWrapper streamWrapper = WebRtcPlugin.streams.get(ruh);
        if(streamWrapper==null) {
            // For an unknown key, nothing changes: the current stream, mirror and volume stay as
            // they were.
            return;
        }
        renderView.setMediaStream(streamWrapper);
        renderView.setMirror(mirror);
        // Mutes the stream (0.0) while the audio router reports low volume; otherwise it plays at
        // the stored volume.
        renderView.setVolume(audioRouter.isVolumeLow()?0.0:volume);
    }
    private void detach() {
        AppLog.logDebug(viewId+":"+this);
        renderView.detachStream();
    }

    private void setRotation(List<Object> arguments) {
        int rotation = (int)arguments.get(0);
        AppLog.logDebug(viewId+":"+this+
                " rotation:"+rotation);
        renderView.setRotation(rotation);
    }

    private void setOverlay(List<Object> arguments) {
        AppLog.logHere();
        boolean overlay = ((Boolean)arguments.get(0));
        renderView.setZOrderMediaOverlay(overlay);
    }

    private void setVolume(List<Object> arguments) {

        // The cast needs a Double argument. The value is stored so that later attach calls reuse
        // it.
        volume = (double)arguments.get(0);
        AppLog.logDebug("volume:"+volume);
        renderView.setVolume(volume);
    }

    private void release(List<Object> arguments) {
        AppLog.logDebug(viewId+":"+this);
        renderView.release();
    }

    private void sendEvent(Map event) {
        // Events are dropped while no Dart listener is attached.
        if(eventSink!=null) eventSink.success(event);
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        AppLog.logDebug(viewId+":"+this);
        AppLog.logDebug("method:"+call.method);
        // When the method name is null, the handler returns before any reply is sent.
        if(call.method==null)return;
        List<Object> arguments = (List<Object>)call.arguments;
        if(call.method.equals("attach")) {
            attach(arguments);
        }else if(call.method.equals("detach")) {
            detach();
        }else if(call.method.equals("setRotation")) {
            setRotation(arguments);
        } else if(call.method.equals("setFilter")) {
            setFilter(arguments);
        } else if(call.method.equals("setOverlay")) {
            setOverlay(arguments);
        } else if(call.method.equals("setVolume")) {
            setVolume(arguments);
        } else if(call.method.equals("release")) {
            release(arguments);
        }
        result.success(null);
    }

    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
        AppLog.logDebug(viewId+":"+this);
        eventSink = events;
    }

    @Override
    public void onCancel(Object arguments) {
        AppLog.logDebug(viewId+":"+this);
        eventSink = null;
    }

    private void setFilter(List<Object> arguments) {
        // Argument 0 names the filter type, and the numeric factors that follow are scaled
        // according to that type.
        String filterType = (String) arguments.get(0);
        GPUImageFilter filter = null;
        if("mosaicArea".equals(filterType)) {
            // "mosaicArea" needs arguments 1 to 5 to be non-null doubles: the intensity factor,
            // then x, y, width and height of the region.
            double factor1 = (double) arguments.get(1);
            double x = (double) arguments.get(2);
            double y = (double) arguments.get(3);
            double width = (double) arguments.get(4);
            double height = (double) arguments.get(5);
            AppLog.logDebug("filterType:" + filterType +
                    " factor1:" + factor1 +
                    " x:" + x +
                    " y:" + y +
                    " width:" + width +
                    " height:" + height
            );
            // Mosaic factors are divided by 10, so a factor of 5 gives an intensity of 0.5.
            mosaicAreaFilter.setIntensity((float)factor1 / 10f);
            mosaicAreaFilter.setRegion(
                    new MosaicFilter.Region(
                            (float)x,
                            (float)y,
                            (float)width,
                            (float)height
                ));
            filter = mosaicAreaFilter;
        } else {
            // For every other type, a missing factor counts as 0.
            double factor1 = arguments.get(1)==null?0:(double)arguments.get(1);
            double factor2 = arguments.get(2)==null?0:(double)arguments.get(2);
            AppLog.logDebug("filterType:" + filterType +
                    " factor1:" + arguments.get(1) +
                    " factor2:" + arguments.get(2)
            );
            if("mosaic".equals(filterType)) {
                mosaicAreaFilter.setIntensity((float)factor1 / 10f);
                filter = mosaicAreaFilter;
            } else if("mosaicHalf".equals(filterType)) {
                mosaicHalfFilter.setIntensity((float)factor1 / 10f);
                filter = mosaicHalfFilter;
            } else if("beauty".equals(filterType)) {
                // Beauty factors are divided by 100, so a factor of 50 gives an intensity of 0.5.
                beautyFilter.setIntensity((float)factor1 / 100f);
                filter = beautyFilter;
            } else if("beautyRetro".equals(filterType)) {
                beautyRetroFilter.setIntensity((float)factor1 / 100f);
                beautyRetroFilter.setSecondaryIntensity((float)factor2 / 100f);
                filter = beautyRetroFilter;
            } else if("beautyVivid".equals(filterType)) {
                beautyVividFilter.setIntensity((float)factor1 / 100f);
                beautyVividFilter.setSecondaryIntensity((float)factor2 / 100f);
                filter = beautyVividFilter;
            } else if("beautyCool".equals(filterType)) {
                beautyCoolFilter.setIntensity((float)factor1 / 100f);
                beautyCoolFilter.setSecondaryIntensity((float)factor2 / 100f);
                filter = beautyCoolFilter;
            } else if("beautySoft".equals(filterType)) {
                beautySoftFilter.setIntensity((float)factor1 / 100f);
                beautySoftFilter.setSecondaryIntensity((float)factor2 / 100f);
                filter = beautySoftFilter;
            } else if("beautyMono".equals(filterType)) {
                beautyMonoFilter.setIntensity((float)factor1 / 100f);
                filter = beautyMonoFilter;
            } else if("hige".equals(filterType)) {
                // The "hige" filter ignores both factors.
                filter = higeFilter;
            }
        }
        // The renderer is updated only when the chosen instance differs. Picking the same type
        // again with new factors just changes the existing filter, and an unknown type passes
        // null.
        if(filter!=renderView.getFilter()) {
            renderView.setFilter(filter);
        }
    }

    /**
     * Used by callers outside this class that need to reach the renderer or the stored volume
     * directly.
     */
    public RendererView getRenderView() {
        return renderView;
    }

    public double getVolume() {
        return volume;
    }
}
