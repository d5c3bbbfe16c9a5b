package ru.privemex.TerminalCore;

import javax.swing.JOptionPane;

import ru.privemex.TerminalCore.Constants.Constants;

/**
 * Ядро всех расширенных диалогов конфигурации интерфейсов
 *
 */

public class SettingsDialogCore{
	private COMTerminalCore COMTerminal;

	public SettingsDialogCore(COMTerminalCore COMTerminal) {
		this.COMTerminal = COMTerminal;
	}

	/**
	 * Lets the user choose the RTS switching used when sending among COM_SWITCH_SEND, which
	 * COM_SWITCH_EQU names as comSwitchSend constants in the same order.
	 */
	public void run() {
		Object choice = JOptionPane.showInputDialog(COMTerminal.getMainPanel(), "RTS switching when sending", "Settings",
				JOptionPane.PLAIN_MESSAGE, null, Constants.COM_SWITCH_SEND, Constants.COM_SWITCH_SEND[COMTerminal.switchInSend.ordinal()]);
		for (int i = 0; i < Constants.COM_SWITCH_SEND.length; i++) {
			if (Constants.COM_SWITCH_SEND[i].equals(choice)) {
				COMTerminal.setSwitchInSend(Constants.comSwitchSend.valueOf(Constants.COM_SWITCH_EQU[i]));
			}
		}
	}
}
