/*
 * Drives the bundle's public helpers against services that the tests register through the
 * framework's own context, so the registering and using bundle in many asserts is the system
 * bundle. Every test's services are unregistered after it, so lookups in one test never see
 * another test's metamodels. Two capture helpers make side output checkable: scrLog swaps
 * System.err to read what SCR prints when a bind is refused, and logged hooks a handler onto the
 * logger that Log writes to. readVersionBounds stops and restarts the bundle itself and restores
 * it in a finally block.
 */
package vellavex.mmregistry;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.util.tracker.ServiceTracker;

import vellavex.mmregistry.internal.MMVersionRangeValidator;
import vellavex.mmregistry.internal.VersionNumber;

/**
 * One test a job of ../shared/JOBS.md, through the bundle as Felix and SCR start it, then the
 * rules that the jobs rest on, related cases grouped.
 */
public class MMRegistryTest {

	private static BundleContext context;

	@BeforeClass
	public static void startFramework() throws Exception {
		// start hands back the running framework when one is already up, and this class never
		// stops it.
		context = FelixHost.start();
	}

	@After
	public void unregister() {
		FelixHost.unregisterAll();
	}

	/** Runs the action and returns what SCR printed to System.err meanwhile. */
	static String scrLog(final Runnable action) {
		// Kept so the finally block can put the real stream back even when the action throws.
		final PrintStream err = System.err;
		final ByteArrayOutputStream captured = new ByteArrayOutputStream();
		System.setErr(new PrintStream(captured, true));
		try {
			action.run();
		} finally {
			System.setErr(err);
		}
		return captured.toString();
	}

	/** Runs the action and returns the messages that Log wrote meanwhile. */
	static List<String> logged(final Runnable action) {
		final List<String> messages = new ArrayList<>();
		final Handler handler = new Handler() {
			@Override
			public void publish(final LogRecord record) {
				// getMessage already holds the final text, because Log formats the pattern before
				// it logs.
				messages.add(record.getMessage());
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		};
		// Same name as Log's logger, so the handler sees everything Log writes while the action
		// runs.
		final Logger logger = Logger.getLogger("vellavex.mmregistry");
		logger.addHandler(handler);
		try {
			action.run();
		} finally {
			// Removing the handler keeps later calls from filling a list that nobody reads.
			logger.removeHandler(handler);
		}
		return messages;
	}

	@Test
	public void start() {
		final Bundle bundle = FelixHost.bundle();
		assertEquals(Bundle.ACTIVE, bundle.getState());
		// The test can reach getDefault only because the vellavex packages are boot-delegated, so
		// the test and the bundle share one activator class.
		assertSame(bundle, MMRegistryActivator.getDefault().getBundle());
		// The validator that SCR activated is bound to the services as they come.
		final String log = scrLog(() -> {
			// The ranges 1.0.0 to 2.0.0 and 1.5.0 to 3.0.0 share 1.5.0 to 2.0.0. register does not
			// throw; the refusal shows only in SCR's output, so the test reads System.err.
			FelixHost.register("a", "metamodel", "start", "minVersion", "1.0.0", "maxVersion", "2.0.0");
			FelixHost.register("b", "metamodel", "start", "minVersion", "1.5.0", "maxVersion", "3.0.0");
		});
		assertTrue(log, log.contains("start has IMetamodelMetadata with overlapping version ranges"));
	}

	@Test
	public void lookUpMetadataService() {
		final ServiceRegistration<IMetamodelMetadata> exact = FelixHost.register("eea-1", "metamodel", "eea", "version",
				"1.0.0");
		FelixHost.register("eea-2", "metamodel", "eea", "versionRange", "2.0.0:2.9.0", "default", "true");
		final MetamodelIdentifier eea1 = new MetamodelIdentifier("EEA", "1.0");
		// The id is lower-cased and 1.0 is padded to three parts.
		assertEquals("(&(metamodel=eea)(version=1.0.0))", MetamodelMetadataServiceHelper.getFilter(eea1, false));
		assertEquals("eea-1", MetamodelMetadataServiceHelper.retrieveMetamodelMetadataService(context, eea1).getClassPath());
		// Retrieving the service makes the system bundle one of its users; the release below
		// empties the list again.
		assertEquals(context.getBundle(), exact.getReference().getUsingBundles()[0]);
		MetamodelMetadataServiceHelper.releaseMetamodelMetadataService(context, eea1);
		assertNull(exact.getReference().getUsingBundles());
		// 2.4.1 falls inside the second service's range, 2.0.0:2.9.0.
		assertEquals("eea-2", MetamodelMetadataServiceHelper
				.retrieveMetamodelMetadataService(context, new MetamodelIdentifier("eea", "2.4.1")).getClassPath());
		assertEquals("eea-2", MetamodelMetadataServiceHelper.retrieveEEAMetamodelMetadataService(context).getClassPath());
		// 3.0 is above both services, so no reference is found.
		assertNull(MetamodelMetadataServiceHelper.getServiceReference(context, new MetamodelIdentifier("eea", "3.0")));
		// The services were registered through the framework's context, so the contributing bundle
		// is the system bundle.
		assertEquals(context.getBundle(), MetamodelMetadataServiceHelper.getContributingBundle(eea1));
	}

	@Test
	public void identifyMetamodels() {
		FelixHost.register("foo-2", "metamodel", "foo", "versionRange", "1.0.0:2.0.0", "default", "true");
		final MetamodelIdentifier byDefault = new MetamodelIdentifier("FOO");
		final MetamodelIdentifier upperBound = new MetamodelIdentifier("foo", "2.0.0");
		final MetamodelIdentifier other = new MetamodelIdentifier("foo", "1.5.0");
		assertEquals("eea", new MetamodelIdentifier("EEA_Legacy", "1.0").getId());
		assertTrue(byDefault.isDefault());
		assertTrue(upperBound.isDefault());
		assertFalse(other.isDefault());
		assertEquals(byDefault, upperBound);
		assertEquals(byDefault.hashCode(), upperBound.hashCode());
		assertNotEquals(byDefault, other);
		// Versions sort as text; a null version sorts first.
		assertTrue(new MetamodelIdentifier("foo", "10.0").compareTo(new MetamodelIdentifier("foo", "9.0")) < 0);
		assertTrue(new MetamodelIdentifierComparator().compare(byDefault, other) < 0);
		assertTrue(byDefault.compareTo(other) < 0 && other.compareTo(byDefault) > 0);
		assertTrue(new MetamodelIdentifierComparator().compare(new MetamodelIdentifier("bar", "9"), other) < 0);
	}

	@Test
	public void readVersionBounds() throws Exception {
		final ServiceRegistration<IMetamodelMetadata> range = FelixHost.register("foo-2", "metamodel", "foo",
				"versionRange", "1.0.0:2.0.0", "default", "true");
		FelixHost.register("foo-3", "metamodel", "foo", "version", "3.0.0");
		// An exact-version service reports that version as both its lower and its upper bound.
		assertEquals(Arrays.asList("3.0.0", "3.0.0"),
				MetamodelMetadataServiceHelper.getMetadataServiceBounds(new MetamodelIdentifier("foo", "3.0")));
		// 1.5 falls in 1.0.0:2.0.0, so the range's end is returned.
		assertEquals("2.0.0", MetamodelMetadataServiceHelper.getMetadataServiceUpperBound(new MetamodelIdentifier("foo", "1.5")));
		assertEquals("2.0.0", MetamodelMetadataServiceHelper.getDefaultMetadataServiceUpperBound("foo"));
		assertTrue(MetamodelMetadataServiceHelper.isVersionInRange("1.0", "2.0", "2.0.0"));
		assertFalse(MetamodelMetadataServiceHelper
				.isValidServiceReferenceFromVersionRange(new MetamodelIdentifier("foo", "2.1"), range.getReference()));
		// Once the bundle has stopped, the helper runs as outside the framework.
		FelixHost.bundle().stop();
		try {
			// stop cleared the activator's default, so these methods, which take no context, have
			// no registry to ask and return null.
			assertNull(MetamodelMetadataServiceHelper.getMetadataServiceUpperBound(new MetamodelIdentifier("foo", "1.5")));
			assertNull(MetamodelMetadataServiceHelper.getDefaultMetadataServiceUpperBound("foo"));
			assertFalse(new MetamodelIdentifier("foo", "2.0.0").isDefault());
		} finally {
			// Restarted so that later tests again find an active bundle and a default activator.
			FelixHost.bundle().start();
		}
	}

	@Test
	public void listRegisteredMetamodels() {
		FelixHost.register("foo-1", "metamodel", "foo", "version", "1.0.0");
		FelixHost.register("bar-2", "metamodel", "bar", "versionRange", "1.0.0:2.0.0");
		// Ids come back without versions, so they equal identifiers built from the bare id.
		assertEquals(new HashSet<>(Arrays.asList(new MetamodelIdentifier("foo"), new MetamodelIdentifier("bar"))),
				MetamodelMetadataServiceHelper.getAllMetamodelIds(context));
		final Collection<MMBundleInfo> infos = MetamodelMetadataServiceHelper.getAllMetamodelIdentifiers(context);
		// The range service is listed at the upper end of its range, 2.0.0.
		assertEquals(new HashSet<>(Arrays.asList(MMBundleInfo.create(new MetamodelIdentifier("foo", "1.0.0"), context.getBundle()),
				MMBundleInfo.create(new MetamodelIdentifier("bar", "2.0.0"), context.getBundle()))), new HashSet<>(infos));
		// The id matches regardless of case.
		assertTrue(MetamodelMetadataServiceHelper.isMetamodelPresent("FOO"));
		assertFalse(MetamodelMetadataServiceHelper.isMetamodelPresent("baz"));
	}

	@Test
	public void versionsOfOneMetamodel() {
		FelixHost.register("foo-1.9", "metamodel", "foo", "version", "1.9.0");
		FelixHost.register("foo-1.10", "metamodel", "foo", "version", "1.10.0");
		FelixHost.register("foo-1.2", "metamodel", "foo", "versionRange", "1.0.0:1.2.0");
		// The range service contributes only its upper end, 1.2.0.
		assertEquals(new HashSet<>(Arrays.asList("1.9.0", "1.10.0", "1.2.0")),
				MetamodelMetadataServiceHelper.getAvailableMetamodelVersions(context, "foo"));
		// As text 1.9.0 would be latest; the expected 1.10.0 shows that the parts compare as
		// numbers, 10 above 9.
		assertEquals("1.10.0", MetamodelMetadataServiceHelper.findLatestMetamodelVersion(context, "foo"));
		final List<String> messages = logged(
				() -> assertNull(MetamodelMetadataServiceHelper.findLatestMetamodelVersion(context, "baz")));
		// An unknown id returns null and logs two messages in this order, the second naming the
		// context's text form.
		assertEquals(Arrays.asList("No metamodel registered for filter (metamodel=baz)",
				"Can not get latest metamodel version of bundle " + context + " for metaModelType baz"), messages);
	}

	@Test
	public void trackServices() {
		final ServiceTracker<IMetamodelMetadata, IMetamodelMetadata> tracker = new ServiceTracker<>(context,
				IMetamodelMetadata.class, new DefaultMetamodeldataServiceTrackerCustomizer(new MetamodelIdentifier("foo", "1.5")));
		tracker.open();
		final ServiceRegistration<IMetamodelMetadata> exact = FelixHost.register("foo-1.5", "metamodel", "foo", "version", "1.5.0");
		final ServiceReference<IMetamodelMetadata> range = FelixHost
				.register("foo-1", "metamodel", "foo", "versionRange", "1.0.0:2.0.0").getReference();
		FelixHost.register("foo-3", "metamodel", "foo", "versionRange", "3.0.0:4.0.0");
		// Exact 1.5.0 and range 1.0.0:2.0.0 hold 1.5, while 3.0.0:4.0.0 does not, so two are
		// tracked.
		assertEquals(2, tracker.size());
		exact.unregister();
		assertEquals(1, tracker.size());
		// The user is the registry bundle, not the test's context, so the customizer gets the
		// service through the bundle's own context.
		assertArrayEquals(new Bundle[] { FelixHost.bundle() }, range.getUsingBundles());
		tracker.close();
		// Closing the tracker releases what the customizer got.
		assertNull(range.getUsingBundles());
	}

	@Test
	public void validateDeclaredRanges() {
		final ServiceRegistration<IMetamodelMetadata> first = FelixHost.register("a", "metamodel", "foo",
				"minVersion", "1.0.0", "maxVersion", "2.0.0");
		// The validator refuses a minimum above the maximum, and only SCR's output shows it.
		assertTrue(scrLog(() -> FelixHost.register("b", "metamodel", "foo", "minVersion", "2.1.0", "maxVersion", "2.0.0"))
				.contains("greater min version (2.1.0) than max version (2.0.0)"));
		// An unbound service is forgotten, so its range is free again.
		first.unregister();
		// An empty capture means SCR printed nothing while c was bound.
		assertEquals("", scrLog(() -> FelixHost.register("c", "metamodel", "foo", "minVersion", "1.0.0", "maxVersion", "2.0.0")));
	}

	@Test
	public void versionHelpers() {
		// Only a leading capital M is stripped; foo keeps its first letter.
		assertEquals("Foo", MetaModelUtil.removeLeadingMetaModelIdentifierCharacter("MFoo"));
		assertEquals("foo", MetaModelUtil.removeLeadingMetaModelIdentifierCharacter("foo"));
		// Each part counts in steps of a thousand: 1 × 1,000,000 + 2 × 1,000 + 4 = 1002004.
		assertEquals(1002004, MetaModelUtil.convertVersionStringToVersionNumber("1.2.4"));
		// Parts after the second are dropped, and shorter versions pass through unchanged.
		assertEquals("2.3", MetaModelUtil.reduceToMajorMinor("2.3.1.abc"));
		assertEquals("2.3", MetaModelUtil.reduceToMajorMinor("2.3"));
		assertEquals("2", MetaModelUtil.reduceToMajorMinor("2"));
		assertEquals(VersionNumber.parse("1.2.3"), VersionNumber.parse(1002003));
		// pad appends zero parts up to the given count.
		assertEquals("1.2.0", VersionNumber.parse("1.2").pad(3).toString());
		assertEquals(0, VersionNumber.parse("1.2").compareTo(VersionNumber.parse("1.2.0")));
		// Parts compare as numbers, so 1.10 sits between 1.0 and 2.
		assertTrue(VersionNumber.isInRange(VersionNumber.parse("1.0"), VersionNumber.parse("1.10"), VersionNumber.parse("2")));
	}

	/**
	 * Returns the class path of the service found for the id and version, or null when there is
	 * none.
	 */
	private static String lookUp(final String id, final String version) {
		final IMetamodelMetadata metadata = MetamodelMetadataServiceHelper.retrieveMetamodelMetadataService(context,
				new MetamodelIdentifier(id, version));
		return metadata == null ? null : metadata.getClassPath();
	}

	@Test
	public void lookupOrder() {
		FelixHost.register("exact", "metamodel", "foo", "version", "1.5.0");
		FelixHost.register("range", "metamodel", "foo", "versionRange", "1.0.0:2.0.0");
		FelixHost.register("hidden", "metamodel", "new", "oldMetamodel", "foo", "versionRange", "3.0.0:4.0.0");
		FelixHost.register("renamed", "metamodel", "new", "oldMetamodel", "old", "versionRange", "3.0.0:4.0.0");
		// Both the exact 1.5.0 service and the range service hold 1.5; the exact one wins.
		assertEquals("exact", lookUp("foo", "1.5"));
		assertEquals("range", lookUp("foo", "1.6"));
		// A range service of the id hides the former names, even when no range holds the version.
		assertNull(lookUp("foo", "3.0"));
		// The id old finds the service whose oldMetamodel property names it.
		assertEquals("renamed", lookUp("old", "3.0"));
		// 5.0 lies outside 3.0.0:4.0.0, so the former name yields nothing.
		assertNull(lookUp("old", "5.0"));
		// Two services under one former name count as none.
		FelixHost.register("renamed too", "metamodel", "bar", "oldMetamodel", "old", "versionRange", "3.0.0:4.0.0");
		assertNull(lookUp("old", "3.0"));
	}

	@Test
	public void modelVersionComparator() {
		final ModelVersionComparator comparator = new ModelVersionComparator();
		assertEquals(0, comparator.compare("1.2", "1.2.0"));
		assertTrue(comparator.compare(null, "0") < 0);
		// The test expects these to compare equal though their second and third parts differ.
		assertEquals(0, comparator.compare("1.x.1", "1.y.2"));
	}

	@Test
	public void versionRangeValidator() {
		// Called directly rather than through SCR, so a refusal surfaces as an exception.
		final MMVersionRangeValidator validator = new MMVersionRangeValidator();
		// The minimum is given as the int 1_000_000, the numeric form of 1.0.0 in the scheme
		// traced in versionHelpers.
		validator.bindIMetamodelMetadata(FelixHost.register("a", "metamodel", "foo", "minVersion", 1_000_000,
				"maxVersion", "2.0.0").getReference());
		// Ranges that only touch overlap.
		assertThrows(IllegalStateException.class, () -> validator.bindIMetamodelMetadata(
				FelixHost.register("b", "metamodel", "foo", "minVersion", "2.0.0", "maxVersion", "3.0.0").getReference()));
		// c binds, although its 2.0.1 to 3.0.0 would overlap b's 2.0.0 to 3.0.0, so the refused b
		// was not kept.
		validator.bindIMetamodelMetadata(FelixHost.register("c", "metamodel", "foo", "minVersion", "2.0.1",
				"maxVersion", 3_000_000).getReference());
		// Ranges are checked per id, so bar may reuse foo's 1.0.0 to 2.0.0.
		validator.bindIMetamodelMetadata(FelixHost.register("d", "metamodel", "bar", "minVersion", "1.0.0",
				"maxVersion", "2.0.0").getReference());
		// A service with neither bound is left alone, one with only one of them is refused.
		validator.bindIMetamodelMetadata(FelixHost.register("e", "metamodel", "foo").getReference());
		// A missing bound raises IllegalArgumentException, while an overlap raises
		// IllegalStateException.
		assertThrows(IllegalArgumentException.class, () -> validator
				.bindIMetamodelMetadata(FelixHost.register("f", "metamodel", "foo", "minVersion", "5.0.0").getReference()));
	}
}
