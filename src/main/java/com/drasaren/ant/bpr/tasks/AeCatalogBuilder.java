/*
 * Renders a list of catalog entries as a catalog XML document and returns it as a UTF-8 byte
 * stream. The root element gets URI, version, description and processGroup attributes only for
 * values that are neither null nor empty. Each list element becomes one empty element named by its
 * tag name. Attribute values go through escapeXMLEntities, which the contribution builder also
 * uses.
 */
package com.drasaren.ant.bpr.tasks;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.List;

public class AeCatalogBuilder 
{
	private static final String ENTITY_AMPERSAND = "&amp;"; //$NON-NLS-1$
	private static final String ENTITY_LESSTHAN = "&lt;"; //$NON-NLS-1$
	private static final String ENTITY_GREATERTHAN = "&gt;"; //$NON-NLS-1$
	private static final String ENTITY_QUOTE = "&quot;"; //$NON-NLS-1$

	/**
	 * Each element must be an AeCreateCatalogTask.CatalogEntry; build casts every element and
	 * fails with ClassCastException otherwise.
	 */
	private List mCatalogEntries;
	private String mContributionURI;
	private String mContributionVersion;
	private String mContributionDescription;
	private String mProcessGroup;

	public AeCatalogBuilder(List aEntries, String aContributionURI, String aVersion, String aProcessGroup, String aDescription)
	{
		super();
		
		mCatalogEntries = aEntries;
		mContributionURI = aContributionURI;
		mContributionVersion = aVersion;
		mContributionDescription = aDescription;
		mProcessGroup = aProcessGroup;
	}
	
	public InputStream build() throws IOException {
		StringWriter sw = new StringWriter();
		PrintWriter writer = new PrintWriter(sw);
		
		writer.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"); //$NON-NLS-1$
        writer.print("<catalog xmlns='http://schemas.active-endpoints.com/catalog/2006/07/catalog.xsd'"); //$NON-NLS-1$
        
        if (mContributionURI != null && !"".equals(mContributionURI)) { //$NON-NLS-1$
        	writer.print(" URI=\"" + escapeXMLEntities(mContributionURI, true) + "\""); //$NON-NLS-1$ //$NON-NLS-2$
        }
        if (mContributionVersion != null && !"".equals(mContributionVersion)) { //$NON-NLS-1$
        	writer.print(" version=\"" + mContributionVersion + "\""); //$NON-NLS-1$ //$NON-NLS-2$
        }
        if (mContributionDescription != null && !"".equals(mContributionDescription)) { //$NON-NLS-1$
        	writer.print(" description=\"" + escapeXMLEntities(mContributionDescription, true) + "\""); //$NON-NLS-1$ //$NON-NLS-2$
        }
        if (mProcessGroup != null && !"".equals(mProcessGroup)) { //$NON-NLS-1$
        	writer.print(" processGroup=\"" + escapeXMLEntities(mProcessGroup, true) + "\""); //$NON-NLS-1$ //$NON-NLS-2$
        }
        
        writer.println(">"); //$NON-NLS-1$

        Iterator iter = mCatalogEntries.iterator();
        while (iter.hasNext()) {
        	AeCreateCatalogTask.CatalogEntry entry = (AeCreateCatalogTask.CatalogEntry)iter.next();
        	
        	// Each attribute after location opens with the closing quote of the one before it, and
        	// the final quote-space closes the last value; for tag T, location L and classpath C
        	// alone the line is three spaces then <T location="L" classpath="C" />.
        	writer.print("   <"); //$NON-NLS-1$
        	writer.print(entry.getTagName());
        	
        	writer.print(" location=\""); //$NON-NLS-1$
        	// Location and classpath are always written and escaped, so a null value from the
        	// entry throws NullPointerException in escapeXMLEntities.
        	writer.print(escapeXMLEntities(entry.getLocation(), true));

           	writer.print("\" classpath=\""); //$NON-NLS-1$
           	writer.print(escapeXMLEntities(entry.getClasspath(), true));

           	String processGroup = entry.getProcessGroup();
           	if (processGroup != null && processGroup.length()>0) {
           		writer.print("\" processGroup=\"");  //$NON-NLS-1$
           		writer.print(escapeXMLEntities(processGroup, true));
           	}

           	String description = entry.getDescription();
           	if (description != null && description.length()>0) {
           		writer.print("\" description=\"");  //$NON-NLS-1$
        		writer.print(escapeXMLEntities(description, true));
            }

        	if (entry.includeTypeURI()) {
        		writer.print("\" typeURI=\"");        	 //$NON-NLS-1$
        		writer.print(escapeXMLEntities(entry.getTypeURI(), true));
        	}

        	writer.print("\" "); //$NON-NLS-1$

        	if (entry.hasCustomAttributes()) {
            	// Custom attributes are written with quotes left as they are, so the string can
            	// carry its own quoted attributes. Only '&', '<' and '>' are escaped, e.g. a="x&y"
            	// becomes a="x&amp;y".
            	writer.print(escapeXMLEntities(entry.getCustomAttributeString(), false));
        	}

        	writer.println("/>"); //$NON-NLS-1$
        }

        writer.println("</catalog>"); //$NON-NLS-1$
        
        writer.close();
        
        // The PrintWriter only writes into the StringWriter, so closing it releases no file; the
        // text is then encoded as UTF-8 to match the XML declaration written first.
        return new ByteArrayInputStream(sw.toString().getBytes("UTF-8"));  //$NON-NLS-1$
	}

	/**
	 * Returns aText itself when nothing needs escaping. Apostrophes are never escaped, and double
	 * quotes only in attribute mode. For example, a<"b" in attribute mode becomes
	 * a&lt;&quot;b&quot;.
	 */
	public static String escapeXMLEntities(String aText, boolean aIsAttribute)
	{
		// The buffer is made lazily at the first character that needs an entity, seeded with the
		// characters before it; for "a&b" it is made at index 1 with capacity 3 + 5 + 18 = 26,
		// holds "a", then "&amp;", then "b", giving "a&amp;b". The capacity is only a starting
		// size and grows as needed.
		StringBuilder buffer = null;
		String entityQuote = aIsAttribute ? ENTITY_QUOTE : null;
		// A null aText throws NullPointerException here.
		char[] chars = aText.toCharArray();
		int length = chars.length;
		for (int i = 0; i < length; i++) {
			String entity;
			char c = chars[i];
			switch (c) {
				case '"' :
					// Outside attribute mode entityQuote is null, so a double quote is copied
					// unchanged like any ordinary character.
					entity = entityQuote;
					break;
				case '&' :
					entity = ENTITY_AMPERSAND;
			        break;
				case '\'' :
					entity = null; // do nothing
					break;
				case '<' :
					entity = ENTITY_LESSTHAN;
					break;
				case '>' :
					entity = ENTITY_GREATERTHAN;
					break;
				default :
					entity = null;
			}
			if (entity != null) {
				if (buffer == null) {
					buffer = new StringBuilder(length + entity.length() + 3 * ENTITY_QUOTE.length());
					buffer.append(chars, 0, i);
				}
				buffer.append(entity);
			} else if (buffer != null) {
				buffer.append(c);
			}
		}
		return buffer == null ? aText : buffer.toString();
	}
}
