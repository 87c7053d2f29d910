/*
 * Recovers a forgotten lock through a code sent by email. The screen has two states. In SEND_CODE,
 * tapping the button makes a random four-digit code, posts it with the stored email to the
 * recovery service, and moves to AUTHENTICATE_CODE only if the server reports success. In
 * AUTHENTICATE_CODE, the typed code is compared with the stored one; a match opens a pattern or
 * PIN change dialog, chosen by the primary lock type. Confirming in that dialog writes the new
 * secret to both AppDao and SettingsStore. Five wrong codes drop the code and return to SEND_CODE.
 */
package com.galberia.applocker.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.Toolbar;

import app.dialog.PatternChangeDialog;
import app.dialog.PinChangeDialog;
import app.locker.store.AppConfig;
import app.locker.store.AppDao;
import app.locker.store.SettingsStore;
import com.galberia.applocker.R;
import com.galberia.applocker.retrofit.models.RecoveryPassModel;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import g3.AnalyticsLogger;

import callbacks.PasswordChangeCallback;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import api.ApiClient;
import app.validation.AccountNameValidator;
import api.RecoveryService;

import app.util.ToastUtil;

import app.util2.ViewHelper;

import java.security.SecureRandom;

public class RecoveryActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Marks that no code is pending. It lies outside the 1000..9999 range that generateCode
     * returns.
     */
    public final int NO_CODE = -10;
    private Button actionButton;
    private int generatedCode = NO_CODE;
    // After this many wrong tries the code is dropped and a new one has to be sent.
    private static final int MAX_CODE_ATTEMPTS = 5;
    /**
     * Counts wrong codes for the current code. It resets only when the limit is reached.
     */
    private int failedAttempts = 0;
    private AppCompatEditText codeEdit;
    private TextView descText, emailText;
    private OkButtonStates state = OkButtonStates.SEND_CODE;
    private TextInputLayout editContainer;
    private ProgressBar progressBar;
    private SettingsStore settingsStore;
    private AppDao passwordStore;
    private Toolbar toolbar;

    /**
     * Stores the new state and shows its controls. SEND_CODE hides the input and spinner.
     * AUTHENTICATE_CODE shows the code field. Both re-enable the button that the send path
     * disabled.
     */
    private void updateButtons(OkButtonStates state) {
        switch (state) {
            case SEND_CODE:
                this.state = state;
                ViewHelper.setEnabledWithAlpha(actionButton, true);

                actionButton.setText(getString(R.string.send_code));

                editContainer.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.INVISIBLE);
                descText.setText(getString(R.string.code_will_be_send_to_this_eamil));
                break;
            case AUTHENTICATE_CODE:
                this.state = state;
                actionButton.setText(getString(R.string.proceed));

                descText.setText(getString(R.string.code_sent_on_email));

                ViewHelper.setEnabledWithAlpha(actionButton, true);

                editContainer.setVisibility(View.VISIBLE);
                codeEdit.setVisibility(View.VISIBLE);

                progressBar.setVisibility(View.INVISIBLE);
                break;
        }
    }

    private int generateCode() {
        // Four-digit code in the range 1000..9999
        return new SecureRandom().nextInt(9000) + 1000;
    }

    private void showRecoveryDialog() {
        // Any other type value shows no dialog, so the click has no visible effect.
        int type = AppConfig.getInstance(getApplicationContext()).getSettingsStore().getPrimary();

        // 2: pattern, 3: PIN
        if (type == 2) {
            PatternChangeDialog dialog = new PatternChangeDialog(this);
            dialog.setCallback(new PasswordChangeCallback() {
                @Override
                public void onCancel() {
                    dialog.dismiss();
                }

                @Override
                public void onSuccess() {
                    // onSuccess leaves the flow. onConfirmed only stores the new value and does
                    // not close the dialog itself.
                    dialog.dismiss();
                    returnToTabbed();
                }

                @Override
                public void onConfirmed(String pass) {
                    applyRecoveredPattern(pass);
                }
            });
            showDialogSafely(dialog);
        } else if (type == 3) {
            PinChangeDialog dialog = new PinChangeDialog(this);
            dialog.setCallback(new PasswordChangeCallback() {
                @Override
                public void onCancel() {
                    dialog.dismiss();
                }

                @Override
                public void onSuccess() {
                    dialog.dismiss();
                    returnToTabbed();
                }

                @Override
                public void onConfirmed(String pass) {
                    applyRecoveredPin(pass);
                }
            });
            showDialogSafely(dialog);
        }
    }

    private boolean isScreenActive() {
        return !isFinishing() && !isDestroyed();
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, RecoveryActivity.class);
        // NEW_TASK lets a non-activity context, such as a service, start this screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private void returnToTabbed() {
        finish();
        TabbedActivity.launch(RecoveryActivity.this,false,true);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_action) {
            if (state == OkButtonStates.AUTHENTICATE_CODE) {
                int enteredCode = NO_CODE;
                // Empty input and text that Integer.valueOf rejects (letters, or numbers beyond
                // the int range) show an error and return without counting as a failed attempt.
                if (codeEdit.getText() != null && !codeEdit.getText().toString().isEmpty()) {
                    try {
                        enteredCode = Integer.valueOf(codeEdit.getText().toString());
                    } catch (Exception e) {
                        codeEdit.setError(getString(R.string.invalid_code));
                        return;
                    }

                } else {
                    codeEdit.setError(getString(R.string.invalid_code));
                    return;
                }

                if (enteredCode == generatedCode) {
                    showRecoveryDialog();
                } else if (++failedAttempts >= MAX_CODE_ATTEMPTS) {
                    failedAttempts = 0;
                    generatedCode = NO_CODE;
                    updateButtons(OkButtonStates.SEND_CODE);
                    ToastUtil.show(this, getString(R.string.invalid_code), Toast.LENGTH_LONG);
                } else
                    codeEdit.setError(getString(R.string.invalid_code));
            } else if (state == OkButtonStates.SEND_CODE) {
                // The button stays disabled until a response callback calls updateButtons, which
                // enables it again in both outcomes.
                ViewHelper.setEnabledWithAlpha(actionButton, false);

                editContainer.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.VISIBLE);

                // Stored before the request, so the value the user types is compared with exactly
                // the one sent.
                generatedCode = generateCode();
                String email = settingsStore.getUserEmail();
                RecoveryPassModel model = new RecoveryPassModel();

                model.setEmail(email);
                model.setCode(generatedCode);

                sendRecoveryCode(model);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recovery);

        passwordStore = AppConfig.getInstance(getApplicationContext()).getAppDao();
        settingsStore = AppConfig.getInstance(getApplicationContext()).getSettingsStore();

        String email = settingsStore.getUserEmail();

        // Without a valid address there is nowhere to send a code. The return skips all view setup
        // for an activity that is already finishing.
        if (!AccountNameValidator.isValid(email)) {
            finish();
            return;
        }

        actionButton = findViewById(R.id.btn_action);
        descText = findViewById(R.id.tv_desc);
        emailText = findViewById(R.id.tv_email);
        codeEdit = findViewById(R.id.code_edit);
        editContainer = findViewById(R.id.edit_container);
        progressBar = findViewById(R.id.progress_bar);
        toolbar = findViewById(R.id.toolbar);

        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        actionButton.setOnClickListener(this);

        // Shows the initial SEND_CODE state, since the field starts as SEND_CODE.
        updateButtons(state);

        emailText.setText(email);

        AnalyticsLogger.logScreen(this, "screen_recover_password");
    }

    public void applyRecoveredPattern(String newPattern) {
        generatedCode = NO_CODE;
        // The old pattern is read from settings before setPattern overwrites it, so AppDao
        // receives both the new and previous values. Swapping the two lines would pass the new
        // value twice.
        passwordStore.updatePattern(newPattern, settingsStore.getPattern());
        settingsStore.setPattern(newPattern);
        AnalyticsLogger.logEvent(this, "event_password_recovered", null);
    }

    public void applyRecoveredPin(String newPin) {
        generatedCode = NO_CODE;
        // The same ordering as the pattern case: the previous PIN is read before setPin replaces
        // it.
        passwordStore.updatePin(newPin, settingsStore.getPin());
        settingsStore.setPin(newPin);
        AnalyticsLogger.logEvent(this, "event_password_recovered", null);
    }

    public void sendRecoveryCode(RecoveryPassModel request) {
        RecoveryService service = ApiClient.getInstance().create(RecoveryService.class);

        Call<ResponseBody> call = service.requestRecoveryCode(request);
        // Retrofit on Android runs these callbacks on the main thread, so they can update views
        // directly.
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // A non-2xx reply counts as a failure: the code is discarded and the status is
                // logged to Crashlytics.
                if (response.isSuccessful()) {
                    updateButtons(OkButtonStates.AUTHENTICATE_CODE);
                } else {
                    updateButtons(OkButtonStates.SEND_CODE);
                    generatedCode = NO_CODE;
                    ToastUtil.show(RecoveryActivity.this, getString(R.string.something_went_wrong), Toast.LENGTH_LONG);
                    FirebaseCrashlytics.getInstance().log(response.code() + " " + response.message());
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A network or conversion failure leads to the same reset, with the exception
                // recorded.
                updateButtons(OkButtonStates.SEND_CODE);
                generatedCode = NO_CODE;

                ToastUtil.show(RecoveryActivity.this, getString(R.string.something_went_wrong), Toast.LENGTH_LONG);
                FirebaseCrashlytics.getInstance().recordException(t);
                t.printStackTrace();
            }
        });
    }

    private void showDialogSafely(Dialog dialog) {
        // A dialog is not shown if the screen is finishing or destroyed, and any exception from
        // show() is caught, so the dialog simply does not appear.
        if (!isScreenActive()) return;
        try {
            dialog.show();
        } catch (Exception e) {
        }
    }

    private enum OkButtonStates {SEND_CODE, AUTHENTICATE_CODE}
}
