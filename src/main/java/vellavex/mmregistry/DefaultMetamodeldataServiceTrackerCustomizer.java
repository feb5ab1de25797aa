package vellavex.mmregistry;

import vellavex.log.Log;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class DefaultMetamodeldataServiceTrackerCustomizer implements ServiceTrackerCustomizer<IMetamodelMetadata, IMetamodelMetadata> {

	private IMetamodelIdentifier _metamodelIdentifier;

	public DefaultMetamodeldataServiceTrackerCustomizer(IMetamodelIdentifier metamodelIdentifier) {
		_metamodelIdentifier = metamodelIdentifier;
	}

	@Override
	/**
	 * The act of 'adding' a Service corresponds to accepting an {@link IMetamodelMetadata} service whose
	 * reference matches the exact filter of this metamodel identifier or lies within its version range.
	 * 
	 */
	public IMetamodelMetadata addingService(ServiceReference<IMetamodelMetadata> reference) {
		// The registry bundle's context is used, so getService here and ungetService in
		// removedService count against that bundle, and each must balance the other.
		BundleContext bundleContext = MMRegistryActivator.getDefault().getBundle().getBundleContext();
		Filter filter;
		// false selects the exact filter rather than the version range; the range is checked
		// separately below.
		String exactFilter = MetamodelMetadataServiceHelper.getFilter(_metamodelIdentifier, false);
		try {
			filter = bundleContext.createFilter(exactFilter);
		} catch (InvalidSyntaxException e) {
			Log.logException("Failed to create filter", e);
			// A null return tells the tracker not to track this reference, so removedService is
			// never called for it.
			return null;
		}
		// The bundle activator will have exported a services having the
		// corresponding id and version attributes 
		if (filter.match(reference) || MetamodelMetadataServiceHelper.isValidServiceReferenceFromVersionRange(_metamodelIdentifier, reference)) {
			return bundleContext.getService(reference);
		}
		return null;
	}

	@Override
	public void modifiedService(ServiceReference<IMetamodelMetadata> reference, IMetamodelMetadata service) {
		// Do nothing
	}

	@Override
	public void removedService(ServiceReference<IMetamodelMetadata> reference, IMetamodelMetadata service) {
		// Called only for references that addingService accepted, releasing the one getService
		// call made there.
		MMRegistryActivator.getDefault().getBundle().getBundleContext().ungetService(reference);
	}	
}
