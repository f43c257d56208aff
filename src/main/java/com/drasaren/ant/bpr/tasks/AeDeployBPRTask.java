package com.drasaren.ant.bpr.tasks;

import com.drasaren.ant.AeMessages;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.net.URL;
import java.util.Base64;
import java.util.Properties;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.rpc.ParameterMode;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.axis.AxisFault;
import org.apache.axis.Constants;
import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Ant task which can be configured to handle the deployment of a service project archive
 * (BPRZ) to either
 * <ul>
 *   <li>the local file system, or</li>
 *   <li>a deployment web service at a specified URL.</li>
 * </ul>
 */
public class AeDeployBPRTask extends Task
{
   /** The deployment service URL. */
   private String mToURL;

   /** The deployment directory. */
   private String mToDir;

   /** The source file. */
   private String mFile;

   /** The deployment type: either File or WebService */
   private String mType;

   /** The name of user identity used to login to Web Service. */
   private String mUsername;

   /** The password of user used to login to Web Service. */
   private String mPassword;

   /** The deployment timeout in seconds. */
   private String mTimeoutStr;

   /** The flag to set if failOnError is required. */
   private boolean mFailOnError;

   /** xml namespace for the type attributes. */
   private static final String DEPLOY_SCHEMA_NS =
      "http://schemas.active-endpoints.com/activebpeladmin/2007/01/activebpeladmin.xsd";//$NON-NLS-1$

   /** Deployment type start file. */
   private static final String TYPE_FILE = "file"; //$NON-NLS-1$

   /** Deployment type ws type. */
   private static final String TYPE_WEBSERVICE = "webservice"; //$NON-NLS-1$
   
   /** The default deployment timeout. */
   private static final Integer DEFAULT_DEPLOY_TIMEOUT = 10*60*1000;

   /**
    * @see org.apache.tools.ant.Task#execute()
    */
   public void execute()
   {
      try
      {
         // Type and file are both checked before dispatch, so a missing file is reported even when
         // the type is unknown.
         if (getType() == null)
            throw new BuildException(AeMessages.getString("AeDeployBPRTask.ERROR_2"), getLocation()); //$NON-NLS-1$
         if (getFile() == null)
            throw new BuildException(AeMessages.getString("AeDeployBPRTask.ERROR_3"), getLocation()); //$NON-NLS-1$

         
         // The comparison is made on the lower-cased type, so "File" and "WEBSERVICE" are both
         // accepted.
         if (getType().toLowerCase().equals(TYPE_FILE)) 
            deployToFile();
         else if (getType().toLowerCase().equals(TYPE_WEBSERVICE)) 
            deployToWebservice();
         else
            throw new BuildException(AeMessages.getString("AeDeployBPRTask.ERROR_4"), getLocation()); //$NON-NLS-1$
      }
      catch (BuildException be)
      {
         throw be;
      }
      catch (Exception e)
      {
         // Only the message is kept; the original exception is not attached as the cause.
         throw new BuildException(e.getMessage(), getLocation());
      }
   }

   /**
    * Verifies the source file and returns an instance of it if valid.
    * @return the source file
    */
   protected File verifySourceFile() throws BuildException
   {
      // isFile is false both for a directory and for a missing path. canRead is checked separately
      // so each case gets its own message.
      File srcFile = new File(getFile());
      if (!srcFile.isFile())
         throw new BuildException(AeMessages.getString("AeDeployBPRTask.ERROR_5"), getLocation()); //$NON-NLS-1$
      
      if (!srcFile.canRead())
         throw new BuildException(AeMessages.getString("AeDeployBPRTask.ERROR_6"), getLocation()); //$NON-NLS-1$

      return srcFile;
   }

   /**
    * Deploys the archive to the specified directory.
    */
   protected void deployToFile()
   {
      // toDir is checked before the source file, so a missing toDir is reported first.
      if (getToDir() == null)
         throw new BuildException(AeMessages.getString("AeDeployBPRTask.ERROR_7"), getLocation()); //$NON-NLS-1$

      File srcFile = verifySourceFile();

      // verify that target directory exists and is a writable
      File destDir = new File(getToDir());

      if (!destDir.isDirectory())
         throw new BuildException(AeMessages.getString("AeDeployBPRTask.ERROR_8"), getLocation()); //$NON-NLS-1$
      if (!destDir.canWrite())
         throw new BuildException(AeMessages.getString("AeDeployBPRTask.ERROR_9"), getLocation()); //$NON-NLS-1$

      // The copy keeps the source file's name, and an existing file of that name in toDir is
      // overwritten. An archive that is already in toDir is left as it is.
      File destFile = new File(destDir, srcFile.getName());
      if (!destFile.toPath().toAbsolutePath().normalize().equals(srcFile.toPath().toAbsolutePath().normalize()))
         copyFile(srcFile, destFile);
      // File deployments have no response, so the callback receives null.
      deploymentCompleteCallback(TYPE_FILE,null);
   }

   /**
    * Deploys the archive to the specified Web Service.
    */
   protected void deployToWebservice()
   {
      if (getToURL() == null)
         throw new BuildException(AeMessages.getString("AeDeployBPRTask.ERROR_10"), getLocation()); //$NON-NLS-1$

      File srcFile = verifySourceFile();

      // The whole archive is read into memory and encoded, giving about 4/3 of its size as text.
      // For example, a 3 MB archive becomes about 4 MB.
      String base64File = getBase64EncodedFile(srcFile);
      String rval = callWebservice(srcFile.getName(), base64File);
      // The raw response is logged whether or not failOnError is set.
      log(rval);
      
      // The deployment summary is only parsed when failOnError is set; otherwise reported errors
      // do not stop the build.
      if( isFailOnError() )
      {
    	    try
         {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // the response is untrusted input: refuse DTDs and external entities
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true); //$NON-NLS-1$
            DocumentBuilder newDocumentBuilder = factory.newDocumentBuilder();
            Reader reader = new StringReader( rval );
            Document document = newDocumentBuilder.parse( new InputSource( reader ) );

           XPathFactory xpathFactory = XPathFactory.newInstance();
           XPath newXPath = xpathFactory.newXPath();

           // The response is expected to have a root deploymentSummary element with a numErrors
           // attribute. Example: numErrors="2" fails the build, while "0" lets it continue.
           String result = newXPath.evaluate("/deploymentSummary/@numErrors", document); //$NON-NLS-1$
           int errorNum = Integer.parseInt(result);

           if( errorNum > 0 )
           {
              // XPath string evaluation returns only the first text node under globalMessages.
              String errorMsg = newXPath.evaluate("/deploymentSummary/globalMessages/text()", document); //$NON-NLS-1$
              // The error callback runs before the throw so it still sees the message when the
              // build stops.
              deploymentErrorCallback(errorMsg);
              // None of the catch clauses below match BuildException, so this one propagates.
              throw new BuildException( errorMsg, getLocation() );
           }

         }
         catch ( NumberFormatException e ){
            throw new BuildException(AeMessages.getString("AeDeployBPRTask.NO_SUMMARY"), getLocation()); //$NON-NLS-1$
         }
         catch ( XPathExpressionException e ) {
            throw new BuildException(AeMessages.getString("AeDeployBPRTask.NO_SUMMARY"), getLocation()); //$NON-NLS-1$
         }
         catch ( ParserConfigurationException e ) {
            throw new BuildException(AeMessages.getString("AeDeployBPRTask.NO_SUMMARY"), getLocation()); //$NON-NLS-1$
         }
         catch ( SAXException e ) {
            throw new BuildException(AeMessages.getString("AeDeployBPRTask.NO_SUMMARY"), getLocation()); //$NON-NLS-1$
         }
         catch ( IOException e ) {
            throw new BuildException(AeMessages.getString("AeDeployBPRTask.NO_SUMMARY"), getLocation()); //$NON-NLS-1$
         }
      }

      // The callback receives the raw response string.
      deploymentCompleteCallback(TYPE_WEBSERVICE,rval);
   }

   /**
    * Call the deployment web service.
    * @param aFilename the BPRZ file name
    * @param aBase64File the BPRZ file contents in base64 encoding
    * @return a response string from the web service.
    */
   protected String callWebservice(String aFilename, String aBase64File)
   {
      String endpoint = getToURL();
      String methodName = "deployBprInput";//$NON-NLS-1$
      try
      {
         Call call = createCall(endpoint, methodName);

         // Credentials are set only for a non-blank username. The password is passed as it is and
         // may be null.
         if (getUsername() != null && !"".equals(getUsername().trim())) //$NON-NLS-1$
         {
            call.setUsername(getUsername());
            call.setPassword(getPassword());
         }

         // The parameter order must match the params array below: file name first, then contents.
         call.addParameter(new QName(
               DEPLOY_SCHEMA_NS, "bprFilename"), //$NON-NLS-1$
               Constants.XSD_STRING,
               ParameterMode.IN);
         call.addParameter(new QName(
               DEPLOY_SCHEMA_NS, "base64File"), //$NON-NLS-1$
               Constants.XSD_STRING,
               ParameterMode.IN);

         call.setReturnType(Constants.XSD_STRING);

         Object[] params = new Object[] {
               aFilename,
               aBase64File,
         };

         return (String) call.invoke(params);
      }
      catch (AxisFault fault)
      {
         String faultDesc;

         // Three messages are possible: a fault with no cause, a connection failure, or any other
         // cause.
         if (fault.getCause() == null)
         {
            faultDesc = AeMessages.format(
                  "AeDeployBPRTask.FAILED_TO_DEPLOY_TO_WS_ERROR", //$NON-NLS-1$
                  fault.getLocalizedMessage());
         }
            else if (fault.getCause() instanceof ConnectException)
            {
               faultDesc = AeMessages.format(
                     "AeDeployBPRTask.COULD_NOT_CONNECT_ERROR", //$NON-NLS-1$
                     fault.getCause().getLocalizedMessage());
            }
         else
         {
            faultDesc = AeMessages.format(
                  "AeDeployBPRTask.WEBSERVICE_DEPLOY_ERROR", //$NON-NLS-1$
                  fault.getCause().getLocalizedMessage());
         }
         deploymentErrorCallback(faultDesc);
         throw new BuildException(faultDesc, getLocation());
      }
      catch (NumberFormatException nfe) {
    	  // getTimeout is called from createCall inside this try, so a non-numeric timeout
    	  // surfaces here with its text in the message.
    	  throw new RuntimeException(AeMessages.format("AeDeployBPRTask.NON_INTEGER",mTimeoutStr));//$NON-NLS-1$
      }
      catch (Throwable t)
      {
         throw new BuildException(t, getLocation());
      }
   }

   /**
    * Get a base 64 encoded string for the specified file.
    * @param aSrcFile the source file
    * @return a base 64 encoded string
    */
   protected String getBase64EncodedFile(File aSrcFile)
   {
      FileInputStream fis = null;
      String base64File = null;

      try
      {
         // Creation and processing streams to read data file
         fis = new FileInputStream(aSrcFile);

         ByteArrayOutputStream baos = new ByteArrayOutputStream();

         int count = 0;
         // read may return fewer bytes than the buffer holds, so only count bytes are written each
         // pass. It returns -1 at end of file.
         byte[] buff = new byte[1024 * 4];

         while ((count = fis.read(buff)) != -1)
            baos.write(buff, 0, count);

         Base64.Encoder encoder = Base64.getMimeEncoder();

         base64File = encoder.encodeToString(baos.toByteArray());
      }
      catch (Throwable t)
      {
         throw new BuildException(t.getLocalizedMessage(), getLocation());
      }
      finally
      {
         // A failure to close is ignored because the contents have already been read by then.
         if (fis != null)
            try
            {
               fis.close();
            }
            catch (IOException ioe)
            {
               // do nothing
            }
      }
      return base64File;
   }

   /**
    * Copies the srcFile to the destFile
    * @param aSrcFile source file
    * @param aDestFile destination file
    */
   protected void copyFile(File aSrcFile, File aDestFile)
   {
      FileInputStream fis = null;
      FileOutputStream fos = null;

      try
      {
         // Creation and processing streams to read data file
         fis = new FileInputStream(aSrcFile);
         fos = new FileOutputStream(aDestFile);

         // Only count bytes are written per pass, so the last partial chunk is written without
         // padding.
         byte[] buff = new byte[1024 * 10];
         int count = 0;
         while ((count = fis.read(buff)) != -1)
            fos.write(buff, 0, count);
      }
      catch (Throwable t)
      {
         throw new BuildException(t.getLocalizedMessage(), getLocation());
      }
      finally
      {
         if (fis != null)
            try
            {
               fis.close();
            }
            catch(Exception ignore){}
         // The output stream is closed even if closing the input stream failed.
         if (fos != null)
            try
            {
               fos.close();
            }
            catch(Exception ignore){}
      }
   }

   /**
    * Gets the source archive file.
    * @return Returns the file.
    */
   public String getFile()
   {
      return mFile;
   }

   /**
    * Sets the source archive file.
    * @param aFile The file to set.
    */
   public void setFile(String aFile)
   {
      mFile = aFile;
   }

   /**
    * Gets the Web Service login user password.
    * @return the password of user used to login to the web service.
    */
   public String getPassword()
   {
      return mPassword;
   }

   /**
    * @param aTimeout the timeout (in seconds) to set
    */
   public void setTimeout(String aTimeout)
   {
      mTimeoutStr = aTimeout;
   }

   /**
    * @return the timeout (in milliseconds). <code>DEFAULT_DEPLOY_TIMEOUT</code> 
    * will be returned if the deployment timeout is not set.
    */
   public Integer getTimeout()
   {
     // Example: "30" gives 30000 ms, and an unset timeout gives 600000 ms (10*60*1000). A
     // non-numeric value throws NumberFormatException.
     Integer timeout = DEFAULT_DEPLOY_TIMEOUT;
	  if (mTimeoutStr!=null){
		  timeout = Integer.parseInt(mTimeoutStr);
		  timeout = timeout*1000;
	  }
	  return timeout;
   }

   
   
   /**
    * Sets the Web Service login user password.
    * @param aPassword the password to set
    */
   public void setPassword(String aPassword)
   {
      mPassword = aPassword;
   }

   /**
    * Gets the destination directory.
    * @return Returns the toDir.
    */
   public String getToDir()
   {
      return mToDir;
   }

   /**
    * Sets the destination directory.
    * @param aToDir The directory to set.
    */
   public void setToDir(String aToDir)
   {
      mToDir = aToDir;
   }

   /**
    * Gets the Web Service URL.
    * @return Returns the toURL.
    */
   public String getToURL()
   {
      return mToURL;
   }

   /**
    * Sets the Web Service URL.
    * @param aToURL The URL to set.
    */
   public void setToURL(String aToURL)
   {
      mToURL = aToURL;
   }

   /**
    * Gets the deployment type.
    * @return Returns the type.
    */
   public String getType()
   {
      return mType;
   }

   /**
    * Sets the deployment type.
    * @param aType The type to set.
    */
   public void setType(String aType)
   {
      mType = aType;
   }

   /**
    * Gets the Web Service login user name.
    * @return the name of user used to login to the web service.
    */
   public String getUsername()
   {
      return mUsername;
   }

   /**
    * Sets the Web Service login user name.
    * @param aUsername the name to set
    */
   public void setUsername(String aUsername)
   {
      mUsername = aUsername;
   }

   /**
    * Indicates if an exception should be thrown when the deployment reports errors.
    * @return true if an exception should be thrown when the deployment reports errors.
    */
   public boolean isFailOnError()
   {
      return mFailOnError;
   }

   /**
    * Sets whether an exception should be thrown when the deployment reports errors.
    * @param aValue the boolean value to set
    */
   public void setFailOnError(boolean aValue)
   {
      mFailOnError = aValue;
   }

   /**
    * Create a web service call.
    * @param aEndpoint the web service URL
    * @param aMethodName method name of web service call
    * @return a web service call.
    * @throws Exception if an error occurs
    */
   private Call createCall(String aEndpoint, String aMethodName) throws Exception
   {
      Service service = new Service();
      Call call = (Call) service.createCall();
     
      // Set the deployment timeout
      call.setTimeout(getTimeout());
      // Parameters are sent without type attributes, with an empty SOAPAction and no encoding
      // style.
      call.setProperty(Call.SEND_TYPE_ATTR, Boolean.FALSE);
      call.setUseSOAPAction(true);
      call.setSOAPActionURI(""); //$NON-NLS-1$
      call.setEncodingStyle(null);
      // An invalid toURL throws here, and callWebservice wraps that as a BuildException.
      call.setTargetEndpointAddress(new URL(aEndpoint));
      call.setOperationName(new QName(DEPLOY_SCHEMA_NS, aMethodName));
      return call;
   }

   /**
    * Invokes a callback function when the deployment is completed
    */
   private void deploymentCompleteCallback(String aType, String aReturnValue)
   {
      // Any lookup or invocation failure is ignored, so the deployment result never depends on the
      // callback.
      try
      {
         Method method = getCallbackMethod(
            "awf.callback.method", //$NON-NLS-1$
            new Class[] { String.class, String.class });
         // The method is invoked with a null target, so the configured method must be static.
         method.invoke(null, new Object[] { aType, aReturnValue });
      }
      catch (Throwable t)
      {
         //do nothing
      }
   }
   /**
    * Invokes a callback function when the deployment fails
    */
   private void deploymentErrorCallback(String aErrorMessage)
   {
      try
      {
         Method method = getCallbackMethod(
            "awf.callback.errormethod", //$NON-NLS-1$
            new Class[] { String.class });
         method.invoke(null, new Object[] { aErrorMessage });
      }
      catch (Throwable t)
      {
         //do nothing
      }
   }

   /**
    * Return the callback Method
    * @param aMethodProp the method property
    * @param aArgTypes the class arguments
    */
   private Method getCallbackMethod(String aMethodProp, Class[] aArgTypes) throws Exception
   {
      Properties props = new Properties();

      // The properties file is resolved relative to this class's package. If it is absent, load
      // fails and the caller ignores the failure.
      try (InputStream in = this.getClass().getResourceAsStream("aetasks.properties")) { //$NON-NLS-1$
         props.load(in);
      }

      String callBackClass = props.getProperty("awf.callback.class"); //$NON-NLS-1$
      String callBackMethod = props.getProperty(aMethodProp);

      Class c = Class.forName(callBackClass);
      // The method name comes from the given property, and its parameter types must match
      // aArgTypes exactly.
      return c.getMethod(callBackMethod, aArgTypes);
   }
}
