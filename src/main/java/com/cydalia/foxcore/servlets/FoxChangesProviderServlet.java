/*
 * Serves change-polling requests. The request URI, minus a 6-character prefix, is split into a
 * session id, a key and comma-separated name=value entries. If a coreId entry is present, the
 * request is switched to asynchronous mode and handed to the MultiCoreManager for tunnelling.
 * Otherwise the minTime and maxTime entries are read and the AsyncContext is queued with the
 * changes manager, along with the arrival time. No response body is written here, and GET and POST
 * are handled the same way.
 */
package com.cydalia.foxcore.servlets;

import ch.qos.logback.classic.Logger;

import com.cydalia.foxcore.base.FoxCoreService;
import com.cydalia.foxcore.listeners.FoxChangesFactory;
import com.cydalia.foxcore.listeners.FoxChangesManager;
import com.cydalia.foxcore.multicore.MultiCoreManager;

import java.io.IOException;

import javax.servlet.AsyncContext;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.LoggerFactory;

public class FoxChangesProviderServlet extends HttpServlet
{
   private static final long serialVersionUID = -493269135767065820L;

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
      // The arrival time is taken before any parsing and is passed on to putPollRequest together
      // with the poll limits.
      long start = System.currentTimeMillis();
      
      //set the charset of the response
      response.setCharacterEncoding("UTF-8");
      response.setContentType("application/json;charset=utf-8");
      
      String uri = request.getRequestURI();
      logger.trace("Request URI: {}", uri);
      String sessionId = null; 
      String key = null;
      String[] reqdata = null;
      try
      {
         //cut the 6 symbols of the servlet prefix
         uri = uri.substring(6);
         // Example of a remainder after the prefix: "abc/changes/minTime=100,maxTime=2000" gives
         // sessionId "abc", key "changes" and reqdata ["minTime=100","maxTime=2000"]. The key must
         // be followed by a slash, because a missing second slash leaves lastSlash at -1 and the
         // substring call throws.
         int slash = uri.indexOf('/');
         int lastSlash = uri.indexOf('/', slash+1);
         key  = uri.substring(slash+1, lastSlash);
         sessionId = uri.substring(0, slash);
         String data = uri.substring(lastSlash+1);
         reqdata = data.split(",");
         logger.debug("Request entries: uri:{}, key:{}, sessionId:{}, reqdata:{}",
            uri, key, sessionId, reqdata);
      }
      catch(IndexOutOfBoundsException e)
      {
         // A URI shorter than the prefix, or one without both slashes, ends here with sessionId or
         // reqdata still null, so the check below returns without writing a body.
         logger.error("wrong request");
      }
      
      if(sessionId == null || sessionId.length() == 0 || key == null || key.length() == 0 ||
         reqdata == null || reqdata.length == 0)
         return;
      
      //-----------check coreId---------------
      String coreId = null;
      for(String s : reqdata)
      {
         String[] data = s.split("=");
         // Only entries with exactly one '=' and text on both sides count, so "coreId=" or "a=b=c"
         // are skipped. If the same name appears twice, the later one wins.
         if(data == null || data.length != 2)
            continue;
         
         if("coreId".equalsIgnoreCase(data[0]))
            coreId = data[1];
      }
      //check coreId
      if(coreId != null)
      {
         MultiCoreManager mcm = FoxCoreService.getInstance().getMultiCoreManager();
         // Starting async mode before the dispatch keeps the container from completing the
         // response when this method returns. The full original URI, not the cut one, is passed
         // on.
         AsyncContext aCtx = request.startAsync(request, response);
         mcm.dispatchTunnelRequest(request.getRequestURI(), coreId, aCtx, key, reqdata);
         return;
      }
      
      
      // These defaults stay in place when no entry overrides them. A non-numeric value is printed
      // and ignored, and nothing here checks that minTime is at most maxTime.
      int minTime = 100;
      int maxTime = 5000;
      {
         for(String s : reqdata)
         {
            String[] data = s.split("=");
            if(data == null || data.length != 2)
               continue;
            
            try
            {
               if("minTime".equalsIgnoreCase(data[0]))
                  minTime = Integer.parseInt(data[1]);
               else if("maxTime".equalsIgnoreCase(data[0]))
                  maxTime = Integer.parseInt(data[1]);
            }
            catch (NumberFormatException e)
            {
               e.printStackTrace();
            }
         }
      }
      FoxChangesManager fcm = FoxChangesFactory.getInstance();
      AsyncContext aCtx = request.startAsync(request, response);
      logger.debug("POLL start AsyncContext:{}, active:{}", aCtx, aCtx.getRequest().isAsyncStarted());
         
      // The session id is not validated in this servlet; it is passed straight to the changes
      // manager with the queued context.
      fcm.putPollRequest(sessionId, aCtx, minTime, maxTime, start);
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
      // GET and POST both go through processRequest, so either method accepts the same URI format.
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
