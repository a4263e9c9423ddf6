/*
 * Contract for components that add default child elements to a parsed template at the navigator
 * path they report as supported.
 */
package com.talvazo.enterprise.config.miniparser;

public interface DomTemplateInjector {

    public String supportNavigatorPath();

    public DomTemplateInjector populateDefaultElements(DomParserContext context, DomTemplate rootModel, String tagName);

    public void appendDefaultElementsToTemplate(String navigatorPath, DomTemplate childDomTemplate,
            DomParserContext context);
}
