// For the tests and the start: what TWDML last told the stand-in NARCTWD library (stubs/native/NARCTWD.c).
package com.zalvovan.start;

public final class NARCTWD {
    static {
        System.loadLibrary("NARCTWD");
    }

    private NARCTWD() {
    }

    /** The last "[NARCTWD] NotifyInferenceResult(success, result)" line, or null when none came since the last take. */
    public static native String takeInferenceResult();
}
