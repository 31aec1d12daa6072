package com.renrilin.rest.jackson;

import com.renrilin.rest.customtype.CustomTypeModule;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Builds the Jackson mappers of the REST layer.
 */
public class JacksonUtil {

    /**
     * @return a JSON mapper that writes and reads the registered custom types (such as the typed ids) through their
     *         registry
     */
    public static ObjectMapper getJsonMapper() {
        // A new mapper is built on each call, so the module, and with it the registry init, runs
        // again every time.
        ObjectMapper mapper = new ObjectMapper();
        mapper.registerModule(new CustomTypeModule());
        return mapper;
    }
}
