/*
 * Keeps a concurrent registry of template descriptors keyed by id. The registry is filled by
 * parsing *.tdesc JSON files with Jackson, either from the local storage directory or from a
 * "templates" folder in each installed OSGi bundle. Adding or removing a template bumps a version
 * counter and fires a change event through FoxChangesFactory. A removal is signalled by an event
 * whose four lists are all null. getTemplateDesc reads the local directory on first use or while
 * the registry is empty, then scans the bundles if the id is still missing.
 */
package com.cydalia.foxcore.base;

import ch.qos.logback.classic.Logger;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydalia.foxcore.listeners.FoxChangesFactory;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.slf4j.LoggerFactory;

public class FoxTemplates {
	
	private Logger logger = (Logger) LoggerFactory.getLogger(getClass());
	
	/**
	 * Keyed by template id; ConcurrentHashMap rejects null keys, so a template without an id fails
	 * when stored.
	 */
	private ConcurrentMap<String, FoxTemplateDesc> templates = new ConcurrentHashMap<String, FoxTemplateDesc>();
	
	/**
	 * Incremented on each accepted add and on each remove, even of an id that was never stored; a
	 * rejected duplicate and setTemplates leave it unchanged.
	 */
	private long version;
	
	public long getVersion() {
		return version;
	}
	
	public FoxTemplates() {
		
	}
	
	/**
	 * Set only by the no-argument loadTemplates, whether or not the directory existed; the bundle
	 * scan never sets it.
	 */
	private boolean firstLoaded = false; 
	
	public void loadTemplates(BundleContext context) {
		if(context==null){
			logger.error("Templates requested, but could not be loaded at this time. Some bundles are probably started in wrong order! (startlevel)");
			return;
		}
		
        // The context just reaches the framework; every installed bundle is searched, not only the
        // caller's.
        Bundle[] bundles = context.getBundles();
        
        for(Bundle bundle : bundles){
        	URL url = FileLocator.find(bundle, new Path("templates"), null);
        	if(url!=null){
        		logger.debug("Template folder found at: {}", url);
        		try {
					ObjectMapper objectMapper = new ObjectMapper(); 
					try {
						// Converts the bundle entry to a plain file URL so java.io.File can list
						// the folder.
						url = FileLocator.toFileURL(url);
					}catch(Exception e) {
						logger.error("URL could not be converted!");
						return;
					}
					File base = new File(url.getPath());
					List<File> tpls = getTemplateDescFiles(base);
					// A duplicate id is logged and skipped by addTemplateDesc, and an IOException
					// from any file ends the scan of this bundle's folder only.
					for (File f : tpls) {
						InputStream is = new FileInputStream(f);
						FoxTemplateDesc td =  objectMapper.readValue(is, FoxTemplateDesc.class); 
						addTemplateDesc(td);
						logger.debug("Template {} [{}] added", td.getName(), td.getId());
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
        	}
        }
	}
	
	public void loadTemplates() {
		File base = new File(FoxCoreService.STORAGE_TEMPLATES);
		if(base.exists()) {
			try {
				ObjectMapper objectMapper = new ObjectMapper(); 
				List<File> tpls = getTemplateDescFiles(base);
				for (File f : tpls) {
					InputStream is = new FileInputStream(f);
					FoxTemplateDesc td =  objectMapper.readValue(is, FoxTemplateDesc.class); 
					addTemplateDesc(td);
					logger.debug("Template {} [{}] added", td.getName(), td.getId());
				}
			}catch (IOException e) {
				e.printStackTrace();
			}
		}else {
			logger.warn("Template directory '{}' not found!", FoxCoreService.STORAGE_TEMPLATES);
		}
		// Set even when the directory was missing or a file failed, so later calls re-read the
		// directory only while the registry is empty.
		firstLoaded = true;
	}

	public static List<File> getTemplateDescFiles(File basePath) {
		List<File> matches = new ArrayList<>();
		// A missing path or a plain file yields an empty list, so callers can loop without checks.
		if (!basePath.isDirectory()) {
			return matches;
		}
		FileFilter filter = new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				String suffix = ".tdesc";
				// Only regular files whose names end exactly in ".tdesc" match; subfolders are not
				// searched and "X.TDESC" is skipped.
				if (pathname.isFile() && (pathname.getName().endsWith(suffix))) {
					return true;
				}
				return false;
			}
		};
		File[] listed = basePath.listFiles(filter);
		for (File f : listed) {
			matches.add(f);
		}
		return matches;
	}

	public Collection<FoxTemplateDesc> getTemplates() {
		return templates.values();
	}

	/**
	 * Replaces the whole registry without bumping the version or firing events; null just empties
	 * it.
	 */
	public void setTemplates(List<FoxTemplateDesc> templates) {
		this.templates.clear();
		if (templates == null) return;
		for(FoxTemplateDesc t : templates) {
			this.templates.put(t.getId(), t);
		}
	}

	public void addTemplateDesc(FoxTemplateDesc td) {
		// A duplicate id is rejected, not merged; to replace a template, remove it first, which
		// fires a removal event, then add the new one.
		FoxTemplateDesc exists = this.templates.get(td.getId());
		if(exists!=null) {
			logger.warn("template: [{}] exists already (no update allowed - must be removed first!)", td.getId());
			return; //template exists already
		}
		// Each list is copied into a new LinkedList before firing, so listeners get their own
		// lists rather than the template's map views; an absent part stays null.
		version++;
		this.templates.put(td.getId(), td);
		//notify new version
		FoxChangesFactory.getInstance().fireTplDescChanged(
				td.getId(), 
				td.getInDescs() == null ? null : new LinkedList<>(td.getInDescs()),
				td.getOutDescs() == null ? null : new LinkedList<>(td.getOutDescs()),
				td.getPropDescs() == null ? null : new LinkedList<>(td.getPropDescs()), 
				td.getEnums() == null ? null : new LinkedList<>(td.getEnums()));
	}

	public void removeTemplateDesc(FoxTemplateDesc td) {
		version++;
		this.templates.remove(td.getId());
		//empty event = indicates removal
		FoxChangesFactory.getInstance().fireTplDescChanged(td.getId(), null, null, null, null);
	}

	public FoxTemplateDesc getTemplateDesc(String id, BundleContext context) {
		if (!firstLoaded || this.templates == null || this.templates.isEmpty()) {
			//loads templates from the local template directory, not from bundles
			loadTemplates();
			if (this.templates != null && !this.templates.isEmpty()) {
				logger.info("Templates loaded from {}.", FoxCoreService.STORAGE_TEMPLATES);
			}
		}
		// done?
		FoxTemplateDesc td = this.templates.get(id);
		if (td != null) return td;
		// Uses the context of the bundle that loaded this class to reach all installed bundles.
		Bundle bundle = FrameworkUtil.getBundle(this.getClass());
		loadTemplates(bundle.getBundleContext());
		// Each miss in the registry triggers a full bundle scan, in which templates already stored
		// are only logged as existing.
		if ((this.templates != null) && (!this.templates.isEmpty()) ) {
			logger.info("Templates loaded from bundles.");
			td = this.templates.get(id);
			if (td != null) return td;
		}
		logger.error(new StringBuilder("No Templates found for id:").append(id).toString());
		return null;
	}

}
