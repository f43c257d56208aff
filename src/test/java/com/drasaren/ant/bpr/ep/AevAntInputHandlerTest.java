/*
 * Drives the real input dialog from inside a build: ask arms a timer on the display, then runs
 * input.xml's ask target, whose input task opens the dialog through AevAntInputHandler. When the
 * timer finds the dialog's shell, it gathers all its controls and hands them to a DialogUser,
 * which types and presses a button. type records in mSeen what the dialog shows, and ask returns
 * the choice property that the input task set.
 */
package com.drasaren.ant.bpr.ep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;

import com.drasaren.ant.AeMessages;
import com.drasaren.ant.AntBuild;

/**
 * Runs an input task with AevAntInputHandler as the project's input handler, on the thread that
 * owns the SWT display, and works the real dialog through SWT.
 */
public class AevAntInputHandlerTest {

	/** What the dialog showed, in the order it was read. */
	private List<Object> mSeen = new ArrayList<>();

	/** Runs the input build; aUser answers the dialog once its shell is open. */
	private String ask(DialogUser aUser) {
		Display display = Display.getDefault();
		// The timer must be armed before run, which does not return until the dialog closes; it
		// fires while the dialog's event loop runs, and it re-arms itself every 100 ms until a
		// visible shell with the input title exists.
		display.timerExec(100, new Runnable() {
			public void run() {
				for (Shell shell : display.getShells()) {
					if (shell.isVisible() && AeMessages.getString("AevAntInputHandler.ANT_INPUT_TITLE").equals(shell.getText())) { //$NON-NLS-1$
						List<Control> controls = new ArrayList<>();
						collect(shell, controls);
						aUser.answer(controls);
						return;
					}
				}
				display.timerExec(100, this);
			}
		});
		AntBuild build = new AntBuild("input.xml"); //$NON-NLS-1$
		build.getProject().setInputHandler(new AevAntInputHandler());
		build.run("ask"); //$NON-NLS-1$
		return build.getProject().getProperty("choice"); //$NON-NLS-1$
	}

	private interface DialogUser {
		void answer(List<Control> aControls);
	}

	private static void collect(Composite aParent, List<Control> aControls) {
		for (Control c : aParent.getChildren()) {
			aControls.add(c);
			if (c instanceof Composite) {
				collect((Composite) c, aControls);
			}
		}
	}

	/**
	 * aIndex counts only controls of aType, in the depth-first order that collect builds; get
	 * throws if there are fewer.
	 */
	private static <T> T find(List<Control> aControls, Class<T> aType, int aIndex) {
		return aControls.stream().filter(aType::isInstance).map(aType::cast).toList().get(aIndex);
	}

	private static Button button(List<Control> aControls, int aId) {
		// Buttons are matched by the dialog id stored as their data; get throws if no button has
		// it.
		return aControls.stream().filter(c -> Integer.valueOf(aId).equals(c.getData()))
				.map(Button.class::cast).findFirst().get();
	}

	/** Types into the text field and records the error label and whether OK is enabled. */
	private void type(List<Control> aControls, String aText) {
		find(aControls, Text.class, 0).setText(aText);
		// labels: the prompt, the error message, the separator
		mSeen.add(find(aControls, Label.class, 1).getText());
		mSeen.add(button(aControls, IDialogConstants.OK_ID).isEnabled());
	}

	@Test
	public void refusedTextShowsTheErrorAndOkGivesAntTheText() {
		String choice = ask(controls -> {
			type(controls, "blue"); //$NON-NLS-1$
			type(controls, "green"); //$NON-NLS-1$
			button(controls, IDialogConstants.OK_ID).notifyListeners(SWT.Selection, new Event());
		});
		// blue shows the error and disables OK; green empties the error label and enables OK.
		assertEquals(List.of(AeMessages.getString("AevAntInputHandler.ANT_INPUT_ERROR"), false, "", true), mSeen); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("green", choice); //$NON-NLS-1$
	}

	@Test
	public void cancelLeavesThePropertyUnset() {
		assertNull(ask(controls -> {
			type(controls, "red"); //$NON-NLS-1$
			button(controls, IDialogConstants.CANCEL_ID).notifyListeners(SWT.Selection, new Event());
		}));
	}
}
