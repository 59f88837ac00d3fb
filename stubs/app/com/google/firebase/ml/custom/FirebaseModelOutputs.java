// Stand-in for Firebase ML's FirebaseModelOutputs (legacy custom-model API, not served): the output
// arrays of one run, in index order.
package com.google.firebase.ml.custom;

import java.util.List;

public class FirebaseModelOutputs {
    private final List<Object> outputs;

    FirebaseModelOutputs(List<Object> outputs) {
        this.outputs = outputs;
    }

    @SuppressWarnings("unchecked")
    public <T> T getOutput(int index) {
        return (T) outputs.get(index);
    }
}
