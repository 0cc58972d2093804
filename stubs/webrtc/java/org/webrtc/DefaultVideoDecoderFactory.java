// Stand-in for the WebRTC Android library (org.webrtc), whose served builds are native code that
// cannot load here. Plain Java: only what the project calls.

package org.webrtc;

/** Hardware decoders on the shared EGL context, with software fallback. */
public class DefaultVideoDecoderFactory implements VideoDecoderFactory {
    /**
     * The context is ignored and nothing is built, where the library decodes on it.
     */
    public DefaultVideoDecoderFactory(EglBase.Context eglContext) {
    }
}
