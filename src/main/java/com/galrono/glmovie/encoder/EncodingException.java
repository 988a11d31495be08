/*
 * Unchecked exception that carries the latest queued encoding error out of seekTo.
 */
package com.galrono.glmovie.encoder;

public class EncodingException
        extends RuntimeException {

    public EncodingException() {
    }

    public EncodingException(String detailMessage) {
        super(detailMessage);
    }
}
