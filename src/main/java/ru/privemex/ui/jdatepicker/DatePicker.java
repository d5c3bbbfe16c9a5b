package ru.privemex.ui.jdatepicker;

/**
 * This interface defines the main behavior of all date picker implementations.
 * Defines the methods that can be called to configure a {@code JDatePicker}.
 */
public interface DatePicker extends DatePanel {

    /**
     * Specify if the text field of the date picker shows or not a formated date in it.
     * If {@code editable=true} then the user will be able to modify the content of the
     * text field, by typing a text recognized by the currently set {@code Format}.
     * @param editable true if the user can modify the content of the text field, {@code false} otherwise.
     */
    void setTextEditable(boolean editable);

    /**
     * Returns {@code true} if a user can write in the text field, {@code false} otherwise.
     * @return {@code true} if the user can write text in the text field, {@code false} otherwise.
     */
    boolean isTextEditable();

    /**
     * Determines whether the button can gain the focus if clicked.
     * <p>
     * Setting the button as focusable will also set the text field as focusable, as both represent the same action.
     * </p>
     * <p>
     * <b>Important:</b> as the text field is not an instance of {@code JTextField} it can be a more limited behavior.
     * </p>
     * @param buttonFocusable {@code true} to make it focusable, {@code false} otherwise.
     */
    void setButtonFocusable(boolean buttonFocusable);

    /**
     * Determines whether the button can gain the focus if clicked.
     * <p>
     * <b>Important:</b> note that this method is called {@code getButtonFocusable} as there is already another method named
     * {@code isFocusable} (inherited from {@link java.awt.Component}) which is not referred to the focusable property of
     * the button but to the whole component (of both, button and text field).
     * </p>
     * @return {@code true} if the button is focusable, {@code false} otherwise.
     * @see #setButtonFocusable(boolean)
     */
    boolean getButtonFocusable();

    /**
     * Gets the number of columns in the text field.
     * @return number of columns.
     */
    int getTextfieldColumns();

    /**
     * Sets the number of columns in the text field.
     * @param columns the number of columns to use to calculate the preferred width.
     */
    void setTextfieldColumns(int columns);

    /**
     * Shows the date popup panel.
     */
    void showPopup();

    /**
     * Hides the date popup panel.
     */
    void hidePopup();
}
