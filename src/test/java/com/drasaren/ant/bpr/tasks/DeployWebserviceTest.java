/*
 * Each test starts DeployService in its own JVM, storing received archives in a temporary folder
 * and requiring the username and password given on its command line, then runs deployBPR targets
 * of tasks.xml against the URL it prints. Varying the archive, password, timeout and URL reaches
 * each outcome: a stored copy, an error summary, a refused login, a bad timeout and a refused
 * connection.
 */
package com.drasaren.ant.bpr.tasks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.drasaren.ant.AeMessages;
import com.drasaren.ant.AntBuild;

/**
 * Runs deployBPR type="webservice" against the stand-in deployment service of stubs/, started as
 * the README starts it.
 */
public class DeployWebserviceTest {

	@Rule
	public TemporaryFolder mTemp = new TemporaryFolder();

	private Process mService;
	private String mUrl;
	private File mBpr;
	private File mReceived;

	@Before
	public void startService() throws Exception {
		mReceived = mTemp.newFolder("received"); //$NON-NLS-1$
		mBpr = new File(mTemp.getRoot(), "sample.bpr"); //$NON-NLS-1$
		// The tests' own JDK runs the .java file directly with its source-file launcher; port 0
		// lets the service pick a free port.
		mService = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), //$NON-NLS-1$ //$NON-NLS-2$
				"stubs/DeployService.java", "0", mReceived.getPath(), "deployer", "secret") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
				.redirectErrorStream(true).start();
		// readLine blocks until the service prints the URL, which it does only after its server
		// has started, so no request arrives early.
		mUrl = new BufferedReader(new InputStreamReader(mService.getInputStream())).readLine();
	}

	@After
	public void stopService() {
		// The service runs until it is stopped, so each test's process is ended here.
		mService.destroy();
	}

	private AntBuild build(String aPassword, String aTimeout) {
		return new AntBuild("tasks.xml").set("bpr", mBpr).set("url", mUrl) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				.set("password", aPassword).set("timeout", aTimeout); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void archiveArrivesAndSummaryIsLogged() throws Exception {
		BprTasksTest.writeArchive(mBpr);
		String log = build("secret", "30").run("deployWebservice"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertTrue(log, log.contains("<deploymentSummary numErrors=\"0\">")); //$NON-NLS-1$
		assertArrayEquals(Files.readAllBytes(mBpr.toPath()), Files.readAllBytes(new File(mReceived, "sample.bpr").toPath())); //$NON-NLS-1$
	}

	@Test
	public void summaryWithErrorsFailsTheBuildOnlyWithFailOnError() throws Exception {
		Files.write(mBpr.toPath(), "not an archive".getBytes("UTF-8")); //$NON-NLS-1$ //$NON-NLS-2$
		// The text is not a zip, so the summary reports one error; deployWebservice fails with the
		// summary's message, while the NoFailOnError target only logs the summary.
		assertEquals("sample.bpr is not a valid archive.", build("secret", "30").fail("deployWebservice")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		String log = build("secret", "30").run("deployWebserviceNoFailOnError"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertTrue(log, log.contains("<deploymentSummary numErrors=\"1\">")); //$NON-NLS-1$
	}

	@Test
	public void failedCallsGiveTheirMessages() throws Exception {
		BprTasksTest.writeArchive(mBpr);
		assertEquals(AeMessages.format("AeDeployBPRTask.FAILED_TO_DEPLOY_TO_WS_ERROR", "(401)Unauthorized"), //$NON-NLS-1$ //$NON-NLS-2$
				build("wrong", "30").fail("deployWebservice")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals(AeMessages.format("AeDeployBPRTask.NON_INTEGER", "ten"), //$NON-NLS-1$ //$NON-NLS-2$
				build("secret", "ten").fail("deployWebservice")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// A port that was just bound and released is very likely unused, so the connection is
		// refused.
		int freePort;
		try (ServerSocket socket = new ServerSocket(0)) {
			freePort = socket.getLocalPort();
		}
		mUrl = "http://127.0.0.1:" + freePort + "/deploy"; //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(AeMessages.format("AeDeployBPRTask.COULD_NOT_CONNECT_ERROR", "Connection refused"), //$NON-NLS-1$ //$NON-NLS-2$
				build("secret", "30").fail("deployWebservice")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
