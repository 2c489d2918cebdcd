package com.evvario.iam.client;

/**
 * (내부용) JSON 에러 클래스
 */
@SuppressWarnings("unused")
class GwOidcJsonPointerException extends GwOidcJsonException {
    private static final long serialVersionUID = 8872944667561856751L;

    public GwOidcJsonPointerException(String message) {
        super(message);
    }

    public GwOidcJsonPointerException(String message, Throwable cause) {
        super(message, cause);
    }
}
