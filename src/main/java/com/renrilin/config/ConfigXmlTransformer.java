package com.renrilin.config;

import com.renrilin.config.annotation.ConfigClientOnly;
import com.renrilin.config.annotation.ConfigCollectionId;
import com.renrilin.config.annotation.ConfigId;
import com.renrilin.config.annotation.ConfigIgnoreDefaults;
import com.renrilin.config.annotation.ConfigSystem;
import com.renrilin.exception.DebugException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.Time;
import com.renrilin.xml.IXmlTransformer;
import com.renrilin.xml.XmlTool;

import java.io.File;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** Xml Transformer for IConfigComponent's. */
public final class ConfigXmlTransformer implements IXmlTransformer {

    /** The Logger. */
    private static final Logger log = LoggerFactory.getLogger(ConfigXmlTransformer.class);

    /** Utility flag to print xml formatted with new lines and tabs. */
    public static final boolean FORMAT = true;
    /** Utility flag to print xml formatted without new lines and tabs. */
    public static final boolean SKIP_FORMAT = false;

    /** Interface of XML tag names. */
    public interface Xml {
        /** Config XML tag. */
        String CONFIG = "config";
        /** Id XML tag. */
        String ID = "id";
        /** Version XML tag. */
        String VERSION = "version";
        /** Modified XML tag. */
        String MODIFIED = "modified";
        /** Locked XML tag. */
        String LOCKED = "locked";
        /** Publish XML tag. */
        String PUBLISH = "publish";
        /** Removed XML tag. */
        String REMOVED = "removed";
        /** Cleared XML tag. */
        String CLEARED = "cleared";
    }

    /** Config Properties controlling behavior of transformations to/from XML. */
    private final ConfigProperties configProperties;

    /** Creates a transformer guided by the given config properties. */
    public ConfigXmlTransformer(ConfigProperties configProperties) {
        this.configProperties = configProperties;
    }

    /**
     * Transform Xml into the Config Component using internal Config properties to guide the serialization.
     *
     * @param target The Config Component instance to be populated by information in the Xml.
     * @param parent The Xml Node containing the proper place to start the transformation in the document.
     * @return The IConfigComponent instance.
     * @throws Exception if there is a problem transforming the Xml.
     */
    public Object fromXml(Object target, Node parent) throws Exception {
        // The target must be an AConfig and the parent a Document, otherwise a ClassCastException
        // is thrown. The top level never forces publishing.
        AConfig config = (AConfig)target;
        Document document = (Document)parent;
        Element top = document.getDocumentElement();
        // A missing version attribute leaves the config's current version in place.
        Long version = XmlTool.getLongOptional(top, Xml.VERSION);
        if(version != null) config.setVersion(version);
        fromXml(config, top, false);
        return target;
    }

    /**
     * Transform the Config Component to Xml using internal Config properties to guide the serialization.
     *
     * @param object The Config Component to be serialized.
     * @param parent The Xml parent node containing the document to place the information.
     * @throws Exception if there is a problem transforming this object to Xml.
     */
    public void toXml(Object object, Document doc, Node parent) throws Exception {
        // The config root element is always created, but the id, version and modified attributes
        // are written only for an AConfig.
        Element top = XmlTool.add(doc, doc, Xml.CONFIG);
        if(object instanceof AConfig) {
            AConfig config = (AConfig)object;
            // The AConfig Components need to set a version, if it's still zero, a warning is logged.
            long version = config.getVersion();
            // A zero version is still written after the warning. In the dev environment the
            // warning carries a stack trace to locate the caller.
            if(version == 0) {
                String errorMessage = "Unable to determine version when serializing config.";
                if(SystemProperties.isDevEnv()) {
                    log.warn(errorMessage, new Exception("Invalid config version 0"));
                } else {
                    log.warn(errorMessage);
                }
            }
            XmlTool.set(top, Xml.ID, config.getConfigId());
            XmlTool.setLong(top, Xml.VERSION, version);
            // The modified stamp is the write time, so two writes of an unchanged config differ
            // here.
            XmlTool.setDate(top, Xml.MODIFIED, Time.getNow());
        }
        toXml((IConfigComponent)object, doc, top);
    }

    /**
     * Will throw if invoked.  May not be supported, depending on if there are ambiguous types.
     *
     * @param parent The Xml to be transformed into a value.
     * @return The value object.
     */
    public Object getValue(Node parent) {
        throw new UnsupportedOperationException("This transformer cannot return values for ambiguous types");
    }

    /**
     * Write the Config Component to Xml Element, delegating to 3 specific methods representing the different types of
     * config components.
     *
     * @param comp  Component to write out Xml.
     * @param doc   Document rep. of Xml.
     * @param parent    Parent Xml element.
     * @throws Exception    if there is an issue writing the XMl.
     */
    private void toXml(IConfigComponent comp, Document doc, Element parent) throws Exception {
        /** For each config field */
        Field[] fields = comp.getClass().getFields();
        // Only public fields, including inherited ones, are written. A field of another type is
        // left out of the XML.
        for(Field field : fields) {
            // If this field has been deprecated, then it should be ignored.
            Deprecated deprecated = field.getAnnotation(Deprecated.class);
            // Deprecated fields are skipped only when writing; reading does not check this
            // annotation, so older XML still fills them.
            if(deprecated != null) continue;

            Class<?> cl = field.getType();
            if(ConfigItem.class.isAssignableFrom(cl)) {
                toXmlConfigItem(comp, field, doc, parent);
            } else if(IConfigComponent.class.isAssignableFrom(cl)) {
                toXmlConfigComponent(comp, field, doc, parent);
            } else if(ConfigMap.class.isAssignableFrom(cl)) {
                toXmlConfigMap(comp, field, doc, parent);
            }
        }
    }

    /**
     * Write out a ConfigComponent field value to Xml.
     */
    private void toXmlConfigComponent(IConfigComponent comp, Field field, Document doc, Element parent) throws Exception {
        IConfigComponent childComp = (IConfigComponent)field.get(comp);
        String id = getConfigId(field);
        // Without @ConfigId the nested component is not written at all, only warned about.
        if(id != null) {
            Element e = XmlTool.create(doc, id);
            toXml(childComp, doc, e);
            XmlTool.append(parent, e);
        } else {
            log.warn(msg("toXml: ConfigId MISSING for component!", comp, field));
        }

    }

    /**
     * Write out a ConfigMap field value to Xml.
     */
    @SuppressWarnings("unchecked")
    private void toXmlConfigMap(IConfigComponent comp, Field field, Document doc, Element parent) throws Exception {
        ConfigCollectionId annotation = field.getAnnotation(ConfigCollectionId.class);
        // Without @ConfigCollectionId a map is skipped here, and on reading getElement warns and
        // leaves the field untouched.
        if(annotation == null) return;   // use annotation to determine which objects are Config Components
        String id = annotation.id();
        Element e = XmlTool.create(doc, id);
        ConfigMap<Object, AConfigMapComponent<Object>> map = (ConfigMap<Object, AConfigMapComponent<Object>>)field.get(comp);
        toXmlAConfigItemAttributes(map, e);

        // The cleared flag is only written out when set.
        if(map.isCleared()) setCleared(e, true);

        // The cleared flag above is written only when true. Each entry then becomes one childId
        // element carrying its id and flags before its fields.
        List<AConfigMapComponent<Object>> copy = map.values();
        for(AConfigMapComponent<Object> childComp : copy) {
            String childId = annotation.childId();
            Element child = XmlTool.create(doc, childId);
            // Removed entries are written too, with the removed flag, so the removal can be
            // published.
            toXmlAConfigMapComponentAttributes(childComp, child);
            toXml(childComp, doc, child);
            XmlTool.append(e, child);
        }
        XmlTool.append(parent, e);
    }

    /**
     * Write out a ConfigItem field value to Xml.
     */
    @SuppressWarnings("unchecked")
    private void toXmlConfigItem(IConfigComponent comp, Field field, Document doc, Element parent) throws Exception {
        String id = getConfigId(field);
        if(id != null) {
            Element e = XmlTool.create(doc, id);
            ConfigItem<Serializable> configItem = (ConfigItem<Serializable>)field.get(comp);
            toXmlAConfigItemAttributes(configItem, e);
            Object value = configItem.getValue();
            // A null value is written as a nil marker, which XmlTool.isNull recognises on reading
            // and turns back into null.
            if(value != null) {
                if(XmlTool.hasCustomTransformer(field)) {
                    XmlTool.transformFieldToXml(doc, field, e, value);
                } else {
                    String text = value.toString();
                    // Dates use XmlTool's date format, which getTypedValue reads back with
                    // fromDateXml.
                    if(value instanceof Date) text = XmlTool.toDateXml((Date)value);
                    e.setTextContent(text);
                }
            } else {
                XmlTool.setNull(e);
            }
            XmlTool.append(parent, e);
        } else {
            log.warn(msg("toXml: ConfigId MISSING for config item!", comp, field));
        }
    }

    /**
     * Write out config map or item attributes to the Xml element e.
     * @param configItem
     * @param e
     */
    private void toXmlAConfigItemAttributes(AConfigItem configItem, Element e) {
        // The locked and publish flags are written only when true.
        if(configItem.isLocked()) setLocked(e, configItem.isLocked());
        if(configItem.isPublish()) setPublish(e, configItem.isPublish());
    }

    /**
     * Write out config map component attributes to the Xml element e.
     * @param mapEntry
     * @param e
     */
    private void toXmlAConfigMapComponentAttributes(AConfigMapComponent<?> mapEntry, Element e) {
        // Throws NullPointerException if the entry has no id.
        XmlTool.set(e, Xml.ID, mapEntry.getId().toString());
        if(mapEntry.isLocked()) setLocked(e, true);
        if(mapEntry.isPublish()) setPublish(e, true);
        if(mapEntry.isRemoved()) setRemoved(e, true);
    }

    /**
     * Read in XML for a given IConfigComponent instance from a parent element.
     * @param comp          the IConfigComponent to be updated.
     * @param parent                the parent XML element to search for children elements.
     * @throws Exception    thrown if there is an issue reading XML into IConfigComponent.
     */
    private void fromXml(IConfigComponent comp, Element parent, boolean forcePublish) throws Exception {
        // Reading visits public fields like writing. ConfigItem and ConfigMap fields both go
        // through fromXmlAConfigItem, and other components recurse.
        Field[] fields = comp.getClass().getFields();
        for(Field field : fields) {
            Class<?> cl = field.getType();
            if(AConfigItem.class.isAssignableFrom(cl)) {
                fromXmlAConfigItem(comp, field, parent, forcePublish);
            } else if(IConfigComponent.class.isAssignableFrom(cl)) {
                fromXmlConfigComponent(comp, field, parent, forcePublish);
            }
        }
    }

    /**
     * Updates the current value of the AConfigItem derived field given the Xml Element that it should be updated from.
     * @param comp AConfigItem derived field component to be updated from Xml.
     * @param field the Field containing the component.
     * @param parent The XML parent element to find children elements.
     * @param forcePublish Allows all elements/child config item apis to end up published.
     * @throws Exception if there is a problem updating a config component.
     */
    private void fromXmlAConfigItem(IConfigComponent comp, Field field, Element parent, boolean forcePublish) throws Exception {
        // A missing element leaves the field untouched, including its locked and publish state.
        Element ciElement = getElement(comp, field, parent);
        if(ciElement == null) {
            if(log.isTraceEnabled()) log.trace(msg("fromXml: Element not found.", comp, field));
            return;  // if nothing to change, then we're done.
        }

        // The lock state is captured before any change so the finally block can restore it.
        AConfigItem configItem = (AConfigItem)field.get(comp);
        // Initial state of the config item.
        final boolean originalLocked = configItem.isLocked();

        Class<?> cl = field.getType();
        final boolean isConfigItem = ConfigItem.class.isAssignableFrom(cl);
        final boolean isMap = ConfigMap.class.isAssignableFrom(cl);

        // Xml sourced state of the config item.
        final boolean elementLocked = isLocked(ciElement);
        // An element counts as published when the caller forces it, when it has the publish flag,
        // or when publish-defaults is on and the element is locked.
        final boolean elementPublished = (forcePublish || isPublished(ciElement) || (configProperties.isPublishDefaults() && elementLocked));

        // Handle the elements ok to set, this occurs before changing the locked state, so the flow
        // of this logic isn't confused by the element locked itself.
        boolean okToSet = true;
        // In publish mode an unpublished plain item is skipped. An unpublished map is still read,
        // because published items may sit inside it, but the map keeps its own lock state.
        boolean okToChangeLocked = true;
        // if publish mode, and the item is not published, then reset locked (for publish defaults == true case),
        // mark the configItem as not ok to set (except parent/child maps that can have a locked state that changes,
        // or they will be locked out).
        if(configProperties.isPublishMode() && !elementPublished) {
            if(isConfigItem) {
                if(log.isTraceEnabled())
                    log.trace(msg("fromXml: Xml Element is NOT marked publish during publish only mode: " + configItem, comp, field));

                // We must reset the locked to false here, or we will become locked out of updates for items that should
                // be updated that we set defaults for previously from old Xml.
                if(configProperties.isPublishDefaults()) {
                    assert okToChangeLocked;
                    // Holds because publish-defaults with a locked element would have made
                    // elementPublished true above.
                    assert !elementLocked;
                    configItem.setLocked(false);
                }
                okToSet = false;
            }
            // For map types, we don't want to cut out the inner elements when they aren't published, because
            // configItem's inside may be published.
            else {
                okToChangeLocked = false;
            }
        }

        // ignore configItem if it is tagged @ConfigIgnoreDefaults and we're applying defaults
        if(okToSet && configProperties.isApplyingDefaults() && field.isAnnotationPresent(ConfigIgnoreDefaults.class)) {
            if(log.isTraceEnabled())
                log.trace(msg("fromXml: Xml Element is ignored when applying defaults: " + configItem, comp, field));
            okToSet = false;
        }

        // if we're client only, then we don't want to parse any server side only elements.
        if(okToSet && configProperties.isClientOnly() && field.isAnnotationPresent(ConfigClientOnly.class)) {
            if (log.isTraceEnabled())
                log.trace(msg("fromXml: Client-side only Xml Element is ignored when applying server xml: " + configItem, comp, field));
            okToSet = false;
        }

        // The first refusal wins, because each later check requires okToSet to still be true. The
        // checks only differ in what they log.
        if(!okToSet) {
            if(log.isTraceEnabled())
                log.trace(msg("fromXml: The value not ok to set. - okToSet=" + okToSet, comp, field));
            // Returning before the try means the finally below does not run, so a skipped item
            // keeps its lock state, apart from the publish-defaults reset above.
            return;
        }

        // The publish flag is only raised here and never cleared.
        try {
            // Apply published state if configured and it should be applied, this closes the loop by setting the
            // result back to the xml element.
            if(elementPublished && configProperties.isPreservePublish())  configItem.setPublish(true);

            if(isConfigItem){
                fromXmlConfigItem(ciElement, comp, field);
            } else if(isMap) {
                fromXmlConfigMap(ciElement, comp, field, parent, forcePublish);
            }
        } finally {
            // When enforcing locks, an item that was originally locked keeps its original locked state.
            okToChangeLocked &=  !originalLocked || !configProperties.isEnforceLocked();
            // okToChangeLocked false (an unpublished map in publish mode, or an enforced original
            // lock) keeps originalLocked.
            final boolean newLocked = okToChangeLocked ? elementLocked : originalLocked;
            configItem.setLocked(newLocked);

            // A locked item is always clean.
            if(configItem.isLocked()) configItem.markClean();
        }
    }

    private Serializable getXmlFieldValue(final Element ciElement, final Field field) throws Exception {
        if(XmlTool.isNull(ciElement)) return null;

        if(XmlTool.hasCustomTransformer(field)) {
            return (Serializable)XmlTool.getFieldValueFromXml(field, ciElement, configProperties);
        }

        // Using a ParameterizedType is a bit of a hack, but it allows us to tie a value to particular type
        // and this makes it easier than having a duplicate list of fields and types.
        Class<?> type = getParameterizedType(field);
        if(type != null) {
            String text = ciElement.getTextContent();
            return (Serializable)getTypedValue(type, text);
        }
        return null;
    }

    /**
     * Update the ConfigItem field from the xml ciElement.
     * @param ciElement ConfigItem XML Element
     * @param comp                  the IConfigComponent instance to be updated.
     * @param field                 the field that will be updated.
     * @throws Exception            thrown if there is a problem setting the ConfigItem parsed from Xml.
     */
    @SuppressWarnings("unchecked")
    private void fromXmlConfigItem(final Element ciElement, final IConfigComponent comp, final Field field) throws Exception {
        final ConfigItem<Serializable> configItem = (ConfigItem<Serializable>)field.get(comp);
        // deferLock lets a path-set item be updated through a lock when the properties accept
        // locked updates.
        try {
            // Configuration allows setting items that are locked when the item can be updated when locked.
            final boolean deferLock = configItem.isPathSetConfigItem() && configProperties.acceptsLockedUpdates();

            // Stop processing for this item if non-deferred item locked.
            if(configItem.isLocked() && configProperties.isEnforceLocked() && !deferLock) {
                if(log.isTraceEnabled())
                    log.trace(msg("fromXml: Locked Xml Element ignored: " + configItem, comp, field));
                // This return still runs the finally below, so a skipped locked item is still
                // compared with the XML and marked clean or dirty.
                return;
            }

            // In AuthorityUpdate merge mode a locally modified, unlocked item keeps its local value.
            boolean preserveDirtyFields = (configProperties.getMergeMode() == ConfigProperties.MergeMode.AuthorityUpdate);
            // In AuthorityUpdate mode a dirty local value wins over unlocked XML, but a locked
            // element overrides the local edit.
            if(preserveDirtyFields && configItem.isDirty() && !isLocked(ciElement)) {
                if(log.isTraceEnabled())
                    log.trace(msg("fromXml: Xml Element ignored, local configItem is modified: " + configItem, comp, field));
                return;
            }

            // Unlocked before any setValue. fromXmlAConfigItem's finally sets the final lock state
            // afterwards.
            configItem.setLocked(false);  // BOOTSTRAP LOCKING

            if(XmlTool.isNull(ciElement)) {
                if(log.isTraceEnabled())
                    log.trace(msg("fromXml: value is nil.", comp, field));
                // A nil element clears the value to null, unlike a custom transformer returning
                // null, which keeps the current value.
                configItem.setValue(null);
                return;
            }


            // The custom transformer path never sets a system property; only the typed-text path
            // below does.
            if(XmlTool.hasCustomTransformer(field)) {
                Serializable value = (Serializable)XmlTool.transformFieldFromXml(field, ciElement, configItem.getValue(), configProperties);
                if(value != null) configItem.setValue(value);   // can't set null, use default value.
            } else {
                // Using a ParameterizedType is a bit of a hack, but it allows us to tie a value to particular type
                // and this makes it easier than having a duplicate list of fields and types.
                Class<?> type = getParameterizedType(field);
                if(type != null) {
                    String text = ciElement.getTextContent();
                    Serializable value = (Serializable)getTypedValue(type, text);
                    // Text that fails to parse gives null, so the current value and system
                    // property stay as they were.
                    if(value != null) {
                        configItem.setValue(value);
                        setSystemProperty(field, value);
                    } else if(log.isTraceEnabled()) {
                        log.trace(msg("fromXml: No value for type=" + type, comp, field));
                    }
                } else {
                    log.warn(msg("fromXml: Unable to get parameterized type.", comp, field));
                }
            }
        }
        finally {
            // Compare the current value with the Xml value to decide whether the item can be marked clean.
            Serializable xmlValue = getXmlFieldValue(ciElement, field);
            // The XML is parsed a second time so dirty tracking compares against what the XML
            // holds, whether or not the value was applied.
            boolean equal = Objects.equals(xmlValue, configItem.getValue());
            markClean(equal, configItem);
        }
    }

    private void markClean(boolean equal, AConfigItem configItem) {
        // A locked item is always clean, in every merge mode.
        if(configItem.isLocked()) {
            configItem.markClean();
            return;
        }
        
        // AuthorityUpdate marks the item clean only when it matches the XML, ClientUpdate never
        // changes the dirty state, and Default always marks it clean.
        ConfigProperties.MergeMode mm = configProperties.getMergeMode();

        // When client updating from a pre-existing configuration data, if the values are in sync, then mark
        // the config item clean, otherwise, don't alter the dirty state so it can be submitted again for processing
        // from the authority that was updated.
        if(mm == ConfigProperties.MergeMode.AuthorityUpdate) {
            // mark the item clean when it is equal from the Xml file.
            if(equal) configItem.markClean();
        }
        else if(mm == ConfigProperties.MergeMode.ClientUpdate) {
            // Client updates leave the dirty state unchanged.
        } else if(mm == ConfigProperties.MergeMode.Default){
            configItem.markClean();
        } else {
            log.warn("Unknown MergeMode {}", mm);
        }
    }

    private void fromXmlConfigComponent(IConfigComponent comp, Field field, Element parent, boolean forcePublish) throws Exception {
        IConfigComponent childComp = (IConfigComponent)field.get(comp);
        String id = getConfigId(field);
        if(id != null) {
            Element e = XmlTool.getElement(parent, id);
            // A missing child element leaves the nested component unchanged.
            if(e != null) {
                fromXml(childComp, e, forcePublish);   // recursion
            }else {
                if(log.isTraceEnabled())
                    log.trace(msg("fromXml: child component NOT FOUND. id=" + id, comp, field));
            }
        } else {
            log.warn(msg("fromXml: ConfigId MISSING for component!", comp, field));
        }
    }

    /**
     * Uses the childId elements if there are any, otherwise all child nodes. When not strict, an
     * extra wrapper level is allowed: with tag "item", <items><w><item id="a"/></w></items> yields
     * the children of w.
     */
    public static XmlTool.ElementList getMapChildElements(Element e, String tagName, boolean strict) {
        XmlTool.ElementList list = XmlTool.getElements(e, tagName);
        if(list == null || list.size() <= 0) list = new XmlTool.ElementList(e.getChildNodes());

        // Only the first child that has an id or an element child is checked; a child with an id
        // stops the search and keeps the list.
        if(!strict) {
            for(Element childElem : list) {
                String idString = XmlTool.get(childElem, "id");
                if(LangUtils.hasValue(idString)) break;
                NodeList nl = childElem.getChildNodes();
                // find the first element child within childElem, this will be a component to scan for field names
                // that match the map items.
                for(int i = 0; i < nl.getLength(); i++) {
                    Node n = nl.item(i);
                    if(n.getNodeType() == Node.ELEMENT_NODE) {
                        Element childElement = (Element)n;
                        idString = XmlTool.get(childElement, "id");
                        if(LangUtils.hasValue(idString)) {
                            list = new XmlTool.ElementList(nl);
                        } else {
                            log.warn("getMapChildElements() Couldn't find children for " + tagName);
                        }
                        return list;
                    }
                }
            }
        }
        return list;
    }

    @SuppressWarnings("unchecked")
    private void fromXmlConfigMap(Element e, IConfigComponent comp, Field field, Element parent, boolean forcePublish) throws Exception {
        // Id = use annotation to determine which objects are Config Components.
        ConfigCollectionId annotation = field.getAnnotation(ConfigCollectionId.class);
        if(annotation == null) return;
        // mapLocked is true only when the map is locked and locks are enforced. An unenforced lock
        // behaves as unlocked.
        ConfigMap<Object, AConfigMapComponent<Object>> map = (ConfigMap<Object, AConfigMapComponent<Object>>)field.get(comp);

        // pre-test whether enforcing lock
        final boolean mapLocked = map.isLocked() && configProperties.isEnforceLocked();
        // parse the state of *this* map.
        final boolean mapElementLocked = isLocked(e);
        // parse the state of *this* map.
        final boolean mapElementPublished = (isPublished(e) || (configProperties.isPublishDefaults() && mapElementLocked));

        // The cleared flag is only set here and never reset, and it is ignored for a locked map.
        if(isCleared(e) && !mapLocked) map.setCleared(true);

        boolean changed = false;
        Set<Object> xmlIds = new HashSet<Object>();

        // map children parse state.
        String childId = annotation.childId();
        final boolean publishMode = configProperties.isPublishMode();
        final boolean strict = configProperties.isStrict();

        // The map is unlocked before the items are applied. Its final lock state is set by the
        // finally in fromXmlAConfigItem.
        if(!mapLocked) map.setLocked(false);

        for(Element childElem : getMapChildElements(e, childId, strict)) {
            try {
                // Items without an id attribute may carry their id in an alternative child element.
                String idString = XmlTool.get(childElem, "id");

                // The id comes from the id attribute, otherwise from the text of the alternative
                // element. An item without either is skipped and not counted in xmlIds.
                if(!LangUtils.hasValue(idString)) {
                    String alternativeItemId = annotation.alternativeItemId();
                    if(LangUtils.hasValue(alternativeItemId)) {
                        try {
                            Element element = XmlTool.getElement(childElem, alternativeItemId);
                            idString = element != null ? element.getTextContent(): null;
                        } catch(Exception ex) {
                            DebugException d = new DebugException("Problem getting alternative item id! alternativeItemId="+alternativeItemId+", childElem="+childElem+", " + ex, ex);
                            log.warn(d.getMessage(), d);
                        }
                    }
                    if(!LangUtils.hasValue(idString)) {
                        log.info("fromXml: Map of config components has an item with an invalid id=" + idString + ", childElem=" + childElem);
                        continue;
                    }
                }
                // The id is converted to the map's key type. Text that cannot be converted skips
                // the item, for example "x" for a Long key.
                Object itemId = getTypedValue(map.getKeyType(), idString);
                if(itemId == null) {
                    log.info("fromXml: Map of config components has an item with an invalid id=" + idString + ", type=" + map.getKeyType());
                    continue;
                }
                final boolean elementLocked = isLocked(childElem);
                final boolean elementPublished = (forcePublish || isPublished(childElem) || (configProperties.isPublishDefaults() && elementLocked));
                final boolean elementRemoved = isRemoved(childElem);

                // Initial state of the config item.
                boolean okToChange = true;

                // In publish mode an unpublished item may not change its lock or be removed,
                // because the publishing parent keeps it up to date.
                if(publishMode) {
                    // in publishMode, the element can only change if a parent environment published the configuration,
                    // if not, the parent will take care of keeping up to date in this configmap.
                    if(!elementPublished) {
                        okToChange = false;
                    }
                }
                // Every readable id is recorded, even when the item may not change, so the item is
                // not later removed as missing.
                xmlIds.add(itemId);
                AConfigMapComponent<Object> existingItem = map.get(itemId);

                // A removal in the XML drops an existing item only in publish mode, when the item
                // may change and the map is not locked. Otherwise the item is updated in place.
                if(existingItem != null) {
                    // A published removal drops the existing item unless the map is locked.
                    if((publishMode && okToChange && elementRemoved) && !mapLocked) {
                        changed |= map.removeFromXml(existingItem.getId());
                    } else {
                        boolean lockedAfter = false;
                        final boolean originalLocked = existingItem.isLocked();

                        // The item is unlocked only for the nested read. Its lock, publish and
                        // removed state are set the same way whether the read succeeds or throws.
                        try {
                            // temporarily unlocked so that it may be updated from the Xml.
                            existingItem.setLocked(false, elementPublished);
                            fromXml(existingItem, childElem, elementPublished);

                            // An item that may change takes the element's lock; otherwise it keeps
                            // its original lock.
                            lockedAfter = okToChange ? elementLocked : originalLocked;
                        } catch (Throwable error) {
                            // restore the state of the existing item before rethrowing.
                            existingItem.setLocked(okToChange ? elementLocked : originalLocked, elementPublished);

                            if(elementPublished && configProperties.isPreservePublish()) existingItem.setPublish(true);
                            // The removed flag follows the element unless the map is locked.
                            if(!mapLocked) existingItem.setRemoved(elementRemoved);

                            // A RuntimeException is logged by the loop's catch and the next item
                            // is read. Errors and checked exceptions leave the method.
                            throw error;
                        }

                        // Set locked values since no exception was thrown.
                        existingItem.setLocked(lockedAfter, elementPublished);
                        if(elementPublished && configProperties.isPreservePublish()) existingItem.setPublish(true);
                        if(!mapLocked) existingItem.setRemoved(elementRemoved);
                    }
                } else {
                    // New items are only added when they may change, aren't client-side removals, and the map isn't locked.
                    if((okToChange || mapElementPublished) && !(elementRemoved && configProperties.isClientOnly()) && !mapLocked) {
                        // The item needs a public no-arg constructor. Instantiation failures are
                        // checked exceptions and leave the method, instead of being logged per
                        // item.
                        AConfigMapComponent<Object> newItem = map.getValueType().newInstance();
                        newItem.setId(itemId);
                        newItem.setRemoved(elementRemoved);
                        // The id and removed flag are set before the item is added, and its fields
                        // are read from XML only after it is in the map.
                        changed |= map.addFromXml(newItem);
                        // the map's published state is passed along so nested items of a published map end up published.
                        fromXml((IConfigComponent)newItem, childElem, elementPublished || mapElementPublished);
                        // The element's lock is applied after the fields are read, so a locked new
                        // item is still filled in.
                        newItem.setLocked(elementLocked, elementPublished && configProperties.isPreservePublish());
                        if(elementPublished && configProperties.isPreservePublish()) newItem.setPublish(true);
                    }
                }
            } catch (RuntimeException e1) {
                // A runtime failure for one item is logged, and the other items are still read.
                DebugException d = new DebugException("Problem creating a new IConfigComponent instance. comp="+comp+", childId="+childId+", " + e1, e1);
                log.warn(d.getMessage(), d);
            }
        }

        // we want this to run so it returns the same that the xml that was persisted, otherwise we end up rewriting
        // it all the time with apis like suspend.
        boolean equal = true;
        // when the map isn't locked internally, clean it up...
        if(!mapLocked) {
            // Check for removal of components in the current map that aren't present in the xml.

            boolean preserveDirtyMapMode = (configProperties.getMergeMode() == ConfigProperties.MergeMode.AuthorityUpdate);
            // In AuthorityUpdate mode a locally modified map keeps the items that are missing from
            // the XML, unless the map element is locked.
            final boolean preserveMap = preserveDirtyMapMode && map.isDirty() && !mapElementLocked;
            if(log.isTraceEnabled() && preserveMap) {
                log.trace(msg("fromXml: XmlConfigMap merged, local configMap was modified: " + map, comp, field));
            }

            // Items missing from the XML are removed outside publish mode, or in publish mode only
            // when the map element is both locked and published.
            if(!publishMode || (mapElementLocked && mapElementPublished && configProperties.isPublishMode())) {
                Set<Object> keys = map.keySet();
                for(Object key : keys) {
                    boolean missingItem = !xmlIds.contains(key);
                    if(missingItem) {
                        if(!preserveMap)
                            changed |= map.removeFromXml(key);
                    }
                }
            }
            // Equal only when every remaining key appears in the XML. A locked map skips this and
            // counts as equal.
            equal = xmlIds.containsAll(map.keySet());
        }

        markClean(equal, map);

        // Listeners are notified once for all additions and removals, and not at all when nothing
        // changed.
        if(changed) {
            // notify once for all changes applied from the Xml.
            map.notifyUpdateFromXml();
        }
    }

    /** Return Parameterized Type or null if there isn't one. */
    private Class<?> getParameterizedType(Field field) {
        Type type = field.getGenericType();
        if(type instanceof ParameterizedType) {
            Type[] typeArgs = ((ParameterizedType)type).getActualTypeArguments();
            // Assuming that there would only be one parameterized argument, e.g. ConfigItem<Integer>.
            for(Type t : typeArgs) {
                // Only the first type argument is used. An argument that is not a plain class,
                // such as List<String>, throws ClassCastException here.
                return (Class<?>)t;
            }
        }
        return null;
    }

    /**
     * Return the String represented value as an object for the provided type.
     * @param type  intended Class of the object to be returned.
     * @param text  text representation of the value to produce and cast to the object of type.
     * @return Object from type cast.
     */
    private Object getTypedValue(Class<?> type, String text) {
        try {
            if(type.equals(String.class)) {
                return text;
            } else if(type.equals(int.class) || type.equals(Integer.class)) {
                // Text that cannot be parsed, including null, is caught below and gives null.
                return new Integer(text);
            } else if(type.equals(long.class) || type.equals(Long.class)) {
                return new Long(text);
            } else if(type.equals(short.class) || type.equals(Short.class)) {
                return new Short(text);
            } else if(type.equals(float.class) || type.equals(Float.class)) {
                return new Float(text);
            } else if(type.equals(double.class) || type.equals(Double.class)) {
                return new Double(text);
            } else if(type.equals(byte.class) || type.equals(Byte.class)) {
                return new Byte(text);
            } else if(type.equals(boolean.class) || type.equals(Boolean.class)) {
                // Never null and never fails: any text other than "true", in any case, gives
                // false.
                return new Boolean(text);
            } else if(type.equals(char.class) || type.equals(Character.class)) {
                // Text that is not exactly one character gives a space instead of failing.
                return new Character(text.length() == 1 ? text.charAt(0) : ' ');
            } else if(type.equals(Date.class)) {
                return XmlTool.fromDateXml(text);
            } else if(type.equals(File.class)) {
                return new File(text);
            } else {
                log.info("fromXml: Unsupported type=" + type);
            }
        } catch(Exception e) {
            log.warn("Problem parsing value=" + text + ", type=" + type + ", " + e);
        }
        return null;
    }

    /** Return is locked element flag value from Xml element. */
    private boolean isLocked(Element e) {
        return XmlTool.getBoolean(e, Xml.LOCKED);
    }

    /** Set the locked flag value on Xml element. */
    private void setLocked(Element e, boolean locked) {
        XmlTool.setBoolean(e, Xml.LOCKED,  locked);
    }

    /** Return is published element flag value from Xml element. */
    private boolean isPublished(Element e) {
        return XmlTool.getBoolean(e, Xml.PUBLISH);
    }

    /** Set the publish flag value on Xml element. */
    private void setPublish(Element e, boolean publish) {
        XmlTool.setBoolean(e, Xml.PUBLISH, publish);
    }

    /** Return is removed element flag value from Xml element. */
    private boolean isRemoved(Element e) {
        return XmlTool.getBoolean(e, Xml.REMOVED);
    }

    /** Set the removed flag value on Xml element. */
    private void setRemoved(Element e, boolean removed) {
        XmlTool.setBoolean(e, Xml.REMOVED, removed);
    }

    /** Return is cleared element flag value from Xml element. */
    private boolean isCleared(Element e) {
        return XmlTool.getBoolean(e, Xml.CLEARED);
    }

    /** Set the cleared flag value on Xml element. */
    private void setCleared(Element e, boolean removed) {
        XmlTool.setBoolean(e, Xml.CLEARED, removed);
    }

    /** Sets local system properties if there is a system annotation value present for the field. */
    private void setSystemProperty(Field field, Object value) {
        if(configProperties.isSystemProperties()) {
            ConfigSystem cs = field.getAnnotation(ConfigSystem.class);
            if(cs != null) {
                String key = cs.value();
                log.trace("Setting system property for field=" + field + ": " + key + "=" + value);
                // The value is stored through its toString(), only when system properties are
                // enabled and the field has @ConfigSystem.
                SystemProperties.setProperty(key, "" + value);
            }
        }
    }

    /**
     * Return the xml element for this field if it exists and is set.
     * @param comp  the component object that contains the field.
     * @param field the field that may have a value defined in the xml.
     * @param parent    the parent xml element that may contain the element for the field that is set.
     * @return the xml element containing the value for this field or null if it isn't present in the xml.
     */
    private Element getElement(IConfigComponent comp, Field field, Element parent) {
        String id = null;
        // Fields that are neither a ConfigItem nor a ConfigMap keep a null id and give no element.
        Class<?> cl = field.getType();
        if(ConfigItem.class.isAssignableFrom(cl)) {
            id = getConfigId(field);
            if(id == null) {
                log.warn(msg("fromXml: ConfigId MISSING for config item!", comp, field));
                return null;
            }
        } else if(ConfigMap.class.isAssignableFrom(cl)) {
            // the collection id serves as the element id for a map.
            ConfigCollectionId annotation = field.getAnnotation(ConfigCollectionId.class);
            if(annotation == null) {
                log.warn(msg("fromXml: Annotation MISSING for config item!", comp, field));
                return null;
            }
            id = annotation.id();
        }

        Element e = null;
        if(id != null) e = XmlTool.getElement(parent, id);
        return e;
    }

    /** Returns the ConfigId for the given field or null if there isn't one. */
    private String getConfigId(Field field) {
        ConfigId cid = field.getAnnotation(ConfigId.class);
        if(cid != null) return cid.value();
        return null;
    }

    /** Builds an error message for the IConfigComponent and field. */
    private static String msg(String msg, IConfigComponent comp, Field field) {
        return msg + (comp != null ? "; component=" + comp : "")
                + (field != null ? "; field=" + field : "");
    }
}
