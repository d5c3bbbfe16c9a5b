/*
 * Progress dialog for sending a file: a progress bar over a Stop button, both placed by absolute
 * bounds on a null-layout panel. Pressing Stop or closing the window sets the public brk flag,
 * which the sending thread checks after each line. Closing the window also disposes the dialog.
 */
package ru.privemex.TerminalCore;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * Клас для диалога отправки файла
 *
 */
public class SendFileProcessing extends JDialog{

	public JProgressBar pBar = new JProgressBar();
	private int x;
	private int y;
	private int width;
	private int height;
	/**
	 * Written on the Swing event thread and read by the sending thread; it is only ever set to
	 * true.
	 */
	public boolean brk = false;
	private String title;
	private JPanel SendFileProcessingContent = new JPanel();
	public int minimum = 0;
	/**
	 * The bar range is 0 to 100, and FileSenderThread reads it back through getMaximum to scale
	 * its percent.
	 */
	public int maximum = 100;


	public SendFileProcessing(int x,int y, int width,int height,String title){
		super();
		this.x 		= x;
		this.y 		= y;
		this.width 	= width;
		this.height = height;
		this.title  = title;
		SendFileProcessingContent.setLayout(null);
		setBounds(this.x,this.y, this.width,this.height);
		setTitle(title);
		this.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				brk=true;
				dispose();
			}});
		SendFileProcessingContent.setLayout(null);
		JButton btn = new JButton();
		pBar.setBounds(0,0, (this.width),(this.height/4));
		pBar.setMinimum(minimum);
		pBar.setMaximum(maximum);
		pBar.setVisible(true);
	
		int btn_heigh = 0;
		// For 300x80, wherever the dialog stands: bar 300x20 at (0,0), button 90x20 at (90,20).
		int btn_width = (int) Math.round(this.width*0.3);
		btn_heigh = this.height/4;
		int btn_x = (int) Math.round(this.width*0.3);
		int btn_y = btn_heigh;
	
		btn.setBounds(btn_x,btn_y, btn_width,btn_heigh);
		btn.setText("Stop");
		btn.setVisible(true);
		SendFileProcessingContent.add(pBar);
		SendFileProcessingContent.add(btn);
		this.revalidate();
		ActionListener act = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				brk = true;
			}
		};
		btn.addActionListener(act);
		this.setContentPane(SendFileProcessingContent);
	}
	
}
