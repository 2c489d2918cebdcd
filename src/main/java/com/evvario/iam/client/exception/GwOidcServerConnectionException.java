/*
 * Subtype of GwOidcException carrying a message and optional cause; catching the base type covers
 * it.
 */
package com.evvario.iam.client.exception;

public class GwOidcServerConnectionException extends GwOidcException {
    public GwOidcServerConnectionException(String message) {
        super(message);
    }

    public GwOidcServerConnectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
