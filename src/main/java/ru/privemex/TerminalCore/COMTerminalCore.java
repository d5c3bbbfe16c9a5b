/*
 * Runs a serial-port terminal inside Swing components that outside code builds and passes in
 * through the init methods, each of which stores the component and usually attaches one of the
 * listeners defined here. run() must follow all init calls: it fills the combos, lists the ports
 * and applies COMparams.ini, which SaveParams writes. Opening the port through the open/close
 * toggle starts a DataReceiver thread, which drains the port's receive queue into the log pane,
 * and a ConnectionScanner thread, which resets the controls once the port is found closed.
 * Outgoing text goes through multiple_send, which picks a line, and then sendCommand, either on a
 * button press or on each tick of request_timer.
 */
package ru.privemex.TerminalCore;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JToggleButton;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.apache.log4j.Logger;

import ru.privemex.TerminalCore.Constants.Constants;
import ru.privemex.hardware.Network.Serial.Driver.Driver;
import ru.privemex.hardware.Network.Serial.Driver.SerialPort;
import ru.privemex.icons.IconLoader;
import ru.privemex.utils.Systems;
import ru.privemex.utils.TimeServices;

/**
 * Although it extends JFrame, setVisible and isVisible are overridden to act on panel1, so showing
 * or hiding this object shows or hides the supplied panel.
 */
public class COMTerminalCore extends JFrame {

	public static final Logger LOG = Logger.getLogger(COMTerminalCore.class);
	/**
	 * Handshake flag shared by changeTerminalAction, which sets it, and fillCombo, which waits for
	 * it and then clears it.
	 */
	public TerminalChanged terminalChanged = new TerminalChanged();
	private Calendar calendar = Calendar.getInstance();
	public Position position = new Position(0, 0);
	/**
	 * Set true only when the user closes the port, so that ConnectionScanner can tell a requested
	 * close from a lost connection and skip the "Connection lost!" dialog.
	 */
	private boolean closeConnection = false;
	private ConnectionScanner connectionScanner;
	private DataReceiver dataReceiver;
	/**
	 * Foreground colours for sent lines (written by sendCommand) and received lines (written by
	 * DataReceiver.displayData).
	 */
	public Color TransmitColor = Color.blue;
	public Color ReceiveColor = Color.red;
	/**
	 * Index of the next line of the multi-line area in cycle mode; timerAction increments it after
	 * each cycle send and multiple_send wraps it to 0 once it reaches the line count.
	 */
	private int ct_string = 0;
	private int ct_allocated_string = -1;
	/**
	 * Send period in milliseconds, kept equal to request_timer's delay; the period listeners raise
	 * anything below 50 to 50.
	 */
	private int period = 1000;
	/**
	 * Set to this in run(); sendFileAction hands it to FileSenderThread, so a file can be sent
	 * only after run() has been called.
	 */
	public COMTerminalCore Me = null;
	JFileChooser filesave = new JFileChooser();
	JFileChooser fileopen = new JFileChooser();
	/**
	 * Chooses how sendCommand drives RTS around each send; saved and restored by name through
	 * COMparams.ini.
	 */
	public Constants.comSwitchSend switchInSend = Constants.comSwitchSend.NONE;

	/**
	 * Plain holder for an x/y pair with no checks on the values.
	 */
	public class Position {
		private int x;
		private int y;

		public Position(int x, int y) {
			this.x = x;
			this.y = y;
		}

		public void setPosition(int x, int y) {
			this.x = x;
			this.y = y;
		}

		public int getX() {
			return x;
		}

		public int getY() {
			return y;
		}
	}

	public JComboBox comboTerminalType;
	// --- init main graphics components
	private JComboBox comboPortName;
	private JTextField txtPeriod;
	private JToggleButton btnUpdatePorts;
	public JComboBox comboBaud;
	private JComboBox comboDataBits;
	private JComboBox comboStopBits;
	private JComboBox comboDTR;
	private JComboBox comboFlowControl;
	private JToggleButton btnClear;
	private JToggleButton btnOpenClose;
	private JToggleButton btnTimer;
	private JToggleButton btnCycleSend;
	private JToggleButton btnAddCr;
	private JToggleButton btnAddLF;
	private JToggleButton btnHEX;
	private JToggleButton btnSendFile;
	private JToggleButton btnSave;
	private JCheckBox coverAllCheckBox;
	private JTextPane txtLOG;
	private JTextField txtSendUP;
	private JTextArea txtSendDown;
	private JPanel panel1;
	private JToggleButton btnSendUP;
	private JToggleButton btnSendDOWN;
	private JComboBox comboParity;
	private JToggleButton btnInfo;
	private JScrollPane scrollPaneUP;
	private JSplitPane splitPaneUP;
	private JSplitPane splitPaneDown;
	private JToggleButton btnSettings;
	/**
	 * Created in the constructor; COMPort is the driver's port object, used by both worker threads
	 * and every listener that reconfigures the port.
	 */
	public Driver COMdriver;
	SerialPort COMPort;

	public JPanel getMainPanel() {
		return panel1;
	}

	/**
	 * Only stores the pane; the listener that keeps the caret at the end is attached later by
	 * run().
	 */
	public void initTxtLOG(JTextPane txt) {
		txtLOG = txt;
	}

	public void initComboTerminalType(JComboBox comboBox) {
		comboTerminalType = comboBox;
		comboTerminalType.addActionListener(changeTerminalAction);
	}

	/**
	 * Like the toggles below, the port combo only gets grabMultipleTextFieldAction, which returns
	 * focus to the multi-line send area; the chosen port is read when the port is opened.
	 */
	public void initComboPortName(JComboBox comboBox) {
		comboPortName = comboBox;
		comboPortName.addActionListener(grabMultipleTextFieldAction);
	}

	public void initTxtPeriod(JTextField textPeriod) {
		txtPeriod = textPeriod;
	}

	public void initUpdateBtnPorts(JToggleButton btnUpdate) {
		btnUpdatePorts = btnUpdate;
		btnUpdatePorts.addActionListener(updatePortsAction);
	}

	public void initComboBaud(JComboBox comboBox) {
		comboBaud = comboBox;
		comboBaud.addActionListener(changeBaudAction);
	}

	public void initComboDataBits(JComboBox comboBox) {
		comboDataBits = comboBox;
		comboDataBits.addActionListener(changeDataBitsAction);
	}

	public void initComboStopBits(JComboBox comboBox) {
		comboStopBits = comboBox;
		comboStopBits.addActionListener(changeStopBitsAction);
	}

	public void initComboDTR(JComboBox comboBox) {
		comboDTR = comboBox;
		comboDTR.addActionListener(changeDTRStateAction);
	}

	public void initComboFlowControl(JComboBox comboBox) {
		comboFlowControl = comboBox;
		comboFlowControl.addActionListener(changeFlowControlAction);
	}

	public void initBtnClear(JToggleButton btnClear) {
		this.btnClear = btnClear;
		this.btnClear.addActionListener(clearAction);
	}

	public void initBtnOpenClose(JToggleButton btnOpenClose) {
		this.btnOpenClose = btnOpenClose;
		this.btnOpenClose.addActionListener(openCloseAction);
	}

	public void initBtnTimer(JToggleButton btnTimer) {
		this.btnTimer = btnTimer;
		this.btnTimer.addActionListener(timerEnableAction);
	}

	/**
	 * The selected state of this toggle is read by timerAction and multiple_send to choose between
	 * cycling through all lines and repeating one line.
	 */
	public void initBtnCycleSend(JToggleButton btnCycleSend) {
		this.btnCycleSend = btnCycleSend;
		this.btnCycleSend.addActionListener(grabMultipleTextFieldAction);
	}

	public void initBtnAddCr(JToggleButton btnAddCr) {
		this.btnAddCr = btnAddCr;
		this.btnAddCr.addActionListener(grabMultipleTextFieldAction);
	}

	public void initBtnAddLF(JToggleButton btnAddLF) {
		this.btnAddLF = btnAddLF;
		this.btnAddLF.addActionListener(grabMultipleTextFieldAction);
	}

	public void initBtnHex(JToggleButton btnHEX) {
		this.btnHEX = btnHEX;
		this.btnHEX.addActionListener(grabMultipleTextFieldAction);
	}

	public void initBtnSendFile(JToggleButton btnSendFile) {
		this.btnSendFile = btnSendFile;
		this.btnSendFile.addActionListener(sendFileAction);
	}

	public void initBtnSave(JToggleButton btnSave) {
		this.btnSave = btnSave;
		this.btnSave.addActionListener(saveAction);
	}

	public void initCheckBoxAlwaysOnTop(JCheckBox chkAlwaysOnTop) {
		coverAllCheckBox = chkAlwaysOnTop;
		coverAllCheckBox.addActionListener(grabMultipleTextFieldAction);
	}

	/**
	 * The single-line field is used only when sendCommand is given an empty string.
	 */
	public void initTxtSend(JTextField txtSend) {
		txtSendUP = txtSend;
	}

	public void initTxtSendMultiple(JTextArea txtSendMultiple) {
		txtSendDown = txtSendMultiple;
	}

	public void initPanel(JPanel panel) {
		panel1 = panel;
	}

	/**
	 * No listener is attached to this button here, unlike initBtnSendMultiple, which wires
	 * sendAction.
	 */
	public void initBtnSend(JToggleButton btnSend) {
		btnSendUP = btnSend;
	}

	public void initBtnSendMultiple(JToggleButton btnSendMultiple) {
		btnSendDOWN = btnSendMultiple;
		btnSendDOWN.addActionListener(sendAction);
	}

	public void initComboParity(JComboBox comboBox) {
		comboParity = comboBox;
		comboParity.addActionListener(changeParityAction);
	}

	public void initBtnInfo(JToggleButton btnInfo) {
		this.btnInfo = btnInfo;
		this.btnInfo.addActionListener(infoAction);
	}

	public void initScrollPaneUP(JScrollPane scrollPaneUP) {
		this.scrollPaneUP = scrollPaneUP;
	}

	public void initSplitPaneUP(JSplitPane splitPaneUP) {
		this.splitPaneUP = splitPaneUP;
	}

	public void initSplitPaneDOWN(JSplitPane splitPaneDOWN) {
		splitPaneDown = splitPaneDOWN;
	}

	public void initBtnSettings(JToggleButton btnSettings) {
		this.btnSettings = btnSettings;
		this.btnSettings.addActionListener(settingsAction);
	}

	public void setVisible(boolean visible) {
		panel1.setVisible(visible);
	}

	public void setVisibleCoverAllCheckBox(boolean isVisible) {
		coverAllCheckBox.setVisible(isVisible);
	}

	public boolean isVisible() {
		return panel1.isVisible();
	}

	public boolean getCoverAllCheckBoxState() {
		return coverAllCheckBox.isSelected();
	}

	/**
	 * Carries the chosen terminal type name and a changed flag from the terminal-type combo's
	 * listener to whoever polls it.
	 */
	public class TerminalChanged {
		private boolean terminalChanged = false;
		private String terminalName = "";

		public TerminalChanged() {
			terminalChanged = false; // set up default flag to false
			terminalName = "";
		}

		public String getTerminalName() {
			return terminalName;
		}

		public void setTerminalName(String name) {
			terminalName = name;
		}

		public boolean isTerminalChanged() {
			return terminalChanged;
		}

		public void setTerminalChanged(boolean terminalChanged) {
			this.terminalChanged = terminalChanged;
		}

	}

	/**
	 * JComboBox.setSelectedItem notifies the combo's action listeners, so this also runs
	 * changeTerminalAction and sets the changed flag.
	 */
	public void setTerminalType(String terminalType) {
		comboTerminalType.setSelectedItem(terminalType);
	}

	/**
	 * Only creates the driver and takes its port; no component exists yet, so the init methods and
	 * then run() must follow before any listener fires.
	 */
	public COMTerminalCore(boolean startLibrary) {
		COMdriver = new Driver(startLibrary);
		COMPort = COMdriver.getSerialPort();
	}

	/**
	 * Keeps the caret at the end of the log after every insert, so the pane scrolls to the newest
	 * text; removals and attribute changes are ignored.
	 */
	public class DataChanged implements DocumentListener {

		public void insertUpdate(DocumentEvent e) {
			try {
				Document document = txtLOG.getDocument();
				txtLOG.setCaretPosition(document.getLength());
			} catch (Exception e1) {
				LOG.error(e1.getMessage());
			}
		}

		public void removeUpdate(DocumentEvent e) {
		}

		public void changedUpdate(DocumentEvent e) {
		}
	}

	/**
	 * Finishes setup after all init* calls; every component used here and in the listeners must
	 * already be set. fillCombo and scanPorts must come before LoadParams, which only selects values
	 * present in the combos.
	 */
	public void run() {
		Me = this;
		txtLOG.setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
		scrollPaneUP.setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
		splitPaneUP.setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
		DocumentListener dataChanged = new DataChanged();
		txtLOG.getDocument().addDocumentListener(dataChanged);
		coverAllCheckBox.setVisible(true);
		// The period listeners are attached here rather than in initTxtPeriod, so the period field
		// has no effect until run() is called.
		txtPeriod.addFocusListener(periodFocusListener);
		txtPeriod.addKeyListener(periodHandler);
		fillCombo();
		scanPorts();
		LoadParams();
		loadIcons();
	}

	/**
	 * Overwrites COMparams.ini in the working directory with one key=value pair per
	 * CRLF-terminated line, in the form LoadParams reads. Empty combos are skipped, each toggle is
	 * written as Selected or UNSelected, and the panel size is stored as two separate keys; a
	 * write failure is logged and leaves whatever the file then holds.
	 */
	public void SaveParams() {
		File saver = new File("COMparams.ini");
		try {
			FileWriter FW = new FileWriter(saver);
			FW.append("Period=" + txtPeriod.getText() + "\r\n");
			if (comboPortName.getItemCount() > 0) {
				FW.append("PortName=" + comboPortName.getSelectedItem().toString() + "\r\n");
			}
			if (comboBaud.getItemCount() > 0) {
				FW.append("Baud=" + comboBaud.getSelectedItem().toString() + "\r\n");
			}
			if (comboParity.getItemCount() > 0) {
				FW.append("Parity=" + comboParity.getSelectedItem().toString() + "\r\n");
			}
			if (comboDataBits.getItemCount() > 0) {
				FW.append("DataBits=" + comboDataBits.getSelectedItem().toString() + "\r\n");
			}
			if (comboStopBits.getItemCount() > 0) {
				FW.append("StopBits=" + comboStopBits.getSelectedItem().toString() + "\r\n");
			}
			if (comboDTR.getItemCount() > 0) {
				FW.append("DTR=" + comboDTR.getSelectedItem().toString() + "\r\n");
			}
			if (comboFlowControl.getItemCount() > 0) {
				FW.append("FlowControl=" + comboFlowControl.getSelectedItem().toString() + "\r\n");
			}
			if (btnAddCr.isSelected()) {
				FW.append("btnAddCr=Selected\r\n");
			}
			if (!btnAddCr.isSelected()) {
				FW.append("btnAddCr=UNSelected\r\n");
			}
			if (btnAddLF.isSelected()) {
				FW.append("btnAddLF=Selected\r\n");
			}
			if (!btnAddLF.isSelected()) {
				FW.append("btnAddLF=UNSelected\r\n");
			}
			if (btnHEX.isSelected()) {
				FW.append("btnHEX=Selected\r\n");
			}
			if (!btnHEX.isSelected()) {
				FW.append("btnHEX=UNSelected\r\n");
			}
			FW.append("switchInSend=" + switchInSend.name() + "\r\n");
			FW.append("Dimension.width=" + panel1.getWidth() + "\r\n");
			FW.append("Dimension.height=" + panel1.getHeight() + "\r\n");
			FW.flush();
			FW.close();
		} catch (IOException e) {
			LOG.error("Error for save params: " + e.getMessage());
		}
	}

	/**
	 * Lets LoadParams apply a saved value only if the combo still offers it, for example a port
	 * that is no longer listed, so the current selection is otherwise kept.
	 */
	private boolean FindInCombo(JComboBox combo, String string) {
		for (int i = 0; i < combo.getItemCount(); i++) {
			if (combo.getItemAt(i).equals(string)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Reads the whole file first and then applies each line whose key matches. A missing file is
	 * logged and the defaults stay; any other exception is logged by the generic catch and stops
	 * the load at that line, so the settings on earlier lines remain applied.
	 */
	private void LoadParams() {
		ArrayList<String> strings = new ArrayList<String>();
		File ReadParams = new File("COMparams.ini");
		try {
			FileReader FR = new FileReader(ReadParams);
			BufferedReader BR = new BufferedReader(FR);
			String line;
			try {

				while ((line = BR.readLine()) != null) {
					strings.add(line);
				}
				BR.close();
				// This line requires at least two lines in the file; with fewer, it throws and no
				// setting is applied. The value is replaced on the next line anyway.
				String[] tmp = strings.get(1).split(";");
				for (int i = 0; i < strings.size(); i++) {
					// A key with nothing after '=' splits to a single element, because split drops
					// trailing empty strings, so reading tmp[1] for a matching key throws and ends
					// the load there.
					tmp = strings.get(i).split("=");
					if (tmp[0].equals("Period")) {
						txtPeriod.setText(tmp[1]);
						// A non-numeric period throws NumberFormatException into the generic
						// catch; a numeric one sets the timer delay directly, without the 50 ms
						// minimum that the period listeners apply.
						period = Integer.parseInt(tmp[1]);
						request_timer.setDelay(period);
					}
					if (tmp[0].equals("PortName") && FindInCombo(comboPortName, tmp[1])) {
						comboPortName.setSelectedItem(tmp[1]);
					}
					if (tmp[0].equals("Baud") && FindInCombo(comboBaud, tmp[1])) {
						comboBaud.setSelectedItem(tmp[1]);
					}
					if (tmp[0].equals("Parity") && FindInCombo(comboParity, tmp[1])) {
						comboParity.setSelectedItem(tmp[1]);
					}
					if (tmp[0].equals("DataBits") && FindInCombo(comboDataBits, tmp[1])) {
						comboDataBits.setSelectedItem(tmp[1]);
					}
					if (tmp[0].equals("StopBits") && FindInCombo(comboStopBits, tmp[1])) {
						comboStopBits.setSelectedItem(tmp[1]);
					}
					if (tmp[0].equals("DTR") && FindInCombo(comboDTR, tmp[1])) {
						comboDTR.setSelectedItem(tmp[1]);
					}
					if (tmp[0].equals("FlowControl") && FindInCombo(comboFlowControl, tmp[1])) {
						comboFlowControl.setSelectedItem(tmp[1]);
					}
					// Only "Selected" changes a toggle; "UNSelected" leaves it in its current
					// state.
					if (tmp[0].equals("btnAddCr") && tmp[1].equals("Selected")) {
						btnAddCr.setSelected(true);
					}
					if (tmp[0].equals("btnAddLF") && tmp[1].equals("Selected")) {
						btnAddLF.setSelected(true);
					}
					if (tmp[0].equals("btnHEX") && tmp[1].equals("Selected")) {
						btnHEX.setSelected(true);
					}
					if (tmp[0].equals("switchInSend")) {
						// An unknown name makes valueOf throw, which the generic catch logs, and
						// the remaining lines are not read.
						switchInSend = Constants.comSwitchSend.valueOf(tmp[1]);
					}
					// Width and height are applied separately, each taking the other from the
					// current size. Because SaveParams writes the width line first, the height
					// step reads back the width just set, so both saved values end up in the
					// preferred size.
					if (tmp[0].equals("Dimension.width")) {
						Dimension size = new Dimension();
						size.width = panel1.getWidth();
						size.height = panel1.getHeight();
						if (!tmp[1].equals("")) {
							size.width = Integer.parseInt(tmp[1]);
							panel1.setPreferredSize(size);
							panel1.setSize(size);
						}
					}
					if (tmp[0].equals("Dimension.height")) {
						Dimension size = new Dimension();
						size.width = panel1.getWidth();
						size.height = panel1.getHeight();
						if (!tmp[1].equals("")) {
							size.height = Integer.parseInt(tmp[1]);
							panel1.setPreferredSize(size);
							panel1.setSize(size);
						}
					}
				}
				// Makes the layout pick up the new preferred size.
				panel1.revalidate();
			} catch (IOException e) {
				LOG.error("Error for read file: " + e.getMessage());
			} catch (Exception e1) {
				LOG.error(e1);
			}
		} catch (FileNotFoundException e) {
			LOG.error("Error for load params: " + e.getMessage());
		}
	}

	/**
	 * Gives each toggle its icon and tooltip through the GUI helper; every button passed in must
	 * already be set, or the call fails.
	 */
	public void loadIcons() {
		IconLoader iconLoader = new IconLoader();
		GUI gui = new GUI();
		ImageIcon imgIco = iconLoader.getImage(iconLoader.icon.BLANK);
		gui.toggleButtonInit(btnClear, imgIco, gui.tooltips.BLANK);
		imgIco = iconLoader.getImage(iconLoader.icon.SERIAL_PORT);
		gui.toggleButtonInit(btnOpenClose, imgIco, gui.tooltips.SERIAL_PORT);
		imgIco = iconLoader.getImage(iconLoader.icon.TIMER);
		gui.toggleButtonInit(btnTimer, imgIco, gui.tooltips.TIMER);
		imgIco = iconLoader.getImage(iconLoader.icon.MULTIPLE);
		gui.toggleButtonInit(btnCycleSend, imgIco, gui.tooltips.MULTIPLE);
		imgIco = iconLoader.getImage(iconLoader.icon.CR);
		gui.toggleButtonInit(btnAddCr, imgIco, gui.tooltips.CR);
		imgIco = iconLoader.getImage(iconLoader.icon.LF);
		gui.toggleButtonInit(btnAddLF, imgIco, gui.tooltips.LF);
		imgIco = iconLoader.getImage(iconLoader.icon.HEX);
		gui.toggleButtonInit(btnHEX, imgIco, gui.tooltips.HEX);
		imgIco = iconLoader.getImage(iconLoader.icon.OPEN_FILE);
		gui.toggleButtonInit(btnSendFile, imgIco, gui.tooltips.OPEN_FILE);
		imgIco = iconLoader.getImage(iconLoader.icon.SAVE_FILE);
		gui.toggleButtonInit(btnSave, imgIco, gui.tooltips.SAVE_FILE);
		imgIco = iconLoader.getImage(iconLoader.icon.FIND_PORTS);
		gui.toggleButtonInit(btnUpdatePorts, imgIco, gui.tooltips.FIND_PORTS);
		imgIco = iconLoader.getImage(iconLoader.icon.HELP);
		gui.toggleButtonInit(btnInfo, imgIco, gui.tooltips.HELP);
		imgIco = iconLoader.getImage(iconLoader.icon.SETTINGS);
		gui.toggleButtonInit(btnSettings, imgIco, gui.tooltips.SETTINGS);
	}

	/**
	 * Appends the constant lists without clearing the combos first, so a second call would
	 * duplicate every entry.
	 */
	public void fillCombo() {
		for (int i = 0; i < Constants.PORTBAUDRATE.length; i++)
			comboBaud.addItem(Constants.PORTBAUDRATE[i]);
		for (int i = 0; i < Constants.PORTPARITY.length; i++)
			comboParity.addItem(Constants.PORTPARITY[i]);
		for (int i = 0; i < Constants.PORTDATABITS.length; i++)
			comboDataBits.addItem(Constants.PORTDATABITS[i]);
		for (int i = 0; i < Constants.PORTSTOPBITS.length; i++)
			comboStopBits.addItem(Constants.PORTSTOPBITS[i]);
		for (int i = 0; i < Constants.PORTDTR.length; i++)
			comboDTR.addItem(Constants.PORTDTR[i]);
		for (int i = 0; i < Constants.PORTFLOWCONTROL.length; i++)
			comboFlowControl.addItem(Constants.PORTFLOWCONTROL[i]);
		for (int i = 0; i < Constants.CONNTYPES.length; i++) {
			comboTerminalType.addItem(Constants.CONNTYPES[i]);
		}
		comboTerminalType.setSelectedItem(Constants.CONNTYPES[0]);
		// The listener on the terminal-type combo sets the flag synchronously during
		// addItem/setSelectedItem, so this loop normally finds it set at once; without that
		// listener it would never end.
		while (!terminalChanged.isTerminalChanged()) {
			// wait until the terminal type is changed
			TimeServices.wait(25);
		}
		terminalChanged.setTerminalChanged(false); // reset flag to default
													// value
	}

	/**
	 * Enter in the period field applies the value to the send timer. The minimum is 50 ms, so "20"
	 * becomes 50 and the field is rewritten, as is an empty field. A non-numeric field shows the
	 * error dialog and leaves the timer delay unchanged.
	 */
	KeyAdapter periodHandler = new KeyAdapter() {
		public void keyReleased(KeyEvent e) {
			if (e.getKeyCode() == KeyEvent.VK_ENTER) {
				// An empty field is first rewritten to "50" so that the parse below succeeds
				// instead of raising the error dialog.
				if (txtPeriod.getText().equals("")) {
					period = 50;
					txtPeriod.setText("50");
				}
				try {
					period = Integer.parseInt(txtPeriod.getText());
					if (period < 50) {
						period = 50;
						txtPeriod.setText("50");
					}
					request_timer.setDelay(period);
				} catch (NumberFormatException nmbrFrmExc) {
					JOptionPane.showMessageDialog(panel1, "Period not a number format!", "Error", JOptionPane.ERROR_MESSAGE);
					LOG.error("Number format exception of period handler", nmbrFrmExc);
				}
			}
		}
	};

	/**
	 * Applies the same rules as the Enter handler when the field loses focus: empty or below 50
	 * becomes 50, and a non-numeric value shows the error and leaves the delay unchanged.
	 */
	FocusListener periodFocusListener = new FocusListener() {
		public void focusGained(FocusEvent e) {
		}

		public void focusLost(FocusEvent e) {
			if (txtPeriod.getText().equals("")) {
				period = 50;
				txtPeriod.setText("50");
			}
			try {
				period = Integer.parseInt(txtPeriod.getText());
				if (period < 50) {
					period = 50;
					txtPeriod.setText("50");
				}
				request_timer.setDelay(period);
			} catch (NumberFormatException nmbrFrmExc) {
				JOptionPane.showMessageDialog(panel1, "Period not a number format!", "Error", JOptionPane.ERROR_MESSAGE);
				LOG.error("Number format exception of period handler", nmbrFrmExc);
			}
		}
	};

	/**
	 * Keeps only the low 8 bits of each char and writes it as two uppercase hex digits followed by
	 * a space; for example 'A' and a line feed give "41 0A ", so the result is always three times
	 * the input length.
	 */
	private final String toHexString(char[] res) {
		StringBuffer buf = new StringBuffer(res.length << 1);
		for (int ii = 0; ii < res.length; ii++) {
			String digit = Integer.toHexString(0xFF & res[ii]);
			if (digit.length() == 1) {
				digit = '0' + digit;
			}
			buf.append(digit);
			buf.append(" ");
		}
		return buf.toString().toUpperCase();
	}

	/**
	 * Started from its own constructor by OpenPortHardware after a successful open. It polls the
	 * port's receive queue every 10 ms and shows each batch in the log under a time header, until
	 * stopThread clears working.
	 */
	public class DataReceiver extends Thread {
		public boolean working = false;
		String data = "";
		String str_out = "";
		/**
		 * Time of the last header written; a batch arriving in the same millisecond as the
		 * previous one is appended to that line without a new header.
		 */
		private String old_millisecond = new SimpleDateFormat("S").format(Calendar.getInstance().getTime());
		private String old_second = new SimpleDateFormat("ss").format(Calendar.getInstance().getTime());
		private String old_minutes = new SimpleDateFormat("mm").format(Calendar.getInstance().getTime());
		private String old_hours = new SimpleDateFormat("hh").format(Calendar.getInstance().getTime());

		public DataReceiver() {
			working = true;
			this.start();
		}

		public void run() {
			while (working) {
				// Holds the queue's monitor while draining it, so the port side is expected to add
				// to the queue under the same lock.
				synchronized (COMTerminalCore.this.COMPort.SerialReceivedQueue) {
					while (COMTerminalCore.this.COMPort.SerialReceivedQueue.hasNext()) {
						data = data + COMTerminalCore.this.COMPort.SerialReceivedQueue.get();
					}
				}
				if (!data.equals("")) {
					LOG.debug("RECEIVED_DATA: " + data);
					LOG.debug("RECEIVED_DATA (HEX BYTES): " + toHexString(data.toCharArray()));
				}
				if (!data.equals("")) {
					// In hex mode each received char is shown as a "XX " group; otherwise each
					// char is cut to one byte and decoded as cp1251, so the queue's chars are
					// treated as raw byte values.
					if (COMTerminalCore.this.btnHEX.isSelected()) {
						char[] tmp_char = new char[data.length()];
						data.getChars(0, data.length(), tmp_char, 0);
						data = toHexString(tmp_char);
					} else {
						char[] tmp_dat = data.toCharArray();
						byte[] tmp_bytes = new byte[tmp_dat.length];
						for (int i = 0; i < tmp_dat.length; i++) {
							tmp_bytes[i] = (byte) tmp_dat[i];
						}
						try {
							data = new String(tmp_bytes, "cp1251");
						} catch (UnsupportedEncodingException e) {
							LOG.error("Error: ", e);
						}
					}
					String time_millisecond = new SimpleDateFormat("S").format(Calendar.getInstance().getTime());
					String time_seconds = new SimpleDateFormat("ss").format(Calendar.getInstance().getTime());
					String time_minutes = new SimpleDateFormat("mm").format(Calendar.getInstance().getTime());
					String time_hours = new SimpleDateFormat("HH").format(Calendar.getInstance().getTime());
					// The "S" pattern gives one to three digits, so the value is left-padded to
					// three; for example 7 becomes "007" and 45 becomes "045".
					if (time_millisecond.length() == 2) {
						time_millisecond = "0" + time_millisecond;
					}
					if (time_millisecond.length() == 1) {
						time_millisecond = "00" + time_millisecond;
					}
					if (old_millisecond.equals(time_millisecond) && old_second.equals(time_seconds) && old_minutes.equals(time_minutes)
							&& old_hours.equals(time_hours)) {
						// Line feeds inside received data become spaces, so one batch stays on its
						// header line.
						if (data.contains("\n")) {
							data = data.replace("\n", " ");
						}
						str_out = data;
						displayData();
						data = "";
					} else {
						if (data.contains("\n")) {
							data = data.replace("\n", " ");
						}
						// A new header starts on a new line unless the log is still empty; a batch
						// "OK" received at 14:05:09.007 shows as "14:05:09:007:>>OK".
						if (txtLOG.getText().length() > 0) {
							str_out = "\n" + time_hours + ":" + time_minutes + ":" + time_seconds + ":" + time_millisecond + ":>>" + data;
						} else {
							str_out = time_hours + ":" + time_minutes + ":" + time_seconds + ":" + time_millisecond + ":>>" + data;
						}
						displayData();
						str_out = "";
						data = "";
						old_millisecond = time_millisecond;
						old_second = time_seconds;
						old_minutes = time_minutes;
						old_hours = time_hours;
					}
					// Keeps only the last 30000 characters of the log by removing the oldest text.
					if (txtLOG.getDocument().getLength() > 30000) {
						try {
							txtLOG.getDocument().remove(0, txtLOG.getDocument().getLength() - 30000);
						} catch (BadLocationException e) {
							LOG.error("Bad Location exception: ", e);
						}
					}
				}
				TimeServices.wait(10);
			}
		}

		/**
		 * Appends str_out to the end of the log in ReceiveColor; the end-of-line property is set
		 * to "\n" on every call.
		 */
		private void displayData() {
			StyledDocument doc = txtLOG.getStyledDocument();
			SimpleAttributeSet attr = new SimpleAttributeSet();
			StyleConstants.setForeground(attr, ReceiveColor);
			doc.putProperty(DefaultEditorKit.EndOfLineStringProperty, "\n");
			try {
				Document simpleDoc = txtLOG.getDocument();
				simpleDoc.insertString(doc.getLength(), str_out, attr);
			} catch (BadLocationException e) {
				LOG.error("ERROR: " + e.getMessage());
			}
		}

		/**
		 * Only clears the flag; the loop finishes its current pass and its 10 ms wait before the
		 * thread ends.
		 */
		public void stopThread() {
			working = false;
		}
	}

	/**
	 * Started after a successful open. Every 100 ms it checks isOpened; once the port is closed it
	 * runs both close routines, stops itself, and shows "Connection lost!" unless closeConnection
	 * says the user asked for the close.
	 */
	private class ConnectionScanner extends Thread {
		private boolean working = false;

		public ConnectionScanner() {
			working = true;
			this.start();
		}

		public void run() {
			while (working) {
				if (!COMTerminalCore.this.COMPort.isOpened()) {
					ClosePortHardware();
					ClosePortGUI();
					working = false;
					LOG.debug("Connection closed...");
					if (!closeConnection) {
						JOptionPane.showMessageDialog(panel1, "Connection lost!", "Error", JOptionPane.ERROR_MESSAGE);
					}
				}
				TimeServices.wait(100);
			}
		}
	}

	/**
	 * Enables the send, timer, cycle and file controls and locks port selection and rescanning
	 * while a port is open; ClosePortGUI reverses each of these changes.
	 */
	private void OpenPortGUI() {
		btnOpenClose.setSelected(true);
		btnSendDOWN.setEnabled(true);
		btnTimer.setEnabled(true);
		btnCycleSend.setEnabled(true);
		comboPortName.setEnabled(false);
		btnUpdatePorts.setEnabled(false);
		btnSendFile.setEnabled(true);
	}

	/**
	 * Opens the selected port with the baud, data bits and stop bits parsed from their combos.
	 * Only the parity texts "None" and "Even" lead to an openPort call. DTR and flow control are
	 * not passed here; their listeners apply them only while a port is open.
	 */
	private void OpenPortHardware() {
		if (comboPortName.getItemCount() > 0) {
			Object port = comboPortName.getSelectedItem();
			if (comboParity.getSelectedItem().toString().equals("None")) {
				if (!COMPort.openPort(port.toString(), Integer.parseInt(comboBaud.getSelectedItem().toString()), Integer.parseInt(comboDataBits.getSelectedItem().toString()),
						Integer.parseInt(comboStopBits.getSelectedItem().toString()), SerialPort.PARITY_NONE)) {
					// On failure the port list is refreshed and the controls that openCloseAction
					// had already switched to the open state are reset.
					JOptionPane.showMessageDialog(panel1, "Opening COM Port failed!", "Error", JOptionPane.ERROR_MESSAGE);
					scanPorts();
					ClosePortGUI();
				} else {
					// The receiver and scanner threads are started only after a successful open.
					dataReceiver = new DataReceiver();
					connectionScanner = new ConnectionScanner();
				}
			}
			if (comboParity.getSelectedItem().toString().equals("Even")) {
				if (!COMPort.openPort(port.toString(), Integer.parseInt(comboBaud.getSelectedItem().toString()), Integer.parseInt(comboDataBits.getSelectedItem().toString()),
						Integer.parseInt(comboStopBits.getSelectedItem().toString()), SerialPort.PARITY_EVEN)) {
					JOptionPane.showMessageDialog(panel1, "Opening COM Port failed!", "Error", JOptionPane.ERROR_MESSAGE);
					scanPorts();
					ClosePortGUI();
				} else {
					dataReceiver = new DataReceiver();
					connectionScanner = new ConnectionScanner();
				}
			}
		}

	}

	/**
	 * Also stops the send timer so nothing more is sent to a closed port, and the receiver, so that
	 * the next open starts the only one.
	 */
	private void ClosePortHardware() {
		if (COMPort.isOpened()) {
			COMPort.closePort(COMPort.getPortName());
		}
		// Only the receiver is stopped here; the ConnectionScanner ends by itself once it sees the
		// port closed.
		if (dataReceiver != null) {
			dataReceiver.stopThread();
		}
		if (request_timer.isRunning()) {
			request_timer.stop();
		}
	}

	/**
	 * Sends stri, or the single-line field when stri is empty, and logs it. CR and LF are appended
	 * as their toggles say, check_command turns the text into the bytes actually sent (out_send),
	 * and out keeps the displayed form, which becomes hex groups in hex mode. The line is written
	 * to the log and sent only while the open toggle is selected. Nothing happens if the text is
	 * empty. The result is true whenever no exception occurs.
	 */
	public boolean sendCommand(String stri) throws IOException, BadLocationException, Exception {
		int len = 0;
		if (stri.equals("")) {
			len = txtSendUP.getText().length();
		} else {
			len = stri.length();
		}
		if (len > 0) {
			String time_millisecond = new SimpleDateFormat("S").format(Calendar.getInstance().getTime());
			String time_seconds = new SimpleDateFormat("ss").format(Calendar.getInstance().getTime());
			String time_minutes = new SimpleDateFormat("mm").format(Calendar.getInstance().getTime());
			String time_hours = new SimpleDateFormat("HH").format(Calendar.getInstance().getTime());
			if (time_millisecond.length() == 2) {
				time_millisecond = "0" + time_millisecond;
			}
			if (time_millisecond.length() == 1) {
				time_millisecond = "00" + time_millisecond;
			}
			// The log text is taken before anything is added, to decide whether the sent line
			// needs a preceding line break.
			String temp = txtLOG.getText();
			String out = "";
			if (stri.equals("")) {
				out = txtSendUP.getText();
			} else {
				out = stri;
			}
			if (btnAddCr.isSelected()) {
				out += (char) 0x0D;
			}
			if (btnAddLF.isSelected()) {
				out += (char) 0x0A;
			}
			String portname = comboPortName.getSelectedItem().toString();
			char[] log_out = new char[out.length()];
			out.getChars(0, out.length(), log_out, 0);
			LOG.info("[" + portname + "] sending (ASCII): " + out + "\nsending (HEX bytes): " + toHexString(log_out));
			String out_send = check_command(out);
			if (btnHEX.isSelected()) {
				char[] tmp_char = new char[out_send.length()];
				out_send.getChars(0, out_send.length(), tmp_char, 0);
				out = toHexString(tmp_char);
			}

			// Both branches insert the same "\n", so any non-empty log gets a line break before
			// the sent line.
			if (temp.length() > 0) { // if text size more than 0 symbols
				String tmp_sub = temp.substring(temp.length() - 1, temp.length());
				if (tmp_sub.equals("D") || tmp_sub.equals("A") || tmp_sub.equals("") || tmp_sub.equals("\n")) {
					StyledDocument doc = txtLOG.getStyledDocument();
					doc.putProperty(DefaultEditorKit.EndOfLineStringProperty, "\n");
					txtLOG.getDocument().insertString(doc.getLength(), "\n", null);
				} else {
					StyledDocument doc = txtLOG.getStyledDocument();
					doc.putProperty(DefaultEditorKit.EndOfLineStringProperty, "\n");
					txtLOG.getDocument().insertString(doc.getLength(), "\n", null);
				}
			}
			// These are the bytes of the displayed text, not of out_send; hex mode checks them
			// below.
			byte[] tmp_bytes = out.getBytes();
			String str = time_hours + ":" + time_minutes + ":" + time_seconds + ":" + time_millisecond + ":<<" + out;
			// The appended CR and LF are cut from the displayed text: one character for either,
			// two for both, so "AT" sent with CR and LF is logged as "AT".
			if (btnAddCr.isSelected()) { // if button cr selected
				str = time_hours + ":" + time_minutes + ":" + time_seconds + ":" + time_millisecond + ":<<" + out.substring(0, out.length() - 1);
			}
			if (btnAddLF.isSelected()) { // if button lf selected
				str = time_hours + ":" + time_minutes + ":" + time_seconds + ":" + time_millisecond + ":<<" + out.substring(0, out.length() - 1);
			}
			if (btnAddCr.isSelected() && btnAddLF.isSelected()) {
				str = time_hours + ":" + time_minutes + ":" + time_seconds + ":" + time_millisecond + ":<<" + out.substring(0, out.length() - 2);
			}
			// In hex mode the line built above is replaced. Each byte is a "XX " group, so length
			// - 3 is the first digit of the last group; unless that digit is '0' or 'D', a line
			// feed (Windows) or carriage return (Linux) is added after the hex text.
			if (btnHEX.isSelected()) { // if button HEX is selected
				if (!(tmp_bytes[tmp_bytes.length - 3] == 0x30 || tmp_bytes[tmp_bytes.length - 3] == 0x44)) {
					if (Systems.isWindows()) {
						str = time_hours + ":" + time_minutes + ":" + time_seconds + ":" + time_millisecond + ":<<" + out + '\n';
					}
					if (Systems.isLinux()) {
						str = time_hours + ":" + time_minutes + ":" + time_seconds + ":" + time_millisecond + ":<<" + out + '\r';
					}
				} else {
					str = time_hours + ":" + time_minutes + ":" + time_seconds + ":" + time_millisecond + ":<<" + out;
				}
			}
			StyledDocument doc = txtLOG.getStyledDocument();
			SimpleAttributeSet attr = new SimpleAttributeSet();
			StyleConstants.setForeground(attr, TransmitColor);
			// Trims the log to its last 30000 characters before the sent line is added.
			if (txtLOG.getDocument().getLength() > 30000) {
				txtLOG.getDocument().remove(0, txtLOG.getDocument().getLength() - 30000);
			}
			if (btnOpenClose.isSelected()) {
				txtLOG.getDocument().insertString(doc.getLength(), str, attr);
			}
			if (btnOpenClose.isSelected()) {
				long sendTime;
				LOG.debug("RTS state [" + portname + "]: " + COMPort.isRTS());
				LOG.debug("DTR state [" + portname + "]: " + COMPort.isDTR());
				switch (switchInSend) {
				case NONE: {
					COMPort.send(out_send);
					break;
				}
				case RTS_ON_OFF: {
					COMPort.setRTS(true);
					COMPort.send(out_send);
					// Waits for an estimate of the transmit time in milliseconds, computed with
					// integer division, before dropping RTS. At 9600 baud with 10 characters,
					// 1000000 / 9600 = 104, so the result is 2 + 1040 / 100 + 1040 / 1000 = 2 + 10
					// + 1 = 13 ms.
					sendTime = 2 + (1000000 / COMPort.getBaudRate()) * out_send.length() / 100 + (1000000 / COMPort.getBaudRate()) * out_send.length() / 1000;
					TimeServices.wait((int) sendTime);
					COMPort.setRTS(false);
					break;
				}
				// Same timing as RTS_ON_OFF with opposite levels: RTS is held low during the send
				// and raised afterwards.
				case RTS_OFF_ON: {
					COMPort.setRTS(false);
					COMPort.send(out_send);
					long sendTime2 = 2 + (1000000 / COMPort.getBaudRate()) * out_send.length() / 100 + (1000000 / COMPort.getBaudRate()) * out_send.length() / 1000;
					TimeServices.wait((int) sendTime2);
					COMPort.setRTS(true);
					break;
				}
				default:
					break;
				}
				LOG.debug("RTS state [" + portname + "]: " + COMPort.isRTS());
				LOG.debug("DTR state [" + portname + "]: " + COMPort.isDTR());
			}
		}
		return true;
	}

	/**
	 * Returns the line to send from the multi-line area. With a selection, each call returns the
	 * next selected line and wraps around. Without a selection, cycle mode with the timer running
	 * returns line ct_string; otherwise it returns the line under the caret. An empty area yields
	 * "", which makes sendCommand fall back to the single-line field.
	 */
	private String multiple_send() {
		int pos = txtSendDown.getCaretPosition();
		String[] s = txtSendDown.getText().split("\n");
		if (s == null) {
			return "";
		}
		int sum_sym = 0;
		int current_line = 0;
		for (int i = 0; i < s.length; i++) {
			sum_sym += (s[i].length() + 1);
			if (sum_sym > pos) {
				current_line = i;
				break;
			}
		}
		if (ct_string >= s.length) {
			ct_string = 0;
		}
		if (btnCycleSend.getModel().isSelected() && request_timer.isRunning()) {
			if (txtSendDown.getSelectedText() != null) {
				String tmp = txtSendDown.getSelectedText();
				String[] tmp_buff = tmp.split("\n");
				// For a three-line selection the index goes -1, 0, 1, 2 and then wraps back to 0.
				if (ct_allocated_string >= (tmp_buff.length - 1)) {
					ct_allocated_string = -1;
				}
				ct_allocated_string++;
				return tmp_buff[ct_allocated_string];
			} else {
				ct_allocated_string = -1;
				return s[ct_string];
			}
		} else {
			if (txtSendDown.getSelectedText() != null) {
				String tmp = txtSendDown.getSelectedText();
				String[] tmp_buff = tmp.split("\n");
				if (ct_allocated_string >= (tmp_buff.length - 1)) {
					ct_allocated_string = -1;
				}
				ct_allocated_string++;
				return tmp_buff[ct_allocated_string];
			} else {
				ct_allocated_string = -1;
				return s[current_line];
			}
		}
	}

	/**
	 * Encodes the text as cp1251 and replaces each two-backslash sequence followed by two hex
	 * digits (either case) with the char of that code; for example "A\\\\41" gives "AA" and
	 * "\\\\0D" gives the char 0x0D. If either digit is not hex, all four characters are kept. An
	 * escape is recognised only when all four bytes lie within the input.
	 */
	private String check_command(String input) throws UnsupportedEncodingException {
		byte[] input_bytes = input.getBytes("cp1251");
		byte[] digits = new byte[2];
		boolean high_is_hex = false;
		boolean low_is_hex = false;
		String new_str = "";
		for (int i = 0; i < input_bytes.length; i++) {
			if (i < input_bytes.length - 3 && input_bytes[i] == 0x5C) { // 0x5C = '\\';
				if (input_bytes[i + 1] == 0x5C) {
					digits[0] = input_bytes[i + 2];
					digits[1] = input_bytes[i + 3];
					// convert hex digits to their values
					if (digits[0] > 0x2F && digits[0] < 0x3A) {
						digits[0] -= 0x30;
						high_is_hex = true;
					}
					if (digits[0] > 0x40 && digits[0] < 0x47) {
						digits[0] -= 0x37;
						high_is_hex = true;
					}
					if (digits[0] > 0x60 && digits[0] < 0x67) {
						digits[0] -= 0x57;
						high_is_hex = true;
					}
					if (digits[1] > 0x2F && digits[1] < 0x3A) {
						digits[1] -= 0x30;
						low_is_hex = true;
					}
					if (digits[1] > 0x40 && digits[1] < 0x47) {
						digits[1] -= 0x37;
						low_is_hex = true;
					}
					if (digits[1] > 0x60 && digits[1] < 0x67) {
						digits[1] -= 0x57;
						low_is_hex = true;
					}
					if (high_is_hex && low_is_hex) {
						int code = (digits[0] << 4) + digits[1];
						new_str += (char) code;
					} else {
						new_str += '\\';
						new_str += '\\';
						new_str += (char) input_bytes[i + 2];
						new_str += (char) input_bytes[i + 3];
					}
					high_is_hex = false;
					low_is_hex = false;
					// Together with the loop's increment, this skips past the four bytes of the
					// escape.
					i += 3;
				} else {
					// A single backslash is plain text.
					new_str += '\\';
				}
			} else {
				new_str += (char) input_bytes[i];
			}
		}
		return new_str;
	}

	/**
	 * Runs on every tick of request_timer and sends the line chosen by multiple_send. Only in
	 * cycle mode does it advance ct_string afterwards, even when the send threw.
	 */
	ActionListener timerAction = new ActionListener() {
		public void actionPerformed(ActionEvent evt) {
			if (btnCycleSend.isSelected()) {
				try {
					sendCommand(multiple_send());
				} catch (IOException e1) {
					LOG.error(e1.getMessage());
				} catch (BadLocationException e1) {
					LOG.error(e1.getMessage());
				} catch (Exception e2) {
					LOG.error(e2.getMessage());
				}
				ct_string++;
			}
			if (!btnCycleSend.isSelected()) {
				try {
					sendCommand(multiple_send());
				} catch (IOException e1) {
					LOG.error(e1.getMessage());
				} catch (BadLocationException e1) {
					LOG.error(e1.getMessage());
				} catch (Exception e2) {
					LOG.error(e2.getMessage());
				}
			}
		}
	};

	/**
	 * Declared after timerAction because field initializers run in textual order; placed earlier,
	 * the timer would receive a null listener. Its 1000 ms delay is replaced by the period
	 * handlers and LoadParams.
	 */
	private Timer request_timer = new Timer(1000, timerAction);

	/**
	 * Releases the timer toggle without stopping the timer itself; ClosePortHardware stops it.
	 */
	private void ClosePortGUI() {
		btnOpenClose.setSelected(false);
		btnSendDOWN.setEnabled(false);
		btnTimer.setEnabled(false);
		btnCycleSend.setEnabled(false);
		comboPortName.setEnabled(true);
		btnUpdatePorts.setEnabled(true);
		btnSendFile.setEnabled(false);
		btnTimer.setSelected(false);
	}

	public void setSwitchInSend(Constants.comSwitchSend comSwitchSend) {
		this.switchInSend = comSwitchSend;
	}

	/**
	 * Replaces the port list with the driver's current list, so the previous selection is lost.
	 */
	public void scanPorts() {
		ArrayList<String> ports = COMPort.getPortsList();
		comboPortName.removeAllItems();
		for (Object i : ports) {
			comboPortName.addItem(i);
		}
	}

	/**
	 * Builds a default save name in the form year_month_day(hour-minute-second).txt without zero
	 * padding; the month is increased by one because Calendar months start at 0, and HOUR is on
	 * the 12-hour clock.
	 */
	private String getFileName() {
		calendar = Calendar.getInstance();
		return new StringBuilder().append(calendar.get(Calendar.YEAR)).append("_").append(1 + calendar.get(Calendar.MONTH)).append("_").append(calendar.get(Calendar.DATE)).append("(")
				.append(calendar.get(Calendar.HOUR)).append("-").append(calendar.get(Calendar.MINUTE)).append("-").append(calendar.get(Calendar.SECOND)).append(").txt").toString();
	}

	public ActionListener updatePortsAction = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			scanPorts();
			btnUpdatePorts.setSelected(false);
			txtSendDown.grabFocus();
		}
	};

	/**
	 * Opening updates the controls first and then the hardware; if the open fails,
	 * OpenPortHardware resets them. Closing sets closeConnection before ClosePortHardware, so the
	 * scanner thread sees the flag and skips the "Connection lost!" dialog. With no ports listed,
	 * the toggle is released at once.
	 */
	public ActionListener openCloseAction = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			if (btnOpenClose.isSelected()) {
				if (comboPortName.getItemCount() > 0) {
					if (!comboPortName.getSelectedItem().toString().equals("")) {
						OpenPortGUI();
						closeConnection = false;
						OpenPortHardware();
					}
				} else {
					btnOpenClose.setSelected(false);
				}
			} else {
				ClosePortGUI();
				closeConnection = true;
				ClosePortHardware();
			}
			txtSendDown.grabFocus();
		}
	};

	/**
	 * Empties the log and releases the momentary toggle.
	 */
	public ActionListener clearAction = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			txtLOG.setText("");
			btnClear.setSelected(false);
			txtSendDown.grabFocus();
		}
	};

	/**
	 * Offers a time-stamped file name and writes the plain text of the log, without colours, to
	 * the chosen file.
	 */
	public ActionListener saveAction = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			File tmp = new File(getFileName());
			filesave.setSelectedFile(tmp);
			int ret = filesave.showSaveDialog(null);
			if (ret == JFileChooser.APPROVE_OPTION) {
				FileWriter os;
				try {
					os = new FileWriter(filesave.getSelectedFile().getPath());
					os.write(txtLOG.getText());
					os.close();
					LOG.info("File saved: " + filesave.getSelectedFile().getPath());
				} catch (IOException e1) {
					e1.printStackTrace();
					LOG.error("File saving failed: " + e1.getMessage());
				}
			}
			btnSave.setSelected(false);
			txtSendDown.grabFocus();
		}
	};

	public ActionListener timerEnableAction = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			if (btnTimer.isSelected()) {
				try {
					// An invalid period shows the dialog and releases the button; the timer
					// starts only with a number in the field.
					Integer.parseInt(txtPeriod.getText());
					request_timer.start();
				} catch (NumberFormatException formatExc) {
					JOptionPane.showMessageDialog(panel1, "Period not a number format!", "Error", JOptionPane.ERROR_MESSAGE);
					LOG.error(formatExc.getMessage());
					LOG.debug("Введенный период не целое число");
					btnTimer.setSelected(false);
				}
			} else {
				request_timer.stop();
			}
			txtSendDown.grabFocus();
		}
	};

	/**
	 * Sends the chosen file on a FileSenderThread, which is given Me, so run() must already have
	 * been called.
	 */
	public ActionListener sendFileAction = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			int ret = fileopen.showDialog(null, "Открыть файл");
			if (ret == JFileChooser.APPROVE_OPTION) {
				File file = fileopen.getSelectedFile();
				new FileSenderThread(file, Me);
			}
			btnSendFile.setSelected(false);
			txtSendDown.grabFocus();
		}
	};

	/**
	 * Only releases the toggle and returns focus; it shows nothing.
	 */
	public ActionListener infoAction = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			btnInfo.setSelected(false);
			txtSendDown.grabFocus();
		}
	};

	public ActionListener settingsAction = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			txtSendDown.grabFocus();
		}
	};

	/**
	 * Stores the new terminal name and raises the changed flag that fillCombo waits for.
	 */
	public ActionListener changeTerminalAction = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			terminalChanged.setTerminalName(comboTerminalType.getSelectedItem().toString());
			terminalChanged.setTerminalChanged(true);
			txtSendDown.grabFocus();
		}
	};

	/**
	 * Reconfigures an open port with the new baud and keeps its other settings; when the port is
	 * closed, the combo value is used only at the next open.
	 */
	public ActionListener changeBaudAction = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			if (COMPort.isOpened()) {
				try {
					COMPort.setSerialPortParams(Integer.parseInt(comboBaud.getSelectedItem().toString()), COMPort.getDataBits(), COMPort.getStopBits(), COMPort.getParity());
				} catch (Exception e1) {
					LOG.error("Switching baud rate exception: ", e1);
				}
			}
			txtSendDown.grabFocus();
		}
	};

	/**
	 * Only "None" and "Even" are applied to an open port; any other text leaves its parity
	 * unchanged.
	 */
	public ActionListener changeParityAction = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			if (COMPort.isOpened()) {
				try {
					if (comboParity.getSelectedItem().toString().equals("None")) {
						COMPort.setSerialPortParams(COMPort.getBaudRate(), COMPort.getDataBits(), COMPort.getStopBits(), SerialPort.PARITY_NONE);
					}
					if (comboParity.getSelectedItem().toString().equals("Even")) {
						COMPort.setSerialPortParams(COMPort.getBaudRate(), COMPort.getDataBits(), COMPort.getStopBits(), SerialPort.PARITY_EVEN);
					}
				} catch (Exception e1) {
					LOG.error("Switching parity exception: ", e1);
				}
			}
			txtSendDown.grabFocus();
		}
	};

	public ActionListener changeDataBitsAction = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			if (COMPort.isOpened()) {
				try {
					COMPort.setSerialPortParams(COMPort.getBaudRate(), Integer.parseInt(comboDataBits.getSelectedItem().toString()), COMPort.getStopBits(), COMPort.getParity());
				} catch (Exception e1) {
					LOG.error("Switching data bits exception: ", e1);
				}
			}
			txtSendDown.grabFocus();
		}
	};

	public ActionListener changeStopBitsAction = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			if (COMPort.isOpened()) {
				try {
					COMPort.setSerialPortParams(COMPort.getBaudRate(), COMPort.getDataBits(), Integer.parseInt(comboStopBits.getSelectedItem().toString()), COMPort.getParity());
				} catch (Exception e1) {
					LOG.error("Switching stop bits exception: ", e1);
				}
			}
			txtSendDown.grabFocus();
		}
	};

	/**
	 * Only the exact texts "ON" and "OFF" change DTR on an open port.
	 */
	public ActionListener changeDTRStateAction = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			if (COMPort.isOpened()) {
				try {
					if (comboDTR.getSelectedItem().toString().equals("ON")) {
						COMPort.setDTR(true);
					}
					if (comboDTR.getSelectedItem().toString().equals("OFF")) {
						COMPort.setDTR(false);
					}
				} catch (Exception e1) {
					LOG.error("Switching DTR exception: ", e1);
				}
			}
			txtSendDown.grabFocus();
		}
	};

	/**
	 * The combo text must match one of these strings exactly; any other text leaves the
	 * flow-control mode unchanged.
	 */
	public ActionListener changeFlowControlAction = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			if (COMPort.isOpened()) {
				try {
					if (comboFlowControl.getSelectedItem().toString().equals("None")) {
						COMPort.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
					}
					if (comboFlowControl.getSelectedItem().toString().equals("RTS/In")) {
						COMPort.setFlowControlMode(SerialPort.FLOWCONTROL_RTSCTS_IN);
					}
					if (comboFlowControl.getSelectedItem().toString().equals("RTS/out")) {
						COMPort.setFlowControlMode(SerialPort.FLOWCONTROL_RTSCTS_OUT);
					}
					if (comboFlowControl.getSelectedItem().toString().equals("Xon/Xoff in")) {
						COMPort.setFlowControlMode(SerialPort.FLOWCONTROL_XONXOFF_IN);
					}
					if (comboFlowControl.getSelectedItem().toString().equals("Xon/Xoff out")) {
						COMPort.setFlowControlMode(SerialPort.FLOWCONTROL_XONXOFF_OUT);
					}
				} catch (Exception e1) {
					LOG.error("Switching DTR exception: ", e1);
				}
			}
			txtSendDown.grabFocus();
		}
	};

	/**
	 * Same send path as sendAction, but it does not release the source button afterwards.
	 */
	public ActionListener sendMultipleStringsAction = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			try {
				sendCommand(multiple_send());
			} catch (IOException e1) {
				LOG.error("IOException:" + e1.getMessage());
			} catch (BadLocationException e1) {
				LOG.error("Bad Location Exception:" + e1.getMessage());
			} catch (Exception e1) {
				LOG.error("Exception:" + e1.getMessage());
			}
			txtSendDown.grabFocus();
		}
	};

	/**
	 * Sends the chosen line and then releases the source button if its class is exactly
	 * JToggleButton, so the toggle behaves like a push button; the class name comparison means
	 * subclasses are not released.
	 */
	public ActionListener sendAction = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			try {
				sendCommand(multiple_send());
			} catch (IOException e1) {
				LOG.error("IOException:" + e1.getMessage());
			} catch (BadLocationException e1) {
				LOG.error("Bad Location Exception:" + e1.getMessage());
			} catch (Exception e1) {
				LOG.error("Exception:" + e1.getMessage());
			}
			if (e.getSource().getClass().toString().toLowerCase().equals(JToggleButton.class.toString().toLowerCase())) {
				JToggleButton jToggleButton = (JToggleButton) e.getSource();
				jToggleButton.setSelected(false);
			}
			txtSendDown.grabFocus();
		}
	};

	/**
	 * Returns keyboard focus to the multi-line send area; many controls use it as their only
	 * listener.
	 */
	public ActionListener grabMultipleTextFieldAction = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			txtSendDown.grabFocus();
		}
	};
}
