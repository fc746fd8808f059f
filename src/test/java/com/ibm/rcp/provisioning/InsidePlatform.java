package com.ibm.rcp.provisioning;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.junit.runner.notification.RunNotifier;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * Runs a test class inside a fresh copy of the built platform, started in this JVM: the class is
 * loaded as code of the plug-in, so that it sees the plug-in's and the host's classes as the
 * plug-in does. The platform's home and data folders are the system properties rcp.home and
 * rcp.data.
 */
public class InsidePlatform extends BlockJUnit4ClassRunner {

	public InsidePlatform(Class<?> test) throws Exception {
		super(load(test));
	}

	private static Class<?> load(Class<?> test) throws Exception {
		TestPlatform platform = new TestPlatform();
		System.setProperty("rcp.home", platform.home.getPath());
		System.setProperty("rcp.data", platform.data.getPath());
		Map<String, String> props = new HashMap<String, String>();
		props.put("osgi.install.area", platform.home + "/");
		props.put("osgi.instance.area", platform.data + "/");
		props.put("osgi.configuration.area", platform.data + "/.config/");
		props.put("osgi.framework", TestPlatform.url(new File(platform.home, "plugins/org.eclipse.osgi.jar")));
		props.put("eclipse.ignoreApp", "true");
		props.put("osgi.noShutdown", "true");
		EclipseStarter.setInitialProperties(props);
		BundleContext context = EclipseStarter.startup(new String[0], null);
		for (Bundle b : context.getBundles())
			if (b.getSymbolicName().equals("com.ibm.rcp.provisioning"))
				return new PluginSide(b).loadClass(test.getName());
		throw new AssertionError("the plug-in is not installed");
	}

	public void run(RunNotifier notifier) {
		try {
			super.run(notifier);
		} finally {
			try {
				EclipseStarter.shutdown();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** Defines the test classes itself and takes every other class from the plug-in, then from the test runner */
	static class PluginSide extends ClassLoader {
		private final Bundle plugin;

		PluginSide(Bundle plugin) {
			super(null);
			this.plugin = plugin;
		}

		protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
			Class<?> c = findLoadedClass(name);
			if (c != null)
				return c;
			File f = new File("target/test-classes/" + name.replace('.', '/') + ".class");
			if (f.exists() && !name.startsWith(InsidePlatform.class.getName())) {
				try {
					byte[] b = Files.readAllBytes(f.toPath());
					return defineClass(name, b, 0, b.length);
				} catch (java.io.IOException e) {
					throw new ClassNotFoundException(name, e);
				}
			}
			try {
				return plugin.loadClass(name);
			} catch (ClassNotFoundException e) {
				return InsidePlatform.class.getClassLoader().loadClass(name);
			}
		}
	}
}
