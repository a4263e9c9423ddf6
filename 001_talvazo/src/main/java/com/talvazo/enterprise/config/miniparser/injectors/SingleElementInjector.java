/*
 * Adds default child elements under one parent path in the template. For each default registered
 * in the context under navigatorPath, it skips tags the template already has. Otherwise it
 * attaches the default, fills its attributes, then looks up an injector for the child path and
 * lets it repeat the process one level down.
 */
package com.talvazo.enterprise.config.miniparser.injectors;

import com.talvazo.enterprise.config.miniparser.DomParserContext;
import com.talvazo.enterprise.config.miniparser.DomTemplate;
import com.talvazo.enterprise.config.miniparser.DomTemplateInjector;

import java.util.List;

/**
 * 注入父元素下节点下的的一个节点
 * <p>
 */
public abstract class SingleElementInjector extends BaseDomTemplateInjector {

    @Override
    protected void buildElementsForTemplate(String navigatorPath, DomTemplate domTemplate, DomParserContext parserContext) {
        List<DomTemplate> defaultElements = parserContext.getDefaultElements(navigatorPath);
        // No defaults registered for this path means nothing to add; the list must be non-null.
        if (defaultElements.isEmpty()) {
            return;
        }
        for (DomTemplate element : defaultElements) {
            String tagName = element.getTagName();
            String elementNavigatorPath = navigatorPath + "/" + tagName;
            // An element already present wins and is never replaced. Because of the continue,
            // defaults below that element are not injected from this loop either.
            if (domTemplate.getElement(tagName) != null) {
                continue;
            }

            domTemplate.addElement(tagName, element);
            // Attributes are filled after the element is attached, keyed by the child path, e.g.
            // "server" + "/" + "log-service" = "server/log-service".
            parserContext.postFillAttributes(elementNavigatorPath, element);
            // The child path selects the next injector, e.g. "server/web-container" for
            // WebContainerInjector. A null result ends the descent at this child.
            DomTemplateInjector domTemplateInjector = getDomTemplateInjector(parserContext, elementNavigatorPath);
            if (domTemplateInjector != null) {
                domTemplateInjector.populateDefaultElements(parserContext, element, elementNavigatorPath)
                    .appendDefaultElementsToTemplate(elementNavigatorPath, element, parserContext);
            }
        }
    }

}
