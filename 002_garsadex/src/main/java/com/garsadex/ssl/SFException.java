/*
 * Checked exception for SDK failures, thrown by IGarsadexAuth.init, with an optional reason
 * message.
 */
package com.garsadex.ssl;

/**
 * Garsadex Exception
 */
public class SFException extends Exception {

    private static final long serialVersionUID = 1L;

    public SFException() {
    }

    public SFException(String reason) {
        super(reason);
    }
}
