package com.renrilin.io.path;

import com.renrilin.config.ConfigProperties;
import com.renrilin.io.FileUtility;
import com.renrilin.io.IFileSystemData;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.renrilin.xml.IXmlProperties;
import com.renrilin.xml.IXmlTransformerWithProperties;
import com.renrilin.xml.XmlTool;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Will transform config.pathset element - includes/excludes
 * <p>
 * The paths are kept in a 'paths' element holding 'path' elements with an include or exclude value; PathSet variables
 * can be used in those values, such as:
 * <pre>
 * &lt;pathset&gt;
 * ...
 *     &lt;paths os="macintosh" cleared="true"&gt;
 *         &lt;path include=":documents/" /&gt;
 *     &lt;/paths&gt;
 * &lt;/pathset&gt;
 * </pre>
 */
public class PathSetXmlTransformer implements IXmlTransformerWithProperties {
    private static final Logger log = LoggerFactory.getLogger(PathSetXmlTransformer.class);

    /**
     * Null properties mean non-strict parsing, no publish mode, no authority update, and the OS
     * taken from SystemProperties.
     */
    public Object fromXml(Object object, Node parent) throws Exception {
    	return fromXml(object, parent, null);
    }
    
    public Object fromXml(Object object, Node parentNode, IXmlProperties properties) throws Exception {
        Element parent = (Element) parentNode;
        PathSet pathSet = (PathSet) object;

        // Always parsed first. In publish mode with an unlocked element the parsed paths are
        // merged into the existing set. Otherwise the parsed set replaces it entirely.
        PathSet pathSetNew = (PathSet) getValue(parentNode, properties);

        boolean elementLocked = isLocked(parent);
        boolean publishMode = isPublishMode(properties);
        if (publishMode && !elementLocked) {
            // Only paths are merged; the existing set keeps its own OS and cleared flag.
            pathSet.addPaths(pathSetNew.getAllPaths());
            return pathSet;
        } else {
            return pathSetNew;
        }
    }

    public Object getValue(Node parent) throws Exception {
    	return getValue(parent, null);
    }

    public Object getValue(Node parent, IXmlProperties properties) throws Exception {
        Element parentElement = (Element) parent;
        boolean strict = isStrict(properties);
        boolean isAuthorityUpdate = isAuthorityUpdate(properties);
        
		PathSet pathSetNew = new PathSet();
		Element pathsElem = findPathsElement(parentElement, strict);
		if (pathsElem != null) {
			
        // In publish mode the set takes the publish OS instead of the local one. The 'os'
        // attribute written by toXml is not read here.
        ConfigProperties cp = properties != null && properties instanceof ConfigProperties ? (ConfigProperties) properties : null;
        if (cp != null && cp.isPublishMode()) {
	        pathSetNew.setOs(cp.getPublishOs());
        } else {
	        Os os = SystemProperties.getOs();
            pathSetNew.setOs(os); // will be based on SystemProperties
        }

			// Only ever set to true here. A missing or false attribute leaves the new set's
			// default.
			if (XmlTool.getBoolean(pathsElem, Xml.CLEARED)) {
				pathSetNew.setCleared(true);
			}
			

			for (Element pathElem: findPathNodes(pathsElem, strict)) {
				
				PathV3 path = pathFromXml(pathElem, pathSetNew.getOs());
				// Replaces the always-case-sensitive default from pathFromXml with what the local
				// file system reports.
				if (isAuthorityUpdate && path != null) {
					path.determineCaseSensitivityFromFileSystem();
				}
				
				if (path != null) {
					pathSetNew.addPath(path);
				}
			}
		}
		
    	return pathSetNew;
    }
    
    /**
	 * In strict mode returns the first sub-element of {@code parent} called 'paths' or null if it doesn't exist. In non-strict
	 * mode, will use the 'paths' element if it exists; otherwise <b>the first sub-element</b> of 'parent'.
	 * 
	 * @param parent Parent of the paths element (i.e. group element)
	 * @param strict If true, will only look for 'paths' element; if false will use first sub-element if 'paths' element
	 *            doesn't exist.
	 * @return First sub-element called 'paths'. In non-strict mode it will return the first sub-element if no 'paths'
	 *         element exists. In strict mode returns null if there is no path element.
	 */
	private Element findPathsElement(Element parent, boolean strict) {
		Element paths = XmlTool.getElement(parent, Xml.PATHS);
		if (paths != null) {
			return paths;
		}

		// The non-strict fallback takes the first child element, whatever its name.
		if (!strict) {
			NodeList nl = parent.getChildNodes();
			for (int i = 0; i < nl.getLength(); i++) {
				Node n = nl.item(i);
				if (n.getNodeType() == Element.ELEMENT_NODE) {
					Element e = (Element) n;
					return e;
				}
			}
		}
		return null;
	}
    
    /**
	 * @param parent Parent being searched for 'path' elements - must not be null!
	 * @param strict If true, will only consider sub-elements called 'path'; if false will consider any element with value
	 *            for include or exclude.
	 * @return A iterable list of matching element(s).
	 */
    private Iterable<Element> findPathNodes(Element parent, boolean strict) {
    	
    	if (strict) {
    		XmlTool.ElementList elements = XmlTool.getElements(parent, Xml.PATH);
			return elements;
		}

		List<Element> rv = new ArrayList<Element>();
		NodeList nl = parent.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			Node n = nl.item(i);
			if (n.getNodeType() == Element.ELEMENT_NODE) {
				Element e = (Element) n;

				String include = XmlTool.get(e, Xml.PATH_INCLUDE);
		        String exclude = XmlTool.get(e, Xml.PATH_EXCLUDE);
		        // An element with neither include nor exclude is searched recursively, so path
		        // elements nested at any depth are collected in document order.
		        if (LangUtils.hasValue(include) || LangUtils.hasValue(exclude)) {
					rv.add(e);
				} else {
					Iterable<Element> children = findPathNodes(e, strict);
					for (Element c: children) {
						rv.add(c);
					}
				}
		    	
			}
		}
		return rv;
    }
    
    private boolean isLocked(Element e) {
        return XmlTool.getBoolean(e, Xml.LOCKED);
    }
    
    private boolean isPublishMode(IXmlProperties properties) {
        boolean publishMode = properties != null && properties instanceof ConfigProperties ? ((ConfigProperties) properties).isPublishMode() : false;
        return publishMode;
    }

    private boolean isAuthorityUpdate(IXmlProperties properties) {
        boolean isAuthorityUpdate = properties != null && properties instanceof ConfigProperties ? ((ConfigProperties) properties).isAuthorityUpdate() : false;
        return isAuthorityUpdate;
    }
    
    private boolean isStrict(IXmlProperties properties) {
        boolean strict = properties != null && properties instanceof ConfigProperties ? ((ConfigProperties) properties).isStrict() : false;
        return strict;
    }
    
    public void toXml(Object object, Document doc, Node parent) throws Exception {
        PathSet pathSet = (PathSet) object;

        Element pathsElem = XmlTool.add(doc, parent, Xml.PATHS);
        
        Os os = pathSet.getOs();
        // getOs() must not be null here, or toString() throws.
        XmlTool.set(pathsElem, Xml.OS, os.toString());
        if (pathSet.isCleared()) {
            XmlTool.setBoolean(pathsElem, Xml.CLEARED, true);
        }
        for (Path path : pathSet.getAllPaths()) {
            pathToXml(doc, pathsElem, path);
        }
    }

    @SuppressWarnings("deprecation")
    private PathV3 pathFromXml(Element pathElem, Os os) {
        PathV3 path = null;
        String include = XmlTool.get(pathElem, Xml.PATH_INCLUDE);
        // Include is checked first, so an element with both attributes becomes an include.
        if (include != null) {
            include = include.trim();

            String type = XmlTool.get(pathElem, Xml.PATH_TYPE);
            boolean watch = false;
            // A missing type, or "w", means watched; any other value makes an unwatched include.
            // This mirrors pathToXml, which writes a type only for unwatched includes.
            if (type == null || Xml.PATH_TYPE_WATCH.equals(type))
                watch = true;

            if (XmlTool.getBoolean(pathElem, Xml.RELATIVE)) {
                // A relative include is resolved against the process working directory, and its
                // directory flag comes from the file system.
                File file = new File(include).getAbsoluteFile();
                include = Path.getComparePath(FileUtility.getSafePath(file, os), file.isDirectory()); // changing to absolute path
            }

            // A trailing '/' marks a directory. Parsed paths are always case sensitive unless an
            // authority update re-evaluates them.
            path = new PathV3(include, null, getAlwaysCaseSensitiveFileSystemData(), include.endsWith("/"), true);
            path.setWatch(watch);
        } else {
            String exclude = XmlTool.get(pathElem, Xml.PATH_EXCLUDE);
            if (exclude != null) {
                exclude = exclude.trim();
                // Excludes are never watched, and the relative attribute is ignored for them.
                path = new PathV3(exclude, null, getAlwaysCaseSensitiveFileSystemData(), exclude.endsWith("/"), false);
                path.setWatch(false);
            } else {
                log.warn("fromXml: 'path' element w/o valid include or exclude value - path=" + pathElem);
            }
        }

        if (path != null) {
            boolean undetermined = XmlTool.getBoolean(pathElem, Xml.PATH_UNDETERMINED);
            if (undetermined) {
                path.setUndetermined(true);
            }
        }

        return path;
    }

    private void pathToXml(Document doc, Element parent, Path path) {
        Element e = XmlTool.add(doc, parent, Xml.PATH);
        // The compare path is written, and pathFromXml reads it back as the path string.
        XmlTool.set(e, path.isSelected() ? Xml.PATH_INCLUDE : Xml.PATH_EXCLUDE, path.getComparePath());

        if (path.isUndetermined()) {
            XmlTool.setBoolean(e, Xml.PATH_UNDETERMINED, true);
        }
        if (!path.isWatch() && path.isSelected()) {
            XmlTool.set(e, Xml.PATH_TYPE, path.getType());
        }
    }

    private IFileSystemData getAlwaysCaseSensitiveFileSystemData() {
        return new IFileSystemData() {

            @Override
            public boolean isCaseSensitive(Path unused) {
                return true;
            }

            @Override
            public boolean isCaseSensitive(String unused) {
                return true;
            }

        };
    }

    private static interface Xml {

        String PATHS = "paths";
        String OS = "os";
        String CLEARED = "cleared";

        String PATH = "path";
        String PATH_INCLUDE = "include";
        String PATH_EXCLUDE = "exclude";
        String PATH_UNDETERMINED = "und";
        String PATH_TYPE = "type";
        String PATH_TYPE_WATCH = "w";

        String RELATIVE = "relative";
        String LOCKED = "locked";

    }
}
