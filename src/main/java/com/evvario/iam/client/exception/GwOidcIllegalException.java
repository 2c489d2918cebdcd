/*
 * Unchecked subtype of GwOidcException, so handlers catching the base type also catch it.
 */
package com.evvario.iam.client.exception;

public class GwOidcIllegalException extends GwOidcException {
    public GwOidcIllegalException(String message) {
        super(message);
    }

    public GwOidcIllegalException(String message, Throwable cause) {
        super(message, cause);
    }
}
