/*
 * Binds through JNA to the native library cpnative and exposes one no-argument function returning
 * a raw Pointer.
 */
package com.renrilin.jna.mac;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

public interface MacProxyAutoConfigLib extends Library {
    static final MacProxyAutoConfigLib INSTANCE = Native.load("cpnative", MacProxyAutoConfigLib.class);
    
    Pointer c42_get_proxy_autoconfig_url();

}
