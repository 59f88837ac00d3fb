/*
 * Runs a two-output model through Firebase ML's custom model interpreter on behalf of native code.
 * The constructor registers a local model under one fixed name and sizes a direct buffer for 1952
 * features. It hands that buffer to native code and builds inputs around it once. RequestInference
 * runs the interpreter asynchronously on whatever the buffer holds, and the listeners report the
 * first output back through NotifyInferenceResult. The quantized flag chooses byte or float
 * tensors and must match the model file. The native library is loaded when the class initializes,
 * before any native method can run.
 */
package com.zalvovan.twdmlwrapper;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.ml.custom.FirebaseModelInputOutputOptions;
import com.google.firebase.ml.custom.FirebaseModelInputs;
import com.google.firebase.ml.custom.FirebaseModelInterpreter;
import com.google.firebase.ml.custom.FirebaseModelManager;
import com.google.firebase.ml.custom.FirebaseModelOptions;
import com.google.firebase.ml.custom.FirebaseModelOutputs;
import com.google.firebase.ml.custom.model.FirebaseLocalModelSource;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class TWDML {
    /**
     * The source registration and the interpreter options must use this same name, or the
     * interpreter cannot find the model.
     */
    public static final String kModelName = "narc_twd_model";
    protected boolean m_isQuantizedModel;
    protected FirebaseModelInterpreter m_interpreter;
    protected FirebaseModelInputOutputOptions m_inputOutputOptions;
    protected ByteBuffer m_featureBuffer;
    protected FirebaseModelInputs m_inputs;
    protected OnSuccessListener<FirebaseModelOutputs> m_onSuccessListener;
    protected OnFailureListener m_onFailureListener;

    protected static native float GetVolumeValue();

    protected static native void NotifyInferenceResult(boolean isSuccess, float result);

    protected static native void SetFeatureBuffer(Object buffer);

    static {
        System.loadLibrary("NARCTWD");
    }

    /**
     * Package-private; callers go through the two factory methods, which differ only in where the
     * model file lives.
     */
    TWDML(FirebaseLocalModelSource firebaseLocalModelSource, boolean isQuantizedModel) throws Exception {
        // The local source has to be registered before getInstance is given options that name it.
        FirebaseModelManager.getInstance().registerLocalModelSource(firebaseLocalModelSource);
        FirebaseModelOptions options = new FirebaseModelOptions.Builder().setLocalModelName(kModelName).build();
        this.m_isQuantizedModel = isQuantizedModel;
        this.m_interpreter = FirebaseModelInterpreter.getInstance(options);
        if (this.m_isQuantizedModel) {
            this.m_inputOutputOptions = new FirebaseModelInputOutputOptions.Builder().setInputFormat(0, 3, new int[]{1, 1952}).setOutputFormat(0, 3, new int[]{1, 2}).build();
            // One byte per feature, 1952 bytes in total.
            this.m_featureBuffer = ByteBuffer.allocateDirect(1952);
            this.m_featureBuffer.order(ByteOrder.nativeOrder());
            // Native code receives the same buffer that the inputs wrap, so its writes become the
            // next inference's input without any copy.
            SetFeatureBuffer(this.m_featureBuffer);
            this.m_inputs = new FirebaseModelInputs.Builder().add(this.m_featureBuffer).build();
        } else {
            // Float input takes four bytes per feature
            this.m_inputOutputOptions = new FirebaseModelInputOutputOptions.Builder().setInputFormat(0, 1, new int[]{1, 1952}).setOutputFormat(0, 1, new int[]{1, 2}).build();
            this.m_featureBuffer = ByteBuffer.allocateDirect(7808);
            // Native byte order means floats written by native code are read back by the
            // interpreter as the same values.
            this.m_featureBuffer.order(ByteOrder.nativeOrder());
            SetFeatureBuffer(this.m_featureBuffer);
            this.m_inputs = new FirebaseModelInputs.Builder().add(this.m_featureBuffer).build();
        }
        this.m_onSuccessListener = new OnSuccessListener<FirebaseModelOutputs>() {
            @Override
            public void onSuccess(FirebaseModelOutputs firebaseModelOutputs) {
                if (TWDML.this.m_isQuantizedModel) {
                    // Only output [0][0] is reported. The mask turns a signed byte into 0 to 255;
                    // for example, -56 becomes 200, which is passed on as 200.0f.
                    TWDML.NotifyInferenceResult(true, ((byte[][]) firebaseModelOutputs.getOutput(0))[0][0] & 255);
                } else {
                    TWDML.NotifyInferenceResult(true, ((float[][]) firebaseModelOutputs.getOutput(0))[0][0]);
                }
            }
        };
        this.m_onFailureListener = new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception exc) {
                // A failure reports false with a 0 result, so native code must check the flag
                // before using the value.
                TWDML.NotifyInferenceResult(false, 0.0f);
            }
        };
    }

    public static TWDML CreateFromAssetModelFile(String assetPath, boolean isQuantizedModel) throws Exception {
        return new TWDML(new FirebaseLocalModelSource.Builder(kModelName).setAssetFilePath(assetPath).build(), isQuantizedModel);
    }

    public static TWDML CreateFromModelFile(String filePath, boolean isQuantizedModel) throws Exception {
        return new TWDML(new FirebaseLocalModelSource.Builder(kModelName).setFilePath(filePath).build(), isQuantizedModel);
    }

    /**
     * Returns at once; the result arrives later through one of the two listeners, and the buffer
     * must already hold complete features when this is called.
     */
    public void RequestInference() throws Exception {
        this.m_interpreter.run(this.m_inputs, this.m_inputOutputOptions).addOnSuccessListener(this.m_onSuccessListener).addOnFailureListener(this.m_onFailureListener);
    }
}
