/*
 * Template-method base for injectors. Both interface callbacks pass through a path check, so a
 * subclass's hooks run only for the one element path it returns, once before that element's
 * children are parsed and once after. It also offers a lookup of the registered injector for a
 * given path.
 */
package com.talvazo.enterprise.config.miniparser.injectors;

import com.talvazo.enterprise.config.miniparser.DomParserContext;
import com.talvazo.enterprise.config.miniparser.DomTemplate;
import com.talvazo.enterprise.config.miniparser.DomTemplateInjector;

import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Base injector that only processes the element whose path equals
 * {@link #supportNavigatorPath()}.
 */
public abstract class BaseDomTemplateInjector implements DomTemplateInjector {

    /**
     * Only an exact string match qualifies: "server/log-service" matches that element and none of
     * its descendants. A null path means the injector never runs.
     */
    protected boolean shouldProcessElement(DomParserContext parserContext, DomTemplate domTemplate, String navigatorPath) {
        String supportNavigatorPath = supportNavigatorPath();
        if (supportNavigatorPath == null) {
            return false;
        }
        return supportNavigatorPath.equals(navigatorPath);
    }

    /**
     * Returns this so that a caller can chain appendDefaultElementsToTemplate, as
     * MultipleElementsInjector does for newly created elements.
     */
    @Override
    public DomTemplateInjector populateDefaultElements(DomParserContext parserContext, DomTemplate domTemplate, String navigatorPath) {
        if (shouldProcessElement(parserContext, domTemplate, navigatorPath)) {
            prepareDefaultElements(parserContext, domTemplate, navigatorPath);
        }
        return this;
    }

    @Override
    public void appendDefaultElementsToTemplate(String navigatorPath, DomTemplate domTemplate, DomParserContext parserContext) {
        if (shouldProcessElement(parserContext, domTemplate, navigatorPath)) {
            buildElementsForTemplate(navigatorPath, domTemplate, parserContext);
        }
    }

    /**
     * Called before the child elements are parsed.
     */
    protected abstract void prepareDefaultElements(DomParserContext parserContext, DomTemplate domTemplate, String navigatorPath);

    /**
     * Called after the child elements are parsed.
     */
    protected abstract void buildElementsForTemplate(String navigatorPath, DomTemplate domTemplate, DomParserContext parserContext);



    /**
     * Return null if not found
     */
    protected DomTemplateInjector getDomTemplateInjector(DomParserContext parserContext, final String navigatorPath) {
        // Rebuilds the map on every call from all registered injectors, keyed by their paths.
        // Collectors.toMap throws IllegalStateException on duplicate keys, so no two registered
        // injectors may report the same path.
        Map<String, DomTemplateInjector> mapping = parserContext.getDomTemplateInjectors().stream()
          .collect(Collectors.toMap(DomTemplateInjector::supportNavigatorPath, Function.identity()));
        return mapping.get(navigatorPath);
    }

}
