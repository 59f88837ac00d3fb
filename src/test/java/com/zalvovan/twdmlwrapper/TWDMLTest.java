/*
 * Checks that an inference reports the first model output to the native side, for a quantized
 * model file, a float asset model and a missing file. infer discards any earlier recorded result,
 * requests an inference, waits 50 ms and returns what the native bridge recorded.
 */
package com.zalvovan.twdmlwrapper;

import static org.junit.Assert.assertEquals;

import com.zalvovan.start.GameStart;
import com.zalvovan.start.NARCTWD;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

// All TWDML tests stay in this class: the native library loads into one class loader only.
@RunWith(RobolectricTestRunner.class)
public class TWDMLTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Requests an inference as Unity does and answers what the native library was told. */
    private static String infer(TWDML ml) throws Exception {
        // Taking the result first clears one left from an earlier call.
        NARCTWD.takeInferenceResult();
        ml.RequestInference();
        GameStart.settle(50);
        return NARCTWD.takeInferenceResult();
    }

    @Test
    public void quantizedModelFileReportsFirstOutputAsUnsignedByte() throws Exception {
        File model = folder.newFile("model.tflite");
        Files.write(model.toPath(), new byte[]{1, 2, 3});
        TWDML ml = TWDML.CreateFromModelFile(model.getPath(), true);
        // Fills 1952 bytes, the first 976 with 200; the report shows 200, not the signed byte
        // value, so the first output is read as unsigned.
        for (int i = 0; i < 1952; i++) {
            ml.m_featureBuffer.put(i, (byte) (i < 976 ? 200 : 10)); // the native side writes the features
        }
        assertEquals("[NARCTWD] NotifyInferenceResult(true, 200)", infer(ml));
    }

    @Test
    public void floatAssetModelReportsFirstOutput() throws Exception {
        TWDML ml = TWDML.CreateFromAssetModelFile("narc_twd_model.tflite", false);
        for (int i = 0; i < 1952; i++) {
            // Float model: 1952 floats written at 4-byte steps, the first half 0.25, and the first
            // output reads 0.25.
            ml.m_featureBuffer.putFloat(i * 4, i < 976 ? 0.25f : 0.75f);
        }
        assertEquals("[NARCTWD] NotifyInferenceResult(true, 0.25)", infer(ml));
    }

    @Test
    public void missingModelFileReportsFailure() throws Exception {
        TWDML ml = TWDML.CreateFromModelFile(new File(folder.getRoot(), "absent.tflite").getPath(), true);
        // A missing model file still answers, with false and 0.
        assertEquals("[NARCTWD] NotifyInferenceResult(false, 0)", infer(ml));
    }
}
