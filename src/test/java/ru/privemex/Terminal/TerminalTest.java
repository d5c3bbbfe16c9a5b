/*
 * Drives the real main window through WindowDriver. One test cycles through all four connection
 * types and checks that each shows its own fields and that the others' fields leave the components
 * map. The other test opens the Info and Settings dialogs of the serial terminal, picks an RTS
 * mode and toggles always-on-top. Before each test the saved parameter files are deleted, so no
 * file from an earlier test is read.
 */
package ru.privemex.Terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.Test;

import ru.privemex.TerminalCore.COMTerminalCore;
import ru.privemex.TerminalCore.Constants.Constants;

public class TerminalTest {

	@Before
	public void clear() {
		WindowDriver.clearParams();
	}

	/**
	 * isShowing needs the component to sit in a visible window hierarchy. A name missing from the
	 * map yields null and fails with an exception.
	 */
	private static void assertShown(WindowDriver driver, String... inits) {
		for (String init : inits) {
			JComponent component = driver.get(init);
			assertTrue(init + " is shown", component.isShowing());
		}
	}

	@Test
	public void switchesThroughTheFourTerminalsEachWithItsOwnConnectionFields() {
		WindowDriver driver = new WindowDriver(Constants.CONNTYPES[0]);
		assertTrue(driver.window.getTitle().startsWith("Terminal 1.0"));
		assertShown(driver, "initComboPortName", "initComboBaud", "initComboParity", "initComboDataBits", "initComboStopBits",
				"initComboDTR", "initComboFlowControl", "initUpdateBtnPorts", "initBtnOpenClose", "initTxtLOG");
		// Checks the eighth entry of the baud list.
		assertEquals("115200", driver.<JComboBox<?>>get("initComboBaud").getItemAt(7));

		driver.switchTo(Constants.CONNTYPES[1]);
		assertShown(driver, "initTxtAddress", "initTxtPort", "initBtnOpenClose", "initTxtLOG");
		assertFalse(driver.window.components.containsKey("initComboBaud"));
		// The rebuilt type combo shows the type that was chosen.
		assertEquals(Constants.CONNTYPES[1], driver.<JComboBox<?>>get("initComboTerminalType").getSelectedItem());

		driver.switchTo(Constants.CONNTYPES[2]);
		assertShown(driver, "initTxtAddress", "initTxtPort", "initBtnOpenClose");

		driver.switchTo(Constants.CONNTYPES[3]);
		assertShown(driver, "initComboDevice", "initLblDevice", "initUpdateBtnPorts", "initBtnOpenClose");
		assertFalse(driver.window.components.containsKey("initTxtAddress"));

		driver.switchTo(Constants.CONNTYPES[0]);
		assertShown(driver, "initComboPortName", "initComboBaud");
		// close dispatches WINDOW_CLOSING, so SaveParams runs on the last core.
		driver.close();
	}

	/**
	 * Finds the visible dialog titled Info, or returns null.
	 */
	private static JDialog infoDialog() {
		for (Window window : Window.getWindows()) {
			if (window.isVisible() && window instanceof JDialog && "Info".equals(((JDialog) window).getTitle())) {
				return (JDialog) window;
			}
		}
		return null;
	}

	@Test
	public void helpShowsTheTitleSettingsChooseRtsSwitchingAndTheBoxKeepsTheWindowOnTop() {
		WindowDriver driver = new WindowDriver(Constants.CONNTYPES[0]);
		// invokeLater lets the test thread go on without waiting for the click handler, then poll
		// for the dialog.
		SwingUtilities.invokeLater(() -> driver.<JToggleButton>get("initBtnInfo").doClick(0));
		WindowDriver.waitFor("the information dialog", () -> infoDialog() != null);
		JDialog info = infoDialog();
		assertEquals(driver.window.getTitle(), WindowDriver.find(JLabel.class, info).getText());
		// The dialog's first toggle button is pressed; the next wait expects this to close the
		// dialog.
		WindowDriver.onEdt(() -> WindowDriver.find(JToggleButton.class, info).doClick(0));
		WindowDriver.waitFor("OK closes the information dialog", () -> infoDialog() == null);

		SwingUtilities.invokeLater(() -> driver.<JToggleButton>get("initBtnSettings").doClick(0));
		// The settings dialog is found by its option-pane message text.
		WindowDriver.waitFor("the settings dialog", () -> WindowDriver.messageDialog("RTS switching") != null);
		JDialog settings = WindowDriver.messageDialog("RTS switching");
		WindowDriver.onEdt(() -> {
			WindowDriver.find(JComboBox.class, settings).setSelectedItem(Constants.COM_SWITCH_SEND[2]);
			WindowDriver.find(JButton.class, settings, button -> "OK".equals(button.getText())).doClick(0);
		});
		COMTerminalCore core = (COMTerminalCore) driver.window.core;
		// Polled because the choice reaches the core on the event thread.
		WindowDriver.waitFor("RTS OFF->ON is chosen", () -> core.switchInSend == Constants.comSwitchSend.RTS_OFF_ON);
		assertFalse(driver.<JToggleButton>get("initBtnSettings").isSelected());

		// click runs on the event thread and waits, so the listener has run before the assertion.
		driver.click("initCheckBoxAlwaysOnTop");
		assertTrue(driver.window.isAlwaysOnTop());
		driver.click("initCheckBoxAlwaysOnTop");
		assertFalse(driver.window.isAlwaysOnTop());
		// dispose skips the closing event, so no settings are saved.
		driver.dispose();
	}
}
