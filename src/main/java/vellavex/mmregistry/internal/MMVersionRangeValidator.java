/*
 * Rejects metamodel metadata services whose declared version range is inverted or collides with
 * another range for the same metamodel. The component runtime calls the bind method for each
 * matching service: it first checks that min is not above max, then compares the new range with
 * every accepted reference of the same metamodel, and only then records it in the shared set.
 * Unbind removes a reference, so its range no longer blocks later ones. Both methods are
 * synchronized, so the checks and the add happen as one step against the set.
 */
package vellavex.mmregistry.internal;

import vellavex.mmregistry.IMetamodelMetadata;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.osgi.framework.ServiceReference;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;

@Component
public class MMVersionRangeValidator {
    /**
     * Accepted references that carry version properties. Only bind adds to it, after both checks
     * pass, so each entry has a valid range that overlaps no other entry of its metamodel.
     */
    private final Collection<ServiceReference<IMetamodelMetadata>> _references = new HashSet<>();

    private void checkForValidRange(final ServiceReference<IMetamodelMetadata> reference) {
        final VersionNumber min = getVersion(reference, IMetamodelMetadata.MIN_VERSION);
        final VersionNumber max = getVersion(reference, IMetamodelMetadata.MAX_VERSION);

        // Equal bounds pass, which gives a range of a single version.
        if (min.compareTo(max) > 0) {
            throw new IllegalStateException(MessageFormat.format(
                    "the version range for the following reference has a greater min version ({0}) than max version ({1}): {2}",
                    min, max, reference));
        }
    }

    private void checkForOverlappingVersionRanges(final ServiceReference<IMetamodelMetadata> newReference) {
        final String metaModel = getMetaModelName(newReference);
        // Only stored references are compared, so references that bind skipped never cause a
        // conflict.
        final List<ServiceReference<IMetamodelMetadata>> overlappingVersions = this._references.stream()
                .filter(r -> metaModel.equals(getMetaModelName(r)))
                .filter(r -> areOverlapping(r, newReference)).collect(Collectors.toList());
        if (overlappingVersions.isEmpty()) {
            return;
        }

        // The message lists the new reference first, then each stored reference it collides with,
        // each shown with its [min,max] range.
        final StringBuilder sb = new StringBuilder(metaModel).append(" has IMetamodelMetadata with overlapping version ranges:");
        Stream.concat(Stream.of(newReference), overlappingVersions.stream()).forEach(r -> {
            final VersionNumber min = getVersion(r, IMetamodelMetadata.MIN_VERSION);
            final VersionNumber max = getVersion(r, IMetamodelMetadata.MAX_VERSION);
            sb.append("\n\t").append("- [").append(min).append(",").append(max).append("]: ").append(r);
        });
        throw new IllegalStateException(sb.toString());
    }

    private static String getMetaModelName(final ServiceReference<IMetamodelMetadata> reference) {
        final String metamodel = (String) reference.getProperty(IMetamodelMetadata.METAMODEL);
        if (metamodel == null) {
            throw new IllegalArgumentException("the following reference has no metamodel property: " + reference);
        }
        return metamodel;
    }

    private static boolean areOverlapping(final ServiceReference<IMetamodelMetadata> r1, final ServiceReference<IMetamodelMetadata> r2) {
        final VersionNumber min1 = getVersion(r1, IMetamodelMetadata.MIN_VERSION);
        final VersionNumber min2 = getVersion(r2, IMetamodelMetadata.MIN_VERSION);
        final VersionNumber max1 = getVersion(r1, IMetamodelMetadata.MAX_VERSION);
        final VersionNumber max2 = getVersion(r2, IMetamodelMetadata.MAX_VERSION);
        // The ranges are closed, so touching ends count: [1.0,2.0] and [2.0,3.0] overlap because
        // 1.0 <= 3.0 and 2.0 >= 2.0.
        if ((min1.compareTo(max2) <= 0) && (max1.compareTo(min2) >= 0)) {
            return true;
        }
        return false;
    }

    /**
     * Accepts a dotted string or the packed integer form. Any other type, including an absent
     * property, throws, so a reference that declares only one bound fails here.
     */
    private static VersionNumber getVersion(final ServiceReference<IMetamodelMetadata> reference, final String versionProperty) {
        final Object property = reference.getProperty(versionProperty);
        if (property instanceof String) {
            return VersionNumber.parse((String) property);
        }
        if (property instanceof Integer) {
            return VersionNumber.parse((Integer) property);
        }
        throw new IllegalArgumentException("the following reference has no " + versionProperty + " property: " + reference);
    }

    @Reference(cardinality = ReferenceCardinality.MULTIPLE, policy = ReferencePolicy.DYNAMIC)
    public synchronized void bindIMetamodelMetadata(final ServiceReference<IMetamodelMetadata> reference) {
        // A reference with neither bound is not checked or stored.
        if (reference.getProperty(IMetamodelMetadata.MIN_VERSION) == null && reference.getProperty(IMetamodelMetadata.MAX_VERSION) == null) {
            return;
        }

        this.checkForValidRange(reference);
        this.checkForOverlappingVersionRanges(reference);
        // This line is reached only if neither check threw, so a rejected reference stays out of
        // the set and its exception goes back to the caller.
        this._references.add(reference);
    }

    public synchronized void unbindIMetamodelMetadata(final ServiceReference<IMetamodelMetadata> reference) {
        this._references.remove(reference);
    }
}
