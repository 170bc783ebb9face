package com.renvovo.mobile.android.lib.net;

import com.renvovo.mobile.android.lib.framework.rest.RestException;

import org.apache.http.HttpStatus;

/**
 * Thrown when the remote server presents a self-signed certificate that has not been accepted yet.
 *
 */
public class SelfSignedCertificateRestException extends RestException {

    /**
     * Thumbprint of the server's certificate.
     */
    private int thumbprint;

    /**
     * Class constructor.
     * @param thumbprint thumbprint of the server's certificate
     */
    public SelfSignedCertificateRestException(int thumbprint) {
        super(HttpStatus.SC_BAD_GATEWAY, "");
        this.thumbprint = thumbprint;
    }

    public int getThumbprint() {
        return this.thumbprint;
    }
}
