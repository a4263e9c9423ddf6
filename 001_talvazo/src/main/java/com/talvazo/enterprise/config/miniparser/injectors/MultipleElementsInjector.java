/*
 * Base for injectors that add a list of default child elements, each given as an attribute map, to
 * the supported element after its real children are parsed. A default is skipped when its unique
 * attribute's value matches that of an existing child. The rest are created with all their
 * attributes marked as defaults and passed through the context's post-fill-attributes hook, and
 * any injector registered for the child path then runs on them.
 */
package com.talvazo.enterprise.config.miniparser.injectors;

import com.talvazo.enterprise.config.miniparser.DomParserContext;
import com.talvazo.enterprise.config.miniparser.DomTemplate;
import com.talvazo.enterprise.config.miniparser.DomTemplateInjector;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public abstract class MultipleElementsInjector extends SingleElementInjector {

    /**
     * @return tag name of the child elements to inject
     */
    protected abstract String getTagName();

    /**
     * May return null; deduplication is then turned off and every default is added.
     */
    protected abstract String getUniqueAttributeName();

    /**
     * Get all elements attributes that will be configured in target element
     */
    protected abstract List<Map<String, String>> getAttributes();

    /**
     * Deliberately empty: these injectors register nothing before the children are parsed.
     */
    @Override
    protected void prepareDefaultElements(DomParserContext parserContext, DomTemplate domTemplate, String navigatorPath) {
    }

    @Override
    protected void buildElementsForTemplate(String navigatorPath, DomTemplate domTemplate, DomParserContext parserContext) {
        // The parent's post-children step runs first, before any defaults are added.
        super.buildElementsForTemplate(navigatorPath, domTemplate, parserContext);

        String tagName = getTagName();
        List<Map<String, String>> attributes = getAttributes();
        // A null tag name or a null list makes this a no-op; an empty list adds nothing.
        if (tagName == null || attributes == null) {
            return;
        }
        String uniqueAttributeName = getUniqueAttributeName();
        List<DomTemplate> elements = domTemplate.getElements(tagName);
        // Children that lack the unique attribute contribute null here, so a default map without
        // that attribute is also skipped whenever such a child exists.
        List<String> existEntries = elements.stream()
          .map(d -> d.getAttribute(uniqueAttributeName))
          .collect(Collectors.toList());
        // Example: log-service already holds module-name "web", so existEntries is ["web"]; the
        // web default is skipped and the other six are created. Created entries are not added to
        // existEntries, so two defaults that share a value would both be added.
        for (Map<String, String> attribute : attributes) {
            if (uniqueAttributeName != null && existEntries.contains(attribute.get(getUniqueAttributeName()))) {
                continue;
            }
            DomTemplate created = new DomTemplate();
            created.setTagName(tagName);
            for (Map.Entry<String, String> entry : attribute.entrySet()) {
                String attributeName = entry.getKey();
                created.setAttribute(attributeName, entry.getValue());
                created.markDefaultAttributes(attributeName);
            }
            domTemplate.addElement(tagName, created);
            String elementNavigatorPath = navigatorPath + "/" + tagName;
            // A created element goes through this hook but through neither the parser's attribute
            // decryption and marking nor postFillElements.
            parserContext.postFillAttributes(elementNavigatorPath, created);
            // Since the created element has no parsed children, both passes of its own injector
            // run back to back through the chained call.
            DomTemplateInjector domTemplateInjector = getDomTemplateInjector(parserContext, elementNavigatorPath);
            if (domTemplateInjector != null) {
                domTemplateInjector.populateDefaultElements(parserContext, created, elementNavigatorPath)
                  .appendDefaultElementsToTemplate(elementNavigatorPath, created, parserContext);
            }
        }

    }

}
