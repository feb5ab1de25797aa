package vellavex.mmregistry;

import org.osgi.framework.Version;

public class MetaModelUtil {
	public static final String LEADING_META_MODEL_IDENTIFIER = "M";
	public static String removeLeadingMetaModelIdentifierCharacter(String name) {
		String retVal = name;
		if (retVal != null && retVal.startsWith(LEADING_META_MODEL_IDENTIFIER)) {
			// The match is case-sensitive and removes only the leading "M", e.g. "MFoo" -> "Foo".
			retVal = retVal.replaceFirst(LEADING_META_MODEL_IDENTIFIER, "");
		}
		return retVal;
	}
	
	/**
	 * Converts a version string such as 1.0.0 into to a big integer such as 1000000.
	 * 
	 * @param versionString A version string consisting of 3 nummerical parts such as 1.2.4
	 * @return A big integer like 1002004, which is essentially 1*1000000+2*1000+4= 1002004   
	 */
	public static int convertVersionStringToVersionNumber(String versionString) {
		Version version = Version.parseVersion(versionString);
		// Minor and micro each get three decimal places, so the result is unique only when both
		// are below 1000, e.g. 1.2.4 -> 1002004. A string that is not a valid version throws
		// IllegalArgumentException.
		return (version.getMajor()*1000*1000)+(version.getMinor()*1000)+version.getMicro();
	}
	
	/**
	 * Removes the third version part of a given version and returns a version in the form of
	 * getMajor().getMinor(). Examples:
	 * <p>
	 * 2.3.1.abc -> 2.3
	 * <p>
	 * 12.1.321 -> 12.1
	 * <p>
	 * 2.2. -> 2.2
	 * 
	 * @param versionString A version of the form 2.4.6.abc
	 * @return The first two version parts of a given version String.
	 */
	public static String reduceToMajorMinor(String versionString) {
		int firstDotIndex = versionString.indexOf('.');
		if (firstDotIndex != -1) {
			int secondDotIndex = versionString.indexOf('.', firstDotIndex+1);
			// Without a second dot the input is returned unchanged, e.g. "2.3" -> "2.3".
			if (secondDotIndex != -1) {
				return versionString.substring(0, secondDotIndex);
			} else {
				return versionString;
			}
		} else {
			return versionString;
		}
	}
}
