// Stand-in for Firebase ML's FirebaseLocalModelSource (legacy custom-model API, not served): a
// model name with the file path or the asset path of its model.
package com.google.firebase.ml.custom.model;

public class FirebaseLocalModelSource {
    private final String modelName;
    private final String filePath;
    private final String assetFilePath;

    private FirebaseLocalModelSource(Builder builder) {
        modelName = builder.modelName;
        filePath = builder.filePath;
        assetFilePath = builder.assetFilePath;
    }

    public String getModelName() {
        return modelName;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getAssetFilePath() {
        return assetFilePath;
    }

    public static class Builder {
        private final String modelName;
        private String filePath;
        private String assetFilePath;

        public Builder(String modelName) {
            this.modelName = modelName;
        }

        public Builder setFilePath(String filePath) {
            this.filePath = filePath;
            return this;
        }

        public Builder setAssetFilePath(String assetFilePath) {
            this.assetFilePath = assetFilePath;
            return this;
        }

        /**
         * Firebase ML refuses a source unless exactly one of the two paths is set; this stub
         * builds it anyway.
         */
        public FirebaseLocalModelSource build() {
            return new FirebaseLocalModelSource(this);
        }
    }
}
