package ru.privemex.Terminal;

import static org.junit.Assert.fail;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.text.JTextComponent;
import javax.swing.text.StyleConstants;

/**
 * Drives the main window as a user would, on the event dispatch thread.
 */
public class WindowDriver {
	/**
	 * The time stamp that begins each log line, HH:mm:ss:SSS:
	 */
	public static final String TIME = "\\d\\d:\\d\\d:\\d\\d:\\d\\d\\d:";
	public final Terminal window;

	public static void clearParams() {
		for (String name : new String[] { "COMparams.ini", "TCPClientParams.ini", "TCPServerParams.ini", "USBHIDParams.ini" }) {
			new File(name).delete();
		}
	}

	/**
	 * Starts the window and picks the terminal type in its combo.
	 */
	public WindowDriver(String terminalType) {
		final Terminal[] started = new Terminal[1];
		onEdt(() -> {
			started[0] = new Terminal();
			started[0].setVisible(true);
		});
		window = started[0];
		switchTo(terminalType);
	}

	public void switchTo(String terminalType) {
		select("initComboTerminalType", terminalType);
		waitFor("the window switches to " + terminalType, () -> window.terminalType.equals(terminalType));
		onEdt(() -> { });
	}

	@SuppressWarnings("unchecked")
	public <T> T get(String init) {
		return (T) window.components.get(init);
	}

	public void click(String init) {
		AbstractButton button = get(init);
		onEdt(() -> button.doClick(0));
	}

	public void select(String init, Object item) {
		JComboBox<?> combo = get(init);
		onEdt(() -> combo.setSelectedItem(item));
	}

	public void setText(String init, String text) {
		JTextComponent field = get(init);
		onEdt(() -> field.setText(text));
	}

	/**
	 * Puts text in the multi-line field with the caret at caret and presses its Send button.
	 */
	public void send(String text, int caret) {
		JTextArea lines = get("initTxtSendMultiple");
		onEdt(() -> {
			lines.setText(text);
			lines.setCaretPosition(caret);
		});
		click("initBtnSendMultiple");
	}

	/**
	 * Closes an open connection through its button and disposes of the window.
	 */
	public void dispose() {
		if (this.<AbstractButton>get("initBtnOpenClose").isSelected()) {
			click("initBtnOpenClose");
		}
		onEdt(() -> window.dispose());
	}

	/**
	 * Starts the timer on the line T and gives the milliseconds until the log shows its third send.
	 */
	public long millisForThreeTimerSends() {
		onEdt(() -> this.<JTextArea>get("initTxtSendMultiple").setText("T"));
		long begin = System.currentTimeMillis();
		click("initBtnTimer");
		waitFor("three sends on the timer", () -> log().split("<<", -1).length > 3);
		long millis = System.currentTimeMillis() - begin;
		click("initBtnTimer");
		return millis;
	}

	/**
	 * Whether a thread of that type still runs, such as a terminal's receiver.
	 */
	public static boolean running(Class<? extends Thread> type) {
		return Thread.getAllStackTraces().keySet().stream().anyMatch(type::isInstance);
	}

	public String log() {
		return this.<JTextPane>get("initTxtLOG").getText();
	}

	public Color logColorAt(String text) {
		JTextPane log = get("initTxtLOG");
		return StyleConstants.getForeground(log.getStyledDocument().getCharacterElement(log().indexOf(text)).getAttributes());
	}

	/**
	 * Closes the window as a user would, without ending the test JVM.
	 */
	public void close() {
		onEdt(() -> {
			window.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
			window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING));
		});
	}

	public static void onEdt(Runnable action) {
		try {
			SwingUtilities.invokeAndWait(action);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting until " + what);
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * The visible message dialog whose message contains text, or null.
	 */
	public static JDialog messageDialog(String text) {
		for (Window w : Window.getWindows()) {
			JOptionPane pane = w.isVisible() && w instanceof JDialog ? find(JOptionPane.class, w) : null;
			if (pane != null && String.valueOf(pane.getMessage()).contains(text)) {
				return (JDialog) w;
			}
		}
		return null;
	}

	public static <T> T find(Class<T> type, Component c) {
		return find(type, c, found -> true);
	}

	/**
	 * The first component of that type below c that matches which, or null.
	 */
	public static <T> T find(Class<T> type, Component c, Predicate<T> which) {
		if (type.isInstance(c) && which.test(type.cast(c))) {
			return type.cast(c);
		}
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				T found = find(type, child, which);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
