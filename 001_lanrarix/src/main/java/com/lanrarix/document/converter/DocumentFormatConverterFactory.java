/*
 * Builds DocumentFormatConverter instances by reflection from a class name, choosing which class
 * loader loads the class. Both getConverter overloads go through loadClass, which brings in the
 * OpenOffice jars only for the executable-based overload. Whether those jars get their own loader
 * or are added to the current one is decided once, when USE_CUSTOM_LOADER is computed at class
 * initialisation.
 */
package com.lanrarix.document.converter;

import com.lanrarix.util.ClassLoaderUtilities;
import com.lanrarix.util.DMProperties;
import com.lanrarix.util.PlatformUtilities;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;
import com.lanrarix.util.ssl.SSLClientSocketSettings;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Creates converters, loading the converter classes with a suitable class loader.
 */
public class DocumentFormatConverterFactory {

	public final static String 				USE_CUSTOM_LOADER_PROPERTY = "lanrarix.openoffice.useCustomLoader";

	private static final Logger log = LogManager.getLogger(DocumentFormatConverterFactory.class);

	public static final boolean	USE_CUSTOM_LOADER;

	static {
		// Evaluated once when the class is initialised, so changing the property later has no
		// effect on loadClass.
		USE_CUSTOM_LOADER = useCustomLoader();
	}

	@SuppressWarnings("unchecked")
	public static DocumentFormatConverter getConverter(String converterClass, File officeExecutable, Boolean firstConverterLaunched)
			throws IOException, ClassNotFoundException,
			IllegalArgumentException, SecurityException,
			InstantiationException, IllegalAccessException,
			InvocationTargetException, NoSuchMethodException {
		// The loaded class must have a public (File, Boolean) constructor, otherwise
		// getConstructor throws NoSuchMethodException.
		Class converterImpl = loadClass(converterClass, true);
		DocumentFormatConverter converter = (DocumentFormatConverter) converterImpl.getConstructor
			(new Class[] {File.class, Boolean.class})
			.newInstance( new Object[] { officeExecutable, firstConverterLaunched });
		return converter;
	}

	@SuppressWarnings("unchecked")
	public static DocumentFormatConverter getConverter(String converterClass, String host, Integer port, SSLClientSocketSettings sslSettings)
			throws IOException, ClassNotFoundException,
			IllegalArgumentException, SecurityException,
			InstantiationException, IllegalAccessException,
			InvocationTargetException, NoSuchMethodException {
		Class converterImpl = loadClass(converterClass, false);
		// The constructor takes a primitive int, so reflection unboxes the Integer port; a null
		// port makes newInstance throw IllegalArgumentException.
		DocumentFormatConverter converter = (DocumentFormatConverter) converterImpl.getConstructor
			(new Class[] {String.class, Integer.TYPE, SSLClientSocketSettings.class})
			.newInstance( new Object[] { host, port, sslSettings });
		return converter;
	}

	/**
	 * requiresOO is true only for the executable-based overload, so socket-based converters are
	 * loaded by this class's own loader without the OpenOffice jars.
	 */
	private static Class loadClass(String converterClass, boolean requiresOO)
			throws ClassNotFoundException, IOException {
		ClassLoader loader = DocumentFormatConverterFactory.class.getClassLoader();;
		if (requiresOO) {
			if (USE_CUSTOM_LOADER ) {
				loader = ClassLoaderUtilities.getOpenOfficeJarsClassLoader(loader);
			} else {
				ClassLoaderUtilities.addOpenOfficeJars();
			}
		}
		// initialize is true, so the converter's static initialisers run here, under whichever
		// loader was picked.
		Class impl = Class.forName(converterClass, true, loader );
		if (log.isDebugEnabled()) {
			log.debug("Converter class is loaded by : " + impl.getClassLoader());
		}
		return impl;
	}

	//instances of MyUCL can be queried to find out if the class has been loaded.
	static public class MyUCL extends URLClassLoader {
		public MyUCL(URL[] urls, ClassLoader parent) {
			super(urls, parent);
		}
		/**
		 * Reports only a class this loader is already recorded as having loaded; it never triggers
		 * loading.
		 */
		public boolean isClassLoaded(String name) {
			return super.findLoadedClass(name) != null;
		}
	}

	public static boolean useCustomLoader() {

		String clSetting = DMProperties.getString(USE_CUSTOM_LOADER_PROPERTY, "true");
		boolean clBoolean;
		// "java9on" ties the choice to the JVM: the custom loader is used on Java 9 and later, and
		// also when the version cannot be read.
		if ("java9on".equals(clSetting)) {
			Boolean isJava9Min = PlatformUtilities.isJVMAtLeastVersion9();
			if (isJava9Min == null) {
				log.warn("unable to determine java major version from ["+System.getProperty("java.version")+"].  Assuming 9+");
				clBoolean = true;
			} else {
				clBoolean = isJava9Min;
			}
		} else {
			// Any other value goes through Boolean.valueOf, so only "true" in any letter case
			// enables the loader; "yes" or "1" give false.
			clBoolean = Boolean.valueOf(clSetting);
		}
		return clBoolean;
	}

}
