/*
 * Command-line entry point for a converter service process; it adds no behaviour and passes
 * constructor arguments and main's arguments straight to RemoteConverter.
 */
package com.lanrarix.document.converter;

import com.lanrarix.util.ssl.SSLSocketSettings;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

/**
 * This is what gets run from the command line to start a converter service
 * process.
 *
 */
public class RemoteConverterTerminus extends RemoteConverter {

	public RemoteConverterTerminus(String converterClass, File officeExecutable, int port, SSLSocketSettings sslSocketSettings) 
		throws IllegalArgumentException, SecurityException,
		ClassNotFoundException, InstantiationException, IllegalAccessException,
		InvocationTargetException, NoSuchMethodException, IOException {
		super(converterClass, officeExecutable, port, sslSocketSettings);
	}

	/**
	 * Static, so the version that runs is chosen by the class named at the call site, not by the
	 * runtime object.
	 */
	protected static String getClassName() {
		return RemoteConverterTerminus.class.getName();
	}

	public static void main(String[] args) throws ClassNotFoundException,
			IllegalArgumentException, SecurityException,
			InstantiationException, IllegalAccessException,
			InvocationTargetException, NoSuchMethodException, IOException {
				// Arguments are interpreted by RemoteConverter.main, and its exceptions propagate
				// out of this main.
				RemoteConverter.main(args);
	}
}
