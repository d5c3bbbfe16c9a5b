package ru.privemex.ui.jdatepicker;

import java.awt.event.ActionListener;
import java.util.Set;

import ru.privemex.ui.jdatepicker.constraints.DateSelectionConstraint;

/**
 * Base interface for all date components ({@link DatePicker}, {@link DatePanel}).
 * This interface defines the common behavior shared between all the available date component implementations.
 *
 */
public interface DateComponent {

    /**
     * The type parameter is left open, so callers see the date value only as an unknown type.
     * Constraints are checked against this same model through isValidSelection.
     */
    DateModel<?> getModel();

    /**
     * Adds an ActionListener to the model. The listener will receive actionPerformed
     * notification when a new date is selected.
     *
     * @param listener the ActionListener that is to be notified
     */
    void addActionListener(ActionListener listener);

    /**
     * Removes an ActionListener from the model.
     *
     * @param listener the ActionListener to remove
     */
    void removeActionListener(ActionListener listener);

    /**
     * Adds a {@code DateSelectionConstraint} to the date component.
     * <p>
     * If the component has value which existed constraint, then it will be set to {@code null}
     * @param constraint the constraint to add
     */
    void addDateSelectionConstraint(DateSelectionConstraint constraint);

    /**
     * Removes a {@code DateSelectionConstraint} previously added.
     * @param constraint the constraint to remove
     */
    void removeDateSelectionConstraint(DateSelectionConstraint constraint);

    /**
     * Removes all existing {@code DateSelectionConstraint}s.
     * <p>
     * This is equivalent to call {@link #removeDateSelectionConstraint(DateSelectionConstraint)}
     * for each existing {@link DateSelectionConstraint} in the {@link DateComponent} instance.
     */
    void removeAllDateSelectionConstraints();

    /**
     * Gets a {@code Set} of {@code DateSelectionConstraint}s which have been added with
     * {@link #addDateSelectionConstraint(DateSelectionConstraint)}.
     * <p>
     * The {@code Set} could be empty if no constraint had been added to the component.
     * </p><p>
     * The returned set will be not modifiable as it would imply that the component value could be corrupted (in case of removing a
     * {@code DateSelectionConstraint} for which the value was valid).
     * </p>
     * @return a not modifiable {@code Set} instance.
     */
    Set<DateSelectionConstraint> getDateSelectionConstraints();

}
