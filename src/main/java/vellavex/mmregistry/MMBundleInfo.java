/*
 * Pairs a bundle with a metamodel identifier as an immutable value made through create. Equality
 * and hashing use the bundle plus the identifier's id and raw version string, rather than
 * delegating to the identifier's own equals.
 */
package vellavex.mmregistry;

import org.osgi.framework.Bundle;

public class MMBundleInfo {
	
	private final Bundle _bundle;
	private final IMetamodelIdentifier _mmIdentifier;
    public static MMBundleInfo create(IMetamodelIdentifier mmIdentifier, Bundle bundle) {
        return new MMBundleInfo(mmIdentifier, bundle);
    }
	
	private MMBundleInfo(IMetamodelIdentifier mmIdentifier, Bundle bundle) {
		_mmIdentifier = mmIdentifier;
		_bundle = bundle;
	}
	
    public Bundle getBundle() {
        return _bundle;
    }

    public IMetamodelIdentifier getMetamodelIdentifier() {
        return _mmIdentifier;
    }
	
	@Override
	public boolean equals(Object obj) {
		// instanceof is also false for null, so equals(null) returns false before any field is
		// read.
		if (!(obj instanceof MMBundleInfo)) {
			return false;
		}
		MMBundleInfo other = (MMBundleInfo) obj;
		IMetamodelIdentifier otherMMIdentifier = other._mmIdentifier;
		String version = _mmIdentifier.getVersion(); 
		String otherVersion = otherMMIdentifier.getVersion();
		// Null versions match only each other, so a null version against "1.0" is unequal.
		boolean versionSame = version != null ? version.equals(otherVersion) : otherVersion == null; 
		if (_bundle.equals(other._bundle) && 
				otherMMIdentifier.getId().equals(_mmIdentifier.getId()) &&
				versionSame) {
				return true;
		}
		return false;
	}
	
	@Override
	public int hashCode() {
		// Seeds with the bundle hash, then folds in id and version by 31 each, a null version
		// counting as 0, covering the same three fields equals checks.
		int result = _bundle.hashCode();
		int prime = 31;
		int hashCodeVersion = _mmIdentifier.getVersion() == null ? 0 : _mmIdentifier.getVersion().hashCode(); 
		result = prime * result + _mmIdentifier.getId().hashCode();
		result = prime * result + hashCodeVersion;
		return result;
	}
	
	@Override
	public String toString() {
		return String.format("%s (%s)", _bundle, _mmIdentifier);
	}
}
