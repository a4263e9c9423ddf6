/*
 * Collects the rules that shape parsed configuration elements: which navigator paths are included,
 * attribute configs per path, default child tag names, and the registered handlers and injectors.
 * Paths are stored without a leading slash. After a DomTemplate is read, postFillAttributes
 * applies defaults, required checks and encryption marks from the attribute configs.
 * postFillElements then passes the template to every matching handler in registration order. All
 * state lives in collections owned by one instance, and the getters hand them out live rather than
 * as copies.
 */
package com.talvazo.enterprise.config.miniparser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public class DomParserContext {

	/**
	 * An empty set means no filter, so includePath then accepts every path.
	 */
	private final Set<String> includePaths = new HashSet<>();
	private final LinkedList<DomTemplateHandler> domTemplateHandlers = new LinkedList<>();
	private final List<DomTemplateInjector> domTemplateInjectors = new ArrayList<>();
	/**
	 * Keyed first by navigator path without its leading slash, then by attribute name;
	 * postFillAttributes also looks up a bare tag name here as a fallback.
	 */
	private final Map<String, Map<String, AttributeConfig>> allAttributeConfigs = new HashMap<>();

	private final Map<String, List<String>> defaultElementNames = new HashMap<>();

	public DomParserContext addIncludePaths(String navigatorPath) {

		navigatorPath = removeLeadingSlash(navigatorPath);
		includePaths.add(navigatorPath);
		return this;
	}

	public Set<String> getIncludePaths() {

		return includePaths;
	}

	/**
	 * Stored entries have their leading slash removed but this lookup doesn't strip one, so
	 * callers pass the path without it: after addIncludePaths("/a/b"), includePath("a/b") is true
	 * and includePath("/a/b") is false.
	 */
	public boolean includePath(String navigatorPath) {

		if (includePaths.isEmpty()) {
			return true;
		}

		return includePaths.contains(navigatorPath);
	}

	/**
	 * Duplicates by equals are dropped, so each handler runs at most once per postFillElements
	 * call, in the order it was first added.
	 */
	public DomParserContext addDomTemplateHandlers(DomTemplateHandler handler) {

		if (!domTemplateHandlers.contains(handler)) {
			domTemplateHandlers.add(handler);
		}

		return this;
	}

	public LinkedList<DomTemplateHandler> getDomTemplateHandlers() {

		return domTemplateHandlers;
	}

	public DomParserContext addDomTemplateInjectors(DomTemplateInjector injector) {

		if (!domTemplateInjectors.contains(injector)) {
			domTemplateInjectors.add(injector);
		}

		return this;
	}

	public List<DomTemplateInjector> getDomTemplateInjectors() {

		return domTemplateInjectors;
	}

	public DomParserContext addAttributeConfig(String navigatorPath, AttributeConfig attributeConfig) {

		navigatorPath = removeLeadingSlash(navigatorPath);

		Map<String, AttributeConfig> elementAttrConfigs = allAttributeConfigs.get(navigatorPath);
		if (elementAttrConfigs == null) {
			elementAttrConfigs = new HashMap<>();
			allAttributeConfigs.put(navigatorPath, elementAttrConfigs);
		}

		// A later config with the same attribute name replaces the earlier one for this path.
		elementAttrConfigs.put(attributeConfig.name(), attributeConfig);
		return this;
	}

	public DomParserContext addDefaultElement(String navigatorPath, String tagName) {
		navigatorPath = removeLeadingSlash(navigatorPath);
		navigatorPath = removeLeadingSlash(navigatorPath);
		defaultElementNames.computeIfAbsent(navigatorPath, k -> new ArrayList<>()).add(tagName);
		return this;
	}

	/**
	 * Builds a fresh DomTemplate for each registered tag name on every call, with only the tag
	 * name set; an unknown path yields an empty list.
	 */
	public List<DomTemplate> getDefaultElements(String navigatorPath) {
		navigatorPath = removeLeadingSlash(navigatorPath);
		return Optional.ofNullable(defaultElementNames.get(navigatorPath)).orElse(Collections.emptyList()).stream()
				.map(this::createDomTemplate)
				.collect(Collectors.toList());
	}

	private DomTemplate createDomTemplate(String tagName) {
		DomTemplate domTemplate = new DomTemplate();
		domTemplate.setTagName(tagName);
		return domTemplate;
	}

	/**
	 * Returns the live map for the path, so edits to it show in later lookups; an unknown path
	 * gives an immutable empty map.
	 */
	public Map<String, AttributeConfig> getAttributeConfigs(String navigatorPath) {

		navigatorPath = removeLeadingSlash(navigatorPath);
		final Map<String, AttributeConfig> elementAttrConfigs = allAttributeConfigs.get(navigatorPath);

		if (elementAttrConfigs != null) {
			return elementAttrConfigs;
		}

		return Collections.emptyMap();
	}

	public void postFillAttributes(String navigatorPath, DomTemplate domTemplate) {

		// The path is used as given here, without slash stripping; if nothing is registered under
		// it, configs registered under the element's tag name are used instead.
		Map<String, AttributeConfig> attrConfigs = allAttributeConfigs.get(navigatorPath);
		String elmentName = domTemplate.getTagName();
		if (attrConfigs == null) {
			attrConfigs = allAttributeConfigs.get(elmentName);
		}

		Map<String, String> domAttributes = domTemplate.getAllAttributes();

		if (attrConfigs != null && !attrConfigs.isEmpty()) {
			Iterator<AttributeConfig> attrConfigIter = attrConfigs.values().iterator();
			while (attrConfigIter.hasNext()) {
				AttributeConfig config = attrConfigIter.next();

				String attrName = config.name();
				// Example: a config for "port" with default "8080", on an element lacking port,
				// sets port=8080 and marks it default, so DomTemplate.write may leave it out; with
				// no default and required set, the element is rejected.
				if (!domAttributes.containsKey(attrName)) {
					if (config.defaultValue() != null) {
						domTemplate.setAttribute(attrName, config.defaultValue());
						domTemplate.markDefaultAttributes(attrName);
					} else {
						if (config.required()) {
							throw new ConfigBindingException(
									"Attribute " + attrName + " of element " + elmentName + " is required!");
						}
					}
				}

				// Encryption marking applies whether the attribute was read from the element or
				// just filled in as a default.
				if (config.encrypted()) {
					domTemplate.markEncryptedAttribute(attrName);
				}
			}
		}
	}

	public void postFillElements(String navigatorPath, DomTemplate domTemplate) {

		if (!domTemplateHandlers.isEmpty()) {
			Iterator<DomTemplateHandler> iter = domTemplateHandlers.iterator();
			while (iter.hasNext()) {
				DomTemplateHandler handler = iter.next();
				if (handler.matches(navigatorPath, domTemplate)) {
					handler.hanlde(navigatorPath, domTemplate);
				}
			}
		}
	}

	private String removeLeadingSlash(String navigatorPath) {

		if (navigatorPath.startsWith("/")) {
			navigatorPath = navigatorPath.substring(1);
		}
		return navigatorPath;
	}

	/**
	 * Builder-style rule for one attribute; required and a default value exclude each other, and
	 * both setters enforce this.
	 */
	public static class AttributeConfig {
		private String name;
		private boolean required;
		private boolean encrypted;
		private String defaultValue;

		public String name() {
			return name;
		}

		public AttributeConfig name(String name) {
			this.name = name;
			return this;
		}

		public boolean required() {
			return required;
		}

		public AttributeConfig required(boolean required) {
			// Throws once a default is set, even for required(false), so call required before
			// defaultValue or not at all.
			if (this.defaultValue != null)
				throw new ConfigBindingException("The attribute has default value, should not mark as required!");
			this.required = required;
			return this;
		}

		public boolean encrypted() {
			return encrypted;
		}

		public AttributeConfig encrypted(boolean encrypted) {
			this.encrypted = encrypted;
			return this;
		}

		public String defaultValue() {
			return defaultValue;
		}

		public AttributeConfig defaultValue(String defaultValue) {
			// Throws if required was set true earlier; setting required(false) first leaves this
			// free.
			if (this.required)
				throw new ConfigBindingException("Required attribute should not have default value!");
			this.defaultValue = defaultValue;
			return this;
		}
	}

	public static interface DomTemplateHandler {

		boolean matches(String naviagtorPath, DomTemplate domTemplate);

		void hanlde(String naviagtorPath, DomTemplate domTemplate);
	}

	/**
	 * Marks password-like values for encryption on write: a property element whose name attribute
	 * contains "password" in any letter case, or any element carrying a password attribute.
	 */
	public static class PasswordEncryptedHandler implements DomTemplateHandler {

		@Override
		public boolean matches(String naviagtorPath, DomTemplate domTemplate) {

			if (DomTemplate.TAG_NAME_PROPERTY.equals(domTemplate.getTagName())) {
				String name = domTemplate.getAttribute(DomTemplate.ATTRIBUTE_NAME);
				if (null != name && name.toLowerCase().contains("password")) {
					return true;
				}
			}

			if (domTemplate.hasAttribute("password")) {
				return true;
			}

			return false;
		}

		@Override
		public void hanlde(String naviagtorPath, DomTemplate domTemplate) {

			// Every matched property element gets its value attribute marked, including one
			// matched only through its password attribute.
			if (DomTemplate.TAG_NAME_PROPERTY.equals(domTemplate.getTagName())) {
				domTemplate.markEncryptedAttribute(DomTemplate.ATTRIBUTE_VALUE);
			}

			if (domTemplate.hasAttribute("password")) {
				domTemplate.markEncryptedAttribute("password");
			}
		}

	}
}
