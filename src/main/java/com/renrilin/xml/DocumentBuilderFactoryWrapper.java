package com.renrilin.xml;

import java.util.Optional;
import java.util.function.Supplier;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.validation.Schema;

/**
 * The <code>DocumentBuilderFactoryWrapper</code> provides a full implementation of the DocumentBuilderFactory with a
 * secure configuration applied. If you'd like something that will secure itself, regardless of where it goes and what
 * it is being used for, use this wrapper.
 */
public class DocumentBuilderFactoryWrapper extends DocumentBuilderFactory {

    /**
     * The xerces implementation class which implements the DocumentBuilderFactory.
     */
    private static final String WRAPPED_CLASS = "com.sun.org.apache.xerces.internal.jaxp.DocumentBuilderFactoryImpl";

    /**
     * Created on the first call of any delegating method and kept for the wrapper's lifetime.
     */
    private Optional<DocumentBuilderFactory> factory = Optional.empty();
    private Optional<Supplier<DocumentBuilderFactory>> factorySupplier = Optional.empty();

    /**
     * Every override goes through getDocumentBuilderFactory(), so the first call of any of them
     * fixes which factory is wrapped.
     */
    @Override
    public DocumentBuilder newDocumentBuilder() throws ParserConfigurationException {
        return getDocumentBuilderFactory().newDocumentBuilder();
    }

    @Override
    public void setAttribute(String name, Object value) throws IllegalArgumentException {
        getDocumentBuilderFactory().setAttribute(name, value);

    }

    @Override
    public Object getAttribute(String name) throws IllegalArgumentException {
        return getDocumentBuilderFactory().getAttribute(name);
    }

    @Override
    public void setFeature(String name, boolean value) throws ParserConfigurationException {
        getDocumentBuilderFactory().setFeature(name, value);
    }

    @Override
    public boolean getFeature(String name) throws ParserConfigurationException {
        return getDocumentBuilderFactory().getFeature(name);
    }

    @Override
    public boolean isXIncludeAware() {
        return getDocumentBuilderFactory().isXIncludeAware();
    }

    @Override
    public void setXIncludeAware(boolean state) {
        getDocumentBuilderFactory().setXIncludeAware(state);
    }

    @Override
    public void setSchema(Schema schema) {
        getDocumentBuilderFactory().setSchema(schema);
    }

    @Override
    public Schema getSchema() {
        return getDocumentBuilderFactory().getSchema();
    }

    @Override
    public void setCoalescing(boolean coalescing) {
        getDocumentBuilderFactory().setCoalescing(coalescing);
    }

    @Override
    public void setExpandEntityReferences(boolean expandEntityRef) {
        getDocumentBuilderFactory().setExpandEntityReferences(expandEntityRef);
    }

    @Override
    public void setIgnoringComments(boolean ignoreComments) {
        getDocumentBuilderFactory().setIgnoringComments(ignoreComments);
    }

    @Override
    public void setIgnoringElementContentWhitespace(boolean whitespace) {
        getDocumentBuilderFactory().setIgnoringElementContentWhitespace(whitespace);
    }

    @Override
    public void setNamespaceAware(boolean awareness) {
        getDocumentBuilderFactory().setNamespaceAware(awareness);
    }

    @Override
    public void setValidating(boolean validating) {
        getDocumentBuilderFactory().setValidating(validating);
    }

    /**
     * Use this to provide an alternate DocumentBuilderFactory to be wrapped. This must be called before the very first
     * use of the factory, otherwise the default factory will be used.
     * 
     * @param dbf a supplier function that returns a DocumentBuilderFactory
     */
    public void setDocumentBuilderFactorySupplier(Supplier<DocumentBuilderFactory> dbf) {
        // Takes effect only before the first call of any other method. After that the existing
        // factory is kept and the supplier is never called.
        this.factorySupplier = Optional.of(dbf);
    }

    /**
     * Gets the DocumentBuilderFactory being wrapped by this class, creating it with secure settings on first use.
     * 
     * @return a secure DocumentBuilderFactory
     */
    public DocumentBuilderFactory getDocumentBuilderFactory() {
        // Later calls return the same instance, so features set through the wrapper persist
        // between builders.
        if (!factory.isPresent()) {
            factory = Optional.of(createFactory());
        }
        return factory.get();
    }

    private final DocumentBuilderFactory createFactory() {
        if (!factorySupplier.isPresent()) {
            // With a null class loader, newInstance loads the named class through the thread
            // context class loader.
            factorySupplier = Optional.of(() -> DocumentBuilderFactory.newInstance(WRAPPED_CLASS, null));
        }
        // This local shadows the field; it is stored only by the caller.
        DocumentBuilderFactory factory = factorySupplier.get().get();

        // Applied to supplied factories too, but a later setFeature or setAttribute on the wrapper
        // can still override these settings.
        XmlTool.setXmlFeaturesToSecureSettings(factory);

        return factory;
    }

}
