package com.cydalia.foxcore.jetty;

import com.cydalia.foxcore.base.FoxCoreService;
import com.cydalia.foxcore.multicore.MultiCoreServlet;
import com.cydalia.foxcore.servlets.ConfigProviderServlet;
import com.cydalia.foxcore.servlets.ExportServlet;
import com.cydalia.foxcore.servlets.FoxBundleManagerServlet;
import com.cydalia.foxcore.servlets.FoxChangesProviderServlet;
import com.cydalia.foxcore.servlets.FoxDescsProviderServlet;
import com.cydalia.foxcore.servlets.FoxFileManagerServlet;
import com.cydalia.foxcore.servlets.FoxToolsProviderServlet;
import com.cydalia.foxcore.servlets.IconProviderServlet;
import com.cydalia.foxcore.servlets.ImportServlet;
import com.cydalia.foxcore.servlets.LoginProviderServlet;
import com.cydalia.foxcore.visu.VisuProviderServlet;

import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.Servlet;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.FrameworkListener;
import org.osgi.framework.startlevel.BundleStartLevel;
import org.osgi.framework.startlevel.FrameworkStartLevel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Embedded Jetty of the core: maps the core's servlets, serves ./web/ and
 * loads the stored configuration once the framework has started.
 */
public class JettyServer {

	private Logger logger = LoggerFactory.getLogger(getClass());
	private Server server;
	private ServletContextHandler servletContextHandler;

	public void activate(BundleContext context) throws Exception {
		// The port comes from the system property "foxcore.port", 8080 when it is not set. The
		// test core sets it to a free port.
		int port = Integer.getInteger("foxcore.port", 8080);

		servletContextHandler = new ServletContextHandler();
		servletContextHandler.setContextPath("/");
		servletContextHandler.setResourceBase(FoxCoreService.STORAGE_WEB);

		VisuProviderServlet visu = new VisuProviderServlet();
		// The visu servlet also runs as a filter on every path. A request can only go async if the
		// filter in front of the servlet supports async too.
		FilterHolder filter = new FilterHolder(visu);
		filter.setAsyncSupported(true);
		// Only direct requests pass the filter, not forwards, includes or error dispatches.
		servletContextHandler.addFilter(filter, "/*", EnumSet.of(DispatcherType.REQUEST));

		addServlet(new LoginProviderServlet(), "/login/*");
		addServlet(new ConfigProviderServlet(), "/conf/*");
		addServlet(new FoxChangesProviderServlet(), "/poll/*");
		addServlet(new FoxDescsProviderServlet(), "/descs/*");
		addServlet(new IconProviderServlet(), "/icons/*");
		addServlet(new FoxToolsProviderServlet(), "/tools/*");
		addServlet(new ExportServlet(), "/export/*");
		addServlet(new ImportServlet(), "/import/*");
		addServlet(new FoxBundleManagerServlet(), "/bundles/*");
		addServlet(new FoxFileManagerServlet(), "/filemgr/*");
		addServlet(visu, "/visu/*");
		addServlet(new MultiCoreServlet(), "/mc/*");
		// static files of ./web/ for every path no servlet maps
		servletContextHandler.addServlet(DefaultServlet.class, "/");

		server = new Server(port);
		server.setHandler(servletContextHandler);
		server.start();
		// The port is published only after Jetty has bound it.
		FoxCoreService.getInstance().setServerPort(port);
		logger.info("Jetty started on port {}", port);

		// load the stored configuration after the plug-ins: once the framework has started every bundle
		// (the Eclipse launcher fires STARTED first and raises the start level past the core's afterwards,
		// so a STARTED or STARTLEVEL_CHANGED counts only once the framework's level has reached the level
		// of every bundle marked to start; a STARTED arrives late, while the launcher may already raise the
		// level, so it counts for the beginning level it was fired at)
		FrameworkStartLevel frameworkLevel = context.getBundle(0).adapt(FrameworkStartLevel.class);
		int coreLevel = context.getBundle().adapt(BundleStartLevel.class).getStartLevel();
		// Null when the framework sets no beginning level; the listener then takes 1.
		String beginningLevel = context.getProperty(Constants.FRAMEWORK_BEGINNING_STARTLEVEL);
		// The framework is already running past the core's level, so no further STARTED or
		// STARTLEVEL_CHANGED will come. Load now.
		if (context.getBundle(0).getState() == Bundle.ACTIVE && frameworkLevel.getStartLevel() > coreLevel) {
			loadConfig();
		} else {
			context.addFrameworkListener(new FrameworkListener() {
				@Override
				public void frameworkEvent(FrameworkEvent event) {
					if ((event.getType() == FrameworkEvent.STARTED
							&& isStartLevelReached(context, beginningLevel != null ? Integer.parseInt(beginningLevel) : 1))
							|| (event.getType() == FrameworkEvent.STARTLEVEL_CHANGED
							&& isStartLevelReached(context, frameworkLevel.getStartLevel()))) {
						// The listener is removed before loading, so the configuration loads once
						// even if more events follow.
						context.removeFrameworkListener(this);
						loadConfig();
					}
				}
			});
		}
	}

	public void deactivate(BundleContext context) throws Exception {
		if (server != null) {
			// The server is null when activate failed before creating it.
			server.stop();
			logger.info("Jetty stopped");
		}
	}

	public Handler getMainHandler() {
		// Only valid after activate.
		return server.getHandler();
	}

	public ServletHandler getServletHandler() {
		return servletContextHandler.getServletHandler();
	}

	public ServletContextHandler getServletContextHandler() {
		return servletContextHandler;
	}

	private void addServlet(Servlet servlet, String pathSpec) {
		ServletHolder holder = new ServletHolder(servlet);
		// Every servlet allows async, so nothing behind the async filter refuses startAsync.
		holder.setAsyncSupported(true);
		servletContextHandler.addServlet(holder, pathSpec);
	}

	private boolean isStartLevelReached(BundleContext context, int level) {
		for (Bundle bundle : context.getBundles()) {
			BundleStartLevel startLevel = bundle.adapt(BundleStartLevel.class);
			// Only bundles marked to start persistently hold the load back. Bundles that are
			// merely installed do not count.
			if (startLevel.isPersistentlyStarted() && startLevel.getStartLevel() > level) {
				return false;
			}
		}
		return true;
	}

	private void loadConfig() {
		// the load waits for node inits: not on the framework's thread
		new Thread(() -> FoxCoreService.getInstance().loadConfigFromFile(null), "foxcore-config-load").start();
	}
}
