package vellavex.mmregistry;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * The bundle's activator. While the bundle runs it is the default, and the helpers reach the
 * registry through its bundle's context.
 */
public class MMRegistryActivator implements BundleActivator {

	private static MMRegistryActivator _default;

	private Bundle _bundle;

	@Override
	public void start(BundleContext context) throws Exception {
		_bundle = context.getBundle();
		_default = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		_default = null;
	}

	public static MMRegistryActivator getDefault() {
		return _default;
	}

	public Bundle getBundle() {
		return _bundle;
	}
}
