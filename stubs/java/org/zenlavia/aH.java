/*
 * Stand-in for the plugin framework (an OSGi host) that FrameworkFactory loads from its jar. It
 * does the host's work in this process: the system bundle (id 0), the host's activators, an
 * installer service (BundleControl) reading a bundle file's OSGi manifest headers, bundle events
 * told to listeners at once, and bundles whose activators register services.
 */
package org.zenlavia;

import android.content.Context;
import android.util.DisplayMetrics;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.SynchronousBundleListener;
import org.zenlavia.Bundle.BundleControl;
import org.zenlavia.Bundle.installCallback;
import org.zenlavia.app.FrameworkInstance;
import org.zenlavia.app.PropertyInstance;
import org.zenlavia.app.init;

public class aH implements FrameworkInstance, BundleControl {
	private final List<Plugin> bundles = new ArrayList<Plugin>();
	private final List<SynchronousBundleListener> listeners = new ArrayList<SynchronousBundleListener>();
	private final List<Service> services = new ArrayList<Service>();
	private long nextId = 0;

	@Override
	public void start(List activatorlist, Context appActivity, PropertyInstance tf, DisplayMetrics dm) throws Exception {
		Attributes system = new Attributes();
		system.putValue("Bundle-SymbolicName", "system.bundle");
		Plugin systemBundle = new Plugin(system);
		systemBundle.state = Bundle.ACTIVE;
		bundles.add(systemBundle);
		systemBundle.context.registerService(BundleControl.class.getName(), this, null);
		for (Object activator : activatorlist) {
			((BundleActivator) activator).start(systemBundle.context);
		}
		// init.init has kept the properties for the framework before it starts. Each list is asked
		// for once, since AutoStart copies the plugin files it names.
		PropertyInstance property = init.property;
		String[] autoInstall = property.AutoInstall();
		if (autoInstall != null) {
			for (String path : autoInstall) {
				install(path);
			}
		}
		String[] autoStart = property.AutoStart();
		if (autoStart != null) {
			for (String path : autoStart) {
				Bundle b = install(path);
				if (b != null) {
					b.start();
				}
			}
		}
	}

	@Override
	public BundleContext getSystemBundleContext() {
		return bundles.get(0).context;
	}

	@Override
	public void install(BundleContext context, String path, installCallback callback) {
		final int[] status = new int[1];
		Bundle b = install(path, status);
		callback.callback(status[0], b);
	}

	private Bundle install(String path) {
		return install(path, new int[1]);
	}

	/** Installs or updates the bundle at a "file:" path; status[0] gets installCallback's status. */
	private synchronized Bundle install(String path, int[] status) {
		Attributes headers;
		try {
			InputStream in = new FileInputStream(path.startsWith("file:") ? path.substring(5) : path);
			try {
				headers = new Manifest(in).getMainAttributes();
			} finally {
				in.close();
			}
		} catch (Exception e) {
			headers = new Attributes();
		}
		String name = headers.getValue("Bundle-SymbolicName");
		int[] version = parseVersion(headers.getValue("Bundle-Version"));
		if (name == null) {
			status[0] = 0;
			return null;
		}
		if (version == null) {
			status[0] = 2;
			return null;
		}
		for (Plugin old : bundles) {
			if (name.equals(old.getSymbolicName())) {
				int cmp = compare(version, parseVersion(old.getVersion()));
				if (cmp > 0) {
					old.stop();
					old.headers = headers;
					fire(BundleEvent.UPDATED, old);
					status[0] = 5;
				} else {
					status[0] = cmp == 0 ? 3 : 1;
				}
				return old;
			}
		}
		Plugin b = new Plugin(headers);
		bundles.add(b);
		fire(BundleEvent.INSTALLED, b);
		status[0] = 7;
		return b;
	}

	private static int[] parseVersion(String v) {
		String[] parts = (v == null ? "0.0.0" : v.trim()).split("\\.");
		int[] version = new int[3];
		try {
			for (int i = 0; i < 3 && i < parts.length; i++) {
				version[i] = Integer.parseInt(parts[i]);
			}
		} catch (NumberFormatException e) {
			return null;
		}
		return version;
	}

	private static int compare(int[] a, int[] b) {
		for (int i = 0; i < 3; i++) {
			if (a[i] != b[i]) {
				return a[i] < b[i] ? -1 : 1;
			}
		}
		return 0;
	}

	private void fire(int type, Bundle b) {
		BundleEvent event = new BundleEvent(type, b);
		for (SynchronousBundleListener l : new ArrayList<SynchronousBundleListener>(listeners)) {
			l.bundleChanged(event);
		}
	}

	private class Plugin implements Bundle {
		final long id = nextId++;
		final PluginContext context = new PluginContext(this);
		Attributes headers;
		int state = INSTALLED;
		BundleActivator activator;

		Plugin(Attributes headers) {
			this.headers = headers;
		}

		public long getBundleId() {
			return id;
		}

		public String getSymbolicName() {
			return headers.getValue("Bundle-SymbolicName");
		}

		public String getName() {
			return headers.getValue("Bundle-Name");
		}

		public String getVersion() {
			String v = headers.getValue("Bundle-Version");
			return v == null ? "0.0.0" : v;
		}

		public int getState() {
			return state;
		}

		public String getBundleActivity() {
			return headers.getValue("Bundle-Activity");
		}

		public synchronized void start() throws Exception {
			if (state == ACTIVE) {
				return;
			}
			if (state == UNINSTALLED) {
				throw new IllegalStateException("bundle " + id + " is uninstalled");
			}
			String activatorName = headers.getValue("Bundle-Activator");
			if (activatorName != null) {
				// The activator class comes from the app's own class loader, not, as in OSGi, from
				// the classes of the bundle's own file.
				activator = (BundleActivator) init.context.getClassLoader().loadClass(activatorName).newInstance();
				// An exception from the activator reaches the caller as it is, while OSGi wraps it
				// in a BundleException.
				activator.start(context);
			}
			state = ACTIVE;
			fire(BundleEvent.STARTED, this);
		}

		synchronized void stop() {
			if (state != ACTIVE) {
				return;
			}
			try {
				if (activator != null) {
					activator.stop(context);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			ServiceReference[] own = getRegisteredServices();
			if (own != null) {
				for (ServiceReference ref : own) {
					((Service) ref).unregister();
				}
			}
			activator = null;
			state = INSTALLED;
			fire(BundleEvent.STOPPED, this);
		}

		public void uninstall() {
			stop();
			bundles.remove(this);
			state = UNINSTALLED;
			fire(BundleEvent.UNINSTALLED, this);
		}

		public ServiceReference[] getRegisteredServices() {
			List<ServiceReference> own = new ArrayList<ServiceReference>();
			for (Service s : services) {
				if (s.owner == this) {
					own.add(s);
				}
			}
			// as in OSGi, null when the bundle has registered none
			return own.isEmpty() ? null : own.toArray(new ServiceReference[0]);
		}

		@Override
		public String toString() {
			return getSymbolicName() + " [" + id + "]";
		}
	}

	/** A bundle's view of the framework. */
	private class PluginContext implements BundleContext {
		final Plugin owner;

		PluginContext(Plugin owner) {
			this.owner = owner;
		}

		public Bundle[] getBundles() {
			return bundles.toArray(new Bundle[0]);
		}

		public void addBundleListener(SynchronousBundleListener listener) {
			// A listener added twice is told of each event twice, while OSGi keeps a single entry;
			// listeners also stay after their bundle stops, where OSGi removes them.
			listeners.add(listener);
		}

		public ServiceRegistration registerService(String clazz, Object service, Dictionary properties) {
			// The properties are ignored, and the service object is not checked against the class
			// name, a check on which OSGi throws IllegalArgumentException.
			Service s = new Service(owner, clazz, service);
			services.add(s);
			return s;
		}

		public ServiceReference getServiceReference(String clazz) {
			for (Service s : services) {
				if (s.clazz.equals(clazz)) {
					return s;
				}
			}
			return null;
		}

		public Object getService(ServiceReference reference) {
			return services.contains(reference) ? ((Service) reference).service : null;
		}

		public boolean ungetService(ServiceReference reference) {
			// No use count is kept, so this is true for any registered service, whereas OSGi gives
			// false when the calling bundle holds no use of it.
			return services.contains(reference);
		}
	}

	private class Service implements ServiceReference, ServiceRegistration {
		final Plugin owner;
		final String clazz;
		final Object service;

		Service(Plugin owner, String clazz, Object service) {
			this.owner = owner;
			this.clazz = clazz;
			this.service = service;
		}

		public void unregister() {
			// Unregistering twice is silent here; OSGi throws IllegalStateException on the second
			// call.
			services.remove(this);
		}

		@Override
		public String toString() {
			return clazz + " of " + owner;
		}
	}
}
