/*
 * Exposes WebRTC's plain EGL attribute list as a static constant array.
 */
package app.call;

import org.webrtc.EglBase;

public class EglConfigs {


    public static final int[] plainConfig;

    static {

        plainConfig = EglBase.CONFIG_PLAIN;
    }
}
