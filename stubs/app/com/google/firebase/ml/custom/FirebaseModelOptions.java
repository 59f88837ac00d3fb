// Stand-in for Firebase ML's FirebaseModelOptions (legacy custom-model API, not served): the name
// of the local model an interpreter runs.
package com.google.firebase.ml.custom;

public class FirebaseModelOptions {
    final String localModelName;

    private FirebaseModelOptions(String localModelName) {
        this.localModelName = localModelName;
    }

    public static class Builder {
        private String localModelName;

        public Builder setLocalModelName(String localModelName) {
            this.localModelName = localModelName;
            return this;
        }

        public FirebaseModelOptions build() {
            return new FirebaseModelOptions(localModelName);
        }
    }
}
