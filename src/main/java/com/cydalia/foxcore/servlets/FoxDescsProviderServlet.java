/*
 * Answers description requests with JSON. The URI, minus a 7-character prefix, is split into a
 * session id, a key and optional comma-separated name=value entries. A coreId entry sends the
 * request asynchronously to the MultiCoreManager. Otherwise the session must have login data in
 * the changes factory. For the key "nodes" the node descriptions are written as a JSON array, and
 * for "templates" the template descriptions are, both formatted with the session's units. Any
 * other key gets an empty body with status 200. Failures are logged, and the duration is logged
 * when debug is on.
 */
package com.cydalia.foxcore.servlets;

import ch.qos.logback.classic.Logger;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.cydalia.foxcore.base.FoxCoreService;
import com.cydalia.foxcore.base.FoxDescriptions;
import com.cydalia.foxcore.base.FoxNodeDesc;
import com.cydalia.foxcore.base.FoxTemplateDesc;
import com.cydalia.foxcore.base.FoxTemplates;
import com.cydalia.foxcore.base.LoginData;
import com.cydalia.foxcore.jsonmodel.JsonWriterFoxDescriptions;
import com.cydalia.foxcore.jsonmodel.JsonWriterFoxTemplates;
import com.cydalia.foxcore.listeners.FoxChangesFactory;
import com.cydalia.foxcore.multicore.MultiCoreManager;

import java.io.IOException;

import javax.servlet.AsyncContext;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.LoggerFactory;

public class FoxDescsProviderServlet extends HttpServlet
{
   private static final long serialVersionUID = 9017565955277283189L;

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
      long start = System.currentTimeMillis();
      
      //set the charset of the response
      response.setCharacterEncoding("UTF-8");
      response.setContentType("application/json;charset=utf-8");
      // The status is set before parsing, so every later outcome, including the invalid-session
      // error body, is answered with 200.
      response.setStatus(HttpServletResponse.SC_OK);
      
      String uri = request.getRequestURI();
      logger.debug("Request URI: {}", uri);
      String sessionId = null; 
      String key = null;
      String[] reqdata = null;
      try
      {
         //cut the 7 symbols of the servlet prefix
         uri = uri.substring(7);
         // Unlike the changes servlet, the slash after the key is optional. With "abc/nodes",
         // lastSlash is -1, key is "nodes", and data becomes the whole "abc/nodes", so reqdata is
         // ["abc/nodes"]. That entry has no '=' and is skipped by the coreId loop. With
         // "abc/nodes/coreId=x", reqdata is ["coreId=x"].
         int firstSlash = uri.indexOf('/');
         int lastSlash = uri.indexOf('/', firstSlash+1);
         key  = lastSlash > 0? uri.substring(firstSlash+1, lastSlash) : uri.substring(firstSlash+1);
         sessionId = uri.substring(0, firstSlash);
         String data = uri.substring(lastSlash+1);
         reqdata = data.split(",");
         logger.debug("Request entries: uri:{}, key:{}, sessionId:{}, reqdata:{}",
            uri, key, sessionId, reqdata);
      }
      catch(IndexOutOfBoundsException e)
      {
         // If there is no slash at all, sessionId is never assigned, so the check below returns.
         // That early return lies outside the try block, so no duration is logged for it.
         logger.error("wrong request");
      }
      
      // Unlike the changes servlet, missing entries are allowed here, because nodes and templates
      // need no parameters.
      if(sessionId == null || sessionId.length() == 0 || key == null || key.length() == 0)
         return;
      
      try
      {
         //-----------check coreId---------------
         if(reqdata != null)
         {
            String coreId = null;
            for(String s : reqdata)
            {
               String[] data = s.split("=");
               // Only exact name=value pairs count, and a repeated coreId entry is overridden by
               // the last one.
               if(data == null || data.length != 2)
                  continue;
               
               if("coreId".equalsIgnoreCase(data[0]))
                  coreId = data[1];
            }
            //check coreId
            if(coreId != null)
            {
               MultiCoreManager mcm = FoxCoreService.getInstance().getMultiCoreManager();
               // Async mode is started before handing over, so the tunnelled request outlives this
               // call. The uncut URI is forwarded.
               AsyncContext aCtx = request.startAsync(request, response);
               mcm.dispatchTunnelRequest(request.getRequestURI(), coreId, aCtx, key, reqdata);
               return;
            }
         }
         //---------end check coreId--------------
         
         LoginData lData = FoxChangesFactory.getInstance().getLoginData(sessionId);
         // An unknown session is reported as a JSON error body, not as an HTTP error status.
         if(lData == null)
         {
            response.getWriter().write("{\"error\":\"Session id not valid!\"}");
            return;
         }
         
         // Keys are compared case-sensitively here, so "Nodes" matches neither branch and produces
         // an empty 200 response.
         if(key.equals("nodes"))
         {
            FoxDescriptions fd = FoxCoreService.getInstance().getFoxDescriptions();
            
            JsonFactory jFactory = new JsonFactory();
            JsonGenerator jg;
            try
            {
               // The generator writes straight into the response writer, and closing it flushes
               // the finished array out.
               jg = jFactory.createGenerator(response.getWriter());
               // The session's units from its login data are handed to the writer, so the same
               // node may be rendered differently for different sessions.
               JsonWriterFoxDescriptions jw = new JsonWriterFoxDescriptions(jg, lData.getUnits());
               jg.writeStartArray();
               // A null list still yields the empty array "[]", because the start and end markers
               // are written either way.
               if(fd.getFoxDescriptions() != null)
               {
                  for(FoxNodeDesc nd : fd.getFoxDescriptions())
                  {
                     jw.writeFoxNodeDesc(nd);
                  }
               }
               jg.writeEndArray();
               jg.close();
            }
            catch (IOException e)
            {
               // A write failure is only printed, and whatever part of the array was already
               // written stays in the response.
               e.printStackTrace();
            }
         }
         else if(key.equals("templates"))
         {
            FoxTemplates tds = FoxCoreService.getInstance().getFoxTemplates();
            
            JsonFactory jFactory = new JsonFactory();
            JsonGenerator jg;
            try
            {
               jg = jFactory.createGenerator(response.getWriter());
               JsonWriterFoxTemplates jw = new JsonWriterFoxTemplates(jg, lData.getUnits());
               jg.writeStartArray();
               // As with nodes, a null template list produces "[]".
               if(tds.getTemplates() != null)
               {
                  for(FoxTemplateDesc td : tds.getTemplates())
                  {
                     jw.writeFoxTemplate(td);
                  }
               }
               jg.writeEndArray();
               jg.close();
            }
            catch (IOException e)
            {
               e.printStackTrace();
            }
         }
      }
      catch (Throwable t)
      {
         // Anything thrown, including by startAsync or the login lookup, is logged here instead of
         // propagating to the container.
         logger.error("error:{}", t);
      }
      finally
      {
         // The finally block runs on every return inside the try, including tunnelled requests and
         // invalid sessions.
         if (logger.isDebugEnabled())
         {
            long end = System.currentTimeMillis();
            logger.debug("Duration: {}ms", (end - start));
         }
      }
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
