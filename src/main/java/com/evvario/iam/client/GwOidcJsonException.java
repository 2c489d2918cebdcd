package com.evvario.iam.client;

/**
 * (내부용) JSON 에러 클래스
 */
@SuppressWarnings({"unused", "RedundantSuppression"})
class GwOidcJsonException extends RuntimeException {
    private static final long serialVersionUID = 0;

    public GwOidcJsonException(String message) {
        super(message);
    }

    public GwOidcJsonException(String message, Throwable cause) {
        super(message, cause);
    }

    public GwOidcJsonException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
