/*
 * Keeps the inherited JSON serialization while reporting the wildcard media type, which matches
 * any content type.
 */
package com.renrilin.rest;

import com.renrilin.rest.jackson.JsonSerializerDeserializer;

import javax.ws.rs.core.MediaType;

public class DownloadSerializerDeserializer extends JsonSerializerDeserializer {

    @Override
    public MediaType getMediaType() {
        return MediaType.WILDCARD_TYPE;
    }

}
