/*
 * Converts a java.util.Properties to and from a DOM element that has one child per entry, each
 * child carrying a key and a value read and written through XmlTool. fromXml ignores its target
 * argument and builds a new Properties on every call, so getValue just delegates to it.
 */
package com.renrilin.xml;

import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class PropertiesXmlTransformer implements IXmlTransformer {

    private interface Xml {
        final String PROPERTIES = "properties";
        final String PROPERTY = "property";
        final String KEY = "key";
        final String VALUE = "value";
    }

    @Override
    public Object fromXml(Object v, Node n) throws Exception {
        Properties props = new Properties();
        Element e = XmlTool.getElement((Element) n, Xml.PROPERTIES);
        if (e != null) {
            for (Element p : XmlTool.getElements(e, Xml.PROPERTY)) {
                String key = XmlTool.get(p, Xml.KEY);
                String value = XmlTool.get(p, Xml.VALUE);
                // Entries missing a key or a value are skipped, since setProperty rejects null.
                if (key != null && value != null) {
                    props.setProperty(key, value);
                }
            }
        }
        return props;
    }

    @Override
    public void toXml(Object v, Document document, Node n) throws Exception {
        Properties props = (Properties) v;
        Element e = XmlTool.add(document, n, Xml.PROPERTIES);
        for (Object name : props.keySet()) {
            String key = (String) name;
            String value = props.getProperty(key);
            // getProperty returns null for a value that is not a String, so such entries are left
            // out.
            if (value != null) {
                Element p = XmlTool.add(document, e, Xml.PROPERTY);
                XmlTool.set(p, Xml.KEY, key);
                XmlTool.set(p, Xml.VALUE, value);
            }
        }
    }

    @Override
    public Object getValue(Node n) throws Exception {
        return fromXml(null, n);
    }
}
