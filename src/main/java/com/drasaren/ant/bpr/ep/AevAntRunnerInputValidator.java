/*
 * Checks dialog text against an Ant input request by storing the text as the request's input and
 * then asking the request whether that input is valid, returning an error message when it is not.
 */
package com.drasaren.ant.bpr.ep;

import com.drasaren.ant.AeMessages;

import org.apache.tools.ant.input.InputRequest;
import org.eclipse.jface.dialogs.IInputValidator;

/**
 * Ant Runner Input Validator
 * 
 */
class AevAntRunnerInputValidator implements IInputValidator
{
	private InputRequest mRequest;
	
	protected AevAntRunnerInputValidator(InputRequest aRequest) {
		mRequest = aRequest;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.IInputValidator#isValid(java.lang.String)
	 */
	public String isValid(String aNewText) {
		mRequest.setInput(aNewText);
		return mRequest.isInputValid() ? null : AeMessages.getString("AevAntInputHandler.ANT_INPUT_ERROR"); //$NON-NLS-1$
	}
}
