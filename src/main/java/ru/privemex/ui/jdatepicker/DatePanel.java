package ru.privemex.ui.jdatepicker;

/**
 * This interface defines the main behavior of all {@code DatePanel} implementations.
 * Defines the methods that can be called to configure a {@code DatePanel}.
 */
public interface DatePanel extends DateComponent {

    /**
     * Specify if the year back and forward buttons are shown at the top of the date panel.
     * In other words, if the user can easily navigate between years or not.
     * @param showYearButtons
     */
    void setShowYearButtons(boolean showYearButtons);

    /**
     * Checks if the date panel shows year back and forward buttons at the top of the date panel
     * or not.
     * @return {@code true} if shows them and {@code false} otherwise.
     */
    boolean isShowYearButtons();

    /**
     * If {@code true}, date selection will be applied when clicking on a cell and
     * after that the popup will be closed.
     * <p>
     * If {@code false} date selection will be only applied with a simple click and
     * it will remain visible.
     * </p><p>
     * If the panel is added to a {@code JDatePicker}, double click action affects
     * the behavior for hiding the popup or not.
     * </p>
     * @param doubleClickAction {@code true} or {@code false}
     */
    void setDoubleClickAction(boolean doubleClickAction);

    /**
     * Gets if the date panel has to perform the double click action.
     * @return {@code true} or {@code false}
     */
    boolean isDoubleClickAction();
}
