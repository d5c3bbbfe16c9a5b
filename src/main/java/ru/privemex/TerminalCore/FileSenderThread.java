/*
 * Sends a text file on its own thread to whichever terminal it was built with, one line per send.
 * Each constructor wraps its terminal in a TerminalTypeAdaptor and starts the thread at once, so
 * run begins as soon as the object exists. run reads the file as Cp1251, hands each line to the
 * adaptor and updates a SendFileProcessing dialog. It stops when a send returns false or that
 * dialog's brk flag is set.
 */
package ru.privemex.TerminalCore;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.apache.log4j.Logger;

public class FileSenderThread extends Thread{

	File file;
	TerminalTypeAdaptor TM;

	public static final Logger LOG = Logger.getLogger(FileSenderThread.class);//Logging

	
	public FileSenderThread(File file, COMTerminalCore COMTerminal) {
		super();
			this.file = file;
			TM = new TerminalTypeAdaptor(COMTerminal);
		start();
	}

	public FileSenderThread(File file,TCPIP_serverTerminalCore tcpip_serverTerminalCore) {
		super();
			this.file = file;
			TM = new TerminalTypeAdaptor(tcpip_serverTerminalCore);
			
		start();
	}

	public FileSenderThread(File file, TCPIP_clientTerminalCore tcpip_clientTerminalCore) {
		super();
			this.file = file;
			TM = new TerminalTypeAdaptor(tcpip_clientTerminalCore);
		start();
	}

	public FileSenderThread(File file, USBHID_TerminalCore usbhid_terminalCore) {
		super();
			this.file = file;
			TM = new TerminalTypeAdaptor(usbhid_terminalCore);
		start();
	}

	/*
	 * Sends the file line by line (Cp1251) and shows the progress dialog
	 */
	public void run(){
		BufferedReader reader = null;
		FileInputStream fis;
		InputStreamReader inputStreamReader;
		try {
			fis = new FileInputStream(file);
			try {
				inputStreamReader = new InputStreamReader(fis	,"Cp1251");
				reader = new BufferedReader(inputStreamReader);
			} catch (UnsupportedEncodingException e) {
				LOG.error("Encoding exception: " + e.getMessage());
			}
		} catch (FileNotFoundException e1) {
			LOG.error("File not found: " + file);
		} //end of try catch
		// The reader stays null when the file is missing or the encoding is unsupported; both
		// cases are only logged, and no dialog is shown.
		if (reader == null) {
			return;
		}
	
		try{
			String line;
			// prepare pBar
			SendFileProcessing proc = new SendFileProcessing(0,0,300,80,
					"Sending...(0%)");
			proc.setVisible(true);
		
			long length = this.file.length();//Общее количество байт данных
			long current_length = 0;//Текущее количество байт данных
			while ((line = reader.readLine()) != null){
				try {
					boolean sendOK = TM.sendCommand(line);
					if(!sendOK || proc.brk)	{
						break; //Строка не отправлена или отправка остановлена
					}
					current_length = current_length + line.length();
					// Example: 50 of 200 counted characters gives 50*100/200 = 25, times 1.1 is
					// 27.5, rounded to 28.
					int percent = (int) Math.round((current_length*proc.pBar.getMaximum()/length)*1.1);
					proc.pBar.setValue(percent);
					proc.setTitle("Sending...("+Math.round((current_length*100)/length)+")%");
					// Only the COM terminal pauses, because getBaud returns an empty string for
					// the other types.
					if(TM.isCOMTerminal())
					try {
		
						int bRate = Integer.parseInt(TM.getBaud());
		
						// Example: a 96-character line at 9600 baud gives 96*15*1000/9600 = 150
						// ms.
						int pause = (line.length()*15*1000)/bRate; //Время передачи в мсек
		
						Thread.sleep(pause);
		
						} catch (InterruptedException e) {
		
							Thread.currentThread().interrupt();
		
						} catch (Exception ex) {
		
							LOG.error("Exception: ",ex);		
		
						}
		
				} catch (Exception e) {
					// An exception on one line is logged and the loop moves on to the next line,
					// whereas a false return ends the loop.
					LOG.error("Exception: " +e.getMessage());
				} //end of try catch		
			}//end of while
			reader.close();
			proc.setTitle("Sending...(100%)");
			proc.setVisible(false);
			proc.dispose();
		
		
		} catch (IOException e1) {
			LOG.error("IO Exception: " +e1.getMessage());
		} //end of try catch		
	
	
	}//end run

}//end class FileSenderThread
