package com.drasaren.ant.bpr.tasks;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

/**
 * Adds or replaces one entry in a BPR archive. It writes a full new archive to a temp file, then
 * copies that file over the original.
 */
public class AeCatalogInserter {
	private String mBprFilename;
	private String mFilename;
	
	public AeCatalogInserter(String aBprFilename, String aFilename) {
		mBprFilename = aBprFilename;
		mFilename = aFilename;
	}
	
	public void insert(InputStream aInputStream) throws Exception {
		JarOutputStream jarOS = null;
		File bprFile = new File(mBprFilename);
		File tmpFile = File.createTempFile("bpr", ".tmp");		 //$NON-NLS-1$ //$NON-NLS-2$
        
        try {
			jarOS = createTempJarOutputStream(bprFile, tmpFile);
			
			JarEntry entry = new JarEntry(mFilename);
			storeEntryInJar(entry, aInputStream, jarOS);
			
			// Closed and nulled before the original is touched. This completes the temp archive
			// and keeps the finally block from closing it twice.
			jarOS.close(); jarOS = null;
			 
			if (!bprFile.delete()) {
				throw new Exception("Failed to delete original BPR file.");	 //$NON-NLS-1$
			}
			if (!renameFile(tmpFile, bprFile)) {
				throw new Exception("Failed to rename temporary BPR file.");	 //$NON-NLS-1$
			}
		} catch (Exception aException) {
			throw aException;
		} finally {
			if (jarOS != null) {
				try { jarOS.close(); } catch (Exception e) {}
			}

			// Runs on every path. After a successful rename, the temp file is already gone.
			if (tmpFile != null && tmpFile.exists()) {
				tmpFile.delete();
			}
		}
	}
	
	/*
	 * Opens a jar output stream on the temp file and copies every entry of the
	 * BPR file into it, except the manifest and the entry being inserted.
	 */
	private JarOutputStream createTempJarOutputStream(File bprFile, File tmpFile) throws IOException, FileNotFoundException 	{
		JarOutputStream jarOS = null;
		JarFile jarFile = null;

		// The JarFile reads from a copy of the BPR, and that copy is deleted in finally after the
		// JarFile is closed.
		File bprFileCopy = File.createTempFile("bpr", ".tmp");	 //$NON-NLS-1$ //$NON-NLS-2$
		
		try {
		 	copyFile(bprFile, bprFileCopy);
		 	
			// Read the entries from a copy of the existing BPR file
			jarFile = new JarFile(bprFileCopy);
			Manifest mf = jarFile.getManifest();
			// A manifest passed to the constructor is written as the first entry. skipEntry
			// therefore keeps the manifest out of the copy loop, so it is not written twice.
			if (mf == null) {
				jarOS = new JarOutputStream(new FileOutputStream(tmpFile));
			} else {
				jarOS = new JarOutputStream(new FileOutputStream(tmpFile), mf);
			}

			Enumeration e = jarFile.entries();
			JarEntry entry = null;			
			while (e.hasMoreElements()) {
				entry = (JarEntry) e.nextElement();
				if (skipEntry(entry)) {
					continue;
				}
				// The entry is written anew, so the compressed size of the original is not kept.
				entry.setCompressedSize(-1);
				InputStream is = jarFile.getInputStream(entry);
				storeEntryInJar(entry, is, jarOS);
			}
		} catch (IOException aException) {
			// On failure the output stream is closed here. On success the open stream is returned,
			// and the caller must close it.
			if (jarOS != null) {
				jarOS.close();
			}
			throw aException;
		} finally {
			if (jarFile != null) {
    			try { jarFile.close(); } catch (Exception e) {}
    		}
			if (bprFileCopy.exists()) {
	    		try { bprFileCopy.delete(); } catch (Exception e) {}
			}
		}
		return jarOS;
	}

	/*
	 * Copies the temp file over the BPR file and deletes the temp file.
	 */
	private boolean renameFile(File aTempFile, File aBprFile) throws Exception 	{
		// copyFile returns true or throws, so false here only means the temp file could not be
		// deleted.
		if (copyFile(aTempFile, aBprFile)) {
			return aTempFile.delete();
		}
		return false;
	}
	
	private boolean copyFile(File aSrcFile, File aDestFile) throws FileNotFoundException, IOException{
		InputStream srcStream = null;
		OutputStream destStream = null;
		
		try {
			srcStream = new FileInputStream(aSrcFile);
			destStream = new FileOutputStream(aDestFile);
			
			byte[] buffer = new byte[2048];
			int count;
			while ((count = srcStream.read(buffer)) !=	-1) {
				destStream.write(buffer, 0, count);
			}
			return true;
		} finally {
			close(srcStream);
			close(destStream);
		}
	}

	/*
	 * Indicates if the jar entry must not be copied. The manifest is handled
	 * separatly. And the entry being inserted should not be copied from the
	 * original archive.
	 */
	private boolean skipEntry(JarEntry aEntry) {
		if ("META-INF/MANIFEST.MF".equalsIgnoreCase(aEntry.getName())) { //$NON-NLS-1$
			return true;
		}
		
		// The match ignores case, so an existing entry that differs only in case is replaced as
		// well.
		if (mFilename.equalsIgnoreCase(aEntry.getName())) {
			return true;
		}
		
		return false;
	}

	/*
	 * This method stores the entry in the jar file and closes the input stream.
	 */
	public void storeEntryInJar(JarEntry aEntry, InputStream aInputStream, JarOutputStream aJarOutputStream) throws IOException {
		try {
			aJarOutputStream.putNextEntry(aEntry);
			byte[] buff = new byte[2048];
			int bytes = -1;
			while ((bytes = aInputStream.read(buff)) != -1) {
				aJarOutputStream.write(buff, 0, bytes);
			}
		} catch (IOException e) {
			throw e;
		} finally {
			if (aInputStream != null) {
				try { aInputStream.close(); } catch (Exception e) {}
			}
			aJarOutputStream.closeEntry();
		}
	}

   /**
    * Closes a stream ignoring possible errors.
    */
   private static void close(InputStream aIn) {
      try {
         if (aIn != null) {
            aIn.close();
         }
      } catch (IOException e) {
         // ignore
      }
   }
   
   // close an output stream, ignore exceptions
   private static void close(OutputStream aOut) {
      try {
         if (aOut != null) {
            aOut.close();
         }
      } catch (IOException e) {
         // ignore
      }
   }
}
