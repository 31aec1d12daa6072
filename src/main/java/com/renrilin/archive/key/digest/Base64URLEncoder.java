/*
 * Adapts the Nimbus JOSE Base64URL type to IEncoder, turning bytes into URL-safe Base64 text and
 * back.
 */
package com.renrilin.archive.key.digest;

import com.renrilin.hash.IEncoder;
import com.nimbusds.jose.util.Base64URL;

public class Base64URLEncoder implements IEncoder {

    @Override
    public String encode(byte[] bytes) {
        return Base64URL.encode(bytes).toString();
    }

    @Override
    public byte[] decode(String encoded) {
        return new Base64URL(encoded).decode();
    }
}
