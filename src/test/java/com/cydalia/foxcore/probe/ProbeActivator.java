/*
 * Supplies a test OSGi bundle: jar() packs this package's compiled classes with a manifest naming
 * this class as activator, and the core calls start and stop on it. start adds the icon
 * description and three listeners, each of which appends one line per call to probe.log through
 * log, using name for nodes. stop removes the same description instance. The tests read probe.log
 * and compare its lines in order, so each line written here is part of what they expect.
 */
package com.cydalia.foxcore.probe;

import com.cydalia.foxcore.base.FoxCoreService;
import com.cydalia.foxcore.base.FoxEventDesc;
import com.cydalia.foxcore.base.FoxNode;
import com.cydalia.foxcore.base.FoxNodeDesc;
import com.cydalia.foxcore.base.FoxValue;
import com.cydalia.foxcore.base.FoxValueDesc;
import com.cydalia.foxcore.listeners.IFoxConfigListener;
import com.cydalia.foxcore.listeners.IFoxInEventListener;
import com.cydalia.foxcore.listeners.IFoxServerBeforeShutdown;
import com.cydalia.foxcore.services.FoxDevService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Activator of a plug-in bundle that the integration tests build and upload: it registers a
 * shutdown, a config and an in-event listener through the core's API and writes what they are told
 * to ./probe.log in the core's working directory; each in-event is also raised as a message to confirm.
 * It also registers the node type 'probe.icon', whose description supplies its icon bytes.
 */
public class ProbeActivator implements BundleActivator {

	/** A node description that supplies its icon bytes itself. */
	public static class IconDesc extends FoxNodeDesc {
		/**
		 * Also the exact text the icon request is expected to answer; getIconBytes sends it as
		 * UTF-8.
		 */
		public static final String ICON = "probe icon";

		public IconDesc() {
			super("probe.icon", "Probe icon", null);
		}

		public byte[] getIconBytes() {
			return ICON.getBytes(StandardCharsets.UTF_8);
		}
	}

	/**
	 * Held in a field so that stop removes the very instance that start added.
	 */
	private final IconDesc iconDesc = new IconDesc();

	/** The bundle jar: the classes of this package from target/test-classes and a manifest. */
	public static byte[] jar() throws IOException {
		Manifest manifest = new Manifest();
		Attributes main = manifest.getMainAttributes();
		main.put(Attributes.Name.MANIFEST_VERSION, "1.0");
		main.putValue("Bundle-ManifestVersion", "2");
		// The symbolic name is the package name, which the tests use to pick this bundle out of
		// the core's bundle list.
		main.putValue("Bundle-SymbolicName", ProbeActivator.class.getPackageName());
		main.putValue("Bundle-Version", "1.0.0");
		main.putValue("Bundle-Activator", ProbeActivator.class.getName());
		// Every package the bundle's classes use from outside the bundle must be imported here, or
		// the framework cannot resolve the bundle.
		main.putValue("Import-Package", "com.cydalia.foxcore.base,com.cydalia.foxcore.listeners,"
				+ "com.cydalia.foxcore.services,org.osgi.framework");
		// The stream lists only the package's own class folder. Nested and anonymous classes are
		// separate files in it, so they are packed too.
		String dir = ProbeActivator.class.getPackageName().replace('.', '/');
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The path is relative, so jar() needs compiled test classes and the project root as its
		// working directory.
		try (JarOutputStream jar = new JarOutputStream(out, manifest);
				DirectoryStream<Path> classes = Files.newDirectoryStream(Path.of("target/test-classes", dir))) {
			for (Path c : classes) {
				jar.putNextEntry(new JarEntry(dir + "/" + c.getFileName()));
				jar.write(Files.readAllBytes(c));
			}
		}
		return out.toByteArray();
	}

	static void log(String line) {
		try {
			// The path is relative to the core process's working directory, so each core writes
			// its own file. APPEND keeps the lines written before a stop and restart.
			Files.writeString(Path.of("probe.log"), line + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		} catch (IOException e) {
			// A failed write is only printed, so the listener callback goes on.
			e.printStackTrace();
		}
	}

	static String name(FoxNode node) {
		// A null node is logged as "root".
		return node == null ? "root" : node.getName();
	}

	@Override
	public void start(BundleContext context) {
		log("started");
		FoxCoreService.getInstance().getFoxDescriptions().addFoxNodeDesc(iconDesc);
		FoxCoreService.getInstance().informMeBeforeShutdown(new IFoxServerBeforeShutdown() {
			public void beforeShutdown() {
				log("beforeShutdown");
			}

			public void beforeReboot() {
				log("beforeReboot");
			}
		});
		FoxDevService.getInstance().addConfigListener(new IFoxConfigListener() {
			// Only moves are logged. The other config callbacks stay empty so that the log holds
			// just the lines the tests expect.
			public void foxNodeMoved(FoxNode parent, FoxNode node, int pos) {
				log("moved " + name(node) + " into " + name(parent));
			}

			public void foxNodeAdded(FoxNode parent, FoxNode newNode, int pos) {}
			public void foxNodeDeleted(FoxNode node) {}
			public void foxNodeRenamed(FoxNode node) {}
			public void foxPropertyChanged(FoxNode node, String key, Object newValue, FoxValueDesc desc) {}
			public void foxNewConfigLoaded() {}
		});
		FoxDevService.getInstance().addInEventListener(new IFoxInEventListener() {
			public void inEvent(FoxNode node, String key, long timestamp, int prio, FoxValue value, FoxEventDesc desc) {
				log("in " + name(node) + " " + key);
				// Each in-event also becomes a message, which the tests look up and confirm.
				FoxCoreService.getInstance().getMsgManager().createMessage("in " + name(node) + " " + key, 0, 2, true, true);
			}
		});
	}

	@Override
	public void stop(BundleContext context) {
		log("stopped");
		FoxCoreService.getInstance().getFoxDescriptions().removeFoxNodeDesc(iconDesc);
	}
}
