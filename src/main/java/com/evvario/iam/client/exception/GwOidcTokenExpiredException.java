/*
 * Subtype of GwOidcException that carries a GwOidcClaim alongside the message, readable through
 * getClaim.
 */
package com.evvario.iam.client.exception;

import com.evvario.iam.client.GwOidcClaim;

public class GwOidcTokenExpiredException extends GwOidcException {

    private final GwOidcClaim claim;

    /**
     * Unlike the sibling exceptions, this takes no cause.
     */
    public GwOidcTokenExpiredException(String message, GwOidcClaim claim) {
        super(message);

        this.claim = claim;
    }

    public GwOidcClaim getClaim() {
        return claim;
    }
}
