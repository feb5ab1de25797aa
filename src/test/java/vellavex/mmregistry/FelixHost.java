package vellavex.mmregistry;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.felix.framework.Felix;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.launch.Framework;

/**
 * The host of the tests and the example: a real Apache Felix framework in this JVM, with Felix SCR
 * and its bundles, and this bundle from target/classes. It starts once a JVM.
 */
public final class FelixHost {

	private static Framework _framework;

	private static Bundle _bundle;

	private static final List<ServiceRegistration<IMetamodelMetadata>> _registrations = new ArrayList<>();

	private FelixHost() {
	}

	/**
	 * @return the framework's context, once SCR and this bundle have started
	 */
	public static synchronized BundleContext start() throws Exception {
		if (_framework == null) {
			final Map<String, String> config = new HashMap<>();
			config.put(Constants.FRAMEWORK_STORAGE, new File("target/felix-cache").getAbsolutePath());
			config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
			// The bundle's classes come from the class path, so callers outside the framework share them.
			config.put(Constants.FRAMEWORK_BOOTDELEGATION, "vellavex.*");
			config.put(Constants.FRAMEWORK_BUNDLE_PARENT, Constants.FRAMEWORK_BUNDLE_PARENT_FRAMEWORK);
			_framework = new Felix(config);
			_framework.start();
			final BundleContext context = _framework.getBundleContext();
			final List<Bundle> bundles = new ArrayList<>();
			// One class of each of SCR's bundles and of SCR itself tells where its jar lies.
			for (final String className : new String[] { "org.osgi.util.function.Function",
					"org.osgi.util.promise.Promise", "org.osgi.service.component.ComponentContext",
					"org.apache.felix.scr.info.ScrInfo" }) {
				bundles.add(context.installBundle(Class.forName(className, false, FelixHost.class.getClassLoader())
						.getProtectionDomain().getCodeSource().getLocation().toString()));
			}
			_bundle = context.installBundle("reference:" + new File("target/classes").toURI());
			bundles.add(_bundle);
			for (final Bundle bundle : bundles) {
				bundle.start();
			}
		}
		return _framework.getBundleContext();
	}

	/**
	 * @return this bundle, as the framework installed it
	 */
	public static Bundle bundle() {
		return _bundle;
	}

	/**
	 * Registers an IMetamodelMetadata service as a metamodel bundle does.
	 *
	 * @param classPath  what the service's getClassPath returns
	 * @param properties the service properties, as key and value pairs
	 */
	public static ServiceRegistration<IMetamodelMetadata> register(final String classPath, final Object... properties) {
		final Hashtable<String, Object> dictionary = new Hashtable<>();
		for (int i = 0; i < properties.length; i += 2) {
			dictionary.put((String) properties[i], properties[i + 1]);
		}
		final ServiceRegistration<IMetamodelMetadata> registration = _framework.getBundleContext()
				.registerService(IMetamodelMetadata.class, () -> classPath, dictionary);
		_registrations.add(registration);
		return registration;
	}

	/**
	 * Unregisters what {@link #register} registered and is still registered.
	 */
	public static void unregisterAll() {
		for (final ServiceRegistration<IMetamodelMetadata> registration : _registrations) {
			try {
				registration.unregister();
			} catch (final IllegalStateException e) {
				// already unregistered
			}
		}
		_registrations.clear();
	}

	public static synchronized void stop() throws Exception {
		if (_framework != null) {
			_framework.stop();
			_framework.waitForStop(10000);
			_framework = null;
		}
	}
}
