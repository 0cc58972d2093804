// Stand-in for Flutter's Android embedding (not served here): only what the project calls, plus the host side.
package io.flutter.plugin.common;

/** Flutter's default codec (null, Boolean, Integer, Double, String, lists, maps, arrays). */
public class StandardMessageCodec implements MessageCodec {
    /**
     * Encodes nothing, unlike Flutter's, which turns values into bytes.
     */
    public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();
}
