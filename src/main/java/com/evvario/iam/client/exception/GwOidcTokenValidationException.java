/*
 * Subtype of GwOidcException with message-only and message-plus-cause constructors, caught by
 * handlers of the base type.
 */
package com.evvario.iam.client.exception;

public class GwOidcTokenValidationException extends GwOidcException {
    public GwOidcTokenValidationException(String message) {
        super(message);
    }

    public GwOidcTokenValidationException(String message, Throwable cause) {
        super(message, cause);
    }
}
