/*
 * Builds a title string from the object's simple class name, its version and a fixed author
 * credit.
 */
package ru.privemex.utils;

public class BuildServices {
	public String getTitle(Object object, double version) {
		return object.getClass().getSimpleName() + " " +
					   version + " © " + "Petrov A.N.";
	}
}
