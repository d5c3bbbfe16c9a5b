/*
 * Runs a TCP/IP server terminal inside a Swing panel: the user types or selects lines, and they
 * are timestamped, logged in blue and sent to every connected client, while a background thread
 * drains each client's receive queue and logs that data in red. Widgets are built elsewhere and
 * handed in through the init methods, which also attach the action listeners. run() must come
 * after those calls: it wires the period field, loads TCPServerParams.ini, fills the terminal-type
 * combo and sets icons. Opening the port creates the server and starts two threads. DataReceiver
 * polls client queues, and ConnectionScanner resets the port once the server stops working. The
 * shared sending path is multiple_send, then sendCommand, then check_command, fired by the send
 * button, the timer or the cycle mode.
 */
package ru.privemex.TerminalCore;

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
import ru.privemex.hardware.Network.TCPIP.ConnectedClient;
import ru.privemex.hardware.Network.TCPIP.TCPIPServer;
import ru.privemex.icons.IconLoader;
import ru.privemex.utils.Systems;
import ru.privemex.utils.TimeServices;

public class TCPIP_serverTerminalCore extends JFrame {
	public static final Logger LOG = Logger.getLogger(TCPIP_serverTerminalCore.class);
	/**
	 * Replaced with a fresh instance by getFileName each time a save file name is proposed.
	 */
	private Calendar calendar = Calendar.getInstance();
    /**
     * Index of the last line sent from the current selection in the multi-line field; -1 means the
     * next send takes the first selected line.
     */
    private int ct_allocated_string = -1;
	/**
	 * Handshake flag shared by changeTerminalAction, which raises it, and fillCombo, which waits
	 * for it and then clears it.
	 */
	public TerminalChanged terminalChanged = new TerminalChanged();
	/**
	 * Updated from the panel size on every resize by the formMoved listener.
	 */
	public Dimension formDimension = new Dimension();
	/**
	 * Foreground colours used in the log pane: transmitted lines are written by sendCommand and
	 * received lines by DataReceiver.displayData.
	 */
	public Color TransmitColor = Color.blue;
	public Color ReceiveColor = Color.red;
	/**
	 * Index of the next line of the multi-line field to send in cycle mode; timerAction advances
	 * it after each cycled send and multiple_send wraps it back to 0.
	 */
	private int ct_string = 0;
	private boolean closeConnection = false;
	JFileChooser filesave = new JFileChooser();
	JFileChooser fileopen = new JFileChooser();
	DataReceiver dataReceiver;
	/**
	 * Set to this by run(); sendFileAction passes it on, so it stays null until run() has been
	 * called.
	 */
	public TCPIP_serverTerminalCore Me = null;
	TCPIPServer server;
	private ConnectionScanner connectionScanner;
	/**
	 * Timer delay in milliseconds; the period handlers raise any smaller value to 50 before
	 * applying it to request_timer.
	 */
	private int period = 1000;
	public Position position = new Position(0, 0);
	public JComboBox comboTerminalType;
    private JTextField txtPeriod;
    public JComboBox comboBaud;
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
    private JToggleButton btnInfo;
    private JScrollPane scrollPaneUP;
    private JSplitPane splitPaneUP;
    private JSplitPane splitPaneDown;
    private JToggleButton btnSettings;
    private JTextField txtAddress;
    private JTextField txtPort;

    
    /**
     * Records the chosen terminal name and raises the changed flag, which releases the wait loop
     * in fillCombo.
     */
    public ActionListener changeTerminalAction = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            terminalChanged.setTerminalName(comboTerminalType.getSelectedItem().toString());
            terminalChanged.setTerminalChanged(true);
            txtSendDown.grabFocus();
        }};
	
        
        
    /**
     * Attached to the option toggles (cycle, CR, LF, HEX, always-on-top); these only move focus
     * back to the multi-line field, because the toggle states are read later by sendCommand and
     * multiple_send.
     */
    public ActionListener grabMultipleTextFieldAction = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                txtSendDown.grabFocus();
            }};
        
            
    public ActionListener clearAction = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            txtLOG.setText("");
            btnClear.setSelected(false);
            txtSendDown.grabFocus();
        }};   
    
    
    /**
     * Opening needs both address and port to be non-empty, otherwise the toggle is reset and
     * nothing starts. The GUI is enabled before OpenPortHardware, which calls ClosePortGUI again
     * if the server fails to start.
     */
    public ActionListener openCloseAction = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            if (btnOpenClose.isSelected()) {
                if (!txtAddress.getText().equals("") && !txtPort.getText().equals("")) {
                    OpenPortGUI();
                    closeConnection = true;
                    OpenPortHardware();
                } else {
                    btnOpenClose.setSelected(false);
                }
            } else {
                ClosePortGUI();
                closeConnection = false;
                ClosePortHardware();
            }
            txtSendDown.grabFocus();
        }};
        
        
    /**
     * Only a file approved in the chooser is passed on, together with Me; the toggle is always
     * reset so it acts like a push button.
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
        }};
        
        
    /**
     * Proposes a timestamped name from getFileName and writes the whole log text with FileWriter,
     * so the platform default encoding applies; an I/O error is logged and the dialog result is
     * otherwise ignored.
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
        }};
        
    
    public ActionListener timerEnableAction = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            if (btnTimer.isSelected()) {
                try {
                    // The timer starts only with a number in the field. The timer delay itself
                    // comes from the period handlers and the saved settings.
                    Integer.parseInt(txtPeriod.getText());
                    request_timer.start();
                } catch (NumberFormatException formatExc) {
                    JOptionPane.showMessageDialog(panel1, "Period not a number format!", "Error", JOptionPane.ERROR_MESSAGE);
                    LOG.error(formatExc.getMessage());
                    LOG.debug("Введенный период не целое число");
                    btnTimer.setSelected(false);
                }
            } else {
                // Unchecking the timer toggle stops the periodic sends at once.
                request_timer.stop();
            }
            txtSendDown.grabFocus();
        }};
    
        
    /**
     * Sends the line picked by multiple_send. Any failure is only logged, and the toggle and focus
     * are still reset afterwards.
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
            // Compares class names case-insensitively, so only a source whose runtime class is
            // exactly JToggleButton is deselected; an instance of a subclass would not match.
            if (e.getSource().getClass().toString().toLowerCase().equals(JToggleButton.class.toString().toLowerCase())) {
                JToggleButton jToggleButton = (JToggleButton) e.getSource();
                jToggleButton.setSelected(false);
            }
            txtSendDown.grabFocus();
        }};

    
    public ActionListener infoAction = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            btnInfo.setSelected(false);
            txtSendDown.grabFocus();
        }};

    
    public ActionListener settingsAction = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            txtSendDown.grabFocus();
        }};

    /**
     * Each init method stores a component built elsewhere, and those taking a button also attach
     * its listener. All of them must be called before run(), which dereferences txtPeriod and
     * coverAllCheckBox, and before any send or port action uses the fields.
     */
    public void initTxtAddress(JTextField txt) {
        txtAddress = txt;
    };

    public void initTxtPort(JTextField txt) {
        txtPort = txt;
    };

    public void initTxtLOG(JTextPane txt) {
        txtLOG = txt;
    };

    public void initComboTerminalType(JComboBox comboBox) {
        comboTerminalType = comboBox;
        comboTerminalType.addActionListener(changeTerminalAction);
    };

    public void initTxtPeriod(JTextField textPeriod) {
        txtPeriod = textPeriod;
    };

    public void initBtnClear(JToggleButton btnClear) {
        this.btnClear = btnClear;
        this.btnClear.addActionListener(clearAction);
    };

    public void initBtnOpenClose(JToggleButton btnOpenClose) {
        this.btnOpenClose = btnOpenClose;
        this.btnOpenClose.addActionListener(openCloseAction);
    };

    public void initBtnTimer(JToggleButton btnTimer) {
        this.btnTimer = btnTimer;
        this.btnTimer.addActionListener(timerEnableAction);
    };

    public void initBtnCycleSend(JToggleButton btnCycleSend) {
        this.btnCycleSend = btnCycleSend;
        this.btnCycleSend.addActionListener(grabMultipleTextFieldAction);
    };

    public void initBtnAddCr(JToggleButton btnAddCr) {
        this.btnAddCr = btnAddCr;
        this.btnAddCr.addActionListener(grabMultipleTextFieldAction);
    };

    public void initBtnAddLF(JToggleButton btnAddLF) {
        this.btnAddLF = btnAddLF;
        this.btnAddLF.addActionListener(grabMultipleTextFieldAction);
    };

    public void initBtnHex(JToggleButton btnHEX) {
        this.btnHEX = btnHEX;
        this.btnHEX.addActionListener(grabMultipleTextFieldAction);
    };

    public void initBtnSendFile(JToggleButton btnSendFile) {
        this.btnSendFile = btnSendFile;
        this.btnSendFile.addActionListener(sendFileAction);
    };

    public void initBtnSave(JToggleButton btnSave) {
        this.btnSave = btnSave;
        this.btnSave.addActionListener(saveAction);
    };

    
    public void initCheckBoxAlwaysOnTop(JCheckBox chkAlwaysOnTop) {
        this.coverAllCheckBox = chkAlwaysOnTop;
        this.coverAllCheckBox.addActionListener(grabMultipleTextFieldAction);
    };
    
    public void initTxtSend(JTextField txtSend) {
        txtSendUP = txtSend;
    };

    public void initTxtSendMultiple(JTextArea txtSendMultiple) {
        txtSendDown = txtSendMultiple;
    };

    public void initPanel(JPanel panel) {
        panel1 = panel;
    };

    public void initBtnSend(JToggleButton btnSend) {
        btnSendUP = btnSend;
    };

    public void initBtnSendMultiple(JToggleButton btnSendMultiple) {
        btnSendDOWN = btnSendMultiple;
        btnSendDOWN.addActionListener(sendAction);
    };

    public void initBtnInfo(JToggleButton btnInfo) {
        this.btnInfo = btnInfo;
        this.btnInfo.addActionListener(infoAction);
    };

    public void initScrollPaneUP(JScrollPane scrollPaneUP) {
        this.scrollPaneUP = scrollPaneUP;
    };

    public void initSplitPaneUP(JSplitPane splitPaneUP) {
        this.splitPaneUP = splitPaneUP;
    };

    public void initSplitPaneDOWN(JSplitPane splitPaneDOWN) {
        this.splitPaneDown = splitPaneDOWN;
    }

    public void initBtnSettings(JToggleButton btnSettings) {
        this.btnSettings = btnSettings;
        this.btnSettings.addActionListener(settingsAction);
    };

    public void setVisibleCoverAllCheckBox(boolean isVisible) {
        this.coverAllCheckBox.setVisible(isVisible);
    };
    
    /**
     * Mutable x/y pair; setPosition replaces both coordinates together.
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

    /**
     * Holds the last selected terminal name plus a one-shot changed flag; the flag stays true
     * until a caller clears it with setTerminalChanged(false).
     */
    public class TerminalChanged {
        private boolean terminalChanged = false;
        private String terminalName = "";
        public TerminalChanged() {
            this.terminalChanged = false;
            this.terminalName = "";
        }
        public String getTerminalName() {
            return terminalName;
        }
        public void setTerminalName(String name) {
            this.terminalName = name;
        }
        public boolean isTerminalChanged() {
            return terminalChanged;
        }
        public void setTerminalChanged(boolean terminalChanged) {
            this.terminalChanged = terminalChanged;
        }
    }

    /**
     * Selecting an item can fire changeTerminalAction, which records the name and raises the
     * changed flag.
     */
    public void setTerminalType(String terminalType) {
        this.comboTerminalType.setSelectedItem(terminalType);
    }

	/**
	 * Fired by request_timer on each tick. Both branches send the line chosen by multiple_send; in
	 * cycle mode ct_string is advanced after the send, so the next tick takes the following line
	 * of the multi-line field.
	 */
	ActionListener timerAction = new ActionListener()  
    {  
        public void actionPerformed(ActionEvent evt) 
        {
            if (btnCycleSend.isSelected()) {
                try {
                    sendCommand(multiple_send());
                } catch (IOException e) {
                    LOG.error(e.getMessage());
                } catch (BadLocationException e) {
                    LOG.error(e.getMessage());
                } catch (Exception e1) {
                    LOG.error(e1.getMessage());
                }
                // Incremented even when the send failed, so a failing line is skipped rather than
                // retried; multiple_send wraps the index once it passes the last line.
                ct_string++;
            }
            if (!btnCycleSend.isSelected()) {
                try {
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
     * Watchdog thread started from its own constructor: it polls the server every 100 ms, and once
     * the server reports it is no longer working it tears down the connection and ends its own
     * loop.
     */
    private class ConnectionScanner extends Thread {
        private boolean working = false;

        public ConnectionScanner() {
            working = true;
            start();
        }

        @Override
        public void run() {
            while (working) {
                // проверяем, работает ли сервер
                if (!server.isWorking()) {
                    // ClosePortHardware also stops the receiver thread and the request timer, and
                    // ClosePortGUI resets the toggles. The scanner then exits, so a new one has to
                    // be created by the next open.
                    server.stopServer();
                    ClosePortHardware();
                    ClosePortGUI();
                    working = false;
                    LOG.debug("Connection closed...");
                }
                TimeServices.wait(100);
            }
        };
    };
    
    
	/**
	 * Polling thread started from its own constructor by OpenPortHardware. It repeatedly sweeps
	 * all clients of the server, drains their receive queues, formats the data and appends it to
	 * the log until stopThread clears working.
	 */
	public class DataReceiver extends Thread {
		public boolean working = false;
        String data = "";
        String str_out = "";
        /**
         * Timestamp of the last header written; a chunk whose hour, minute, second and millisecond
         * all match it is appended without a new header.
         */
        private String old_millisecond = (new SimpleDateFormat("S")).format(Calendar.getInstance().getTime());
        private String old_second = (new SimpleDateFormat("ss")).format(Calendar.getInstance().getTime());
        private String old_minutes = (new SimpleDateFormat("mm")).format(Calendar.getInstance().getTime());
        private String old_hours = (new SimpleDateFormat("hh")).format(Calendar.getInstance().getTime());
		public DataReceiver() {
			working = true;
			this.start();
        };

		@Override
		public void run() {
            int k = -1;
            while (working) {
                // The size is re-read on every iteration, so clients added or removed by the
                // server between iterations are taken into account.
                for (k = 0; k < server.clients.size(); k++) {
                    // The server monitor is held while the queue is drained and the text is
                    // displayed; the client's queue monitor is held only while draining it.
                    synchronized (server) {
                        ConnectedClient client = server.clients.get(k);
                        synchronized (client.TCPServerReceivedQueue) {
                            while(client.TCPServerReceivedQueue.hasNext()) {
                                data += client.TCPServerReceivedQueue.get();
                            }
                        }
                        // A queue with nothing pending leaves data empty, so that client is
                        // skipped apart from the short pause below.
                        if (!data.equals("")) {
                            LOG.debug("RECEIVED_DATA: " + data);
                            LOG.debug("RECEIVED_DATA (HEX BYTES): " + toHexString(data.toCharArray()));
                        }
                        if (!data.equals("")) {
                            // In HEX mode each char becomes two uppercase hex digits plus a space;
                            // for example "A\r" is logged as "41 0D ".
                            if (btnHEX.isSelected()) {
                                char[] tmp_char = new char[data.length()];
                                data.getChars(0, data.length(), tmp_char, 0);
                                data = toHexString(tmp_char);
                            } else {
                                // Each char is narrowed to its low byte and the bytes are decoded
                                // as cp1251. For example, a char holding 0xC0 becomes the
                                // character that cp1251 assigns to byte 0xC0.
                                char[] tmp_dat = data.toCharArray();
                                byte[] tmp_bytes = new byte[tmp_dat.length];
                                for (int j = 0; j < tmp_dat.length; j++) {
                                    tmp_bytes[j] = (byte) tmp_dat[j];
                                }
                                try {
                                    data = new String(tmp_bytes,"cp1251");
                                } catch (UnsupportedEncodingException e) {
                                    LOG.error("Error: ", e);
                                }
                            }
                            String time_millisecond = (new SimpleDateFormat("S")).format(Calendar.getInstance().getTime());
                            String time_seconds = (new SimpleDateFormat("ss")).format(Calendar.getInstance().getTime());
                            String time_minutes = (new SimpleDateFormat("mm")).format(Calendar.getInstance().getTime());
                            String time_hours = (new SimpleDateFormat("HH")).format(Calendar.getInstance().getTime());
                            // Pads the "S" millisecond field to three digits, so 7 becomes "007"
                            // and 45 becomes "045", and a two-digit value is never padded twice.
                            if (time_millisecond.length() == 2)
                                time_millisecond = "0" + time_millisecond;
                            if (time_millisecond.length() == 1)
                                time_millisecond = "00" + time_millisecond;
                            // Chunks received within the same millisecond as the previous header
                            // continue that log line without a new header.
                            if (old_millisecond.equals(time_millisecond) && old_second.equals(time_seconds) && old_minutes.equals(time_minutes) && old_hours.equals(time_hours)) {
                                if (data.contains("\n")) {
                                    data = data.replace("\n", " ");
                                }
                                str_out = data;
                                displayData();
                                data = "";
                            } else {
                                // Newlines are turned into spaces so that one received chunk
                                // always stays on a single log line behind its header.
                                if (data.contains("\n")) {
                                    data = data.replace("\n", " ");
                                }
                                // The leading newline is added only when the log already has text,
                                // so the first entry does not start with an empty line. The header
                                // shows the address field text and the client's port, for example
                                // "[host:port]14:07:09:045:>>data".
                                if (txtLOG.getText().length() > 0) {
                                    str_out = "\n[" + txtAddress.getText() + ":" + client.getPort() + "]" + time_hours + ":" + time_minutes + ":" + time_seconds + ":" + time_millisecond + ":>>" + data;
                                } else {
                                    str_out = "[" + txtAddress.getText() + ":" + client.getPort() + "]" + time_hours + ":" + time_minutes + ":" + time_seconds + ":" + time_millisecond + ":>>" + data;
                                }
                                displayData();
                                str_out = "";
                                data = "";
                                old_millisecond = time_millisecond;
                                old_second = time_seconds;
                                old_minutes = time_minutes;
                                old_hours = time_hours;
                            }
                            // Keeps only the newest 30000 characters of the log; at a length of
                            // 30450, for example, the first 450 characters are removed.
                            if (txtLOG.getDocument().getLength() > 30000) {
                                try {
                                    txtLOG.getDocument().remove(0, (txtLOG.getDocument().getLength() - 30000));
                                } catch (BadLocationException e) {
                                    LOG.error("Bad Location exception: ", e);
                                }
                            }
                        } // end if (!data.equals(""))
                    } // end synchronized(server)
                    // A 10 ms pause after each client plus another after each full sweep keeps the
                    // polling loop from spinning.
                    TimeServices.wait(10);
                } // end for(k < server.clients.size()
                TimeServices.wait(10);
            } // end while(working)
		};


        //Display in txtLOG a data of received stream
        private void displayData() {
            // Appends str_out at the end of the log in ReceiveColor and sets the document's
            // end-of-line property to "\n"; an insert failure is only logged.
            StyledDocument doc = txtLOG.getStyledDocument();
            SimpleAttributeSet attr = new SimpleAttributeSet();
            StyleConstants.setForeground(attr, ReceiveColor);
            doc.putProperty(DefaultEditorKit.EndOfLineStringProperty, "\n");
            try {
                txtLOG.getDocument().insertString(doc.getLength(), str_out, attr);
            } catch (BadLocationException e) {
                LOG.error("ERROR: " + e.getMessage());
            }
        };

		/**
		 * Only clears the flag; the thread ends after finishing its current sweep.
		 */
		public void stopThread() {
			working = false;
		};
		
	};

	/**
	 * Initial delay of 1000 ms matches the default period. Field initializers run in textual
	 * order, so timerAction is already set when this Timer is built.
	 */
	private Timer request_timer = new Timer(1000, timerAction);
	
	
	/// Main send data procedure
    public boolean sendCommand(String stri) throws IOException, BadLocationException, Exception {

        // An empty argument means that the single-line field is sent instead; if that is empty
        // too, len is 0 and the method sends and logs nothing.
        int len = 0;
        if (stri.equals("")) {
            len = txtSendUP.getText().length();
        } else {
            len = stri.length();
        }
        if (len > 0) {
            // Same three-digit millisecond padding as in DataReceiver, for example 7 becomes
            // "007".
            String time_millisecond = (new SimpleDateFormat("S")).format(Calendar.getInstance().getTime());
            String time_seconds = (new SimpleDateFormat("ss")).format(Calendar.getInstance().getTime());
            String time_minutes = (new SimpleDateFormat("mm")).format(Calendar.getInstance().getTime());
            String time_hours = (new SimpleDateFormat("HH")).format(Calendar.getInstance().getTime());
            if (time_millisecond.length() == 2)
                time_millisecond = "0" + time_millisecond;
            if (time_millisecond.length() == 1)
                time_millisecond = "00" + time_millisecond;
            String temp = txtLOG.getText();
            String out = "";
            if (stri.equals("")) {
                out = txtSendUP.getText();
            } else {
                out = stri;
            }
            // CR and LF are appended before escape decoding, so they are sent and also appear in
            // the hex log.
            if (btnAddCr.isSelected()) {
                out = out + "\r";
            }
            if (btnAddLF.isSelected()) {
                out = out + "\n";
            }
            String portname = txtAddress.getText() + ":" + txtPort.getText();
            char[] log_out = new char[out.length()];
            out.getChars(0, out.length(), log_out, 0);
            LOG.info("[" + portname + "] sending (ASCII): " + out + "\nsending (HEX bytes): " + toHexString(log_out));
            // out_send is the escape-decoded text that is actually transmitted, while out keeps
            // the typed form for the log unless HEX mode replaces it.
            String out_send = check_command(out);

            // In HEX mode the log shows the decoded bytes as hex pairs, for example "\\41" typed
            // is logged as "41 ".
            if (btnHEX.isSelected()) {
                char[] tmp_char = new char[out_send.length()];
                out_send.getChars(0, out_send.length(), tmp_char, 0);
                out = toHexString(tmp_char);
            }
            // Whenever the log is non-empty, a newline is inserted before the new entry whatever
            // its last character is, so each transmission starts on its own line.
            if (temp.length() > 0) {
                String tmp_sub = temp.substring(temp.length() - 1, temp.length());
                if (!(tmp_sub.equals("D")) && !(tmp_sub.equals("A")) && !(tmp_sub.equals("")) && !(tmp_sub.equals("\n"))) {
                    StyledDocument doc = txtLOG.getStyledDocument();
                    doc.putProperty(DefaultEditorKit.EndOfLineStringProperty, "\n");
                    txtLOG.getDocument().insertString(doc.getLength(), "\n", null);
                } else {
                    StyledDocument doc = txtLOG.getStyledDocument();
                    doc.putProperty(DefaultEditorKit.EndOfLineStringProperty, "\n");
                    txtLOG.getDocument().insertString(doc.getLength(), "\n", null);
                }
            }
            // Bytes of the display string, used below only to inspect the hex text in HEX mode.
            byte[] tmp_bytes = out.getBytes();
            // The display line strips the appended CR and/or LF by cutting one or two trailing
            // characters; with both options set the last check wins and removes two.
            String str = time_hours + ":" + time_minutes + ":" + time_seconds + ":" + time_millisecond + ":<<" + out;
            if (btnAddCr.isSelected()) {
                str = time_hours + ":" + time_minutes + ":" + time_seconds + ":" + time_millisecond + ":<<" + out.substring(0, out.length() - 1);
            }
            if (btnAddLF.isSelected()) {
                str = time_hours + ":" + time_minutes + ":" + time_seconds + ":" + time_millisecond + ":<<" + out.substring(0, out.length() - 1);
            }
            if (btnAddCr.isSelected() && btnAddLF.isSelected()) {
                str = time_hours + ":" + time_minutes + ":" + time_seconds + ":" + time_millisecond + ":<<" + out.substring(0, out.length() - 2);
            }
            // The hex text ends in "XY ", so the byte at length-3 is the high digit of the last
            // pair; 0D and 0A both give '0', and then no line break is added. Otherwise "\n" is
            // appended on Windows and "\r" on Linux.
            if (btnHEX.isSelected()) {
                if (tmp_bytes[tmp_bytes.length - 3] == '0' || tmp_bytes[tmp_bytes.length - 3] == 'D') {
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
            // Trims the log to its newest 30000 characters before adding the entry, the same limit
            // the receiver uses.
            if (txtLOG.getDocument().getLength() > 30000) {
                txtLOG.getDocument().remove(0, (txtLOG.getDocument().getLength() - 30000));
            }
        	// The log entry is written only while the open toggle is selected, so sends made while
        	// closed leave no trace in the log.
        	if (btnOpenClose.isSelected()) {
        		txtLOG.getDocument().insertString(doc.getLength(), str, attr);
        	}
        	
        	// Sends the decoded text to each connected client while holding the server.clients
        	// monitor, so the list cannot be changed through code that also locks it during the
        	// loop.
        	if (btnOpenClose.isSelected()) {
	            // transmit data
	            synchronized (server.clients) {
	                for (int k = 0; k < server.clients.size(); k++) {
	                    ConnectedClient client = server.clients.get(k);
	                    client.send(out_send);
	                }
	            }
        	}
        }
        // Returns true on every path that does not throw.
        return true;
    };

    /**
     * Picks the line to send: a selected text takes priority and is stepped through one selected
     * line per call. Otherwise, in cycle mode with the timer running, line ct_string is sent, and
     * in any other case the line holding the caret.
     */
    private String multiple_send() {
        int pos = txtSendDown.getCaretPosition();
        // split with limit 0 drops trailing empty lines; an empty field gives one empty string,
        // which makes sendCommand fall back to the single-line field.
        String[] s = txtSendDown.getText().split("\n", 0);
        if (s == null)
            return "";
        int sum_sym = 0;
        int current_line = 0;
        for (int i = 0; i < s.length; i++) {
            sum_sym += s[i].length() + 1;
            if (sum_sym > pos) {
                current_line = i;
                break;
            }
        }
        // Wraps the cycle index once lines were removed or the last line was sent.
        if (ct_string >= s.length) {
            ct_string = 0;
        }
        if ((btnCycleSend.getModel().isSelected()) && (request_timer.isRunning())) {
            // Each call moves to the next selected line and wraps after the last one; for three
            // selected lines the indices go 0, 1, 2, 0.
            if (txtSendDown.getSelectedText() != null) {
                String tmp = txtSendDown.getSelectedText();
                String[] tmp_buff = tmp.split("\n", 0);
                if (ct_allocated_string >= (tmp_buff.length - 1)) {
                    ct_allocated_string = -1;
                }
                ct_allocated_string++;
                return (tmp_buff[ct_allocated_string]);
            } else {
                ct_allocated_string = -1;
                return (s[ct_string]);
            }
        } else {
            // Manual sends step through the selection the same way, so repeated clicks walk the
            // selected lines.
            if (txtSendDown.getSelectedText() != null) {
                String tmp = txtSendDown.getSelectedText();
                String[] tmp_buff = tmp.split("\n", 0);
                if (ct_allocated_string >= (tmp_buff.length - 1)) {
                    ct_allocated_string = -1;
                }
                ct_allocated_string++;
                return (tmp_buff[ct_allocated_string]);
            } else {
                // Without a selection the selection counter is reset, so a later selection starts
                // again at its first line.
                ct_allocated_string = -1;
                return (s[current_line]);
            }
        }
    };

    // Replaces "\\XY" hex escapes with the corresponding character
    private String check_command(String input) throws UnsupportedEncodingException {
        // Works on the cp1251 bytes, and each output char is built from a byte, so the result
        // holds one char per input byte.
        byte[] input_bytes = input.getBytes("cp1251");
        byte[] digits = new byte[2];
        boolean high_is_hex = false;
        boolean low_is_hex = false;
        String new_str = "";
        for (int i = 0; i < input_bytes.length; i++) {
            // An escape must begin at least four bytes before the end, so the last three bytes are
            // always copied unchanged.
            if (i < input_bytes.length - 3) {
                // Two backslash bytes followed by two hex digits form one escape. For "A\\41" the
                // bytes are A, 5C, 5C, 34, 31: the digits give 4 and 1, code 0x41 is appended as
                // 'A', and i jumps past the escape.
                if (input_bytes[i] == 0x5C) {
                    if (input_bytes[i + 1] == 0x5C) {
                        digits[0] = input_bytes[i + 2];
                        digits[1] = input_bytes[i + 3];
                        // Each digit is mapped from ASCII 0-9, A-F or a-f to its value 0-15; any
                        // other byte leaves its flag false.
                        if ((digits[0] > 0x2F) && (digits[0] < 0x3A)) {
                            digits[0] -= 0x30;
                            high_is_hex = true;
                        }
                        if ((digits[0] > 0x40) && (digits[0] < 0x47)) {
                            digits[0] -= 0x37;
                            high_is_hex = true;
                        }
                        if ((digits[0] > 0x60) && (digits[0] < 0x67)) {
                            digits[0] -= 0x57;
                            high_is_hex = true;
                        }
                        if ((digits[1] > 0x2F) && (digits[1] < 0x3A)) {
                            digits[1] -= 0x30;
                            low_is_hex = true;
                        }
                        if ((digits[1] > 0x40) && (digits[1] < 0x47)) {
                            digits[1] -= 0x37;
                            low_is_hex = true;
                        }
                        if ((digits[1] > 0x60) && (digits[1] < 0x67)) {
                            digits[1] -= 0x57;
                            low_is_hex = true;
                        }
                        // If either digit is not hex, all four bytes are copied back literally, so
                        // "\\ZZ" reaches the client unchanged.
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
                        // Together with the loop's own increment this skips all four bytes of the
                        // sequence.
                        i += 3;
                    } else {
                        // A single backslash is plain text.
                        new_str += '\\';
                    }
                } else {
                    new_str += (char) input_bytes[i];
                }
            } else {
                new_str += (char) input_bytes[i];
            }
        }
        return new_str;
    };

    /**
     * Masks each char to its low 8 bits and writes two uppercase hex digits plus a space, so {'A',
     * '\r'} gives "41 0D " with a trailing space.
     */
    private final String toHexString(char[] res) {
        StringBuffer buf = new StringBuffer(res.length << 1);
        for (int ii = 0; ii < res.length; ii++) {
            String digit = Integer.toHexString(0xff & res[ii]);
            if (digit.length() == 1) {
                digit = "0" + digit;
            }
            buf.append(digit);
            buf.append(" ");
        }
        return buf.toString().toUpperCase();
    }



    /**
     * On leaving the period field, an empty value becomes 50, and any number below 50 is raised to
     * 50 before being applied as the timer delay. For example "20" becomes 50, while "abc" shows
     * an error and keeps the old delay.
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
     * Sends focus straight on to the multi-line field whenever the listened component gains it.
     */
    FocusListener changeFocus = new FocusListener() {
        public void focusGained(FocusEvent e) {
            txtSendDown.grabFocus();
        }
        public void focusLost(FocusEvent e) {
        }
    };

        /**
         * Whenever the lower split pane reports a new last divider location, the divider is set
         * back to 30 pixels and the root pane is revalidated.
         */
        PropertyChangeListener splitterDOWN = new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent changeEvent) {
                // keeps the lower divider fixed once 'lastDividerLocation' changes
                String propertyName = changeEvent.getPropertyName();
                if (propertyName.equals(JSplitPane.LAST_DIVIDER_LOCATION_PROPERTY)) {
                    splitPaneDown.setDividerLocation(30);
                    getRootPane().revalidate();
                }
            }
        };


	public class PeriodChanged implements DocumentListener {
        /**
         * Shows an error for each edit that leaves a non-integer, including an empty field after
         * deleting all digits; it does not change the timer.
         */
        public void insertUpdate(DocumentEvent e) {
            try {
                Integer.parseInt(txtPeriod.getText());
            } catch (NumberFormatException formatExc) {
                JOptionPane.showMessageDialog(panel1, "Period not a number format!", "Error", JOptionPane.ERROR_MESSAGE);
                LOG.error(formatExc.getMessage());
                LOG.debug("Введенный период не целое число");
            }
        };
        public void removeUpdate(DocumentEvent e)  {
            try {
                Integer.parseInt(txtPeriod.getText());
            } catch (NumberFormatException formatExc) {
                JOptionPane.showMessageDialog(panel1, "Period not a number format!", "Error", JOptionPane.ERROR_MESSAGE);
                LOG.error(formatExc.getMessage());
                LOG.debug("Введенный период не целое число");
            }
        };
        public void changedUpdate(DocumentEvent e) {
        };
    }

	public class DataChanged implements DocumentListener {
        /**
         * Moves the caret to the end after every insert so the log view follows new text; errors
         * are only logged.
         */
        public void insertUpdate(DocumentEvent e) {
            try {
                Document document = txtLOG.getDocument();
                txtLOG.setCaretPosition(document.getLength());
            } catch (Exception e1) {
                LOG.error(e1.getMessage());
            }
        };
        public void removeUpdate(DocumentEvent e)  {
        };
        public void changedUpdate(DocumentEvent e) {
        };
    }

    /**
     * Builds a name of the form year_month_day(hour-minute-second).txt without zero padding. MONTH
     * is zero-based and needs +1, and HOUR is the 12-hour field, so 14:07:09 is written as 2-7-9.
     */
    private String getFileName() {
        calendar = Calendar.getInstance();
        StringBuilder s = new StringBuilder();
        s.append(calendar.get(Calendar.YEAR)).append("_");
        s.append(calendar.get(Calendar.MONTH) + 1).append("_");
        s.append(calendar.get(Calendar.DAY_OF_MONTH)).append("(");
        s.append(calendar.get(Calendar.HOUR)).append("-");
        s.append(calendar.get(Calendar.MINUTE)).append("-");
        s.append(calendar.get(Calendar.SECOND)).append(").txt");
        return s.toString();
    }

    KeyAdapter periodHandler = new KeyAdapter() {
        @Override
        public void keyReleased(KeyEvent e) {
            // The period is applied only on Enter release.
            if (e.getKeyCode() == KeyEvent.VK_ENTER) {

                // Same rules as the focus listener: empty becomes 50, values below 50 are raised
                // to 50, and a non-number shows an error while the delay stays unchanged.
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

    // Disable all GUI components, exclude "open" button
    private void ClosePortGUI() {
        // Setting a toggle's selection from code does not fire its ActionListener, so deselecting
        // the timer here does not stop request_timer; ClosePortHardware stops it separately.
        btnOpenClose.setSelected(false);
        btnSendDOWN.setEnabled(false);
        btnTimer.setEnabled(false);
        btnCycleSend.setEnabled(false);
        btnSendFile.setEnabled(false);
        btnTimer.setSelected(false);
    };

    // Stop TCP/IP server
    public void TcpServerDisconnect() {
        // Any exception is logged and the GUI is still reset. This includes a server or receiver
        // that was never created because the port was never opened.
        try {
            if (server.isWorking()) {
                server.stopServer(); //закрываем socket
            }
            // Stops the receiver even when the server had already stopped working, as happens when
            // called from ConnectionScanner.
            dataReceiver.stopThread();
            LOG.info("closing server socket...");
            ClosePortGUI();
        } catch (Exception ex) {
            LOG.error("init error: " + ex.getMessage());
            ClosePortGUI();
        }
    };

    // Stop TCP/IP server and request timer
    private void ClosePortHardware() {
        TcpServerDisconnect();
        // Stopping the timer here ends the periodic sends together with the connection.
        if (request_timer.isRunning())
            request_timer.stop();
    };


    // Enable all GUI components, exclude "open" button and "address", "port" fields
    private void OpenPortGUI() {
        btnOpenClose.setSelected(true);
        btnSendDOWN.setEnabled(true);
        btnTimer.setEnabled(true);
        btnCycleSend.setEnabled(true);
        btnSendFile.setEnabled(true);
    };

    // Trying to start TCP/IP server
    private void OpenPortHardware() {
        // init tcp/ip server
        try {
            // The port text must parse as an integer; otherwise the GUI is reset and no server or
            // threads are created.
            server = new TCPIPServer(txtAddress.getText(), Integer.parseInt(txtPort.getText()));
        } catch (NumberFormatException ex) {
            LOG.error("Port is not a number: " + ex.getMessage());
            ClosePortGUI();
            return;
        }
        // Waits 500 ms so the server has time to report whether it started before isWorking is
        // checked.
        TimeServices.wait(500);
        if (!server.isWorking()) { // in this case server was not started
            ClosePortGUI();
        } else {
            // Both threads start themselves in their constructors and both read the server field,
            // so they are created only after it is set.
            dataReceiver = new DataReceiver();
            connectionScanner = new ConnectionScanner();
        }
    };

    @Override
    public void setVisible(boolean visible) {
        // Visibility is delegated to panel1 rather than the frame, so initPanel must have been
        // called before these methods are used.
        panel1.setVisible(visible);
    };
 
    @Override
    public boolean isVisible() {
        return panel1.isVisible();
    };

    public JPanel getMainPanel() {
        return panel1;
    };
    
	public void run() {
        // Me must be set before any file send, since sendFileAction passes it on.
        Me = this;
        txtPeriod.addFocusListener(periodFocusListener);
        txtPeriod.addKeyListener(periodHandler);
        coverAllCheckBox.setVisible(true);

        // Settings are loaded before the combo is filled, so saved period, address, port, toggles
        // and size are in place before fillCombo waits for the terminal change.
        LoadParams();
        fillCombo();
        loadIcons();
    };
    


    ComponentListener formMoved = new ComponentListener() {
		public void componentResized(ComponentEvent e) {
            // Records the panel size, not the frame's, since the panel is what this class shows.
            formDimension.height = panel1.getHeight();
            formDimension.width = panel1.getWidth();
		};

		public void componentMoved(ComponentEvent e) {
		};

		public void componentShown(ComponentEvent e) {
		};

		public void componentHidden(ComponentEvent e) {
		};
    };

    public void fillCombo() {
        // Adds every connection type and selects the third, then blocks the calling thread in 25
        // ms steps until changeTerminalAction has raised the flag. The flag is cleared again so
        // later selections can be detected, which requires initComboTerminalType to have
        // registered that listener.
        for (int i = 0; i < Constants.CONNTYPES.length; i++) {
            comboTerminalType.addItem(Constants.CONNTYPES[i]);
        }

        comboTerminalType.setSelectedItem(Constants.CONNTYPES[2]);
        while (!terminalChanged.isTerminalChanged()) {
            TimeServices.wait(25);
        }
        terminalChanged.setTerminalChanged(false);
    };

    public void blockTerminalType(boolean blocking) {
        if (blocking)
            comboTerminalType.setEnabled(false);
        else
            comboTerminalType.setEnabled(true);
    };
        
    /**
     * Gives each toggle its icon and tooltip from IconLoader and GUI; all listed buttons must
     * already have been set through their init methods.
     */
    public void loadIcons() {
        IconLoader iconLoader = new IconLoader();
        GUI gui = new GUI();
        ImageIcon imgIco;
        imgIco = iconLoader.getImage(iconLoader.icon.BLANK);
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
        imgIco = iconLoader.getImage(iconLoader.icon.HELP);
        gui.toggleButtonInit(btnInfo, imgIco, gui.tooltips.HELP);
        imgIco = iconLoader.getImage(iconLoader.icon.SETTINGS);
        gui.toggleButtonInit(btnSettings, imgIco, gui.tooltips.SETTINGS);
    };

    
    /**
     * Returns true if any item equals the string, using the item's equals method; an empty combo
     * gives false.
     */
    private boolean FindInCombo(JComboBox combo, String string) {
        for (int i = 0; i < combo.getItemCount(); i++){
            if (combo.getItemAt(i).equals(string)) {
                return true;
            }
        }
        return false;
    }

    //Load saved params from server parameters file
    private void LoadParams() {
        String line;
        ArrayList<String> strings = new ArrayList<>();
        String[] tmp;
        // Read from the working directory; a missing file is logged and every field keeps its
        // current value.
        File ReadParams = new File( "TCPServerParams.ini" );
        try {
            FileReader FR = new FileReader( ReadParams );
            BufferedReader BR = new BufferedReader( FR );
            try {
                while ((line = BR.readLine()) != null) {
                    strings.add(line);
                }
                BR.close();
                // With an empty file, get(0) throws and the generic catch logs it, so no setting
                // is applied.
                tmp = strings.get(0).split(";");
                // Each line is split on "=" and matched by key. A line without "=" or with a
                // non-numeric Period throws, and the catch then stops processing of all remaining
                // lines.
                for (int i = 0; i < strings.size(); i++) {
                    tmp = strings.get(i).split("=");

                    // The saved period is applied to the timer as read, without the 50 ms floor
                    // that the period handlers enforce.
                    if (tmp[0].equals("Period")) {
                        txtPeriod.setText(tmp[1]);
                        period = Integer.parseInt(tmp[1]);
                        request_timer.setDelay(period);
                    }
                    if (tmp[0].equals("Address")) {
                        txtAddress.setText(tmp[1]);
                    }
                    if (tmp[0].equals("Port")) {
                        txtPort.setText(tmp[1]);
                    }
                    // Only "Selected" changes a toggle; "UNSelected" leaves it in its current
                    // state.
                    if ((tmp[0].equals("btnAddCr")) && (tmp[1].equals("Selected"))) {
                        btnAddCr.setSelected(true);
                    }
                    if ((tmp[0].equals("btnAddLF")) && (tmp[1].equals("Selected"))) {
                        btnAddLF.setSelected(true);
                    }
                    if ((tmp[0].equals("btnHEX")) && (tmp[1].equals("Selected"))) {
                        btnHEX.setSelected(true);
                    }
                    // Width and height arrive on separate lines, so each keeps the panel's current
                    // other dimension and sets both the preferred and the actual size.
                    if (tmp[0].equals("Dimension.width")){
                        Dimension size = new Dimension();
                        size.width = panel1.getWidth();
                        size.height = panel1.getHeight();
                        if (!(tmp[1].equals(""))) {
                            size.width = Integer.parseInt(tmp[1]);
                            panel1.setPreferredSize(size);
                            panel1.setSize(size);
                        }
                    }
                    if (tmp[0].equals("Dimension.height")){
                        Dimension size = new Dimension();
                        size.width = panel1.getWidth();
                        size.height = panel1.getHeight();
                        if (!(tmp[1].equals(""))) {
                            size.height = Integer.parseInt(tmp[1]);
                            panel1.setPreferredSize(size);
                            panel1.setSize(size);
                        }
                    }
                }
            } catch (IOException e) {
                LOG.error("Error for read file: " + e.getMessage());
            } catch (Exception e1) {
                LOG.error(e1);
            }
        } catch (FileNotFoundException e) {
            LOG.error("Error for load params: " + e.getMessage());
        }

    };
    
    public boolean getCoverAllCheckBoxState() {
        return coverAllCheckBox.isSelected();
    };
    
    public void SaveParams() {
        // Writes the same key=value lines that LoadParams reads; readLine drops the CRLF endings,
        // so the values load back unchanged.
        File saver = new File( "TCPServerParams.ini" ) ;
        try {
            FileWriter FW = new FileWriter(saver);
            FW.append("Period=" + txtPeriod.getText() + "\r\n");
            FW.append("Address=" + txtAddress.getText() + "\r\n");
            FW.append("Port=" + txtPort.getText() + "\r\n");

            if (btnAddCr.isSelected()) {
                FW.append("btnAddCr=Selected\r\n");
            }
            // Each toggle is written as either Selected or UNSelected, so every key is present in
            // the file.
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

    };

    private void SaveMainParams() {
        // Overwrites MainParams.ini with a single Terminal line naming the TCP/IP server socket
        // terminal.
        File saver = new File( "MainParams.ini" ) ;
        try {
            FileWriter FW = new FileWriter(saver);
            FW.append("Terminal=TCP/IP:Server socket\r\n");
            FW.flush();
            FW.close();
        } catch (IOException e) {
            LOG.error("Error for save params: " + e.getMessage());
        }

    };
    
}
