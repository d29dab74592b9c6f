/*
 * Builds MsgContext objects for form-encoded requests, attaching a message template and a fixed
 * set of environment attributes. A lazily created singleton loads, once, a properties file that
 * maps message types to template paths. It caches each template's text in a concurrent map the
 * first time that type is requested. Both getMsgContext overloads get a context from OMWrapper,
 * use the cached template or locate and read it through ResourceLocator, then set attributes and
 * UTF-8 encoding; any Throwable makes them return null. Static helpers load properties, locate
 * resources and read streams or files into strings.
 */
package com.selnolia.api.msgService;

import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.resourceLocator.ResourceEntry;
import com.selnolia.api.resourceLocator.ResourceLocator;

import java.io.BufferedReader;
import java.io.CharArrayWriter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OFMsgServiceHelper {

    private static final String OF_REQ_MSG_CONTENT_TYPE = "application/x-www-form-urlencoded";
    private static final String OF_TEMPLATE_CONFIG_FILE = "WEB-INF/properties/OFTemplateMap.properties";
    private static final String OF_TEMPLATE_DATA_KEY    = "TemplateData";
    private static final String DEFAULT_CHARSET         = "UTF-8";

    private static final Logger log = LogManager.getLogger(OFMsgServiceHelper.class);
	public static final String INTEROP_API_DATA_KEY = "InteropApiData";

    /**
     * Volatile so that the unlocked read in getInstance sees a fully constructed helper.
     */
    private static volatile OFMsgServiceHelper _instance = null;

    private Properties _templateProps = null;
    /**
     * Maps message type to template text. Since ConcurrentHashMap holds no null values, a type
     * whose template could not be located gets no entry and is located again on every call.
     */
    private ConcurrentHashMap _templateMap = null;

    /**
     * loadProps creates its Properties before looking for the file, so _templateProps is empty
     * rather than null when the file is missing.
     */
    private void init() {
    	_templateProps = loadProps(OF_TEMPLATE_CONFIG_FILE);
    	_templateMap   = new ConcurrentHashMap();
    }

    /**
	  * Loads the template map properties and sets up an empty template cache.
	  */
    private OFMsgServiceHelper() {
    	init();
    }

   /**
	* Returns the shared OFMsgServiceHelper instance, creating it on first use.
	*/
    public static OFMsgServiceHelper getInstance() {
	    // Fast path that takes no lock once the instance exists.
	    if (_instance != null) {
	      return _instance;
	    }
	    synchronized (OFMsgServiceHelper.class) {
	      // Checked again under the lock so two threads that both saw null create only one helper.
	      if (_instance == null) {
	    	_instance = new OFMsgServiceHelper();
	      }
       }
       return _instance;
    }

    /**
     * Builds a context for a plain API call: IsFlow is always "N" and ApiName is set before the
     * template lookup.
     */
    public MsgContext getMsgContext( String apiName, String msgType ) {
      MsgContext context = null;

      try {
        context = (MsgContext)OMWrapper.getObject( MsgContext.class );

        context.setContentType( OF_REQ_MSG_CONTENT_TYPE );
        context.setMessageType( msgType );

        context.setAttribute ("ApiName", apiName);

        String tempData = (String)_templateMap.get ( msgType );

        // Cache miss, so the path is resolved from the properties; a type with no mapping gets no
        // TemplateData attribute at all.
        if ( tempData == null && !_templateMap.containsKey ( msgType ) ) {
          String tempFilePath = (String)_templateProps.get ( msgType );
          if ( tempFilePath != null ) {
        		URL templateURL = locateResource ( tempFilePath );
            if ( templateURL != null ) {
              // Lines are rejoined with "\n", so a template "a\r\nb" is stored as "a\nb\n".
              String contents = inputStreamAsString( templateURL.openStream() );
              // Two threads missing at once both read the file and put the same text, so the last
              // put simply replaces an equal value.
              _templateMap.put ( msgType, contents );
              context.setAttribute(OF_TEMPLATE_DATA_KEY, contents);
            }
            else {
              log.error ( "Can't locate the template file - " + tempFilePath );
            }
          }
        }
        else {
          context.setAttribute(OF_TEMPLATE_DATA_KEY, tempData);
        }

      	context.setAttribute("InteropApiName", apiName);
      	context.setAttribute("IsFlow", "N");
      	context.setAttribute("ServiceName", "");
      	context.setAttribute("YFSEnvironment.locale", "");
      	context.setAttribute("YFSEnvironment.progId", "SterlingHttpTester");
      	context.setAttribute("YFSEnvironment.userId", "SterlingHttpTester");
      	context.setAttribute("YFSEnvironment.version", "");

      	context.setEncoding( DEFAULT_CHARSET );
      }
      catch (Throwable t) {
        t.printStackTrace();
        // Discards the half-built context so callers only ever see a complete one or null.
        context = null;
      }
      // This is null if any step of building the context failed.
      return context;
    }

    /**
     * Same as the two-argument form, except that IsFlow becomes "Y" when isService is true and a
     * debug line shows the context's URL.
     */
    public MsgContext getMsgContext( String name, String msgType, boolean isService ) {
        MsgContext context = null;

        try {
          context = (MsgContext)OMWrapper.getObject( MsgContext.class );

          context.setContentType( OF_REQ_MSG_CONTENT_TYPE );
          context.setMessageType( msgType );

          String tempData = (String)_templateMap.get ( msgType );

          if ( tempData == null && !_templateMap.containsKey ( msgType ) ) {
            String tempFilePath = (String)_templateProps.get ( msgType );
            if ( tempFilePath != null ) {
          		URL templateURL = locateResource ( tempFilePath );
              if ( templateURL != null ) {
                String contents = inputStreamAsString( templateURL.openStream() );
                _templateMap.put ( msgType, contents );
                context.setAttribute(OF_TEMPLATE_DATA_KEY, contents);
              }
              else {
                log.error ( "Can't locate the template file - " + tempFilePath );
              }
            }
          }
          else {
            context.setAttribute(OF_TEMPLATE_DATA_KEY, tempData);
          }

          context.setAttribute ("ApiName", name);
          context.setAttribute ("InteropApiName", name);
          context.setAttribute ("IsFlow", "N");
          // IsFlow was first set to "N" above, so this overwrite is the only way it becomes "Y".
          if (isService) {
          	context.setAttribute ("IsFlow", "Y");
          }
          context.setAttribute ("ServiceName", "");

          if (log.isDebugEnabled()) {
          	log.debug("Invoking " + (isService?" FLOW : ":" API : ") + name +
          			" on " + context.getMsgURL());
          }

          context.setAttribute("YFSEnvironment.locale", "");
          context.setAttribute("YFSEnvironment.progId", "SterlingHttpTester");
          context.setAttribute("YFSEnvironment.userId", "SterlingHttpTester");
          context.setAttribute("YFSEnvironment.version", "");
          context.setEncoding( DEFAULT_CHARSET );
        }
        catch (Throwable t) {
          t.printStackTrace();
          context = null;
        }
        return context;
    }


    /**
     * Returns the Properties even if locating or loading fails, so callers get an empty or partly
     * filled set rather than an exception.
     */
    protected static Properties loadProps (String filePath) {
      Properties ret = null;
      try {
      	ret = new Properties();
        URL fileURL = locateResource ( filePath );
        if ( fileURL != null ) {
        	// Try-with-resources closes the stream even when load throws.
        	try (InputStream in = fileURL.openStream()) {
              ret.load( in );
            }
         } else {
            log.error ( "Can't locate the property file - " + filePath );
         }
      } catch ( Exception e ) {
         e.printStackTrace();
      }
      return ret;
    }

      /**
       * Reads a file from the file system in 1024-char chunks using the platform default charset.
       */
      protected static String fileContentsAsString( String fileName )
          throws FileNotFoundException, IOException {

            String str = null;
            CharArrayWriter writer = null;
            BufferedReader reader = null;
            try
            {
              writer = new CharArrayWriter();
              reader = new BufferedReader( new FileReader( fileName ) );
              int n = 0;
              char[] buffer = new char[1024];
              while ( (n = reader.read(buffer, 0, 1024)) != -1 )
                writer.write( buffer, 0, n );
            }
            finally
            {
              if ( reader != null )
              {
                reader.close();
                reader = null;
              }
              if ( writer != null )
              {
                // Runs even after a read error, but the exception still propagates, so str is only
                // returned on success.
                writer.flush();
                str =  writer.toString();
                writer.close();
                writer = null;
              }
            }
            return str;
    }

    /**
     * Returns null when there is no default locator or no entry for the name; both cases are
     * logged.
     */
    protected static URL locateResource (String resourceName) {
		URL url = null;

		ResourceLocator rl = ResourceLocator.getDefaultResourceLocator();
		if ( rl == null ) {
		   log.error("Can't get DefaultResourceLocator!");
		   return url;
		}
		ResourceEntry re = rl.getResourceEntry (resourceName);

		if (re != null) {
		   url = re.getUrl();
		   if (log.isDebugEnabled()) {
		   	log.debug ("URL for resource[" + resourceName + "] is [" + url + "]");
		   }
		} else {
		   if (log.isDebugEnabled()) {
		   	log.debug ("Can't locate resource[" + resourceName + "]");
		   }
		}
		return url;
	}

    protected static String inputStreamAsString(InputStream stream) throws IOException {
    	// No charset is given, so bytes are decoded with the platform default and not
    	// DEFAULT_CHARSET.
    	BufferedReader br = new BufferedReader(new InputStreamReader(stream));
    	String line = null;
    	StringBuffer sb = new StringBuffer();
    	while((line=br.readLine())!=null) {
    		sb.append(line + "\n");
    	}
    	// Closing the reader also closes the stream passed in.
    	br.close();
    	return sb.toString();
    }

}
