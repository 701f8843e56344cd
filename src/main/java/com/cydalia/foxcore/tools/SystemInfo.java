/*
 * Builds diagnostic text from the JVM runtime, the system properties and the file system of the
 * working directory. Info() joins OsInfo(), three memory lines and DiskInfo() into one string.
 * Every value is read at call time, so two calls can give different figures.
 */
package com.cydalia.foxcore.tools;

import java.io.File;

/**
 * System information for diagnostics: memory (from Runtime), OS (from the system properties) and the
 * file system of the working directory. The text methods end their lines with {@code <br/>}.
 */
public class SystemInfo {

	private Runtime runtime = Runtime.getRuntime();

	public long totalMem() {
		// Memory currently allocated to the JVM, not the maximum; maxMemory is reported only in
		// Info().
		return runtime.totalMemory();
	}

	public String OSname() {
		return System.getProperty("os.name");
	}

	public String OSversion() {
		return System.getProperty("os.version");
	}

	public String OsArch() {
		return System.getProperty("os.arch");
	}

	public String OsInfo() {
		StringBuilder sb = new StringBuilder();
		sb.append("OS: ").append(OSname()).append("<br/>");
		sb.append("Version: ").append(OSversion()).append("<br/>");
		sb.append("Architecture: ").append(OsArch()).append("<br/>");
		sb.append("Available processors (cores): ").append(runtime.availableProcessors()).append("<br/>");
		return sb.toString();
	}

	public String DiskInfo() {
		// The empty path resolves to the working directory. The space figures are for the
		// partition holding it, and File reports 0 when it cannot read a size.
		File dir = new File("").getAbsoluteFile();
		StringBuilder sb = new StringBuilder();
		sb.append("Working directory: ").append(dir.getPath()).append("<br/>");
		sb.append("Total space (bytes): ").append(dir.getTotalSpace()).append("<br/>");
		sb.append("Free space (bytes): ").append(dir.getFreeSpace()).append("<br/>");
		sb.append("Usable space (bytes): ").append(dir.getUsableSpace()).append("<br/>");
		return sb.toString();
	}

	public String Info() {
		StringBuilder sb = new StringBuilder();
		sb.append(OsInfo());
		sb.append("Free memory (bytes): ").append(runtime.freeMemory()).append("<br/>");
		sb.append("Allocated memory (bytes): ").append(runtime.totalMemory()).append("<br/>");
		sb.append("Max memory (bytes): ").append(runtime.maxMemory()).append("<br/>");
		sb.append(DiskInfo());
		return sb.toString();
	}
}
