/*
 * Shows a modal dialog with an optional wrapped prompt, a single-line text field, a red error
 * label and OK/Cancel buttons, and keeps the typed text for the caller. Each edit of the field
 * runs validateInput, which asks the validator for an error message, shows it, and disables OK
 * while there is one. Pressing OK stores the field text in mValue and any other button stores
 * null, so getValue after open tells a confirmed entry from a cancel.
 */
package com.drasaren.ant.bpr.ep;

import com.drasaren.ant.AeMessages;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Simple text entry dialog.
 * 
 */
class AevAntInputDialog extends TrayDialog {

	private String mMessage;
	/**
	 * Starts as empty text so the field is filled and selected once the buttons exist; after the
	 * dialog closes it holds the entered text, or null when a button other than OK closed it.
	 */
	private String mValue = ""; //$NON-NLS-1$
	private IInputValidator mValidator;

	private Button mOkButton;
	private Text mText;
	private Label mErrorMessageText;
	
	public AevAntInputDialog(String aMessage, IInputValidator aValidator) {
		super(Display.getDefault().getActiveShell());
		mMessage = aMessage;
		mValidator = aValidator;
	}
	
	/**
	 * Returns the string typed into this input dialog.
	 * 
	 * @return the input string
	 */
	public String getValue() {
		return mValue;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
	 */
    @Override
	protected Control createDialogArea(Composite aParent) {
		Composite dlgArea = (Composite) super.createDialogArea(aParent);
		if (mMessage != null) {
			Label l = new Label(dlgArea, SWT.WRAP);
			l.setText(mMessage);
			GridData data= new GridData(GridData.GRAB_HORIZONTAL
												| GridData.GRAB_VERTICAL | GridData.HORIZONTAL_ALIGN_FILL
												| GridData.VERTICAL_ALIGN_CENTER);
			// Gives the wrapping prompt label a preferred width of 300 dialog units, so long
			// prompts wrap instead of widening the dialog.
			data.widthHint = convertHorizontalDLUsToPixels(300);
			l.setLayoutData(data);
			l.setFont(aParent.getFont());
		}
		
		mText = new Text(dlgArea, SWT.SINGLE | SWT.BORDER);
		mText.setLayoutData(new GridData(GridData.GRAB_HORIZONTAL | GridData.HORIZONTAL_ALIGN_FILL));
		mText.addModifyListener(new ModifyListener() {
		    public void modifyText(ModifyEvent e) {
		    	validateInput();
		    }
		}); 
		
		mErrorMessageText = new Label(dlgArea, SWT.WRAP);
		mErrorMessageText.setLayoutData(new GridData(GridData.GRAB_HORIZONTAL | GridData.HORIZONTAL_ALIGN_FILL));
		Display display= mErrorMessageText.getDisplay();
		mErrorMessageText.setBackground(display.getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
		mErrorMessageText.setForeground(display.getSystemColor(SWT.COLOR_RED));
		
		applyDialogFont(dlgArea);
		Label sep= new Label(dlgArea, SWT.SEPARATOR | SWT.HORIZONTAL);
		sep.setLayoutData(new GridData(GridData.FILL, GridData.END, true, false, 4, 4));

		return dlgArea;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.window.Window#configureShell(org.eclipse.swt.widgets.Shell)
	 */
    @Override
	protected void configureShell(Shell aShell) {
		super.configureShell(aShell);
		aShell.setText(AeMessages.getString("AevAntInputHandler.ANT_INPUT_TITLE")); //$NON-NLS-1$
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#createButtonsForButtonBar(org.eclipse.swt.widgets.Composite)
	 */
    @Override
	protected void createButtonsForButtonBar(Composite aParent) {
		// OK must be created before the field text is set below, because setting the text fires
		// the modify listener, and setErrorMessage then enables or disables this button.
		mOkButton= createButton(aParent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(aParent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
		mText.setFocus();
		if (mValue != null) {
			mText.setText(mValue);
			mText.selectAll();
		}
	}
	
	protected void validateInput() {
		String errorMessage= null;
		if (mValidator != null) {
			errorMessage = mValidator.isValid(mText.getText());
		}
		setErrorMessage(errorMessage);
	}
	
	public void setErrorMessage(String aErrorMessage) {
		// A null message clears the label and enables OK; any message, even an empty one, disables
		// OK.
		mErrorMessageText.setText(aErrorMessage == null ? "" : aErrorMessage); //$NON-NLS-1$
		mOkButton.setEnabled(aErrorMessage == null);
		mErrorMessageText.getParent().update();
	}	

	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#buttonPressed(int)
	 */
    @Override
	protected void buttonPressed(int aButtonId) {
		if (aButtonId == IDialogConstants.OK_ID) {
			// The text is read before super.buttonPressed, because the OK path closes the dialog
			// and disposes the field.
			mValue = mText.getText();
		} else {
			mValue = null;
		}
		super.buttonPressed(aButtonId);
	}
}
