/*
 * Identifies a metamodel by a lowercased id and an optional version string, and marks it default
 * when it has no version or its version equals the upper bound MetamodelMetadataServiceHelper
 * reports for the id. For default identifiers, equality and hashing use that upper bound instead
 * of the stored version, fetching it lazily and caching it. Ordering instead uses the raw stored
 * version through MetamodelIdentifierComparator.
 */
package vellavex.mmregistry;

import vellavex.log.Log;

/*
 * I am a unique identifier for a metamodel, i.e. metamodels can be identified
 * with their metamodel descriptor. The metamodel descriptor represents the
 * unique key by which the metamodel can be identified. Like my comparator
 * Metamodels that have null version aren't equal to any equal metamodel with
 * version specified.
 */
public class MetamodelIdentifier implements IMetamodelIdentifier {
	
	private String _id;
	private String _version;
	private boolean _default;
	/**
	 * Cache for getDefaultVersion; stays null until first needed, and always for non-default
	 * identifiers.
	 */
	private String _defaultVersion = null;
	private String _stringRepresentation;
    private String _transitionalVersion;
    private boolean _isStrict;

	
	/**
	 * Creates a legacy MetamodelIdentifier. Do not use for new code!
	 * 
	 * @param id {@link IMetamodelIdentifier#getId}
	 */
	public MetamodelIdentifier(String id) {
		String actualID = convertLegacyMetamodelName(id);
		if (actualID != null) {
			_id = actualID;
		} else {
			_id = id;
		}
		// The id-only form never stores a version, so it is always default and compares by the
		// helper's upper bound.
		_default = true;
	}
		
    public MetamodelIdentifier(String id, String version, String transitionalVersion,
            boolean isStrict) {
        // Delegating first makes id normalization and default detection happen before the
        // transitional version and strict flag are stored.
        this(id, version);
        this._transitionalVersion = transitionalVersion;
        this._isStrict = isStrict;
    }
	
	public MetamodelIdentifier(String id, String version) {
        _id = convertLegacyMetamodelName(id);
		_version = version;
		// A null version still yields a default identifier, so apart from the warning it behaves
		// like the id-only constructor.
		if (version == null) {
			_default = true;
			Log.warning("This constructor of MetamodelIdentifier should not be used with paramter version==null. Use MetamodelIdentifier(String id) if you have no version info!");
		} else if (version.equals(MetamodelMetadataServiceHelper
				.getDefaultMetadataServiceUpperBound(_id))) {
			_default = true;
		} else {
			_default = false;
		}
	}
	
	/**
	 * Lowercases the name and collapses it to the first matching prefix in the listed order, e.g.
	 * "MATLAB_R2" becomes "matlab" while "Foo" becomes "foo"; a null name throws
	 * NullPointerException.
	 */
	private String convertLegacyMetamodelName(String proposedName) {
		String metaModelName = proposedName.toLowerCase();
		
		if(metaModelName.startsWith("eea")) {
			metaModelName = "eea";
		} else if(metaModelName.startsWith("m2mrulemodel")) {
			metaModelName = "m2mrulemodel";
		} else if(metaModelName.startsWith("matlab")) {
			metaModelName = "matlab";
		} else if(metaModelName.startsWith("matast")) {
			metaModelName = "matast";
		} else if(metaModelName.startsWith("ascet")) {		
			metaModelName = "ascet";
		}	
		
		return metaModelName;
	}
	
	@Override
	public String getId() {
		return _id;
	}
	
	@Override
	public String getVersion() {
		return _version;
	}
	
	public int getVersionNumber() {
		return MetaModelUtil.convertVersionStringToVersionNumber(_version);
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		String version = "";

		result = prime * result + ((_id == null) ? 0 : _id.hashCode());
		
		// The resolved bound is used only when _version is null; a default identifier with an
		// explicit version was matched against that bound, so both paths hash the same string.
		if (_default) {
			version = getDefaultVersion();
		}
		result = prime
				* result
				+ ((_version == null) ? ((version == null) ? 0 : version.hashCode())
						: _version.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		
		MetamodelIdentifier other = (MetamodelIdentifier) obj;
		if (_id == null) {
			if (other._id != null)
				return false;
		} else if (!_id.equals(other._id))
			return false;
		
		// Default identifiers compare by the upper bound, so an id-only "eea" equals an "eea"
		// identifier built with the upper-bound version, though one stores a null version.
		String thisVersion = _default ? getDefaultVersion() : _version;
		String otherVersion = other._default ? other.getDefaultVersion() : other._version;
		
		if (thisVersion == null && otherVersion == null) {
			return true;
		} else if (thisVersion == null && otherVersion != null ||
				thisVersion != null && otherVersion == null) {
			return false;
		}
		if (thisVersion != null) {
			return thisVersion.equals(otherVersion);
		} else {
			return false;
		}
	}
	
	public boolean isDefault() {
		return _default;
	}

	@Override
	public int compareTo(IMetamodelIdentifier o) {
		// Ordering ignores default resolution and uses only the raw stored version.
		int compareTo = getId().compareTo(o.getId());
		if (compareTo == 0) {
			// Versions compare as strings, so "10.0" sorts before "9.0"; a null version sorts first.
			return new MetamodelIdentifierComparator().compare(this, o);
		} else {
			return compareTo;
		}
	}
	
	@Override
	public String toString() {
		// Built once and cached; every field it reads is set only in the constructors.
		if (_stringRepresentation == null) {
			StringBuilder stringBuilder = new StringBuilder();
			stringBuilder.append("MetamodelIdentifier [_default=");
			stringBuilder.append(_default);
			stringBuilder.append(", _id=");
			stringBuilder.append(_id);
			stringBuilder.append(", _version=");
			stringBuilder.append(_version);
	        stringBuilder.append(", _transitionalVersion=");
	        stringBuilder.append(_transitionalVersion);
	        stringBuilder.append("]");
			_stringRepresentation = stringBuilder.toString();
		}
		return _stringRepresentation;
	}
	
	private String getDefaultVersion() {
		if (_default) {
			// A null bound from the helper is not cached, so the lookup repeats on each call until
			// it returns non-null.
			if (_defaultVersion == null) {
				_defaultVersion = MetamodelMetadataServiceHelper
						.getDefaultMetadataServiceUpperBound(_id);
			}
			return _defaultVersion;
		} else {
			return null;
		}
	}

    public String getTransitionalVersion() {
        return _transitionalVersion;
    }

    public boolean isStrict() {
        return _isStrict;
    }
}
