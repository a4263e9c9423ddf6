/*
 * Decides whether an object about to be bound through JNDI is refused, using blacklist and
 * whitelist rules keyed by class name. The first call to allow runs init, which loads rule lines
 * once under a class lock: classpath defaults first, then optional files under the install root.
 * Lines starting with "!" remove rules loaded earlier, and the result is parsed into per-class
 * JndiCheckList entries. A check consults the whitelist first, where a match allows the bind;
 * otherwise a blacklist match makes allow throw NamingException. Property values come either from
 * the bean's supplied name and value or from the object by reflection.
 */
package com.talvazo.enterprise.security.jndi;

import com.talvazo.enterprise.appserver.common.util.StringUtils;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.naming.NamingException;

public class JndiInjectionChecker {
	protected final static Logger _logger = Logger.getLogger(JndiInjectionChecker.class.getName());

	/**
	 * Read once at class load; Boolean.parseBoolean is true only for "true" in any case, so any
	 * other value disables checking.
	 */
	private static final String JNDI_INJECTION_CHECKER_ENABLED = "com.talvazo.enterprise.security.jndi.JndiInjectionChecker.enabled";
	private static final String SERIALIZER_DIR = "/conf/security/";
	/**
	 * If com.talvazo.installRoot is unset this path starts with "null".
	 */
	private static final String INSTALL_SERIALIZER_DIR = System.getProperty("com.talvazo.installRoot") + SERIALIZER_DIR;
	/**
	 * Looked up under INSTALL_SERIALIZER_DIR on the file system; these files are merged after the
	 * classpath defaults.
	 */
	private static final String MERGE_BLACK_LIST_FILE = "jndiSecurity/jndiBlackList";
	private static final String MERGE_WHITE_LIST_FILE = "jndiSecurity/jndiWhiteList";
	/**
	 * Classpath resource names used for the default rules.
	 */
	private static final String DEFAULT_BLACK_LIST_FILE = "jndi/jndiBlackList";
	private static final String DEFAULT_WHITE_LIST_FILE = "jndi/jndiWhiteList";
	private static final boolean enabled
			= Boolean.parseBoolean(System.getProperty(JNDI_INJECTION_CHECKER_ENABLED, "true"));

	/**
	 * Keys are exact class names, so lookups never match subclasses or wildcard class rules;
	 * wildcards work only on property values. Both maps are filled only during init and read
	 * without locking afterwards.
	 */
	private static final Map<String, List<JndiCheckList>> blackList = new HashMap<String, List<JndiCheckList>>();
	private static final Map<String, List<JndiCheckList>> whiteList = new HashMap<String, List<JndiCheckList>>();

	/**
	 * Volatile so the unsynchronized first check in init sees the maps fully built by another
	 * thread.
	 */
	private static volatile boolean initialized = false;

	private static void init() {
		if (initialized) {
			return;
		}
		synchronized (JndiInjectionChecker.class) {
			if (initialized) {
				return;
			}
			// When disabled, the maps stay empty but initialized is still set, so loading is never
			// retried.
			if (enabled) {
				loadAndMergeBlackList();
				loadAndMergeWhiteList();
			}
			initialized = true;
		}
	}

	/**
	 * Classpath defaults are read first so that "!" lines in the install-root file can remove
	 * them.
	 */
	private static void loadAndMergeBlackList() {
		List<String> blackListRules = new ArrayList<>();
		InputStream in = null;
		try {
			in = getInputStreamFromClassPath(DEFAULT_BLACK_LIST_FILE);
			if (in != null) {
				loadRules(in, blackListRules);
			}
		} finally {
			closeStream(in);
		}

		File installRootBlackListFile = new File(INSTALL_SERIALIZER_DIR + MERGE_BLACK_LIST_FILE);
		if (installRootBlackListFile.exists() && installRootBlackListFile.isFile()) {
			loadRules(installRootBlackListFile, blackListRules);
		}
		loadConfig(blackListRules, blackList);
	}

	private static void loadAndMergeWhiteList() {
		List<String> whiteListRules = new ArrayList<>();
		InputStream in = null;
		try {
			in = getInputStreamFromClassPath(DEFAULT_WHITE_LIST_FILE);
			if (in != null) {
				loadRules(in, whiteListRules);
			}
		} finally {
			closeStream(in);
		}

		File installRootWhiteListFile = new File(INSTALL_SERIALIZER_DIR + MERGE_WHITE_LIST_FILE);
		if (installRootWhiteListFile.exists()) {
			loadRules(installRootWhiteListFile, whiteListRules);
		}
		loadConfig(whiteListRules, whiteList);
	}

	public static boolean isEnabled() {
		return enabled;
	}

	/**
	 * 检查待绑定的JNDI引用对象，命中黑名单（且未命中白名单）时抛出异常，
	 * 默认允许。
	 * @param checkBean 待检测的对象信息
	 * @throws NamingException 对象在黑名单中时抛出
	 */
	public static void allow(JndiCheckBean checkBean) throws NamingException {
		// Lazy loading means the first check pays the file-reading cost.
		if (!initialized) {
			init();
		}
		if (!enabled) {
			return;
		}
		JndiCheckResult checkResult = allowJndiReferenceBind(checkBean);
		if (!checkResult.getResult()) {
			// Both blacklist branches set checkList before returning false, so it is non-null
			// here; whole-class rules have no property value to report.
			if (checkResult.getCheckList().isAllProperty()) {
				throw new NamingException(String.format("Class %s is in blacklist!", checkResult.getCheckList().getClassName()));
			}
			throw new NamingException(String.format("The %s object with %s '%s' is in blacklist!",
					checkResult.getCheckList().getClassName(), checkResult.getCheckList().getPropertyName(), checkResult.getCheckPropertyValue()));
		}
	}

	/**
	 * 如果checkBean对应的checkList在白名单中，则直接允许绑定，否则判断是否在黑名单中，
	 * 如果在黑名单中则拒绝，否则允许。
	 * @param checkBean 待检测的对象信息
	 * @return 检测的结果
	 */
	private static JndiCheckResult allowJndiReferenceBind(JndiCheckBean checkBean) {
		JndiCheckResult checkResult = new JndiCheckResult();
		if (whiteList.size() > 0) {
			// Whitelist wins: a matching whitelist rule allows the bind even when the blacklist
			// also names the class.
			List<JndiCheckList> jndiCheckLists = whiteList.get(checkBean.getClazz().getName());
			// 在白名单中，则允许
			if (jndiCheckLists != null) {
				for (JndiCheckList checkItem : jndiCheckLists) {
					// A whole-class whitelist entry allows the object without reading any
					// property.
					if (checkItem.isAllProperty()) {
						checkResult.setResult(Boolean.TRUE);
						return checkResult;
					}
					if (checkReferenceMatches(checkBean, checkItem, checkResult)) {
						checkResult.setResult(Boolean.TRUE);
						return checkResult;
					}
				}
			}
		}
		if (blackList.size() > 0) {
			List<JndiCheckList> jndiCheckLists = blackList.get(checkBean.getClazz().getName());
			if (jndiCheckLists != null) {
				for (JndiCheckList checkItem : jndiCheckLists) {
					if (checkItem.isAllProperty()) {
						checkResult.setCheckList(checkItem);
						checkResult.setResult(Boolean.FALSE);
						return checkResult;
					}
					if (checkReferenceMatches(checkBean, checkItem, checkResult)) {
						checkResult.setResult(Boolean.FALSE);
						return checkResult;
					}
				}
			}
		}
		// Default allow when neither list names the class or no property rule matched.
		checkResult.setResult(Boolean.TRUE);
		return checkResult;
	}

	/**
	 * "a.b.*" and "a.b*" both become plain prefix tests; "a.b.*" matches any name starting with
	 * "a.b.", but not "a.bc". Other rules need exact equality.
	 */
	private static boolean matches(String className, String prefix) {
		if (prefix.endsWith(".*")) {
			prefix = prefix.substring(0, prefix.length() - 1);
			if (className.startsWith(prefix)) {
				return true;
			}
		} else if (prefix.endsWith("*")) {
			prefix = prefix.substring(0, prefix.length() - 1);
			if (className.startsWith(prefix)) {
				return true;
			}
		} else if (className.equals(prefix)) {
			return true;
		}
		return false;
	}

	/**
	 *
	 * @param checkBean  待检测的类的信息
	 * @param checkItem 黑名单或白名单中当前类的信息
	 * @param checkResult 检测的结果
	 * @return 如果在名单中，则返回true,不在名单则返回false
	 */
	private static Boolean checkReferenceMatches(JndiCheckBean checkBean, JndiCheckList checkItem, JndiCheckResult checkResult) {
		// With no property name on the bean, the value is read from checkObj by reflection, using
		// the rule's property name. Otherwise only rules for the same property name are tested
		// against the supplied value.
		if (StringUtils.isEmpty(checkBean.getPropertyName())) {
			String checkValue = ReflectionUtil.getFieldValue(checkBean.getCheckObj(), checkItem);
			for (String propertyValue : checkItem.getPropertyValue()) {
				if (matches(checkValue, propertyValue)) {
					checkResult.setCheckList(checkItem);
					// The recorded value is what the exception message in allow reports;
					// checkResult is written only on a match.
					checkResult.setCheckPropertyValue(checkValue);
					return Boolean.TRUE;
				}
			}
		} else {
			if (checkItem.getPropertyName().equals(checkBean.getPropertyName())) {
				for (String propertyValue : checkItem.getPropertyValue()) {
					if (matches(StringUtils.nvl(checkBean.getPropertyValue()), propertyValue)) {
						checkResult.setCheckList(checkItem);
						checkResult.setCheckPropertyValue(checkBean.getPropertyValue());
						return Boolean.TRUE;
					}
				}
			}
		}
		return Boolean.FALSE;
	}

	/**
	 * An I/O failure is logged and leaves the rules gathered so far in place.
	 */
	private static void loadRules(File configFile, List<String> rules) {
		InputStream in = null;
		try {
			in = new FileInputStream(configFile);
			if (in != null) {
				loadRules(in, rules);
			}
		} catch (IOException ex) {
			_logger.warning(ex.getClass().getName() + ":" + ex.getMessage());
			return;
		} finally {
			closeStream(in);
		}
	}

	/**
	 * Lines are trimmed, and blank or comment lines are skipped. Duplicates are kept once, in
	 * order of first appearance. Example: the defaults add "a.B" and the install file then has
	 * "!a.B", which removes it.
	 */
	private static void loadRules(InputStream in, List<String> rules) {
		BufferedReader reader = null;
		try {
			if (in != null) {
				reader = new BufferedReader(new InputStreamReader(in));
				String line;
				while ((line = reader.readLine()) != null) {
					line = line.trim();
					if (line.isEmpty() || line.startsWith("#") || line.startsWith("//")) {
						continue;
					}
					if (line.startsWith("!")) {
						String removeLine = line.substring(1).trim();
						// Removal needs the exact trimmed rule text; a "!" line for a rule not yet
						// loaded has no effect.
						if (rules.contains(removeLine)) {
							rules.remove(removeLine);
						}
						continue;
					}
					if (!rules.contains(line)) {
						rules.add(line);
					}
				}
			}
		} catch (IOException ex) {
			_logger.warning(ex.getClass().getName() + ":" + ex.getMessage());
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception ex) {

				}
			}
		}
	}

	private static void loadConfig(List<String> rules, Map<String, List<JndiCheckList>> jndiCheckers) {
		try {
			String[] split;
			for (String line : rules) {
				line = line.trim();
				if (line.startsWith("#") || line.startsWith("//")) {
					continue;
				}
				// A line with more than one "=" splits into more than two parts and is silently
				// ignored.
				split = line.split("=");
				// No "=" marks a whole-class rule.
				if (split.length == 1) {
					// A whole-class entry replaces any property rules already stored for that
					// class; later property lines for the class are added after it.
					jndiCheckers.put(split[0], new ArrayList<>(Collections.singletonList(new JndiCheckList(split[0]))));
				} else if (split.length == 2) {
					// Example: "com.x.Foo[@url]=a*,b" gives class "com.x.Foo", property "url" and
					// values {"a*","b"}. Values are not trimmed one by one, so "a, b" yields " b".
					// Lines with "=" but no "[@...]" are ignored.
					int firstBrackets = split[0].indexOf("[@");
					int lastBrackets = split[0].indexOf(']', firstBrackets);
					if (firstBrackets >= 0 && lastBrackets >= 0 && lastBrackets >= firstBrackets) {
						String className = split[0].substring(0, firstBrackets).trim();
						String propertyName = split[0].substring(firstBrackets + 2, lastBrackets).trim();
						List<JndiCheckList> jndiCheckLists = jndiCheckers.get(className);
						if (jndiCheckLists != null) {
							jndiCheckLists.add(new JndiCheckList(className,
									propertyName,
									new HashSet<>(Arrays.asList(split[1].trim().split(",")))));
						} else {
							jndiCheckLists = new ArrayList<>();
							jndiCheckLists.add(new JndiCheckList(className,
									propertyName,
									new HashSet<>(Arrays.asList(split[1].trim().split(",")))));
							jndiCheckers.put(className, jndiCheckLists);
						}
					}
				}
			}
		} catch (Exception ex) {
			// Any exception stops parsing at that line; entries already stored are kept.
			_logger.warning(ex.getClass().getName() + ":" + ex.getMessage());
		}
	}

	/**
	 * Tries this class's loader first, then the thread context loader only if it is a different
	 * loader; returns null when neither has the resource.
	 */
	private static InputStream getInputStreamFromClassPath(String configFile) {
		ClassLoader in = JndiInjectionChecker.class.getClassLoader();
		InputStream stream = in.getResourceAsStream(configFile);
		if (stream != null) {
			return stream;
		}

		in = Thread.currentThread().getContextClassLoader();
		if (in != JndiInjectionChecker.class.getClassLoader()) {
			stream = in.getResourceAsStream(configFile);
			if (stream != null) {
				return stream;
			}
		}
		return null;
	}

	/**
	 * Close failures are swallowed so cleanup never masks the load result.
	 */
	private static void closeStream(InputStream in) {
		if (in != null) {
			try {
				in.close();
			} catch (Exception ex) {

			}
		}
	}

	private static class ReflectionUtil {
		
		/**
		 * Tries three sources in turn: the getter cached on checkItem, a bean-introspection read
		 * method (which it then caches, so later checks skip introspection), and finally a field
		 * declared directly on the runtime class, not its superclasses. String.valueOf renders
		 * null as "null"; "" is returned when nothing could be read.
		 */
		public static String getFieldValue(Object obj, JndiCheckList checkItem) {

			// 优先使用已缓存的读方法
			try {
				// Any failure invoking the cached getter falls through to introspection.
				if (checkItem.getPropertyGetMethod() != null) {
					return String.valueOf(checkItem.getPropertyGetMethod().invoke(obj));
				}
			} catch (Exception ignored) {
			}

			try {
				PropertyDescriptor[] propertyDescriptors = Introspector.getBeanInfo(obj.getClass()).getPropertyDescriptors();
				for (PropertyDescriptor propertyDescriptor : propertyDescriptors) {
					if (propertyDescriptor.getName().equals(checkItem.getPropertyName())) {
						Method method = propertyDescriptor.getReadMethod();
						if (method == null) {
							// The property exists but has no getter, so the lookup falls back to
							// the field.
							break;
						}
						checkItem.setPropertyGetMethod(method);
						return String.valueOf(method.invoke(obj));
					}
				}
			} catch (IntrospectionException | InvocationTargetException | IllegalAccessException ex) {
				// 回退到直接读取字段
			}
			Field field = null;
			Boolean oldAccessible = null;
			try {
				field = obj.getClass().getDeclaredField(checkItem.getPropertyName());
				oldAccessible = field.isAccessible();
				field.setAccessible(true);
				return String.valueOf(field.get(obj));
			} catch (IllegalAccessException | NoSuchFieldException ignored) {
			} finally {
				// oldAccessible is set only after the field was found, so field is non-null here
				// and accessibility is restored.
				if (oldAccessible != null) {
					field.setAccessible(oldAccessible);
				}
			}
			return "";
		}
	}

	/**
	 * Carries the decision plus the matched rule and value for the error message. result stays
	 * null until set, and allowJndiReferenceBind sets it on every return path.
	 */
	private static class JndiCheckResult {
		private Boolean result;
		private JndiCheckList checkList;
		private String checkPropertyValue;

		public Boolean getResult() {
			return result;
		}

		public void setResult(Boolean result) {
			this.result = result;
		}

		public JndiCheckList getCheckList() {
			return checkList;
		}

		public void setCheckList(JndiCheckList checkList) {
			this.checkList = checkList;
		}

		public String getCheckPropertyValue() {
			return checkPropertyValue;
		}

		public void setCheckPropertyValue(String checkPropertyValue) {
			this.checkPropertyValue = checkPropertyValue;
		}
	}
}
