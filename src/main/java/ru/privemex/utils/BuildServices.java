package ru.privemex.utils;

public class BuildServices {
	public String getTitle(Object object, double version) {
		// Uses the runtime class's simple name, e.g. "Foo 1.5 © ...".
		String title = object.getClass().getSimpleName() + " " +
					   version + " © " + "Petrov A.N.";
		return title;
	}
}
