package com.sellazo.iarmfa;

/**
 * Values the request options are built from.
 */
final class Constants {
    /**
     * How the access token is presented to the resource: BEARER, the sign-in library's default.
     */
    enum AuthScheme {
        /**
         * The only value, so mAuthScheme holds either BEARER or null.
         */
        BEARER
    }
}
