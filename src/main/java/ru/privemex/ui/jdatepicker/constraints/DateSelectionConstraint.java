package ru.privemex.ui.jdatepicker.constraints;

import ru.privemex.ui.jdatepicker.DateModel;

/**
 * Interface to be implemented when a date has to be validated a certain constraint which depends on the previous / next date selected in
 * the date component.
 * <p>
 * An implementation could be no selecting the month of August if December is selected (implying a too big jump from one date to another).
 * </p><p>
 * Note that if the constraint was added in a {@code DatePanel} instance, this constraint will be also applied in the {@code DatePicker}
 * which contains that {@code DatePanel}.
 * </p>
 */
public interface DateSelectionConstraint {

    /**
     * Validates if the model holds a valid date according to the constraint implementation.
     */
    boolean isValidSelection(DateModel<?> model);

}
