package callbacks;

import com.galberia.applocker.enums.PasswordState;

/**
 * Callback of PinChangeDialog and PatternChangeDialog. The dialogs call onPasswordChanged,
 * onOkClicked, onNotConfirmed, onConfirmed and onActionClicked; callers override the names they
 * know (onPasswordSet / onConfirmed(String), onResult / onDismiss, onCancel, onSuccess, onReset),
 * which the defaults hand on to.
 */
public interface PasswordChangeCallback {

    /** The new secret was entered twice and matched. */
    default void onPasswordChanged(String password) {
        onPasswordSet(password);
        onConfirmed(password);
    }

    /** OK was pressed; state tells whether the secret was confirmed. */
    default void onOkClicked(PasswordState state) {
        onResult(state);
        onDismiss(state);
    }

    /** OK was pressed before the secret was confirmed. */
    default void onNotConfirmed() {
        onCancel();
    }

    /** OK was pressed after the secret was confirmed. */
    default void onConfirmed() {
        onSuccess();
    }

    /** The extra action button (reset to the global secret) was pressed. */
    default void onActionClicked() {
        onReset();
    }

    default void onPasswordSet(String password) {
    }

    default void onConfirmed(String password) {
    }

    default void onResult(PasswordState state) {
    }

    default void onDismiss(PasswordState state) {
    }

    default void onCancel() {
    }

    default void onSuccess() {
    }

    default void onReset() {
    }

    default void onInputStarted() {
    }

    default void onInputCleared() {
    }
}
