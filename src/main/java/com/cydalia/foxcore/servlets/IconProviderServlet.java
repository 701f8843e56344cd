/*
 * Serves node icons, either as a single image or as a zip archive of several. GET and POST both
 * reach processRequest, which reads a session id, an icon key and a comma list of node ids from
 * the request path. When the path has no ids it takes them from the request body, and it expands
 * "*" to every description id. Each id is matched to a FoxNodeDesc, whose icon comes from a
 * reflective getIconBytes call or else from a resource that getImageBytes finds under icons/<key>/
 * through the class loader chosen by getClassLoader.
 */
package com.cydalia.foxcore.servlets;

import ch.qos.logback.classic.Logger;

import com.cydalia.foxcore.base.FoxCoreService;
import com.cydalia.foxcore.base.FoxDescriptions;
import com.cydalia.foxcore.base.FoxNodeDesc;
import com.cydalia.foxcore.base.FoxUtils;
import com.cydalia.foxcore.base.SystemUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.LoggerFactory;

public class IconProviderServlet extends HttpServlet {
	private static final long serialVersionUID = -8150059054899820041L;
	private Logger logger = (Logger) LoggerFactory.getLogger(getClass());
	private static final String[] ICONEXTENSIONS = { "png", "gif", "PNG", "GIF" };

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
	}

	protected void processRequest(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		logger.debug("Icon Request URI: {}", request.getRequestURI());
		long start = System.currentTimeMillis();
		int imageCount = 0;

		String uri = request.getRequestURI();
		boolean zip = false;
		// A trailing &zip forces a zip response even for one id; its four characters are cut off
		// before the path is parsed.
		if (uri.endsWith("&zip")) {
			uri = uri.substring(0, uri.length() - 4);
			zip = true;
			response.setContentType("application/zip");
		}
		String sessionId = null;
		String key = null;
		String[] reqdata = null;

		try {
			// The first seven characters are dropped and the rest is read as sessionId/key/ids, so
			// abc/png16/n1,n2 gives sessionId abc, key png16 and ids n1 and n2. Without a second
			// slash the key substring throws and both key and sessionId stay null.
			uri = uri.substring(7);
			int slash = uri.indexOf('/');
			int nextSlash = uri.indexOf('/', slash + 1);
			key = uri.substring(slash + 1, nextSlash);
			sessionId = uri.substring(0, slash);
			reqdata = uri.substring(nextSlash + 1).split(",");
			logger.debug("Request entries: uri:{}, key:{}, sessionId:{}, reqdata:{}, zip={}", uri, key, sessionId, reqdata, zip);
		} catch (IndexOutOfBoundsException e) {
			logger.error("wrong request");
		}

		FoxDescriptions fd = FoxCoreService.getInstance().getFoxDescriptions();
		// Only the presence of a session id and key is checked; if either is missing the response
		// gets no body.
		if (sessionId != null && sessionId.length() > 0 && key != null && key.length() > 0) {
			try {
				// A path ending right after the key's slash splits into one empty string, which is
				// the signal to read the ids from the body instead.
				if (reqdata == null || (reqdata.length == 1 && reqdata[0].isEmpty())) {
					// take nodeId's from post request:
					logger.debug("take nodeId's from post request...");
					ServletInputStream bif = request.getInputStream();
					ByteArrayOutputStream os = new ByteArrayOutputStream();
					try {
						byte[] buf = new byte[1024];
						int len;
						while ((len = bif.read(buf)) > -1) {
							os.write(buf, 0, len);
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
					byte[] valueData = os.toByteArray();
					if (valueData != null) {
						String data = new String(valueData);
						logger.debug("Icons requested (POST): {}", data);
						if (data != null) {
							reqdata = data.split(",");
						}
					}
				} else {
					logger.debug("len=..{}", reqdata.length);
				}
				if (reqdata == null) {
					logger.error("Id's missing in getIcon request");
					return;
				}

				// A lone * is replaced by the ids of every known description, joined and split
				// again into the same array form.
				if (reqdata.length == 1 && "*".equals(reqdata[0])) {
					StringBuilder sb = new StringBuilder();
					for (FoxNodeDesc f : fd.getFoxDescriptions()) {
						if (sb.length() > 0)
							sb.append(",");
						sb.append(f.getId());
					}
					logger.debug("AlL icons requested: {}", sb.toString());
					reqdata = sb.toString().split(",");
				}
				// More than one id always yields a zip; one id without &zip is written as a raw
				// image.
				if (zip || reqdata.length > 1) {
					ZipOutputStream zos = new ZipOutputStream(response.getOutputStream());
					// handle doubled entries
					Collection<String> idents = new HashSet<String>();
					for (String reqDataEntry : reqdata) {
						if (idents.contains(reqDataEntry)) {
							logger.warn("double entry:{}", reqDataEntry);
						}
						idents.add(reqDataEntry);
					}

					for (String reqId : idents) {
						logger.trace("reqId: {}", reqId);
						// Only the part before the first underscore is matched, so n1_3 finds node
						// n1; the version in the entry name comes from the description.
						String[] id_version = reqId.split("_");
						try {
							FoxNodeDesc fDesc = null;
							for (FoxNodeDesc f : fd.getFoxDescriptions()) {
								if (f.getId().equals(id_version[0])) {
									fDesc = f;
									break;
								}
							}
							String strIconFileName = null;
							if (fDesc != null) {
								byte[] imagedata = null;
								ClassLoader classLoader = getClassLoader(fDesc);
								try {
									// Bytes from getIconBytes win; getIconName is asked only when
									// the description class has no getIconBytes method.
									Method m = fDesc.getClass().getMethod("getIconBytes");
									if (m != null) {
										imagedata = (byte[]) m.invoke(fDesc);
									}
								} catch (NoSuchMethodException e) {
									try {
										Method m = fDesc.getClass().getMethod("getIconName");
										if (m != null) {
											strIconFileName = (String) m.invoke(fDesc);
										}
									} catch (NoSuchMethodException e1) {
										// unused
									}
								}

								// With no bytes, the resource is looked up by the icon name if one
								// was returned, else by the node id.
								if (imagedata == null) {
									if (strIconFileName != null) {
										imagedata = getImageBytes(classLoader, key, strIconFileName);
									} else {
										imagedata = getImageBytes(classLoader, key, fDesc.getId());
									}
								}

								// Entries are named /<id>_<version>/<key>; an id with no matching
								// description or no image adds no entry.
								if (imagedata != null && imagedata.length > 0) {
									ZipEntry ze = new ZipEntry(FoxUtils.concat("/", fDesc.getId(), "_",
											fDesc.getVersion(), "/", key));
									zos.putNextEntry(ze);

									zos.write(imagedata);
									imageCount++;
								} else {
									logger.warn("Could not find image for {} ", fDesc.getId());
								}
							}
						} catch (Throwable t) {
							logger.error("error adding image to zipfile: {}", t);
						}
					}
					zos.flush();
					// finish writes the archive's closing records without closing the servlet
					// output stream.
					zos.finish();
				} else {
					if (reqdata.length == 1) {
						// The type is image/png even when the resource found is a GIF.
						response.setContentType("image/png");

						FoxNodeDesc fDesc = null;
						{
							String reqId = reqdata[0];
							String[] id_version = reqId.split("_");
							for (FoxNodeDesc f : fd.getFoxDescriptions()) {
								if (f.getId().equals(id_version[0])) {
									fDesc = f;
									break;
								}
							}
						}
						// An id with no matching description leaves the body empty, with no log
						// entry.
						if (fDesc != null) {
							ClassLoader classLoader = getClassLoader(fDesc);
							byte[] imagedata = null;
							String strIconFileName = null;
							try {
								imagedata = (byte[]) fDesc.getClass().getMethod("getIconBytes").invoke(fDesc);
							} catch (NoSuchMethodException e) {
								// the icon is a resource of the bundle
							}
							// Here getIconName is queried whether or not getIconBytes exists; the
							// name is used only if no bytes came back.
							try {
								Method m = fDesc.getClass().getMethod("getIconName");
								if (m != null) {
									strIconFileName = (String) m.invoke(fDesc);
								}
							} catch (NoSuchMethodException e) {
								// unused
							}
							if (imagedata == null) {
								if (strIconFileName != null) {
									imagedata = getImageBytes(classLoader, key, strIconFileName);
								} else {
									imagedata = getImageBytes(classLoader, key, fDesc.getId());
								}
							}

							if (imagedata != null) {
								response.getOutputStream().write(imagedata);
								response.getOutputStream().flush();
							} else {
								logger.error("node could not be found");
							}
						}
					}
				}
			} catch (Throwable t) {
				logger.error("Error retrieving images:{}", t);
			} finally {
				long end = System.currentTimeMillis();
				logger.debug("Image-Delivery duration: {}ms. ImageCount:{} ", end - start, imageCount);
			}
		}
	}

	/**
	 * Prefers the loader of the node's own class, so icons packaged beside that class are found;
	 * falls back to the thread context loader when the description has no node class.
	 */
	private ClassLoader getClassLoader(FoxNodeDesc fDesc) {
		ClassLoader classLoader;
		if (fDesc.getNodeClass() != null) {
			classLoader = fDesc.getNodeClass().getClassLoader();
		} else {
			classLoader = Thread.currentThread().getContextClassLoader();
		}
		return classLoader;
	}

	/**
	 * Returns the bytes of the first extension that resolves, in ICONEXTENSIONS order, or null if
	 * none does; for key png16 and name n1 it tries icons/png16/n1.png, then .gif, .PNG and .GIF.
	 * A copy failure prints the stack trace and moves on to the next extension.
	 */
	public static byte[] getImageBytes(ClassLoader classLoader, String key, String fileName) {
		for (String extension : ICONEXTENSIONS) {
			String fullPath = FoxUtils.concat("icons/", key, "/", fileName, ".", extension);
			InputStream is = classLoader.getResourceAsStream(fullPath);
			if (is != null) {
				try {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					SystemUtils.copy(is, baos);
					return baos.toByteArray();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					try {
						is.close();
					} catch (Exception ignore) {}
				}
			}
		}
		return null;
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		processRequest(request, response);
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		processRequest(request, response);
	}
}
