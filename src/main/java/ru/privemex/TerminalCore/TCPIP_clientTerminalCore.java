/*
 * A Swing controller for a TCP/IP client terminal. Widgets are handed in through the init methods,
 * and most of those methods attach one of the action listeners. The open/close toggle builds a
 * TCPIPClient and starts two threads: DataReceiver drains the client's receive queue into the log
 * pane as timestamped red lines, and ConnectionScanner resets the GUI when the client stops
 * working. Outgoing text is picked by multiple_send, then sendCommand expands \\XX escapes, logs
 * the text in blue and sends it. A Swing Timer can repeat sends. The init methods must all run
 * before run(), because run(), the listeners and loadIcons dereference those widgets.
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
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import javax.swing.ImageIcon;
import javax.swing.JButton;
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
import ru.privemex.hardware.Network.TCPIP.TCPIPClient;
import ru.privemex.icons.IconLoader;
import ru.privemex.utils.Systems;
import ru.privemex.utils.TimeServices;

/**
 * Extends JFrame, but setVisible and isVisible are redirected to panel1. The visible surface is
 * therefore the panel that getMainPanel returns, not the frame.
 */
public class TCPIP_clientTerminalCore extends JFrame{
    public static final Logger LOG=Logger.getLogger(TCPIP_clientTerminalCore.class);
    /**
     * getFileName replaces this with a fresh instance on every call, so its stored value matters
     * only inside that method.
     */
    private Calendar calendar=Calendar.getInstance();
        
    /**
	 * Показывает или скрывает элемент "Поверх всех окон"
	 * @param isVisible видимость элемента
	 */
    public void setVisibleCoverAllCheckBox(boolean isVisible){
    	// Requires initCheckBoxAlwaysOnTop to have run first, otherwise the field is still null.
    	this.coverAllCheckBox.setVisible(isVisible);
    }

    
    /**
     * -1 means no line of the current selection has been sent yet. multiple_send increments before
     * indexing, so the first send from a selection uses index 0.
     */
    private int ct_allocated_string=-1;//счетчик текущей строки выделения
    /**
     * Объект события изменения вида терминала
     */
    public TerminalChanged terminalChanged = new TerminalChanged();
    /**
     * Updated only by the formMoved listener, which copies panel1's size on each resize.
     */
    public Dimension formDimension = new Dimension();

    /**
     * Цвет строки отправки
     */
    public Color TransmitColor= Color.blue;
    /**
     * Цвет строки приема
     */
    public Color ReceiveColor = Color.red;
    /**
     * Records the chosen terminal name and raises the change flag. JComboBox fires this from
     * addItem and setSelectedItem, so selections made in code set the flag just like user picks
     * do.
     */
    public ActionListener changeTerminalAction = new ActionListener() {
		
		@Override
		public void actionPerformed(ActionEvent arg0) {
			terminalChanged.setTerminalName(comboTerminalType.getSelectedItem().toString());
        	terminalChanged.setTerminalChanged(true);
        	TCPIP_clientTerminalCore.this.txtSendDown.grabFocus();
		}
	};
    
    
    /**
     * Shared by the CR, LF, HEX, cycle and always-on-top toggles. It only returns focus to the
     * multi-line send field. The toggles' states are read later, when sendCommand and
     * multiple_send run.
     */
    public ActionListener grabMultipleTextFieldAction = new ActionListener() {
		
		@Override
		public void actionPerformed(ActionEvent e) {
			TCPIP_clientTerminalCore.this.txtSendDown.grabFocus();
		}
	};
	/**
     * Действие очиистки экрана
     */
    public ActionListener clearAction = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
        	// Replacing the whole text also removes all colour attributes. btnClear is a toggle
        	// used as a push button, so it is deselected right after.
        	TCPIP_clientTerminalCore.this.txtLOG.setText("");
			TCPIP_clientTerminalCore.this.btnClear.setSelected(false);
			TCPIP_clientTerminalCore.this.txtSendDown.grabFocus();
		}
	};
	
	/**
     * Действие открытия/закрытия порта
     */
    public ActionListener openCloseAction = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			// The button's new selected state decides the direction. An empty address or port
			// undoes the toggle, and nothing is opened.
			if (TCPIP_clientTerminalCore.this.btnOpenClose.isSelected()){
				if (txtAddress.getText().equals("") || txtPort.getText().equals("")) {
					TCPIP_clientTerminalCore.this.btnOpenClose.setSelected(false);
				} else {
					TCPIP_clientTerminalCore.this.OpenPortGUI();
					// Cleared before connecting so that ConnectionScanner treats a later drop as
					// unexpected and shows the "Connection lost" dialog.
					TCPIP_clientTerminalCore.this.closeConnection=false;
					TCPIP_clientTerminalCore.this.OpenPortHardware();
				}
			}else{
				TCPIP_clientTerminalCore.this.ClosePortGUI();
				// Set before closing so that the scanner, which sees the client stop working, ends
				// its loop without showing the error dialog.
				TCPIP_clientTerminalCore.this.closeConnection=true;
		    	TCPIP_clientTerminalCore.this.ClosePortHardware();
			}
			TCPIP_clientTerminalCore.this.txtSendDown.grabFocus();
		}
	};

	public ActionListener sendFileAction = new ActionListener() {
		
		@Override
		public void actionPerformed(ActionEvent e) {
			//Get file to send
			int ret=TCPIP_clientTerminalCore.this.fileopen.showDialog(null, "Открыть файл");
			File file;
			if (ret==JFileChooser.APPROVE_OPTION){
				file=TCPIP_clientTerminalCore.this.fileopen.getSelectedFile();
				// Receives the chosen file and this terminal instance through Me. Cancelling the
				// dialog creates nothing.
				new FileSenderThread(file, TCPIP_clientTerminalCore.this.Me);
			}
			TCPIP_clientTerminalCore.this.btnSendFile.setSelected(false);
			TCPIP_clientTerminalCore.this.txtSendDown.grabFocus();
		}

    	
    	
    };


    
    /**
     * Действие кнопки сохранения содержимого приемника
     */
    public ActionListener saveAction = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			// The default name comes from getFileName, in the form
			// year_month_day(hour-minute-second).txt, so each save proposes a new name.
			File tmp=new File(TCPIP_clientTerminalCore.this.getFileName());
			FileWriter os;
			TCPIP_clientTerminalCore.this.filesave.setSelectedFile(tmp);
			int ret=TCPIP_clientTerminalCore.this.filesave.showSaveDialog(null);
			if (ret==JFileChooser.APPROVE_OPTION){
				try{
					// Writes the pane's plain text only, so colours are lost. FileWriter uses the
					// platform's default charset.
					os=new FileWriter(TCPIP_clientTerminalCore.this.filesave.getSelectedFile().getPath());
					os.write(TCPIP_clientTerminalCore.this.txtLOG.getText());
					os.close();
					TCPIP_clientTerminalCore.LOG.info("File saved: "+TCPIP_clientTerminalCore.this.filesave.getSelectedFile().getPath());
				}catch (IOException e1) {
					e1.printStackTrace();
					TCPIP_clientTerminalCore.LOG.error("File saving failed: "+e1.getMessage());
				}
			}
			TCPIP_clientTerminalCore.this.btnSave.setSelected(false);
			TCPIP_clientTerminalCore.this.txtSendDown.grabFocus();
		}
	};
	
	/**
     * Действие включения таймера
     */
	
	public ActionListener timerEnableAction = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {

			// The parse here only checks that the period is a whole number. The timer's delay
			// itself is set by the period focus and Enter handlers and by LoadParams.
			if (TCPIP_clientTerminalCore.this.btnTimer.isSelected()){
		    	//проверяем, введены ли в период числа
				try {
					Integer.parseInt(TCPIP_clientTerminalCore.this.txtPeriod.getText());
					TCPIP_clientTerminalCore.this.request_timer.start();
				} catch (NumberFormatException formatExc) {
					JOptionPane.showMessageDialog(TCPIP_clientTerminalCore.this.panel1, "Period not a number format!", "Error", JOptionPane.ERROR_MESSAGE);
					TCPIP_clientTerminalCore.LOG.error(formatExc.getMessage());
					TCPIP_clientTerminalCore.LOG.debug("Введенный период не целое число");
					// On a bad period the toggle is undone, so the button never shows "on" while
					// the timer is stopped.
					TCPIP_clientTerminalCore.this.btnTimer.setSelected(false);
				}
			}else{//останавливаем таймер
				TCPIP_clientTerminalCore.this.request_timer.stop();
			}
			TCPIP_clientTerminalCore.this.txtSendDown.grabFocus();
		}
	};

	/**
	 * обработчик события нажатия на кнопку отправки
	 */
	public ActionListener sendAction=new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			try {
				// Send errors are only logged, so the button and focus reset below still run after
				// a failure.
				TCPIP_clientTerminalCore.this.sendCommand(multiple_send());
			} catch (IOException e1) {
				LOG.error("IOException:"+e1.getMessage());
			} catch (BadLocationException e1) {
				LOG.error("Bad Location Exception:"+e1.getMessage());
			} catch (Exception e1) {
				LOG.error("Exception:"+e1.getMessage());
			}
			// Compares class names, so the reset applies only when the source's class is exactly
			// JToggleButton, not a subclass of it.
			if (e.getSource().getClass().toString().toLowerCase().equals(JToggleButton.class.toString().toLowerCase())){
				JToggleButton jToggleButton = (JToggleButton)e.getSource();
				jToggleButton.setSelected(false);
			} 
			TCPIP_clientTerminalCore.this.txtSendDown.grabFocus();
		}
	};
	/**
	 * обработчик события нажатия на кнопу "Справка" 
	 */
	public ActionListener infoAction = new ActionListener() {
		
		@Override
		public void actionPerformed(ActionEvent e) {
			
			// Only returns the toggle to its unpressed state and moves focus. No help content is
			// shown here.
			TCPIP_clientTerminalCore.this.btnInfo.setSelected(false);
			TCPIP_clientTerminalCore.this.txtSendDown.grabFocus();
		}
	};
	
	/**
	 * обработчик события нажатия на кнопу "Настройки" 
	 */
	public ActionListener settingsAction = new ActionListener() {
		
		@Override
		public void actionPerformed(ActionEvent e) {
			TCPIP_clientTerminalCore.this.txtSendDown.grabFocus();
		}
	};

	/**
	 * Адрес хоста
	 */
	private JTextField txtAddress;
	/**
	 * порт сервера
	 */
	private JTextField txtPort;
	/**
	 * инициализация адреса хоста
	 */
	public void initTxtAddress(JTextField txt){
		this.txtAddress = txt;
	}
	/**
	 * инициализация порта сервера
	 */
	public void initTxtPort(JTextField txt){
		this.txtPort = txt;
	}
	
	/**
	 * Receives both receive and transmit entries. DataReceiver appends to it from its own thread,
	 * and the Swing handlers append on the event thread. Both writers trim it to the last 30000
	 * characters.
	 */
	private JTextPane txtLOG;

	public void initTxtLOG(JTextPane txt){
		this.txtLOG=txt;
	}
	/**
	 * Выбор терминала
	 */
    public JComboBox comboTerminalType;
    private JComboBox comboPortName;
    private JButton btnUpdatePorts;
    public JComboBox comboBaud;
    private JComboBox comboDataBits;
    private JComboBox comboStopBits;
    private JComboBox comboDTR;
    private JComboBox comboFlowControl;
    private JComboBox comboParity;
    public void initComboTerminalType(JComboBox comboBox){
        this.comboTerminalType=comboBox;
        // Registering here means fillCombo's addItem and setSelectedItem calls reach
        // changeTerminalAction, which fillCombo depends on.
        this.comboTerminalType.addActionListener(changeTerminalAction);

    }
	private JTextField txtPeriod;
	public void initTxtPeriod(JTextField textPeriod){
		this.txtPeriod=textPeriod;
	}
	private JToggleButton btnClear;
	public void initBtnClear(JToggleButton btnClear){
		this.btnClear=btnClear;
		this.btnClear.addActionListener(clearAction);
	}
	private JToggleButton btnOpenClose;
	/**
	 * The pattern is the same for each button: store the widget, then attach the listener that
	 * reads it back through the field.
	 */
	public void initBtnOpenClose(JToggleButton btnOpenClose){
		this.btnOpenClose=btnOpenClose;
		this.btnOpenClose.addActionListener(openCloseAction);
	}
	private JToggleButton btnTimer;
	public void initBtnTimer(JToggleButton btnTimer){
		this.btnTimer=btnTimer;
		this.btnTimer.addActionListener(timerEnableAction);
	}
	private JToggleButton btnCycleSend;
	public void initBtnCycleSend(JToggleButton btnCycleSend){
		this.btnCycleSend=btnCycleSend;
		this.btnCycleSend.addActionListener(grabMultipleTextFieldAction);
	}
	private JToggleButton btnAddCr;
	public void initBtnAddCr(JToggleButton btnAddCr){
		this.btnAddCr=btnAddCr;
		this.btnAddCr.addActionListener(grabMultipleTextFieldAction);
	}
	private JToggleButton btnAddLF;
	public void initBtnAddLF(JToggleButton btnAddLF){
		this.btnAddLF=btnAddLF;
		this.btnAddLF.addActionListener(grabMultipleTextFieldAction);
	}
	private JToggleButton btnHEX;
	public void initBtnHex(JToggleButton btnHEX){
		this.btnHEX=btnHEX;
		this.btnHEX.addActionListener(grabMultipleTextFieldAction);
	}
	private JToggleButton btnSendFile;
	public void initBtnSendFile(JToggleButton btnSendFile){
		this.btnSendFile=btnSendFile;
		this.btnSendFile.addActionListener(sendFileAction);
	}
	private JToggleButton btnSave;
	public void initBtnSave(JToggleButton btnSave){
		this.btnSave=btnSave;
		this.btnSave.addActionListener(saveAction);
	}
	/**
	 * элемент CheckBox поверх всех окон
	 */
	private JCheckBox coverAllCheckBox;
	/**
	 * The checkbox only refocuses here. Its state is read by outside code through
	 * getCoverAllCheckBoxState.
	 */
	public void initCheckBoxAlwaysOnTop(JCheckBox chkAlwaysOnTop){
		this.coverAllCheckBox=chkAlwaysOnTop;
		this.coverAllCheckBox.addActionListener(grabMultipleTextFieldAction);
	}
	private JTextField txtSendUP;
	public void initTxtSend(JTextField txtSend){
		// The single-line field is used by sendCommand only when it is passed an empty string.
		this.txtSendUP=txtSend;
	}
	private JTextArea txtSendDown;
	public void initTxtSendMultiple(JTextArea txtSendMultiple){
		// The multi-line field is the source for multiple_send and the focus target of every
		// handler.
		this.txtSendDown=txtSendMultiple;
	}
	
	private JPanel panel1;
	public void initPanel(JPanel panel){
		this.panel1=panel;
	}
	private JToggleButton btnSendUP;
	public void initBtnSend(JToggleButton btnSend){
		this.btnSendUP=btnSend;
	}
	private JToggleButton btnSendDOWN;
	public void initBtnSendMultiple(JToggleButton btnSendMultiple){
		this.btnSendDOWN=btnSendMultiple;
		this.btnSendDOWN.addActionListener(sendAction);
	}
	private JToggleButton btnInfo;
	public void initBtnInfo(JToggleButton btnInfo){
		this.btnInfo=btnInfo;
		this.btnInfo.addActionListener(infoAction);
	}
	private JScrollPane scrollPaneUP;
	public void initScrollPaneUP(JScrollPane scrollPaneUP){
		this.scrollPaneUP=scrollPaneUP;
	}
	private JSplitPane splitPaneUP;
	public void initSplitPaneUP(JSplitPane splitPaneUP){
		this.splitPaneUP=splitPaneUP;
	}
	private JSplitPane splitPaneDown;
	public void initSplitPaneDOWN(JSplitPane splitPaneDOWN){
		this.splitPaneDown=splitPaneDOWN;
	}
	private JToggleButton btnSettings;
	public void initBtnSettings(JToggleButton btnSettings){
		this.btnSettings=btnSettings;
		this.btnSettings.addActionListener(settingsAction);
	}
    /**
     * A plain mutable x/y pair. The public position field starts at (0,0) and is changed only
     * through setPosition.
     */
    public class Position{
    	private int x;
    	private int y;
    	public Position(int x, int y){
    		this.x=x;
    		this.y=y;
    	}
    	public void setPosition(int x, int y){
    		this.x=x;
    		this.y=y;
    	}
    	public int getX(){
    		return this.x;
    	}
    	public int getY(){
    		return this.y;
    	}
    	
    }
    public Position position = new Position(0,0);

	public TCPIP_clientTerminalCore() {
		// Anonymous listeners pass this reference on (for example to FileSenderThread). All widget
		// fields stay null until the init methods are called.
		Me = this;
	}
	/**
	 * Класс изменения вида терминала
	 *
	 */
    public class TerminalChanged{
    	private boolean terminalChanged=false;
    	private String terminalName="";
    	
    	public TerminalChanged(){
    		this.terminalChanged=false;
    		this.terminalName="";
    	}
    	public String getTerminalName(){
    		return this.terminalName;
    	}
    	public void setTerminalName(String name){
    		this.terminalName=name;
    	}
    	public boolean isTerminalChanged(){
    		return this.terminalChanged;
    	}
    	public void setTerminalChanged(boolean terminalChanged){
    		this.terminalChanged=terminalChanged;
    	}
    }
    /**
     * Установка типа терминала
     * @param terminalType тип терминала
     */
    public void setTerminalType(String terminalType){
    	// setSelectedItem fires changeTerminalAction, so this also raises the change flag and
    	// updates the stored name.
    	this.comboTerminalType.setSelectedItem(terminalType);
    }

	/**
	 * Действие таймера
	 */
    ActionListener timerAction = new ActionListener()
    {
      public void actionPerformed(ActionEvent evt)
      {

               
          //Если выбран режим циклической отправки, отправляем строку и увеличиваем счетчик ct_string
          if (TCPIP_clientTerminalCore.this.btnCycleSend.isSelected()){
	    	  try {
				TCPIP_clientTerminalCore.this.sendCommand(multiple_send());
	    	  } catch (IOException e) {
	    		LOG.error(e.getMessage());
	    	  } catch (BadLocationException e) {
	    		LOG.error(e.getMessage());
	    	  } catch (Exception e1) {
	    		LOG.error(e1.getMessage());				
	    	  }
			// The counter can run one past the last line. multiple_send resets it to 0 before
			// using it.
			TCPIP_clientTerminalCore.this.ct_string++;
          }
          // Checked again rather than using else, so a toggle change made during the first send is
          // seen in the same tick.
          if (!TCPIP_clientTerminalCore.this.btnCycleSend.isSelected()){
      	    	  try {
	    			TCPIP_clientTerminalCore.this.sendCommand(multiple_send());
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
     * Starts itself in the constructor and polls Client.isWorking every 100 ms. When the client
     * stops, it closes the connection and the buttons, then ends. A user close reaches the same
     * branch but, with closeConnection set, shows no dialog.
     */
    private class ConnectionScanner extends Thread{
		private boolean working=false;
    	public ConnectionScanner(){
    		this.working=true;
    		this.start();
    	}
    	public void run(){
    		while (working){
    			if (!Client.isWorking()){
    				// ClosePortHardware also stops the receiver thread and the timer, so a lost
    				// connection leaves no background sending.
    				ClosePortHardware();
    				ClosePortGUI();
    				this.working=false;
    				LOG.debug("Connection closed...");
    				if (!TCPIP_clientTerminalCore.this.closeConnection){JOptionPane.showMessageDialog(panel1, "Connection lost!", "Error", JOptionPane.ERROR_MESSAGE);}
    			}
    			TimeServices.wait(100);
    			
    		}
    	}
    }
    /**
     * Starts itself in the constructor. Every 10 ms it drains the client's queue, converts the
     * text for display, stamps it and appends it to the log. The loop ends when stopThread clears
     * working.
     */
    public class DataReceiver extends Thread
    {
        public boolean working=false;
        String data="";
        String str_out="";
        /**
         * Time of the last line header written. Arrivals within the same millisecond are joined
         * onto that line without a new header.
         */
        private String old_millisecond=new SimpleDateFormat("S").format(Calendar.getInstance().getTime());
        private String old_second=new SimpleDateFormat("ss").format(Calendar.getInstance().getTime());
        private String old_minutes=new SimpleDateFormat("mm").format(Calendar.getInstance().getTime());
        private String old_hours=new SimpleDateFormat("hh").format(Calendar.getInstance().getTime());


        public DataReceiver(){
            this.working=true;
            this.start();
        }
          public void run()
          {
              while (working)
              {
                  //проверяем входящие данные на наличие строк в очереди приема, если они есть, записываем их в data
            	  synchronized (Client.TCPClientReceivedQueue) {
                      while (Client.TCPClientReceivedQueue.hasNext()) {
                          data+=Client.TCPClientReceivedQueue.get();
                      }
				}

                  if (!data.equals("")){
                	  LOG.debug("RECEIVED_DATA: "+data);
                	  LOG.debug("RECEIVED_DATA (HEX BYTES): "+toHexString(data.toCharArray()));
                  }
                                    
                  //Если data пустая строка, то нечего отображать там
                  if (!data.equals("")){

                      // In HEX mode each char becomes two uppercase hex digits of its low byte
                      // plus a space, so "AB" is shown as "41 42 ".
                      if (btnHEX.isSelected()) {

                    	  char[] tmp_char = new char[data.length()];
                    	  data.getChars(0, data.length(), tmp_char, 0);
                    	  data=toHexString(tmp_char);

                   	  }else
                   	  {
                    	  // Each char is cut to its low 8 bits and the bytes are decoded again as
                    	  // windows-1251. A char 0xC0 therefore shows as the Cyrillic letter А.
                    	  char[] tmp_dat = data.toCharArray();
                    	  byte[] tmp_bytes=new byte[tmp_dat.length];
                        for (int i=0;i<tmp_dat.length;i++){
                        	  tmp_bytes[i]=(byte)tmp_dat[i];
                          }
                          try {
							data = new String(tmp_bytes,"cp1251");
						} catch (UnsupportedEncodingException e) {
							LOG.error("Error: ",e);
						}
                   	  }
                      // SimpleDateFormat "S" gives unpadded milliseconds. The two checks below pad
                      // them to three digits, so 7 becomes "007" and 45 becomes "045".
                      String time_millisecond=new SimpleDateFormat("S").format(Calendar.getInstance().getTime());
                      String time_seconds=new SimpleDateFormat("ss").format(Calendar.getInstance().getTime());
                      String time_minutes=new SimpleDateFormat("mm").format(Calendar.getInstance().getTime());
                      String time_hours=new SimpleDateFormat("HH").format(Calendar.getInstance().getTime());

                      if (time_millisecond.length()==2) {time_millisecond="0"+time_millisecond;}
                      if (time_millisecond.length()==1) {time_millisecond="00"+time_millisecond;}

                      // Same millisecond as the last header: the text is appended with no header,
                      // continuing the previous line.
                      if (this.old_millisecond.equals(time_millisecond) && this.old_second.equals(time_seconds) && this.old_minutes.equals(time_minutes) && this.old_hours.equals(time_hours)){
                          //добавляем это значение к предыдущему, пока время прихода данных в миллисекундах совпадает
                          //проверяем NewLine
                          if (data.contains("\n")){
                        	  data=data.replace("\n", " ");
                          }
                          
                        	  str_out=data;
                        	  this.displayData();
                              data="";	
                      }else{
                          //если наступила следующая миллисекунда
                          //Проверяем на наличие NLLine
                          if (data.contains("\n")){
                        	  data=data.replace("\n", " ");
                          }//Закончили проверку на NLLine

                          //проверим окно LOG
                          //если в нем есть данные, добавляем перенос строки
                        if (TCPIP_clientTerminalCore.this.txtLOG.getText().length()>0){
                        	str_out = "\n"+time_hours+":"+time_minutes+":"+time_seconds+":"+time_millisecond+":>>"+ data;
                        }else{
                        	str_out = time_hours+":"+time_minutes+":"+time_seconds+":"+time_millisecond+":>>"+ data;
                        }
                          
                          this.displayData();
                          str_out="";
                          data="";
  
                          //запоминаем время последнего момента чтения
                          this.old_millisecond=time_millisecond;
                          this.old_second=time_seconds;
                          this.old_minutes=time_minutes;
                          this.old_hours=time_hours;
                      }
                      // Keeps the last 30000 characters. A 30450-character document loses its
                      // first 450.
                      if (TCPIP_clientTerminalCore.this.txtLOG.getDocument().getLength()>30000){
                          try {
                              TCPIP_clientTerminalCore.this.txtLOG.getDocument().remove(0, TCPIP_clientTerminalCore.this.txtLOG.getDocument().getLength()-30000);
                          } catch (BadLocationException e) {
                              LOG.error("Bad Location exception: ", e);
                          }
                      }
                  }
                  TimeServices.wait(10);
              }
          }

          /**
           * Appends the pending str_out at the end of the pane in ReceiveColor. The DataChanged
           * listener, if attached, then moves the caret to the end.
           */
          private void displayData(){
             StyledDocument  doc = TCPIP_clientTerminalCore.this.txtLOG.getStyledDocument();
             SimpleAttributeSet attr = new SimpleAttributeSet();
             StyleConstants.setForeground(attr, ReceiveColor);
             // The end-of-line property sets the separator used when the editor kit writes the
             // document out.
             doc.putProperty(DefaultEditorKit.EndOfLineStringProperty, "\n");
             try {
            	 TCPIP_clientTerminalCore.this.txtLOG.getDocument().insertString(doc.getLength(), this.str_out, attr);
             } catch (BadLocationException e) {
            	 LOG.error("ERROR: "+e.getMessage());
             }         

          }
      /**
       * Only clears the flag. The thread exits after finishing its current pass and 10 ms wait.
       */
      public void stopThread(){
          this.working=false;
      }
    }

    /**
     * Таймер периодической отправки
     */
    private Timer request_timer=new Timer(1000,timerAction);
    /**
     * Период таймера
     */
	private int period=1000;
	/**
	 * закрыть соединение;
	 */
	private boolean closeConnection=false;
	/**
	 * Объект TCP IP сокета
	 */
	private Socket TCPClient;
	/**
	 * Клиент TCP/IP
	 */
	private TCPIPClient Client;
    /**
     * Счетчик отправленных строк
     */
	private int ct_string = 0;
	/**
	 * Поток сканирования соединения с хостом
	 */
	private ConnectionScanner connectionScanner;
    /**
     * Отправка строки в соединение и вывод её в окно лога
     * @param stri
     * @return
     * @throws IOException
     * @throws BadLocationException
     * @throws Exception
     */
    public boolean sendCommand(String stri) throws IOException, BadLocationException, Exception {
        // An empty argument means the text of the single-line field is sent instead. If both are
        // empty, nothing is logged or sent, and true is still returned.
        int len=0;
        if (stri.equals("")){
            len=this.txtSendUP.getText().length();
        }else{
            len=stri.length();
        }

        if (len>0) {
            String time_millisecond=new SimpleDateFormat("S").format(Calendar.getInstance().getTime());
            String time_seconds=new SimpleDateFormat("ss").format(Calendar.getInstance().getTime());
            String time_minutes=new SimpleDateFormat("mm").format(Calendar.getInstance().getTime());
            String time_hours=new SimpleDateFormat("HH").format(Calendar.getInstance().getTime());

            // Pads milliseconds to three digits, as DataReceiver does, so transmit and receive
            // headers line up.
            if (time_millisecond.length()==2) {time_millisecond="0"+time_millisecond;}
            if (time_millisecond.length()==1) {time_millisecond="00"+time_millisecond;}

            // Snapshot of the log taken before anything is appended. Its last character is
            // examined below.
            String temp = txtLOG.getText();
            String out="";
            if(stri.equals("")){
                out=txtSendUP.getText();
            }else{
                out=stri;
            }
            
            // CR is appended before LF, so with both toggles on a line ends in "\r\n".
            if (btnAddCr.isSelected()){
                out+="\r";
            }

            if (btnAddLF.isSelected()){
                out+="\n";
            }

            	// Used only in the log message, as "address:port".
            	String portname = txtAddress.getText()+":"+txtPort.getText();

            char log_out[] = new char[out.length()];
            out.getChars(0, out.length(), log_out, 0);

            LOG.info("["+portname + "] sending (ASCII): "+out+"\nsending (HEX bytes): "+toHexString(log_out));

            // out_send is what goes on the wire, after escape expansion. out is what is displayed.
            // For example "AT\\0D" sends "AT" followed by char 13.
            String out_send=check_command(out);
            // In HEX mode the displayed text becomes the hex of the expanded bytes, so "AB\r"
            // shows as "41 42 0D ".
            if (btnHEX.isSelected()) {

            	  char[] tmp_char = new char[out_send.length()];
            	  out_send.getChars(0, out_send.length(), tmp_char, 0);
            	  out=toHexString(tmp_char);

            }


            // Both branches insert the same newline, so any non-empty log gets a line break before
            // the transmit entry.
            if (temp.length()>0){
                String tmp_sub=temp.substring(temp.length()-1, temp.length());
                if (!tmp_sub.equals("D") && !tmp_sub.equals("A") && !tmp_sub.equals("") && !tmp_sub.equals("\n")){
                	
                    StyledDocument  doc = txtLOG.getStyledDocument();
                    doc.putProperty(DefaultEditorKit.EndOfLineStringProperty, "\n");
                    txtLOG.getDocument().insertString(doc.getLength(), "\n", null);
                }else{
                    StyledDocument  doc = txtLOG.getStyledDocument();
                    doc.putProperty(DefaultEditorKit.EndOfLineStringProperty, "\n");
                    txtLOG.getDocument().insertString(doc.getLength(), "\n", null);
                }
            }

            // Bytes of the displayed text in the default charset. They are only used for the
            // HEX-mode check below.
            byte[] tmp_bytes = out.getBytes();
            
            String str=time_hours+":"+time_minutes+":"+time_seconds+":"+time_millisecond+":<<"+out;
            

            // The trailing CR or LF added above is cut from the displayed text: one character for
            // either toggle alone, two for both. "PING\r\n" is shown as "PING".
            if (btnAddCr.isSelected()){
            	str=time_hours+":"+time_minutes+":"+time_seconds+":"+time_millisecond+":<<"+out.substring(0, out.length()-1);
            }
            
            if (btnAddLF.isSelected()){
            	str=time_hours+":"+time_minutes+":"+time_seconds+":"+time_millisecond+":<<"+out.substring(0, out.length()-1);
            }
            
            if (btnAddCr.isSelected() && btnAddLF.isSelected()){
            	str=time_hours+":"+time_minutes+":"+time_seconds+":"+time_millisecond+":<<"+out.substring(0, out.length()-2);
            }
            
            //в HEX режиме проверяем последнюю шестнадцатеричную цифру вывода
            if (btnHEX.isSelected()) {
            	// The byte third from the end is the high digit of the last hex pair, because each
            	// pair is followed by a space. For "41 0D " that byte is '0' (0x30), so no break
            	// is added. For "41 42 " it is '4', so a platform line break is appended.
            	if (tmp_bytes[tmp_bytes.length-3]==0x30 || tmp_bytes[tmp_bytes.length-3]==0x44){
            		str=time_hours+":"+time_minutes+":"+time_seconds+":"+time_millisecond+":<<"+out;

                }else{
                  if (Systems.isWindows()) {str = time_hours + ":" + time_minutes + ":" + time_seconds + ":" + time_millisecond + ":<<" + out + "\n";}
                  if (Systems.isLinux()) {str = time_hours + ":" + time_minutes + ":" + time_seconds + ":" + time_millisecond + ":<<" + out + "\r";}
              }
            }


            StyledDocument  doc = txtLOG.getStyledDocument();
            SimpleAttributeSet attr = new SimpleAttributeSet();
            StyleConstants.setForeground(attr, TransmitColor);
            // Trimming happens before the insert, so the document can reach slightly over 30000
            // characters until the next trim.
            if (txtLOG.getDocument().getLength()>30000){
                txtLOG.getDocument().remove(0, txtLOG.getDocument().getLength()-30000);
            }

            // With the connection toggle off, neither display nor send happens. Only the
            // separating newline above has reached the log.
            if(this.btnOpenClose.isSelected()){
            	txtLOG.getDocument().insertString(doc.getLength(), str, attr);
            	
            }
            //если соединение открыто, отправляем данные
            if (this.btnOpenClose.isSelected() ){
            	// The escape-expanded text is sent whatever the HEX toggle says. HEX affects only
            	// the display.
            	Client.send(out_send);

            }

        }
        return true;
    }
    /**
     * Метод множественной отправки, возвращает строку для отправки из многострочного поля
     */
    private String multiple_send() {
    	// The caret offset is used to find which line the user is on.
    	int pos=txtSendDown.getCaretPosition();//курсор
    	
	    // String.split drops trailing empty strings, so an empty field yields one empty element,
	    // and sendCommand then falls back to the single-line field.
	    String[] s = txtSendDown.getText().split("\n");
  
	    if (s==null){
	    	return "";
	    }
        
	    	    
	    int sum_sym=0;//суммарное количество байт до текущей строки
	    int current_line=0;
	    for (int i=0;i<s.length;i++){
	    	sum_sym=sum_sym+s[i].length()+1;
	    	if (sum_sym>pos)
	        {
	    		current_line=i;//определяем текущую строку, куда курсор ткнулся
	            break;
	        }

	    };        
	    // Wraps the cycle counter once it has passed the last line.
	    if (this.ct_string>=s.length){this.ct_string=0;}


        	    // Cycle mode with the timer running: a selection is sent line by line round-robin
        	    // (0, 1, 2, 0 … for three lines). Otherwise line ct_string is sent.
        	    if (this.btnCycleSend.getModel().isSelected() && this.request_timer.isRunning() ) {
        	    	if(txtSendDown.getSelectedText()!=null){
        	    		String tmp=txtSendDown.getSelectedText();
        	    		String[] tmp_buff = tmp.split("\n");
        	    		if (ct_allocated_string>=tmp_buff.length-1){ct_allocated_string=-1;}
        	    		ct_allocated_string++;
        	    		return tmp_buff[ct_allocated_string];
        	    	}else{
        	    		// Reset on each send without a selection, so a new selection starts from
        	    		// its first line.
        	    		ct_allocated_string=-1;
        	    		return s[this.ct_string];        	    		
        	    	}
        		}else{
        			//если текст выделен, отправляем очередную строку выделения
	        	    if (this.txtSendDown.getSelectedText() !=null ) {
	        	    	String tmp=txtSendDown.getSelectedText();
	        	    	String[] tmp_buff = tmp.split("\n");
	        	    	if (ct_allocated_string>=tmp_buff.length-1){ct_allocated_string=-1;}
	        	    	ct_allocated_string++;
	        	    	return tmp_buff[ct_allocated_string];
        	    } else{
        	    	    	//если не выделена, отправляем строку-куда ткнулись курсором
        	    	ct_allocated_string=-1;
        	    	return s[current_line];
        	    }
        	}

	}

    /**
     * Замена последовательностей вида \\XX (XX - шестнадцатеричный код) на соответствующий символ
     * @param str
     * @return нового строку с замененными символами
     * @throws UnsupportedEncodingException
     */
    private String check_command(String str) throws UnsupportedEncodingException {
        // Works on windows-1251 bytes. Each "\\" followed by two hex digits becomes one char, and
        // every other byte is copied as a char. A byte above 0x7F is sign-extended, giving a char
        // in U+FF80–U+FFFF whose low byte is the original one.
        byte input_bytes[] = str.getBytes("cp1251");
        byte[] digits = new byte[2];
        boolean high_is_hex=false;
        boolean low_is_hex=false;
        String new_str="";
        for (int i=0;i<input_bytes.length;i++){
            // The bound ensures all four bytes of an escape lie inside the string. A pair of
            // backslashes among the last three bytes is copied as ordinary bytes.
            if ((i<input_bytes.length-3) && (input_bytes[i]==0x5C)){ //ASC II для \
                if (input_bytes[i+1]==0x5C){
                 digits[0]=input_bytes[i+2];
                 digits[1]=input_bytes[i+3];
                 //значение от 0 до 9
                 if (digits[0]>47 && digits[0]<58){digits[0]=(byte) (digits[0]-48);high_is_hex=true;}
                 //значение от A до F
                 if (digits[0]>64 && digits[0]<71){digits[0]=(byte) (digits[0]-55);high_is_hex=true;}
                 //значение от a до f
                 if (digits[0]>96 && digits[0]<103){digits[0]=(byte) (digits[0]-87);high_is_hex=true;}

                 //значение от 0 до 9
                 if (digits[1]>47 && digits[1]<58){digits[1]=(byte) (digits[1]-48);low_is_hex=true;}
                 //значение от A до F
                 if (digits[1]>64 && digits[1]<71){digits[1]=(byte) (digits[1]-55);low_is_hex=true;}
                 //значение от a до f
                 if (digits[1]>96 && digits[1]<103){digits[1]=(byte) (digits[1]-87);low_is_hex=true;}

                 // Both characters must be hex digits, in either case. Example: "\\4a" gives
                 // digits 4 and 10, and (4 << 4) + 10 = 74, which is 'J'. Otherwise the two
                 // backslashes are written back, followed by the two bytes as typed.
                 if (high_is_hex && low_is_hex){
                  int code=(digits [0] << 4)+digits[1];
                  new_str+= (char)code;
                 }else{
                  new_str+='\\';
                  new_str+= '\\';
                  new_str+= (char)input_bytes[i+2];
                  new_str+=(char)input_bytes[i+3];
                 }
                 // Flags are cleared so the next escape is judged on its own digits.
                 high_is_hex=false;low_is_hex=false;
                 // Skips the second backslash and both digits. The loop's own increment then moves
                 // past the escape.
                 i=i+3;
                }else{
                 // A single backslash is plain text.
                 new_str+='\\';
                }
            } else{
                new_str+=(char) input_bytes[i];
            }
        }
        return new_str;
    }
	/**
	 * Only the low byte of each char is used, as two hex digits followed by a space, uppercased at
	 * the end. So {'\r','A'} gives "0D 41 ". The buffer's initial size of two per char grows as
	 * needed.
	 */
	private final String toHexString(char[] res) {
		StringBuffer buf = new StringBuffer(res.length<<1);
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
     * Обработчик потери фокуса поля периода
     */
	FocusListener periodFocusListener = new FocusListener() {
    	
    	public void focusLost(FocusEvent e){
        	// An empty field is set to 50 before parsing. A value below 50 is raised to 50, so
        	// "20" gives a 50 ms delay. A non-number shows a dialog and leaves the delay
        	// unchanged.
        	if (txtPeriod.getText().equals("")){period=50;txtPeriod.setText("50");}
        	try
        	{
        		period=Integer.parseInt(txtPeriod.getText());
        		if (period<50) {
        			period=50;
        			txtPeriod.setText("50");
        		}
        		request_timer.setDelay(period);
        	}catch(NumberFormatException nmbrFrmExc){
				JOptionPane.showMessageDialog(panel1, "Period not a number format!", "Error", JOptionPane.ERROR_MESSAGE);
				LOG.error("Number format exception of period handler",nmbrFrmExc);
        	}
    	}
    	public void focusGained(FocusEvent e) {
    	    
    	}
    };
    FocusListener changeFocus = new FocusListener() {

		public void focusLost(FocusEvent arg0) {

		}


		public void focusGained(FocusEvent arg0) {
			// Any focus gain on the component carrying this listener is passed on to the
			// multi-line send field.
			TCPIP_clientTerminalCore.this.txtSendDown.grabFocus();
		}
    };

	PropertyChangeListener splitterDOWN=new PropertyChangeListener(){
		public void propertyChange(PropertyChangeEvent changeEvent){
		
			String propertyName= changeEvent.getPropertyName();
			// Whenever the divider is released somewhere, it snaps back to 30 pixels, fixing that
			// split pane's layout.
			if(propertyName.equals(JSplitPane.LAST_DIVIDER_LOCATION_PROPERTY)){
				splitPaneDown.setDividerLocation(30);
				getRootPane().revalidate();    	
       		}
		}
	};
	
	/**
	 * Checks the period field after each insert and each removal. It only warns and does not
	 * change period. Deleting every digit leaves "", which fails to parse and shows the dialog.
	 */
	public class PeriodChanged implements DocumentListener {

		public void insertUpdate(DocumentEvent e){
			//проверяем, введены ли в период числа
			try {
				Integer.parseInt(txtPeriod.getText());
			} catch (NumberFormatException formatExc) {
				JOptionPane.showMessageDialog(panel1, "Period not a number format!", "Error", JOptionPane.ERROR_MESSAGE);
				LOG.error(formatExc.getMessage());
				LOG.debug("Введенный период не целое число");
			}

		}
		public void removeUpdate(DocumentEvent e){
			//проверяем, введены ли в период числа
			try {
				Integer.parseInt(txtPeriod.getText());
			} catch (NumberFormatException formatExc) {
				JOptionPane.showMessageDialog(panel1, "Period not a number format!", "Error", JOptionPane.ERROR_MESSAGE);
				LOG.error(formatExc.getMessage());
				LOG.debug("Введенный период не целое число");
			}
		}
		public void changedUpdate(DocumentEvent e){

		}
	}
	/**
	 * Перемещаем курсор в конец при добавлении в приемник новых данных
	 *
	 */
	public class DataChanged implements DocumentListener {

		/**
		 * Keeps the caret at the end of the log, so the pane follows the newest text.
		 */
		public void insertUpdate(DocumentEvent e){
				try {	
					Document document = txtLOG.getDocument();
					txtLOG.setCaretPosition(document.getLength());
				} catch (Exception e1) {
					LOG.error(e1.getMessage());
				}
	        }
		public void removeUpdate(DocumentEvent e){

		}
	     public void changedUpdate(DocumentEvent e){
	     }
	}

    /**
     *Возвращает сфорфматированное имя файла(по умолчанию в формате год_месяц_день(часы_минуты_секунды)
     *@return строка имени файла+".txt"
     */
    private String getFileName(){
        // Fields are not zero-padded. MONTH is 0-based, hence the +1. HOUR is the 12-hour field.
        calendar= Calendar.getInstance();
        return new StringBuilder()
        .append(calendar.get(Calendar.YEAR)).append("_")
        .append(calendar.get(Calendar.MONTH) + 1).append("_")
        .append(calendar.get(Calendar.DAY_OF_MONTH)).append("(")
        .append(calendar.get(Calendar.HOUR)).append("-")
        .append(calendar.get(Calendar.MINUTE)).append("-")
        .append(calendar.get(Calendar.SECOND)).append(")")
        .append(".txt").toString();
    }
    KeyAdapter periodHandler = new KeyAdapter() {
   	 
        public void keyReleased(KeyEvent e){
        	// Applies the same rules as the focus-lost handler (empty becomes 50, values below 50
        	// are raised to 50) when Enter is released.
        	if (e.getKeyCode()==KeyEvent.VK_ENTER){
            	if (TCPIP_clientTerminalCore.this.txtPeriod.getText().equals("")){period=50;TCPIP_clientTerminalCore.this.txtPeriod.setText("50");}
            	try{
            		period=Integer.parseInt(TCPIP_clientTerminalCore.this.txtPeriod.getText());
            		if (period<50) {
            			period=50;
            			TCPIP_clientTerminalCore.this.txtPeriod.setText("50");
            		}
            		request_timer.setDelay(period);
            	}catch(NumberFormatException nmbrFrmExc){
    				JOptionPane.showMessageDialog(panel1, "Period not a number format!", "Error", JOptionPane.ERROR_MESSAGE);
    				LOG.error("Number format exception of period handler",nmbrFrmExc);
            	}
            }
        }

   };
    /**
     * Перевод кнопок GUI в состояние закрытого соединения
     */
    private void ClosePortGUI(){
        // Disables the send controls and deselects the timer toggle. The timer itself is stopped
        // by ClosePortHardware.
        btnOpenClose.setSelected(false);
        btnSendDOWN.setEnabled(false);
        btnTimer.setEnabled(false);
        btnCycleSend.setEnabled(false);
        btnSendFile.setEnabled(false);
        btnTimer.setSelected(false);
    }
    /**
     * Соединение с сервером TCP/IP
     * @return - возвращает true, если соединение установлено удачно
     */
    public boolean TcpClientConnect(){
    	boolean result = false;
    	try {
    		// Any exception, including a port that is not a number, makes this return false and
    		// leaves Client unchanged.
    		Client=new TCPIPClient(txtAddress.getText(), Integer.parseInt(txtPort.getText()));
			result=true;
		} catch (Exception e) {
			result = false;
		}
    	return result;
    }
    /**
     * Разрыв соединения с сервером TCP/IP
     */
    public void TcpClientDisconnect(){
    	try {
    		// Closes only a client that still reports working. If no client was ever created, the
    		// exception path still resets the GUI.
    		if (this.Client.isWorking()) {this.Client.closeTCPClientConnect();}
	    	LOG.info("closing socket...");
			//закрываем кнопки с GUI
	    	ClosePortGUI();
		} catch (Exception ex) {
			LOG.error("init error: "+ ex.getMessage());
			ClosePortGUI();
		}
    }
    /**
     * Закрытие порта
     */
    private void ClosePortHardware(){
    	// Closes the client first, then the receiver thread, then the timer, so no send is
    	// attempted on a closed client.
    	TcpClientDisconnect();
    	// The receiver stops too, so that the next open starts the only one.
    	if (dataReceiver!=null){dataReceiver.stopThread();}
    	if (this.request_timer.isRunning()){this.request_timer.stop();}
    }
    /**
     * Перевод кнопок GUI в состояние открытого соединения
     */
    private void OpenPortGUI(){
    	// Re-selects the toggle as well, because OpenPortHardware may have reset it via
    	// ClosePortGUI.
    	btnOpenClose.setSelected(true);
		btnSendDOWN.setEnabled(true);
		btnTimer.setEnabled(true);
		btnCycleSend.setEnabled(true);
		btnSendFile.setEnabled(true);
    }
    /**
     * Открытие порта
     */
    private void OpenPortHardware(){
        // A failed connect reverts the buttons. Success starts a fresh receiver and scanner pair,
        // each running in its own thread.
        if(!TcpClientConnect()){
        	ClosePortGUI();
        }else{
        	dataReceiver = new DataReceiver();
        	connectionScanner = new ConnectionScanner();
        }
    }
    DataReceiver dataReceiver;

    /**
     * ссылка на текущий объект
     */
    public TCPIP_clientTerminalCore Me=null;
    /**
     * filesave - диалог сохранения логов
     */
    JFileChooser filesave = new JFileChooser();
    /**
     * fileopen - диалог выбора файла для отправки
     */
    JFileChooser fileopen = new JFileChooser();
    /**
     * Получает текущие настройки из файла TCPClientParams.ini
     */
    private void LoadParams()
    {
    	// Reads TCPClientParams.ini from the working directory as key=value lines. Unknown keys
    	// are ignored. A missing file is logged, and every field keeps its value.
    	ArrayList<String> strings = new ArrayList<String>();
        File ReadParams = new File("TCPClientParams.ini");
        FileReader FR;
        try {
            FR = new FileReader(ReadParams);
            BufferedReader BR = new BufferedReader(FR);
            
          try {
            String line;

            while ((line = BR.readLine()) !=null)
            {
                strings.add(line);
            }
            BR.close();
            
            // An empty file makes get(0) throw. The generic catch logs it, and nothing is loaded.
            String tmp[]=strings.get(0).split(";");
              	
                //разбираем строки вида ключ=значение
                for(int i=0;i<strings.size();i++){
                    // Only the text between the first and second '=' is used. A line with nothing
                    // after '=' throws on tmp[1], and the generic catch ends loading at that line.
                    tmp = strings.get(i).split("=");
                    
                    //Получаем значение периода
                    if (tmp[0].equals("Period")){
                    	this.txtPeriod.setText(tmp[1]);
                    	// The 50 ms floor of the period handlers is not applied to a loaded value.
                    	this.period=Integer.parseInt(tmp[1]);
                    	this.request_timer.setDelay(this.period);
                    }
                    
                    //Получаем значение с параметром Address хоста
                    if (tmp[0].equals("Address")){
                    	this.txtAddress.setText(tmp[1]);
                    }
                    
                  //Получаем значение с параметром Port
                    if (tmp[0].equals("Port")){
                    	this.txtPort.setText(tmp[1]);
                    }
                    
                    //значение с кнопки CR
                    if (tmp[0].equals("btnAddCr") && tmp[1].equals("Selected")){
                    	// Only "Selected" changes a toggle. "UNSelected" leaves it as it is.
                    	this.btnAddCr.setSelected(true);
                    }
                    
                    //значение с кнопки LF
                    if (tmp[0].equals("btnAddLF") && tmp[1].equals("Selected")){
                    	this.btnAddLF.setSelected(true);
                    }
                    
                    //значение с кнопки HEX
                    if (tmp[0].equals("btnHEX" ) && tmp[1].equals("Selected")){
                    	this.btnHEX.setSelected(true);
                    }                    
                    
  
                    //закончили загрузку параметров режима работы
                    //Загружаем параметры основной формы
                    //Загружаем ее размеры, позиции перемещаются автоматически
                    if (tmp[0].equals("Dimension.width")){
                        // Width and height come from separate lines. Each one builds on the
                        // panel's current size, so both must be present to restore both.
                        Dimension size = new Dimension();
                        size.width=this.panel1.getWidth();
                        size.height=this.panel1.getHeight();
                        if (!tmp[1].equals("")){
                            size.width=Integer.parseInt(tmp[1]);
                        	panel1.setPreferredSize(size);
                        	panel1.setSize(size);
                        }
                    }
                    if (tmp[0].equals("Dimension.height")){
                        Dimension size = new Dimension();
                        size.width=this.panel1.getWidth();
                        size.height=this.panel1.getHeight();
                        if (!tmp[1].equals("")){
                            size.height=Integer.parseInt(tmp[1]);
                        	panel1.setPreferredSize(size);
                        	panel1.setSize(size);
                        }
                    }
                }
                
            }catch (IOException e)
            {
                LOG.error("Error for read file: " + e.getMessage());
            }catch (Exception e1)
            {
                LOG.error(e1);
            }
        }catch (FileNotFoundException e)
        {
            LOG.error("Error for load params: " + e.getMessage());
        }
    }

	public boolean getCoverAllCheckBoxState(){
		return this.coverAllCheckBox.isSelected();
	}
	
    /**
     * Сохраняет текущие настройки в файл TCPClientParams.ini
     */
    public void SaveParams()
    {
        // Writes the same keys that LoadParams reads, with CRLF endings. BufferedReader.readLine
        // accepts those on any platform.
        File saver = new File("TCPClientParams.ini");
        FileWriter FW;
        try{
        	FW = new FileWriter(saver);

        FW.append("Period="+this.txtPeriod.getText()+"\r\n");
        FW.append("Address="+this.txtAddress.getText()+"\r\n");
        FW.append("Port="+this.txtPort.getText()+"\r\n");
        if (this.btnAddCr.isSelected()){
            FW.append("btnAddCr=Selected"+"\r\n");
        }
        if (!this.btnAddCr.isSelected()){
            FW.append("btnAddCr=UNSelected"+"\r\n");
        }
        if (this.btnAddLF.isSelected()){
            FW.append("btnAddLF=Selected"+"\r\n");
        }
        if (!this.btnAddLF.isSelected()){
            FW.append("btnAddLF=UNSelected"+"\r\n");
        }

        if (this.btnHEX.isSelected()){
            FW.append("btnHEX=Selected"+"\r\n");
        }
        if (!this.btnHEX.isSelected()){
            FW.append("btnHEX=UNSelected"+"\r\n");
        }
        // The saved size is the panel's, which LoadParams restores through setPreferredSize and
        // setSize.
        FW.append("Dimension.width="+this.panel1.getWidth()+"\r\n");
        FW.append("Dimension.height="+this.panel1.getHeight()+"\r\n");

        FW.flush();
        FW.close();
        }catch (IOException e){
            LOG.error("Error for save params: " + e.getMessage());
        }
    }
    /**
     * Сохранение остальных параметров
     */
    private void SaveMainParams(){
        File saver = new File("MainParams.ini");
        FileWriter FW;
        try{
        	FW = new FileWriter(saver);
	        // Writes one fixed line naming this terminal type to MainParams.ini.
	        FW.append("Terminal=TCP/IP:Client socket"+"\r\n");
	        FW.flush();
	        FW.close();
        }catch(IOException e){
            LOG.error("Error for save params: " + e.getMessage());
        }
    }
    
	@Override
	public void setVisible(boolean visible) {
		// Showing or hiding affects only the content panel, never the frame window.
		this.panel1.setVisible(visible);
	}
	@Override
	public boolean isVisible() {
		return this.panel1.isVisible();
	}
    public JPanel getMainPanel()
    {
        return this.panel1;
    }
    public void run()
    {
        // Must follow every init call. It attaches the period handlers, loads settings, fills the
        // terminal combo and sets the icons, in that order.
        this.coverAllCheckBox.setVisible(true);
        this.txtPeriod.addFocusListener(this.periodFocusListener);
        this.txtPeriod.addKeyListener(periodHandler);

        LoadParams();
        fillCombo();
        loadIcons();

    }

    ComponentListener formMoved = new ComponentListener() {

		@Override
		public void componentHidden(ComponentEvent e) {}
		@Override
		public void componentMoved(ComponentEvent e) {}
		@Override
		public void componentResized(ComponentEvent e) {
			// Stores the panel's size, not the frame's, so formDimension matches what SaveParams
			// writes.
			TCPIP_clientTerminalCore.this.formDimension.height = panel1.getHeight();
			TCPIP_clientTerminalCore.this.formDimension.width = panel1.getWidth();
		}
		@Override
		public void componentShown(ComponentEvent e) {}
    };

    public void fillCombo()
    {
    	  // Needs at least two entries in CONNTYPES, since index 1 is selected afterwards.
    	  for (int i=0;i<Constants.CONNTYPES.length;i++)
          {
              comboTerminalType.addItem(Constants.CONNTYPES[i]);          
          }
          // The combo fires changeTerminalAction synchronously inside setSelectedItem, so the flag
          // is normally already set when the loop first checks it.
          comboTerminalType.setSelectedItem(Constants.CONNTYPES[1]);
          while (!terminalChanged.isTerminalChanged()) {
              TimeServices.wait(25);
          }
          // Cleared again so that a later change can be detected.
          terminalChanged.setTerminalChanged(false);
    }
    public void blockTerminalType(boolean blocking)
    {
        // Disabling prevents user picks but not setTerminalType, which selects items in code.
        if (blocking){
            comboTerminalType.setEnabled(false);
        }else{
            comboTerminalType.setEnabled(true);
        }
    }
    public void loadIcons()
    {
        // Each of the eleven toggles gets its icon and tooltip through the GUI helper. All of them
        // must have been initialized first.
        IconLoader iconLoader=new IconLoader();
        GUI gui = new GUI();

        ImageIcon imgIco=iconLoader.getImage(iconLoader.icon.BLANK);
        gui.toggleButtonInit(btnClear,imgIco,gui.tooltips.BLANK);
    	
    	imgIco=iconLoader.getImage(iconLoader.icon.SERIAL_PORT);
        gui.toggleButtonInit(btnOpenClose,imgIco,gui.tooltips.SERIAL_PORT);
    	
    	imgIco=iconLoader.getImage(iconLoader.icon.TIMER);
        gui.toggleButtonInit(btnTimer,imgIco,gui.tooltips.TIMER);
    
    	imgIco=iconLoader.getImage(iconLoader.icon.MULTIPLE);
        gui.toggleButtonInit(btnCycleSend,imgIco,gui.tooltips.MULTIPLE);

    	imgIco=iconLoader.getImage(iconLoader.icon.CR);
        gui.toggleButtonInit(btnAddCr,imgIco,gui.tooltips.CR);

    	imgIco=iconLoader.getImage(iconLoader.icon.LF);
        gui.toggleButtonInit(btnAddLF,imgIco,gui.tooltips.LF);

    	imgIco=iconLoader.getImage(iconLoader.icon.HEX);
        gui.toggleButtonInit(btnHEX,imgIco,gui.tooltips.HEX);

    	imgIco=iconLoader.getImage(iconLoader.icon.OPEN_FILE);
        gui.toggleButtonInit(btnSendFile,imgIco,gui.tooltips.OPEN_FILE);

    	imgIco=iconLoader.getImage(iconLoader.icon.SAVE_FILE);
        gui.toggleButtonInit(btnSave,imgIco,gui.tooltips.SAVE_FILE);
        
    	imgIco=iconLoader.getImage(iconLoader.icon.HELP);
        gui.toggleButtonInit(btnInfo,imgIco,gui.tooltips.HELP);
        
    	imgIco=iconLoader.getImage(iconLoader.icon.SETTINGS);
        gui.toggleButtonInit(btnSettings,imgIco,gui.tooltips.SETTINGS);      
    }
    @SuppressWarnings("unused")
	private boolean FindInCombo(JComboBox combo, String string) {
        int i=0;
        // Linear search by equals, returning true at the first match and false for an empty combo.
        for (i=0;i<combo.getItemCount();i++ ){
            if (combo.getItemAt(i).equals(string)){
                return true;
            }
        }
        return false;
    }

}
