// For the tests and the start: what TWDML last told the stand-in NARCTWD library
// (stubs/native/NARCTWD.c), and the features the game's native code writes.
package com.zalvovan.start;

public final class NARCTWD {
    static {
        System.loadLibrary("NARCTWD");
    }

    private NARCTWD() {
    }

    /** The last "[NARCTWD] NotifyInferenceResult(success, result)" line, or null when none came since the last take. */
    public static native String takeInferenceResult();

    /**
     * Writes the features into the buffer TWDML shares with the library, as the game's native code
     * does: "0.5,1,-2" gives the first features in order, the rest 0 (one byte each, rounded into
     * 0..255, for a quantized model).
     */
    public static native void SetFeatures(String features);
}
