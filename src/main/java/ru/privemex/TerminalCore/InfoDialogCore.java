package ru.privemex.TerminalCore;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

/**
 * Ядро диалога информации
 *
 */

public class InfoDialogCore {
	private JToggleButton btnOK = new JToggleButton("OK");
	private JPanel panel1 = new JPanel();
	private JLabel lblInfo = new JLabel();
	private String info;

	/**
	 * @param info строка информации, например заголовок главного окна
	 */
	public InfoDialogCore(String info) {
		this.info = info;
	}

	/**
	 * Shows lblInfo and btnOK on panel1 in a small modal dialog; OK closes it.
	 */
	public void run()
	{
		final JDialog dialog = new JDialog();
		dialog.setTitle("Info");
		dialog.setModal(true);
		lblInfo.setText(info);
		panel1.add(lblInfo);
		panel1.add(btnOK);
		btnOK.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dialog.dispose();
			}
		});
		dialog.setContentPane(panel1);
		dialog.pack();
		dialog.setLocationRelativeTo(null);
		dialog.setVisible(true);
	}



}
