/*
 * Each test writes a fresh one-entry archive into a temporary folder, runs a tasks.xml target with
 * the bpr and out properties pointing at it, then reopens the archive with JarFile and a DOM
 * parser to check what the task wrote. The static helpers are shared with DeployWebserviceTest,
 * which uploads the same archive. Failing cases go through AntBuild.fail, which compares the
 * build's message with the bundle text of a key.
 */
package com.drasaren.ant.bpr.tasks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.drasaren.ant.AntBuild;

/**
 * Runs the archive tasks from tasks.xml on a small BPR archive.
 */
public class BprTasksTest {

	/**
	 * The rule gives each test a new folder and deletes it afterwards, so every test starts from
	 * the unchanged archive even though the catalog targets rewrite it.
	 */
	@Rule
	public TemporaryFolder mTemp = new TemporaryFolder();

	private File mBpr;
	private File mOut;

	@Before
	public void setUp() throws Exception {
		mBpr = mTemp.newFile("sample.bpr"); //$NON-NLS-1$
		mOut = mTemp.newFolder("out"); //$NON-NLS-1$
		writeArchive(mBpr);
	}

	/** Writes a small archive with a manifest and one entry. */
	static void writeArchive(File aBpr) throws Exception {
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0"); //$NON-NLS-1$
		// Created-By is read back after the catalog is replaced, to show that the manifest
		// survives.
		manifest.getMainAttributes().putValue("Created-By", "BprTasksTest"); //$NON-NLS-1$ //$NON-NLS-2$
		try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(aBpr), manifest)) {
			// JarOutputStream writes the manifest as its own entry first, so the archive starts
			// with two entries: the manifest and bpel/p.bpel.
			jar.putNextEntry(new JarEntry("bpel/p.bpel")); //$NON-NLS-1$
			jar.write("<process/>".getBytes("UTF-8")); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/** Runs a target of tasks.xml on the sample archive. */
	static AntBuild build(File aBpr, File aOut) {
		return new AntBuild("tasks.xml").set("bpr", aBpr).set("out", aOut); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/** Returns the names of the archive's entries, in archive order. */
	static List<String> entries(File aBpr) throws Exception {
		try (JarFile jar = new JarFile(aBpr)) {
			// The names are copied out while the jar is still open; duplicates stay in the list,
			// and the catalog test counts them.
			return Collections.list(jar.entries()).stream().map(JarEntry::getName).toList();
		}
	}

	/** Parses an entry of the archive and returns its root element. */
	static Element parse(File aBpr, String aEntry) throws Exception {
		// getEntry gives null for a name that is not in the archive, and getInputStream then
		// throws, so a missing entry fails the test here.
		try (JarFile jar = new JarFile(aBpr); InputStream in = jar.getInputStream(jar.getEntry(aEntry))) {
			// The factory is not namespace aware, so getTagName and getAttribute see names as
			// written, prefixes included.
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
		}
	}

	/** Returns the child elements of aRoot. */
	static List<Element> children(Element aRoot) {
		List<Element> list = new ArrayList<>();
		// Only element children are kept, so whitespace text between elements does not shift the
		// indexes the tests use.
		for (Node n = aRoot.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				list.add((Element) n);
			}
		}
		return list;
	}

	@Test
	public void createCatalogWritesAllEntryKindsInOrderAndReplacesAnOlderCatalog() throws Exception {
		String log = build(mBpr, mOut).run("catalog"); //$NON-NLS-1$
		// The 4 in the log is the count of catalog entries written, matching the four children
		// checked below.
		assertTrue(log, log.contains("Adding META-INF/catalog.xml with 4 entries to BPR file '" + mBpr + "'.")); //$NON-NLS-1$ //$NON-NLS-2$

		Element catalog = parse(mBpr, "META-INF/catalog.xml"); //$NON-NLS-1$
		assertEquals("project:/sample", catalog.getAttribute("URI")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("2.1", catalog.getAttribute("version")); //$NON-NLS-1$ //$NON-NLS-2$
		// These values hold & and <, so reading them back intact after parsing shows that the task
		// escaped them; left raw, they would make the catalog fail to parse.
		assertEquals("Tom & Jerry", catalog.getAttribute("description")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("a < b", catalog.getAttribute("processGroup")); //$NON-NLS-1$ //$NON-NLS-2$

		List<Element> kids = children(catalog);
		assertEquals(List.of("wsdlEntry", "schemaEntry", "otherEntry", "functionContext"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				kids.stream().map(Element::getTagName).toList());
		assertEquals("wsdl/Hello.wsdl", kids.get(0).getAttribute("classpath")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("x < y & z", kids.get(1).getAttribute("description")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("http://www.w3.org/1999/XSL/Transform", kids.get(2).getAttribute("typeURI")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("xsl", kids.get(2).getAttribute("processGroup")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("true", kids.get(3).getAttribute("inheritServerClasspath")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("urn:fn", kids.get(3).getAttribute("targetNS")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("a.Functions", kids.get(3).getAttribute("class")); //$NON-NLS-1$ //$NON-NLS-2$

		// catalogAgain writes a one-entry catalog into the same archive. One catalog.xml entry,
		// the kept bpel entry and the kept Created-By show that the old catalog is replaced rather
		// than added beside, and that the rest of the archive survives.
		build(mBpr, mOut).run("catalogAgain"); //$NON-NLS-1$
		List<String> names = entries(mBpr);
		assertEquals(names.toString(), 1, Collections.frequency(names, "META-INF/catalog.xml")); //$NON-NLS-1$
		assertTrue(names.contains("bpel/p.bpel")); //$NON-NLS-1$
		kids = children(parse(mBpr, "META-INF/catalog.xml")); //$NON-NLS-1$
		assertEquals(1, kids.size());
		assertEquals("urn:text", kids.get(0).getAttribute("typeURI")); //$NON-NLS-1$ //$NON-NLS-2$
		try (JarFile jar = new JarFile(mBpr)) {
			assertEquals("BprTasksTest", jar.getManifest().getMainAttributes().getValue("Created-By")); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	@Test
	public void createCatalogWithoutFileFails() {
		build(mBpr, mOut).fail("catalogNoFile", "AeCreateCatalogTask.ERROR_0"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void createWSDLCatalogWritesItsEntries() throws Exception {
		String log = build(mBpr, mOut).run("wsdlCatalog"); //$NON-NLS-1$
		assertTrue(log, log.contains("Adding META-INF/wsdlCatalog.xml with 2 entries")); //$NON-NLS-1$
		List<Element> kids = children(parse(mBpr, "META-INF/wsdlCatalog.xml")); //$NON-NLS-1$
		assertEquals(2, kids.size());
		assertEquals("http://host/Bye?wsdl&v=2", kids.get(1).getAttribute("location")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("wsdl/Bye.wsdl", kids.get(1).getAttribute("classpath")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void createContributionWritesImportsAndExports() throws Exception {
		build(mBpr, mOut).run("contribution"); //$NON-NLS-1$
		List<Element> kids = children(parse(mBpr, "META-INF/sca-contribution.xml")); //$NON-NLS-1$
		assertEquals(2, kids.size());
		assertEquals("export", kids.get(0).getTagName()); //$NON-NLS-1$
		assertEquals("urn:sample", kids.get(0).getAttribute("namespace")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("import", kids.get(1).getTagName()); //$NON-NLS-1$
		assertEquals("http://host/shared?a=1&b=2", kids.get(1).getAttribute("location")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("urn:shared", kids.get(1).getAttribute("namespace")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void deployToFileCopiesTheArchive() throws Exception {
		build(mBpr, mOut).run("deployFile"); //$NON-NLS-1$
		// Equal bytes show that the archive is copied unchanged into out under its own name.
		assertArrayEquals(Files.readAllBytes(mBpr.toPath()), Files.readAllBytes(new File(mOut, "sample.bpr").toPath())); //$NON-NLS-1$
	}

	@Test
	public void deployToFileReportsEachMissingOrWrongSetting() {
		// Each case gets a new AntBuild, so one failure's project and log cannot affect the next;
		// the target names say which setting is missing or wrong, and the keys say which message
		// must result.
		build(mBpr, mOut).fail("deployNoType", "AeDeployBPRTask.ERROR_2"); //$NON-NLS-1$ //$NON-NLS-2$
		build(mBpr, mOut).fail("deployUnknownType", "AeDeployBPRTask.ERROR_4"); //$NON-NLS-1$ //$NON-NLS-2$
		build(mBpr, mOut).fail("deployNoToDir", "AeDeployBPRTask.ERROR_7"); //$NON-NLS-1$ //$NON-NLS-2$
		build(mBpr, mOut).fail("deployToFile", "AeDeployBPRTask.ERROR_8"); //$NON-NLS-1$ //$NON-NLS-2$
		build(mBpr, mOut).fail("deployMissingFile", "AeDeployBPRTask.ERROR_5"); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
