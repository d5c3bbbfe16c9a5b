/*
 * Builds the main window for one of four terminal types: it creates a core for the chosen type,
 * makes new components, and hands each one to the core by reflectively calling the core's public
 * method of the same name. The components are also kept in a map under that name. After the core's
 * run method is called, the window attaches its own listeners and swaps in the new panel. Choosing
 * another type in the combo triggers switchTerminal, which closes an open connection, calls
 * SaveParams on the old core and rebuilds. Closing the window also calls SaveParams.
 */
package ru.privemex.Terminal;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

import ru.privemex.TerminalCore.COMTerminalCore;
import ru.privemex.TerminalCore.InfoDialogCore;
import ru.privemex.TerminalCore.SettingsDialogCore;
import ru.privemex.TerminalCore.TCPIP_clientTerminalCore;
import ru.privemex.TerminalCore.TCPIP_serverTerminalCore;
import ru.privemex.TerminalCore.USBHID_TerminalCore;
import ru.privemex.TerminalCore.Constants.Constants;
import ru.privemex.utils.BuildServices;

/**
 * Главное окно терминала. Для выбранного типа терминала строит компоненты, передает их ядру
 * через его методы init*, запускает ядро и показывает его панель.
 */
public class Terminal extends JFrame {
	/**
	 * Receives the errors logged by call when a reflective core method fails.
	 */
	public static final Logger LOG = Logger.getLogger(Terminal.class);
	/**
	 * Passed to BuildServices for the window title; TerminalTest expects the title to start with
	 * "Terminal 1.0".
	 */
	public static final double version = 1.0;
	/**
	 * Ядро активного терминала: COMTerminalCore, TCPIP_clientTerminalCore, TCPIP_serverTerminalCore
	 * или USBHID_TerminalCore. Общие методы у всех четырех названы одинаково.
	 */
	public JFrame core;
	/**
	 * The CONNTYPES entry of the last build. The type combo's listener compares the selection with
	 * it so that picking the current type is ignored, and WindowDriver polls it to see that a
	 * switch has finished.
	 */
	public String terminalType;
	/**
	 * Компоненты активного терминала по имени метода init*, которым они переданы ядру
	 */
	public Map<String, JComponent> components = new HashMap<String, JComponent>();

	public Terminal() {
		setTitle(new BuildServices().getTitle(this, version));
		// Ends the JVM on close. WindowDriver.close swaps this for DISPOSE_ON_CLOSE so that tests
		// keep running.
		setDefaultCloseOperation(EXIT_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				// JFrame runs window listeners before its default close operation, so the settings
				// are saved before the JVM exits.
				call("SaveParams");
			}
		});
		// The window always starts as the first type, the serial core.
		build(Constants.CONNTYPES[0]);
	}

	/**
	 * Calls the public method of that name of the active core.
	 */
	private Object call(String name, Object... args) {
		// getMethods covers inherited public methods. The match is by name and argument count
		// only, with no type check. If invoke fails, the error is logged and the loop goes on to
		// the next method with the same name and count.
		for (Method method : core.getClass().getMethods()) {
			if (method.getName().equals(name) && method.getParameterCount() == args.length) {
				try {
					// A void method yields null here.
					return method.invoke(core, args);
				} catch (Exception e) {
					// Failures, including an exception thrown inside the core's method, are logged
					// and never rethrown to the caller.
					LOG.error("Calling " + name + " failed: ", e);
				}
			}
		}
		// Reached when no method matches or every matching invoke failed.
		return null;
	}

	/**
	 * Hands the component to the core through its init method and keeps it under that name.
	 */
	private <T extends JComponent> T init(String name, T component) {
		// The component is stored before the core is called, so it is in the map even when the
		// core has no method of this name.
		components.put(name, component);
		call(name, component);
		return component;
	}

	/**
	 * Строит терминал заданного типа из Constants.CONNTYPES с новыми компонентами
	 */
	public void build(String terminalType) {
		// Set before anything is built, so the combo listener added below compares against the new
		// type.
		this.terminalType = terminalType;
		// Any string other than the first three entries builds the USB HID core.
		if (terminalType.equals(Constants.CONNTYPES[0])) {
			core = new COMTerminalCore(false);
		} else if (terminalType.equals(Constants.CONNTYPES[1])) {
			core = new TCPIP_clientTerminalCore();
		} else if (terminalType.equals(Constants.CONNTYPES[2])) {
			core = new TCPIP_serverTerminalCore();
		} else {
			core = new USBHID_TerminalCore(true);
		}
		// Only this build's components remain; TerminalTest checks that initComboBaud is gone
		// after switching to the TCP client.
		components.clear();
		JPanel connection = new JPanel(new FlowLayout(FlowLayout.LEFT));
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
		final JComboBox comboTerminalType = init("initComboTerminalType", new JComboBox());
		connection.add(comboTerminalType);
		// Both TCP cores fall through to the else branch and share the address and port fields.
		// Serial and USB HID both use the name initUpdateBtnPorts.
		if (core instanceof COMTerminalCore) {
			connection.add(init("initComboPortName", new JComboBox()));
			connection.add(init("initUpdateBtnPorts", new JToggleButton()));
			connection.add(init("initComboBaud", new JComboBox()));
			connection.add(init("initComboParity", new JComboBox()));
			connection.add(init("initComboDataBits", new JComboBox()));
			connection.add(init("initComboStopBits", new JComboBox()));
			// This label is only added to the panel; it is never handed to the core.
			connection.add(new JLabel("DTR"));
			connection.add(init("initComboDTR", new JComboBox()));
			connection.add(init("initComboFlowControl", new JComboBox()));
		} else if (core instanceof USBHID_TerminalCore) {
			connection.add(init("initLblDevice", new JLabel("Device:")));
			connection.add(init("initComboDevice", new JComboBox()));
			connection.add(init("initUpdateBtnPorts", new JToggleButton()));
		} else {
			connection.add(init("initTxtAddress", new JTextField(12)));
			connection.add(init("initTxtPort", new JTextField(5)));
		}
		// Eleven toggle buttons, passed to the core and added to the row in this order.
		for (String name : new String[] { "initBtnOpenClose", "initBtnClear", "initBtnSave", "initBtnTimer", "initBtnCycleSend",
				"initBtnAddCr", "initBtnAddLF", "initBtnHex", "initBtnSendFile", "initBtnSettings", "initBtnInfo" }) {
			buttons.add(init(name, new JToggleButton()));
		}
		// The text reads 1000 only until the core receives the field.
		buttons.add(init("initTxtPeriod", new JTextField("1000", 5)));
		final JCheckBox coverAllCheckBox = init("initCheckBoxAlwaysOnTop", new JCheckBox("Поверх всех окон"));
		buttons.add(coverAllCheckBox);

		// The inner log pane reaches the core before the scroll pane that wraps it.
		JScrollPane scrollPaneUP = init("initScrollPaneUP", new JScrollPane(init("initTxtLOG", new JTextPane())));
		JPanel sendLine = new JPanel(new BorderLayout());
		sendLine.add(init("initTxtSend", new JTextField()));
		final JToggleButton btnSend = init("initBtnSend", new JToggleButton("Send"));
		sendLine.add(btnSend, BorderLayout.EAST);
		JPanel sendLines = new JPanel(new BorderLayout());
		// The scroll pane around the multi-line area is not handed to the core.
		sendLines.add(new JScrollPane(init("initTxtSendMultiple", new JTextArea())));
		sendLines.add(init("initBtnSendMultiple", new JToggleButton("Send")), BorderLayout.EAST);
		// The lower split is built and handed over first, as the second child of the upper split.
		JSplitPane splitPaneUP = init("initSplitPaneUP", new JSplitPane(JSplitPane.VERTICAL_SPLIT, scrollPaneUP, init("initSplitPaneDOWN",
				new JSplitPane(JSplitPane.VERTICAL_SPLIT, sendLine, sendLines))));
		// On resize the log side gets 70% of the extra height.
		splitPaneUP.setResizeWeight(0.7);
		JPanel top = new JPanel(new GridLayout(2, 1));
		top.add(connection);
		top.add(buttons);
		JPanel panel1 = init("initPanel", new JPanel(new BorderLayout()));
		panel1.add(top, BorderLayout.NORTH);
		panel1.add(splitPaneUP);
		// pack at the end of build sizes the frame from this 900 by 500 preference.
		panel1.setPreferredSize(new Dimension(900, 500));

		// run comes after every component has been handed over and before the listeners below
		// exist, so no selection change made up to this point can reach switchTerminal.
		call("run");

		comboTerminalType.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				final String name = comboTerminalType.getSelectedItem().toString();
				if (!name.equals(Terminal.this.terminalType)) {
					// Deferred with invokeLater so the rebuild, which replaces this very combo,
					// runs after the current event has finished.
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							switchTerminal(name);
						}
					});
				}
			}
		});
		coverAllCheckBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The state is read from the core rather than from the check box.
				setAlwaysOnTop((Boolean) call("getCoverAllCheckBoxState"));
			}
		});
		btnSend.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// TerminalCore tests show this sends the single-line field's text.
				call("sendCommand", "");
				// The toggle is released so the button behaves like a push button.
				btnSend.setSelected(false);
			}
		});
		((JToggleButton) components.get("initBtnInfo")).addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// A new dialog is made on each press, showing the current window title.
				new InfoDialogCore(getTitle()).run();
			}
		});
		// Only the serial core gets a Settings handler from the window.
		if (core instanceof COMTerminalCore) {
			final JToggleButton btnSettings = (JToggleButton) components.get("initBtnSettings");
			btnSettings.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					new SettingsDialogCore((COMTerminalCore) core).run();
					btnSettings.setSelected(false);
				}
			});
		}
		// Removes the previous build's panel; the old core is no longer referenced by the core
		// field.
		getContentPane().removeAll();
		getContentPane().add(panel1);
		// Reset on every build, whatever state the check box was given.
		setAlwaysOnTop(false);
		pack();
		repaint();
	}

	/**
	 * Closes the open connection through its button, saves the settings and builds the chosen
	 * terminal.
	 */
	public void switchTerminal(String terminalType) {
		// Uses the old map, before build clears it.
		JToggleButton btnOpenClose = (JToggleButton) components.get("initBtnOpenClose");
		if (btnOpenClose.isSelected()) {
			// doClick fires the button's listeners synchronously, so the connection is closed
			// before SaveParams runs.
			btnOpenClose.doClick(0);
		}
		// Saves through the old core before build replaces it; the order close, save, build
		// matters.
		call("SaveParams");
		build(terminalType);
	}

	public static void main(String[] args) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				new Terminal().setVisible(true);
			}
		});
	}
}
