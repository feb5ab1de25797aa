package vellavex.mmregistry;

import vellavex.log.Log;
import vellavex.mmregistry.internal.VersionNumber;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

/**
 * Static lookups of IMetamodelMetadata services in the OSGi registry. Services are selected by
 * LDAP filters on the metamodel, version, versionRange and default registration properties.
 */
public class MetamodelMetadataServiceHelper {

	public static final String METAMODEL = "metamodel"; //$NON-NLS-1$

	public static final String VERSION = "version"; //$NON-NLS-1$

	public static final String VERSION_RANGE = "versionRange"; //$NON-NLS-1$

	public static final String NEWMMNAME = "newMMName"; //$NON-NLS-1$

	public static final String DEFAULT = "default"; //$NON-NLS-1$

	private IMetamodelMetadata retrieveMetamodelMetadataService(final BundleContext bundleContext,
			final String metamodelIdentifier) {

		return null;
	}

	public static String getFilter(final IMetamodelIdentifier metamodelIdentifier, final boolean searchVersionRange) {
		return getFilter(metamodelIdentifier, searchVersionRange, false);
	}

	/**
	 * Builds one of three filter shapes. With id "EEA" and a version, the exact branch gives
	 * "(&(metamodel=eea)(version=...))" with the version normalized through VersionNumber. Only
	 * that branch lowers the id; the other two pass it as given.
	 */
	private static String getFilter(final IMetamodelIdentifier metamodelIdentifier, final boolean searchVersionRange,
			final boolean searchOldMM) {
		String filter;
		String mmFilter = METAMODEL;
		// Swapping the key to "oldMetamodel" lets a service still be found by a former metamodel
		// name.
		if (searchOldMM) {
			mmFilter = "oldMetamodel"; //$NON-NLS-1$
		}
		// A non-empty version gives either an exact version match or, in range mode, any service
		// that has a versionRange property. Range mode does not check the range itself; callers
		// must test each hit with isValidServiceReferenceFromVersionRange.
		if (metamodelIdentifier.getVersion() != null && metamodelIdentifier.getVersion().length() > 0
				&& !searchVersionRange) {
			final VersionNumber versionNumber = VersionNumber.parse(metamodelIdentifier.getVersion()).pad(3);
			filter = MessageFormat
					.format("(&(" + mmFilter + "={0})(" + VERSION + "={1}))", metamodelIdentifier.getId().toLowerCase(), //$NON-NLS-1$ //$NON-NLS-2$
							versionNumber);
		} else if (metamodelIdentifier.getVersion() != null
				&& metamodelIdentifier.getVersion().length() > 0 && searchVersionRange) {
			filter = MessageFormat.format("(&(" + mmFilter + "={0})" + "(" + VERSION_RANGE + "=*))", //$NON-NLS-1$ //$NON-NLS-2$
					metamodelIdentifier.getId());
		} else {
			filter = MessageFormat.format("(&(" + mmFilter + "={0})" + "(" + DEFAULT + "=true))", //$NON-NLS-1$ //$NON-NLS-2$
					metamodelIdentifier.getId());
		}
		return filter;
	}

	/**
	 *
	 * Retrieve the {@link IMetamodelMetadata} service, considering the exact
	 * version, a registered version range or an old metamodel name of the given
	 * identifier. If no such service is registered, <code>null</code> is returned.
	 * If more than one service is registered (with the same ranking), the first
	 * found is returned and a warning is logged.
	 *
	 * @param bundleContext       bundle context
	 * @param metamodelIdentifier version of model
	 * @return service instance or <code>null</code>
	 */
	public static IMetamodelMetadata retrieveMetamodelMetadataService(final BundleContext bundleContext,
			final IMetamodelIdentifier metamodelIdentifier) {
		// Each successful call raises the bundle's use count on the service and should be balanced
		// by releaseMetamodelMetadataService.
		final ServiceReference<IMetamodelMetadata> serviceReference = getServiceReference(bundleContext,
				metamodelIdentifier);
		if (serviceReference != null) {
			return bundleContext.getService(serviceReference);
		}
		return null;
	}

	/**
	 *
	 * Retrieve the {@link IMetamodelMetadata} service for default service. If no
	 * such service is registered, <code>null</code> is returned. If more than one
	 * service is registered (with the same ranking), the first found is returned.
	 *
	 * @param bundleContext the {@link BundleContext}
	 * @return service instance or <code>null</code>
	 */
	@Deprecated // Don't use the eea metamodel metadata service.
	public static IMetamodelMetadata retrieveEEAMetamodelMetadataService(final BundleContext bundleContext) {
		// No version is given, so this resolves to the "eea" service flagged default=true.
		final ServiceReference<IMetamodelMetadata> serviceReference = getServiceReference(bundleContext,
				new MetamodelIdentifier("eea")); //$NON-NLS-1$
		if (serviceReference != null) {
			return bundleContext.getService(serviceReference);
		}
		return null;
	}

	/**
	 * Lookup order is exact version, then registered ranges, then the old metamodel name. Without
	 * a version, all three queries use default=true and differ only in the key.
	 */
	public static ServiceReference<IMetamodelMetadata> getServiceReference(final BundleContext bundleContext,
			final IMetamodelIdentifier metamodelIdentifier) {
		String filter = getFilter(metamodelIdentifier, false);
		try {
			Collection<ServiceReference<IMetamodelMetadata>> serviceReferences = bundleContext
					.getServiceReferences(IMetamodelMetadata.class, filter);
			if ((serviceReferences == null) || (serviceReferences.size() == 0)) {
				filter = getFilter(metamodelIdentifier, true);
				serviceReferences = bundleContext.getServiceReferences(IMetamodelMetadata.class, filter);
				// Once any range-registered service exists, the old-name lookup is skipped, even
				// if no range covers the version.
				if (serviceReferences != null && serviceReferences.size() > 0) {
					for (final ServiceReference<IMetamodelMetadata> serviceReference : serviceReferences) {
						if (isValidServiceReferenceFromVersionRange(metamodelIdentifier, serviceReference)) {
							return serviceReference;
						}
					}
					Log.printInfoText("No such model registered : {0}", metamodelIdentifier); //$NON-NLS-1$
					return null;
				}
				filter = getFilter(metamodelIdentifier, true, true);
				serviceReferences = bundleContext.getServiceReferences(IMetamodelMetadata.class, filter);
				// An old-name match counts only if it is unique and, with a version, its range holds
				// that version; two or more hits are treated as not found.
				if (serviceReferences != null && serviceReferences.size() == 1
						&& (metamodelIdentifier.getVersion() == null || metamodelIdentifier.getVersion().length() == 0
								|| isValidServiceReferenceFromVersionRange(metamodelIdentifier,
										serviceReferences.iterator().next()))) {
					return serviceReferences.iterator().next();
				} else {
					Log.printInfoText("No such model registered : {0}", metamodelIdentifier); //$NON-NLS-1$
					return null;
				}

			}
			// Only rankings that follow each other in iteration order are compared. Null rankings
			// are skipped. Rankings 5, null, 5 trigger the warning; 5, 3, 5 do not. Either way the
			// first reference is returned.
			if (serviceReferences.size() > 1) {
				boolean sameRankingFound = false;
				Integer lastRanking = null;
				for (final ServiceReference<IMetamodelMetadata> serviceReference : serviceReferences) {
					final Integer ranking = (Integer) serviceReference.getProperty(Constants.SERVICE_RANKING);
					if (ranking != null) {
						if (ranking.equals(lastRanking)) {
							sameRankingFound = true;
						}
						lastRanking = ranking;
					}
				}
				if (lastRanking == null || sameRankingFound) {
					Log.warning(
							"More than one service registered for the filter criteria. Picking first available model {0}", //$NON-NLS-1$
							metamodelIdentifier);
				}
			}
			return serviceReferences.iterator().next();
		} catch (final InvalidSyntaxException e) {
			Log.errorMessage("Not a osgi LDAP syntax filter : {0}", filter); //$NON-NLS-1$
			return null;
		}

	}

	/**
	 * Methods to get the version range of a metamodel from the registration
	 * properties of its version service on the OSGi registry and to check if the
	 * target model belongs to this range.
	 *
	 * @param metamodelIdentifier the metamodel to check
	 * @param serviceReference    the service declaring the version range
	 * @return whether the metamodel version lies within the service's range
	 */
	public static boolean isValidServiceReferenceFromVersionRange(final IMetamodelIdentifier metamodelIdentifier,
			final ServiceReference<IMetamodelMetadata> serviceReference) {
		// The property must be a String holding both bounds separated by ':', e.g. "1.0.0:2.5.0".
		// Any other type logs an error and gives false.
		final Object property = serviceReference.getProperty(VERSION_RANGE);
		if (property instanceof String) {
			final String versionRange = (String) property;
			final String[] versions = versionRange.split(":"); //$NON-NLS-1$
			return isVersionInRange(versions[0], versions[1], metamodelIdentifier.getVersion());
		} else {
			Log.errorMessage("Version range in service is not a String : {0}", //$NON-NLS-1$
					metamodelIdentifier);
		}

		return false;
	}

	/**
	 * Unlike getMetadataServiceUpperBound, this does not guard against a missing activator.
	 */
	public static Bundle getContributingBundle(final IMetamodelIdentifier metamodelIdentifier) {
		final ServiceReference<IMetamodelMetadata> serviceReference = getServiceReference(
				MMRegistryActivator.getDefault().getBundle().getBundleContext(), metamodelIdentifier);
		if (serviceReference != null) {
			return serviceReference.getBundle();
		}
		return null;
	}

	/**
	 * Checks if a metamodels version belongs to a version range
	 * 
	 * @param lowerBound   The minimum version of the range
	 * @param upperBound   The maximum version of the range
	 * @param queryVersion The version of the metamodel to test.
	 * @return whether the given queryVersion lies in the given version range
	 */
	public static boolean isVersionInRange(final String lowerBound, final String upperBound,
			final String queryVersion) {

		final VersionNumber lowerBoundVersion = VersionNumber.parse(lowerBound);
		final VersionNumber upperBoundVersion = VersionNumber.parse(upperBound);
		final VersionNumber required = VersionNumber.parse(queryVersion);
		return VersionNumber.isInRange(lowerBoundVersion, required, upperBoundVersion);
	}

	/**
	 * should be used after retrieving the metamodel for each registered metamodels
	 *
	 * @param bundleContext       bundle context
	 * @param metamodelIdentifier metamodel identifier
	 */
	public static void releaseMetamodelMetadataService(final BundleContext bundleContext,
			final IMetamodelIdentifier metamodelIdentifier) {
		// The reference is resolved again here. This only balances the earlier getService if the
		// registry still yields the same reference.
		final ServiceReference<IMetamodelMetadata> serviceReference = getServiceReference(bundleContext,
				metamodelIdentifier);
		if (serviceReference != null) {
			bundleContext.ungetService(serviceReference);
		}
	}

	private static Collection<ServiceReference<IMetamodelMetadata>> getAllMetamodelMetadataServices(
			final BundleContext bundleContext) {
		// Matches every service that has any metamodel property.
		final String filter = "(" + METAMODEL + "=*)"; //$NON-NLS-1$ //$NON-NLS-2$
		return getRegisteredMetamodelMetadataForFilter(bundleContext, filter);
	}

	/**
	 * get versions for metamodels
	 *
	 * @param bundleContext       bundle context
	 * @param metamodelIdentifier metamodel type, e.g. 'eea'
	 * @return all available metamodels
	 */
	public static Set<String> getAvailableMetamodelVersions(final BundleContext bundleContext,
			final String metamodelIdentifier) {

		// The id is inserted as given, without lowering.
		final String filter = "(" + METAMODEL + "=" + metamodelIdentifier + ")"; //$NON-NLS-1$ //$NON-NLS-2$
		final Collection<ServiceReference<IMetamodelMetadata>> serviceReferences = getRegisteredMetamodelMetadataForFilter(
				bundleContext, filter);

		// Services that have only a range contribute their upper bound, so "1.0:2.3" yields "2.3".
		// Services with neither property contribute null, which the resulting set keeps.
		return serviceReferences.stream().map(reference -> {
			String version = (String) reference.getProperty(VERSION);
			if (version == null) {
				final String versionRange = (String) reference.getProperty(VERSION_RANGE);
				if (versionRange != null) {
					final String[] versions = versionRange.split(":"); //$NON-NLS-1$
					version = versions[versions.length - 1];
				}
			}
			return version;
		}).collect(Collectors.toSet());

	}

	/**
	 *
	 * Get version services from OSGi registry for a given OSGi filter.
	 *
	 * @param bundleContext bundle context
	 * @param filter        OSGi filter
	 * @return the matching service references, empty if the filter is invalid
	 */
	private static Collection<ServiceReference<IMetamodelMetadata>> getRegisteredMetamodelMetadataForFilter(
			final BundleContext bundleContext, final String filter) {

		Collection<ServiceReference<IMetamodelMetadata>> references;
		try {
			// An empty result is logged as an error but still returned.
			references = bundleContext.getServiceReferences(IMetamodelMetadata.class, filter);
			if (references.isEmpty()) {
				Log.errorMessage("No metamodel registered for filter {0}", filter); //$NON-NLS-1$
			}
			return references;
		} catch (final InvalidSyntaxException e) {
			Log.errorMessage("Not a osgi LDAP syntax filter : {0}", filter); //$NON-NLS-1$
		}
		return Collections.emptyList();
	}

	public static Set<IMetamodelIdentifier> getAllMetamodelIds(final BundleContext bundleContext) {
		final Set<IMetamodelIdentifier> identifiers = new HashSet<>();
		final Collection<ServiceReference<IMetamodelMetadata>> allMetamodelMetadataServices = getAllMetamodelMetadataServices(
				bundleContext);
		// Collected in a HashSet, so duplicates collapse according to MetamodelIdentifier
		// equality.
		for (final ServiceReference<?> serviceReference : allMetamodelMetadataServices) {
			final Object property = serviceReference.getProperty(METAMODEL);
			if (property instanceof String) {
				identifiers.add(new MetamodelIdentifier((String) property));
			}
		}
		return identifiers;

	}

	public static Collection<MMBundleInfo> getAllMetamodelIdentifiers(final BundleContext bundleContext) {
		final Set<MMBundleInfo> identifiers = new HashSet<>();
		final Collection<ServiceReference<IMetamodelMetadata>> allMetamodelMetadataServices = getAllMetamodelMetadataServices(
				bundleContext);
		for (final ServiceReference<?> serviceReference : allMetamodelMetadataServices) {
			final Object property = serviceReference.getProperty(METAMODEL);
			if (property instanceof String) {
				final String id = (String) property;
				String version = (String) serviceReference.getProperty(VERSION);
				// No null check here: every service with a metamodel property must carry either
				// version or versionRange.
				if (version == null) {
					final String versionRange = (String) serviceReference.getProperty(VERSION_RANGE);
					final String[] versions = versionRange.split(":"); //$NON-NLS-1$
					version = versions[versions.length - 1];
				}
				final Bundle bundle = serviceReference.getBundle();
				identifiers.add(MMBundleInfo.create(new MetamodelIdentifier(id, version), bundle));
			}

		}
		return identifiers;

	}

	/**
	 * Get the metadata service's bounds as defined in the version range or else set
	 * to the declared version number.
	 *
	 * @param serviceReference the metadata service, may be <code>null</code>
	 * @return lower and upper bound, or an empty list
	 */
	private static List<String> getMetadataServiceBounds(final ServiceReference<?> serviceReference) {
		final List<String> strings = new ArrayList<>();
		if (serviceReference != null) {
			Object property = serviceReference.getProperty(VERSION_RANGE);
			if (property == null) {
				property = serviceReference.getProperty(VERSION);
				if (property instanceof String) {
					strings.add((String) property);
					strings.add((String) property);
					return strings;
				}
			}
			// A versionRange that is not a String does not fall back to version; it yields an
			// empty list.
			if (property instanceof String) {
				final String[] bounds = ((String) property).split(":"); //$NON-NLS-1$
				strings.add(bounds[0]);
				strings.add(bounds[1]);
			}

		}
		return strings;
	}

	public static String getMetadataServiceUpperBound(final IMetamodelIdentifier metamodelIdentifier) {

		// Without an activator the code is running outside the OSGi runtime, and null is returned.
		if (MMRegistryActivator.getDefault() == null) {
			Log.trace("Using MetModelMetadataService in JUnit-Test"); //$NON-NLS-1$
			return null;
		}
		final BundleContext bundleContext = MMRegistryActivator.getDefault().getBundle().getBundleContext();
		final ServiceReference<IMetamodelMetadata> serviceReference = MetamodelMetadataServiceHelper
				.getServiceReference(bundleContext, metamodelIdentifier);
		final List<String> metadataServiceBounds = MetamodelMetadataServiceHelper
				.getMetadataServiceBounds(serviceReference);
		if ((metadataServiceBounds == null) || metadataServiceBounds.isEmpty()) {
			return null;
		}
		// Index 1 is always the upper bound; a single version fills both slots.
		return metadataServiceBounds.get(1);
	}

	/**
	 * Get the metamodel service's bounds as defined in the version range or else
	 * set to the declared version number.
	 *
	 * @param metamodelIdentifier the metamodel identifier
	 * @return lower and upper bound, or an empty list
	 */
	public static List<String> getMetadataServiceBounds(final IMetamodelIdentifier metamodelIdentifier) {
		// No activator guard here, unlike the upper-bound methods.
		final BundleContext bundleContext = MMRegistryActivator.getDefault().getBundle().getBundleContext();
		final ServiceReference<IMetamodelMetadata> serviceReference = MetamodelMetadataServiceHelper
				.getServiceReference(bundleContext, metamodelIdentifier);

		return getMetadataServiceBounds(serviceReference);
	}

	/**
	 * Get the default metamodel service's upper bounds. Returns the last version
	 * number of the range.
	 * 
	 * @param metamodelID the metamodel identifier. e.g. "eea"
	 * @return the upper bound, or <code>null</code> if none is found
	 */
	public static String getDefaultMetadataServiceUpperBound(final String metamodelID) {

		if (MMRegistryActivator.getDefault() == null) {
			Log.trace("Running MetamodelMetaDataServiceHelper in JUnit-Test"); //$NON-NLS-1$
			return null;
		}
		final BundleContext bundleContext = MMRegistryActivator.getDefault().getBundle().getBundleContext();
		// The identifier has no version, so this reads the bounds of the default=true service.
		final IMetamodelIdentifier metamodelIdentifier = new MetamodelIdentifier(metamodelID);
		final ServiceReference<IMetamodelMetadata> serviceReference = MetamodelMetadataServiceHelper
				.getServiceReference(bundleContext, metamodelIdentifier);
		final List<String> metadataServiceBounds = MetamodelMetadataServiceHelper
				.getMetadataServiceBounds(serviceReference);
		// The list has either 0 or 2 entries, so this check only fails when no bounds were found.
		if (metadataServiceBounds.size() > 1) {
			return metadataServiceBounds.get(1);
		} else {
			Log.warning("metadataServiceBounds too small: {0}", Integer.toString(metadataServiceBounds.size())); //$NON-NLS-1$
			return null;
		}
	}

	public static boolean isMetamodelPresent(final String metamodelId) {
		if (metamodelId == null) {
			return false;
		}
		final BundleContext bundleContext = MMRegistryActivator.getDefault().getBundle().getBundleContext();
		final Collection<ServiceReference<IMetamodelMetadata>> allMetamodelMetadataServices = getAllMetamodelMetadataServices(
				bundleContext);
		// Only the input is lowered; the registered value goes through
		// MetamodelIdentifier.getId(), so matching depends on that id's casing.
		final String loweredMetaModelId = metamodelId.toLowerCase();
		for (final ServiceReference<?> serviceReference : allMetamodelMetadataServices) {
			final Object property = serviceReference.getProperty(METAMODEL);
			if (property instanceof String && (new MetamodelIdentifier((String) property))
					.getId().equals(loweredMetaModelId)) {
				return true;
			}
		}
		return false;
	}

	/**
	 *
	 * Helper method to find the latest metamodel version registered for a
	 * metamodel type.
	 *
	 * @param bundleContext bundle context
	 * @param metaModelType the metamodel type
	 * @return the highest model version or else null
	 */

	public static String findLatestMetamodelVersion(final BundleContext bundleContext, final String metaModelType) {

		final Set<String> modelVersion = getAvailableMetamodelVersions(bundleContext, metaModelType);
		// Compared numerically by component, so "10.0" beats "9.5"; a null entry in the set sorts
		// lowest.
		final Optional<String> max = modelVersion.stream().max(new ModelVersionComparator());

		if (max.isPresent()) {
			return max.get();
		}

		Log.warning("Can not get latest metamodel version of bundle {0} for metaModelType {1}", bundleContext, //$NON-NLS-1$
				metaModelType);
		return null;
	}
}
