/*
 * Checks AeMessages lookups: a key with no message comes back wrapped in exclamation marks, and
 * format fills a message's placeholder from either one value or an array of values.
 */
package com.drasaren.ant;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AeMessagesTest {

	@Test
	public void unknownKeyIsShownBetweenExclamationMarks() {
		assertEquals("!No.Such.Key!", AeMessages.getString("No.Such.Key")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void formatTakesOneValueOrAnArray() {
		assertEquals("The timeout 'ten' is not a whole number of seconds.", //$NON-NLS-1$
				AeMessages.format("AeDeployBPRTask.NON_INTEGER", "ten")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("Could not connect to the deployment web service: refused", //$NON-NLS-1$
				AeMessages.format("AeDeployBPRTask.COULD_NOT_CONNECT_ERROR", new String[] { "refused" })); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
