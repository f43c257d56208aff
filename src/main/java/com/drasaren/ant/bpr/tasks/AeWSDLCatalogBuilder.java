package com.drasaren.ant.bpr.tasks;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.List;

/**
 * A wsdlCatalog builder. This utility creates a wsdlCatalog document that lists
 * the location and classpath of each WSDL entry in the BPR.
 */
public class AeWSDLCatalogBuilder
{
   /** list of wsdl entries to include in the catalog.*/
   private List mWsdlEntries;

   /**
    * Creates the builder for the given entries.
    * @param aEntries a list of wsdl entries.
    */
   public AeWSDLCatalogBuilder(List aEntries)
   {
      mWsdlEntries = aEntries;
   }

   /**
    * Builds a wsdl catalog Xml document.
    * @return an InputStream to the wsdl catalog xml document
    * @throws IOException
    */
   public InputStream build() throws IOException
   {
      StringWriter sw = new StringWriter();
      PrintWriter writer = new PrintWriter(sw);

      writer.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"); //$NON-NLS-1$
      writer.println("<wsdlCatalog xmlns='" //$NON-NLS-1$
            + "http://schemas.active-endpoints.com/wsdl-catalog/2005/09/wsdlCatalog.xml" + "'>"); //$NON-NLS-1$ //$NON-NLS-2$

      // Every element must be a CatalogEntry, or the cast fails. Order is preserved, and an empty
      // list gives a root element with no children.
      Iterator iter = mWsdlEntries.iterator();
      while (iter.hasNext())
      {
         AeCreateCatalogTask.CatalogEntry entry = (AeCreateCatalogTask.CatalogEntry) iter.next();
         writer.print("   <"); //$NON-NLS-1$
         writer.print(entry.getTagName());
         writer.print(" location=\""); //$NON-NLS-1$
         // Values are escaped for the attribute; a null location or classpath prints as "null".
         writer.print(AeCatalogBuilder.escapeXMLEntities(String.valueOf(entry.getLocation()), true));
         writer.print("\" classpath=\""); //$NON-NLS-1$
         writer.print(AeCatalogBuilder.escapeXMLEntities(String.valueOf(entry.getClasspath()), true));
         writer.println("\" />"); //$NON-NLS-1$
      }
      writer.println("</wsdlCatalog>"); //$NON-NLS-1$
      writer.close();
      // The bytes are encoded in UTF-8 to match the declaration on the first line.
      return new ByteArrayInputStream(sw.toString().getBytes("UTF-8")); //$NON-NLS-1$
   }
}
