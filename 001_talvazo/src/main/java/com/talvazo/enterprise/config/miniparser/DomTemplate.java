/*
 * Holds one XML element as a mutable tree node, with its tag name, ordered attributes, text and
 * child elements grouped by name, and writes it out through StAX. Attribute values and text may be
 * stored as cipher text: getAttribute and getElementText decrypt them through the shared
 * CipherAlgorithmProviderFactory and store the plain value back, while write encrypts marked
 * values again on output. Path methods hand a ConfigBeanPath to locate, which walks down from this
 * node one segment at a time, choosing each child by element name and, optionally, by a key
 * attribute. persistence wraps write with the document start and end.
 */
package com.talvazo.enterprise.config.miniparser;

import com.talvazo.enterprise.appserver.common.util.StringUtils;
import com.talvazo.enterprise.config.provider.CipherAlgorithmProviderFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class DomTemplate {

    /**
     * Read once when the class loads, and true unless the property is set to something other than
     * a case-insensitive "true". While true, default-marked attributes are left out and elements
     * holding nothing else are skipped.
     */
    public static final boolean IGNORE_DEFAULT_VALUE = Boolean
            .parseBoolean(System.getProperty("com.talvazo.enterprise.config.ignoreDefaultValue", "true"));
    public static final String TAG_NAME_PROPERTY = "property";
    public static final String ATTRIBUTE_NAME = "name";
    public static final String ATTRIBUTE_VALUE = "value";

    private String tagName;
    private String keyAttributeName;
    /**
     * Insertion order is the order write emits attributes. Values are stored as given, so cipher
     * text stays here until getAttribute replaces it.
     */
    private final Map<String, String> attributes = new LinkedHashMap<>();
    private final Set<String> defaultAttributes = new HashSet<>();
    private final List<String> persistenceAttributes = new ArrayList<>();
    private final Set<String> encryptedAttributes = new HashSet<>();
    /**
     * Also holds property names, which make a property element's value attribute encrypted (see
     * needEncryptedPropertyAttribute).
     */
    private final Set<String> needEncryptedAttributes = new HashSet<>();
    private String elementText;
    private boolean encryptedElementText;

    /**
     * Group order is the order each name was first added, and list order is kept within a group;
     * write follows both.
     */
    private final Map<String, List<DomTemplate>> children = new LinkedHashMap<>();
    /**
     * Shared by every instance; all decryption and encryption in this class go through it.
     */
    private static CipherAlgorithmProviderFactory cipherAlgorithmProviderFactory = CipherAlgorithmProviderFactory
            .getInstance();

    public DomTemplate() {
    }

    /**
     * Makes the same copy as deepCopy. The default, persistence and encryption markers and the
     * encrypted-text flag are not carried over, so the copy starts without them.
     */
    public DomTemplate(DomTemplate source) {
        // Child groups pass through a HashMap first, so the copy's group order follows hash order
        // rather than the source's insertion order, which changes the order write emits groups in.
        Map<String, List<DomTemplate>> newChildren = new HashMap<>();
        for (Map.Entry<String, List<DomTemplate>> entry : source.children.entrySet()) {
            String key = entry.getKey();
            List<DomTemplate> oldModels = entry.getValue();
            List<DomTemplate> newModels = new ArrayList<>();
            for (DomTemplate model : oldModels) {
                newModels.add(model.deepCopy());
            }
            newChildren.put(key, newModels);
        }
        this.tagName = source.tagName;
        this.keyAttributeName = source.keyAttributeName;
        this.elementText = source.elementText;
        this.children.putAll(newChildren);
        this.attributes.putAll(source.attributes);
    }

    /**
     * Children are copied recursively, so the new tree shares no nodes with this one. Markers are
     * dropped, so writing the copy can include or encrypt attributes differently from writing this
     * node.
     */
    public DomTemplate deepCopy() {
        DomTemplate newDom = new DomTemplate();
        newDom.attributes.putAll(attributes);
        Map<String, List<DomTemplate>> newChildren = new HashMap<>();
        for (Map.Entry<String, List<DomTemplate>> entry : children.entrySet()) {
            String key = entry.getKey();
            List<DomTemplate> oldModels = entry.getValue();
            List<DomTemplate> newModels = new ArrayList<>();
            for (DomTemplate model : oldModels) {
                newModels.add(model.deepCopy());
            }
            newChildren.put(key, newModels);
        }
        newDom.tagName = this.tagName;
        newDom.keyAttributeName = this.keyAttributeName;
        newDom.elementText = this.elementText;
        newDom.children.putAll(newChildren);
        return newDom;
    }

    public String getTagName() {
        return tagName;
    }

    public void setTagName(String tagName) {
        this.tagName = tagName;
    }

    public String getKeyAttribute() {
        return keyAttributeName;
    }

    public boolean hasAttribute(String attributeName) {
        return attributes.containsKey(attributeName);
    }

    /**
     * If the stored value is cipher text, the plain value replaces it in the map, so later reads,
     * getAllAttributes and write all see plain text. A failure becomes ConfigBindingException
     * naming the attribute and tag, without the original cause.
     */
    public String getAttribute(String attributeName) {
        String value = attributes.get(attributeName);
        try {
            if (cipherAlgorithmProviderFactory.isCipherText(value)) {
                value = cipherAlgorithmProviderFactory.decrypt(value);
                attributes.put(attributeName, value);
            }
        } catch (Exception e) {
            throw new ConfigBindingException(String.format("Failure to decrypt attribute %s of element %s.",
                    new Object[] { attributeName, tagName }));
        }
        return value;
    }

    public void setAttribute(String attributeName, String value) {
        // A single NUL character means no value and is stored as null; setAllAttributes skips this
        // mapping.
        if ("\000".equals(value)) {
            value = null;
        }
        attributes.put(attributeName, value);
    }

    public void markEncryptedAttribute(String attributeName) {
        encryptedAttributes.add(attributeName);
    }

    public void markNeedEncryptedAttribute(String attributeName) {
        needEncryptedAttributes.add(attributeName);
    }

    public boolean isEncryptedAttribute(String attributeName) {
        return encryptedAttributes.contains(attributeName);
    }

    public boolean isEncryptedElementText() {
        return encryptedElementText;
    }

    public boolean needEncryptedAttribute(String attributeName) {
        return needEncryptedAttributes.contains(attributeName);
    }

    /**
     * Example: on a property element whose name attribute is password, with password marked
     * need-encrypted, this is true for the value attribute only, so write encrypts that value and
     * leaves the name attribute plain.
     */
    public boolean needEncryptedPropertyAttribute(String attributeName, String propertyName) {
        return (TAG_NAME_PROPERTY.equals(this.tagName)) && (ATTRIBUTE_VALUE.equals(attributeName))
                && (propertyName != null) && (needEncryptedAttributes.contains(propertyName));
    }

    public void setEncryptedElementText(boolean encryptedElementText) {
        this.encryptedElementText = encryptedElementText;
    }

    public boolean hasNeedEncryptedAttributes() {
        return !needEncryptedAttributes.isEmpty();
    }

    public void markPersistenceAttribute(String attributeName) {
        if (!persistenceAttributes.contains(attributeName)) {
            persistenceAttributes.add(attributeName);
        }
    }

    public boolean isMarkedPersistenceAttribute(String attributeName) {
        return persistenceAttributes.contains(attributeName);
    }

    public void markDefaultAttributes(String attributeName) {
        defaultAttributes.add(attributeName);
    }

    /**
     * Only drops the name from the persistence marks; the value stays in the attribute map and
     * write still emits it.
     */
    public void removeAttribute(String attributeName) {
        persistenceAttributes.remove(attributeName);
    }

    public void removeAttributes(List<String> attributeNames) {
        for (String attributeName : attributeNames) {
            removeAttribute(attributeName);
        }
    }

    /**
     * A cipher-text field is replaced by its plain value on first read. A failure becomes
     * ConfigBindingException whose message carries the undecrypted text.
     */
    public String getElementText() {
        try {
            if (cipherAlgorithmProviderFactory.isCipherText(elementText))
                elementText = cipherAlgorithmProviderFactory.decrypt(elementText);
        } catch (Exception e) {
            throw new ConfigBindingException(String.format("Failure to decrypt text  %s of element %s.",
                    new Object[] { elementText, tagName }));
        }
        return elementText;
    }

    public void setElementText(String elementText) {
        this.elementText = elementText;
    }

    /**
     * Read-only view of the live map. Values not yet read through getAttribute may still be cipher
     * text.
     */
    public Map<String, String> getAllAttributes() {
        return Collections.unmodifiableMap(attributes);
    }

    /**
     * Replaces every attribute in the given map's order and leaves the marker sets as they were.
     */
    public void setAllAttributes(Map<String, String> allAttributes) {
        attributes.clear();
        attributes.putAll(allAttributes);
    }

    public List<String> getAllAttributeNames() {
        Set<String> attributeNameSet = attributes.keySet();
        List<String> attributeNameList = new ArrayList<>(attributeNameSet);
        return Collections.unmodifiableList(attributeNameList);
    }

    /**
     * A null model is ignored. The group list is created on first use, so no empty group appears.
     */
    public void addElement(String elementName, DomTemplate model) {
        if (model == null) {
            return;
        }
        List<DomTemplate> childDomModels = children.get(elementName);
        if (childDomModels == null) {
            childDomModels = new ArrayList<>();
            children.put(elementName, childDomModels);
        }
        childDomModels.add(model);
    }

    /**
     * Null or empty input returns before any group is created.
     */
    public void addElements(String elementName, List<DomTemplate> items) {
        if ((items == null) || (items.isEmpty())) {
            return;
        }
        List<DomTemplate> domModels = children.get(elementName);
        if (domModels == null) {
            domModels = new ArrayList<>();
            children.put(elementName, domModels);
        }
        domModels.addAll(items);
    }

    /**
     * Returns the live group list, so callers that change it change this node's children. A
     * missing group yields an immutable empty list.
     */
    public List<DomTemplate> getElements(String elementName) {
        List<DomTemplate> childDomModels = children.get(elementName);
        if (childDomModels == null) {
            childDomModels = Collections.emptyList();
        }
        return childDomModels;
    }

    public DomTemplate getElement(String elementName) {
        List<DomTemplate> childDomModels = getElements(elementName);
        if ((childDomModels != null) && (childDomModels.size() > 0)) {
            return childDomModels.get(0);
        }
        return null;
    }

    /**
     * The list is cleared before its key is removed, so a caller still holding it from getElements
     * sees it emptied as well.
     */
    public void removeElements(String elementName) {
        List<DomTemplate> childDomModels = children.get(elementName);
        if (childDomModels != null) {
            childDomModels.clear();
        }
        children.remove(elementName);
    }

    public List<String> getAllElementNames() {
        Set<String> elementNameSet = children.keySet();
        List<String> elementNameList = new ArrayList<>(elementNameSet);
        return Collections.unmodifiableList(elementNameList);
    }

    /**
     * locate throws ConfigBindingException when a segment does not resolve, so a missing node
     * surfaces as an exception, not as null.
     */
    public String getAttributeByPath(ConfigBeanPath configBeanPath, String attributeName) {
        DomTemplate domTemplate = locate(configBeanPath);
        if (domTemplate != null) {
            return domTemplate.getAttribute(attributeName);
        }
        return null;
    }

    public void setAttributeByPath(ConfigBeanPath configBeanPath, String attributeName, String attributeValue) {
        DomTemplate domTemplate = locate(configBeanPath);
        if (domTemplate != null) {
            domTemplate.setAttribute(attributeName, attributeValue);
        }
    }

    public Map<String, String> getAllAttributesByPath(ConfigBeanPath configBeanPath) {
        DomTemplate domTemplate = locate(configBeanPath);
        if (domTemplate != null) {
            return domTemplate.getAllAttributes();
        }
        return Collections.EMPTY_MAP;
    }

    public void setAllAttributesByPath(ConfigBeanPath configBeanPath, Map<String, String> attributes) {
        DomTemplate domTemplate = locate(configBeanPath);
        if (domTemplate != null) {
            domTemplate.setAllAttributes(attributes);
        }
    }

    public DomTemplate getElementByPath(ConfigBeanPath configBeanPath) {
        return locate(configBeanPath);
    }

    /**
     * Appends under the parent, after any existing elements of that name; nothing is replaced. A
     * path without a parent is the root and is rejected.
     */
    public void setElementByPath(ConfigBeanPath configBeanPath, DomTemplate domTemplate) {
        String element = configBeanPath.getElementName();
        ConfigBeanPath parent = configBeanPath.getParentPath();
        if (parent == null) {
            throw new ConfigBindingException(
                    String.format("Could not substitute root element at path %s.",
                            new Object[] { configBeanPath.getFullPath() }));
        }
        DomTemplate parentDomTemplate = locate(parent);
        if (parentDomTemplate != null) {
            parentDomTemplate.addElement(element, domTemplate);
        }
    }

    /**
     * Returns the parent's live list, so changes to it alter the tree.
     */
    public List<DomTemplate> getElementsByPath(ConfigBeanPath configBeanPath) {
        String element = configBeanPath.getElementName();
        ConfigBeanPath parent = configBeanPath.getParentPath();
        if (parent == null) {
            throw new ConfigBindingException(
                    String.format("Could not substitute root element at path %s.",
                            new Object[] { configBeanPath.getFullPath() }));
        }
        DomTemplate parentDomTemplate = locate(parent);
        if (parentDomTemplate != null) {
            return parentDomTemplate.getElements(element);
        }
        return Collections.EMPTY_LIST;
    }

    /**
     * Replaces the whole group. A null or empty list leaves the parent with no children of that
     * name.
     */
    public void setElementsByPath(ConfigBeanPath configBeanPath, List<DomTemplate> domTemplates) {
        String element = configBeanPath.getElementName();
        ConfigBeanPath parent = configBeanPath.getParentPath();
        if (parent == null) {
            throw new ConfigBindingException(
                    String.format("Could not substitute root element at path %s.",
                            new Object[] { configBeanPath.getFullPath() }));
        }
        DomTemplate parentDomTemplate = locate(parent);
        if (parentDomTemplate != null) {
            parentDomTemplate.removeElements(element);
            parentDomTemplate.addElements(element, domTemplates);
        }
    }

    private DomTemplate locate(ConfigBeanPath configBeanPath) {
        return locate(configBeanPath, this);
    }

    /**
     * Drops one leading slash, returns the root itself if the path equals the root path, and
     * otherwise lets each ConfigBeanPath.splitPath segment pick one child of the previous result.
     * An unmatched segment, or one whose parsing throws IllegalArgumentException, ends the walk
     * with ConfigBindingException naming the full path and that segment.
     */
    private static DomTemplate locate(ConfigBeanPath configBeanPath, DomTemplate rootDomTemplate) {
        String fullPath = configBeanPath.getFullPath();
        if (fullPath.startsWith("/")) {
            fullPath = fullPath.substring("/".length());
        }
        String rootPath = configBeanPath.getRootPath();
        if (fullPath.equals(rootPath)) {
            return rootDomTemplate;
        }
        List<String> elementPaths = ConfigBeanPath.splitPath(fullPath);
        DomTemplate resultDomTemplate = rootDomTemplate;
        for (String complicatedPath : elementPaths) {
            try {
                DomTemplate childDomTemplate = locateChildConfigBean(resultDomTemplate, complicatedPath);
                if (childDomTemplate == null) {
                    throw new ConfigBindingException(
                            String.format(
                                    "Could not locate config bean for %s, config bean related to path %s does not exist.",
                                    new Object[] { fullPath, complicatedPath }));
                }
                resultDomTemplate = childDomTemplate;
            } catch (IllegalArgumentException ex) {
                throw new ConfigBindingException(
                        String.format(
                                "Could not locate config bean for %s, meta data of config bean related to path %s is not correct.",
                                new Object[] { fullPath, complicatedPath }),
                        ex);
            }
        }
        return resultDomTemplate;
    }

    /**
     * With both a key attribute name and value in the segment, the first child whose attribute
     * equals the value wins, else null. Without them, one child is returned, none gives null and
     * several throw. Example: a server segment keyed on name with value a, over children named b
     * and a, returns the second.
     */
    private static DomTemplate locateChildConfigBean(DomTemplate parentDomTemplate, String complicatedPath) {
        String element = ConfigBeanPath.getElementInPath(complicatedPath);

        List<DomTemplate> domTemplates = parentDomTemplate.getElements(element);

        String keyAttributeName = ConfigBeanPath.getAttributeNameInPath(complicatedPath);
        String keyAttributeValue = ConfigBeanPath.getAttributeValueInPath(complicatedPath);
        if ((keyAttributeName != null) && (keyAttributeValue != null)) {
            for (DomTemplate item : domTemplates) {
                // getAttribute decrypts and stores the result, so each child checked here is left
                // with its key attribute in plain text.
                String itemKeyAttributeValue = item.getAttribute(keyAttributeName);
                if (keyAttributeValue.equals(itemKeyAttributeValue)) {
                    return item;
                }
            }
            return null;
        }
        if (domTemplates.size() == 1) {
            return domTemplates.get(0);
        }
        if (domTemplates.size() > 1) {
            throw new ConfigBindingException(
                    String.format(
                            "Child element %s of %s is a collection element.", new Object[] { element,
                                    parentDomTemplate.getTagName() }));
        }
        return null;
    }

    /**
     * Skips the whole subtree when isEmptyElement says so. Output is attributes, then text, then
     * children group by group; children added as a, b, a are written a, a, b.
     */
    public void write(XMLStreamWriter writer)
            throws XMLStreamException {
        if (isEmptyElement()) {
            return;
        }
        writer.writeStartElement(tagName);
        for (Map.Entry<String, String> entry : attributes.entrySet()) {
            String attributeName = entry.getKey();
            String attributeValue = entry.getValue();
            // The stored value is encrypted into a local copy only; the map entry is unchanged.
            if ((needEncryptedAttribute(attributeName)) || (isEncryptedAttribute(attributeName))
                    || (needEncryptedPropertyAttribute(attributeName, attributes.get(ATTRIBUTE_NAME)))) {
                try {
                    attributeValue = cipherAlgorithmProviderFactory.encrypt(attributeValue);
                } catch (Exception ex) {
                    throw new ConfigBindingException(
                            String.format("Failure to persistent attribute <%s>.",
                                    new Object[] { attributeName }),
                            ex);
                }
            }
            if ((!IGNORE_DEFAULT_VALUE)
                    || (!defaultAttributes.contains(attributeName))) {
                writer.writeAttribute(attributeName, attributeValue);
            }
        }
        // Null or whitespace-only text is skipped; this test runs on the stored field, which may
        // still be cipher text.
        if ((elementText != null) && (!elementText.matches("\\s*"))) {
            String text = getElementText();
            if (encryptedElementText) {
                try {
                    // Only the written copy is encrypted; the field keeps plain text after writing.
                    text = cipherAlgorithmProviderFactory.encrypt(text);
                } catch (Exception ex) {
                    throw new ConfigBindingException(
                            String.format("Failure to encrypted text for element  <%s>.",
                                    new Object[] { tagName }),
                            ex);
                }
            }
            writer.writeComment(text);
        }
        for (Map.Entry<String, List<DomTemplate>> entry : children.entrySet()) {
            List<DomTemplate> brotherChildElments = entry.getValue();
            for (DomTemplate childDomTemplate : brotherChildElments) {
                childDomTemplate.write(writer);
            }
        }
        writer.writeEndElement();
    }

    /**
     * With IGNORE_DEFAULT_VALUE true, a node is empty when all its attributes are default-marked
     * (none at all counts), every child is empty by the same rule and its text passes
     * StringUtils.isBlank. Example: a node whose only attribute is default-marked, with no text or
     * children, is not written. Reading the text here decrypts and stores it. With the flag false,
     * no node is empty.
     */
    private boolean isEmptyElement() {
        List<String> attributeNames = getAllAttributeNames();
        if ((IGNORE_DEFAULT_VALUE)
                && ((attributeNames == null) || (defaultAttributes.containsAll(attributeNames)))) {
            for (List<DomTemplate> childGroup : children.values()) {
                for (DomTemplate child : childGroup) {
                    if (!child.isEmptyElement()) {
                        return false;
                    }
                }
            }
            return StringUtils.isBlank(getElementText());
        }
        return false;
    }

    /**
     * Uses the same fields as equals, so children and markers never affect the hash.
     */
    @Override
    public int hashCode() {
        int hash = 7;
        hash = 43 * hash + Objects.hashCode(tagName);
        hash = 43 * hash + Objects.hashCode(keyAttributeName);
        hash = 43 * hash + Objects.hashCode(attributes);
        hash = 43 * hash + Objects.hashCode(elementText);
        return hash;
    }

    /**
     * Nodes that differ only in children compare equal. Attributes compare as stored, so a node
     * whose cipher text was decrypted by getAttribute no longer equals an untouched copy.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        DomTemplate other = (DomTemplate) obj;
        if (!Objects.equals(tagName, other.tagName)) {
            return false;
        }
        if (!Objects.equals(keyAttributeName, other.keyAttributeName)) {
            return false;
        }
        if (!Objects.equals(attributes, other.attributes)) {
            return false;
        }
        if (!Objects.equals(elementText, other.elementText)) {
            return false;
        }
        return true;
    }

    /**
     * Turns StAX failures into ConfigBindingException naming the root tag. The declaration only
     * names UTF-8; the bytes follow the writer's own encoding. The writer is neither flushed nor
     * closed here, so the caller owns it.
     */
    public static void persistence(XMLStreamWriter writer, DomTemplate domTemplate) {
        String rootElementName = domTemplate.getTagName();
        try {
            writer.writeStartDocument("UTF-8", "1.0");

            domTemplate.write(writer);

            writer.writeEndDocument();
        } catch (XMLStreamException streamEx) {
            throw new ConfigBindingException(
                    String.format("Failure to persistent element <%s>.",
                            new Object[] { rootElementName }),
                    streamEx);
        }
    }
}
