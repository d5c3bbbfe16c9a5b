package ru.privemex.ui.jdatepicker;

/**
 * Model holding the date value of a date component ({@link DateComponent#getModel()}); the
 * date selection constraints are checked against it.
 *
 * @param <T> type of the date value
 */
public interface DateModel<T> {

}
