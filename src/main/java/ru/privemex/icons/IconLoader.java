/*
 * Loads small Swing icons from image resources stored alongside this class in its package. Callers
 * pass one of the path constants from the inner Icon object to getImage, which prefixes the
 * package path and wraps the resolved resource in an ImageIcon.
 */
package ru.privemex.icons;

import java.net.URL;

import javax.swing.ImageIcon;

import org.springframework.util.ClassUtils;

/*
 * Значки
 */
public class IconLoader {

	public Icon icon;
	/**
	 * Package name as an absolute resource path, e.g. "ru.privemex.icons" becomes
	 * "/ru/privemex/icons".
	 */
	String packPath = "/" + ClassUtils.convertClassNameToResourcePath(IconLoader.class.getPackage().getName());
	
	/**
	 * Each path starts with a slash, so it appends straight onto packPath.
	 */
	public class Icon {
		public final String BLANK 		= "/Blank_16x16.png";
		public final String SERIAL_PORT = "/Serial_16x16.png";
		public final String TIMER		= "/Timer_16x16.png";
		public final String MULTIPLE	= "/multiple_16x16.png";
		public final String CR			= "/Cr.png";
		public final String LF			= "/Lf.png";
		public final String HEX			= "/Hex.png";
		public final String OPEN_FILE	= "/OpenFile.png";
		public final String SAVE_FILE	= "/SaveFile_16x16.png";
		public final String FIND_PORTS	= "/find_16x16.png";
		public final String HELP		= "/help_16x16.png";
		public final String SETTINGS	= "/Settings_16x16.png";
	}
	
	public IconLoader() {
		icon = new Icon();
	}
	
	public ImageIcon getImage(String image) {
        // For example, SERIAL_PORT resolves to "/ru/privemex/icons/Serial_16x16.png".
        URL iconURL = getClass().getResource(packPath + image);
		return new ImageIcon(iconURL);
	}
}
