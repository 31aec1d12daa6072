package com.renrilin.setting;

import com.renrilin.exception.DebugRuntimeException;

/**
 * A setting's value, or a setting's definition, is not valid. The message fills its {} placeholders from the
 * arguments; a trailing Throwable among them becomes the cause.
 */
public class SettingsValidationException extends DebugRuntimeException {

    /**
     * Fixed, so the serialized form does not depend on a computed id.
     */
    private static final long serialVersionUID = -6029394317390839416L;

    public SettingsValidationException(String msgWithBraces, Object... args) {
        super(msgWithBraces, args);
    }
}
