/*
 * Contract for a license that can check a permission and report its name and key, and that can be
 * stored both by Java serialization and as a protobuf.
 */
package com.renrilin.auth;

import com.renrilin.pop.auth.Permission;
import com.renrilin.protos.api.IProtobufSerializable;

import java.io.Serializable;

public interface ILicense extends Serializable, IProtobufSerializable {

    public boolean isAuthorized(Permission requiredPermission);
    
    public String getName();
    public String getKey();
   
}
