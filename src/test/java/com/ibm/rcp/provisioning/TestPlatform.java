package com.ibm.rcp.provisioning;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;

/**
 * A fresh copy of the platform that the build assembles in target/platform: its install area is
 * rcp.home, and rcp.data (with the configuration area .config) lies beside it. The platform runs in
 * a JVM of its own, at its console or with an application, as the README starts it.
 */
public class TestPlatform {

	static final File BUILT = new File("target/platform").getAbsoluteFile();

	/** The plug-in's instance preferences, in a platform's data folder */
	public static final String PREFS = ".metadata/.plugins/org.eclipse.core.runtime/.settings/com.ibm.rcp.provisioning.prefs";

	private static int count = 0;

	public final File dir;
	public final File home;
	public final File data;

	/** The exit value of the last application run */
	public int exitValue;

	public TestPlatform() throws IOException {
		dir = new File("target/test-platforms/" + System.currentTimeMillis() + "-" + (count++)).getAbsoluteFile();
		home = new File(dir, "home");
		data = new File(dir, "data");
		copy(BUILT.toPath(), home.toPath());
		copy(new File(BUILT, "configuration").toPath(), new File(data, ".config").toPath());
	}

	private static void copy(Path from, Path to) throws IOException {
		try (Stream<Path> files = Files.walk(from)) {
			for (Path f : (Iterable<Path>) files::iterator) {
				Path t = to.resolve(from.relativize(f).toString());
				if (Files.isDirectory(f))
					Files.createDirectories(t);
				else
					Files.copy(f, t, StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	/** The JVM options of the README's start commands */
	public List<String> java(String... properties) {
		List<String> cmd = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Drcp.home=" + home, "-Drcp.data=" + data, "-Dosgi.install.area=" + home + "/",
				"-Dosgi.instance.area=" + data + "/"));
		cmd.addAll(Arrays.asList(properties));
		cmd.addAll(Arrays.asList("-jar", home + "/plugins/org.eclipse.osgi.jar", "-configuration", data + "/.config"));
		return cmd;
	}

	/**
	 * Starts the platform at its console, waits for the plug-in to be active, types each command
	 * and gives back what the console printed, closing the platform at the end.
	 */
	public String console(String... commands) throws Exception {
		List<String> cmd = java("-Declipse.ignoreApp=true", "-Dosgi.noShutdown=true");
		cmd.add("-console");
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		Output out = new Output(p.getInputStream());
		Writer in = new java.io.OutputStreamWriter(p.getOutputStream(), StandardCharsets.UTF_8);
		long end = System.currentTimeMillis() + 60000;
		while (!out.type(in, "ss com.ibm.rcp.provisioning").contains("ACTIVE")) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("the plug-in did not start:\n" + out);
			Thread.sleep(200);
		}
		int start = out.length();
		for (String c : commands)
			out.type(in, c);
		String result = out.since(start);
		in.write("close\n");
		in.flush();
		if (!p.waitFor(60, TimeUnit.SECONDS))
			p.destroyForcibly();
		return result;
	}

	/** Runs the platform with the provisioning application and the given arguments; gives back its output. */
	public String application(List<String> properties, String... args) throws Exception {
		List<String> cmd = java(Stream.concat(Stream.of("-Dosgi.noShutdown=false"), properties.stream()).toArray(String[]::new));
		cmd.addAll(Arrays.asList("-application", "com.ibm.rcp.provisioning.ProvisioningApplication"));
		cmd.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		Output out = new Output(p.getInputStream());
		if (!p.waitFor(300, TimeUnit.SECONDS)) {
			p.destroyForcibly();
			throw new AssertionError("the application did not end:\n" + out);
		}
		exitValue = p.exitValue();
		return out.since(0);
	}

	/** What a platform process prints, read as it comes */
	static class Output extends Thread {
		private final InputStream from;
		private final StringBuffer text = new StringBuffer();

		Output(InputStream from) {
			this.from = from;
			setDaemon(true);
			start();
		}

		public void run() {
			byte[] b = new byte[4096];
			try {
				for (int n; (n = from.read(b)) > 0;)
					synchronized (this) {
						text.append(new String(b, 0, n, StandardCharsets.UTF_8));
						notifyAll();
					}
			} catch (IOException e) {
			}
		}

		synchronized int length() {
			return text.length();
		}

		synchronized String since(int start) {
			return text.substring(start);
		}

		/** Types a command and waits for the next prompt; gives back what it printed */
		synchronized String type(Writer in, String command) throws Exception {
			int start = text.length();
			in.write(command + "\n");
			in.flush();
			long end = System.currentTimeMillis() + 300000;
			while (text.indexOf("osgi> ", start) < 0) {
				if (System.currentTimeMillis() > end || !isAlive())
					throw new AssertionError("no prompt after " + command + ":\n" + text);
				wait(1000);
			}
			return text.substring(start, text.indexOf("osgi> ", start));
		}

		public synchronized String toString() {
			return text.toString();
		}
	}

	/**
	 * Adds a feature with one plug-in (a bundle of its own) to the update site in dir, and lists it
	 * in the site's site.xml. The feature requires the features named in requires.
	 */
	public static void feature(File site, String id, String version, String... requires) throws IOException {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<feature id=\"" + id
				+ "\" version=\"" + version + "\" label=\"" + id + "\">\n<license>Free to use.</license>\n");
		if (requires.length > 0) {
			xml.append("<requires>\n");
			for (String r : requires)
				xml.append("<import feature=\"" + r + "\"/>\n");
			xml.append("</requires>\n");
		}
		xml.append("<plugin id=\"" + id + ".plugin\" version=\"" + version + "\" unpack=\"false\"/>\n</feature>\n");
		File features = new File(site, "features");
		features.mkdirs();
		jar(new File(features, id + "_" + version + ".jar"), null, "feature.xml", xml.toString());
		Manifest mf = new Manifest();
		Attributes a = mf.getMainAttributes();
		a.put(Attributes.Name.MANIFEST_VERSION, "1.0");
		a.putValue("Bundle-ManifestVersion", "2");
		a.putValue("Bundle-SymbolicName", id + ".plugin");
		a.putValue("Bundle-Version", version);
		File plugins = new File(site, "plugins");
		plugins.mkdirs();
		jar(new File(plugins, id + ".plugin_" + version + ".jar"), mf, "readme.txt", id);
		File siteXml = new File(site, "site.xml");
		String entries = siteXml.exists() ? new String(Files.readAllBytes(siteXml.toPath()), StandardCharsets.UTF_8)
				.replace("<site>", "").replace("</site>", "") : "";
		write(siteXml, "<site>" + entries + "<feature url=\"features/" + id + "_" + version + ".jar\" id=\"" + id
				+ "\" version=\"" + version + "\"/>\n</site>");
	}

	private static void jar(File file, Manifest mf, String entry, String content) throws IOException {
		try (JarOutputStream jar = mf == null ? new JarOutputStream(new FileOutputStream(file))
				: new JarOutputStream(new FileOutputStream(file), mf)) {
			jar.putNextEntry(new JarEntry(entry));
			jar.write(content.getBytes(StandardCharsets.UTF_8));
		}
	}

	/** An install manifest in the composite form that the manifest merge reads, around the install's content */
	public static String composite(String install) {
		return "<ibm-portal-composite><domain-object name=\"com.ibm.rcp.installmanifest\"><object-data><install>" + install
				+ "</install></object-data></domain-object></ibm-portal-composite>";
	}

	public static void write(File file, String content) throws IOException {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
	}

	public static String url(File f) {
		return f.toURI().toString();
	}
}
