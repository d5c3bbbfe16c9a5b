/*
 * Gives FileSenderThread one way to send a line and to read the baud rate, whatever terminal type
 * it holds. Each constructor fills exactly one of the four fields and leaves the rest null, so the
 * null checks below pick that terminal.
 */
package ru.privemex.TerminalCore;

import java.io.IOException;

import javax.swing.text.BadLocationException;

/**
 * Данный класс является адаптером для разных типов интерфейсов связи
 * Это сводит все взаимодействия к единому интерфейсу
 *
 */

public class TerminalTypeAdaptor {
	public COMTerminalCore COMTerminal;
	public TCPIP_serverTerminalCore TCPServerTerminal;
	public TCPIP_clientTerminalCore TCPClientTerminal;
	public USBHID_TerminalCore USBHIDTerminal;

	public TerminalTypeAdaptor(COMTerminalCore COMTerminal){
		this.COMTerminal = COMTerminal;
	}
	
	public TerminalTypeAdaptor(TCPIP_serverTerminalCore TCPServerTerminal){
		this.TCPServerTerminal = TCPServerTerminal;
	}
	
	public TerminalTypeAdaptor(TCPIP_clientTerminalCore TCPClientTerminal){
		this.TCPClientTerminal = TCPClientTerminal;
	}
	
	public TerminalTypeAdaptor(USBHID_TerminalCore USBHIDTerminal){
		this.USBHIDTerminal = USBHIDTerminal;
	}

	/**
	 * Отправка строки через заданный терминал
	 */
	public boolean sendCommand(String stri) throws IOException, BadLocationException, Exception{
		// Stays false when all four fields are null, which happens only if a null terminal was
		// passed in.
		boolean ret = false;
		if (COMTerminal != null){
			ret = COMTerminal.sendCommand(stri);
		}
		else if (TCPServerTerminal != null){
			ret = TCPServerTerminal.sendCommand(stri);
		}
		else if (TCPClientTerminal != null){
			ret = TCPClientTerminal.sendCommand(stri);
		}
		else if (USBHIDTerminal != null){
			ret = USBHIDTerminal.sendCommand(stri);
		}
		return ret;
	}
	
	
	public String getBaud(){
		// Empty unless a COM terminal is held; otherwise it is the text of the selected comboBaud
		// item.
		String ret="";
		if (COMTerminal != null){
			ret = COMTerminal.comboBaud.getSelectedItem().toString();
		}
		return ret;
	}


	public boolean isCOMTerminal(){
		if (COMTerminal != null){
			return true;
		}
		return false;
	}

}
