/*
 * Acts as the process-wide core: a single eagerly built instance holds the managers for events,
 * connections, messages, calendar, multi-core links and undo, and runs the license checks and the
 * configuration file life cycle. On construction it registers itself and a partial handler as
 * "conf"/"partconf" importers and exporters, reads the license file and schedules a check every 60
 * seconds that can stop the process. Loading a configuration runs in two phases that share the
 * parsed model: loadConfigFromFile builds and sets the node tree, then continueWithLoadConfig
 * restores connections, starts nodes and marks startup complete. Node creation returns either a
 * node or an error string and counts nodes against the license limits.
 */
package com.cydalia.foxcore.base;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.net.SocketAppender;
import ch.qos.logback.core.util.Duration;

import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydalia.foxcore.jetty.JettyServer;
import com.cydalia.foxcore.jsonmodel.ConfigModel;
import com.cydalia.foxcore.jsonmodel.FoxNodeModel;
import com.cydalia.foxcore.jsonmodel.JsonWriterConfigSave;
import com.cydalia.foxcore.listeners.FoxChangesFactory;
import com.cydalia.foxcore.listeners.IFoxServerBeforeShutdown;
import com.cydalia.foxcore.listeners.IFoxServerStartedComplete;
import com.cydalia.foxcore.multicore.MultiCoreManager;
import com.cydalia.foxcore.services.FoxExporterService;
import com.cydalia.foxcore.services.FoxImporterService;
import com.cydalia.foxcore.services.IFoxExporter;
import com.cydalia.foxcore.services.IFoxImporter;
import com.cydalia.foxcore.services.IFoxLicense;
import com.cydalia.foxcore.tools.PartialExportImport;
import com.cydalia.foxcore.undo.UndoCopyObjects;
import com.cydalia.foxcore.undo.UndoManager;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.slf4j.LoggerFactory;

public class FoxCoreService implements IFoxImporter, IFoxExporter {


	private Logger logger = (Logger) LoggerFactory.getLogger(getClass());

	/**
	 * Build number reported through getCoreVersion via coreVersion.
	 */
	private static final String VERSION = "248";

	/**
	 * Epoch-millisecond threshold: a clock reading below it is treated as not set, so time-limited
	 * and trial checks cannot be trusted and are handled separately.
	 */
	public static final long EARLIEST_TIME = 1515142767000L;

	/* DIRECTORIES */
	public static final String STORAGE_WEB = "./web/";
	public static final String STORAGE_DATA = "./data/";
	public static final String STORAGE_SCADAOBJS = "./data/scada/offline/";
	public static final String STORAGE_SCADACONF = "./data/scada/config/";
	public static final String STORAGE_WEBAPPS = "webapps";
	public static final String STORAGE_BUNDLES = "./bundles/";
	public static final String STORAGE_TEMPLATES = "./libs/templates/";
	public static final String STORAGE_UPDATE = "./libs/update/";

	public static final String LICENSE_FILE = "./libs/license.lic";

	/**
	 * Eager singleton: the constructor, including the license read and the scheduling of the
	 * periodic check, runs when this class is initialised.
	 */
	static final FoxCoreService instance = new FoxCoreService();

	public static FoxCoreService getInstance() {
		return instance;
	}

	private FoxMessageManager msgManager = new FoxMessageManager();

	private SeedGenerator seedGenerator = new SeedGenerator();

	private FoxEventManager eventManager = new FoxEventManager();

	private FoxConnectionManager connManager = new FoxConnectionManager();

	private FoxConfiguration foxConfiguration = null;

	private FoxDescriptions foxDescriptions = new FoxDescriptions();

	private FoxTemplates foxTemplates = new FoxTemplates();

	private FoxCalendarManager calManager = new FoxCalendarManager();

	private Diagnostics diagnostics = new Diagnostics();

	private MultiCoreManager mcm = new MultiCoreManager();

	private UndoManager undoManager = new UndoManager();

	/**
	 * Last handed-out connection id; starts at 0 so the first id from getNextConnectionId is 1.
	 */
	private int curConnId = 0;

	private JettyServer jettyServer = null;

	// Licensing
	private FoxValidator validator = null;
	private String coreSerial = null;
	private String coreVersion = VERSION;
	private String coreId = null;
	private String coreKey = null;

	/**
	 * Parsed configuration kept between loadConfigFromFile and continueWithLoadConfig; the second
	 * phase reads its connections and then sets it back to null.
	 */
	ConfigModel configModel = null;

	// Bundles
	private FoxBundleManager bundleManager = null;

	public void setContext(BundleContext context) {
		bundleManager = new FoxBundleManager(context);
	}

	public FoxBundleManager getBundleManager() {
		return bundleManager;
	}

	/**
	 * Both flags are false until a configuration load finishes or fails; loadConfigFromFile resets
	 * readyForLogin to false at its start.
	 */
	private boolean readyForLogin = false;
	private boolean startedComplete = false;

	public boolean isReadyForLogin() {
		return readyForLogin;
	}

	public boolean isStartedComplete() {
		return startedComplete;
	}

	/**
	 * Listeners added before startup completes; they are called from setServerStartedComplete.
	 */
	private List<IFoxServerStartedComplete> informStartedComplete = new ArrayList<>();

	/**
	 * Calls the listener right away if startup is already complete, otherwise queues it so it runs
	 * once startup completes.
	 */
	public void informMeWhenStartedComplete(IFoxServerStartedComplete startedComplete) {
		if (this.startedComplete) {
			startedComplete.startedComplete();
		} else {
			informStartedComplete.add(startedComplete);
		}
	}

	/**
	 * Records the start time, then sets the flag before notifying so a listener that registers
	 * during the loop is called directly. Listeners stay in the list, so each call to this method
	 * notifies them all again.
	 */
	public void setServerStartedComplete() {
		setStartedTimeStamp(System.currentTimeMillis());
		// call all methods waiting for that
		startedComplete = true;
		for (IFoxServerStartedComplete l : informStartedComplete) {
			l.startedComplete();
		}
	}

	private List<IFoxServerBeforeShutdown> informBeforeShutdown = new ArrayList<>();

	public void informMeBeforeShutdown(IFoxServerBeforeShutdown beforeShutdownListener) {
		informBeforeShutdown.add(beforeShutdownListener);
	}

	/**
	 * Calls beforeReboot or beforeShutdown on every registered listener, in registration order,
	 * depending on isReboot.
	 */
	public void setBeforeShutdown(boolean isReboot) {
		for (IFoxServerBeforeShutdown l : informBeforeShutdown) {
			if (isReboot) {
				l.beforeReboot();
			} else {
				l.beforeShutdown();
			}
		}
	}

	private SocketAppender sapp = null;

	private boolean offlineMode = false;

	private long startedTimeStamp = 0L;

	private String publicHost = null;

	private int serverPort = 0;

	/**
	 * Single-thread scheduler that runs CheckLicense; refreshLicenseInfo cancels and replaces the
	 * scheduled task on it.
	 */
	private ScheduledExecutorService scheduledExecutorTicker = Executors.newScheduledThreadPool(1);

	/**
	 * Runtime limits in milliseconds: 72 h = 259,200,000 ms, 24 h = 86,400,000 ms and 30 days =
	 * 2,592,000,000 ms (trial length counted from a bundle's trial timestamp).
	 */
	public static final long DEVELOPER_TIME = 72L * 60L * 60000L;
	public static final long UNLICENSED_TIME = 24L * 60L * 60000L;
	public static final long TRIAL_TIME = 30L * 24L * 60L * 60000L;

	// interval for check in seconds
	private static final long LICENSE_CHECK_INTERVAL_SEC = 60L;

	/**
	 * Handle of the current scheduled check; runningTimeSec counts process runtime in seconds and
	 * is not reset when the license is refreshed.
	 */
	private ScheduledFuture<?> sf = null;
	private long runningTimeSec = 0;

	/**
	 * Periodic license check run every LICENSE_CHECK_INTERVAL_SEC; it measures elapsed process
	 * runtime by counting its own runs rather than reading the clock, then stops the core via
	 * SystemUtils.exitCore when a limit is reached.
	 */
	private class CheckLicense implements Runnable {
		@Override
		public void run() {
			// Each run adds 60 s, so the 72 h developer limit is reached on run 4320 and the 24 h
			// limit on run 1440.
			runningTimeSec += LICENSE_CHECK_INTERVAL_SEC;

			// Local copy so a concurrent refreshLicenseInfo replacing validator does not change
			// the object between the checks below.
			FoxValidator v = validator;
			if (v == null) {
				// No license file was found: developer mode. After the first run the log shows
				// (259,200,000 - 60,000) / 60,000 = 4319 minutes left.
				if (runningTimeSec * 1000L >= DEVELOPER_TIME) {
					logger.info("DEVELOPER LICENSE: Server STOPPED after {} hours runtime", DEVELOPER_TIME / (60L * 60000L));
					SystemUtils.exitCore();
				} else {
					logger.info("DEVELOPER LICENSE: the server will stop in {} minutes", (DEVELOPER_TIME - runningTimeSec * 1000L) / 60000);
				}
				return;
			}
			// A license file was read but did not validate; the server may run for 24 h of
			// runtime.
			if (!v.isValid()) {
				if (runningTimeSec * 1000L >= UNLICENSED_TIME) {
					logger.info("INVALID LICENSE: Server STOPPED after {} hours runtime", UNLICENSED_TIME / (60L * 60000L));
					SystemUtils.exitCore();
				}
				return;
			}

			long now = System.currentTimeMillis();
			// An end time of 0 or less means no time limit; a past end time leaves 24 h of
			// runtime.
			if (v.getEndtime() > 0 && v.getEndtime() <= now) {
				if (runningTimeSec * 1000L >= UNLICENSED_TIME) {
					logger.info("LICENSE EXPIRED: Server STOPPED after {} hours runtime", UNLICENSED_TIME / (60L * 60000L));
					SystemUtils.exitCore();
				}
				logger.info("LICENSE EXPIRED: Server will stop after {} hours runtime", UNLICENSED_TIME / (60L * 60000L));
			}

			// Bundle ids are added by canRunBundle; with none registered there is nothing else to
			// check.
			if (bundlesWhoNeedsALicense.isEmpty()) {
				return;
			}

			for (String bundleId : bundlesWhoNeedsALicense) {
				FoxValidBundle validBundle = getInstance().canRunBundle(bundleId);
				boolean hasLic = false;
				if (validBundle != null) {
					// A positive trial timestamp marks a trial entry; 0 or less is handled as a
					// full license.
					if (validBundle.getTrialTs() > 0) {
						if (((IFoxLicense) this).licAllowTrial()) {
							// With the clock below EARLIEST_TIME the remaining trial time cannot
							// be computed, so this bundle is skipped for this run.
							if (now < EARLIEST_TIME) {
								logger.warn("time is not set. can not check trial license for bundle '{}'", bundleId);
								continue;
							}

							// Remaining trial time in ms; e.g. a trial started 10 days ago leaves
							// 20 days, logged as 1,728,000,000 / 86,400,000 = 20.
							long rem = validBundle.getTrialTs() + TRIAL_TIME - now;

							if (rem <= 0) {
								logger.warn("trial license expired for bundle '{}'", bundleId);
								continue;
							} else {
								logger.info("license OK (trial), days left:{}", rem / 86400000L);
								hasLic = true;
							}
						} else {
							logger.warn("no trial license allowed for bundle '{}'", bundleId);
							continue;
						}
					} else {
						// full license check passed fine
						logger.debug("license OK (full)");
						hasLic = true;
					}
				} else {
					logger.warn("no valid license for bundle '{}'", bundleId);
				}
			}
		}
	}

	/**
	 * Budget of license refreshes; the constructor uses one, so the 50th call in total stops the
	 * core.
	 */
	private int licCounter = 50;

	/**
	 * Re-reads LICENSE_FILE and rebuilds validator, then restarts the periodic check. Without the
	 * file validator keeps its previous value and developer mode is only logged.
	 */
	public void refreshLicenseInfo() {
		licCounter--;
		if (licCounter <= 0) {
			System.out.println("The license was refreshed too many times - so we stop the server now!");
			logger.error("The license was refreshed too many times - so we stop the server now!");
			SystemUtils.exitCore();
		}

		// Cancels the running check first so two CheckLicense tasks are never scheduled at the
		// same time.
		if (sf != null) {
			sf.cancel(true);
		}
		sf = null;

		File licFile = new File(FoxCoreService.LICENSE_FILE);
		if (licFile.exists()) {
			try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				int read = 0;
				BufferedInputStream inputBuffer = new BufferedInputStream(new FileInputStream(licFile));
				byte[] buffer = new byte[1024];
				while ((read = inputBuffer.read(buffer)) != -1) {
					baos.write(buffer, 0, read);
				}
				inputBuffer.close();
				baos.flush();

				// The whole file content is passed as text together with the hardware serial to
				// the validator, which decides validity.
				String s = new String(baos.toByteArray());
				validator = new FoxValidator(s, coreSerial);
				if (validator.isValid()) {
					logger.info("License found. Licensee: " + validator.getLicensee());
					long endTime = validator.getEndtime();
					// For time-limited licenses, a warning status is attached: clock not set,
					// already expired, or still running with a limit.
					if (endTime > 0) {
						long now = System.currentTimeMillis();
						if (now < EARLIEST_TIME) {
							logger.warn("LICENCE INFO: License is time limited but the time is not set correctly. The Server will stop after 24 hours.");
							validator.addLicWarnMsg(new Status(102, "License is time limited but the time is not set correctly. The Server will stop after 24 hours."));
						} else if (now >= endTime) {
							logger.warn("LICENCE INFO: License expired. The Server will stop after 24 hours.");
							validator.addLicWarnMsg(new Status(101, "License expired. The Server will stop after 24 hours."));
						} else {
							validator.addLicWarnMsg(new Status(103, "Your license is time limited. Please check the license for further information."));
						}
					}
				} else {
					logger.warn("License file found but not valid - Please check the license!");
					validator.addLicWarnMsg(new Status(100, "Invalid license. The Server will stop after 24 hours."));
					System.out.println("LICENCE INFO: Invalid license. The Server will stop after 24 hours.");
				}

				baos.close();

			} catch (IOException e) {
				logger.error("Error reading license file!");
				e.printStackTrace();
			}
		} else {
			logger.warn("LICENCE INFO: Developer license. The Server will stop after 72 hours.");
			System.out.println("LICENCE INFO: Developer license. The Server will stop after 72 hours.");
		}

		// First check runs 60 s after scheduling and then every 60 s; runningTimeSec continues
		// from its previous value.
		CheckLicense cl = new CheckLicense();
		sf = scheduledExecutorTicker.scheduleAtFixedRate(cl, LICENSE_CHECK_INTERVAL_SEC, LICENSE_CHECK_INTERVAL_SEC, TimeUnit.SECONDS);
	}

	public FoxValidator getValidator() {
		return validator;
	}

	public String getCoreSerial() {
		return coreSerial;
	}

	public String getCoreVersion() {
		return coreVersion;
	}

	/**
	 * Runs once through the singleton field. Instance field initialisers, including the scheduler
	 * and licCounter, run before this body, so refreshLicenseInfo can use them.
	 */
	public FoxCoreService() {
		FoxImporterService.getInstance().registerService("conf", this);
		FoxExporterService.getInstance().registerService("conf", this);

		// import/export of partial files
		PartialExportImport pei = new PartialExportImport();
		FoxImporterService.getInstance().registerService("partconf", pei);
		FoxExporterService.getInstance().registerService("partconf", pei);

		// Optional core key from the "foxcore.key" system property; left null when the property is
		// absent.
		String strCoreKey = System.getProperty("foxcore.key", null);
		if (strCoreKey != null) {
			setCoreKey(strCoreKey);
		}

		// coreSerial must be set before refreshLicenseInfo because the validator is built with it.
		coreSerial = SystemUtils.getHardDriveSerial();

		refreshLicenseInfo();
	}

	/**
	 * Pre-increment, so ids start at 1 and grow by one per call.
	 */
	public int getNextConnectionId() {
		return ++curConnId;
	}

	public FoxEventManager getEventManager() {
		return eventManager;
	}

	public void setEventManager(FoxEventManager eventManager) {
		this.eventManager = eventManager;
	}

	public FoxConnectionManager getConnManager() {
		return connManager;
	}

	public void setConnManager(FoxConnectionManager connManager) {
		this.connManager = connManager;
	}

	public SeedGenerator getSeedGenerator() {
		return seedGenerator;
	}

	public void setSeedGenerator(SeedGenerator seedGenerator) {
		this.seedGenerator = seedGenerator;
	}

	public FoxConfiguration getFoxConfiguration() {
		return foxConfiguration;
	}

	public void setFoxConfiguration(FoxConfiguration foxConfiguration) {
		this.foxConfiguration = foxConfiguration;
	}

	public FoxDescriptions getFoxDescriptions() {
		return foxDescriptions;
	}

	public void setFoxDescriptions(FoxDescriptions foxDescriptions) {
		this.foxDescriptions = foxDescriptions;
	}

	public MultiCoreManager getMultiCoreManager() {
		return mcm;
	}

	/**
	 * Returns either the new FoxNode or an error message String; callers must test with
	 * instanceof. A null nodeId gets a generated id from the seed generator, otherwise the given
	 * id is kept (as when loading a stored configuration).
	 */
	public Object createFoxNode(String name, String desc, String nodeDescId, String nodeId) {

		// With a validator, a per-type remaining count of 0 and then an overall remaining count of
		// 0 each refuse creation; "fox.ghost" nodes skip both checks.
		if (validator != null) {
			// ghost nodes are not counted against the license limits
			if (!"fox.ghost".equals(nodeDescId)) {
				int rem = validator.getRemaining(nodeDescId);
				logger.debug("remaining={} for nodeDescId:{}", rem, nodeDescId);
				if (rem == 0) {
					logger.error("Could not create '{}': maximum objects for this type reached ({}).", nodeDescId, validator.getMaxObjects(nodeDescId));
					return "maximum objects for this type reached (" + validator.getMaxObjects(nodeDescId) + ")";
				}

				// overall limit
				rem = validator.getRemaining();
				if (rem == 0) {
					logger.error("Could not create '{}': total maximum objects ({}) reached.", nodeDescId, validator.getMaxObjects());
					return "total maximum objects reached (" + validator.getMaxObjects() + ")";
				}
			}
		}

		// The node class comes from the node description and is created with its no-argument
		// constructor, then linked to that description.
		FoxNodeDesc nd = foxDescriptions.getFoxNodeDesc(nodeDescId);
		if (nd != null && nd.getNodeClass() != null) {
			try {
				FoxNode fn = (FoxNode) nd.getNodeClass().newInstance();
				fn.setNodeDesc(nd);
				if (nodeId == null) {
					fn.setId(getSeedGenerator().createId());
				} else {
					fn.setId(nodeId);
				}
				fn.setName(name);
				fn.setDesc(desc);
				// The license counter for the type is decremented only after the node was created
				// successfully.
				if (validator != null) {
					validator.decrementRemaining(nodeDescId);
				}
				return fn;
			} catch (InstantiationException e) {
				e.printStackTrace();
				logger.error("Error creating new node with NodeDesc: {}, msg={}", nodeDescId, e.getMessage());
				return "InstantiationException: " + e.getMessage();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
				logger.error("Error creating new node with NodeDesc: {}, msg={}", nodeDescId, e.getMessage());
				return "IllegalAccessException:" + e.getMessage();
			}
		} else {
			logger.error("Error creating new node (no nodeDesc found with id:{})", (nodeDescId));
		}
		return "No nodeDesc with id '" + (nodeDescId) + "' found";
	}

	/**
	 * Copies a node and its whole subtree under targetId, giving every copy a new id, and returns
	 * null on success or an error message. The copied root id is recorded in undo when given.
	 */
	public String createFoxNodeCopy(String nodeId, String targetId, UndoCopyObjects undo) {
		FoxNode fn = foxConfiguration.getFoxNode(nodeId);
		if (fn != null) {
			String errMsg = null;
			Object obj = getFoxNodeCopy(fn);
			if (obj instanceof FoxNode) {
				FoxNode copyFn = (FoxNode) obj;
				if (undo != null) {
					undo.addCopiedObject(copyFn.getId());
				}
				NodeStruct copyStruct = new NodeStruct(copyFn);
				NodeStruct origStruct = fn.getStruct();
				// The original subtree is walked while the configuration structures are locked;
				// the copies are added to the configuration only after unlocking.
				foxConfiguration.lockStructures(27);
				try {
					errMsg = copyFoxNodeChilds(origStruct, copyStruct);
				} finally {
					foxConfiguration.unlockStructures();
				}
				// On a failure partway through, the copies made so far are not added to the
				// configuration.
				if (errMsg != null) {
					return errMsg;
				} else {
					return addFoxNodeCopy(targetId, copyStruct);
				}
			} else {
				return (String) obj;
			}

		}
		return "Node with id '" + nodeId + "' not found!";
	}

	/**
	 * Adds the parent before its children, because each child is added under its parent's id,
	 * which must already exist in the configuration.
	 */
	private String addFoxNodeCopy(String targetId, NodeStruct copyStruct) {
		FoxNode fn = copyStruct.getNode();
		foxConfiguration.addFoxNode(targetId, fn, null, null);
		if (copyStruct.getNodes() != null) {
			for (NodeStruct ns : copyStruct.getNodes()) {
				String errMsg = addFoxNodeCopy(fn.getId(), ns);
				if (errMsg != null) {
					return errMsg;
				}
			}
		}
		return null;
	}

	/**
	 * Creates a fresh node of the same type with a new id and copies the property values returned
	 * for Common.VISIBILITY_TRACE; creation errors are passed on as the String.
	 */
	private Object getFoxNodeCopy(FoxNode orig) {
		Object obj = createFoxNode(orig.getName(), orig.getDesc(), orig.getNodeDesc().getId(), null);
		if (obj instanceof FoxNode) {
			FoxNode copy = (FoxNode) obj;
			Map<String, Object> props = orig.getPropertyValues(true, null, Common.VISIBILITY_TRACE);
			for (String s : props.keySet()) {
				copy.setProperty(new FoxProperty(s, props.get(s)), false);
			}
			return copy;
		} else {
			logger.error("node could not be created by copy, errorMsg:{}", obj);
			return obj;
		}
	}

	/**
	 * Depth-first copy of origStruct's children into copyStruct, keeping their order; the first
	 * error message stops the walk and is returned.
	 */
	private String copyFoxNodeChilds(NodeStruct origStruct, NodeStruct copyStruct) {
		if (origStruct.getNodes() != null) {
			for (NodeStruct ns : origStruct.getNodes()) {
				FoxNode childNode = ns.getNode();
				Object obj = getFoxNodeCopy(childNode);
				if (obj instanceof FoxNode) {
					FoxNode copyNode = (FoxNode) obj;
					NodeStruct copyNodeStruct = new NodeStruct(copyNode);
					copyStruct.addStruct(copyNodeStruct);
					String errMsg = copyFoxNodeChilds(ns, copyNodeStruct);
					if (errMsg != null) {
						return errMsg;
					}
				} else {
					return (String) obj;
				}
			}
		}
		return null;
	}

	/**
	 * Creates and registers a connection, then sends the source's current output once so the
	 * target starts with the present value instead of waiting for the next change. tgtHostId null
	 * means a local target; otherwise the value is dispatched to the remote core.
	 */
	public FoxConnection addFoxConnection(String srcNodeId, String srcOutKey, String srcOutSub, String srcHostId, String tgtNodeId, String tgtInKey, String tgtInSub, String tgtHostId, UnitConverter units) {

		FoxConnection fc = new FoxConnection();
		fc.setSourceId(srcNodeId);
		fc.setSourceOutKey(srcOutKey);
		fc.setSourceSubKey(srcOutSub);
		fc.setSourceHost(srcHostId);
		fc.setTargetId(tgtNodeId);
		fc.setTargetInKey(tgtInKey);
		fc.setTargetHost(tgtHostId);
		// check units in tgtInSub and convert them - if existing and described

		if (units != null && tgtInSub != null) {
			// Sub-values are given in display units and converted to SI units before being stored
			// on the connection.
			FoxNode tgtNode = getInstance().getFoxConfiguration().getFoxNode(tgtNodeId);
			if (tgtNode != null) {
				logger.trace("tgtInSub UNIT:{}", tgtInSub);
				FoxEventDesc inDesc = tgtNode.getInEventDesc(tgtInKey);
				tgtInSub = convertSubConnectionUnits(tgtInKey, tgtInSub, inDesc, units, true);
			}
		}
		fc.setTargetSubKey(tgtInSub);

		connManager.addConnection(fc);

		// Initialize first
		FoxNode src = getFoxConfiguration().getFoxNode(srcNodeId);
		if (tgtHostId == null) {
			// local target
			FoxNode tgt = getFoxConfiguration().getFoxNode(tgtNodeId);
			if (src != null) {
				FoxEventDesc ed = src.getOutEventDesc(srcOutKey);
				// The initial value is sent only for outputs with exactly one value, described
				// under "#", and of a scalar type listed in the switch; other outputs send
				// nothing.
				if (ed != null && ed.getValueDescs() != null && ed.getValueDescs().size() == 1) {
					FoxValueDesc vd = ed.getValueDesc("#");
					if (vd != null) {
						switch (vd.getType()) {
						case Common.TYPE_BOOLEAN:
						case Common.TYPE_INT:
						case Common.TYPE_DOUBLE:
						case Common.TYPE_ENUMERATION:
						case Common.TYPE_LONG:
						case Common.TYPE_FLOAT:
						case Common.TYPE_TRISTATE:
							// The event key is the target input key, so the value arrives as if it
							// came over the new connection.
							FoxValue foxValue = new FoxValue(tgtInKey, src.getOutputValue(srcOutKey).getValue());
							FoxEvent e = new FoxEvent(foxValue);
							e.setSource(src);
							getInstance().getEventManager().sendEvent(e, tgt, null, null);
							break;
						default:
							// we do not send the event on a connection
							// -->type not supported....
						}
					}
				}
			}
		} else {
			// remote target
			if (src != null) {
				FoxEventDesc ed = src.getOutEventDesc(srcOutKey);
				if (ed != null && ed.getValueDescs() != null && ed.getValueDescs().size() == 1) {
					FoxValueDesc vd = ed.getValueDesc("#");
					if (vd != null) {
						switch (vd.getType()) {
						case Common.TYPE_BOOLEAN:
						case Common.TYPE_INT:
						case Common.TYPE_DOUBLE:
						case Common.TYPE_ENUMERATION:
						case Common.TYPE_LONG:
						case Common.TYPE_FLOAT:
						case Common.TYPE_TRISTATE:
							// Remote delivery goes through MultiCoreManager with the current time
							// and low priority instead of the local event manager.
							FoxValue foxValue = new FoxValue(tgtInKey, src.getOutputValue(srcOutKey).getValue());
							FoxEvent event = new FoxEvent(foxValue);
							event.setSource(src);
							event.setTimestamp(System.currentTimeMillis());
							event.setPriority(Common.PRIO_LOW);
							MultiCoreManager mcm = getInstance().getMultiCoreManager();
							mcm.dispatchEvent(tgtNodeId, tgtHostId, event.getKey(), event.getTimestamp(), event.getPriority(), event.getValue().getValues());
							break;
						default:
							// we do not send the event on a connection
							// -->type not supported....
						}
					}
				}

			}
		}

		return fc;
	}

	/**
	 * Converts the numeric values in an encoded sub-key between display and SI units using the
	 * event's value descriptions. Returns sub unchanged when any argument is null or no value
	 * description has a non-empty unit.
	 */
	public String convertSubConnectionUnits(String eKey, String sub, FoxEventDesc eventDesc, UnitConverter units, boolean toSIunit) {

		if (units == null || sub == null || eventDesc == null) {
			// no units
			return sub;
		}
		// check event and units
		List<FoxValueDesc> vds = eventDesc.getValueDescs();
		boolean hasUnits = false;
		if (vds != null) {
			for (FoxValueDesc vd : vds) {
				if (vd.getUnit() != null && !vd.getUnit().isEmpty()) {
					hasUnits = true;
					break;
				}
			}
		}
		if (hasUnits) {
			// Only values whose key matches a described value with a unit, and whose type is
			// double or float, are converted; other entries keep their text. E.g. "#:20" with a
			// "#" double in some display unit is replaced by units.getSiValueFor(unit, 20.0) as
			// text.
			Map<String, String> subKeyVal = decodeSubKey(sub);
			if (subKeyVal != null) {
				Set<String> keys = subKeyVal.keySet();
				for (String key : keys) {
					String val = subKeyVal.get(key);
					for (FoxValueDesc vd : vds) {
						if (vd.getKey().equals(key) && vd.getUnit() != null) {
							logger.trace("SET VALUE: key:{},value:{}", key, val);
							Object oVal = null;
							if (vd.getType() == Common.TYPE_DOUBLE) {
								oVal = Double.parseDouble(subKeyVal.get(key));
							} else if (vd.getType() == Common.TYPE_FLOAT) {
								oVal = Float.parseFloat(subKeyVal.get(key));
							}
							if (oVal != null) {
								Object o;
								if (toSIunit) {
									// convert from display unit to si unit
									o = units.getSiValueFor(vd.getUnit(), oVal);
								} else {
									// convert from si unit to display unit
									o = units.getValueFor(vd.getUnit(), oVal);
								}
								subKeyVal.put(key, o.toString());
								logger.trace("PUT VALUE: key:{},value:{}", key, o);
							}
						}
					}
				}
			}
			// recreate sub
			if (subKeyVal != null) {
				// The map is re-encoded with encodeSubKey, so entry order follows the HashMap's
				// iteration order rather than the input order.
				sub = encodeSubKey(subKeyVal);
			}
			logger.trace("encode:{}, result= {}", subKeyVal, sub);
		}
		return sub;
	}

	public void delFoxConnection(int id) {
		connManager.removeConnecton(id);
	}

	public void delFoxConnections(int[] ids) {
		if (ids != null) {
			for (int id : ids) {
				connManager.removeConnecton(id);
			}
		}

	}

	/**
	 * Parses "key:value,key:value" into a map, returning null for null input or an odd token
	 * count. An empty key stands for "#": ":5" gives {#=5} and "x:1,:2" becomes "x:1,#:2", giving
	 * {x=1, #=2}.
	 */
	public Map<String, String> decodeSubKey(String subKey) {
		if (subKey != null) {
			List<String> result = new ArrayList<String>();
			if (subKey.startsWith(":")) {
				result.add("#");
			} else {
				subKey = subKey.replace(",:", ",#:");
			}
			// Each match is either a double-quoted token, whose content may contain commas and
			// colons, or a run of characters other than comma, quote and colon; colons between
			// matches are skipped by find(). "a:1,b:2" yields the tokens a, 1, b, 2.
			Matcher mat = Pattern.compile("(\"(.*?)\"|([^,\":]+)),?").matcher(subKey);
			while (mat.find()) {
				result.add(mat.group(2) == null ? mat.group(3) : mat.group(2));
			}
			String[] array = result.toArray(new String[result.size()]);
			// Tokens are paired in order as key then value, so an odd count such as "a:1,b" cannot
			// be paired and is rejected.
			if (array != null && array.length % 2 == 0) {
				// everything ok...
				Map<String, String> values = new HashMap<String, String>();
				for (int i = 0; i < array.length; i += 2) {
					values.put(array[i], array[i + 1]);
				}
				return values;
			} else {
				logger.warn("decoding problem (modula2), subKey={}, len={}", subKey, array.length);
			}
		}
		return null;
	}

	/**
	 * Reverse of decodeSubKey: the "#" key is written with an empty name, so {#=5} becomes ":5"; a
	 * null map gives an empty string.
	 */
	public String encodeSubKey(Map<String, String> subKeyVals) {
		StringBuilder sb = new StringBuilder();
		boolean isFirst = true;
		if (subKeyVals != null) {
			for (String key : subKeyVals.keySet()) {
				if (isFirst) {
					isFirst = false;
				} else {
					sb.append(",");
				}
				if (!"#".equals(key)) {
					sb.append(key);
				}
				sb.append(":");
				sb.append(subKeyVals.get(key));
			}
		}
		return sb.toString();
	}

	public FoxTemplates getFoxTemplates() {
		return foxTemplates;
	}

	public void setFoxTemplates(FoxTemplates foxTemplates) {
		this.foxTemplates = foxTemplates;
	}

	/**
	 * Writes the current nodes and connections as JSON to ./data/configs/<name>.cfg ("current"
	 * when name is null) and returns false on a path outside that directory or an I/O error. On
	 * success listeners get the refreshed config list.
	 */
	public boolean saveConfigToFile(String name) {
		String fileName;
		if (name != null) {
			fileName = name;
		} else {
			fileName = "current";
		}
		fileName += ".cfg";

		// The name is joined to the path unchecked, so isInConfigDir is what rejects names such as
		// "../x" that resolve outside the configs directory.
		File file = new File("./data/configs/" + fileName);
		if (!isInConfigDir(file)) {
			logger.error("Config name '{}' does not denote a file in the configs directory.", name);
			return false;
		}
		if (logger.isDebugEnabled()) {
			if (file.exists()) {
				logger.debug("Config file exists: {}", file.getAbsolutePath());
			} else {
				logger.debug("NEW config file to create: {}", file.getAbsolutePath());
			}
		}
		JsonFactory jFactory = new JsonFactory();
		try {
			// The JsonWriterConfigSave instance is not kept, so the writing happens in its
			// constructor and must finish before the generator is closed.
			JsonGenerator jg = jFactory.createGenerator(file, JsonEncoding.UTF8);
			new JsonWriterConfigSave(jg, foxConfiguration.getConfig(), connManager.getConnections());
			jg.close();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		logger.info("Config saved!, TotalSpace:" + (file.getTotalSpace() / 1024 / 1024) + "M, usable:" + (file.getUsableSpace() / 1024 / 1024) + "M, free:" + (file.getFreeSpace() / 1024 / 1024) + "M");
		FoxChangesFactory.getInstance().fireConfigsChanged(getConfigs());
		return true;
	}

	/**
	 * In offline mode nodes are loaded but not started.
	 */
	public void startStartableNodes() {
		if (!offlineMode) {
			getFoxConfiguration().startStartableNodes();
		}
	}

	public void startMultiCore() {
		System.out.println("startMultiCore called, config=" + getFoxConfiguration());
	}

	/**
	 * Delegates to MultiCoreManager, which registers and starts the link to another core for this
	 * node.
	 */
	public void registerMultiCore(FoxNode foxNode, String localId, String coreId, String host, int port, long retryInterval) {
		mcm.registerAndStartCore(foxNode, localId, coreId, host, port, retryInterval);
	}

	public void unregisterMultiCore(FoxNode foxNode) {
		mcm.unregisterAndStopCore(foxNode);
	}

	/**
	 * Deletes ./data/configs/<name>.cfg ("current" when null) only when it resolves inside the
	 * configs directory; listeners are notified with the refreshed list even when nothing was
	 * deleted.
	 */
	public void deleteConfigFromFile(String name) {

		String fileName;
		if (name != null) {
			fileName = name;
		} else {
			fileName = "current";
		}
		fileName += ".cfg";
		File file = new File("./data/configs/" + fileName);
		if (isInConfigDir(file) && file.exists()) {
			file.delete();
		}
		FoxChangesFactory.getInstance().fireConfigsChanged(getConfigs());
	}

	/**
	 * Lists the .cfg files in ./data/configs as entries with the suffix removed, plus size and
	 * modification time; an absent directory yields an empty list.
	 */
	public List<ConfigEntry> getConfigs() {
		List<ConfigEntry> configs = new ArrayList<ConfigEntry>();
		File file = new File("./data/configs");
		File base = new File(file.getAbsolutePath());
		List<File> cfgFiles = getConfigFiles(base);
		if (cfgFiles != null) {
			for (File f : cfgFiles) {
				ConfigEntry e = new ConfigEntry();
				String name = f.getName();
				if (name.endsWith(".cfg")) {
					name = name.substring(0, name.length() - 4);
				}
				e.setName(name);
				e.setFileSize(f.length());
				e.setDate(f.lastModified());
				configs.add(e);
			}
		}
		return configs;

	}

	// checks that the given file lies inside the configs directory
	private boolean isInConfigDir(File file) {
		// Canonical paths resolve "..", "." and symbolic links before comparing, so "../x.cfg"
		// fails the prefix test. The directory itself is excluded, and any I/O error counts as
		// outside.
		try {
			File base = new File("./data/configs").getCanonicalFile();
			File canonical = file.getCanonicalFile();
			return canonical.toPath().startsWith(base.toPath()) && !canonical.equals(base);
		} catch (IOException e) {
			return false;
		}
	}

	// returns all files ending with .cfg
	private List<File> getConfigFiles(File basePath) {
		List<File> matches = new ArrayList<File>();
		if (basePath.isDirectory()) {

			FileFilter filter = new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					String suffix = ".cfg";
					// Only regular files are accepted, so a directory named with ".cfg" is not
					// listed.
					if (pathname.isFile() && pathname.getName().endsWith(suffix)) {
						return true;
					}
					return false;
				}

			};

			File[] fs = basePath.listFiles(filter);
			for (File f : fs) {
				matches.add(f);
			}
		}
		return matches;
	}

	/**
	 * Creates the web, data/configs, templates and data/logs directories when missing; failures
	 * are only logged and the method goes on with the next directory.
	 */
	public void createStorage() {

		File web = new File(STORAGE_WEB);
		if (!web.exists()) {
			if (web.mkdirs()) {
				logger.info("web directory created!");
			} else {
				logger.error("web directory could not be created!");
			}
		}

		File data = new File(STORAGE_DATA + "configs");
		if (!data.exists()) {
			if (data.mkdirs()) {
				logger.info("data/configs directory created!");
			} else {
				logger.error("data/configs directory could not be created!");
			}
		}

		File templates = new File(STORAGE_TEMPLATES);
		if (!templates.exists()) {
			if (templates.mkdirs()) {
				logger.info("templates directory created!");
			} else {
				logger.error("templates directory could not be created!");
			}
		}

		File logs = new File(STORAGE_DATA + "logs");
		if (!logs.exists()) {
			if (logs.mkdirs()) {
				logger.info("data/logs directory created!");
			} else {
				logger.error("data/logs directory could not be created!");
			}
		}

	}

	// returns all files
	public List<File> getFiles(File basePath) {
		// Returns the direct entries of basePath, files and directories, or an empty list when it
		// is not a directory.
		List<File> files = new ArrayList<File>();
		if (basePath.isDirectory()) {

			File[] fs = basePath.listFiles();

			for (File f : fs) {
				files.add(f);
			}

		}
		return files;
	}

	/**
	 * First phase of loading: parses ./data/configs/<name>.cfg, builds the node tree and hands it
	 * to FoxConfiguration. ".cfg" is appended only when missing. The remaining steps are in
	 * continueWithLoadConfig, which uses configModel kept here.
	 */
	public void loadConfigFromFile(String name) {
		// Login stays blocked until loading ends in one of the paths below that sets the flag
		// again.
		readyForLogin = false;
		String fileName;
		if (name != null) {
			fileName = name;
		} else {
			fileName = "current";
		}
		if (!fileName.endsWith(".cfg")) {
			fileName += ".cfg";
		}

		File file = new File("./data/configs/" + fileName);
		if (isInConfigDir(file) && file.exists()) {
			logger.info("Config found, load: {}", file.getAbsolutePath());
			// Cleared first so a failed parse does not leave the previous model for
			// continueWithLoadConfig.
			configModel = null;
			ObjectMapper objectMapper = new ObjectMapper();
			int error = 0;
			try {
				configModel = objectMapper.reader(ConfigModel.class).readValue(file);

			} catch (JsonGenerationException e) {
				e.printStackTrace();
				error = 1;
			} catch (JsonMappingException e) {
				e.printStackTrace();
				error = 2;
			} catch (IOException e) {
				e.printStackTrace();
				error = 3;
			}
			// A corrupt file still marks the server ready and started so waiting listeners are
			// released; the configuration is not changed.
			if (error > 0) {
				logger.error("Error loading config. File corrupt?");
				readyForLogin = true;
				setServerStartedComplete();
				return;
			}
			// everything done. if we are still here, we can continue
			boolean canContinue = false;

			if (configModel != null) {
				logger.trace("Config loaded. we set the configuration now...");

				// data loaded now create the nodes...
				List<FoxNodeModel> nodeModel = configModel.getConfigImport();
				if (nodeModel != null) {
					// Root holder with no node of its own; its children become the top-level nodes
					// passed to setConfig.
					NodeStruct configStruct = new NodeStruct(null);
					for (FoxNodeModel m : nodeModel) {
						internalCreateNodes(configStruct, m);
					}

					// foxConfiguration is set from outside; without it the built tree is dropped
					// and neither flag is set.
					if (foxConfiguration == null) {
						logger.error("Initializer is called before fox.core is started. --> wrong starting level?");
						return;
					}

					// The license counters are reset after the tree was built and before it is
					// set.
					if (validator != null) {
						validator.resetCounter();
					}
					// setConfig tells whether to go on; only then is the node map synchronised.
					canContinue = foxConfiguration.setConfig(configStruct.getNodes());
					if (canContinue) {
						foxConfiguration.syncNodeMap();
					}
				} else {
					// A model without a node list marks the server ready for login, but startup is
					// not marked complete here.
					readyForLogin = true;
				}
			}
		} else {
			logger.info("No config found at: {}", file.getAbsolutePath());
			readyForLogin = true;
			setServerStartedComplete();
		}

	}

	/**
	 * Second phase of loading. Connections whose source node is missing, or whose local target
	 * node is missing, are dropped; connections with a target host are kept because their target
	 * lives on another core. Then nodes are initialised, the load is announced, multi-core is set
	 * up and startable nodes run.
	 */
	public void continueWithLoadConfig() {
		logger.trace("continue with config load");
		if (configModel != null) {
			logger.trace("Cleaning up dead connections...");
			List<FoxConnection> conns = configModel.getConns();
			List<FoxConnection> deadConns = new ArrayList<FoxConnection>();
			if (conns != null) {
				for (FoxConnection fc : conns) {
					if (getFoxConfiguration().getFoxNode(fc.getSourceId()) == null) {
						deadConns.add(fc);
					}
					if (fc.getTargetHost() == null && getFoxConfiguration().getFoxNode(fc.getTargetId()) == null) {
						deadConns.add(fc);
					}
				}
				if (deadConns != null && !deadConns.isEmpty()) {
					logger.info("Found {} dead connections. Dead connections will be removed now.", deadConns.size());
					for (FoxConnection fc : deadConns) {
						conns.remove(fc);
					}
				}
			}
			logger.trace("set Connections...");
			// The stored connections are handed over only after the nodes exist, so every
			// connection that is kept refers to a loaded node.
			connManager.setConnections(configModel.getConns());
			// Cleared so a repeated call does not apply the same connections again and takes the
			// else branch instead.
			configModel = null;
			// initialize objects and connections after the config has been set
			getFoxConfiguration().initNodesAfterConfigLoad();
			// Waits for the event manager's initialisation before listeners are told that a new
			// configuration was loaded.
			getEventManager().waitForInitReady();
			FoxChangesFactory.getInstance().fireNewConfigLoaded();
			mcm.init();
			logger.trace("START startable objects...");
			// Login is enabled before nodes start; the started flag is set last.
			readyForLogin = true;
			startStartableNodes();

			setServerStartedComplete();
		} else {
			readyForLogin = true;
			setServerStartedComplete();
		}
	}

	/**
	 * Recursively turns a stored node model into a NodeStruct under struct, keeping the stored id.
	 * When the type is unknown a "fox.ghost" node stands in for it, holding the original type in
	 * ".orig" and the values both as temporary properties and as JSON in ".vals".
	 */
	private void internalCreateNodes(NodeStruct struct, FoxNodeModel config) {
		Object obj = createFoxNode(config.getName(), config.getDesc(), config.getDescId(), config.getId());
		FoxNode node = null;
		if (obj instanceof FoxNode) {
			node = (FoxNode) obj;
			// now set the loaded properties...
			if (config.getPropVals() != null) {
				for (String key : config.getPropVals().keySet()) {
					FoxPropertyDesc pd = node.getPropertyDesc(key);
					Object val = config.getPropVals().get(key);
					if (pd != null) {
						// find out the type
						FoxValueDesc vd = pd.getValueDesc();
						if (vd != null) {
							// Stored values are converted to the type given by the property's
							// value description; undescribed properties keep the parsed value.
							val = Common.getValueAsType(val, vd.getType());
						}
					}
					node.setProperty(new FoxProperty(key, val), false);
				}
			}
			// A ghost saved earlier carries its original type in ".orig"; if that type can be
			// created now, the ghost is replaced by a real node with the same id, and its kept
			// values are converted and applied.
			if ("fox.ghost".equals(node.getNodeDesc().getId())) {
				String origId = node.getProperty(".orig").asString();
				if (!origId.isEmpty()) {
					// try to replace the ghost by a node of its original type
					Ghost ghost = (Ghost) node;
					// When this fails the error string is not an instance of FoxNode, so the ghost
					// is kept unchanged.
					obj = createFoxNode(config.getName(), config.getDesc(), origId, config.getId());
					if (obj instanceof FoxNode) {
						FoxNode newNode = (FoxNode) obj;
						if (newNode != null) {
							node = newNode;
							Map<String, FoxProperty> propVals = ghost.getTempPropValues();
							if (propVals != null) {
								for (String key : propVals.keySet()) {
									FoxPropertyDesc pd = node.getPropertyDesc(key);
									FoxProperty propVal = propVals.get(key);
									Object val = propVal.getValue();
									if (pd != null) {
										// find out the type
										FoxValueDesc vd = pd.getValueDesc();
										if (vd != null) {
											val = Common.getValueAsType(val, vd.getType());
											propVal.setValue(val);
										}
									}
									node.setProperty(propVal, false);
								}
							}
						}
					} else {
						// that means the ghost could not be repaired from
						// propVals, so we leave him like this...
					}
				}
			}
		} else {
			// Only reached when creation failed, e.g. an unknown type or a reached license limit,
			// and the failure is then answered with a ghost node.
			logger.warn("NodeDesc for node '{}' does not exist, so we create a ghost node here...", config.getName());
			obj = createFoxNode(config.getName(), config.getDesc(), "fox.ghost", config.getId());
			if (obj instanceof String) {
				logger.warn("Gost node could not be created, errorMsg:{}", obj);
			} else {
				node = (FoxNode) obj;
				// The original type id goes into ".orig" so the node can be replaced with a real
				// node on a later load.
				node.setProperty(new FoxProperty(".orig", config.getDescId()), false);
				Ghost ghost = (Ghost) node;
				if (config.getPropVals() != null) {
					// keep the values in an internal storage, so they can be
					// put in again once the original nodeDesc is available
					Map<String, FoxProperty> tempProps = new HashMap<String, FoxProperty>();
					for (String key : config.getPropVals().keySet()) {
						tempProps.put(key, new FoxProperty(key, config.getPropVals().get(key)));
					}
					ghost.setTempPropValues(tempProps);
					// The kept values are also stored as JSON in ".vals", so they are saved with
					// the ghost and can be applied again on a later load.
					String json = ghost.getPropertiesAsJson();
					node.setProperty(new FoxProperty(".vals", json), false);
				}
			}
		}
		// The parent link and the child entry are both set, then the stored children are built
		// under the new entry, keeping their order.
		if (node != null) {
			// in node now we have the new created node
			NodeStruct ns = new NodeStruct(node);
			ns.setParent(struct);
			struct.addStruct(ns);
			if (config.getFoxNodes() != null && !config.getFoxNodes().isEmpty()) {
				for (FoxNodeModel m : config.getFoxNodes()) {
					internalCreateNodes(ns, m);
				}
			}
		} else {
			logger.error("something went wrong...");
		}
	}

	/**
	 * Importer for "conf": writes the zipped data into a new .cfg file in the configs directory
	 * and, unless "activate" is given with a value other than "yes", loads it. Returns status 0,
	 * or 1 with a message for a bad name or an I/O error.
	 */
	@Override
	public Status processData(Map<String, String> params, byte[] data) {

		FrameworkUtil.getBundle(getClass());

		logger.debug("Config import called: {}", params);
		// A null params map is allowed and yields the default name and activation.
		String fileName = (params == null ? null : params.get("name"));
		String activateConfig = (params == null ? null : params.get("activate"));

		if (fileName == null) {
			fileName = "Imported.cfg";
		}

		// "x.zip" and "x" both become "x.cfg"; a missing name becomes "Imported.cfg".
		if (fileName.endsWith(".zip")) {
			fileName = fileName.substring(0, fileName.length() - 4);
		}
		if (!fileName.endsWith(".cfg")) {
			fileName += ".cfg";
		}

		File file = new File("./data/configs/" + fileName);
		if (!isInConfigDir(file)) {
			logger.warn("Config import: name '{}' does not denote a file in the configs directory.", fileName);
			return new Status(1, "Invalid config name: " + fileName);
		}
		// Existing files are never overwritten: for "a.cfg" the names "a1.cfg", "a2.cfg" and so on
		// are tried until one is free.
		if (file.exists()) {
			logger.debug("Config file exists: {}, searching for the next free number...", file.getAbsolutePath());
			int cnt = 0;
			do {
				cnt++;
				file = new File("./data/configs/" + fileName.substring(0, fileName.length() - 4) + cnt + ".cfg");
			} while (file.exists());
			fileName = fileName.substring(0, fileName.length() - 4) + cnt + ".cfg";

		} else {
			logger.debug("NEW config file to create: {}", file.getAbsolutePath());
		}
		String errMsg = null;
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			ZipInputStream zip = new ZipInputStream(bais);
			ZipEntry entry;

			// Every entry is written to the chosen target file.
			while ((entry = zip.getNextEntry()) != null) {
				logger.debug("zipentry:" + entry.getName() + ", size:" + entry.getSize() + ", isDir:" + entry.isDirectory());
				FileOutputStream fos = new FileOutputStream(file);
				byte[] buf = new byte[1024];
				int len;
				while ((len = zip.read(buf)) > -1) {
					fos.write(buf, 0, len);
				}
				fos.close();
			}
			zip.close();
			bais.close();
		} catch (IOException e) {
			errMsg = e.getMessage();
			e.printStackTrace();
		} finally {
			// Runs in finally, so the import is loaded and listeners notified even after an I/O
			// error.
			if (activateConfig == null || "yes".equals(activateConfig)) {
				loadConfigFromFile(fileName);
			}
			FoxChangesFactory.getInstance().fireConfigsChanged(getConfigs());
		}
		if (errMsg == null) {
			return new Status(0);
		} else {
			return new Status(1, errMsg);
		}

	}

	/**
	 * Exporter for "conf": returns a zip with one entry, either the live configuration as
	 * "current.cfg" when no name is given, or the stored file <name>.cfg.
	 */
	@Override
	public byte[] getExportData(Map<String, String> params) {
		String name = params.get("name");

		// The live configuration is serialised to memory first and then written as the entry's
		// content.
		if (name == null) { // export the current configuration

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ZipOutputStream zos = new ZipOutputStream(baos);
			ZipEntry ze = new ZipEntry("current.cfg");
			try {
				zos.putNextEntry(ze);
				ByteArrayOutputStream baosJson = new ByteArrayOutputStream();
				JsonFactory jFactory = new JsonFactory();

				try {
					JsonGenerator jg = jFactory.createGenerator(baosJson, JsonEncoding.UTF8);
					new JsonWriterConfigSave(jg, foxConfiguration.getConfig(), connManager.getConnections());
					jg.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				zos.write(baosJson.toByteArray());
				zos.flush();
				zos.finish();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return baos.toByteArray();
		} else { // export a stored config file

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ZipOutputStream zos = new ZipOutputStream(baos);
			ZipEntry ze = new ZipEntry(name + ".cfg");
			try {
				zos.putNextEntry(ze);
				ByteArrayOutputStream baosFile = new ByteArrayOutputStream();
				int read = 0;
				File file = new File("./data/configs/" + name + ".cfg");
				// The stored file is copied only when it resolves inside the configs directory and
				// exists.
				if (isInConfigDir(file) && file.exists()) {
					BufferedInputStream inputBuffer = new BufferedInputStream(new FileInputStream(file));
					byte[] buffer = new byte[1024];
					while ((read = inputBuffer.read(buffer)) != -1) {
						baosFile.write(buffer, 0, read);
					}
					inputBuffer.close();
					logger.info("Config found: {}", file.getAbsolutePath());
					zos.write(baosFile.toByteArray());
					zos.flush();
					zos.finish();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			return baos.toByteArray();

		}
	}

	public FoxMessageManager getMsgManager() {
		return msgManager;
	}

	public void setMsgManager(FoxMessageManager msgManager) {
		this.msgManager = msgManager;
	}

	public JettyServer getJettyServer() {
		return jettyServer;
	}

	public void setJettyServer(JettyServer jettyServer) {
		this.jettyServer = jettyServer;
	}

	public FoxCalendarManager getCalManager() {
		return calManager;
	}

	public void setCalManager(FoxCalendarManager calManager) {
		this.calManager = calManager;
	}

	public Diagnostics getDiagnostics() {
		return diagnostics;
	}

	public void setDiagnostics(Diagnostics diagnostics) {
		this.diagnostics = diagnostics;
	}

	/**
	 * Sends log events over TCP to host:port, replacing any previous socket appender; it
	 * reconnects every 10 s, waits up to 10 ms per event, queues up to 500 events and includes
	 * caller data.
	 */
	public void startLogClient(String host, int port) {
		if (sapp != null) {
			sapp.stop();
		}
		LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();

		sapp = new SocketAppender();
		sapp.setRemoteHost(host);
		sapp.setPort(port);
		sapp.setReconnectionDelay(new Duration(10000)); // 10sec
		sapp.setEventDelayLimit(new Duration(10)); // 10ms
		sapp.setQueueSize(500);
		sapp.setIncludeCallerData(true);
		sapp.setContext(lc);
		sapp.start();
		lc.start();
		// The appender is attached only to the root logger, and only when that logger has an
		// explicit level; other loggers reach it through inheritance.
		for (Logger logger : lc.getLoggerList()) {
			if (logger.getLevel() != null && "ROOT".equals(logger.getName())) {
				logger.addAppender(sapp);
			}
		}

	}

	public void stopLogClient() {
		if (sapp != null) {
			sapp.stop();
			sapp = null;
		}
	}

	/**
	 * Sets the level of the logger whose name equals name; Level.toLevel uses DEBUG for a level
	 * string it does not recognise. Returns false when no logger has that name.
	 */
	public boolean changeLogLevel(String name, String level) {
		if (name != null) {
			LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();
			for (Logger logger : lc.getLoggerList()) {
				if (name.equals(logger.getName())) {
					// Inside the loop logger refers to the matched logger, so this line is logged
					// by that logger at INFO before its level changes.
					logger.info("Logger Level:" + logger.getName() + " changed from " + logger.getLevel() + " to " + Level.toLevel(level).toString());
					logger.setLevel(Level.toLevel(level));

					return true;

				}
			}

		}
		// this.logger names the service's own logger, since the loop variable hides the field only
		// inside the loop.
		this.logger.warn("changeLogLevel: Class '" + name + "' not found!");
		return false;
	}

	public boolean isOfflineMode() {
		return offlineMode;
	}

	public void setOfflineMode(boolean offlineMode) {
		this.offlineMode = offlineMode;
	}

	public long getStartedTimeStamp() {
		return startedTimeStamp;
	}

	public void setStartedTimeStamp(long startedTimeStamp) {
		this.startedTimeStamp = startedTimeStamp;
	}

	public String getCoreId() {
		return coreId;
	}

	public void setCoreId(String coreId) {
		this.coreId = coreId;
	}

	/**
	 * Returns the set public host when it is non-empty, otherwise the local IP address, and
	 * "localhost" when none can be found.
	 */
	public String getPublicHost() {
		if (publicHost != null && !publicHost.isEmpty()) {
			return publicHost;
		}
		InetAddress localIp = SystemUtils.getLocalIPaddress();
		if (localIp == null) {
			logger.warn("Local IP address could not be determined.");
			return "localhost";
		} else {
			return localIp.getHostAddress();
		}
	}

	public void setPublicHost(String host) {
		publicHost = host;
	}

	public int getServerPort() {
		return serverPort;
	}

	public void setServerPort(int serverPort) {
		this.serverPort = serverPort;
	}

	public String getCoreKey() {
		return coreKey;
	}

	public void setCoreKey(String coreKey) {
		this.coreKey = coreKey;
	}

	/**
	 * Gives back one license slot for the deleted node's type; the remaining counts are logged
	 * before the increment.
	 */
	public void informNodeDeleted(FoxNode nodeToDelete) {
		String nodeDescId = nodeToDelete.getNodeDesc().getId();
		if (validator != null) {
			int rem1 = validator.getRemaining(nodeDescId);
			int rem2 = validator.getRemaining();
			logger.debug("Total remaining={}, nodeDescId:{}, remaining={}", rem2, nodeDescId, rem1);
			validator.incrementRemaining(nodeDescId);
		}
	}

	/**
	 * Bundle names checked by each CheckLicense run; names are added by canRunBundle and are never
	 * removed.
	 */
	private ConcurrentLinkedQueue<String> bundlesWhoNeedsALicense = new ConcurrentLinkedQueue<String>();

	/**
	 * Records the bundle for the periodic checks, then returns the validator's entry for it, or
	 * null with no validator or no entry.
	 */
	public FoxValidBundle canRunBundle(String symbolicName) {
		// The contains check keeps each name once in the queue when calls do not overlap.
		if (!bundlesWhoNeedsALicense.contains(symbolicName)) {
			bundlesWhoNeedsALicense.add(symbolicName);
		}
		if (validator != null) {
			FoxValidBundle b = validator.getValidBundle(symbolicName);
			return b;
		}
		return null;
	}

	public UndoManager getUndoManager() {
		return undoManager;
	}

	public void setUndoManager(UndoManager undoManager) {
		this.undoManager = undoManager;
	}

}
