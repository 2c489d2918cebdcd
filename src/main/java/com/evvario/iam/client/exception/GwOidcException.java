/*
 * Unchecked base exception for the client, taking a message and optionally a cause.
 */
package com.evvario.iam.client.exception;

public class GwOidcException extends RuntimeException {
    public GwOidcException(String message) {
        super(message);
    }

    public GwOidcException(String message, Throwable cause) {
        super(message, cause);
    }
}
