package com.zalvovan;

/**
 * The outcome of an SDK call: code 0 is success; other codes name the failure, with a detail
 * code, a message and, for network calls, the HTTP status of the answer.
 */
public class Result {
    public static final int SUCCESS = 0;

    private final String domain;
    private final int code;
    private final int detailCode;
    private final String message;
    private final boolean success;
    private final int httpStatusCode;

    public Result(int code, String message) {
        this(null, code, 0, message);
    }

    public Result(int code, int detailCode, String message) {
        this(null, code, detailCode, message);
    }

    public Result(String domain, int code, int detailCode, String message) {
        this(domain, code, detailCode, message, code == SUCCESS, 0);
    }

    /**
     * For the network layer: an answer whose success is that of the exchange (the server answered
     * with a 2xx status), while the code is the one the server gave.
     */
    public Result(int code, int detailCode, String message, boolean success, int httpStatusCode) {
        this(null, code, detailCode, message, success, httpStatusCode);
    }

    private Result(String domain, int code, int detailCode, String message, boolean success, int httpStatusCode) {
        this.domain = domain;
        this.code = code;
        this.detailCode = detailCode;
        this.message = message;
        this.success = success;
        this.httpStatusCode = httpStatusCode;
    }

    public boolean isSuccess() {
        return success;
    }

    public int getCode() {
        return code;
    }

    public int getDetailCode() {
        return detailCode;
    }

    public String getMessage() {
        return message;
    }

    public int getHttpStatusCode() {
        return httpStatusCode;
    }

    @Override
    public String toString() {
        return "Result{" + (domain != null ? "domain=" + domain + ", " : "") + "code=" + code
                + ", detailCode=" + detailCode + ", message=" + message
                + (httpStatusCode != 0 ? ", httpStatusCode=" + httpStatusCode : "") + "}";
    }
}
