package app.beauty;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageGrayscaleFilter;

/**
 * The "mono" filter: the whole frame in grey levels (GPUImage's luminance shader).
 */
public class GrayBackgroundFilter extends GPUImageGrayscaleFilter {
}
