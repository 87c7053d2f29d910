/*
 * Accepts an address matching Android's EMAIL_ADDRESS pattern after trimming surrounding
 * whitespace; null fails.
 */
package app.validation;

import android.util.Patterns;

/**
 * Checks a recovery e-mail address.
 */
public class AccountNameValidator {

    public static boolean isValid(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
    }
}
