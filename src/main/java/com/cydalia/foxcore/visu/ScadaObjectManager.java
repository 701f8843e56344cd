/*
 * Keeps an in-memory registry of SCADA object packages, which are zip archives stored in one
 * subdirectory per type under FoxCoreService.STORAGE_SCADAOBJS and described by a scada.properties
 * entry inside each archive. Directory scans and uploads parse that entry with readScadaObjectInfo
 * and register packages under increasing integer ids. The HTTP handlers serve, store and delete
 * archives through the file name type/symname_major.minor.micro.zip, built from the registered
 * info and checked with isScadaFilePath to resolve inside the storage tree. The single shared
 * instance owns the registry map and the id counter.
 */
package com.cydalia.foxcore.visu;

import ch.qos.logback.classic.Logger;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.cydalia.foxcore.base.FoxCoreService;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.framework.Version;
import org.slf4j.LoggerFactory;

public class ScadaObjectManager {
	
	/**
	 * Created eagerly at class load, so getInstance never returns null.
	 */
	private static ScadaObjectManager _this = new ScadaObjectManager();

	public static ScadaObjectManager getInstance() {
		return _this;
	}

	private Logger logger = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(getClass());

	/**
	 * Registry keyed by the id assigned in addScadaObjectToList; entries leave it only through
	 * deleteScadaObject.
	 */
	private Map<Integer, ScadaObjectInfo> scadaObjects = new HashMap<Integer, ScadaObjectInfo>();
	/**
	 * Ids start at 1 and only increase, so an id freed by a delete is not handed out again.
	 */
	private int nextId = 1;

	public ScadaObjectInfo getScadaObject(int id) {
		return scadaObjects.get(id);
	}

	/**
	 * With a version string the first entry matching symName and that exact version is returned,
	 * or null if none matches, because candidates are only collected when no version is given.
	 * Without one, the highest version wins: entries at 1.0.0 and 1.2.0 return the 1.2.0 entry.
	 */
	public ScadaObjectInfo getScadaObject(String symName, String strVersion) {
		Version version = null;

		if (strVersion != null) {
			// The OSGi Version constructor throws IllegalArgumentException on a malformed string,
			// and nothing here catches it.
			version = new Version(strVersion);
		}

		List<ScadaObjectInfo> latest = new LinkedList<ScadaObjectInfo>();

		for (Integer id : scadaObjects.keySet()) {
			ScadaObjectInfo soi = scadaObjects.get(id);
			if (soi.getSymname().equals(symName)) {
				if (version == null) {
					latest.add(soi);
					continue;
				}
				else {
					if (soi.getVersion().compareTo(version) == 0) {
						return soi;
					}
				}
			}
		}

		ScadaObjectInfo latestObj = null;
		for (ScadaObjectInfo soi : latest) {
			if ((latestObj == null) || (latestObj.getVersion().compareTo(soi.getVersion()) < 0)) {
				latestObj = soi;
			}
		}

		return latestObj;
	}

	/**
	 * Scans the archives in one type directory and returns one info per archive whose
	 * scada.properties could be read, reusing the registered instance when symbolic name and
	 * version are already known.
	 */
	public List<ScadaObjectInfo> getScadaObjects(String type, Version reqMinFoxObjVersion) {
		List<ScadaObjectInfo> scadaObjs = new ArrayList<ScadaObjectInfo>();
		String path = FoxCoreService.STORAGE_SCADAOBJS + type;
		File f = new File(path);

		List<File> files = FoxCoreService.getInstance().getFiles(f);
		// A missing or unreadable directory yields an empty list rather than null.
		if (files == null) {
			return scadaObjs;
		}

		for (File file : files) {
			try {
				BufferedInputStream inputBuffer = new BufferedInputStream(new FileInputStream(file));

				// Archives without a scada.properties entry return null and are skipped without
				// being registered.
				ScadaObjectInfo soiInfo = readScadaObjectInfo(inputBuffer);
				if (soiInfo == null) {
					continue;
				}
				// Dedupes against the registry, so a rescan returns the same object and id as
				// before instead of a new entry.
				ScadaObjectInfo soi = getScadaObjectFromMap(soiInfo);
				
				if (soi == null) {
					soi = soiInfo;
					// Size and date come from the archive file and are only set when the package
					// is first registered.
					soi.setFileSize(file.length());
					soi.setCreated(file.lastModified());

					addScadaObjectToList(soi);
				}

				scadaObjs.add(soi);
				
			}
			catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}

		return scadaObjs;
	}

	/**
	 * Treats each subdirectory of the storage root as a type name and collects its packages; plain
	 * files at the root are ignored.
	 */
	public List<ScadaObjectInfo>getAllLocalScadaObjects(){
		List<ScadaObjectInfo> allScadaObjs = new ArrayList<ScadaObjectInfo>();
		String path = FoxCoreService.STORAGE_SCADAOBJS;
		File f = new File(path);

		List<File> files = FoxCoreService.getInstance().getFiles(f);
		if (files == null) {
			return allScadaObjs;
		}
		for (File file : files){
			if (file.isDirectory() == true){
				String type = file.getName();
				List<ScadaObjectInfo> sObjs = getScadaObjects(type, null);
				if (sObjs != null){
					allScadaObjs.addAll(sObjs);
				}
			}
		}
		return allScadaObjs;
	}


	
	/**
	 * Linear search for an entry with the same symbolic name and an equal version; returns the
	 * registered instance or null.
	 */
	private ScadaObjectInfo getScadaObjectFromMap(ScadaObjectInfo soi){
		Set<Integer> ids = scadaObjects.keySet();
		Iterator<Integer> iterator = ids.iterator();
		while(iterator.hasNext()){
			Integer id = iterator.next();
			ScadaObjectInfo soi2 = scadaObjects.get(id);
			if (soi.getSymname().equals(soi2.getSymname()) == true){
				if (soi.getVersion().compareTo(soi2.getVersion()) == 0){
					return soi2;
				}
			}
		}
		return null;
	}
	
	/**
	 * Writes a JSON array with one object per package; a null or empty list produces "[]".
	 */
	public void writeScadaObjsToJson(PrintWriter writer, List<ScadaObjectInfo> scadaObjs) {
		JsonFactory jFactory = new JsonFactory();
		
		try {
			JsonGenerator jg = jFactory.createGenerator(writer);
			jg.writeStartArray();
			if (scadaObjs != null && !scadaObjs.isEmpty()) {
				for (ScadaObjectInfo soi : scadaObjs) {
					jg.writeStartObject();
					jg.writeNumberField("id", soi.getId());
					jg.writeStringField("name", soi.getName());
					jg.writeStringField("desc", soi.getDesc());
					jg.writeStringField("symbolicName", soi.getSymname());
					jg.writeStringField("version", soi.getVersion().toString());
					jg.writeStringField("vendor", soi.getVendor());
					jg.writeNumberField("fileSize", soi.getFileSize());
					jg.writeNumberField("fileDate", soi.getCreated());
					jg.writeEndObject();
				}
			}
			jg.writeEndArray();
			jg.close();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Scans zip entries until scada.properties is found and builds an info from its "Key: value"
	 * lines; returns null when no such entry exists or reading fails. The caller's stream is
	 * closed here on success.
	 */
	public ScadaObjectInfo readScadaObjectInfo(BufferedInputStream inputBuffer) {
		ScadaObjectInfo soi = null;

		try {
			ZipInputStream zip = new ZipInputStream(inputBuffer);
			ZipEntry entry = null;

			while ((entry = zip.getNextEntry()) != null) {
				logger.debug("zipentry: {}, size:{}, isDir:{}",
						new Object[] { entry.getName(), entry.getSize(), entry.isDirectory() });

				// Only this exact entry name at the archive root is matched, and the scan stops
				// after it; the svg, js and png branches below only log.
				if ("scada.properties".equals(entry.getName())) {
					logger.debug("{} found in zipfile...", entry.getName());
					
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					byte[] buf = new byte[1024];
					int len;
					
					while ((len = zip.read(buf)) > -1) {
						baos.write(buf, 0, len);
					}

					// Bytes are decoded with the platform default charset.
					String propertiesText = new String(baos.toByteArray());
					if (propertiesText != null) {
						String[] lines = propertiesText.split("\n");

						soi = new ScadaObjectInfo();
						// Default applied first so a file without a Version line still has a
						// non-null version.
						soi.setVersion(Version.emptyVersion); // no version line: 0.0.0
						for (String line : lines) {
							System.out.println("->line:" + line);
							
							// A line must split into exactly two parts, so a value containing a
							// colon is rejected: "Desc: a:b" gives three parts and is only logged.
							// Keys are compared untrimmed, so " Name: x" is unknown, while values
							// are trimmed, which also strips a trailing carriage return.
							String[] e = line.split(":");
							if ((e != null) && (e.length == 2)) {
								if ("Name".equalsIgnoreCase(e[0])) {
									soi.setName(e[1].trim());
								}
								else if ("SymName".equalsIgnoreCase(e[0])) {
									soi.setSymname(e[1].trim());
								}
								else if ("Version".equalsIgnoreCase(e[0])) {
									soi.setVersion(new Version(e[1].trim()));
								}
								else if ("Type".equalsIgnoreCase(e[0])) {
									soi.setType(e[1].trim());
								}
								else if ("Desc".equalsIgnoreCase(e[0])) {
									soi.setDesc(e[1].trim());
								}
								else if ("MinFoxObjVersion".equalsIgnoreCase(e[0])) {
									soi.setMinFoxObjVersion(new Version(e[1].trim()));
								}
								else if ("Vendor".equalsIgnoreCase(e[0])) {
									soi.setVendor(e[1].trim());
								}
								else {
									logger.warn("unknown Entry:{},{}", e[0], e[1]);
								}
							}
							else {
								logger.warn("unknown Entry size:{}", e.length);
							}
						}
					}

					// Okay, we have everything we need, just exit...
					break;
				}
				else if (entry.getName().endsWith(".svg")) {
					logger.debug("{} found in zipfile...", entry.getName());
				}
				else if (entry.getName().endsWith(".js")) {
					logger.debug("{} found in zipfile...", entry.getName());
				}
				else if (entry.getName().endsWith(".png")) {
					logger.debug("{} found in zipfile...", entry.getName());
				}
			}

			// Closing the zip stream also closes the buffered stream beneath it.
			zip.close();
			inputBuffer.close();
		}
		catch (IOException e) {
			e.printStackTrace();
		}

		return soi;
	}

	/**
	 * Returns the whole archive for a null or "zip" type, or the bytes of the first entry ending
	 * in .svg, .js or .png for "svg", "js" or "preview"; returns null for any other type, a
	 * missing entry, a missing file or a read error.
	 */
	public byte[] getFileData(ScadaObjectInfo soi, String fileType) {
		// The qualifier is dropped: type "gauge", symname "tank" and version 1.2.3.beta give the
		// file gauge/tank_1.2.3.zip under the storage root.
		String version = "" + soi.getVersion().getMajor() + "." + soi.getVersion().getMinor() + "."
				+ soi.getVersion().getMicro();

		String fileName = FoxCoreService.STORAGE_SCADAOBJS + soi.getType() + "/" + soi.getSymname() + "_" + version;
		String fileNameZip = fileName + ".zip";
		File file = new File(fileNameZip);

		// Both the type directory and the archive must resolve inside the storage root, so a type
		// or symname containing ".." cannot reach other files.
		if (!isScadaFilePath(new File(FoxCoreService.STORAGE_SCADAOBJS + soi.getType()), file)) {
			logger.error("File is outside the scada directory:{}", fileNameZip);
			return null;
		}

		if (!file.exists()) {
			logger.error("File does not exist:{}", fileNameZip);
			return null;
		}

		logger.debug("File found:{}, size={}", fileNameZip, file.length());
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			BufferedInputStream inputBuffer = new BufferedInputStream(new FileInputStream(file));

			byte[] buf = new byte[1024];
			int len;
			boolean readOk = false;

			if ((fileType == null) || (fileType.equalsIgnoreCase("zip"))) {
				logger.debug("ZIP file requested...");
				
				while ((len = inputBuffer.read(buf)) > -1) {
					baos.write(buf, 0, len);
				}
				readOk = true;
				inputBuffer.close();
			}
			else {
				ZipInputStream zip = new ZipInputStream(inputBuffer);
				ZipEntry entry = null;
				// Entries are checked in archive order, so with two .svg entries the first one is
				// returned.
				while ((entry = zip.getNextEntry()) != null) {
					if (entry.getName().endsWith(".svg") && (fileType.equalsIgnoreCase("svg"))) {
						logger.debug("SVG file requested...");

						
						while ((len = zip.read(buf)) > -1) {
							baos.write(buf, 0, len);
						}
						readOk = true;
						break;
					}
					else if (entry.getName().endsWith(".js") && (fileType.equalsIgnoreCase("js"))) {
						logger.debug("JS file requested...");
						
						while ((len = zip.read(buf)) > -1) {
							baos.write(buf, 0, len);
						}
						readOk = true;
						break;
					}
					else if (entry.getName().endsWith(".png") && (fileType.equalsIgnoreCase("preview"))) {
						logger.debug("PNG file requested...");
						
						while ((len = zip.read(buf)) > -1) {
							baos.write(buf, 0, len);
						}
						readOk = true;
						break;
					}
				}

				zip.close();
				inputBuffer.close();
			}

			// Reached when the requested type matched no entry, so the caller gets null instead of
			// an empty array.
			if (readOk == false) {
				return null;
			}
		}
		catch (IOException e) {
			logger.error("could not read fileData from file:{}", fileNameZip);
			return null;
		}

		return baos.toByteArray();
	}
	
	public void deleteScadaObject(int id){
		scadaObjects.remove(id);
	}
	
	
	/**
	 * Assigns the next id and overwrites the info's previous id; it does not check for an existing
	 * entry with the same name and version.
	 */
	public void addScadaObjectToList(ScadaObjectInfo soi){
		soi.setId(nextId++);
		scadaObjects.put(soi.getId(), soi);
	}

	/**
	 * The type directory must lie under the storage root, and the file under that type directory.
	 */
	private boolean isScadaFilePath(File typeDir, File file) {
		return isInsideDirectory(new File(FoxCoreService.STORAGE_SCADAOBJS), typeDir) && isInsideDirectory(typeDir, file);
	}

	private boolean isInsideDirectory(File baseDir, File file) {
		try {
			// Canonical paths resolve ".." and links; appending the separator makes "/s/objs2/x"
			// fail against base "/s/objs" and means the base itself does not count as inside.
			String basePath = baseDir.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(basePath);
		}
		catch (IOException e) {
			return false;
		}
	}


	/**
	 * Writes nothing when strId is null or names no registered id; a non-numeric strId throws
	 * NumberFormatException from parseInt.
	 */
	public void handleGetScadaFileRequest(HttpServletResponse response, String strId, String fileType) throws IOException{
		 if (strId != null){
			 int id = Integer.parseInt(strId);
			 ScadaObjectInfo soi = null;
			 if (strId != null) {
				 soi = ScadaObjectManager.getInstance().getScadaObject(id);
			 }
			 
			 if (soi != null) {
				 byte[] fileData = ScadaObjectManager.getInstance().getFileData(soi, fileType);
				 
				 if (fileData != null) {
					 // The content type mirrors the branches in getFileData, so only the four
					 // types it can serve reach this point.
					 if ((fileType == null) || (fileType.equalsIgnoreCase("zip"))) {
						 response.setContentType("application/zip");
						 
					 }
					 else if (fileType.equalsIgnoreCase("svg")) {
						 response.setContentType("image/svg+xml");
						 
					 }
					 else if (fileType.equalsIgnoreCase("preview")) {
						 response.setContentType("image/png");
						 
					 }
					 else if (fileType.equalsIgnoreCase("js")) {
						 response.setContentType("application/javascript");
						 
					 }
					 
					 logger.debug("FileSize={}", fileData.length);
					 response.getOutputStream().write(fileData);
				 }
				 else {
					 // Sent when getFileData returned null, which also covers an unsupported
					 // fileType.
					 response.getWriter().write("{\"error\":\"File not found!\"}");
					 }
			 }
		 }
	 }

	/**
	 * Buffers the whole request body, accepts it only if it contains a readable scada.properties,
	 * writes it to its derived path and registers it under a new id, answering with a small JSON
	 * status object.
	 */
	public void handleUploadScadaFileRequest(HttpServletRequest request, HttpServletResponse response) throws IOException {
		 ServletInputStream in = request.getInputStream();
		 ByteArrayOutputStream os = new ByteArrayOutputStream();
		 ScadaObjectInfo soi;
		 
		 try {
			 byte[] buf = new byte[1024];
			 int len;
			 while ((len = in.read(buf)) > -1) {
				 os.write(buf, 0, len);
			 }
		 }
		 catch (IOException e) {
			 e.printStackTrace();
		 }
		 
		 // If reading the body failed partway, whatever was read so far is still parsed.
		 byte[] fileData = os.toByteArray();

		 logger.info("fileLen={}", fileData.length);
		 ByteArrayInputStream bais = new ByteArrayInputStream(fileData);
		 BufferedInputStream inputBuffer = new BufferedInputStream(bais);

		 soi = readScadaObjectInfo(inputBuffer);
		if (soi != null) {
			String version = null;
			if (soi.getVersion() != null) {
				version = "" + soi.getVersion().getMajor() + "." + soi.getVersion().getMinor() + "."
						+ soi.getVersion().getMicro();
			}
			String dir = FoxCoreService.STORAGE_SCADAOBJS + soi.getType() + "/";
			String fileName = dir + soi.getSymname() + "_" + version;
			String fileNameZip = fileName + ".zip";
			File file = new File(dir);

			// Checked before any directory is created, so a rejected type cannot create
			// directories outside the storage tree.
			if (!isScadaFilePath(file, new File(fileNameZip))) {
				logger.warn("ScadaObject file path is outside the scada directory:{}", fileNameZip);
				response.getWriter().write("{\"error\":\"ScadaObject file is not valid! Size=" + fileData.length + " bytes\"}");
				return;
			}

			if (file.exists()) {
				logger.debug("directory exists:{}", file.getAbsolutePath());
			}
			else {
				logger.debug("creating directory:{}", file.getAbsolutePath());
				file.mkdirs();
			}

			file = new File(fileNameZip);
			// An existing archive with the same name and version is overwritten.
			if (file.exists()) {
				logger.warn("{} file exists already!, we ignore this for now", fileNameZip);
			}

			FileOutputStream fos = new FileOutputStream(file);
			fos.write(fileData);
			fos.flush();
			fos.close();

			logger.debug("ScadaObject file created. space left:{}", file.getFreeSpace());

			soi.setFileSize(file.length());
			soi.setCreated(file.lastModified());
			// Registered without checking the registry, so uploading a package that is already
			// known adds a second entry with a new id.
			addScadaObjectToList(soi);
			response.getWriter().write("{\"ok\":\"ScadaObject file uploaded. Size=" + fileData.length + " bytes\"}");
		}
		else {
			response.getWriter().write("{\"error\":\"ScadaObject file is not valid! Size=" + fileData.length + " bytes\"}");
		}
		 
	}
	
	/**
	 * The registry entry is removed before the file is checked, so an id whose archive is missing
	 * still disappears from the registry while the client receives an error.
	 */
	public void handleDeleteScadaFileRequest(HttpServletResponse response, int id)
			throws IOException {
		ScadaObjectInfo soi = getScadaObject(id);
		if (soi != null) {
			String version = null;
			if (soi.getVersion() != null) {
				version = "" + soi.getVersion().getMajor() + "." + soi.getVersion().getMinor() + "."
						+ soi.getVersion().getMicro();
			}
			String fileName = FoxCoreService.STORAGE_SCADAOBJS + soi.getType() + "/" + soi.getSymname() + "_" + version;
			String fileNameZip = fileName + ".zip";
			File file = new File(fileNameZip);
			deleteScadaObject(id);
			
			if (!isScadaFilePath(new File(FoxCoreService.STORAGE_SCADAOBJS + soi.getType()), file) || !file.exists()) {
				logger.warn("file {} does not exist.", fileNameZip);
				response.getWriter().write("{\"error\":\"File does not exist.\"}");
			}
			else {
				file.delete();
				logger.debug("Scada file deleted.");
				
				response.getWriter().write("{\"ok\":\"ScadaObject deleted.\"}");
			}
		}
		else {
			logger.warn("Parameter 'id' is missing.");
			// Also sent when the id is present but not registered.
			response.getWriter().write("{\"error\":\"Parameter 'id' is missing.\"}");
		}
	}


}
