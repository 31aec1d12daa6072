/*
 * Checks two XML behaviours. Documents with a DOCTYPE that declares an external entity are refused
 * both by DocumentBuilderFactoryWrapper's builders and by XmlTool.fromXml. XmlTool reads an
 * element's Os either from its os attribute or from an element named after that Os.
 */
package com.renrilin.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.renrilin.utils.Os;
import com.renrilin.utils.Utf8;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXParseException;

class XmlToolTest {

    @Test
    void doctypesAndExternalEntitiesAreRefused(@TempDir Path dir) throws Exception {
        // The entity points at a real file, so a parser that expanded it would succeed and return
        // the file's text; the SAXParseException shows the document is refused instead.
        Path secret = Files.writeString(dir.resolve("secret.txt"), "s3cret");
        String xml = "<!DOCTYPE c [<!ENTITY x SYSTEM \"" + secret.toUri() + "\">]><c>&x;</c>";
        assertThrows(SAXParseException.class, () -> new DocumentBuilderFactoryWrapper().newDocumentBuilder()
                .parse(new ByteArrayInputStream(Utf8.getBytes(xml))));
        assertThrows(SAXParseException.class, () -> XmlTool.fromXml(new ByteArrayInputStream(Utf8.getBytes(xml)), null,
                new PropertiesXmlTransformer()));
    }

    @Test
    void osIsReadFromTheAttributeOrTheElementName() throws Exception {
        Document doc = new DocumentBuilderFactoryWrapper().newDocumentBuilder().newDocument();
        Element paths = XmlTool.add(doc, doc, "paths");
        for (Os os : Os.values()) {
            // Every Os value round trips through the os attribute in its toString form.
            XmlTool.set(paths, "os", os.toString());
            assertEquals(os, XmlTool.getOs(paths));
        }
        // An element named by getOsString gives that Os with no attribute set, while an unrelated
        // element name gives null.
        assertEquals(Os.Macintosh, XmlTool.getOs(XmlTool.add(doc, paths, XmlTool.getOsString(Os.Macintosh))));
        assertNull(XmlTool.getOs(XmlTool.add(doc, paths, "pattern")));
        // Os.Other has no element name.
        assertNull(XmlTool.getOsString(Os.Other));
    }
}
