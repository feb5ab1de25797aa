package vellavex.mmregistry;

/**
 * Implementations must define an ordering, so identifiers can be sorted and compared with each
 * other.
 */
public interface IMetamodelIdentifier extends Comparable<IMetamodelIdentifier> {

	public static final String METAMODEL_ID = "metamodelID";

	/**
	 * @return Get the metamodel's ID
	 */
	public String getId();

	/**
	 * @return Get the metamodel's version
	 */
	public String getVersion();

	/**
	 * @return Returns whether this metamodel should be used by default.
	 */
	public boolean isDefault();
}
