/*
 * Starts the shared Felix host, registers three metamodel services with their service properties,
 * then looks up five identifiers through the helper and prints each class path or null, and
 * finally prints the versions known for eea and the latest of them. The finally block stops the
 * framework even when a lookup throws.
 */
package vellavex.mmregistry;

import org.osgi.framework.BundleContext;

/**
 * Does the callers' part: registers metamodel services as a metamodel bundle does, then looks
 * some identifiers up as a tool does.
 */
public class MMRegistryExample {

	public static void main(final String[] args) throws Exception {
		final BundleContext context = FelixHost.start();
		try {
			FelixHost.register("eea-1.jar", "metamodel", "eea", "version", "1.0.0");
			FelixHost.register("eea-2.jar", "metamodel", "eea", "versionRange", "2.0.0:2.9.0", "default", "true",
					"minVersion", "2.0.0", "maxVersion", "2.9.0");
			FelixHost.register("matlab-7.jar", "metamodel", "matlab", "version", "7.0.0", "default", "true");
			// The last identifier, eea 3.0, lies outside both eea services, so its line prints
			// null.
			for (final MetamodelIdentifier identifier : new MetamodelIdentifier[] { new MetamodelIdentifier("EEA", "1.0"),
					new MetamodelIdentifier("eea", "2.4.1"), new MetamodelIdentifier("eea"),
					new MetamodelIdentifier("matlab"), new MetamodelIdentifier("eea", "3.0") }) {
				final IMetamodelMetadata metadata = MetamodelMetadataServiceHelper.retrieveMetamodelMetadataService(context,
						identifier);
				System.out.println(identifier.getId() + " " + identifier.getVersion() + " -> "
						+ (metadata == null ? null : metadata.getClassPath()));
				// Each retrieval is paired with a release so that the service's list of using
				// bundles empties again, as the test of this lookup checks.
				MetamodelMetadataServiceHelper.releaseMetamodelMetadataService(context, identifier);
			}
			System.out.println("eea versions " + MetamodelMetadataServiceHelper.getAvailableMetamodelVersions(context, "eea")
					+ ", latest " + MetamodelMetadataServiceHelper.findLatestMetamodelVersion(context, "eea"));
		} finally {
			FelixHost.stop();
		}
	}
}
