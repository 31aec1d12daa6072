/*
 * Holds the absolute paths of the Carbon and System framework libraries on macOS.
 */
package com.renrilin.os.mac;

public interface IMacOSX {
  public static final String CARBON_LIBRARY = "/System/Library/Frameworks/Carbon.framework/Carbon";

  public static final String SYSTEM_LIBRARY = "/System/Library/Frameworks/System.framework/System";
}
