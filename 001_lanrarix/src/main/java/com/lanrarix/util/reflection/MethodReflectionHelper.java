package com.lanrarix.util.reflection;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * This class is used by other classes that use java.lang.Class.getMethod()
 * 
 * It keeps the methods in a cache where the key is the class
 * 
 */
public class MethodReflectionHelper {
    /**
     * The cache
     */
	@SuppressWarnings("unchecked")
	private Map METHOD_CACHE = new HashMap();

    /**
     * @see java.lang.Class#getMethod(String, Class[])
     * 
     * @param methodName the name of the method to return
     * @param theClass the class to look the method up on
     * @return the public method found, or null if there is none
     */
	public Method getMethod(String methodName, Class theClass) throws SecurityException {
        return this.getMethod(methodName, null, theClass);
    }
    
    /**
     * @see java.lang.Class#getMethod(String, Class[])
     * 
     * @param methodName the name of the method to return
     * @param paramTypes the type of parameters to the function call, can be null
     * @param theClass the class to look the method up on
     * @return the public method found, or null if there is none
     */
	@SuppressWarnings("unchecked")
	public Method getMethod(String methodName, Class[] paramTypes, Class theClass) throws SecurityException {
		
		Method reflectedMethod = null;
		
		// A null name returns null without touching the cache.
		if (methodName == null) {
			return null;
		}
		
		// The method name and the parameter types together identify the method.
		// We therefore create a single string to use as the key for the Map we'll keep the
		// methods in.
		String methodNameAndParams = methodName;
        // Null and empty paramTypes share the bare-name key, and Class.getMethod treats them
        // alike. Example: "toString" with no params uses key "toString"; with {String.class} the
        // key is "toString[java.lang.String".
        if (paramTypes != null && paramTypes.length > 0) {
        	StringBuffer sb = new StringBuffer();
        	sb.append(methodName).append("[");
            for (int i = 0; i < paramTypes.length; i++) {
                sb.append(paramTypes[i].getName());
            }
            methodNameAndParams = sb.toString();
        }

        // The lock also covers the reflective lookup, so two threads asking for the same method on
        // one class never both look it up.
        synchronized (METHOD_CACHE) {
        	@SuppressWarnings("unchecked")
			Map methodsForClass = (Map) METHOD_CACHE.get(theClass);
			if (methodsForClass == null){
				methodsForClass = new HashMap();
				METHOD_CACHE.put(theClass, methodsForClass);
			}
			else {
				reflectedMethod = (Method) methodsForClass.get(methodNameAndParams);
			}
			
			//if reflectedMethod is null we could have 2 possible reasons:
			// - we have not yet attempted to load it (no key in methodsForClass)
			// - we have tried and it's not there (null value in methodsForClass)
			if (reflectedMethod == null && !methodsForClass.containsKey(methodNameAndParams)) {
				// Only public methods are found, including inherited ones. A SecurityException
				// propagates and is not cached.
				try {
					reflectedMethod = theClass.getMethod(methodName, paramTypes);
					methodsForClass.put(methodNameAndParams, reflectedMethod);
				}
				catch (java.lang.NoSuchMethodException e) {
					// A miss is cached as null, so later calls return null without another lookup.
					methodsForClass.put(methodNameAndParams, null);
				}
			}
        }

		return reflectedMethod;
	}

}
