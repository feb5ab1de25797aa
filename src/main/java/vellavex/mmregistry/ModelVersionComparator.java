/*
 * Orders dotted version strings numerically, part by part, with null ranking below any string; the
 * other file uses it to pick the highest registered version, e.g. "1.10" beats "1.9".
 */
package vellavex.mmregistry;

import vellavex.log.Log;

import java.io.Serializable;
import java.util.Comparator;

public class ModelVersionComparator implements Comparator<String>, Serializable {

	/** for Serializable classes */
	private static final long serialVersionUID = 946218094711036117L;

	@Override
	public int compare(final String version1, final String version2) {
		if (version1 == null && version2 == null) {
			return 0;
		} else if (version1 == null && version2 != null) {
			return -1;
		} else if (version1 != null && version2 == null) {
			return 1;
		}
		// The dot is escaped because split takes a regular expression.
		final String[] versionParts1 = version1.split("\\."); //$NON-NLS-1$
		final String[] versionParts2 = version2.split("\\."); //$NON-NLS-1$
		final int highestLength = versionParts1.length > versionParts2.length ? versionParts1.length
				: versionParts2.length;
		// Loops over the longer array, so "1.2" against "1.2.0" pads the third part to "0" and
		// returns 0.
		for (int i = 0; i < highestLength; i++) {
			// missing parts count as 0
			final String part1 = versionParts1.length > i ? versionParts1[i] : "0"; //$NON-NLS-1$
			final String part2 = versionParts2.length > i ? versionParts2[i] : "0"; //$NON-NLS-1$
			try {
				final Integer partI1 = Integer.parseInt(part1);
				final Integer partI2 = Integer.parseInt(part2);
				final int compareTo = partI1.compareTo(partI2);
				if (compareTo == 0) {
					continue;
				}
				return compareTo;
			} catch (final NumberFormatException e) {
				Log.errorMessage("Specified version is not a Integer : {0} , {1} ", part1, //$NON-NLS-1$
						part2);
				// A non-numeric part ends the comparison as equal, so "1.a.3" against "1.b.4"
				// gives 0 without comparing later parts.
				return 0;
			}
		}

		return 0;
	}

}
