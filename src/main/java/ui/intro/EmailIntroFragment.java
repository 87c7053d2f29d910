/*
 * Collects an optional email on an intro page before the host activity moves on. Tapping the field
 * opens an account picker through AccountPickerHelper. A chosen account fills the field, and
 * onNoAccount turns the field back into normal keyboard input. The finish button then skips on
 * empty input, saves a valid address, or shows an error.
 */
package ui.intro;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.Fragment;

import com.galberia.applocker.R;
import com.galberia.applocker.activities.IntroActivityNew;

import app.locker.store.AppConfig;
import app.packagenames.PackageAliases;
import app.util2.ViewHelper;
import g3.AccountPickerHelper;
import g3.AnalyticsLogger;
import app.validation.AccountNameValidator;

public class EmailIntroFragment extends Fragment implements View.OnClickListener, AccountPickerHelper.AccountPickerCallback {
    private final int permissionRequestCode = 13;
    /**
     * Request code given to the picker, and required in onActivityResult before the result is
     * handed back to AccountPickerHelper.
     */
    private final int accountRequestCode = 90;
    private Button finishButton;
    private AppCompatEditText emailEdit;

    /**
     * Shared end of the skip and save paths. The cast throws ClassCastException unless the host is
     * an IntroActivityNew.
     */
    private void completeIntro() {
        ViewHelper.setEnabledWithAlpha(finishButton, false);
        ((IntroActivityNew) getActivity()).goToPage(-1);
    }

    @Override
    public void onNoAccount() {
        if (getContext() != null) {
            // Skipped while the fragment is detached. Otherwise the field is changed 100 ms later
            // by a posted runnable.
            emailEdit.postDelayed(new Runnable() {
                @Override
                public void run() {
                    emailEdit.setFocusableInTouchMode(true);
                    // Dropping the touch listener lets taps reach the field again, so the user
                    // types instead of reopening the picker.
                    emailEdit.setOnTouchListener(null);
                    emailEdit.requestFocus();
                    try {
                        InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (inputMethodManager != null) {
                            inputMethodManager.showSoftInput(emailEdit, InputMethodManager.SHOW_IMPLICIT);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 100);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == accountRequestCode && getContext() != null) {
            AccountPickerHelper.handleAccountResult(requestCode, resultCode, data, this);
        }
    }

    @Override
    public void onClick(View view) {
        if (getActivity() == null) {
            return;
        }
        if (view.getId() == finishButton.getId()) {
            // trim() drops surrounding spaces, so a field of only spaces counts as empty and skips
            // saving.
            String email = this.emailEdit.getText().toString().trim();
            if (!email.isEmpty()) {
                boolean validName = AccountNameValidator.isValid(email);
                if (validName) {
                    // Valid path: store the email, log event_user_added_email with
                    // param_on_intro_screen set to 1, add PackageAliases.lockerPackageInstaller to
                    // the lock store, then leave the page.
                    AppConfig.getInstance(getContext()).getSettingsStore().setUserEmail(email);
                    Bundle bundle = new Bundle();
                    bundle.putInt("param_on_intro_screen", 1);
                    AnalyticsLogger.logEvent(getContext(), "event_user_added_email", bundle);
                    AppConfig.getInstance(getContext()).getAppDao().insertPackage(PackageAliases.lockerPackageInstaller);
                    completeIntro();
                } else {
                    // An invalid non-empty address keeps the user on this page and shows the error
                    // on the field.
                    this.emailEdit.setError(getString(R.string.enter_correct_email_or_empty));
                }
            } else {
                completeIntro();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = layoutInflater.inflate(R.layout.intro_fragment_email, viewGroup, false);
        finishButton = view.findViewById(R.id.btn_finish);
        emailEdit = view.findViewById(R.id.email_edit);

        finishButton.setOnClickListener(this);

        // Returning true consumes every touch, so a tap never focuses the field or shows the
        // keyboard. Lifting the finger opens the account picker instead.
        emailEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    AccountPickerHelper.launchAccountPicker(EmailIntroFragment.this, accountRequestCode, EmailIntroFragment.this);
                }
                return true;
            }
        });
        return view;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A matching code retries the picker, whatever the grant results are.
        if (requestCode == permissionRequestCode) {
            AccountPickerHelper.launchAccountPicker(this, accountRequestCode, this);
        }
    }

    @Override
    public void onAccountSelected(String email) {
        emailEdit.setText(email);
    }
}
