package vellavex.mmregistry;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Orders identifiers by id, then by version string, with a null version sorting before any
 * non-null one.
 */
public class MetamodelIdentifierComparator implements Comparator<IMetamodelIdentifier>, Serializable {

	private static final long serialVersionUID = -960996584894617641L;

	@Override
	public int compare(IMetamodelIdentifier o1, IMetamodelIdentifier o2) {
		int compareTo = o1.getId().compareTo(o2.getId());
		if (compareTo == 0) {
			// Versions compare lexicographically, so "1.10" sorts before "1.9".
			if (o1.getVersion() != null && o2.getVersion() != null) {
				return o1.getVersion().compareTo(o2.getVersion());
			} else if (o1.getVersion() == null && o2.getVersion() != null) {
				return -1;
			} else if (o1.getVersion() != null && o2.getVersion() == null) {
				return 1;
			} else {
				// both versions null
				return 0;
			}
		} else {
			return compareTo;
		}
	}
}
