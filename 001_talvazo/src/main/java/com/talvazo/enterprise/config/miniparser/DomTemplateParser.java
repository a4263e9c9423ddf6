/*
 * Turns a StAX stream into a tree of DomTemplate nodes, one per element, each keyed by a
 * slash-joined path of local names from the root. parse finds the root element, checks its path
 * against the context, then handleElement recurses depth-first. For each element it reads
 * attributes, then leading text, then children, then end tags, with context and injector hooks
 * called at fixed points in that order. Attribute values in cipher text are decrypted as they are
 * stored; password-like attributes are flagged for later encryption using a shared static name
 * list.
 */
package com.talvazo.enterprise.config.miniparser;

import com.talvazo.enterprise.appserver.common.util.StringUtils;
import com.talvazo.enterprise.config.provider.CipherAlgorithmProviderFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class DomTemplateParser {

    /**
     * Attribute names treated as needing encryption; filled once in the static block and only read
     * afterwards.
     */
    private static final List<String> needEncryptedAttributes = new ArrayList<>();

    private static CipherAlgorithmProviderFactory cipherAlgorithmProviderFactory = CipherAlgorithmProviderFactory.getInstance();

    static {
        needEncryptedAttributes.add("connection-password");
        needEncryptedAttributes.add("password");
        needEncryptedAttributes.add("key-pass");
        needEncryptedAttributes.add("keystore-pass");
        needEncryptedAttributes.add("truststore-pass");
        needEncryptedAttributes.add("truststore-password");
        needEncryptedAttributes.add("certificate-key-password");
        needEncryptedAttributes.add("certificate-keystore-password");
        

        // A comma-separated system property can add further names; names already in the list are
        // not added twice.
        String needEncryptedAttributesString = System.getProperty("com.talvazo.enterprise.config.encrypt.additionalAttributes");
        if (!StringUtils.isEmpty(needEncryptedAttributesString)) {
            Set<String> needEncryptedAttributesSet = StringUtils.parseStringSet(needEncryptedAttributesString, ",");
            for (String needEncryptedAttribute : needEncryptedAttributesSet) {
                if (!needEncryptedAttributes.contains(needEncryptedAttribute)) {
                    needEncryptedAttributes.add(needEncryptedAttribute);
                }
            }
        }
    }

    public DomTemplate parse(XMLStreamReader reader) {
        DomParserContext domParserContext = new DomParserContext();
        // The no-context overload always registers the password handler, so callers wanting other
        // handlers must build their own context.
        domParserContext.addDomTemplateHandlers(new DomParserContext.PasswordEncryptedHandler());
        return parse(reader, domParserContext);
    }

    public DomTemplate parse(XMLStreamReader reader, DomParserContext parserContext) {
        try {
            while (true) {
                // next() is called before the first check, so the event the reader is on at entry
                // is never taken as the root.
                reader.next();
                if (reader.isStartElement()) {
                    break;
                }
            }

            String navigatorPath = reader.getLocalName();
            if (!parserContext.includePath(navigatorPath)) {
                throw new ConfigBindingException(String.format("Failure to parse configration, rootElement %s is not include in paths.", navigatorPath));
            }
            // The root's path is just its local name, for example "server"; children extend it, as
            // in "server/listener".
            return handleElement(reader, navigatorPath, parserContext);
        } catch (XMLStreamException ex) {
            throw new ConfigBindingException("Failure to parse configuration", ex);
        }
    }

    private DomTemplate handleElement(XMLStreamReader reader, String navigatorPath, DomParserContext parserContext) {
        if (reader.getEventType() != XMLStreamConstants.START_ELEMENT) {
            throw new ConfigBindingException("Current position is not START_ELEMENT.");
        }

        try {
            String localName = reader.getLocalName();
            DomTemplate domTemplate = new DomTemplate();
            domTemplate.setTagName(localName);
            fillAttritbutes(reader, domTemplate);

            parserContext.postFillAttributes(navigatorPath, domTemplate);

            // readText moves the reader past this start tag, leaving it on the first child
            // START_ELEMENT or on this element's END_ELEMENT.
            String text = readText(reader, localName);
            int event;
            try {
                // Element text is only flagged as cipher text here; unlike attribute values it is
                // stored undecrypted.
                if (cipherAlgorithmProviderFactory.isCipherText(text)) {
                    domTemplate.setEncryptedElementText(true);
                }
            } catch (Exception e) {
                throw new ConfigBindingException(e);
            }
            domTemplate.setElementText(text);

            // Injectors get the template before its children exist, then again after all children
            // are added (below).
            for (DomTemplateInjector domTemplateInjector : parserContext.getDomTemplateInjectors()) {
                domTemplateInjector.populateDefaultElements(parserContext, domTemplate, navigatorPath);
            }

            // parse child elements recursively
            for (event = reader.getEventType(); event == XMLStreamConstants.START_ELEMENT; event = reader.nextTag()) {
                String childLocalname = reader.getLocalName();
                String childNavigatorPath = navigatorPath + "/" + childLocalname;
                // The inclusion test is made on this element's path; a child that fails it is
                // skipped to its matching end tag and gets no template.
                if (parserContext.includePath(navigatorPath)) {
                    DomTemplate chilDomTemplate = handleElement(reader, childNavigatorPath, parserContext);
                    domTemplate.addElement(childLocalname, chilDomTemplate);
                } else {
                    skipToEnd(reader, childLocalname);
                }
            }

            for (DomTemplateInjector domTemplateInjector : parserContext.getDomTemplateInjectors()) {
                domTemplateInjector.appendDefaultElementsToTemplate(navigatorPath, domTemplate, parserContext);
            }

            parserContext.postFillElements(navigatorPath, domTemplate);
            return domTemplate;

        } catch (XMLStreamException ex) {
            throw new ConfigBindingException("Current position is not START_ELEMENT.", ex);
        }
    }

    private void fillAttritbutes(XMLStreamReader reader, DomTemplate domTemplate) {
        int attributeCount = reader.getAttributeCount();
        for (int i = 0; i < attributeCount; i++) {
            String attributeName = reader.getAttributeLocalName(i);
            String attributeValue = reader.getAttributeValue(i);
            try {
                // The three checks are exclusive in this order: cipher text is decrypted, a listed
                // attribute name is flagged, or a property is flagged by its name. For <property
                // name="password" value="x"/>, "password" is flagged only when the value attribute
                // is not cipher text.
                if (cipherAlgorithmProviderFactory.isCipherText(attributeValue)) {
                    domTemplate.markEncryptedAttribute(attributeName);
                    attributeValue = cipherAlgorithmProviderFactory.decrypt(attributeValue);
                } else if (needEncryptedAttributes.contains(attributeName)) {
                    domTemplate.markNeedEncryptedAttribute(attributeName);
                } else if ("property".equals(domTemplate.getTagName()) && "name".equals(attributeName) && needEncryptedAttributes.contains(attributeValue)
                        && !cipherAlgorithmProviderFactory.isCipherText(reader.getAttributeValue(null, "value"))) {
                    domTemplate.markNeedEncryptedAttribute(attributeValue);
                }
            } catch (Exception e) {
                // Any failure from the provider, in checking or decrypting, is reported with the
                // attribute and tag names.
                throw new ConfigBindingException(String.format("Failure to decrypt attribute %s for %s.", attributeName, domTemplate.getTagName()));
            }
            // The stored value is the decrypted plaintext when the input was cipher text.
            domTemplate.setAttribute(attributeName, attributeValue);
        }
    }

    private String readText(XMLStreamReader reader, String localName) throws XMLStreamException{
        reader.next();
        if (reader.hasText()) {
            String text = readFullText(reader);

            int event = reader.getEventType();
            // When non-blank text is followed directly by an END_ELEMENT, skipToEnd sees that end
            // tag first and returns without moving.
            if (!"".equals(text.trim()) && event == XMLStreamConstants.END_ELEMENT) {
                skipToEnd(reader, localName);
            }
            return text;
        }
        // Null means the element opens straight onto a child start tag or its own end tag.
        return null;
    }

    private String readFullText(XMLStreamReader reader) throws XMLStreamException {
        StringBuilder content = new StringBuilder();
        // hasText is also true for comment events, so comment content next to the text is joined
        // into the result.
        while (reader.hasText()) {
            content.append(reader.getText());
            reader.next();
        }
        return content.toString();
    }

    /**
     * The current event is checked before advancing, so a reader already on the named end tag
     * stays there.
     */
    private void skipToEnd(XMLStreamReader reader, String name) throws XMLStreamException {
        while (true) {
            int event = reader.getEventType();
            if (event == XMLStreamConstants.END_ELEMENT && name.equals(reader.getLocalName())) {
                return;
            }
            reader.next();
        }
    }

}
