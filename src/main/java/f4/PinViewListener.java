package f4;

/**
 * Receives the input events of a {@link com.galberia.applocker.view.pinView.PinView}.
 */
public interface PinViewListener {

    /**
     * A digit key was pressed and appended to the pin.
     *
     * @param digit the digit that was entered, as a one character string
     */
    void onDigitEntered(String digit);

    /**
     * The pin became empty after a delete.
     */
    void onEmpty();

    /**
     * The pin reached the configured pin length.
     *
     * @param pin the complete pin
     */
    void onComplete(String pin);

    /**
     * The pin changed, either by a digit being added or by a delete.
     *
     * @param pinLength the new length of the pin
     * @param pin       the pin entered so far
     */
    void onPinChange(int pinLength, String pin);
}
