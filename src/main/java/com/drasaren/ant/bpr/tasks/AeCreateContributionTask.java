package com.drasaren.ant.bpr.tasks;

import com.drasaren.ant.AeMessages;

import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * Task to create the sca-contribution.xml file and insert it into a BPR archive.
 */
public class AeCreateContributionTask extends Task {

   /** Name of the contribution file within the bpr and its bpr location. */
   private static final String CONTRIBUTION_FILE = "META-INF/sca-contribution.xml"; //$NON-NLS-1$

   /** The bpr that the catalog file will be inserted into. */
   private String mBprFilename;
   
   /** List of all import entries */
   private List<ImportEntry> mImportEntries;

   /** List of all export entries */
   private List<ExportEntry> mExportEntries;
   
   /**
    * Default constructor.
    */
   public AeCreateContributionTask() {
      // Both lists are created here because Ant calls addImport and addExport while reading nested
      // elements, before execute runs.
      setImportEntries(new ArrayList<ImportEntry>());
      setExportEntries(new ArrayList<ExportEntry>());
   }

   /**
    * Runs the task.
    * 
    * @see org.apache.tools.ant.Task#execute()
    */
   public void execute() {
      try {
         // A missing file attribute fails the build before anything is built or inserted.
         if (getBprFilename() == null)
            throw new BuildException(
                  AeMessages.getString("AeCreateContributionTask.ERROR_0"), //$NON-NLS-1$
                  getLocation());

         // Imports and exports are passed as separate lists, and each keeps the order of its
         // nested elements.
         AeContributionBuilder builder = new AeContributionBuilder(
               getImportEntries(), getExportEntries());

         // This uses the same inserter as the catalog tasks; only the path inside the archive
         // differs.
         AeCatalogInserter inserter = new AeCatalogInserter(
               getBprFilename(), getContributionFileName());
         inserter.insert(builder.build());
      } catch (BuildException be) {
         // A BuildException is rethrown as it is; any other exception is wrapped with this task's
         // location.
         throw be;
      } catch (Exception e) {
         throw new BuildException(e, getLocation());
      }
   }

   /**
    * Gets the fully qualified path within the bpr archive for the contribution file.
    * @return Fully qualified path within the bpr archive for the contribution file.
    */
   protected String getContributionFileName() {
      return CONTRIBUTION_FILE;
   }

   /**
    * Sets the fully qualified path of the BPR archive.
    * @param aBprFilename fully qualified path of the BPR archive.
    */
   public void setFile(String aBprFilename) {
      setBprFilename(aBprFilename);
   }

   /**
    * Adds an import entry definition to the contribution.
    * @param aEntry an import entry definition to the contribution.
    */
   public void addImport(ImportEntry aEntry) {
      // Ant calls this once per nested import element, and duplicates are kept.
      getImportEntries().add(aEntry);
   }

   /**
    * Adds an export entry definition to the contribution.
    * @param aEntry an export entry definition to the contribution.
    */
   public void addExport(ExportEntry aEntry) {
      getExportEntries().add(aEntry);
   }
   
   /**
    * Setter for the bprFilename property.
    * 
    * @param bprFilename
    *            The bprFilename to set.
    */
   protected void setBprFilename(String bprFilename) {
      mBprFilename = bprFilename;
   }

   /**
    * Getter for the bprFilename property.
    * 
    * @return Returns the bprFilename.
    */
   protected String getBprFilename() {
      return mBprFilename;
   }

   /**
    * Setter for the import entries property.
    * 
    * @param aEntries
    *            entries field value.
    */
   protected void setImportEntries(List<ImportEntry> aEntries) {
      mImportEntries = aEntries;
   }

   /**
    * Getter for the import entries property.
    * 
    * @return entries field value.
    */
   protected List<ImportEntry> getImportEntries() {
      return mImportEntries;
   }

   /**
    * Setter for the export entries property.
    * 
    * @param aEntries
    *            entries field value.
    */
   protected void setExportEntries(List<ExportEntry> aEntries) {
      mExportEntries = aEntries;
   }

   /**
    * Getter for the export entries property.
    * 
    * @return entries field value.
    */
   protected List<ExportEntry> getExportEntries() {
      return mExportEntries;
   }

   /**
    * Represents a contributions import definition.
    */
   public static class ImportEntry {
      /** Import namespace */
      private String mNamespace;
      /** Import location */
      private String mLocation;

      /**
       * Gets the namespace associated with this import.
       * @return the namespace associated with this import.
       */
      public String getNamespace() {
         return mNamespace;
      }

      /**
       * Sets the namespace associated with this import.
       * @param aNamespace the namespace associated with this import.
       */
      public void setNamespace(String aNamespace) {
         mNamespace = aNamespace;
      }

      /**
       * Gets the this import's location.
       * @return the this import's location.
       */
      public String getLocation() {
         return mLocation;
      }

      /**
       * Sets the this import's location.
       * @param aLocation the this import's location.
       */
      public void setLocation(String aLocation) {
         mLocation = aLocation;
      }
      
      /**
       * @return the tag name of this definition.
       */
      public String getTagName() {
         return "import"; //$NON-NLS-1$
      }
   }

   /**
    * Represents a contributions export definition.
    */
   public static class ExportEntry {
      /** Export namespace */
      private String mNamespace;

      /**
       * Gets the namespace associated with this export.
       * @return the namespace associated with this export.
       */
      public String getNamespace() {
         // An export carries only a namespace; unlike ImportEntry it has no location.
         return mNamespace;
      }

      /**
       * Sets the namespace associated with this export.
       * @param aNamespace the namespace associated with this export.
       */
      public void setNamespace(String aNamespace) {
         mNamespace = aNamespace;
      }

      /**
       * @return the tag name of this definition.
       */
      public String getTagName() {
         return "export"; //$NON-NLS-1$
      }
   }
}
