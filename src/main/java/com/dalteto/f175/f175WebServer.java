/*
 * Embeds a Jetty server that serves static files from the f175/www folder on external storage and
 * answers /cgi/ commands from a browser client. init installs a single anonymous handler, so it
 * has to run before the server is started. Every request body is read whole and then routed by
 * path. Control commands become Android Messages posted through myMessenger. File commands read
 * and write below f175/data or f175/waves through resolveInside. /cgi/status renders fields of the
 * shared fdata object, so the caller must assign both myMessenger and fdata before requests
 * arrive.
 */
package com.dalteto.f175;

import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.os.Messenger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.http.MimeTypes;
import org.eclipse.jetty.io.Buffer;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.util.UrlEncoded;

public class f175WebServer extends Server {

	
  /**
   * Shared state read by /cgi/status; nothing in this class assigns it.
   */
  public F175Data fdata;

  /**
   * Receives every command message and stays null until the owner assigns it. A send on null
   * throws inside handle, where the catch only logs it.
   */
  public Messenger myMessenger = null;
      	  
  Handler   handler ;
  
  /**
   * Only binds the port through Server; no handler exists until init is called.
   */
  f175WebServer( int port )
    {
       super(port);
    
      android.util.Log.i("F175","f175WebServer started");
    }
  
  public void init() {
	  android.util.Log.i("F175","f175WebServer init");
	  handler = new AbstractHandler()
	    {
	    
	        // Handles every request along one path: read the body, pull out progtext, then branch
	        // on target. The content type defaults to text/html and the status to 200 before
	        // branching, so the cgi replies never set them.
	        public void handle(String target,Request request,HttpServletRequest httpRequest,HttpServletResponse response) throws IOException,ServletException
	        {
	        	int n,j, gi, c;
	        	String lfilename;
	        	byte[] buf = new byte[1000000];
	            // Parse out parameters from the request body.
	            
	            try {
	            	
	            	// read all bytes from body to buf:
	            	 n = 0;
	            	 c = 0;
	            	InputStream is = httpRequest.getInputStream();
	            	// Reads until end of stream, doubling buf whenever it is full so the length
	            	// passed to read is never zero. For example, a 1,500,000-byte body fills the
	            	// first 1,000,000 bytes, grows buf to 2,000,000 and ends with n = 1,500,000.
	            	while (c != -1) {
	            		if (n == buf.length) buf = Arrays.copyOf(buf, buf.length * 2);
	            		c = is.read(buf, n, buf.length - n);
	            		if (c>0) n += c;
	            	}
	            	
	            	
	            	// Decodes with the platform default charset. The upload branches parse the raw
	            	// buf instead, so strBuf only serves the form-style paths.
	            	String strBuf = new String(buf, 0, n);
	            	String type = httpRequest.getContentType();
	            	
	            	// a multipart body is raw file data, not url-encoded
	            	if (type == null || !type.startsWith("multipart/")) new UrlEncoded(strBuf);

	            	if (n>0) android.util.Log.i("F175","Posted decoded:" + strBuf);
	            	
	            	// Null when the body carries no usable progtext field; run and save both
	            	// depend on it.
	            	String progText = extractProgText(strBuf);
	            	
	                response.setContentType("text/html");
	                response.setStatus(HttpServletResponse.SC_OK);
	                // An empty or root target maps to the www index page.
	                if (target.contentEquals("/") || target.length()==0)
	                	target = "/index.html";
	                
	                if (target.startsWith("/cgi/")) {
	                	
	                	// run program text
	                	if (target.contentEquals("/cgi/run")) {
	                		android.util.Log.i("F175", "web prog:"+progText);
	                		// A null progText sends nothing, but the branch still answers ok.
	                		if (progText != null)
	                		{
		                		Message msg = Message.obtain(null, F175Data.MSG_RUN, 0, 0);
		                		  Bundle bundle = new Bundle();
		                		  bundle.putString("progText",progText);
		                		  msg.setData(bundle);
		                		  myMessenger.send(msg);
	                		}

	                		
	                        
	                         response.getWriter().println("ok");
	                	
	                	} else if (target.contentEquals("/cgi/disconnect")) {
	                         
	                		 Message msg = Message.obtain(null, F175Data.MSG_DISCONNECT, 0, 0);
	                       	  myMessenger.send(msg);
	                         
	                         response.getWriter().println("ok");
	                	
	                	} else if (target.contentEquals("/cgi/stop")) {
	                		
	                		 Message msg = Message.obtain(null, F175Data.MSG_STOP, 0, 0);
	                       	  myMessenger.send(msg);
	                         
	                         response.getWriter().println("ok");
		                
	                       
	                		
	            		} else if (target.contentEquals("/cgi/skip")) {
	            			
	            			 Message msg = Message.obtain(null, F175Data.MSG_SKIP, 0, 0);
	                     	  myMessenger.send(msg);
	                         
	                         response.getWriter().println("ok");
	        		
	               		} else if (target.contentEquals("/cgi/pause")) {
	               			
	               			 Message msg = Message.obtain(null, F175Data.MSG_PAUSE, 0, 0);
	                        	  myMessenger.send(msg);
	                            
	                            response.getWriter().println("ok");
	           		
	                  		} else if (target.contentEquals("/cgi/hold")) {
	                  			
	                  			 Message msg = Message.obtain(null, F175Data.MSG_HOLD, 0, 0);
	                           	  myMessenger.send(msg);
	                               
	                               response.getWriter().println("ok");
	              		
	                     		} else if (target.contentEquals("/cgi/continue")) {
	                     			
	                     			 // Reuses MSG_RUN with an empty progText instead of a distinct
	                     			 // message code. Only the empty text tells it apart from
	                     			 // /cgi/run.
	                     			 Message msg = Message.obtain(null, F175Data.MSG_RUN, 0, 0);
	                     			 Bundle bundle = new Bundle();
	                     			 bundle.putString("progText","");
	                     			 msg.setData(bundle);
	                              	  myMessenger.send(msg);
	                                  
	                                  response.getWriter().println("ok");
	                 		
	                        		} else if (target.contentEquals("/cgi/filelist")) {
	                        			String flist = "{ filelist:[";
		                        		// A missing folder makes listFiles return null, which
		                        		// becomes an empty list, and subfolders are skipped. Files
		                        		// a.lua and b.lua give {
		                        		// filelist:[{name:'a.lua'},{name:'b.lua'}, ] } with the
		                        		// trailing comma kept.
		                        		File[] files = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/f175/data").listFiles();
		                        		if (files == null) files = new File[0];
		                        		     for (File aFile : files)
		                        		     {
		                        		         if (aFile.isFile()) {
		                        		        	 flist = flist.concat("{name:'"+aFile.getName() + "'},");
		                        		        	 android.util.Log.i("F175",aFile.getName());
		                        		         }
		                        		     }
		                        		     
		                        		     response.getWriter().println(flist+" ] }");
		        		} else if (target.contentEquals("/cgi/openfile")) {
		        			     // Parameters are parsed from the body again, so fname must arrive
		        			     // form-encoded in the request body; the query string is never
		        			     // consulted.
		        			     UrlEncoded parameters = new UrlEncoded(strBuf);
		                		 String lfname = parameters.getString("fname");
		        		      	 String data="";
		        		      	if (lfname.length()>0) {
		        		      		 android.util.Log.i("F175",Environment.getExternalStorageDirectory().getAbsolutePath() + "/f175/data/"+lfname);
		        		      		 
		        		      		 // A name that resolves outside the data folder yields null,
		        		      		 // leaving data empty so the reply is a blank line.
		        		      		 String lpath = resolveInside(Environment.getExternalStorageDirectory().getAbsolutePath() + "/f175/data", lfname);
		        		          	if (lpath != null) data = ARUtil.readFile(lpath);
		        			         if(data==null) data = ""; 
		        		      	}   
		        			     response.getWriter().println(data);

		        		} else if (target.contentEquals("/cgi/save")) {
		        			     UrlEncoded parameters = new UrlEncoded(strBuf);
		                		 String lfname = parameters.getString("fname");
		                		 String data = progText;
		                		    			        			    
		            			        // An empty fname skips writing but still answers ok.
		            			        if (lfname.length()>0) {
		            			        	
		            			        	// make sure file has .lua extension:
		            			        	if (lfname.endsWith(".LUA")) { lfname = lfname.replace(".LUA", ".lua"); }
		                        			 // Normalises the extension: prog.LUA becomes
		                        			 // prog.lua, prog becomes prog.lua, and prog.lua is
		                        			 // left unchanged.
		                        			 if (! lfname.endsWith(".lua")) lfname = lfname.concat(".lua");
		                        			 
		                        			 android.util.Log.i("F175", "fname:" + lfname);
		            			        	String lpath = resolveInside(Environment.getExternalStorageDirectory().getAbsolutePath() + "/f175/data", lfname);
		            			        	// A path outside the data folder is dropped without
		            			        	// any error in the reply.
		            			        	if (lpath != null) ARUtil.writeFile(lpath, data);
		            			        
		            			        }
		            					
		                                response.getWriter().println("ok");

		        		} else if (target.contentEquals("/cgi/upload")) {
		        			     // The boundary token is everything in the Content-Type header
		        			     // after the 9-byte boundarylit marker, up to the header's end.
		        			     // With no Content-Type, type is null and getBytes throws; the
		        			     // catch logs it and the request stays unhandled.
		        			     byte[] boundarylit = { 0x62,0x6f,0x75,0x6e,0x64,0x61,0x72,0x79,0x3d };
		        			     byte[] typeb = type.getBytes();
		        			     byte[] boundaryb = Arrays.copyOfRange(typeb, ARUtil.byteIndexOf(typeb,boundarylit,0) + 9, typeb.length);
		        			     String boundary = new String(boundaryb);
		        			     
		        			     android.util.Log.i("F175", "boundary:" + boundary);
		        			     
		        			     // now look for the actual body content,
		                		 // starting with boundary
		        			      gi = ARUtil.byteIndexOf(buf,boundaryb,0);
		        			      // Steps past the first occurrence of the boundary, searching
		        			      // from the start of the whole body.
		        			      gi += boundaryb.length;
		        			     
		        			      // next is filename:
		        			      // Content-Disposition: form-data; name="file"; filename="test.txt"
		        			      byte[] filenamelit = { 0x66,0x69,0x6c,0x65,0x6e,0x61,0x6d,0x65,0x3d };
		        			      // Skips the 9-byte filenamelit marker plus one further byte to
		        			      // land on the first character of the name. j then marks the next
		        			      // quotelit byte, so the name is the bytes in between.
		        			      gi = ARUtil.byteIndexOf(buf,filenamelit,gi) + 10;
		        			      byte[] quotelit = { 0x22 };
		        			      j = ARUtil.byteIndexOf(buf,quotelit,gi);
		        			      lfilename = new String(Arrays.copyOfRange(buf, gi, j));
		        			      gi=j;

		        			      android.util.Log.i("F175", "filename:" + lfilename);
		        			      byte[] nllit = { 0x0d,0x0a };
		        			     
		        			      // Now move past the remaining header lines
		        			      gi = ARUtil.byteIndexOf(buf,nllit,gi) + 2;
		        			      gi = ARUtil.byteIndexOf(buf,nllit,gi) + 2;
		        			      gi = ARUtil.byteIndexOf(buf,nllit,gi) + 2;
		        			      
		        			      // now get all data up to the closing boundary, less its dashes and line breaks
		        			      byte[] datab = Arrays.copyOfRange(buf, gi, n-boundaryb.length - 8);
		        			      
		        			      // .zip uploads are parsed but never written. Any other name is
		        			      // decoded as text and stored in the data folder, subject to
		        			      // resolveInside.
		        			      if (!lfilename.endsWith(".zip")) {
		        			    	  // write the text to file
		        			    	  String datas = new String(datab);
		        			          		        			    
		        			    	  String lpath = resolveInside(Environment.getExternalStorageDirectory().getAbsolutePath() + "/f175/data", lfilename);
		        			    	  if (lpath != null) ARUtil.writeFile(lpath, datas);
		        			      }
		            					
		                                response.getWriter().println("ok");
 
		        		
		        		} else if (target.contentEquals("/cgi/uploadWave")) {
		        			// Same multipart walk as /cgi/upload, but it stores the payload bytes
		        			// unchanged in the waves folder and accepts any extension.
		        			android.util.Log.i("F175", "uploadWave");
		        			
		        			byte[] boundarylit = { 0x62,0x6f,0x75,0x6e,0x64,0x61,0x72,0x79,0x3d };
		        			     byte[] typeb = type.getBytes();
		        			     byte[] boundaryb = Arrays.copyOfRange(typeb, ARUtil.byteIndexOf(typeb,boundarylit,0) + 9, typeb.length);
		        			     String boundary = new String(boundaryb);
		        			     
		        			     android.util.Log.i("F175", "boundary:" + boundary);
		        			     
		        			     // now look for the actual body content,
		                		 // starting with boundary
		        			      gi = ARUtil.byteIndexOf(buf,boundaryb,0);
		        			      gi += boundaryb.length;
		        			     
		        			      // next is filename:
		        			      // Content-Disposition: form-data; name="file"; filename="test.txt"
		        			      byte[] filenamelit = { 0x66,0x69,0x6c,0x65,0x6e,0x61,0x6d,0x65,0x3d };
		        			      gi = ARUtil.byteIndexOf(buf,filenamelit,gi) + 10;
		        			      byte[] quotelit = { 0x22 };
		        			      j = ARUtil.byteIndexOf(buf,quotelit,gi);
		        			      lfilename = new String(Arrays.copyOfRange(buf, gi, j));
		        			      gi=j;

		        			      android.util.Log.i("F175", "filename:" + lfilename);
		        			      byte[] nllit = { 0x0d,0x0a };
		        			     
		        			      // Now move past the remaining header lines
		        			      gi = ARUtil.byteIndexOf(buf,nllit,gi) + 2;
		        			      gi = ARUtil.byteIndexOf(buf,nllit,gi) + 2;
		        			      gi = ARUtil.byteIndexOf(buf,nllit,gi) + 2;
		        			      
		        			      // now get all data up to the closing boundary, less its dashes and line breaks
		        			      byte[] datab = Arrays.copyOfRange(buf, gi, n-boundaryb.length - 8);

		        			      android.util.Log.i("F175", "datab length:" + String.valueOf(datab.length));
		        			      String lpath = resolveInside(Environment.getExternalStorageDirectory().getAbsolutePath() + "/f175/waves", lfilename);
		        			      if (lpath != null) ARUtil.writeFileBytes(lpath, datab);
		        			      
            					
                                response.getWriter().println("ok");
 
		        		
	                	} else if (target.contentEquals("/cgi/status")) {
	                		
	                		String errMsg = " ";
	                		String totalTime = "No estimate";
	                		// Error text appears only when fdata.error is non-zero; otherwise
	                		// errmsg is a single space.
	                		if (fdata.error!=0) {
	                			errMsg = "Error: "+fdata.errMsg;
	                		}
	                		
	                		// elapsedTime is divided by 1,000,000,000 to give whole seconds, while
	                		// totalTime is used as seconds directly. For example, et = 3725
	                		// formats as 1h:02m:05s.
	                		long et = fdata.elapsedTime / 1000000000L;
	                		String elapsedTime = String.format("%dh:%02dm:%02ds", et/3600, (et%3600)/60, et%60);
	                		
	                		if (fdata.totalTime != 0) {
	                			et=(long)fdata.totalTime;
	                			totalTime = String.format("%dh:%02dm:%02ds", et/3600, (et%3600)/60, et%60);
	                		}
	                    
	                		// Keys are unquoted and strings single-quoted, so the reply is a
	                		// script object literal rather than strict JSON. afreq reads freq[0],
	                		// while bfreq and bduty read index 1.
	                		response.getWriter().println("{"
	                    			+"lc:"+fdata.lc+","
	                    			+"lines:"+fdata.lines+","
	                    			+"batcharge:"+fdata.batCharge+","
	                    			+"batvolts:"+fdata.batVolts+","
	                    			+" batstatus:'"+fdata.batStatus+"',"
	                    			+" bathealth:'"+fdata.batHealth+"',"
	                    			+" totaltime:'"+totalTime+"',"
	                    			+" elapsedtime:'"+elapsedTime+"',"
	                    			+" errmsg:'"+errMsg+"',"
	                    			+" statusmsg:'"+fdata.statusMsg+"',"
	                    			+" wave:'"+fdata.wave+"',"
	                    			+" afreq:"+String.valueOf(fdata.freq[0])+","
	                    			+"bfreq:"+String.valueOf(fdata.freq[1])+","
	                    			+"bduty:"+String.valueOf(fdata.duty[1])
	                    			+"} ");
	                    
	                	}
	                 
	                } else 
	                {
	                	// send data from file
	                		String lpath = resolveInside(Environment.getExternalStorageDirectory().getAbsolutePath() + "/f175/www", target);
	                		// A null path from resolveInside and an unreadable file both end in a
	                		// 404.
	                		byte[] data = (lpath != null) ? ARUtil.readByteFile(lpath) : null;
	                		if (data == null) {
	                			response.sendError(HttpServletResponse.SC_NOT_FOUND);
	                		} else {
	                			// The content type comes from the resolved file's extension; an
	                			// unknown extension keeps the text/html set earlier.
	                			Buffer mime = new MimeTypes().getMimeByExtension(lpath);
	                			if (mime != null) response.setContentType(mime.toString());
	                			response.getOutputStream().write(data);
	                		}
	                    

	                }
	           	            
	                // Reached only when nothing threw. On failure the catch logs the message and
	                // leaves the request unhandled for Jetty.
	                request.setHandled(true);
	            } catch (Exception ex) {
	            	android.util.Log.i("F175","Error:"+ex.getMessage());
	            }
	        }
	    };
	    
	    // Installs the handler on the server; this must happen before the server is started.
	    setHandler(handler);

  }
      
  

  // resolve a name below a base folder; null if it would lie outside it
  private static String resolveInside(String baseDir, String name) throws IOException {
	  // Both paths are made canonical, so .. segments and symlinks are resolved before comparing.
	  // The trailing separator in the prefix rejects the base itself and sibling folders: with
	  // base /s/f175/data, name ../www/x gives /s/f175/www/x and returns null, while a.lua gives
	  // /s/f175/data/a.lua.
	  File base = new File(baseDir).getCanonicalFile();
	  File f = new File(base, name).getCanonicalFile();
	  if (!f.getPath().startsWith(base.getPath() + File.separator)) return null;
	  return f.getPath();
  }

  // retrieve prog text from url encoded parameter set: 
  private String extractProgText(String data) {
	  // The length check needs at least 10 characters, one more than the key, so a bare progtext=
	  // returns null. Otherwise UrlEncoded decodes the field and carriage returns are stripped;
	  // for example, progtext=a%0D%0Ab yields a, newline, b.
	  int i = data.indexOf("progtext=");
	  if ((i>=0) && (data.length()>=10)) {
		  data = new UrlEncoded(data).getString("progtext");
		  if (data != null) data = data.replace("\r", "");
		  
	      
		  return data; 
	  } else return null;
  }
}
