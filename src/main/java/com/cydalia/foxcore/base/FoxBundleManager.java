/*
 * Manages bundles stored as jar files under FoxCoreService.STORAGE_BUNDLES: it installs them into
 * the OSGi framework, starts, stops, updates, uninstalls and deletes them, and reports each change
 * through FoxChangesFactory as a BundleInfo. readBundleInfo parses a jar's manifest for its
 * symbolic name and version, which installBundle, uninstallBeforeDelete and getBundles compare
 * against installed bundles. Templates found under a bundle's templates folder are loaded on start
 * and update and registered with FoxTemplates; bundleTemplates remembers them per bundle so that
 * stop, update and uninstall remove exactly those. Starting calls replaceGhostsWith on the
 * configuration, and uninstalling calls replaceWithGhost.
 */
package com.cydalia.foxcore.base;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydalia.foxcore.listeners.Changes;
import com.cydalia.foxcore.listeners.FoxChangesFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.Version;
import org.osgi.framework.startlevel.BundleStartLevel;
import org.slf4j.LoggerFactory;

public class FoxBundleManager {
	private ch.qos.logback.classic.Logger logger = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(getClass());
	/**
	 * Supplied by the constructor and used for every install and id lookup.
	 */
	BundleContext context;
	
	public FoxBundleManager(BundleContext _context) {
		context = _context;
		startup();
	}
	
	private void startup() {
		logger.info("Bundle manager started...");
		
	}
	

	/**
	 * bundles will always get installed from bundle folder file
	 * @param name
	 * @return bundleID
	 */
	public long installBundle(String name) {
		// Stays 0 when the framework rejects the install with a BundleException.
		long id = 0;
		try {
			// The suffix is appended only when missing, so "foo" and "foo.jar" name the same file.
			if(!name.endsWith(".jar")) {
				name = name+".jar";
			}
			
			// prüfen ob das bundlefile schon installiert ist
			BundleInfo info = readBundleInfo(new File(FoxCoreService.STORAGE_BUNDLES+name));
			// readBundleInfo returns null for a missing file or a jar without a manifest entry;
			// the duplicate check is then skipped and the install is attempted anyway.
			if(info != null) {
				// check for already existing bundle
				List<Bundle> installed = getInstalledBundles();
				// Example: installed com.x 1.0.0 and file com.x 1.1.0 uninstalls the old bundle
				// and installs the new one; file com.x 1.0.0 returns the existing id without
				// installing.
				for(Bundle installedBundle : installed) {
					// already an bundle with same symbolicName is installed
					if(installedBundle.getSymbolicName().equals(info.getSymbolicName())) {
						if(installedBundle.getVersion().equals(info.getVersion())) {
							logger.debug("Bundle with same version already installed - we do nothing here");
							return installedBundle.getBundleId();
						}
						else {
							logger.debug("Bundle with different version already installed!! - uninstall old bundle...");
							uninstallBundle(installedBundle.getBundleId());
						}
					}
				}
			}
			
			// The location is a file URL relative to the process working directory.
			Bundle bundle = context.installBundle("file:./bundles/"+name);
			BundleInfo bi = createBundleInfo(bundle);
			id = bundle.getBundleId();
			FoxChangesFactory.getInstance().fireBundleChanged(bi, Changes.TYPE_CHANGED);
		} catch (BundleException e) {
			e.printStackTrace();
		}
		
		return id;
	}


	private BundleInfo createBundleInfo(Bundle bundle) {
		BundleInfo bi = new BundleInfo();
		// Activate is always true here, because the info describes a bundle the framework already
		// holds.
		bi.setActivate(true);
		bi.setBundleId(bundle.getBundleId());
		bi.setLastModified(bundle.getLastModified());
		bi.setState(bundle.getState());
		bi.setSymbolicName(bundle.getSymbolicName());
		bi.setVersion(bundle.getVersion());
		bi.setName(bundle.getHeaders().get("Bundle-Name"));
		bi.setVendor(bundle.getHeaders().get("Bundle-Vendor"));
		return bi;
	}
	
	public void startBundle(long id) {
		try {
			Bundle bundle = context.getBundle(id);
			logger.debug("start Bundle id:{}, name={}", id, bundle.getSymbolicName());
			
			try {
				// Every started bundle is placed on start level 4; if adapt throws
				// IllegalArgumentException, the current level is kept.
				BundleStartLevel bundleStartLevel = bundle.adapt(BundleStartLevel.class);
				bundleStartLevel.setStartLevel(4);
				
			} catch (IllegalArgumentException e) {
				// nothing to change
			}
			// A BundleException from start skips the notification, template loading and the
			// replaceGhostsWith call.
			bundle.start();
			FoxChangesFactory.getInstance().fireBundleChanged(createBundleInfo(bundle), Changes.TYPE_CHANGED);
			
			loadTemplatesFromBundle(bundle);
			// ghosts in der projectconfiguration nun umwandeln sofern welche dafür da sind
			FoxCoreService.getInstance().getFoxConfiguration().replaceGhostsWith(bundle.getSymbolicName());
			
		} catch (BundleException e) {
			e.printStackTrace();
		}
	}
	
	public void stopBundle(long id) {
		try {
			Bundle bundle = context.getBundle(id);
			logger.debug("stop Bundle id:{}, name={}", id, bundle.getSymbolicName());
			// Templates are removed only after the bundle stopped successfully.
			bundle.stop();
			unloadTemplatesFromBundle(bundle);
			FoxChangesFactory.getInstance().fireBundleChanged(createBundleInfo(bundle), Changes.TYPE_CHANGED);
		} catch (BundleException e) {
			e.printStackTrace();
		}
	}
	
	public void updateBundle(long id) {
		try {
			Bundle bundle = context.getBundle(id);
			logger.debug("update Bundle id:{}, name={}", id, bundle.getSymbolicName());
			// After the update, the old templates are dropped and the folder is read again, so the
			// registry reflects the new jar content.
			bundle.update();
			unloadTemplatesFromBundle(bundle);
			
			loadTemplatesFromBundle(bundle);
			FoxChangesFactory.getInstance().fireBundleChanged(createBundleInfo(bundle), Changes.TYPE_CHANGED);
		} catch (BundleException e) {
			e.printStackTrace();
		}
	}
	
	public void uninstallBundle(long id) {
		try {
			Bundle bundle = context.getBundle(id);
			logger.debug("uninstall Bundle id:{}, name={}", id, bundle.getSymbolicName());
			
			// platzhalter einsetzen für das Bundle
			FoxCoreService.getInstance().getFoxConfiguration().replaceWithGhost(bundle.getSymbolicName());

			unloadTemplatesFromBundle(bundle);
			bundle.uninstall();
			// The Bundle object still answers getters after uninstall, and its reported state is
			// then UNINSTALLED.
			FoxChangesFactory.getInstance().fireBundleChanged(createBundleInfo(bundle), Changes.TYPE_CHANGED);
			
		} catch (BundleException e) {
			e.printStackTrace();
		}
	}
	
	public void deleteBundleFile(String bundleName) {
		if(bundleName == null) return;
		
		if(!bundleName.endsWith(".jar")) {
			bundleName = bundleName+".jar";
		}
		// if bundle is installed -> uninstall it first
		BundleInfo bi = uninstallBeforeDelete(bundleName);
		logger.debug("delete Bundle file, name={}", bundleName);
		File file = new File(FoxCoreService.STORAGE_BUNDLES+bundleName);
		if(file.exists()) {
			file.delete();
			
			if(bi == null) {
				bi = new BundleInfo();
				// extract symbolicName / version 
				bundleName = bundleName.substring(0, bundleName.length()-4);
				String[] split = bundleName.split("_");
				if(split.length != 2) {
					logger.error("Bundle name could not be splitted correctly:{}", bundleName);
					return;
				}
				bi.setSymbolicName(split[0]);
				bi.setVersion(new Version(split[1]));
			}
			FoxChangesFactory.getInstance().fireBundleChanged(bi, Changes.TYPE_REMOVED);
		} else {
			logger.warn("Bundle for delete not found: {}", bundleName);
		}
		
	}
	
	
	/**
	 * just returns the installed bundles, without framework and library bundles
	 */
	private List<Bundle> getInstalledBundles() {
		Bundle[] bundles = context.getBundles();
		if(bundles == null) return null;
		List<Bundle> bList = new ArrayList<Bundle>();
		// Bundles whose symbolic name starts with one of these framework or library prefixes are
		// left out of the result.
		for(Bundle b : bundles) {
			if(b.getSymbolicName().startsWith("org.eclipse")) continue;
			if(b.getSymbolicName().startsWith("javax.")) continue;
			if(b.getSymbolicName().startsWith("com.fasterxml.jackson")) continue;
			if(b.getSymbolicName().startsWith("org.apache.felix")) continue;
			bList.add(b);
			
		}
		return bList;
		
	}


	public List<BundleInfo> getBundles() {
		List<BundleInfo> bundles = new ArrayList<BundleInfo>();
		// first: get installed bundles from framework
		List<Bundle> installed = getInstalledBundles();
		File file = new File(FoxCoreService.STORAGE_BUNDLES);
		File base = new File(file.getAbsolutePath());
		
		// Jar files are read first; then each installed bundle is matched against them by symbolic
		// name.
		List<File> bundleFiles = getBundleFiles(base);
		if(bundleFiles != null) {
			for(File f : bundleFiles) {
				BundleInfo bundleInfo = readBundleInfo(f);
				if(bundleInfo == null) {
					continue;
				}
				
				// something went wrong here
				if(bundleInfo.getSymbolicName() == null) continue;
				
				// Overwrites the size and date with the same file values that readBundleInfo
				// already stored.
				bundleInfo.setFileSize(f.length());
				bundleInfo.setFileDate(f.lastModified());
				bundles.add(bundleInfo);
			}
		}	
		
		if(installed == null) return bundles;
		for(Bundle bundle : installed) {
			
			// search for this bundle in the foundfiles.
			for(BundleInfo bi : bundles) {		
				if(bundle.getSymbolicName().equals(bi.getSymbolicName())) {
					logger.info("bundle found:"+bi.getSymbolicName()+", VerFile:"+bi.getVersion()+", VerInst:"+bundle.getVersion());
					// Version ok
					if(bundle.getVersion().equals(bi.getVersion())) {
						bi.setActivate(true);
						bi.setLastModified(bundle.getLastModified());
						bi.setState(bundle.getState());
						bi.setBundleId(bundle.getBundleId());
						logger.debug("version match!");
					}
				}
			}			
		}
		return bundles;
	}
	
	
	public BundleInfo readBundleInfo(File file)  {
		BundleInfo bi = null;
		if(file.exists()) {
    		
			try (BufferedInputStream inputBuffer = new BufferedInputStream(new FileInputStream(file));
					ZipInputStream zip = new ZipInputStream(inputBuffer)) {
				ZipEntry entry = null;

	    		// Entries are scanned until the manifest is found, and the loop stops after
	    		// reading it.
	    		while ((entry = zip.getNextEntry()) != null) {
	    			logger.trace("zipentry: {}, size:{}, isDir:{}", entry.getName(), entry.getSize(), entry.isDirectory());
	    			if("META-INF/MANIFEST.MF".equals(entry.getName())) {
	    				ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    				byte[] buf = new byte[1024];
	    				int len;
	    				while ((len = zip.read(buf)) > -1) {
	    					baos.write(buf, 0, len);
	    				}
	    				String str = new String (baos.toByteArray());
	    				if(str != null) {
	        				// Lines are split on CRLF only, and each line on every colon; example:
	        				// "Bundle-SymbolicName: com.x;singleton:=true" gives parts[1] "
	        				// com.x;singleton", and the part before the semicolon, trimmed, is
	        				// "com.x".
	        				String[] lines = str.split("\r\n");
	        				bi = new BundleInfo();
	        				for(String line : lines) {
	        					
	        					String[] parts = line.split(":");
	        					if(parts != null && parts.length >= 2) {
	        						if("Bundle-Name".equals(parts[0])) {
	        							bi.setName(parts[1].trim());
	        						}
	        						else if("Bundle-Version".equals(parts[0])) {
	        							bi.setVersion(new Version(parts[1].trim()));
	        						}
	        						else if("Bundle-Vendor".equals(parts[0])) {
	        							// Drops exactly one leading character, the space after the
	        							// colon, rather than trimming.
	        							bi.setVendor(parts[1].substring(1));
	        						}
	        						else if("Bundle-SymbolicName".equals(parts[0])) {
	        							String[] sp = parts[1].split(";");
	        							if(sp.length >= 1) {
		        							bi.setSymbolicName(sp[0].trim());
	        							}
	        						}
	        					}		    		            
	        		            
	        		        } 
		        			// Both lastModified and fileDate take the file's timestamp, since no
		        			// framework data is known here.
		        			bi.setFileSize(file.length());
		        			bi.setLastModified(file.lastModified());
		        			bi.setFileDate(file.lastModified());
	    				}
	    				break;
	    			}
	    		}
				
			
			
			} 
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		return bi;
	}
	
	
	private List<File> getBundleFiles(File basePath) {
		logger.info("Search for bundles in:"+basePath.getAbsolutePath());
		List<File> matches = new ArrayList<File>();
		if (basePath.isDirectory()) {

		    // Keeps only regular files whose name ends in .jar.
		    FileFilter filter = new FileFilter() {
		        @Override
				public boolean accept(File pathname) {
		            String suffix = ".jar";
		            if (pathname.isFile() && pathname.getName().endsWith(suffix)) {
		                return true;
		            }
		            return false;
		        }
		    };
		    File[] fs = basePath.listFiles(filter);
		    for (File f : fs) matches.add(f);

		}

		return matches;
	}
	
	
	public BundleInfo uninstallBeforeDelete(String bundleName) {
		
		BundleInfo info = readBundleInfo(new File(FoxCoreService.STORAGE_BUNDLES+bundleName));
		if(info == null) return null;
		List<Bundle> installed = getInstalledBundles();
		// A bundle is uninstalled only when both symbolic name and version match; uninstallBundle
		// already removes its templates, so the next unloadTemplatesFromBundle call finds no
		// entry.
		for(Bundle installedBundle : installed) {
			if(installedBundle.getSymbolicName().equals(info.getSymbolicName())) {
				if(installedBundle.getVersion().equals(info.getVersion())) {
					logger.debug("Bundle is installed, so we uninstall it now...");
					uninstallBundle(installedBundle.getBundleId());
					unloadTemplatesFromBundle(installedBundle);
					return info;// gefunden
				}
			}
		}
		return null;
	}
	
	
	/**
	 * Keyed by Bundle object; each load replaces the bundle's entry with a fresh list.
	 */
	private Map<Bundle, List<FoxTemplateDesc>> bundleTemplates = new HashMap<Bundle, List<FoxTemplateDesc>>();
	
	private void loadTemplatesFromBundle(Bundle bundle) {
		
		// 1. folder
		List<FoxTemplateDesc> bTemplates = new LinkedList<FoxTemplateDesc>();
		// The list is stored before scanning, so a bundle without a templates folder still gets an
		// empty entry.
		bundleTemplates.put(bundle, bTemplates);
		
		URL url = FileLocator.find(bundle, new Path("templates"), null);
		if(url != null) {
			logger.info("Template folder found at: {}", url);
			
			InputStream is;
			try {
				ObjectMapper objectMapper = new ObjectMapper();
				try {
					// Converting to a file URL lets the folder be read as a File; on failure the
					// method returns and the entry stays empty.
					url = FileLocator.toFileURL(url);
				} catch (Exception e) {
					logger.error("URL could not be converted!");
					return;
				}
				
				File base = new File(url.getPath());
				
				List<File> tpls = FoxTemplates.getTemplateDescFiles(base);
				// Each template file is parsed, registered and remembered; an IOException ends the
				// loop, while templates added so far stay registered and tracked.
				for(File f : tpls) {
					is = new FileInputStream(f);
					
					FoxTemplateDesc td = objectMapper.readValue(is, FoxTemplateDesc.class);			
					FoxCoreService.getInstance().getFoxTemplates().addTemplateDesc(td);
					bTemplates.add(td);
					logger.info("Template {} [{}] added", td.getName(), td.getId());
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		}
		
		
	}
	
	private void unloadTemplatesFromBundle(Bundle bundle) {
		// The entry is removed first, then each of its templates is unregistered from
		// FoxTemplates.
		List<FoxTemplateDesc> bTemplates = bundleTemplates.get(bundle);
		if(bTemplates != null) {
			bundleTemplates.remove(bundle);
			for(FoxTemplateDesc td : bTemplates) {
				FoxCoreService.getInstance().getFoxTemplates().removeTemplateDesc(td);
			}
		}
		
	}
	
	
	
	/**
	 * Non-static inner holder filled either from a jar manifest or from an installed Bundle.
	 */
	public class BundleInfo {
		private String name;
		private String symbolicName;
		private Version version;
		private String vendor;

		private long bundleId;
		/**
		 * Defaults to UNINSTALLED so entries known only from a file read as not installed.
		 */
		private int state = Bundle.UNINSTALLED;
		private long lastModified;
		/**
		 * True only for info built from an installed bundle or for a file entry whose version
		 * matches an installed bundle.
		 */
		private boolean activate;

		private long fileSize;
		private long fileDate;
		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
		public String getSymbolicName() {
			return symbolicName;
		}
		public void setSymbolicName(String symbolicName) {
			this.symbolicName = symbolicName;
		}
		public Version getVersion() {
			return version;
		}
		public void setVersion(Version version) {
			this.version = version;
		}
		public String getVendor() {
			return vendor;
		}
		public void setVendor(String vendor) {
			this.vendor = vendor;
		}
		public long getBundleId() {
			return bundleId;
		}
		public void setBundleId(long bundleId) {
			this.bundleId = bundleId;
		}
		public int getState() {
			return state;
		}
		public void setState(int state) {
			this.state = state;
		}
		public long getLastModified() {
			return lastModified;
		}
		public void setLastModified(long lastModified) {
			this.lastModified = lastModified;
		}
		public boolean isActivate() {
			return activate;
		}
		public void setActivate(boolean activate) {
			this.activate = activate;
		}
		public long getFileSize() {
			return fileSize;
		}
		public void setFileSize(long fileSize) {
			this.fileSize = fileSize;
		}
		public long getFileDate() {
			return fileDate;
		}
		public void setFileDate(long fileDate) {
			this.fileDate = fileDate;
		}
	}
	
}
