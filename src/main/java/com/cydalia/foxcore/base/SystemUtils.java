package com.cydalia.foxcore.base;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.launch.Framework;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * OS and process helpers of the core.
 * <p>
 * Reboot and halt run the OS commands given by the system properties 'foxcore.reboot' and
 * 'foxcore.halt'; without 'foxcore.reboot' the system cannot be rebooted from the core.
 */
public class SystemUtils {

	private static final Logger logger = LoggerFactory.getLogger(SystemUtils.class);

	private static final String PROP_REBOOT = "foxcore.reboot";
	private static final String PROP_HALT = "foxcore.halt";

	// how long exitCore waits for the OSGi framework to stop before ending the JVM
	private static final long STOP_TIMEOUT_MS = 60000L;

	private static final String[] MACHINE_ID_FILES = { "/etc/machine-id", "/var/lib/dbus/machine-id" };

	/**
	 * Stops the core: stops the OSGi framework (so every bundle's stop() runs), then ends the JVM.
	 * Outside OSGi the JVM is ended at once.
	 */
	public static void exitCore() {
		FoxCoreService.getInstance().setBeforeShutdown(false);
		Bundle bundle = FrameworkUtil.getBundle(SystemUtils.class);
		BundleContext context = bundle != null ? bundle.getBundleContext() : null;
		if (context == null) {
			logger.info("Exiting core (no OSGi framework)");
			System.exit(0);
			return;
		}
		final Bundle systemBundle = context.getBundle(0);
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				logger.info("Exiting core: stopping OSGi framework");
				try {
					systemBundle.stop();
					if (systemBundle instanceof Framework) {
						((Framework) systemBundle).waitForStop(STOP_TIMEOUT_MS);
					}
				} catch (BundleException e) {
					logger.error("Could not stop OSGi framework", e);
				} catch (InterruptedException e) {
					logger.warn("Interrupted while waiting for the OSGi framework to stop");
				}
				System.exit(0);
			}
		}, "foxcore-exit");
		t.start();
	}

	public static boolean canReboot() {
		String cmd = System.getProperty(PROP_REBOOT);
		return cmd != null && !cmd.trim().isEmpty();
	}

	public static void rebootSystem() {
		runCommand(PROP_REBOOT);
	}

	public static void haltSystem() {
		runCommand(PROP_HALT);
	}

	// runs the OS command given by the system property
	private static void runCommand(String property) {
		String cmd = System.getProperty(property);
		if (cmd == null || cmd.trim().isEmpty()) {
			logger.warn("No command set in system property '{}'", property);
			return;
		}
		FoxCoreService.getInstance().setBeforeShutdown(PROP_REBOOT.equals(property));
		logger.info("Running '{}': {}", property, cmd);
		try {
			new ProcessBuilder(cmd.trim().split("\\s+")).inheritIO().start();
		} catch (IOException e) {
			logger.error("Could not run '{}': {}", cmd, e.getMessage());
		}
	}

	/**
	 * Returns a stable id of this machine (the OS machine id), null if there is none.
	 */
	public static String getHardDriveSerial() {
		for (String file : MACHINE_ID_FILES) {
			Path path = Paths.get(file);
			if (Files.isReadable(path)) {
				try {
					String id = new String(Files.readAllBytes(path), StandardCharsets.US_ASCII).trim();
					if (!id.isEmpty()) {
						return id;
					}
				} catch (IOException e) {
					logger.warn("Could not read {}: {}", file, e.getMessage());
				}
			}
		}
		logger.warn("No machine id found");
		return null;
	}

	/**
	 * Returns the first non-loopback IPv4 address of the network interfaces, null if there is none.
	 */
	public static InetAddress getLocalIPaddress() {
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
					if (addr instanceof Inet4Address && !addr.isLoopbackAddress()) {
						return addr;
					}
				}
			}
		} catch (SocketException e) {
			logger.warn("Could not read network interfaces: {}", e.getMessage());
		}
		return null;
	}

	public static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[4096];
		int len;
		while ((len = in.read(buf)) != -1) {
			out.write(buf, 0, len);
		}
	}
}
