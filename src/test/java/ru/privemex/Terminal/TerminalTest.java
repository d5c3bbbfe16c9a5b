package ru.privemex.Terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.swing.JComboBox;
import javax.swing.JComponent;

import org.junit.Before;
import org.junit.Test;

import ru.privemex.TerminalCore.Constants.Constants;

public class TerminalTest {

	@Before
	public void clear() {
		WindowDriver.clearParams();
	}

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
		assertEquals("115200", driver.<JComboBox<?>>get("initComboBaud").getItemAt(7));

		driver.switchTo(Constants.CONNTYPES[1]);
		assertShown(driver, "initTxtAddress", "initTxtPort", "initBtnOpenClose", "initTxtLOG");
		assertFalse(driver.window.components.containsKey("initComboBaud"));
		assertEquals(Constants.CONNTYPES[1], driver.<JComboBox<?>>get("initComboTerminalType").getSelectedItem());

		driver.switchTo(Constants.CONNTYPES[2]);
		assertShown(driver, "initTxtAddress", "initTxtPort", "initBtnOpenClose");

		driver.switchTo(Constants.CONNTYPES[3]);
		assertShown(driver, "initComboDevice", "initLblDevice", "initUpdateBtnPorts", "initBtnOpenClose");
		assertFalse(driver.window.components.containsKey("initTxtAddress"));

		driver.switchTo(Constants.CONNTYPES[0]);
		assertShown(driver, "initComboPortName", "initComboBaud");
		driver.close();
	}
}
