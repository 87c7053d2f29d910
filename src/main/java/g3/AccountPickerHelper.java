/*
 * Starts the system account chooser from a fragment and turns its result into one of two callback
 * outcomes. launchAccountPicker either starts the chooser for a result or reports onNoAccount at
 * once when nothing can handle it. The host then passes the returned result to
 * handleAccountResult, which checks the account name and calls onAccountSelected or onNoAccount.
 */
package g3;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.galberia.applocker.activities.TabbedActivity;

import app.validation.AccountNameValidator;
import app.util2.ImageSize;

public class AccountPickerHelper {

    public static void handleAccountResult(int REQUEST_CODE_PICK_ACCOUNT, int resultCode, Intent data, AccountPickerCallback callback) {
        // Any result other than RESULT_OK, such as a cancel, returns without calling the callback
        // at all.
        if (resultCode == Activity.RESULT_OK) {
            if (data == null) {
                callback.onNoAccount();
                return;
            }

            String selectedAccountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
            // A name that AccountNameValidator rejects is reported the same way as a result with
            // no data.
            if (AccountNameValidator.isValid(selectedAccountName)) {
                callback.onAccountSelected(selectedAccountName);
            } else {
                callback.onNoAccount();
            }
        }
    }

    // Static method to launch the account picker
    public static void launchAccountPicker(Fragment fragment, int REQUEST_CODE_PICK_ACCOUNT, AccountPickerCallback callback) {
        if (fragment == null || fragment.getContext() == null)
            return;

        Intent intent = AccountManager.newChooseAccountIntent(
                null,
                null,
                new String[]{"com.google"},
                true,
                null,
                null,
                null,
                null);
        // This is checked first so that a device with no handler for the chooser intent gets
        // onNoAccount instead of an ActivityNotFoundException from startActivityForResult.
        if (ImageSize.isIntentResolvable(intent, fragment.getContext())) {
            TabbedActivity.skipResumeCheck = false;
            fragment.startActivityForResult(intent, REQUEST_CODE_PICK_ACCOUNT);
        } else {
            callback.onNoAccount();
        }
    }

    // Interface to handle account selection result
    public interface AccountPickerCallback {
        void onNoAccount();

        void onAccountSelected(String accountName);
    }

}
