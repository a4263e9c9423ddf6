/*
 * Passes each class name met during Java deserialization to the static allow(String) method of a
 * checker class found by reflection. When the checker class or its method cannot be found, no
 * check is made. The class and the method are looked up lazily and cached in static fields.
 * Lookups that fail are tried again on later calls. A failure raised inside the checker reaches
 * the caller as an IOException.
 */
package com.talvazo.enterprise.webtier.util;

import java.io.IOException;
import java.io.ObjectStreamClass;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * in order to not compile security module into webcontainer module ,get
 * methods by reflection 
 */
public class DeserializeCheckUtils {

	private static boolean loadCheckerClass;

	private static Class javaSerializerChecker;

	private static Method allowMethod;

	private static Class getDeserializerClass() {
		if (!loadCheckerClass) {
			if (javaSerializerChecker == null) {
				// The loader that defined this class is tried first, then the thread context
				// loader. If both fail, loadCheckerClass stays false, so the next call tries
				// again.
				try {
ClassLoader loader  = DeserializeCheckUtils.class.getClassLoader();
					javaSerializerChecker = loader.loadClass("com.talvazo.enterprise.security.serializer.JavaSerializerChecker");
					loadCheckerClass = true;
				} catch (ClassNotFoundException cfE) {
					try {
	ClassLoader loader = Thread.currentThread().getContextClassLoader();

						if (loader != null){
							javaSerializerChecker = loader.loadClass("com.talvazo.enterprise.security.serializer.JavaSerializerChecker");
							loadCheckerClass = true;
						}
					} catch (ClassNotFoundException cfE1) {
					}
				}
			}
		}
		return javaSerializerChecker;
	}

	private static Method getAllowMethod() {
		if (allowMethod == null) {
			Class serializerChecker = getDeserializerClass();
			if (serializerChecker != null) {
				try {
					// Only a method declared by the checker class itself and taking one String is
					// found. A failure returns null without caching anything.
					allowMethod = serializerChecker.getDeclaredMethod("allow", String.class);
				} catch (Exception ex) {
					return null;
				}
			}
		}
		return allowMethod;
	}

	public static void allowDeserializerClass(ObjectStreamClass classDesc) throws IOException, ClassNotFoundException {
		String checkedName = classDesc.getName();
		// Array descriptors are reduced to their element class. For example,
		// "[[Ljava.lang.String;" gives dcount 2, finds 'L' at index 2, and checks substring(3,
		// length-1), which is "java.lang.String". Primitive arrays such as "[I" are not checked.
		if (checkedName.startsWith("[")) {
			int dcount = 1;
			while(checkedName.charAt(dcount) == '['){
				dcount++;
			}
			if (checkedName.charAt(dcount) == 'L'){
				String arrayComponent = checkedName.substring(dcount + 1, checkedName.length() - 1);
				allowDeserializerClass(arrayComponent);
			}
		} else {
                    allowDeserializerClass(checkedName);
           	}
     }


	private static void allowDeserializerClass(String checkedName) throws IOException {
		Method method = getAllowMethod();
		if (method != null) {
			try {
				// The receiver is null, so allow must be static. An IOException thrown by it is
				// rethrown unchanged, and any other cause is wrapped in a new IOException.
				method.invoke(null, checkedName);
			} catch (InvocationTargetException inEx) {
				Throwable th = inEx.getTargetException();
				if (th instanceof IOException) {
					throw (IOException) th;
				} else {
					throw new IOException("Failure to check if the deserialized class is in blacklist!" , th);
				}
			} catch (IllegalAccessException illEx) {
				throw new IOException("Failure to check if the deserialized class is in blacklist!" , illEx);
			}
		}
	}

}
