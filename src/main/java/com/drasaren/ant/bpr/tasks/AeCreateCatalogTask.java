package com.drasaren.ant.bpr.tasks;

import com.drasaren.ant.AeMessages;

import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * <p>
 * Task that creates a catalog META-INF file for use in a BPR. Based on nested
 * tags, creates corresponding wsdlEntry, schemaEntry, otherEntry or
 * functionContext entries and inserts the catalog into the BPR file.
 */
public class AeCreateCatalogTask extends Task {

    /** Name of the catalog file within the bpr and its bpr location. */
    private static final String CATALOG_FILE = "META-INF/catalog.xml"; //$NON-NLS-1$

    /** The bpr that the catalog file will be inserted into. */
    private String mBprFilename;

    /** List of all catalog entries */
    private List mEntries;

    /** @see #getContributionVersion() */
    private String mContributionVersion;

    /** @see #getContributionURI() */
    private String mContributionURI;
    
    /** @see #getContributionDescription() */
    private String mContributionDesc;
    
    /** @see #getProcessGroup() */
    private String mProcessGroup;    

    /**
     * Default constructor.
     */
    public AeCreateCatalogTask() {
        // Ant calls the add* methods for nested elements before execute, so the list must exist
        // from construction. All four entry kinds share this one list, so their order in the build
        // file is kept across kinds.
        setEntries(new ArrayList());
    }

    /**
     * Runs the CreateCatalog task.
     * 
     * @see org.apache.tools.ant.Task#execute()
     */
    public void execute() {
        try {
            // A missing file attribute fails the build before any catalog is built, so the archive
            // is left untouched.
            if (getBprFilename() == null)
                throw new BuildException(
                        AeMessages.getString("AeCreateCatalogTask.ERROR_0"), //$NON-NLS-1$
                        getLocation());
            log(getStartMessage());

            // The builder gets the live entries list. The four task-level attributes are passed as
            // they are and stay null when not set in the build file.
            AeCatalogBuilder builder = new AeCatalogBuilder(
                    getEntries(),
                    getContributionURI(),
                    getContributionVersion(),
                    getProcessGroup(),
                    getContributionDescription());

            // The path inside the archive comes from getCatalogFilename, so a subclass redirects
            // the output by overriding that method alone.
            AeCatalogInserter inserter = new AeCatalogInserter(
                    getBprFilename(),
                    getCatalogFilename());
            inserter.insert(builder.build());
        } catch (BuildException be) {
            // A BuildException is rethrown unchanged so its own message and location are kept.
            throw be;
        } catch (Exception e) {
            // Any other failure is wrapped with this task's location so Ant reports where in the
            // build file it happened.
            throw new BuildException(e, getLocation());
        }
    }

    /**
     * @return the catalog file
     */
    protected String getCatalogFilename() {
        // AeCreateWSDLCatalogTask overrides this to write to a different path.
        return CATALOG_FILE;
    }

    /**
     * @return Returns the contributionURI.
     */
    protected String getContributionURI() {
        return mContributionURI;
    }

    /**
     * @return Returns the contributionVersion.
     */
    protected String getContributionVersion() {
        return mContributionVersion;
    }
    
    /**
	 * @return Returns the description.
	 */
	protected String getContributionDescription() {
		return mContributionDesc;
	}

    /**
     * @return Returns the processGroup.
     */
    public String getProcessGroup() {
        return mProcessGroup;
    }
    
    /**
     * @param aReplaceExisting
     *            The replaceExisting to set.
     * @deprecated Will not be used and is meaningless.
     */
    @Deprecated
    public void setReplaceExisting(boolean aReplaceExisting){
    }

    /**
     * @param aURI The contributionURI to set.
     */
    public void setContributionURI(String aURI) {
        mContributionURI = aURI;
    }

    /**
     * @param aVersion The contributionVersion to set.
     */
    public void setContributionVersion(String aVersion) {
        mContributionVersion = aVersion;
    }

    /**
     * @param aValue The description to set.
     */
    public void setContributionDescription(String aValue) {
        mContributionDesc = aValue;
    }

    /**
     * @param aValue The processGroup to set.
     */
    public void setProcessGroup(String aValue) {
        mProcessGroup = aValue;
    }

    /**
     * @param aBprFilename
     *            Name of the bpr file that the catalog will be inserted into.
     */
    public void setFile(String aBprFilename) {
        // Ant maps the "file" attribute to this setter. It only stores the name; whether the file
        // exists is not checked here.
        setBprFilename(aBprFilename);
    }

    /**
     * addWSDLEntry - add a WSDLEntry rule to the CreateCatalog.
     * 
     * @param aEntry
     *            the rule
     */
    public void addWSDLEntry(WSDLEntry aEntry) {
        // Ant calls this once per nested element of this kind. Duplicates are kept, and entries
        // are never removed.
        getEntries().add(aEntry);
    }

    /**
     * addSchemaEntry rule.
     * 
     * @param aEntry
     *            the rule
     */
    public void addSchemaEntry(SchemaEntry aEntry) {
        getEntries().add(aEntry);
    }

    /**
     * addOtherEntry rule.
     * 
     * @param aEntry
     *            the rule
     */
    public void addOtherEntry(OtherEntry aEntry) {
        getEntries().add(aEntry);
    }
    
    /**
     * addFunctionContextEntry rule.
     * 
     * @param aEntry
     *            the rule
     */
    public void addFunctionContextEntry(FunctionContextEntry aEntry) 
    {
        getEntries().add(aEntry);
    }
    
    /**
     * Returns the start message for the task.
     */
    protected String getStartMessage() {
        // Example: 3 entries and file "a.bpr" give "Adding META-INF/catalog.xml with 3 entries to
        // BPR file 'a.bpr'." A subclass's catalog path appears here instead, and an unset file
        // prints as 'null'.
        StringBuilder builder = new StringBuilder();
        builder.append(
                "Adding " + getCatalogFilename() + " with "); //$NON-NLS-1$ //$NON-NLS-2$
        builder.append(getEntries().size());
        builder.append(" entries to BPR file '"); //$NON-NLS-1$
        builder.append(getBprFilename());
        builder.append("'."); //$NON-NLS-1$

        return builder.toString();
    }

    /**
     * Setter for the bprFilename property.
     * 
     * @param aBprFilename
     *            bprFilename property value.
     */
    protected void setBprFilename(String aBprFilename) {
        mBprFilename = aBprFilename;
    }

    /**
     * Getter for the bprFilename property.
     * 
     * @return the bprFilename property value.
     */
    protected String getBprFilename() {
        return mBprFilename;
    }

    /**
     * Setter for the entries property.
     * 
     * @param aEntries
     *            entries field value.
     */
    protected void setEntries(List aEntries) {
        // Replacing the list after nested elements were added discards those entries.
        mEntries = aEntries;
    }

    /**
     * Getter for the entries property.
     * 
     * @return entries field value.
     */
    protected List getEntries() {
        return mEntries;
    }

    /**
     * An entry in the catalog.
     */
    public static abstract class CatalogEntry {
    
    	/** The process group to which this entry belongs. */
    	private String mProcessGroup;
    	
        /** The contribution description. */
        private String mDescription;
    	
        /** The location of the entry. */
        private String mLocation;

        /** The classpath of the entry */
        private String mClasspath;

        /**
         * tagname of the element The "XYZ" part of XYZEntry.
         * 
         * @return xmltagname
         */
        public abstract String getTagName();

        /**
         * Gets the typeURI.
         * 
         * @return typeURI
         */
        public abstract String getTypeURI();
    
        /**
         * Override to return true to include a TypeURI
         * 
         * @return include TypeURI
         */
        public boolean includeTypeURI() { return false; }
    
        /**
         * Override to return true to include a custom attributes.
         * 
         * @return include custom attribute string
         */
        public boolean hasCustomAttributes () { return false; }
    
        /**
         * Override to return to add a custom attribute String to the 
         * catalog entry tag.
         * 
         * @return custom attribute string
         */
        public String getCustomAttributeString () { return null; }
    
        /**
         * Getter for the location property.
         * 
         * @return location property value.
         */
        public String getLocation() {
            // This is null until set. AeWSDLCatalogBuilder writes location and classpath as
            // attributes, where a null value prints as the text "null".
            return mLocation;
        }

        /**
         * Getter for the classpath property.
         * 
         * @return classpath property value.
         */
        public String getClasspath() {
            return mClasspath;
        }

        /**
         * Setter for the location property.
         * 
         * @param aLocation
         *            location property value.
         */
        public void setLocation(String aLocation) {
            mLocation = aLocation;
        }

        /**
         * Setter for the classpath property.
         * 
         * @param aClasspath
         *            classpath property value.
         */
        public void setClasspath(String aClasspath) {
            mClasspath = aClasspath;
        }

        /**
         * Returns the process group to which this entry belongs.
         * @return the process group
         */
        public String getProcessGroup() {
            return mProcessGroup;
        }

        /**
         * Sets the process group
         * @param aProcessGroup
         */
        public void setProcessGroup(String aProcessGroup) {
            mProcessGroup = aProcessGroup;
        }

        /**
		 * @return Returns the description.
		 */
		public String getDescription() {
			return mDescription;
		}

        /**
		 * @param aDescription The description to set.
		 */
		public void setDescription(String aDescription) {
			mDescription = aDescription;
		}

	    /**
	     * @param aReplaceExisting -
	     * @deprecated Will not be used and is meaningless.
	     */
	    @Deprecated
	    public void setReplaceExisting(boolean aReplaceExisting) {
	    }

    }

    /**
     * An entry in the list of wsdl files.
     */
    public static class WSDLEntry extends CatalogEntry {

        /** Configuration constant for the wsdl schema. */
        public static final String WSDL_NAMESPACE = "http://schemas.xmlsoap.org/wsdl/"; //$NON-NLS-1$

        /**
         * {@inheritDoc}
         * 
         * @return the tagname
         */
        @Override
        public String getTagName() {
            // This value is written directly as the XML element name, so it must be a valid XML
            // name.
            return "wsdlEntry"; //$NON-NLS-1$
        }

        /**
         * {@inheritDoc}
         * 
         * @return WSDL typeURI
         */
        @Override
        public String getTypeURI() {
            // The type URI is fixed for this kind, while includeTypeURI stays false.
            return WSDL_NAMESPACE;
        }

    }

    /**
     * An entry in the list of schema entries.
     */
    public static class SchemaEntry extends CatalogEntry {

        /** Configuration constant for the W3C XMLSchema schema. */
        public static final String W3C_XML_SCHEMA = "http://www.w3.org/2001/XMLSchema"; //$NON-NLS-1$

        /**
         * Returns the tagname.
         * 
         * @return the tagname
         */
        @Override
        public String getTagName() {
            return "schemaEntry"; //$NON-NLS-1$
        }

        /**
         * {@inheritDoc}
         * 
         * @return the typeURI
         */
        @Override
        public String getTypeURI() {
            return W3C_XML_SCHEMA;
        }
    }

    /**
     * An entry in the list of other entries.
     */
    public static class OtherEntry extends CatalogEntry {

        /** The type URI of this entry. */
        private String mTypeURI;

        /**
         * {@inheritDoc}
         * 
         * @return the tagname
         */
        @Override
        public String getTagName() {
            return "otherEntry"; //$NON-NLS-1$
        }

        /**
         * {@inheritDoc}
         * 
         * @return the typeURI
         */
        @Override
        public String getTypeURI() {
            // This is null until setTypeURI is called. OtherEntry is the only kind shown that
            // returns true from includeTypeURI.
            return mTypeURI;
        }
        
        /**
         * Sets the typeURI.
         * @param aTypeURI
         */
        public void setTypeURI(String aTypeURI) {
            mTypeURI = aTypeURI;
        }
        
        /**
         * {@inheritDoc}
         * @return True
         */
        @Override
        public boolean includeTypeURI() { return true; }
        
    }
    
    /**
     * An entry for supporting the function context 
     * for importing and configuring external functions 
     */
    public static class FunctionContextEntry extends CatalogEntry
    {
        /**
         * This is false when the attribute is not given, since it is a primitive boolean.
         */
        private boolean mInheritServerClasspath;
        
        private String mTargetNS;
        
        private String mClassName;
        
        /**
         * Returns the inheritServerClasspath property
         */
        public boolean isInheritServerClasspath() 
        {
            return mInheritServerClasspath;
        }
        
        /**
         * Sets the inheritServerClasspath property
         * @param aInheritServer
         */
        public void setInheritServerClasspath(boolean aInheritServer) 
        {
            mInheritServerClasspath = aInheritServer;
        }
        
        /**
         * Returns the targetNS property
         */
        public String getTargetNS() 
        {
            return mTargetNS;
        }
        
        /**
         * Sets the targetNS property
         * @param aTargetNS
         */
        public void setTargetNS(String aTargetNS) 
        {
            mTargetNS = aTargetNS;
        }
        
        /**
         * Returns the functionConfigurator class 
         */
        public String getClassName() 
        {
            return mClassName;
        }
        
        /**
         * Sets the functionConfigurator class
         * @param aClassName
         */
        public void setClassName(String aClassName) 
        {
            mClassName = aClassName;
        }

        /**
         * Returns the tagname
         * @return functionContext
         */
        @Override
        public String getTagName()
        {
            return "functionContext"; //$NON-NLS-1$
        }
        
        /**
         * Returns null
         */
        @Override
        public String getTypeURI()
        {
            // This kind has no type URI. Its data is carried by getCustomAttributeString instead.
            return null;
        }
        
        /**
         * Returns true to allow customAttributes
         */
        @Override
        public boolean hasCustomAttributes()
        {
            return true;
        }
        
        /**
         * Get the string representing the custom attributes
         */
        @Override
        public String getCustomAttributeString()
        {
            // Example: true, "urn:x" and "a.B" give inheritServerClasspath="true" targetNS="urn:x"
            // class="a.B". Values are inserted as they are, and an unset targetNS or className
            // becomes "null".
            StringBuffer raw = new StringBuffer();
            
            raw.append("inheritServerClasspath=\"");//$NON-NLS-1$
            // The boolean is appended as "true" or "false".
            raw.append(isInheritServerClasspath());
            raw.append("\" targetNS=\"");//$NON-NLS-1$
            raw.append(getTargetNS());
            raw.append("\" class=\"");//$NON-NLS-1$
            raw.append(getClassName());
            raw.append("\"");//$NON-NLS-1$
            
            return raw.toString();
        }
    }
}
