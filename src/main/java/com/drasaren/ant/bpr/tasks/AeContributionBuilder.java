/*
 * Renders import and export entries as an SCA contribution XML document and returns it as a UTF-8
 * byte stream. All export elements are written before any import element, each as an empty element
 * with its attributes. The lists are read through the protected getters, so a subclass overriding
 * them changes what build writes.
 */
package com.drasaren.ant.bpr.tasks;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

public class AeContributionBuilder 
{
	private List<AeCreateContributionTask.ImportEntry> mImportEntries;
	private List<AeCreateContributionTask.ExportEntry> mExportEntries;

	public AeContributionBuilder(List<AeCreateContributionTask.ImportEntry> aImportEntries, List<AeCreateContributionTask.ExportEntry> aExportEntries)
	{
		super();
		
		mImportEntries = aImportEntries;
		mExportEntries = aExportEntries;
	}
	
	public InputStream build() throws IOException {
		StringWriter sw = new StringWriter();
		PrintWriter writer = new PrintWriter(sw);
		
		writer.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"); //$NON-NLS-1$
		writer.println("<contribution xmlns=\"http://docs.oasis-open.org/ns/opencsa/sca/200912\">"); //$NON-NLS-1$

		// A null export or import list throws NullPointerException in the loop.
		for (AeCreateContributionTask.ExportEntry exp : getExportEntries()) {
        	writer.print("   <export"); //$NON-NLS-1$
           	writer.print(" namespace=\""); //$NON-NLS-1$
           	// Namespace values are written unescaped, so they must not contain quotes, '&' or '<';
           	// the import location is escaped. A null value is printed as the text "null".
           	writer.print(exp.getNamespace());
            writer.print("\""); //$NON-NLS-1$

        	writer.println("/>"); //$NON-NLS-1$
		}

		for (AeCreateContributionTask.ImportEntry imp : getImportEntries()) {
        	writer.print("   <import"); //$NON-NLS-1$
           	writer.print(" location=\""); //$NON-NLS-1$
        	// String.valueOf turns a null location into the text "null" before escaping, so
        	// escapeXMLEntities never receives null here.
        	writer.print(AeCatalogBuilder.escapeXMLEntities(String.valueOf(imp.getLocation()), true));
            writer.print("\""); //$NON-NLS-1$
           	writer.print(" namespace=\""); //$NON-NLS-1$
           	writer.print(imp.getNamespace());
            writer.print("\""); //$NON-NLS-1$

        	writer.println("/>"); //$NON-NLS-1$
		}
		
        writer.println("</contribution>"); //$NON-NLS-1$
        
        writer.close();
        
        return new ByteArrayInputStream(sw.toString().getBytes("UTF-8"));  //$NON-NLS-1$
	}

	/**
	 * Returns the same list object given to the constructor, so changes to it after construction
	 * show up in build.
	 */
	protected List<AeCreateContributionTask.ImportEntry> getImportEntries()
	{
		return mImportEntries;
	}

	protected List<AeCreateContributionTask.ExportEntry> getExportEntries()
	{
		return mExportEntries;
	}
}
