package ru.privemex.TerminalCore;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

/**
 * Ядро диалога информации
 *
 */

public class InfoDialogCore {
	private JToggleButton btnOK;
	private JPanel panel1;
	private JLabel lblInfo;



	/**
	 * Has an empty body, so calling it does nothing.
	 */
	public void run()
	{
	}



}
