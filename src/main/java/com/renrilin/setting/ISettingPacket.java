package com.renrilin.setting;

/**
 *
 * Simple packet interface for exposing information about the setting changes
 * that actually occurred in the database.
 *
 */
public interface ISettingPacket {

    public String getKey();

    public String getValue();

    /**
     * The lock flag as recorded with the change in the database.
     */
    public boolean isLocked();

}
