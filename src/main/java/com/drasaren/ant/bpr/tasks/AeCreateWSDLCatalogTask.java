package com.drasaren.ant.bpr.tasks;

import com.drasaren.ant.AeMessages;

import org.apache.tools.ant.BuildException;

/**
 * Task that creates a wsdl catalog META-INF file for use in a BPR. Simply 
 * creates an entry with location and classpath for each nested entry.
 * 
 * <p>
 * For example, adding two WSDLEntry rules will create a
 * META-INF/wsdlCatalog.xml containing:
 * 
 * <code><pre>
 *        &lt;wsdlCatalog xmlns='...'&gt;
 * 		    &lt;wsdlEntry location="/xyz/HelloService.wsdl" classpath="/" /&gt;
 * 		    &lt;wsdlEntry location="/xyz/HelloServiceMessages.wsdl" classpath="/baz" /&gt;
 *      &lt;/wsdlCatalog&gt;
 * </pre></code>
 */
public class AeCreateWSDLCatalogTask extends AeCreateCatalogTask {

   /** Name of the catalog file within the bpr and its bpr location. */
   protected static final String WSDL_CATALOG_FILE = "META-INF/wsdlCatalog.xml"; //$NON-NLS-1$

   /**
    * Overrides method to specify the wsdl catalog filename.
    * 
    * @see AeCreateCatalogTask#getCatalogFilename()
    */
   @Override
   protected String getCatalogFilename() {
      // Only the path changes. execute below also reads it through this method.
      return WSDL_CATALOG_FILE;
   }

   /**
    * Override to execute the task using the {@link AeWSDLCatalogBuilder}.
    * 
    * @see org.apache.tools.ant.Task#execute()
    */
   @Override
   public void execute() {
      try {
         // This reuses the parent's ERROR_0 message key, so a missing file reads the same as for
         // the plain catalog.
         if (getBprFilename() == null)
            throw new BuildException(AeMessages
                  .getString("AeCreateCatalogTask.ERROR_0"), //$NON-NLS-1$
                  getLocation());
         log(getStartMessage());
         
         // Only the entries are passed. The contribution URI, version, group and description of
         // the parent do not affect this catalog.
         AeWSDLCatalogBuilder builder = new AeWSDLCatalogBuilder(getEntries());

         AeCatalogInserter inserter = new AeCatalogInserter(
               getBprFilename(), getCatalogFilename());
         inserter.insert(builder.build());
      } catch (BuildException be) {
         throw be;
      } catch (Exception e) {
         throw new BuildException(e, getLocation());
      }
   }
}
