/*
 * Performs file operations inside three fixed folders relative to the working directory: web, data
 * and plugins. The URI, minus a 9-character prefix, reads sessionId/location/command, optionally
 * followed by /comma-separated name=value entries. A coreId entry tunnels the request through the
 * MultiCoreManager. Otherwise the session needs login data, and the case-insensitive command
 * lists, reads, deletes, writes, creates or changes into files and folders. Paths come from
 * URL-decoded path= and name= entries and are checked with Common.isInFolder against the location
 * folder. Commands that do not return early, including unknown ones, end with a shared JSON
 * message naming the command.
 */
package com.cydalia.foxcore.servlets;

import ch.qos.logback.classic.Logger;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.cydalia.foxcore.base.Common;
import com.cydalia.foxcore.base.FoxCoreService;
import com.cydalia.foxcore.jsonmodel.JsonWriterFileManager;
import com.cydalia.foxcore.listeners.FoxChangesFactory;
import com.cydalia.foxcore.multicore.MultiCoreManager;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.List;

import javax.servlet.AsyncContext;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.LoggerFactory;

public class FoxFileManagerServlet extends HttpServlet
{
   private static final long serialVersionUID = 2789049906682936052L;

   private Logger logger = (Logger) LoggerFactory.getLogger(getClass());

   
   @Override
   public void init(ServletConfig config) throws ServletException
   {
      super.init(config);
   }
   
   

   /**
    * Processes a POST/GET request from a Web-client
    * 
    * @param request - HttpServletRequest
    * @param response - HttpServletResponse
    * @throws ServletException
    * @throws IOException
    */
   protected void processRequest(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException
   {
      // This start time is only used for the duration log at the end, which the early-returning
      // commands never reach.
      long start = System.currentTimeMillis();
      
      //set the charset of the response
      response.setCharacterEncoding("UTF-8");
      response.setContentType("application/json;charset=utf-8");
      
      String uri = request.getRequestURI();
      logger.debug("Request URI: {}", uri);
      String sessionId = null; 
      String locationKey = null;
      String key = null;
      String[] reqdata = null;
      try
      {
         //cut the 9 symbols of the servlet prefix
         uri = uri.substring(9);
         // Example: "abc/data/listfiles/path=img" gives sessionId "abc", locationKey "data", key
         // "listfiles" and reqdata ["path=img"]. "abc/data/listfiles" has no further slash, so key
         // is "listfiles" and reqdata stays null. A missing slash after the location makes the
         // substring call throw.
         int slash = uri.indexOf('/');
         int nextSlash  = uri.indexOf('/', slash+1);
         sessionId = uri.substring(0, slash);
         locationKey = uri.substring(slash+1, nextSlash);
         slash = nextSlash;
         nextSlash = uri.indexOf('/', slash+1);
         if(nextSlash == -1)
         {
            key = uri.substring(slash+1);
         }
         else
         {
            key = uri.substring(slash+1, nextSlash);
            reqdata = uri.substring(nextSlash+1).split(",");
         }
         logger.debug("FileManager Request - uri:{}, location:{}, key:{}, sessionId:{}, reqdata:{}",
            uri, locationKey, key, sessionId, reqdata);
      }
      catch(IndexOutOfBoundsException e)
      {
         // Unlike the other servlets, a malformed URI returns here at once, and no body is
         // written.
         logger.error("error in request: {}", uri);
         return;
      }
      
      if(sessionId == null || sessionId.length() == 0 || key == null || key.length() == 0)
         return;
      if(locationKey == null || locationKey.length() == 0)
         return;
      // Only these three names pass, so every folder built below is one of ./web/, ./data/ or
      // ./plugins/.
      if( !("web".equals(locationKey) || "data".equals(locationKey) ||
            "plugins".equals(locationKey)))
      {
         response.getWriter().write("{\"error\":\"Location not valid! " +
            "Location must be either 'web', 'data' or 'plugins'.\"}");
         return;
      }
      
      //-----------check coreId---------------
      String coreId = null;
      // The coreId lookup only runs when entries exist, and the last coreId entry wins.
      if( reqdata != null)
      {
         for(String s : reqdata)
         {
            String[] data = s.split("=");
            if(data == null || data.length != 2)
               continue;
            
            if("coreId".equalsIgnoreCase(data[0]))
               coreId = data[1];
         }
         //check coreId
         if(coreId != null)
         {
            MultiCoreManager mcm = FoxCoreService.getInstance().getMultiCoreManager();
            // Async mode must start before the hand-over so the container keeps the response open.
            // Tunnelled requests skip the session check below.
            AsyncContext aCtx = request.startAsync(request, response);
            mcm.dispatchTunnelRequest(request.getRequestURI(), coreId, aCtx, key, reqdata);
            return;
         }
      }
      
      if(FoxChangesFactory.getInstance().getLoginData(sessionId) == null)
      {
         response.getWriter().write("{\"error\":\"Session id not valid!\"}");
         return;
      }
      
      //list files in path
      if("listfiles".equalsIgnoreCase(key))
      {
         // URLDecoder turns "+" into a space and "%2F" into a slash, so an encoded path may
         // contain several folder levels.
         String path = null;
         if(reqdata != null)
         {
            for(String s : reqdata)
            {
               String[] data = s.split("=");
               if(data == null || data.length != 2)
                  continue;
               
               if("path".equalsIgnoreCase(data[0]))
                  path = URLDecoder.decode(data[1],"UTF-8");
            }
         }
         // Example: location "data" with path "img/icons" gives "./data/img/icons", and with no
         // path entry it gives "./data/".
         String loc = "./"+locationKey+"/";
         if(path != null)
         {
            path = loc +path;
         }
         else
         {
            path = loc;
         }
         System.out.println("path="+ path);
         File f = new File(path);
         //do not list anything outside of the location directory
         if(!Common.isInFolder(f, loc))
            f = new File(loc);
         // When the requested folder lies outside the location, the listing silently falls back to
         // the location root instead of reporting an error.
         List<File> files = FoxCoreService.getInstance().getFiles(f);
         JsonFactory jFactory = new JsonFactory();
         JsonGenerator jg;
         try
         {
            jg = jFactory.createGenerator(response.getWriter());
            JsonWriterFileManager jw = new JsonWriterFileManager(jg);
            jw.writeFileList(files, null);
            jg.close();
         }
         catch (IOException e)
         {
            e.printStackTrace();
         }
      }
      else if("getfile".equalsIgnoreCase(key))
      {
         // The whole file is read into memory by Files.readAllBytes and written raw to the output
         // stream, while the JSON content type set above is left in place.
         File f = getLocationFile(locationKey, reqdata);
         if(f == null || !f.isFile())
         {
            response.getWriter().write("{\"error\":\"File does not exist.\"}");
            return;
         }
         response.getOutputStream().write(Files.readAllBytes(f.toPath()));
         return;
      }
      else if("delfile".equalsIgnoreCase(key))
      {
         File f = getLocationFile(locationKey, reqdata);
         // The checks short-circuit, so delete is only attempted on an existing regular file. Any
         // failing step yields the same error.
         if(f == null || !f.isFile() || !f.delete())
         {
            response.getWriter().write("{\"error\":\"File could not be deleted.\"}");
            return;
         }
      }
      else if("putfile".equalsIgnoreCase(key))
      {
         File f = getLocationFile(locationKey, reqdata);
         // Existing files are never overwritten. mkdirs creates any missing parent folders, then
         // the request body is streamed into the new file.
         if(f == null || f.exists())
         {
            response.getWriter().write("{\"error\":\"File could not be written.\"}");
            return;
         }
         f.getParentFile().mkdirs();
         Files.copy(request.getInputStream(), f.toPath());
      }
      else if("createdir".equalsIgnoreCase(key))
      {
         File f = getLocationFile(locationKey, reqdata);
         // mkdirs also returns false when the folder already exists, so creating an existing
         // folder is reported as a failure.
         if(f == null || !f.mkdirs())
         {
            response.getWriter().write("{\"error\":\"Directory could not be created.\"}");
            return;
         }
      }
      else if("changedir".equalsIgnoreCase(key))
      {
         // Unlike listfiles, an invalid or outside folder gives an error here rather than a
         // listing of the location root.
         File f = getLocationFile(locationKey, reqdata);
         if(f == null || !f.isDirectory())
         {
            response.getWriter().write("{\"error\":\"Directory does not exist.\"}");
            return;
         }
         JsonGenerator jg = new JsonFactory().createGenerator(response.getWriter());
         new JsonWriterFileManager(jg).writeFileList(FoxCoreService.getInstance().getFiles(f), null);
         jg.close();
         return;
      }
      else if("deldir".equalsIgnoreCase(key))
      {
         File f = getLocationFile(locationKey, reqdata);
         // File.delete removes a directory only when it is empty, so a non-empty folder lands in
         // this error branch.
         if(f == null || !f.isDirectory() || !f.delete())
         {
            response.getWriter().write("{\"error\":\"Directory could not be deleted (it must be empty).\"}");
            return;
         }
      }
      
      
      try
      {
         // Reached after a successful delfile, putfile, createdir or deldir, and also for any
         // unrecognised command, which performs nothing but still receives this message echoing
         // its key.
         response.setStatus(HttpServletResponse.SC_OK);
         response.getWriter().println("{\"foxFileManager\":\"cmd executed:"+key+" \"}");
      }
      catch (Throwable t)
      {
         logger.error("error:{}", t);
      }
      finally
      {
         // The duration is only logged on this shared path; commands that return early are not
         // timed.
         if (logger.isDebugEnabled())
         {
            long end = System.currentTimeMillis();
            logger.debug("Duration: {}ms", (end - start));
         }
      }
   }
   

   /**
    * Returns the file 'name' in the directory 'path' of the location, null if it lies outside of the location
    * 
    * @param locationKey - web, data or plugins
    * @param reqdata - request parameters, may be null
    * @throws IOException
    */
   private File getLocationFile(String locationKey, String[] reqdata) throws IOException
   {
      // Both entries default to "", and a repeated entry is overridden by the last one. Example:
      // location "data" with path=img and name=a.png gives "./data/img/a.png". With only
      // name=a.png it gives "./data/a.png", and with neither it gives "./data/", the location
      // folder itself.
      String path = "";
      String name = "";
      if(reqdata != null)
      {
         for(String s : reqdata)
         {
            String[] data = s.split("=");
            if(data == null || data.length != 2)
               continue;
            
            if("path".equalsIgnoreCase(data[0]))
               path = URLDecoder.decode(data[1],"UTF-8") + "/";
            else if("name".equalsIgnoreCase(data[0]))
               name = URLDecoder.decode(data[1],"UTF-8");
         }
      }
      String loc = "./"+locationKey+"/";
      // The returned File is used both as a file and as a folder by the callers, and null signals
      // a location escape.
      File f = new File(loc + path + name);
      //nothing outside of the location directory
      if(!Common.isInFolder(f, loc))
         return null;
      return f;
   }
   

   /**
    * Processes a GET request from a Web-client
    * 
    * @param request - HttpServletRequest
    * @param response - HttpServletResponse
    * @throws ServletException
    * @throws IOException
    */
   protected void doGet(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException
   {
      // GET and POST share processRequest, so a command such as putfile reads the request body
      // whichever method carries it.
      processRequest(request, response);
   }


   /**
    * Processes a POST request from a Web-client
    * 
    * @param request - HttpServletRequest
    * @param response - HttpServletResponse
    * @throws ServletException
    * @throws IOException
    */
   protected void doPost(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException
   {
      processRequest(request, response);
   }
}
