package vellavex.mmregistry;

public interface IMetamodelMetadata {

	/**
	 * Shared key strings; changing a value changes the key every lookup must use.
	 */
	public static final String METAMODEL = "metamodel"; 
	public static final String VERSION = "version"; 
	public static final String MIN_VERSION = "minVersion"; 
	public static final String MAX_VERSION = "maxVersion"; 
	
	/**
	 * @return The class path of this metamodel
	 */
	public String getClassPath();
}
