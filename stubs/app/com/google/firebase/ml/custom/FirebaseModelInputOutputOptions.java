// Stand-in for Firebase ML's FirebaseModelInputOutputOptions (legacy custom-model API, not served):
// the data type (FirebaseModelDataType: 1 FLOAT32, 2 INT32, 3 BYTE, 4 LONG) and shape of each input
// and output.
package com.google.firebase.ml.custom;

import java.util.TreeMap;

public class FirebaseModelInputOutputOptions {
    final TreeMap<Integer, Format> inputs;
    final TreeMap<Integer, Format> outputs;

    static final class Format {
        final int type;
        final int[] dims;

        Format(int type, int[] dims) {
            this.type = type;
            this.dims = dims.clone();
        }

        int count() {
            int count = 1;
            for (int dim : dims) {
                count *= dim;
            }
            return count;
        }
    }

    private FirebaseModelInputOutputOptions(Builder builder) {
        inputs = builder.inputs;
        outputs = builder.outputs;
    }

    public static class Builder {
        private final TreeMap<Integer, Format> inputs = new TreeMap<>();
        private final TreeMap<Integer, Format> outputs = new TreeMap<>();

        /**
         * The real builder's format setters declare FirebaseMLException; this stub checks nothing,
         * and a repeated index replaces the earlier format.
         */
        public Builder setInputFormat(int index, int type, int[] dims) {
            inputs.put(index, new Format(type, dims));
            return this;
        }

        public Builder setOutputFormat(int index, int type, int[] dims) {
            outputs.put(index, new Format(type, dims));
            return this;
        }

        public FirebaseModelInputOutputOptions build() {
            return new FirebaseModelInputOutputOptions(this);
        }
    }
}
