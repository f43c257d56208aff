/*
 * Answers an Ant input request through the text dialog, using the request's prompt, and sets the
 * request's input to the entered text on OK, else to null.
 */
package com.drasaren.ant.bpr.ep;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.input.InputHandler;
import org.apache.tools.ant.input.InputRequest;
import org.eclipse.jface.window.Window;

public class AevAntInputHandler implements InputHandler {

	public void handleInput(InputRequest aRequest) throws BuildException {
		AevAntInputDialog inputDlg = new AevAntInputDialog(aRequest.getPrompt(), new AevAntRunnerInputValidator(aRequest));
		if (inputDlg.open() == Window.OK) {
			aRequest.setInput(inputDlg.getValue());
		} else {
			aRequest.setInput(null);
		}
	}

}
