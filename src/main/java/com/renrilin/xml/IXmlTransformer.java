package com.renrilin.xml;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public interface IXmlTransformer {

    /**
     * this method will read the XML values directly into the provided object - this may be thought of as a 'merge'
     * 
     * @throws Exception
     */
    public Object fromXml(Object v, Node n) throws Exception;

    public void toXml(Object v, Document document, Node n) throws Exception;

    /**
     * Builds a value from the node alone, with no target object to merge into.
     */
    public Object getValue(Node object) throws Exception;

}
