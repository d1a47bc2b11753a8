package com.lanrarix.util;

public class PlatformUtilities {
	
	public static boolean isWindows() {
		return System.getProperty("os.name").toLowerCase().startsWith(
				"windows");
	}

	public static boolean isMac() {
		return System.getProperty("os.name").toLowerCase().startsWith(
				"mac");
	}

	public static String getExeName(String name) {
		if (isWindows() && !name.toLowerCase().endsWith(".exe")) {
			return new StringBuffer().append(name).append(
					".exe").toString();
		}
		else {
			return name;
		}
	}

	public static boolean isJVM64Bit() {
		return System.getProperty("sun.arch.data.model").equals("64");
	}

	public static Integer getJVMMajorVerNumber() {
		String fullVersion = System.getProperty("java.version");

		// chop up the version string to find the major version

		Integer majorVersion;
		if (fullVersion.startsWith("1.")) {
		    // handle the Java 8 and earlier version string, which takes this form:
		    // 1.7.0_71-b14
		    
		    String vstr = fullVersion.substring(2); //  7.0_71-b14
		    vstr = vstr.replaceAll("\\..*$",""); //  7
		    try {
		        majorVersion = Integer.valueOf(vstr);
		    }
		    catch (NumberFormatException e) {
		    	majorVersion = null;
		    }
		}
		else {
		    // handle the Java 9 and later version string, which takes this form:
		    // 9.0.1 or 9.0.1_2 etc, or a release number alone such as 17
		    if (fullVersion.indexOf(".")<fullVersion.length()-1) {
		        String vstr = fullVersion; //  9.0.1  17
		        vstr = vstr.replaceAll("\\..*$",""); //  9
		        try {
		            majorVersion = Integer.valueOf(vstr);
		        }
		        catch (NumberFormatException e) {
		        	majorVersion = null;
		        }
		    }
		    else {
		    	majorVersion = null;
		    }
		}
		return majorVersion;
	}
	public static Boolean isJVMAtLeastVersion8() {
		Boolean is = null;
		Integer mv = getJVMMajorVerNumber();
		if (mv!=null) {
			is = mv.intValue()>=8;
		}
		return is;
	}

	public static Boolean isJVMAtLeastVersion9() {
		Boolean is = null;
		Integer mv = getJVMMajorVerNumber();
		if (mv!=null) {
			is = mv.intValue()>=9;
		}
		return is;
	}

}
