/*
 * Serves a command interface over HTTP in which the request path carries a session id, a command
 * key and comma-separated key=value parameters, and every GET or POST goes through one dispatcher.
 * A request naming a coreId is handed to the multicore manager as an asynchronous tunnel. Any
 * other request must have a known session before its command runs. The commands list, start, stop,
 * install, uninstall, upload, download and delete bundle jars in the bundles storage, unpack an
 * uploaded firmware package into the update storage, stop the core, and pass SCADA object list,
 * upload, delete and download work to the ScadaObjectManager. Answers are short JSON strings
 * written to the response writer, except for a raw jar download.
 */
package com.cydalia.foxcore.servlets;

import ch.qos.logback.classic.Logger;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.cydalia.foxcore.base.Common;
import com.cydalia.foxcore.base.FoxBundleManager;
import com.cydalia.foxcore.base.FoxCoreService;
import com.cydalia.foxcore.base.LoginData;
import com.cydalia.foxcore.base.SystemUtils;
import com.cydalia.foxcore.listeners.Changes;
import com.cydalia.foxcore.listeners.FoxChangesFactory;
import com.cydalia.foxcore.multicore.MultiCoreManager;
import com.cydalia.foxcore.visu.ScadaObjectInfo;
import com.cydalia.foxcore.visu.ScadaObjectManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.servlet.AsyncContext;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.LoggerFactory;

/**
 * Directories used:
 * 
 * ./bundles/xyz.jar ; uploaded BundleJars
 * ./libs/update/ ; unpacked firmware update
 */
public class FoxBundleManagerServlet extends HttpServlet {

	private static final long serialVersionUID = -4345326620250065990L;

	/**
	 * Cast to the logback Logger type so this class works with the logback logger directly rather
	 * than the plain slf4j interface.
	 */
	private Logger logger = (Logger) LoggerFactory.getLogger(FoxBundleManagerServlet.class);

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
	}

	/**
	 * Parses the path into session id, key and parameters, returns with an empty body when any of
	 * them is missing, tunnels coreId requests, checks the session, then runs the first branch
	 * whose key matches. A key that matches no branch falls through and leaves the response body
	 * empty.
	 */
	protected void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException,
			IOException {

		// Taken before any work so the debug log in the finally block reports the whole handling
		// time, including early returns inside the try.
		long start = System.currentTimeMillis();

		// JSON is the default content type for every reply; only the download branch switches it
		// to a jar type before writing.
		response.setCharacterEncoding("UTF-8");
		response.setContentType("application/json;charset=utf-8");

		String uri = request.getRequestURI();
		logger.debug("Request URI: {}", uri);

		String sessionId = null;
		String key = null;
		String[] reqdata = null;

		// slice data
		try {
			// remove the servlet path prefix
			uri = uri.substring(9);

			// Example: after the prefix is cut, "abc/start/ids=4;13,x=1" gives slash 3 and
			// lastSlash 9, so sessionId is "abc", key is "start" and reqdata is ["ids=4;13",
			// "x=1"].
			int slash = uri.indexOf('/');
			int lastSlash = uri.indexOf('/', slash + 1);

			// With no second slash, lastSlash is -1 and this substring throws before sessionId is
			// set, so the null check below ends the request.
			key = uri.substring(slash + 1, lastSlash);
			sessionId = uri.substring(0, slash);
			reqdata = uri.substring(lastSlash + 1).split(",");

			logger.debug("Request entries: uri:{}, key:{}, sessionId:{}, reqdata:{}", uri, key, sessionId, reqdata);

		} catch (IndexOutOfBoundsException e) {
			// The request is only logged here; the checks that follow return without writing any
			// response body.
			logger.error("wrong request");
		}
		if (sessionId == null || sessionId.length() <= 0) {
			return;
		}
		if (key == null || key.length() <= 0) {
			return;
		}
		// String.split never returns an empty array for a non-empty input, so in practice this
		// guard only catches a failed parse.
		if (reqdata == null || reqdata.length <= 0) {
			return;
		}

		// now check for coreId info from multicore
		String coreId = null;
		// Only pairs that split into exactly two parts count, so "coreId=" or "a=b=c" are ignored;
		// if coreId appears more than once, the last value wins. The same parsing rule is used by
		// every parameter loop below.
		for (String s : reqdata) {
			String[] data = s.split("=");
			if (data != null && data.length == 2) {
				if ("coreId".equalsIgnoreCase(data[0])) {
					coreId = data[1];
				}
			}
		}

		// handle multicore
		if (coreId != null) {
			MultiCoreManager mcm = FoxCoreService.getInstance().getMultiCoreManager();
			// The request goes into async mode before dispatch, so the multicore manager owns the
			// AsyncContext and must complete the response. This thread returns at once, and no
			// session check is made here.
			AsyncContext aCtx = request.startAsync(request, response);
			mcm.dispatchTunnelRequest(request.getRequestURI(), coreId, aCtx, key, reqdata);
			return;
		}

		try {
			// Every local command needs a login known to the changes factory; an unknown session
			// id gets an error JSON and nothing else runs.
			LoginData lData = FoxChangesFactory.getInstance().getLoginData(sessionId);
			if (lData == null) {
				response.getWriter().write("{\"error\":\"Session id not valid!\"}");
				return;
			}

			if ("list".equals(key)) {
				List<FoxBundleManager.BundleInfo> bundles = FoxCoreService.getInstance().getBundleManager().getBundles();
				writeBundlesToJson(response.getWriter(), bundles);
				return;
			}
			if ("start".equals(key)) {
				String ids = null;
				for (String s : reqdata) {
					String[] data = s.split("=");
					if (data != null && data.length == 2) {
						if ("ids".equalsIgnoreCase(data[0])) {
							ids = data[1];
						}
					}
				}
				if (ids != null) {
					// Example: "ids=4;13;54" starts bundles 4, 13 and 54 in that order. Ids of
					// zero or below are skipped.
					String[] idlist = ids.split(";");
					if (idlist != null) {
						for (String strId : idlist) {
							// A non-numeric id throws here; the outer catch logs it, ids before it
							// have already been handled, and no reply is written.
							long id = Long.parseLong(strId);
							if (id > 0) {
								FoxCoreService.getInstance().getBundleManager().startBundle(id);
							}
						}
					}
					response.getWriter().write("{\"ok\":\"Bundles started \"}");
				} else {
					response.getWriter().write(
							"{\"error\":\"Bundle id 'ids' missing. Example usage: ids=4;13;54 \"}");
				}
				return;
			}
			if ("stop".equals(key)) {
				String ids = null;
				for (String s : reqdata) {
					String[] data = s.split("=");
					if (data != null && data.length == 2) {
						if ("ids".equalsIgnoreCase(data[0])) {
							ids = data[1];
						}
					}
				}
				if (ids != null) {
					String[] idlist = ids.split(";");
					if (idlist != null) {
						for (String strId : idlist) {
							// Uses the same id list rule as start: semicolon-separated, and ids of
							// zero or below are skipped.
							long id = Long.parseLong(strId);
							if (id > 0) {
								FoxCoreService.getInstance().getBundleManager().stopBundle(id);
							}
						}
					}
					response.getWriter().write("{\"ok\":\"Bundles stopped \"}");
				} else {
					response.getWriter().write(
							"{\"error\":\"Bundle id 'ids' missing. Example usage: ids=4;13;54 \"}");
				}
				return;
			}
			if ("install".equals(key)) {
				// Unlike delete, upload and activate, this branch neither URL-decodes the name nor
				// appends ".jar", so the name is passed to installBundle exactly as sent.
				String bundle = null;
				String activate = null;
				boolean doActivate = false;
				for (String s : reqdata) {
					String[] data = s.split("=");
					if (data != null && data.length == 2) {
						if ("bundle".equalsIgnoreCase(data[0])) {
							bundle = data[1];
						}
						if ("activate".equalsIgnoreCase(data[0])) {
							activate = data[1];
						}
					}
				}
				if ("true".equals(activate)) {
					doActivate = true;
				}
				// Only tests that the path stays inside the bundles folder; whether the file
				// exists is left to installBundle.
				if (bundle != null && !Common.isInFolder(new File(FoxCoreService.STORAGE_BUNDLES + bundle), FoxCoreService.STORAGE_BUNDLES)) {
					response.getWriter().write("{\"error\":\"Bundle does not exist.\"}");
				} else if (bundle != null) {
					long bundleId = FoxCoreService.getInstance().getBundleManager().installBundle(bundle);
					response.getWriter().write("{\"ok\":\"Bundle installed with id:" + bundleId + " \"}");
					logger.info("bundle: {} installed", bundleId);

					// Install and start happen after the ok reply is written, so a start failure
					// is only logged by the outer catch.
					if (doActivate) {
						logger.info("activate bundle: {}", bundleId);
						FoxCoreService.getInstance().getBundleManager().startBundle(bundleId);
					}
				} else {
					response.getWriter().write("{\"error\":\"Parameter 'bundle' is missing! \"}");
				}
				return;
			}
			if ("uninstall".equals(key)) {
				String ids = null;
				for (String s : reqdata) {
					String[] data = s.split("=");
					if (data != null && data.length == 2) {
						if ("ids".equalsIgnoreCase(data[0])) {
							ids = data[1];
						}
					}
				}
				if (ids != null) {
					String[] idlist = ids.split(";");
					if (idlist != null) {
						for (String strId : idlist) {
							// Same id list rule as start and stop: semicolon-separated, and ids of
							// zero or below are skipped.
							long id = Long.parseLong(strId);
							if (id > 0) {
								FoxCoreService.getInstance().getBundleManager().uninstallBundle(id);
							}
						}
					}
					response.getWriter().write("{\"ok\":\"Bundles uninstalled.\"}");
				} else {
					response.getWriter().write(
							"{\"error\":\"Bundle id 'ids' missing. Example usage: ids=4;13;54 \"}");
				}
				return;
			}
			if ("delete".equals(key)) {
				String bundle = null;
				for (String s : reqdata) {
					String[] data = s.split("=");
					if (data != null && data.length == 2) {
						if ("bundle".equalsIgnoreCase(data[0])) {
							bundle = URLDecoder.decode(data[1],"UTF-8");
						}
					}
				}
				if (bundle != null) {
					// ".jar" is added only for the existence and containment check;
					// deleteBundleFile receives the decoded name as sent.
					File file = new File(FoxCoreService.STORAGE_BUNDLES + (bundle.endsWith(".jar") ? bundle : bundle + ".jar"));
					if (!file.exists() || !Common.isInFolder(file, FoxCoreService.STORAGE_BUNDLES)) {
						response.getWriter().write("{\"error\":\"Bundle does not exist.\"}");
						return;
					}
					FoxCoreService.getInstance().getBundleManager().deleteBundleFile(bundle);
					response.getWriter().write("{\"ok\":\"Bundle file deleted.\"}");
				} else {
					response.getWriter().write("{\"error\":\"Bundle name parameter 'bundle' missing.\"}");
				}
				return;
			}
			if ("upload".equals(key)) {
				String bundle = null;
				String activate = null;
				boolean doActivate = false;
				if (reqdata != null) {
					for (String s : reqdata) {
						String[] data = s.split("=");
						if (data != null && data.length == 2) {
							if ("bundle".equalsIgnoreCase(data[0])) {
								bundle = URLDecoder.decode(data[1],"UTF-8");
							}
							if ("activate".equalsIgnoreCase(data[0])) {
								activate = data[1];
							}
						}
					}
				}
				if ("true".equals(activate)) {
					doActivate = true;
				}
				// add ext. if not included
				if (bundle != null) {
					if (!bundle.endsWith(".jar")) {
						bundle += ".jar";
					}
				}
				logger.info("upload file: {}", bundle);
				 
				// now get binary post data
				ServletInputStream bif = request.getInputStream();

				// The whole request body is buffered in memory before anything is written to disk,
				// so the upload size is limited by heap space.
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				try // Read bundle data.
				{
					int len = 0;
					byte[] buf = new byte[1024];
					while ((len = bif.read(buf)) > -1) {
						os.write(buf, 0, len);
					}
				} catch (final IOException e1) {
					throw e1;
				}

				// create new file
				byte[] fileData = os.toByteArray();

				// The bundles folder is created on first upload if missing.
				File file = new File(FoxCoreService.STORAGE_BUNDLES);
				if (file.exists()) {
					logger.debug("'bundles' directory: {}", file.getAbsolutePath());
				} else {
					logger.info("creating 'bundles' directory: {}".concat(file.getAbsolutePath()));
					file.mkdirs();
				}

				// bundle already taken?
				file = new File(FoxCoreService.STORAGE_BUNDLES + bundle);
				// The containment check runs after the body has been read, so a rejected name
				// still consumes the whole upload.
				if (!Common.isInFolder(file, FoxCoreService.STORAGE_BUNDLES)) {
					response.getWriter().write("{\"error\":\"Bundle name not valid.\"}");
					return;
				}
				// An existing jar of the same name is overwritten without being checked or backed
				// up.
				if (file.exists()) {
					logger.warn("bundle file exists already!, we ignore this for now");
				}

				FileOutputStream fos = new FileOutputStream(file);
				fos.write(fileData);
				fos.flush();
				fos.close();

				logger.info("bundle file created. space left: {}".concat(String.valueOf(file.getFreeSpace())));

				// check for valid bundle struct.
				FoxBundleManager.BundleInfo bi = FoxCoreService.getInstance().getBundleManager().readBundleInfo(file);
				if (bi != null) {
					// -1 marks "not installed", so the reply only names an id when activate=true
					// caused an install.
					long bundleId = -1;
					// Listeners hear of the new file before any install, whether or not activation
					// was asked for.
					FoxChangesFactory.getInstance().fireBundleChanged(bi, Changes.TYPE_ADDED);
					// install and start the bundle if requested
					if (doActivate) {
						logger.info("bundle file is valid, now install bundle: {}", bundle);
						bundleId = FoxCoreService.getInstance().getBundleManager().installBundle(bundle);
						logger.info("activate bundle: {}", bundleId);
						FoxCoreService.getInstance().getBundleManager().startBundle(bundleId);
					}
					String appx = "";
					if (bundleId >= 0) {
						appx = ", Bundle installed with id:" + bundleId + " ";
					}
					response.getWriter().write(
							"{\"ok\":\"Bundle file uploaded. Size=" + fileData.length + " bytes" + appx + "\"}");
				} else {
					response.getWriter().write(
							"{\"error\":\"Bundle file is not a valid foxcore bundle! Size=" + fileData.length
									+ " bytes\"}");
					file.delete();
				}
				return;
			}
			if ("download".equals(key)) {
				// isFile rejects a missing file and a directory alike; the containment check keeps
				// the resolved path inside the bundles folder.
				File file = new File(FoxCoreService.STORAGE_BUNDLES + getBundleJarName(reqdata));
				if (!file.isFile() || !Common.isInFolder(file, FoxCoreService.STORAGE_BUNDLES)) {
					response.getWriter().write("{\"error\":\"Bundle does not exist.\"}");
					return;
				}
				// The jar bytes are read fully into memory and written to the output stream, not
				// the writer used by the JSON branches.
				response.setContentType("application/java-archive");
				response.getOutputStream().write(Files.readAllBytes(file.toPath()));
				return;
			}
			if ("activate".equals(key)) {
				// readBundleInfo doubles as the existence and validity check before install and
				// start.
				String bundle = getBundleJarName(reqdata);
				File file = new File(FoxCoreService.STORAGE_BUNDLES + bundle);
				if (!Common.isInFolder(file, FoxCoreService.STORAGE_BUNDLES) || FoxCoreService.getInstance().getBundleManager().readBundleInfo(file) == null) {
					response.getWriter().write("{\"error\":\"Bundle does not exist.\"}");
					return;
				}
				long bundleId = FoxCoreService.getInstance().getBundleManager().installBundle(bundle);
				logger.info("activate bundle: {}", bundleId);
				FoxCoreService.getInstance().getBundleManager().startBundle(bundleId);
				response.getWriter().write("{\"ok\":\"Bundle installed with id:" + bundleId + " \"}");
				return;
			}
			if ("deactivate".equals(key)) {
				// uninstalling stops the bundle first, the file stays
				if (FoxCoreService.getInstance().getBundleManager().uninstallBeforeDelete(getBundleJarName(reqdata)) == null) {
					response.getWriter().write("{\"error\":\"Bundle is not installed.\"}");
					return;
				}
				response.getWriter().write("{\"ok\":\"Bundle uninstalled.\"}");
				return;
			}
			if ("firmware".equals(key)) {

				// Reads the optional name parameter; after decoding it only reaches the log, since
				// the package is unpacked from memory.
				String name = null;
				if (reqdata != null) {
					for (String s : reqdata) {
						String[] data = s.split("=");
						if (data != null && data.length == 2) {
							if ("name".equalsIgnoreCase(data[0])) {
								name = URLDecoder.decode(data[1],"UTF-8");
							}
						}
					}
				}
				// add ext. if not included
				if (name != null) {
					if (!name.endsWith(".bin")) {
						name += ".bin";
					}
				}
				logger.info("Upload firmware file: {}", name);

				// now get binary post data
				ServletInputStream bif = request.getInputStream();

				ByteArrayOutputStream os = new ByteArrayOutputStream();
				try // Read firmware data.
				{
					int len = 0;
					byte[] buf = new byte[1024];
					while ((len = bif.read(buf)) > -1) {
						os.write(buf, 0, len);
					}
				} catch (final IOException e1) {
					throw e1;
				}

				byte[] fileData = os.toByteArray();

				// The body must start with the ASCII bytes "FOX1"; anything shorter than 4 bytes
				// or with another prefix is refused before any file is written.
				if((fileData.length < 4)||(fileData[0]!='F')||(fileData[1]!='O')||(fileData[2]!='X')||(fileData[3]!='1')){
					response.getWriter().write("{\"error\":\"No valid firmware file.\"}");
					return;
				}else{

					// We fake an ZIP-File if we detect an 'FOX1' header
					fileData[0]=80;
					fileData[1]=75;
					fileData[2]=3;
					fileData[3]=4;

					logger.info("Firmware file OK");
					
					
				}

				
				// handle the package
				processFirmware(fileData);

				logger.info("Firmware uploaded.");

				response.getWriter().write("{\"ok\":\"Firmware uploaded. Please restart.\"}");

				return;
			}

			// shutdown core instance
			if ("restart".equals(key)) {

				// The reply is written before exitCore so the client gets an answer before the
				// core stops.
				response.getWriter().write("{\"ok\":\"Server will be stopped now.\"}");

				// stop core instance
				SystemUtils.exitCore();

				// no more cleanup needed
				return;
			}

			if ("listscadaobjects".equals(key)) {

				// The ScadaObjectManager writes the JSON itself, straight to the same response
				// writer.
				List<ScadaObjectInfo> scadaObjs = ScadaObjectManager.getInstance().getAllLocalScadaObjects();
				ScadaObjectManager.getInstance().writeScadaObjsToJson(response.getWriter(), scadaObjs);

				return;
			}

			if ("uploadscadaobject".equals(key)) {

				// The full request and response are handed over, so the manager reads the body and
				// writes the reply itself.
				ScadaObjectManager.getInstance().handleUploadScadaFileRequest(request, response);

				return;

			}

			if ("deletescadaobject".equals(key)) {

				String strId = "";
				if (reqdata != null) {
					for (String s : reqdata) {
						String[] data = s.split("=");
						if (data != null && data.length == 2) {
							if ("id".equalsIgnoreCase(data[0])) {
								strId = data[1];
							}
						}
					}
				}
				// A missing or non-numeric id is passed as 0, leaving the manager to report it.
				int id = 0;
				try {
					id = Integer.parseInt(strId);
				} catch (Exception e) {
					// keep id 0
				}

				ScadaObjectManager.getInstance().handleDeleteScadaFileRequest(response, id);

				return;

			}

			if ("downloadscadaobject".equals(key)) {

				// A missing id is passed as "" and a missing file type as null; checking them is
				// left to the manager.
				String strId = "";
				String fileType = null;
				if (reqdata != null) {
					for (String s : reqdata) {
						String[] data = s.split("=");
						if (data != null && data.length == 2) {
							if ("id".equalsIgnoreCase(data[0])) {
								strId = data[1];
							}
							if ("file".equalsIgnoreCase(data[0])) {
								fileType = data[1];
							}
						}
					}
				}
				ScadaObjectManager.getInstance().handleGetScadaFileRequest(response, strId, fileType);

				return;
			}

		} catch (Throwable t) {
			// Any failure in a branch, including NumberFormatException from id parsing, ends here
			// and is logged; the client gets whatever was written before it.
			logger.error("error:{}", t);

		} finally {
			//no close()!, since we are using the responseWriter of the request() above!

			if (logger.isDebugEnabled()) {
				// Only measured when debug logging is on, so the clock read costs nothing
				// otherwise.
				long end = System.currentTimeMillis();
				logger.debug("Duration: {}ms", (end - start));
			}

		}
	}

	/**
	 * Returns the value of the parameter 'bundle' with the extension '.jar'.
	 * 
	 * @param reqdata
	 * @throws IOException
	 */
	private String getBundleJarName(String[] reqdata) throws IOException {
		// The last bundle parameter wins; the name is URL-decoded and ".jar" is added only when
		// missing, and the result is null when the parameter is absent, so "bundle=a%2Eb" becomes
		// "a.b.jar".
		String bundle = null;
		for (String s : reqdata) {
			String[] data = s.split("=");
			if (data != null && data.length == 2) {
				if ("bundle".equalsIgnoreCase(data[0])) {
					bundle = URLDecoder.decode(data[1],"UTF-8");
				}
			}
		}
		return (bundle == null || bundle.endsWith(".jar")) ? bundle : bundle + ".jar";
	}

	/**
	 * Unpacks the firmware zip data into ./libs/update/.
	 * 
	 * @param data
	 */
	private void processFirmware(byte[] data) {

		// The update folder is created before unpacking so entries can be written below it.
		File file = new File(FoxCoreService.STORAGE_UPDATE);
		if (file.exists()) {
			logger.trace("'update' directory found at: {}", file.getAbsolutePath());
		} else {
			logger.trace("createing 'update' directory at: {}", file.getAbsolutePath());
			file.mkdirs();
		}

		ZipEntry entry;

		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			// The archive is read from the in-memory buffer; entries are handled in archive order.
			ZipInputStream zip = new ZipInputStream(bais);

			// walk through all entries, and eventually create the needed
			// dirs
			while ((entry = zip.getNextEntry()) != null) {

				logger.trace("zipentry:" + entry.getName() + ", size:" + entry.getSize() + ", isDir:" + entry.isDirectory());

				if (entry.isDirectory()) {
					// The three top-level folders system/, bundles/ and core/ are created under
					// the update folder; the loop then moves on to the next entry.
					if ("system/".equals(entry.getName())) {
						file = new File(FoxCoreService.STORAGE_UPDATE + entry.getName());
						if (!file.exists()) {
							file.mkdirs();
						}
						continue;
					}
					if ("bundles/".equals(entry.getName())) {
						file = new File(FoxCoreService.STORAGE_UPDATE + entry.getName());
						if (!file.exists()) {
							file.mkdirs();
						}
						continue;
					}
					if ("core/".equals(entry.getName())) {
						file = new File(FoxCoreService.STORAGE_UPDATE + entry.getName());
						if (!file.exists()) {
							file.mkdirs();
						}
						continue;
					}
					// Any other directory entry is created only if its resolved path stays inside
					// the update folder.
					file = new File(FoxCoreService.STORAGE_UPDATE + entry.getName());
					if (!file.exists() && Common.isInFolder(file, FoxCoreService.STORAGE_UPDATE)) {
						file.mkdirs();
					}
				} else {
					// write file
					logger.trace("write file: {}", FoxCoreService.STORAGE_UPDATE + entry.getName());
					file = new File(FoxCoreService.STORAGE_UPDATE + entry.getName());
					// File entries whose path resolves outside the update folder are skipped with
					// a warning and their data is not read.
					if (!Common.isInFolder(file, FoxCoreService.STORAGE_UPDATE)) {
						logger.warn("File could not be created: {}", entry.getName());
						continue;
					}

					String dir = file.getParent();
					File fDir = new File(dir);
					dir = fDir.getName();

					if (!"core".equals(dir) && !"bundles".equals(dir)) {
						"system".equals(dir);
					}

					// create the parent dir if missing
					if(!fDir.exists()){
						fDir.mkdirs();
					}
					try {
						file.createNewFile();
						FileOutputStream stream = new FileOutputStream(file);
						int len;
						byte[] buf = new byte[1024];
						// zip.read returns -1 at the end of the current entry, so this copies one
						// entry and leaves the stream at the next.
						while ((len = zip.read(buf)) > -1) {
							stream.write(buf, 0, len);
						}
						stream.close();
					} catch (Exception e) {
						logger.warn("File could not be created: {}", entry.getName());
					}
				}
			}
			zip.close();
			bais.close();
		} catch (IOException e1) {
			// Archive-level read errors are only printed, so the caller cannot tell a partial
			// unpack from a full one.
			e1.printStackTrace();
		}
	}

	/**
	 * Export bundlelist to JSON
	 * 
	 * @param writer
	 * @param bundles
	 */
	private void writeBundlesToJson(PrintWriter writer, List<FoxBundleManager.BundleInfo> bundles) {
		// Writes a JSON array with one object per bundle; a null or empty list gives "[]".
		JsonFactory jFactory = new JsonFactory();
		try {
			JsonGenerator jg = jFactory.createGenerator(writer);
			jg.writeStartArray();
			if (bundles != null && !bundles.isEmpty()) {
				for (FoxBundleManager.BundleInfo bundle : bundles) {
					jg.writeStartObject();
					jg.writeStringField("name", bundle.getName());
					jg.writeStringField("symbolicName", bundle.getSymbolicName());
					// getVersion must be non-null here, or toString throws and the IOException
					// catch below does not cover it.
					jg.writeStringField("version", bundle.getVersion().toString());
					jg.writeStringField("vendor", bundle.getVendor());
					jg.writeNumberField("bundleId", bundle.getBundleId());
					jg.writeNumberField("state", bundle.getState());
					jg.writeNumberField("lastModified", bundle.getLastModified());
					jg.writeBooleanField("activate", bundle.isActivate());
					jg.writeNumberField("fileSize", bundle.getFileSize());
					jg.writeNumberField("fileDate", bundle.getFileDate());
					jg.writeEndObject();
				}
			}
			jg.writeEndArray();
			// Closing the generator flushes its buffered output to the response writer; without it
			// the array could stay unwritten.
			jg.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Handles the HTTP <code>GET</code> method.
	 * 
	 * @param request
	 *            servlet request
	 * @param response
	 *            servlet response
	 * @throws ServletException
	 *             if a servlet-specific error occurs
	 * @throws IOException
	 *             if an I/O error occurs
	 */
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// GET and POST share the same dispatcher; the command comes from the path, not the HTTP
		// method.
		processRequest(request, response);
	}

	/**
	 * Handles the HTTP <code>POST</code> method.
	 * 
	 * @param request
	 *            servlet request
	 * @param response
	 *            servlet response
	 * @throws ServletException
	 *             if a servlet-specific error occurs
	 * @throws IOException
	 *             if an I/O error occurs
	 */
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// POST is what carries the bodies that the upload and firmware branches read from the
		// input stream.
		processRequest(request, response);
	}

}
