package com.lanrarix.web.service.util;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs test code in a class loader of its own. Many web service classes freeze settings in static
 * fields when they load (ServiceProperties, the cloud flag of RestUtils, the render queue limits),
 * so code that sets them up differently must neither see nor leave such state in the test JVM.
 */
public final class StaticsIsolation {

    private StaticsIsolation() {
    }

    /**
     * Calls {@code public static Object run()} of the given class, loaded afresh with everything it
     * uses; an exception (or assertion failure) thrown there is thrown here.
     */
    public static Object run(Class<?> scenario) throws Throwable {
        String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        List<URL> urls = new ArrayList<>();
        for (String entry : classPath.split(File.pathSeparator)) {
            urls.add(new File(entry).toURI().toURL());
        }
        try (URLClassLoader isolated = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader())) {
            return isolated.loadClass(scenario.getName()).getMethod("run").invoke(null);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
