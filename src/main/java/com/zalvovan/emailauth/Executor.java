package com.zalvovan.emailauth;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;
import java.util.Set;

/**
 * Runs one Request against the e-mail auth context its protocol gives, then tells the protocol
 * that it has ended.
 */
public class Executor {

    /** What an executor reads the e-mail auth context through, and tells when it ends. */
    public interface ExecutorProtocol {
        @Nullable
        Context getApplicationContext();

        @NonNull
        EmailAuthToken getToken();

        @NonNull
        Map<String, Object> getValues(Set<String> keys);

        int finish(Executor executor);
    }

    private final Request request;
    private final ExecutorProtocol protocol;

    public Executor(Request pRequest, ExecutorProtocol pProtocol) {
        request = pRequest;
        protocol = pProtocol;
    }

    public void execute() {
        request.run(protocol);
        protocol.finish(this);
    }
}
