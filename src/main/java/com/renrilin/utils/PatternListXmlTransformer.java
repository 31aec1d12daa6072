/*
 * Reads and writes pattern lists as XML, keeping generic regex patterns apart from patterns tied
 * to an operating system. getValue parses the patternList child of a node into an OsPatternList,
 * and fromXml either returns that list or, in publish mode on an unlocked element, merges it into
 * the list it was given. The publish mode, publish OS and strictness settings come from the
 * properties only when they are a ConfigProperties; otherwise they default to off, Os.Other and
 * off. toXml writes generic patterns directly under patternList, followed by one group element for
 * each OS that XmlTool.getOsString names.
 */
package com.renrilin.utils;

import com.renrilin.config.ConfigProperties;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.xml.IXmlProperties;
import com.renrilin.xml.IXmlTransformerWithProperties;
import com.renrilin.xml.XmlTool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PatternListXmlTransformer implements IXmlTransformerWithProperties {

    private static final Logger log = LoggerFactory.getLogger( PatternListXmlTransformer.class );

    /**
     * Element and attribute names shared by the reading and writing paths, so both sides of a
     * round trip agree on them.
     */
    private static interface Xml {
        public static final String PATTERN_LIST = "patternList";

        public static final String PATTERN = "pattern";
        public static final String REGEX = "regex";
        public static final String LOCKED = "locked";
    }

    public Object fromXml( Object object, Node parent ) throws Exception {
        return fromXml( object, parent, null );
    }

    /**
     * In publish mode an unlocked element adds its patterns to the existing list, which is changed
     * in place and returned. A locked element, or any call outside publish mode, replaces the
     * existing list with the parsed one.
     */
    public Object fromXml( Object object, Node parentNode, IXmlProperties properties ) throws Exception {
        boolean publishMode = isPublishMode( properties );
        IPatternList patternList = (IPatternList) object;
        IPatternList patternListNew = (IPatternList) getValue( parentNode, properties );
        boolean elementLocked = isLocked( (Element) parentNode );
        if( publishMode && !elementLocked ) {
            // Add the new list to the old list...
            patternList.addPatterns( patternListNew );
            return patternList;
        }
        return patternListNew;
    }

    public Object getValue( Node parent ) throws Exception {
        return getValue( parent, null );
    }

    /**
     * Each pattern with a regex lands in exactly one place: the OS-specific list for its resolved
     * OS, or the generic list when it has no OS or when its OS equals the publish OS in publish
     * mode. A missing patternList child yields an empty list.
     */
    public Object getValue( Node parent, IXmlProperties properties ) throws Exception {
        Element element = (Element) parent;
        boolean strict = isStrict( properties );
        boolean publishMode = isPublishMode( properties );
        Os publishOs = getPublishOs( properties );
        // The concrete OsPatternList type matters because OS-specific patterns are added through a
        // cast to it further down.
        IPatternList patternListNew = new OsPatternList();

        Element e = XmlTool.getElement( element, Xml.PATTERN_LIST );
        if( e != null ) {
            for( Element patternElem : findRegexPatternNodes( e, strict ) ) {
                PatternFromXml p = patternFromXml( patternElem, strict );
                // Elements without a regex give a PatternFromXml with a null regex and are skipped
                // here.
                if( p.regex != null ) {
                    try {
                        if( p.os != null ) {
                            // In publish mode, patterns for the publish os
                            // go into the generic pattern list; all others
                            // stay in their os-specific list
                            boolean publish = publishMode && LangUtils.equals( publishOs, p.os );
                            if( publish ) {
                                patternListNew.addPattern( p.regex );
                                continue;
                            }
                            ( (OsPatternList) patternListNew ).addPattern( p.regex, p.os );
                        } else {
                            patternListNew.addPattern( p.regex );
                        }
                    } catch( Exception ex ) {
                        log.warn( "Problem adding pattern - regex=" + p.regex + ", " + ex, e );
                    }
                }
            }

        }

        return patternListNew;
    }

    /**
     * Same defaulting rule as getPublishOs and isStrict: null or non-ConfigProperties settings
     * give the inactive default.
     */
    private boolean isPublishMode( IXmlProperties p ) {
        boolean publishMode = ( ( p == null ) || !( p instanceof ConfigProperties ) ) ? false
                        : ( (ConfigProperties) p ).isPublishMode();
        return publishMode;
    }

    private Os getPublishOs( IXmlProperties p ) {
        Os os = ( ( p == null ) || !( p instanceof ConfigProperties ) ) ? Os.Other
                        : ( (ConfigProperties) p ).getPublishOs();
        return os;
    }

    private boolean isStrict( IXmlProperties p ) {
        boolean strict = ( ( p == null ) || !( p instanceof ConfigProperties ) ) ? false
                        : ( (ConfigProperties) p ).isStrict();
        return strict;
    }

    private boolean isLocked( Element e ) {
        return XmlTool.getBoolean( e, Xml.LOCKED );
    }

    private static class PatternFromXml {
        String regex;
        Os os;
    }

    /**
     * Return a pattern description found at an Xml node, inheriting the OS value where necessary
     */
    private PatternFromXml patternFromXml( Element patternElem, boolean strict ) {
        // The OS is looked up only when a regex is present; otherwise both fields stay null.
        PatternFromXml p = new PatternFromXml();

        p.regex = XmlTool.get( patternElem, Xml.REGEX );
        if( p.regex != null ) {
            p.os = XmlTool.getOs( patternElem );

            // In non-strict mode (i.e. not an orch understanding operating systems), we need to find operating systems
            // from parents of the pattern. It doesn't need to be the immediate parent, so continue up until we find
            // what looks like a list header and no OS.
            for( Node node = patternElem.getParentNode(); p.os == null && node != null && node instanceof Element
                            && !node.getNodeName().equalsIgnoreCase( Xml.PATTERN_LIST )
                            && !strict; node = node.getParentNode() ) {
                Element elem = (Element) node;
                p.os = XmlTool.getOs( elem );
            }
        }

        return p;
    }

    /**
     * If strict mode, return a list of the explicit Xml.PATTERN elements in the given parent. Otherwise, recurse and
     * return all Elements that look like pattern descriptions (have Xml.REGEX child node, which we'll interpret for the
     * value)
     */
    private Iterable<Element> findRegexPatternNodes( Element parent, boolean strict ) {
        // Strict mode accepts only direct pattern children of the list element.
        if( strict ) {
            XmlTool.ElementList elements = XmlTool.getElements( parent, Xml.PATTERN );
            return elements;
        }

        // Non-strict mode searches depth first in document order. An element whose regex has a
        // value is taken as a pattern, and its own descendants are not searched. Elements without
        // one are treated as containers and recursed into, so group wrappers of any depth are
        // handled.
        List<Element> rv = new ArrayList<Element>();
        NodeList nl = parent.getChildNodes();
        for( int i = 0; i < nl.getLength(); i++ ) {
            Node n = nl.item( i );
            if( n.getNodeType() == Node.ELEMENT_NODE ) {
                Element e = (Element) n;
                String regex = XmlTool.get( e, Xml.REGEX );
                if( LangUtils.hasValue( regex ) ) {
                    rv.add( e );
                } else {
                    Iterable<Element> children = findRegexPatternNodes( e, strict );
                    for( Element c : children ) {
                        rv.add( c );
                    }
                }
            }
        }

        return rv;
    }

    public void toXml( Object object, Document doc, Node parent ) throws Exception {
        IPatternList patternList = (IPatternList) object;

        // Generic patterns are written first as pattern elements with a regex, directly inside the
        // new patternList element.
        Element e = XmlTool.add( doc, parent, Xml.PATTERN_LIST );

        for( String pattern : patternList.getPatternStrings() ) {
            addPatternToXml( doc, e, pattern );
        }

        if( patternList instanceof OsPatternList ) {
            // A group element is created for every OS with a non-empty name, even when that OS has
            // no patterns, so the output always contains the full set of groups.
            Map<Os,Element> osGroupsMap = new HashMap<Os,Element>();
            for( Os os : Os.values() ) {
                String osString = XmlTool.getOsString( os );
                if( LangUtils.hasValue( osString ) ) {
                    Element groupElement = XmlTool.add( doc, e, osString );
                    osGroupsMap.put( os, groupElement );
                }
            }

            OsPatternList ospl = (OsPatternList) patternList;
            Map<Os,PatternList> osPatternLists = ospl.getOsPatternLists();
            // An OS that has patterns but no group element, because it has no string name, is left
            // out of the output.
            for( Os os : osPatternLists.keySet() ) {
                Element osGroup = osGroupsMap.get( os );
                if( osGroup != null ) {
                    PatternList osPatternList = osPatternLists.get( os );
                    addPatternsToXml( doc, e, osGroup, osPatternList.getPatternStrings() );
                }
            }
        }
    }

    /**
     * Patterns are placed inside osGroup. The parent argument is not used for placement.
     */
    private void addPatternsToXml( Document doc, Element parent, Element osGroup, List<String> patterns ) {
        for( String pattern : patterns ) {
            addPatternToXml( doc, osGroup, pattern );
        }
    }

    private void addPatternToXml( Document doc, Element parent, String pattern ) {
        Element e = XmlTool.add( doc, parent, Xml.PATTERN );
        XmlTool.set( e, Xml.REGEX, pattern );
    }
}
