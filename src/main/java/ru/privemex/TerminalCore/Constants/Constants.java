/*
 * Fixed option lists for the connection and serial-port settings, plus the enums for terminal type
 * and RTS switching when sending.
 */
package ru.privemex.TerminalCore.Constants;

public class Constants {

	public static final String CONNTYPES[] 			={"COM","TCP/IP:Client socket","TCP/IP:Server socket","USBHID" };
	public static final String PORTBAUDRATE[]		={"1200","2400","4800","9600","19200","38400","57600","115200"};
	public static final String PORTPARITY[]	 		={"None","Even"};
	public static final String PORTDATABITS[]		={"8","7"};
	public static final String PORTSTOPBITS[] 		={"1","2"};
	public static final String PORTDTR[] 			={"ON","OFF"};
	public static final String PORTRTS[] 			={"ON","OFF"};
	public static final String PORTFLOWCONTROL[] 	={"None","RTS/In","RTS/out","Xon/Xoff in","Xon/Xoff out"};
	public static final String COM_SWITCH_SEND[] 	={"NONE", "RTS ON->OFF", "RTS OFF->ON"};
	/**
	 * Entries match the comSwitchSend names and follow COM_SWITCH_SEND's order, since
	 * SettingsDialogCore maps a chosen label by index through valueOf.
	 */
	public static final String COM_SWITCH_EQU[] 	={"NONE", "RTS_ON_OFF", "RTS_OFF_ON"};

	public enum TerminalType {NONE,COMTerminalEnum,
					  TCPIPServerTerminalEnum,
					  TCPIPClientTerminalEnum,
					  USBHIDTerminalEnum;
						};

	/**
	 * Ordinals index COM_SWITCH_SEND to preselect the current choice, so the order must match that
	 * array.
	 */
	public enum comSwitchSend { NONE, RTS_ON_OFF, RTS_OFF_ON;
	};

}
