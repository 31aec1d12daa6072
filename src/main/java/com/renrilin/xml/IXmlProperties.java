package com.renrilin.xml;

/**
 * Marker with no methods, passed through to the IXmlTransformerWithProperties overloads.
 */
public interface IXmlProperties {
    // nothing, just provides a hook in case individual implementations wish
    // to pass additional settings to fromXml();
}
