/*
 * Serves as the base for bundle activators: on start it may check a license through FoxCoreService
 * and, if the bundle passes or needs none, lets the subclass register node descriptions via
 * registerNodeDesc. Each registered id is kept in regNodeDescs so that stop can remove the same
 * descriptions again. A subclass implementing IFoxLicense that fails the check is refused quietly,
 * because start returns without registering anything. registerNodeDesc reads a JSON node
 * description through the bundle's class loader, copies it into a FoxNodeDesc, resolves its
 * templates and implementation class, then publishes it.
 */
package com.cydalia.foxcore.base;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydalia.foxcore.jsonmodel.ExportModel;
import com.cydalia.foxcore.services.IFoxLicense;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.slf4j.LoggerFactory;

/**
 * base class for all bundle activators
 *
 */
public abstract class FoxActivator implements BundleActivator {

	/**
	 * Set in start and cleared in stop; registerNodeDesc passes it on when resolving templates, so
	 * it is only meaningful between those two calls.
	 */
	private BundleContext context;
	private ch.qos.logback.classic.Logger logger = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(getClass());

	/**
	 * Ids are added by registerNodeDesc in registration order, and stop walks this list to
	 * unregister them.
	 */
	private List<String> regNodeDescs = new ArrayList<String>();
	
	BundleContext getContext() {
		return context;
	}

	public void start(BundleContext bundleContext) throws Exception {
		context = bundleContext;
		
		// 1. Lizenzpruefung nur durchfuehren wenn Bundle IFoxLicense implementiert
		if(this instanceof IFoxLicense) {
			// Stays false unless one of the passing branches below sets it, so any other path
			// leaves the bundle without nodes.
			boolean hasLic = false;
			logger.debug("BUNDLE NEEDS LICENSE:"+context.getBundle().getSymbolicName());
			
			// 1A. gibt es eine gueltige Lizenz dafuer?
			FoxValidBundle b = FoxCoreService.getInstance().canRunBundle(context.getBundle().getSymbolicName());
			// A null result means no license entry exists for this symbolic name, and the bundle
			// is refused.
			if(b != null) {
				b.setName((String)context.getBundle().getHeaders().get("Bundle-Name"));
				
				// A trial timestamp above zero marks a trial license; zero or less is treated as a
				// full license.
				if(b.getTrialTs() > 0) {
					// Testversion -> pruefen ob
					// a) allowed (IFoxLicense)
					if( ((IFoxLicense)this).licAllowTrial() ) {
						// und b) noch nicht abgelaufen ist (30 Tage nach trialTs)
						long now = System.currentTimeMillis();
						// Before this fixed reference time the clock is taken as unset, so the
						// trial is not checked and hasLic stays false.
						if(now < 1515142767000L) {
							logger.warn("time is not set. can not check trial license for bundle '"+context.getBundle().getSymbolicName()+"'");
						} else {
							// remaining time
							long rem = (b.getTrialTs() + 2592000000L) - now;
							// Example: a trial started 10 days ago (864000000 ms) gives rem =
							// 2592000000 - 864000000 = 1728000000, and 1728000000 / 86400000 = 20
							// days left; integer division truncates, so half a day left logs 0 but
							// still passes.
							if(rem > 0) {
								logger.info("license OK (trial), days left:"+(rem/86400000L));
								hasLic = true;
							} else {
								logger.warn("trial license expired for bundle '"+context.getBundle().getSymbolicName()+"'");
							}
						}
					} else {
						logger.warn("no trial license allowed for bundle '"+context.getBundle().getSymbolicName()+"'");
					}					
				} else {
					// Vollversion
					logger.debug("license OK (full)");
					hasLic = true;
				}
			} else {
				logger.warn("no valid license for bundle '"+context.getBundle().getSymbolicName()+"'");
			}
			// Returning here skips registerNodeDescs, so no node of this bundle becomes available.
			if(!hasLic) {
				// Activator wird nicht aktiviert, damit ist auch kein Knoten verfuegbar und im Framework enthalten
				return;
			}
		}
		
		registerNodeDescs();
	}

	
	
	public void stop(BundleContext bundleContext) throws Exception {
		context = null;
		
		// Each recorded id is looked up in the shared descriptions and the found description is
		// removed.
		for(String ndescId : regNodeDescs) {
			FoxNodeDesc nd = FoxCoreService.getInstance().getFoxDescriptions().getFoxNodeDesc(ndescId);
			FoxCoreService.getInstance().getFoxDescriptions().removeFoxNodeDesc(nd);
			logger.info("unregistering nodeDesc: {}", ndescId);
		}
	}
	
	/**
	 * will be called at bundle start to register all nodes
	 * call register nodeDesc for all Nodes.
	 */
	protected abstract void registerNodeDescs();

	protected void registerNodeDesc(String ndesc) {
		Bundle bundle = FrameworkUtil.getBundle(this.getClass());

		ClassLoader classLoader = this.getClass().getClassLoader();
		// The resource path is built from the descs/ prefix, the description id and the .ndesc
		// suffix, relative to the class loader root.
		String fullPath = FoxUtils.concat("descs/", ndesc, ".ndesc");
		logger.debug("search NodeDesc: {} ",fullPath);
		// The trace dump opens and drains its own stream, which is why the parse below opens the
		// resource a second time.
		if(logger.isTraceEnabled()) {
			InputStream is = classLoader.getResourceAsStream(fullPath);
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int len;
			try {
				while ((len = is.read(buf)) > -1)
				{
				    os.write(buf, 0, len);
				}
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			String content = new String(os.toByteArray());
			logger.trace("content: {} \n",content);
			
		}
		
		ObjectMapper objectMapper = new ObjectMapper();
		InputStream is = classLoader.getResourceAsStream(fullPath);
		try {
			ExportModel em = objectMapper.readValue(is, ExportModel.class);
			FoxNodeDesc nd = new FoxNodeDesc(em.getId());
			nd.setName(em.getName());
			nd.setDesc(em.getDesc());
			nd.setManuf(em.getManuf());
			nd.setPath(em.getPath());
			// The version comes from the bundle itself, not from the JSON.
			nd.setVersion(bundle.getVersion().toString());
			
			nd.setInDescs(em.getInDescs());
			nd.setOutDescs(em.getOutDescs());
			nd.setPropDescs(em.getPropDescs());
			nd.setEnums(em.getEnums());
			nd.setSysTag(em.getSysTag());
			nd.setFlags(em.getFlags());
			
			// Each template id is resolved through FoxCoreService's templates; ids not found are
			// logged and dropped, so the list may be shorter than the ids given.
			List<String> tplIds = em.getTemplateIds();
			if(tplIds != null) {
				List<FoxTemplateDesc> tds = new ArrayList<FoxTemplateDesc>();
				for(String s : tplIds) {
					FoxTemplateDesc td = FoxCoreService.getInstance().getFoxTemplates().getTemplateDesc(s, context);
					if(td != null) {
						tds.add(td);
					}
					else {
						logger.error("Template description not found: {}, for nodeId: {}", s, em.getId());
					}
				}
				nd.setTemplateDescs(tds);
			}
			
			try {
				// The class is loaded and initialised with the bundle's class loader; a class that
				// is not a FoxNode makes asSubclass throw ClassCastException.
				Class<? extends FoxNode> c = Class.forName(em.getImplClass(), true, classLoader).asSubclass(FoxNode.class);
				nd.setNodeClass(c);
			} catch (ClassNotFoundException e) {
				logger.error("ERROR: FoxNode implementation class not found: {}", em.getImplClass());
			}
			// The id is recorded before publishing, so stop removes it later; a missing
			// implementation class still lets the description be registered without a node class.
			this.regNodeDescs.add(em.getId());
			FoxCoreService.getInstance().getFoxDescriptions().addFoxNodeDesc(nd, bundle);
			is.close();
		} 
		catch (JsonParseException e) 
		{
			// A parse or mapping failure in readValue happens before any registration, so nothing
			// is recorded or published.
			e.printStackTrace();
		} 
		catch (JsonMappingException e) 
		{
			e.printStackTrace();
		}
		catch (IOException e) 
		{
			e.printStackTrace();
		}
	}
}
