/*
 * Loads a build file into a fresh Project whose DefaultLogger writes both output and errors into
 * one in-memory buffer, so tests chain set calls for user properties and then run or fail targets.
 * Each run returns the whole log so far, not only the last target's part.
 */
package com.drasaren.ant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;

/**
 * Runs targets of a build file under src/test/resources through Ant's own Project and
 * ProjectHelper, the way the ant command runs a user's build file.
 */
public class AntBuild {

	private Project mProject = new Project();
	private ByteArrayOutputStream mLog = new ByteArrayOutputStream();

	public AntBuild(String aBuildFile) {
		DefaultLogger logger = new DefaultLogger();
		logger.setOutputPrintStream(new PrintStream(mLog, true));
		logger.setErrorPrintStream(new PrintStream(mLog, true));
		logger.setMessageOutputLevel(Project.MSG_INFO);
		mProject.addBuildListener(logger);
		// init defines Ant's built-in tasks and types, so it must come before the file is parsed.
		mProject.init();
		ProjectHelper.configureProject(mProject, new File("src/test/resources", aBuildFile)); //$NON-NLS-1$
	}

	public Project getProject() {
		return mProject;
	}

	public AntBuild set(String aName, Object aValue) {
		// User properties override property tasks in the build file; a File value becomes its
		// path.
		mProject.setUserProperty(aName, String.valueOf(aValue));
		return this;
	}

	public String run(String aTarget) {
		mProject.executeTarget(aTarget);
		return mLog.toString();
	}

	/** Runs a target that must fail and returns the build's message. */
	public String fail(String aTarget) {
		return assertThrows(BuildException.class, () -> run(aTarget)).getMessage();
	}

	/** Runs a target that must fail with the message of the given key. */
	public void fail(String aTarget, String aKey) {
		String expected = AeMessages.getString(aKey);
		// A key missing from the bundle comes back as !key!, which no build message would match.
		assertNotEquals("!" + aKey + "!", expected); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(expected, fail(aTarget));
	}
}
