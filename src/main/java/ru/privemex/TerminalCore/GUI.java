/*
 * Holds the tooltip texts shared by the terminal windows and a helper that turns a toggle button
 * into an icon-only button with a tooltip. Tooltips is an inner class, so its single instance
 * lives in the tooltips field of each GUI object.
 */
package ru.privemex.TerminalCore;

import javax.swing.ImageIcon;
import javax.swing.JToggleButton;

/**
 * Ядро описания GUI для всех версий
 *
 */

public class GUI {

	/**
	 * Тултипы
	 *
	 */
	public class Tooltips{
		public final String BLANK						= "Очистить историю";
		public final String SERIAL_PORT					= "Открыть/закрыть порт связи";
		public final String TIMER						= "Включить/отключить таймер";
		public final String MULTIPLE					= "Включить/Отключить циклическую отправку данных в порт";
		public final String CR							= "Добавить в конец 0x0D к отправляемым символам";
		public final String LF							= "Добавить в конец 0x0A  отправляемым символам";
		public final String HEX							= "Включить/Отключить шестнадцатеричный режим отображения данных";
		
		public final String OPEN_FILE					= "Отправка текстового файла в порт связи";
		public final String SAVE_FILE					= "Сохранить историю обмена";
		public final String FIND_PORTS					= "Обновить список портов";
		public final String HELP						= "Помощь";
		public final String SETTINGS					= "Настройки";
	}


	public Tooltips tooltips = new Tooltips();

	/**
	 * Создание в форме toggle кнопки
	 */
	public void toggleButtonInit(JToggleButton btn, ImageIcon img, String toolTip){
		// The text is cleared so only the icon shows, and the tooltip then carries the button's
		// meaning.
		btn.setText("");
		btn.setIcon(img);
		btn.setToolTipText(toolTip);
	}

}
