/*
 * On bundle start, registers a FoxDevService and opens a tracker for it, creates a JettyServer,
 * and prepares the shared FoxCoreService singleton: it creates storage, may switch to offline
 * mode, and receives the bundle context, the server and a new configuration. It then registers the
 * built-in ghost node description and activates the server last. Stop runs roughly in reverse: it
 * deactivates the server, shuts down the calendar manager, stops both handlers and closes the
 * trackers that were opened.
 */
package com.cydalia.foxcore.base;

import com.cydalia.foxcore.jetty.JettyServer;
import com.cydalia.foxcore.services.FoxDevService;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleListener;
import org.osgi.util.tracker.ServiceTracker;

public class Activator implements BundleActivator {

	private BundleContext fContext;
	private JettyServer jettyServer;
	private ServiceTracker dictionaryServiceTracker;
	FoxCoreService foxCoreService;
	FoxDevService foxDevService;
	private ServiceTracker foxDevServiceTracker;

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext)
	 */
	@Override
	public void start(BundleContext context) throws Exception {
		this.fContext = context;

		context.addBundleListener(new BundleListener() {
			public void bundleChanged(BundleEvent event) {
			}
		});

		// register the development service
		foxDevService = new FoxDevService();
		// The service is registered under its class name with an empty property table; the tracker
		// below follows the same class name.
		Hashtable props = new Hashtable();
		context.registerService(FoxDevService.class.getName(), foxDevService, props);
		foxDevServiceTracker = new ServiceTracker(context, FoxDevService.class.getName(),
				null);
		foxDevServiceTracker.open();

		jettyServer = new JettyServer();
		foxCoreService = FoxCoreService.getInstance();
		// Storage is created on the singleton before the context, server and configuration are
		// handed to it.
		FoxCoreService.getInstance().createStorage();

		// set mode
		String offlineMode = System.getProperty("foxcore.offline", null);
		// Only the presence of the property is checked and its value is ignored, so
		// -Dfoxcore.offline=false still turns offline mode on.
		if (offlineMode != null)
			FoxCoreService.getInstance().setOfflineMode(true);

		foxCoreService.setContext(context);
		foxCoreService.setJettyServer(jettyServer);
		foxCoreService.setFoxConfiguration(new FoxConfiguration());

		// The ghost description is added after the service has its context, because it is looked
		// up through the same singleton.
		registerGhostNode(context);

		// The server is activated last, once the core service has been fully wired with context,
		// server and configuration.
		jettyServer.activate(context);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext)
	 */
	@Override
	public void stop(BundleContext context) throws Exception {
		System.out.println("stopping foxcore server bundle");

		// The server is deactivated before its main and servlet handlers are stopped, and the
		// calendar manager is shut down between those two steps.
		jettyServer.deactivate(context);
		FoxCoreService.getInstance().getCalManager().shutdown();

		jettyServer.getMainHandler().stop();
		jettyServer.getServletHandler().stop();

		if (dictionaryServiceTracker != null)
			dictionaryServiceTracker.close();
		if (foxDevServiceTracker != null)
			foxDevServiceTracker.close();

		dictionaryServiceTracker = null;
		this.fContext = null;
	}

	/**
	 * Builds the "fox.ghost" node description, stamps it with this bundle's version, gives it two
	 * hidden string properties (".orig" and ".vals") and the Ghost node class, then adds it to the
	 * shared descriptions under this bundle.
	 */
	private void registerGhostNode(BundleContext context) {
		FoxNodeDesc nd = new FoxNodeDesc("fox.ghost", "Ghost", "Replacement if node description is not loaded", "System",
				"Acme Systems", context.getBundle().getVersion().toString());

		List<FoxPropertyDesc> props = new ArrayList<FoxPropertyDesc>();

		props.add(new FoxPropertyDesc("Original", "Data", new FoxValueDesc(".orig", Common.TYPE_STRING, null, null, null),
				Common.FLAGPROP_HIDDEN, Common.VISIBILITY_INFO));
		props.add(new FoxPropertyDesc("Values", "Data", new FoxValueDesc(".vals", Common.TYPE_STRING, null, null, null),
				Common.FLAGPROP_HIDDEN, Common.VISIBILITY_INFO));

		nd.setPropDescs(props);
		nd.setNodeClass(Ghost.class);

		FoxCoreService.getInstance().getFoxDescriptions().addFoxNodeDesc(nd, context.getBundle());

	}
}
