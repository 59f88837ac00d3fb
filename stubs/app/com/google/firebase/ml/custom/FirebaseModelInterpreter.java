// Stand-in for Firebase ML's FirebaseModelInterpreter (legacy custom-model API, not served). No
// model runtime is rebuilt: a run fails when the registered model's file or asset does not exist,
// and otherwise answers outputs of the declared type (FLOAT32 or BYTE) and shape, output element k
// of m being the mean of the k-th of m equal slices of input 0.
package com.google.firebase.ml.custom;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.ml.custom.FirebaseModelInputOutputOptions.Format;
import com.google.firebase.ml.custom.model.FirebaseLocalModelSource;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class FirebaseModelInterpreter {
    private static final int FLOAT32 = 1;
    private static final int BYTE = 3;

    private final FirebaseModelManager manager;
    private final String modelName;

    private FirebaseModelInterpreter(FirebaseModelManager manager, String modelName) {
        this.manager = manager;
        this.modelName = modelName;
    }

    public static FirebaseModelInterpreter getInstance(FirebaseModelOptions options) {
        return new FirebaseModelInterpreter(FirebaseModelManager.getInstance(), options.localModelName);
    }

    public Task<FirebaseModelOutputs> run(FirebaseModelInputs inputs, FirebaseModelInputOutputOptions options) {
        try {
            FirebaseLocalModelSource source = manager.getLocalModelSource(modelName);
            if (source == null) {
                throw new FileNotFoundException("no local model registered as " + modelName);
            }
            // The model is only opened to show that it exists, then closed unread; if both paths
            // are set, the asset path wins.
            InputStream model = source.getAssetFilePath() != null
                    ? manager.app.getAssets().open(source.getAssetFilePath())
                    : new FileInputStream(source.getFilePath());
            model.close();

            Format in = options.inputs.firstEntry().getValue();
            // Unlike a real run, only the lowest-index input format and the first buffer are used,
            // and that buffer must be a ByteBuffer.
            ByteBuffer input = (ByteBuffer) inputs.inputs.get(0);
            boolean floats = elementType(in.type) == float.class;
            double[] values = new double[in.count()];
            for (int i = 0; i < values.length; i++) {
                // Reads are absolute: FLOAT32 takes 4 bytes per element in the buffer's byte
                // order, and BYTE is read unsigned (0 to 255).
                values[i] = floats ? input.getFloat(i * 4) : input.get(i) & 255;
            }
            List<Object> outputs = new ArrayList<>();
            for (Format out : options.outputs.values()) {
                Object array = Array.newInstance(elementType(out.type), out.dims);
                fill(array, out.type, values, 0, out.count());
                outputs.add(array);
            }
            return Tasks.forResult(new FirebaseModelOutputs(outputs));
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    private static Class<?> elementType(int type) {
        if (type == FLOAT32) {
            return float.class;
        }
        if (type == BYTE) {
            return byte.class;
        }
        throw new IllegalArgumentException("data type " + type + " is not stood in");
    }

    /** Fills the leaves of a (nested) output array from element next on; answers the next element. */
    private static int fill(Object array, int type, double[] values, int next, int count) {
        for (int i = 0; i < Array.getLength(array); i++) {
            Object item = Array.get(array, i);
            if (item.getClass().isArray()) {
                next = fill(item, type, values, next, count);
                continue;
            }
            double sum = 0;
            int from = next * values.length / count, to = (next + 1) * values.length / count;
            for (int j = from; j < to; j++) {
                sum += values[j];
            }
            double mean = sum / (to - from);
            if (type == FLOAT32) {
                Array.setFloat(array, i, (float) mean);
            } else {
                Array.setByte(array, i, (byte) Math.round(mean));
            }
            next++;
        }
        return next;
    }
}
