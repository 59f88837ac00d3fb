package com.zalvovan.emailauth;

/**
 * An operation that an Executor runs; it reads the e-mail auth context through the protocol.
 */
public interface Request {
    void run(Executor.ExecutorProtocol protocol);
}
