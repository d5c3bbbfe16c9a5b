/*
 * Drives a Swing terminal for USB HID devices whose widgets are built elsewhere and handed in
 * through the init methods, which also attach this class's listeners. run() then wires the period
 * field, fills the terminal-type combo, loads saved settings and icons, and scans devices into
 * comboDevice. Opening the port opens the selected device and starts two threads: DataReceiver
 * polls the device queue and appends timestamped received text to the log pane, and
 * ConnectionScanner closes the GUI and hardware once the device stops working. Sending goes
 * through multiple_send, which picks a line, then sendCommand, which decodes escapes with
 * check_command, logs the line and writes the bytes; request_timer repeats this at the chosen
 * period. The log pane, usbDevice and hidDeviceInfo are used both by the event thread and by the
 * two worker threads.
 */
package ru.privemex.TerminalCore;

import com.codeminders.hidapi.HIDDeviceInfo;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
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
import javax.swing.JLabel;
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
import ru.privemex.hardware.Network.Serial.Driver.Queue;
import ru.privemex.hardware.Network.USB.USBDriver;
import ru.privemex.icons.IconLoader;
import ru.privemex.utils.Systems;
import ru.privemex.utils.TimeServices;

/**
 * Extends JFrame, but setVisible and isVisible act on the injected panel1 instead of the frame.
 * Every widget field is null until its init method runs, and run(), loadIcons and the listeners
 * use the widgets without null checks, so all init calls must come first.
 */
public class USBHID_TerminalCore extends JFrame {
    public static final Logger LOG = Logger.getLogger(USBHID_TerminalCore.class);
    private Calendar calendar = Calendar.getInstance();
    public USBDriver usbDriver;
    private USBDriver.USBDevice usbDevice;
    /**
     * After scanDevices, entry i describes comboDevice item i, and OpenPortHardware relies on that
     * alignment when it indexes this array by the combo's selected index. It is null before the
     * first scan and whenever the driver returns null.
     */
    HIDDeviceInfo hidDeviceInfo[] = null;
    /**
     * Index of the last line sent from the current selection in txtSendDown. multiple_send
     * increments it before use, so -1 means the next call returns the selection's first line.
     */
    private int ct_allocated_string = -1;
    /**
     * Handshake flag between changeTerminalAction, which raises it, and fillCombo, which polls for
     * it and lowers it again.
     */
    public TerminalChanged terminalChanged = new TerminalChanged();
    public Dimension formDimension = new Dimension();
    public Color TransmitColor = Color.blue;
    public Color ReceiveColor = Color.red;
    /**
     * Position of the cyclic send in the lines of txtSendDown. timerAction advances it after each
     * cyclic send, and multiple_send wraps it to 0 once it reaches the line count.
     */
    private int ct_string = 0;
    /**
     * True while the user has closed the port on purpose; ConnectionScanner then skips its
     * "Connection lost" dialog when it sees the device stop.
     */
    private boolean closeConnection = false;
    JFileChooser filesave = new JFileChooser();
    JFileChooser fileopen = new JFileChooser();
    DataReceiver dataReceiver;
    /**
     * Refers to this instance so that anonymous listeners can pass the terminal on, as
     * sendFileAction does with FileSenderThread.
     */
    public USBHID_TerminalCore Me = null;
    private ConnectionScanner connectionScanner;
    /**
     * Timer period in milliseconds. The period handlers keep it at 50 or more, and the starting
     * value of 1000 matches request_timer's starting delay.
     */
    private int period = 1000;
    public Position position = new Position(0, 0);
    public JComboBox comboTerminalType;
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
    private JComboBox comboDevice;
    private JLabel lblDevice;

    /**
     * Requires initCheckBoxAlwaysOnTop to have run first, because the field is null until then.
     */
    public void setVisibleCoverAllCheckBox(boolean isVisible) {
        coverAllCheckBox.setVisible(isVisible);
    }

    /**
     * Plain mutable holder for an x and y pair; the class reads and writes it only through the
     * public position field.
     */
    public class Position {
        private int x, y;

        public Position(int x, int y) {
            this.x = x;
            this.y = y;
        }

        public void setPosition(int x, int y) {
            this.x = x;
            this.y = y;
        }

        public int getX() {
            return this.x;
        }

        public int getY() {
            return this.y;
        }
    }

    ;

    /**
     * The toggle buttons here act as push buttons. Each action does its work and then deselects
     * the button. Most of them then return keyboard focus to the multi-line send field, so typing
     * can continue there.
     */
    public ActionListener updatePortsAction = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            scanDevices();
            btnUpdatePorts.setSelected(false);
            txtSendDown.grabFocus();
        }
    };
    /**
     * Records the newly chosen terminal name and raises the flag that fillCombo is waiting on.
     * Because setSelectedItem also fires this listener, selections made in code take this path
     * too.
     */
    public ActionListener changeTerminalAction = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            terminalChanged.setTerminalName(comboTerminalType.getSelectedItem().toString());
            terminalChanged.setTerminalChanged(true);
            txtSendDown.grabFocus();
        }
    };
    public ActionListener grabMultipleTextFieldAction = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            txtSendDown.grabFocus();
        }
    };
    public ActionListener clearAction = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            txtLOG.setText("");
            btnClear.setSelected(false);
            txtSendDown.grabFocus();
        }
    };
    /**
     * Acts on the button's new state. Selecting with an empty combo, or with an empty item text,
     * only reverts the GUI, which deselects the button again. Deselecting closes the GUI first and
     * then the hardware.
     */
    public ActionListener openCloseAction = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            if (btnOpenClose.isSelected()) {
                if (comboDevice.getItemCount() > 0) {
                    if (!comboDevice.getSelectedItem().toString().equals("")) {
                        OpenPortGUI();
                        // Cleared before the hardware opens so that a later drop of the device is
                        // reported to the user as a lost connection.
                        closeConnection = false;
                        OpenPortHardware();
                    } else {
                        ClosePortGUI();
                    }
                } else {
                    ClosePortGUI();
                }
            } else {
                ClosePortGUI();
                // Set before the hardware closes so that ConnectionScanner, which will then see
                // the device stop working, does not report it as lost.
                closeConnection = true;
                ClosePortHardware();
            }
            txtSendDown.grabFocus();
        }
    };
    /**
     * Hands the chosen file and this terminal to FileSenderThread. Cancelling the dialog sends
     * nothing and only deselects the button.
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
     * Suggests a timestamped file name from getFileName and writes the log pane's plain text, so
     * colours are lost. FileWriter uses the platform default charset. A write failure is logged
     * and not shown to the user.
     */
    public ActionListener saveAction = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            File tmp = new File(getFileName());
            filesave.setSelectedFile(tmp);
            int ret = filesave.showSaveDialog(null);
            if (ret == JFileChooser.APPROVE_OPTION) {
                try {
                    FileWriter os = new FileWriter(filesave.getSelectedFile().getPath());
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
    /**
     * The timer starts with its current delay, and only with a number in the period field.
     */
    public ActionListener timerEnableAction = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            if (btnTimer.isSelected()) {
                try {
                    // Parsed only to check that the text is a number; the value itself is not used
                    // here. The delay is set by the period handlers and LoadParams.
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
     * Sends the line that multiple_send picks. Any exception is only logged, so the user sees no
     * error dialog. The sending button is then deselected.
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
            // Compares class names as strings, so the source is deselected only when it is exactly
            // a JToggleButton, not a subclass of one.
            if (e.getSource().getClass().toString().toLowerCase().equals(JToggleButton.class.toString().toLowerCase())) {
                JToggleButton jToggleButton = (JToggleButton) e.getSource();
                jToggleButton.setSelected(false);
            }
            txtSendDown.grabFocus();
        }
    };
    /**
     * Only deselects the button and refocuses the send field; it shows no information.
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
     * On a click, lists each entry of the last scan as a new line "[i] " followed by the entry's
     * toString. If no scan has run, or the scan returned null, the dialog shows an empty message.
     */
    public MouseListener deviceInfo = new MouseListener() {
        @Override
        public void mouseClicked(MouseEvent e) {
            String str = "";
            if (hidDeviceInfo != null) {
                for (int i = 0; i < hidDeviceInfo.length; i++) {
                    str = str + "\n"+"[" + i + "] " + hidDeviceInfo[i];
                }
            }
            JOptionPane.showMessageDialog(panel1, str, "Available USB devices", JOptionPane.INFORMATION_MESSAGE);
        }

        @Override
        public void mousePressed(MouseEvent e) {
        }

        @Override
        public void mouseReleased(MouseEvent e) {

        }

        @Override
        public void mouseEntered(MouseEvent e) {

        }

        @Override
        public void mouseExited(MouseEvent e) {

        }
    };

    /**
     * This and the following init methods store one widget each. Some of them also attach a
     * listener from this class; others, such as initTxtSend and initBtnSend, only store the
     * widget.
     */
    public void initUpdateBtnPorts(JToggleButton btnUpdate) {
        btnUpdatePorts = btnUpdate;
        btnUpdatePorts.addActionListener(updatePortsAction);
    }

    public void initLblDevice(JLabel label) {
        lblDevice = label;
        lblDevice.addMouseListener(deviceInfo);
    }

    public void initComboDevice(JComboBox combo) {
        comboDevice = combo;
    }

    public void initTxtLOG(JTextPane txt) {
        txtLOG = txt;
    }

    public void initComboTerminalType(JComboBox comboBox) {
        comboTerminalType = comboBox;
        comboTerminalType.addActionListener(changeTerminalAction);
    }

    public void initTxtPeriod(JTextField textPeriod) {
        txtPeriod = textPeriod;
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
     * txtSendUP is read by sendCommand only when it is given an empty command.
     */
    public void initTxtSend(JTextField txtSend) {
        this.txtSendUP = txtSend;
    }

    public void initTxtSendMultiple(JTextArea txtSendMultiple) {
        this.txtSendDown = txtSendMultiple;
    }

    public void initPanel(JPanel panel) {
        panel1 = panel;
    }

    /**
     * Stores the button but attaches no listener to it.
     */
    public void initBtnSend(JToggleButton btnSend) {
        this.btnSendUP = btnSend;
    }

    /**
     * This button drives the main send path through sendAction.
     */
    public void initBtnSendMultiple(JToggleButton btnSendMultiple) {
        this.btnSendDOWN = btnSendMultiple;
        this.btnSendDOWN.addActionListener(sendAction);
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
        this.splitPaneDown = splitPaneDOWN;
    }

    public void initBtnSettings(JToggleButton btnSettings) {
        this.btnSettings = btnSettings;
        this.btnSettings.addActionListener(settingsAction);
    }

    /**
     * Creates the driver and a device handle at once and sets Me. The widgets are still null at
     * this point, so the init methods and then run() must follow before the terminal is used.
     */
    public USBHID_TerminalCore(boolean startLibrary) {
        usbDriver = new USBDriver();
        usbDevice = usbDriver.createUSBDevice();
        Me = this;
    }

    /**
     * Rebuilds comboDevice so that item i describes hidDeviceInfo[i]. Each item is
     * productId:vendorId:serial in lowercase hex without padding. For example, product 0x1a and
     * vendor 0x2b give "1a:2b:" followed by the serial. A user close and the ConnectionScanner
     * both rescan, so one scan waits for the other.
     */
    public synchronized void scanDevices() {
        try {
            // The combo is cleared before the scan so that its items are rebuilt from the new
            // array alone.
            comboDevice.removeAllItems();
            hidDeviceInfo = usbDriver.getUSBDevices(usbDevice);

            if (hidDeviceInfo == null) {
                LOG.debug("HIDDeviceinfo is NULL!!");
            }

            TimeServices.wait(150);
            if (hidDeviceInfo != null) {
                for (int i = 0; i < hidDeviceInfo.length; i++) {
                    comboDevice.addItem(Integer.toHexString(hidDeviceInfo[i].getProduct_id()) + ":" + Integer.toHexString(hidDeviceInfo[i].getVendor_id()) + ":" + hidDeviceInfo[i].getSerial_number());
                }
            }

        } catch (IOException e) {
            LOG.error("Scanning device failed: ", e);
        }

    }

    public class TerminalChanged {
        private boolean terminalChanged = false;
        private String terminalName = "";

        public TerminalChanged() {
            terminalChanged = false;
            terminalName = "";
        }

        public String getTerminalName() {
            return this.terminalName;
        }

        public void setTerminalName(String name) {
            this.terminalName = name;
        }

        public boolean isTerminalChanged() {
            return this.terminalChanged;
        }

        public void setTerminalChanged(boolean terminalChanged) {
            this.terminalChanged = terminalChanged;
        }
    }

    public void setTerminalType(String terminalType) {
        comboTerminalType.setSelectedItem(terminalType);
    }

    ActionListener timerAction = new ActionListener() {
        public void actionPerformed(ActionEvent evt) {
            if (btnCycleSend.isSelected()) {

                try {
                    // ида команда в порт
                    sendCommand(multiple_send());
                } catch (IOException e) {
                    LOG.error(e.getMessage());
                } catch (BadLocationException e) {
                    LOG.error(e.getMessage());
                } catch (Exception e1) {
                    LOG.error(e1.getMessage());
                }
                // Advanced after the send, so the next tick sends the following line.
                ct_string++;
            }
            if (!btnCycleSend.isSelected()) {
                try {
                    // иде команда в порт
                    sendCommand(multiple_send());
                } catch (IOException e) {
                    LOG.error(e.getMessage());
                } catch (BadLocationException e) {
                    LOG.error(e.getMessage());
                } catch (Exception e1) {
                    LOG.error(e1.getMessage());
                }
            }
        }
    };

    /**
     * Polls the device every 100 ms from its own thread and calls the close routines and a Swing
     * dialog from that thread. One detected stop ends the loop, and OpenPortHardware starts a new
     * scanner on the next open.
     */
    private class ConnectionScanner extends Thread {
        private boolean working = false;

        public ConnectionScanner() {
            working = true;
            this.start();
        }

        @Override
        public void run() {
            while (working) {
                // Also true after a deliberate close, which is why closeConnection decides whether
                // the dialog appears.
                if (!usbDevice.isWorking()) {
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

    ;

    /**
     * Roughly every 10 ms, drains the device queue into data, converts it for display, and appends
     * it to the log pane in ReceiveColor. Chunks get a new timestamp line only when the time
     * differs from that of the previous stamped chunk. The pane is trimmed to its last 30000
     * characters.
     */
    public class DataReceiver extends Thread {
        public boolean working = false;
        /**
         * Replaced by usbDevice.getData() on every pass of the loop.
         */
        Queue queue = new Queue(32768);
        String data = "";
        String str_out = "";
        /**
         * These hold the time of the last stamped chunk, starting at construction time. A chunk
         * whose four time fields all match them is appended to the current line without a new
         * stamp.
         */
        private String old_millisecond = new SimpleDateFormat("S").format(Calendar.getInstance().getTime());
        private String old_second = new SimpleDateFormat("ss").format(Calendar.getInstance().getTime());
        private String old_minutes = new SimpleDateFormat("mm").format(Calendar.getInstance().getTime());
        private String old_hours = new SimpleDateFormat("hh").format(Calendar.getInstance().getTime());

        public DataReceiver() {
            working = true;
            this.start();
        }

        @Override
        public void run() {
            while (working) {
                // Reads the queue while holding usbDevice's monitor. The characters are
                // concatenated in order into data, which may still hold text from an earlier pass.
                synchronized (usbDevice) {
                    queue = usbDevice.getData();
                    while (queue.hasNext()) {
                        data += queue.get();
                    }
                }
                if (!data.equals("")) {
                    LOG.debug("RECEIVED_DATA: " + data);
                    LOG.debug("RECEIVED_DATA (HEX BYTES): " + toHexString(data.toCharArray()));
                }
                if (!data.equals("")) {
                    // In HEX mode each character is shown as its low byte in two uppercase hex
                    // digits plus a space, so "AB" becomes "41 42 ".
                    if (btnHEX.isSelected()) {
                        char[] tmp_char = new char[data.length()];
                        data.getChars(0, data.length(), tmp_char, 0);
                        data = toHexString(tmp_char);
                    } else {
                        // Otherwise each character is cut down to its low byte and the bytes are
                        // decoded as cp1251; for example the byte 0xE0 becomes the Cyrillic small
                        // letter a.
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
                    // The millisecond field is padded to three digits, so "7" becomes "007" and
                    // "42" becomes "042".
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

                    // A chunk that arrives within the same millisecond as the last stamped one
                    // continues that line. Newlines are replaced by spaces in both branches, so a
                    // single chunk never breaks the log line.
                    if (old_millisecond.equals(time_millisecond) && old_second.equals(time_seconds) && old_minutes.equals(time_minutes) && old_hours.equals(time_hours)) {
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
                        if (txtLOG.getText().length() > 0) {
                            // Starts a new line unless the log is empty, giving for example
                            // "\n14:05:09:007:>>OK".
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

                    // Keeps only the newest 30000 characters; for example, a length of 30500
                    // removes the first 500.
                    if (txtLOG.getDocument().getLength() > 30000) {
                        try {
                            txtLOG.getDocument().remove(0, txtLOG.getDocument().getLength() - 30000);
                        } catch (BadLocationException e) {LOG.error("Bad Location exception: ",e);
                        }
                    }

                }
                // The 10 ms pause sets the polling rate and the shortest gap between reads.
                TimeServices.wait(10);
            }
        }

        /**
         * Appends str_out at the end of the log in ReceiveColor and sets the document's
         * end-of-line property to "\n" first.
         */
        private void displayData() {
            StyledDocument doc = txtLOG.getStyledDocument();
            SimpleAttributeSet attr = new SimpleAttributeSet();
            StyleConstants.setForeground(attr, ReceiveColor);
            doc.putProperty(DefaultEditorKit.EndOfLineStringProperty, "\n");
            try {
                txtLOG.getDocument().insertString(doc.getLength(), str_out, attr);
            } catch (BadLocationException e) {
                LOG.error("ERROR: " + e.getMessage());
            }
        }

        /**
         * The loop ends after its current pass. The thread is not waited for, so a new
         * DataReceiver may start before the old one finishes.
         */
        public void stopThread() {
            working = false;
        }
    }

    ;

    /**
     * Declared after timerAction, so field initialization has already set that listener when the
     * timer is built. Its starting delay of 1000 ms matches period.
     */
    private Timer request_timer = new Timer(1000, timerAction);

    /**
     * An empty command means "send the single-line field". The text gets CR and/or LF appended, is
     * logged, and escapes are decoded by check_command. A transmit line in TransmitColor,
     * "HH:mm:ss:SSS:<<" plus the text, is added to the log, and the decoded bytes are written to
     * the device. The log line and the write happen only while the open/close button is selected.
     * When the method returns, it returns true.
     */
    public boolean sendCommand(String command) throws IOException, BadLocationException, Exception {
        int len = 0;
        // len only decides whether anything happens; an empty command with an empty single-line
        // field does nothing.
        if (command.equals("")) {
            len = this.txtSendUP.getText().length();
        } else {
            len = command.length();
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

            String temp = txtLOG.getText();
            String out = "";
            if (command.equals("")) {
                out = this.txtSendUP.getText();
            } else {
                out = command;
            }
            // CR is added before LF, so with both buttons on the text ends in "\r\n".
            if (this.btnAddCr.isSelected()) {
                out += "\r";
            }
            if (this.btnAddLF.isSelected()) {
                out += "\n";
            }
            // The combo text is used only to tag the log entry.
            String portname = comboDevice.getSelectedItem().toString();

            //логирование отправки множественного запроса
            char[] log_out = new char[out.length()];
            out.getChars(0, out.length(), log_out, 0);
            LOG.info("[" + portname + "] sending (ASCII): " + out + "\nsending (HEX bytes): " + toHexString(log_out));

            // out_send holds the decoded text that goes to the device, while out keeps the escapes
            // as typed for display, unless HEX mode replaces it below.
            String out_send = check_command(out);

            // In HEX mode the display shows the decoded bytes. For example, typing the five
            // characters A\\0D with no line-ending buttons gives out_send "A\r" and a display of
            // "41 0D ".
            if (btnHEX.isSelected()) {
                char[] tmp_char = new char[out_send.length()];
                out_send.getChars(0, out_send.length(), tmp_char, 0);
                out = toHexString(tmp_char);
            }
            // Whenever the log already has text, a newline goes in before the transmit line, so
            // each send starts its own line.
            if (temp.length() > 0) {
                String tmp_sub = temp.substring(temp.length() - 1, temp.length());
                if (!tmp_sub.equals("D") && !tmp_sub.equals("A") && !tmp_sub.equals("") && !tmp_sub.equals("\n")) {
                    StyledDocument doc = txtLOG.getStyledDocument();
                    doc.putProperty(DefaultEditorKit.EndOfLineStringProperty, "\n");
                    txtLOG.getDocument().insertString(doc.getLength(), "\n", null);
                } else {
                    StyledDocument doc = txtLOG.getStyledDocument();
                    doc.putProperty(DefaultEditorKit.EndOfLineStringProperty, "\n");
                    txtLOG.getDocument().insertString(doc.getLength(), "\n", null);
                }
            }

            // tmp_bytes is used only by the HEX-mode check below.
            byte[] tmp_bytes = out.getBytes();
            String str = time_hours + ":" + time_minutes + ":" + time_seconds + ":" + time_millisecond + ":<<" + out;
            // The display drops the line ending that was just appended: one character for CR alone
            // or LF alone, and two for both. For example, "AT" with both buttons on is sent as
            // "AT\r\n" but shown as "AT".
            if (btnAddCr.isSelected()) {
                str = time_hours + ":" + time_minutes + ":" + time_seconds + ":" + time_millisecond + ":<<" + out.substring(0, out.length() - 1);
            }
            if (btnAddLF.isSelected()) {
                str = time_hours + ":" + time_minutes + ":" + time_seconds + ":" + time_millisecond + ":<<" + out.substring(0, out.length() - 1);
            }
            if (btnAddCr.isSelected() && btnAddLF.isSelected()) {
                str = time_hours + ":" + time_minutes + ":" + time_seconds + ":" + time_millisecond + ":<<" + out.substring(0, out.length() - 2);
            }
            // The hex text ends with pairs like "XY ", so index length-3 holds the high digit of
            // the last byte. If that digit is '0' (0x30) or 'D' (0x44), as with 0x0A or 0x0D, the
            // text is shown as is. Otherwise "\n" is added on Windows and "\r" on Linux. In both
            // cases the full hex text replaces the trimmed display set above.
            if (btnHEX.isSelected()) {
                if (tmp_bytes[tmp_bytes.length - 3] == 0x30 || tmp_bytes[tmp_bytes.length - 3] == 0x44) {
                    str = time_hours + ":" + time_minutes + ":" + time_seconds + ":" + time_millisecond + ":<<" + out;
                } else {
                    if (Systems.isWindows()) {
                        str = time_hours + ":" + time_minutes + ":" + time_seconds + ":" + time_millisecond + ":<<" + out + "\n";
                    }
                    if (Systems.isLinux()) {
                        str = time_hours + ":" + time_minutes + ":" + time_seconds + ":" + time_millisecond + ":<<" + out + "\r";
                    }
                }
            }
            StyledDocument doc = txtLOG.getStyledDocument();
            SimpleAttributeSet attr = new SimpleAttributeSet();

            StyleConstants.setForeground(attr, TransmitColor);
            // Unlike the receiver, which trims, a log over 30000 characters is cleared completely
            // before the transmit line is added.
            if (txtLOG.getDocument().getLength() > 30000) {
                txtLOG.setText("");
            }

            if (this.btnOpenClose.isSelected()) {
                txtLOG.getDocument().insertString(doc.getLength(), str, attr);
            }
            // Each character is cast back to a byte. This restores the cp1251 bytes that
            // check_command started from, including bytes 0x80 and above that its (char) cast
            // sign-extended.
            char[] dat = new char[out_send.length()];
            out_send.getChars(0, out_send.length(), dat, 0);
            byte datBytes[] = new byte[dat.length];
            for (int i = 0; i < dat.length; i++) {
                datBytes[i] = (byte) dat[i];
            }
            if (this.btnOpenClose.isSelected()) {
                usbDevice.write(datBytes);
            }
        }
        return true;
    }

    private String multiple_send() {
        int pos = txtSendDown.getCaretPosition();

        String[] s = txtSendDown.getText().split("\n");
        if (s == null) {
            return "";
        }
        int sum_sym = 0;
        int current_line = 0;
        for (int i = 0; i < s.length; i++) {
            sum_sym = sum_sym + s[i].length() + 1;
            if (sum_sym > pos) {
                current_line = i;
                break;
            }
        }
        // Wraps the cycle when it has reached the end or when lines have been deleted since the
        // last tick.
        if (ct_string >= s.length) {
            ct_string = 0;
        }
        if (btnCycleSend.getModel().isSelected() && request_timer.isRunning()) {
            if (txtSendDown.getSelectedText() != null) {
                String tmp = txtSendDown.getSelectedText();
                String tmp_buff[] = tmp.split("\n");
                // Wraps through the selected lines; with two selected lines the index goes 0, 1,
                // 0, 1.
                if (ct_allocated_string >= tmp_buff.length - 1) {
                    ct_allocated_string = -1;
                }
                ct_allocated_string++;
                return tmp_buff[ct_allocated_string];
            } else {
                // With no selection the index is reset, so a new selection starts again from its
                // first line.
                ct_allocated_string = -1;
                return s[ct_string];
            }
        } else {
            if (txtSendDown.getSelectedText() != null) {
                String tmp = txtSendDown.getSelectedText();
                String tmp_buff[] = tmp.split("\n");
                if (ct_allocated_string >= tmp_buff.length - 1) {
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
     * Encodes the text as cp1251 and copies it byte by byte. Two backslashes followed by two hex
     * digits in either case become one character with that value; for example, \\4a gives 'J'
     * (0x4A). If either digit is not hex, all four characters are kept as typed. Bytes of 0x80 and
     * above come out sign-extended by the char cast, and sendCommand's byte cast undoes this.
     */
    private String check_command(String input) throws UnsupportedEncodingException {
        byte[] input_bytes = input.getBytes("cp1251");
        byte[] digits = new byte[2];
        boolean high_is_hex = false;
        boolean low_is_hex = false;
        String new_str = "";
        for (int i = 0; i < input_bytes.length; i++) {
            // An escape is decoded only if all four of its bytes fit, so bytes in the last three
            // positions are always copied literally.
            if (i < input_bytes.length - 3) {
                if (input_bytes[i] == '\\') {
                    if (input_bytes[i + 1] == '\\') {
                        digits[0] = input_bytes[i + 2];
                        digits[1] = input_bytes[i + 3];
                        // The three ranges are '0'-'9', 'A'-'F' and 'a'-'f', mapped to 0-15. A
                        // value converted by one range cannot fall into a later range, so checking
                        // them one after another is sound.
                        if (digits[0] > 0x2f && digits[0] < 0x3a) {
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
                        if (digits[1] > 0x2f && digits[1] < 0x3a) {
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
                            // Joins the two nibbles: high digit 4 and low digit 10 give 0x4A.
                            int code = (digits[0] << 4) + digits[1];
                            new_str = new_str + (char) code;
                        } else {
                            new_str = new_str + '\\';
                            new_str = new_str + '\\';
                            new_str = new_str + (char) input_bytes[i + 2];
                            new_str = new_str + (char) input_bytes[i + 3];
                        }
                        // Both flags are reset for each escape, so one escape's result cannot
                        // carry over to the next.
                        high_is_hex = false;
                        low_is_hex = false;
                        // Skips the escape's other three bytes; the loop's i++ then moves past the
                        // fourth.
                        i = i + 3;
                    } else {
                        // A single backslash is plain text.
                        new_str = new_str + '\\';
                    }
                } else {
                    new_str = new_str + (char) input_bytes[i];
                }
            } else {
                new_str = new_str + (char) input_bytes[i];
            }

        }
        return new_str;
    }

    /**
     * Renders each character's low byte as two uppercase hex digits followed by a space; for
     * example, {'\r','A'} gives "0D 41 ".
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
     * When the period field loses focus, empty text becomes 50 and values below 50 are raised to
     * 50; for example, "20" becomes 50. The timer delay is then updated. Non-numeric text shows an
     * error and leaves the delay unchanged.
     */
    FocusListener periodFocusListener = new FocusListener() {

        @Override
        public void focusGained(FocusEvent e) {
        }

        @Override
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
     * Sends focus on to the multi-line send field whenever the owning component gains it.
     */
    FocusListener changeFocus = new FocusListener() {
        @Override
        public void focusGained(FocusEvent e) {
            txtSendDown.grabFocus();
        }

        @Override
        public void focusLost(FocusEvent e) {
        }
    };

    /**
     * Each time the lower split pane reports a new last divider location, the divider is moved
     * back to 30 pixels and the root pane is laid out again.
     */
    PropertyChangeListener splitterDOWN = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent changeEvent) {

            String propertyName = changeEvent.getPropertyName();

            if (propertyName.equals(JSplitPane.LAST_DIVIDER_LOCATION_PROPERTY)) {
                splitPaneDown.setDividerLocation(30);
                getRootPane().revalidate();
            }

        }
    };

    /**
     * Checks the period text on every insert and removal. Clearing the field leaves empty text,
     * which fails to parse, so that also shows the error dialog.
     */
    public class PeriodChanged implements DocumentListener {
        @Override
        public void insertUpdate(DocumentEvent e) {

            try {
                Integer.parseInt(txtPeriod.getText());
            } catch (NumberFormatException formatExc) {
                JOptionPane.showMessageDialog(panel1, "Period not a number format!", "Error", JOptionPane.ERROR_MESSAGE);
                LOG.error(formatExc.getMessage());
                LOG.debug("Введенный период не целое число");
            }
        }

        @Override
        public void removeUpdate(DocumentEvent e) {
            try {
                Integer.parseInt(txtPeriod.getText());
            } catch (NumberFormatException formatExc) {
                JOptionPane.showMessageDialog(panel1, "Period not a number format!", "Error", JOptionPane.ERROR_MESSAGE);
                LOG.error(formatExc.getMessage());
                LOG.debug("Введенный период не целое число");
            }
        }

        @Override
        public void changedUpdate(DocumentEvent e) {

        }
    }

    /**
     * After each insertion, moves the log pane's caret to the end so the newest text stays in
     * view.
     */
    public class DataChanged implements DocumentListener {
        @Override
        public void insertUpdate(DocumentEvent e) {
            try {
                Document document = txtLOG.getDocument();
                txtLOG.setCaretPosition(document.getLength());
            } catch (Exception e1) {
                LOG.error(e1.getMessage());
            }
        }

        @Override
        public void removeUpdate(DocumentEvent e) {
        }

        @Override
        public void changedUpdate(DocumentEvent e) {
        }
    }

    /**
     * Builds a name of the form year_month_day(hour-minute-second).txt with no zero padding. The
     * month is made 1-based with +1, and the hour comes from Calendar.HOUR, which counts 0 to 11.
     */
    private String getFileName() {
        //getting current date and time using Calendar class
        calendar = Calendar.getInstance();
        return (new StringBuilder()).append(calendar.get(Calendar.YEAR)).append("_").append(calendar.get(Calendar.MONTH) + 1).append("_").append(calendar.get(Calendar.DAY_OF_MONTH)).append("(").append(calendar.get(Calendar.HOUR)).append("-").append(calendar.get(Calendar.MINUTE)).append("-").append(calendar.get(Calendar.SECOND)).append(").").append("txt").toString();
    }

    /**
     * Applies the same rules as the focus-loss handler, but on Enter: empty text becomes 50,
     * values below 50 are raised to 50, and the timer delay is updated.
     */
    KeyAdapter periodHandler = new KeyAdapter() {
        @Override
        public void keyReleased(KeyEvent e) {
            if (e.getKeyCode() == KeyEvent.VK_ENTER) {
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
     * Disables the controls that need an open device and deselects the timer button. Deselecting
     * it in code does not fire timerEnableAction, so the timer itself is stopped only by
     * ClosePortHardware.
     */
    private void ClosePortGUI() {
        btnOpenClose.setSelected(false);
        btnSendDOWN.setEnabled(false);
        btnTimer.setEnabled(false);
        btnCycleSend.setEnabled(false);
        btnSendFile.setEnabled(false);
        btnTimer.setSelected(false);
    }

    /**
     * Closing rescans the devices, which repopulates comboDevice. It also stops the send timer so
     * that nothing is written to a closed device, and the receiver, so that the next open starts
     * the only one.
     */
    private void ClosePortHardware() {
        // Closes the device only while it reports itself working, so a device that has already
        // dropped is not closed a second time.
        if (usbDevice != null && usbDevice.isWorking()) {
            usbDevice.close();
        }
        if (dataReceiver != null) {
            dataReceiver.stopThread();
        }
        scanDevices();
        if (request_timer.isRunning()) {
            request_timer.stop();
        }
    }

    /**
     * Mirror of ClosePortGUI, except that it does not touch the timer button's selection.
     */
    private void OpenPortGUI() {
        btnOpenClose.setSelected(true);
        btnSendDOWN.setEnabled(true);
        btnTimer.setEnabled(true);
        btnCycleSend.setEnabled(true);
        btnSendFile.setEnabled(true);
    }

    private void OpenPortHardware() {
        // Recreates the handle if it is missing and then waits 100 ms before checking whether it
        // is ready.
        if (usbDevice == null) {
            usbDevice = usbDriver.createUSBDevice();
            TimeServices.wait(100);
        }
        // If the device is not ready or fails to open, only the GUI is reverted and no threads are
        // started.
        if (!usbDevice.isReady()) {
            ClosePortGUI();
        } else {
            try {
                // The combo's selected index picks the matching hidDeviceInfo entry, which is
                // valid only while the combo and the array come from the same scan.
                usbDevice.openById(hidDeviceInfo[comboDevice.getSelectedIndex()].getVendor_id(),
                        hidDeviceInfo[comboDevice.getSelectedIndex()].getProduct_id(),
                        hidDeviceInfo[comboDevice.getSelectedIndex()].getSerial_number());

                // Both threads start right away from their constructors, and only after openById
                // has returned without an exception.
                dataReceiver = new DataReceiver();
                connectionScanner = new ConnectionScanner();
            } catch (IOException e) {
                LOG.error("Opening device error: ", e);
                ClosePortGUI();
            }
        }

    }

    /**
     * Shows or hides the injected panel rather than this frame.
     */
    @Override
    public void setVisible(boolean visible) {
        panel1.setVisible(visible);
    }

    @Override
    public boolean isVisible() {
        return panel1.isVisible();
    }

    public JPanel getMainPanel() {
        return panel1;
    }

    /**
     * Finishes setup after every init method has run. fillCombo waits for the flag that only
     * changeTerminalAction raises, so initComboTerminalType must already have attached that
     * listener or the wait never ends. LoadParams runs after fillCombo, so saved settings override
     * the defaults, and the device scan comes last.
     */
    public void run() {
        // прицепляем обработчики событий
        txtPeriod.addFocusListener(periodFocusListener);
        txtPeriod.addKeyListener(periodHandler);
        coverAllCheckBox.setVisible(true);

        fillCombo();
        LoadParams();
        loadIcons(); //загрузка иконок к кнопочкам

        scanDevices();

    }

    /**
     * Records the panel's current size on every resize into the public formDimension.
     */
    ComponentListener formMoved = new ComponentListener() {
        @Override
        public void componentResized(ComponentEvent e) {
            formDimension.height = panel1.getHeight();
            formDimension.width = panel1.getWidth();

        }

        @Override
        public void componentMoved(ComponentEvent e) {
        }

        @Override
        public void componentShown(ComponentEvent e) {
        }

        @Override
        public void componentHidden(ComponentEvent e) {
        }
    };

    /**
     * Adds every CONNTYPES entry to the combo and selects the fourth one, so CONNTYPES needs at
     * least four entries. When this runs on the event thread, setSelectedItem runs the listener
     * directly, so the flag is already raised before the loop.
     */
    public void fillCombo() {
        for (int i = 0; i < Constants.CONNTYPES.length; i++) {
            comboTerminalType.addItem(Constants.CONNTYPES[i]);
        }
        comboTerminalType.setSelectedItem(Constants.CONNTYPES[3]);

        // wait until the selection change has been handled by changeTerminalAction
        while (!this.terminalChanged.isTerminalChanged()) {
            TimeServices.wait(25);
        }
        // Lowered again so that the next terminal change can be detected.
        this.terminalChanged.setTerminalChanged(false);
    }

    /**
     * Enables or disables the terminal-type combo; true disables it.
     */
    public void blockTerminalType(boolean blocking) {
        if (blocking) {
            comboTerminalType.setEnabled(false);
        } else {
            comboTerminalType.setEnabled(true);
        }
    }

    /**
     * Gives each toggle button its icon and tooltip. All twelve buttons must have been passed in
     * through their init methods first.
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
     * Matches items with equals against the given string and returns false for an empty combo.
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
     * Reads USBHIDParams.ini from the working directory, one key=value per line. Period sets the
     * field, the timer delay and period. A toggle is switched on only by the value "Selected" and
     * is otherwise left as it is. An empty file makes strings.get(0) throw, and a non-numeric
     * value throws too; the generic catch logs either one and skips the remaining lines. A missing
     * file is only logged.
     */
    private void LoadParams() {
        ArrayList<String> strings = new ArrayList<String>();
        String[] tmp;
        File ReadParams = new File("USBHIDParams.ini");
        try {
            FileReader FR = new FileReader(ReadParams);
            BufferedReader BR = new BufferedReader(FR);
            try {
                String line;
                while ((line = BR.readLine()) != null) {
                    strings.add(line);
                }
                BR.close();
                tmp = strings.get(0).split(";");
                for (int i = 0; i < strings.size(); i++) {
                    tmp = strings.get(i).split("=");
                    if (tmp[0].equals("Period")) {
                        txtPeriod.setText(tmp[1]);
                        period = Integer.parseInt(tmp[1]);
                        request_timer.setDelay(period);
                    }
                    if (tmp[0].equals("btnAddCr") && tmp[1].equals("Selected")) {
                        btnAddCr.setSelected(true);
                    }
                    if (tmp[0].equals("btnAddLF") && tmp[1].equals("Selected")) {
                        btnAddLF.setSelected(true);
                    }
                    if (tmp[0].equals("btnHEX") && tmp[1].equals("Selected")) {
                        btnHEX.setSelected(true);
                    }
                    // Each dimension line starts from the panel's current size and changes one
                    // side. With width=800 followed by height=600, the panel first becomes 800
                    // wide, and the height line then reads that new width, giving 800×600.
                    Dimension size = new Dimension();
                    if (tmp[0].equals("Dimension.width")) {
                        size.width = panel1.getWidth();
                        size.height = panel1.getHeight();
                        if (!tmp[1].equals("")) {
                            size.width = Integer.parseInt(tmp[1]);
                            panel1.setPreferredSize(size);
                            panel1.setSize(size);
                        }
                    }
                    if (tmp[0].equals("Dimension.height")) {
                        size.width = panel1.getWidth();
                        size.height = panel1.getHeight();
                        if (!tmp[1].equals("")) {
                            size.height = Integer.parseInt(tmp[1]);
                            panel1.setPreferredSize(size);
                            panel1.setSize(size);
                        }
                    }
                }
            } catch (IOException e) {
                LOG.error("Error for read file: " + e.getMessage());
            } catch (Exception e) {
                LOG.error(e);
            }
        } catch (FileNotFoundException e) {
            LOG.error("Error for load params: " + e.getMessage());
        }
    }

    /**
     * Requires initCheckBoxAlwaysOnTop to have run first.
     */
    public boolean getCoverAllCheckBoxState() {
        return this.coverAllCheckBox.isSelected();
    }

    /**
     * Overwrites USBHIDParams.ini in the key=value format that LoadParams reads, with CRLF line
     * ends, which readLine accepts. The period text is written as typed. "UNSelected" values leave
     * the buttons unchanged on load.
     */
    public void SaveParams() {
        File saver = new File("USBHIDParams.ini");
        try {
            FileWriter FW = new FileWriter(saver);
            FW.append("Period=" + txtPeriod.getText() + "\r\n");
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
            FW.append("Dimension.width=" + panel1.getWidth() + "\r\n");
            FW.append("Dimension.height=" + panel1.getHeight() + "\r\n");
            FW.flush();
            FW.close();
        } catch (IOException e) {
            LOG.error("Error for save params: " + e.getMessage());
        }

    }

    /**
     * Overwrites MainParams.ini with the single line Terminal=USBHID.
     */
    private void SaveMainParams() {
        File saver = new File("MainParams.ini");
        try {
            FileWriter FW = new FileWriter(saver);
            FW.append("Terminal=USBHID\r\n");
            FW.flush();
            FW.close();
        } catch (IOException e) {
            LOG.error("Error for save params: " + e.getMessage());
        }
    }

}
