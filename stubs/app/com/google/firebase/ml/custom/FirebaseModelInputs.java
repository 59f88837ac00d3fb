// Stand-in for Firebase ML's FirebaseModelInputs (legacy custom-model API, not served): the input
// buffers of one run, in index order.
package com.google.firebase.ml.custom;

import java.util.ArrayList;
import java.util.List;

public class FirebaseModelInputs {
    final List<Object> inputs;

    private FirebaseModelInputs(List<Object> inputs) {
        this.inputs = inputs;
    }

    public static class Builder {
        private final List<Object> inputs = new ArrayList<>();

        public Builder add(Object input) {
            inputs.add(input);
            return this;
        }

        public FirebaseModelInputs build() {
            return new FirebaseModelInputs(inputs);
        }
    }
}
