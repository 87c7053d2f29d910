/*
 * Lets the user pick how secured images are ordered, shown as an alert dialog owned by a fragment.
 * It has ten radio buttons: date added, created date, name, size and type, each ascending or
 * descending. When the dialog is built, it reads the shared VaultPreferences, inflates the layout,
 * gathers the buttons and checks the one for the stored image sort code. A click clears every
 * other button so one choice remains. Apply saves the checked button's code and then calls the
 * target fragment's SecureImageSortListener; Cancel just dismisses and keeps the stored code.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.vault.VaultPreferences;

import com.galberia.applocker.R;

import java.util.ArrayList;
import java.util.List;

public class SecureImageSortDialog extends DialogFragment implements View.OnClickListener {

    /**
     * This order sets the order of radioButtons, and therefore which checked button
     * applySelectedSort writes last.
     */
    private static final int sortButtonIds[] = {R.id.added_up_btn, R.id.added_down_btn, R.id.create_up_btn, R.id.create_down_btn, R.id.name_up_btn, R.id.name_down_btn, R.id.size_up_btn, R.id.size_down_btn, R.id.type_up_btn, R.id.type_down_btn};
    /**
     * Assigned in onCreateDialog; it supplies the image sort code read at creation and receives
     * the code written on Apply.
     */
    VaultPreferences sortSettings;
    private List<RadioButton> radioButtons;
    /**
     * Taken from the target fragment in onCreate; it is null when there is no target fragment.
     */
    private SecureImageSortListener listener;

    /**
     * Static helpers through which the anonymous Apply handler reaches the listener and the
     * private apply step.
     */
    static SecureImageSortListener getListener(SecureImageSortDialog sortDialog) {
        return sortDialog.listener;
    }

    static void applySort(SecureImageSortDialog sortDialog) {
        sortDialog.applySelectedSort();
    }

    // sort codes: 0/1 added, 2/3 name, 4/5 created, 6/7 size, 8/9 type (up/down)
    private void applySelectedSort() {
        // Checked buttons write their codes in list order, so the last checked one would win. If
        // none is checked, the stored code is left unchanged. Example: type_up_btn checked stores
        // 8, and size_down_btn checked stores 7.
        for (RadioButton radioBtn : radioButtons) {
            if (radioBtn.isChecked()) {
                switch (radioBtn.getId()) {
                    case R.id.added_up_btn:
                        sortSettings.setSortForImages(0);
                        break;

                    case R.id.added_down_btn:
                        sortSettings.setSortForImages(1);
                        break;

                    case R.id.create_up_btn:
                        sortSettings.setSortForImages(4);
                        break;

                    case R.id.create_down_btn:
                        sortSettings.setSortForImages(5);
                        break;

                    case R.id.name_up_btn:
                        sortSettings.setSortForImages(2);
                        break;

                    case R.id.name_down_btn:
                        sortSettings.setSortForImages(3);
                        break;

                    case R.id.size_up_btn:
                        sortSettings.setSortForImages(6);
                        break;

                    case R.id.size_down_btn:
                        sortSettings.setSortForImages(7);
                        break;

                    case R.id.type_up_btn:
                        sortSettings.setSortForImages(8);
                        break;

                    case R.id.type_down_btn:
                        sortSettings.setSortForImages(9);
                        break;
                }
            }
        }
    }

    private void selectCurrentSort(View v) {
        // Covers every code from 0 to 9; any other stored value leaves all ten buttons unchecked,
        // and Apply then saves nothing until one is picked.
        switch (sortSettings.getSortForImages()) {
            case 4:
                ((RadioButton) v.findViewById(R.id.create_up_btn)).setChecked(true);
                break;
            case 5:
                ((RadioButton) v.findViewById(R.id.create_down_btn)).setChecked(true);
                break;
            case 2:
                ((RadioButton) v.findViewById(R.id.name_up_btn)).setChecked(true);
                break;
            case 3:
                ((RadioButton) v.findViewById(R.id.name_down_btn)).setChecked(true);
                break;
            case 0:
                ((RadioButton) v.findViewById(R.id.added_up_btn)).setChecked(true);
                break;
            case 1:
                ((RadioButton) v.findViewById(R.id.added_down_btn)).setChecked(true);
                break;
            case 6:
                ((RadioButton) v.findViewById(R.id.size_up_btn)).setChecked(true);
                break;
            case 7:
                ((RadioButton) v.findViewById(R.id.size_down_btn)).setChecked(true);
                break;
            case 8:
                ((RadioButton) v.findViewById(R.id.type_up_btn)).setChecked(true);
                break;
            case 9:
                ((RadioButton) v.findViewById(R.id.type_down_btn)).setChecked(true);
                break;
        }
    }

    public void onClick(View v) {
        // The click has already checked the clicked button; each case unchecks all others in the
        // list, so only the clicked one stays checked. For instance, clicking added_up_btn while
        // type_down_btn is checked leaves only added_up_btn checked.
        switch (v.getId()) {
            case R.id.added_down_btn:
                for (RadioButton radioBtn : radioButtons) {
                    if (radioBtn.getId() != R.id.added_down_btn) {
                        radioBtn.setChecked(false);
                    }
                }
                break;
            case R.id.added_up_btn:
                for (RadioButton radioBtn : radioButtons) {
                    if (radioBtn.getId() != R.id.added_up_btn) {
                        radioBtn.setChecked(false);
                    }
                }
                break;

            case R.id.create_down_btn: {
                for (RadioButton radioBtn : radioButtons) {
                    if (radioBtn.getId() != R.id.create_down_btn) {
                        radioBtn.setChecked(false);
                    }
                }
            }
            break;

            case R.id.create_up_btn: {
                for (RadioButton radioBtn : radioButtons) {
                    if (radioBtn.getId() != R.id.create_up_btn) {
                        radioBtn.setChecked(false);
                    }
                }
            }
            break;

            case R.id.name_down_btn: {
                for (RadioButton radioBtn : radioButtons) {
                    if (radioBtn.getId() != R.id.name_down_btn) {
                        radioBtn.setChecked(false);
                    }
                }
            }
            break;
            case R.id.name_up_btn: {
                for (RadioButton radioBtn : radioButtons) {
                    if (radioBtn.getId() != R.id.name_up_btn) {
                        radioBtn.setChecked(false);
                    }
                }
            }
            break;
            case R.id.size_down_btn: {
                for (RadioButton radioBtn : radioButtons) {
                    if (radioBtn.getId() != R.id.size_down_btn) {
                        radioBtn.setChecked(false);
                    }
                }
            }
            break;

            case R.id.size_up_btn: {
                for (RadioButton radioBtn : radioButtons) {
                    if (radioBtn.getId() != R.id.size_up_btn) {
                        radioBtn.setChecked(false);
                    }
                }
            }
            break;

            case R.id.type_up_btn: {
                for (RadioButton radioBtn : radioButtons) {
                    if (radioBtn.getId() != R.id.type_up_btn) {
                        radioBtn.setChecked(false);
                    }
                }
            }
            break;

            case R.id.type_down_btn: {
                for (RadioButton radioBtn : radioButtons) {
                    if (radioBtn.getId() != R.id.type_down_btn) {
                        radioBtn.setChecked(false);
                    }
                }
            }
            break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // If the target fragment does not implement SecureImageSortListener, the cast throws;
            // the exception is caught and ignored, leaving listener unset.
            listener = (SecureImageSortListener) getTargetFragment();
        } catch (Exception e) {
        }
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Loaded before selectCurrentSort needs it further down.
        sortSettings = VaultPreferences.getInstance(getContext());
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext()).setTitle(getString(R.string.txt_sort)).setPositiveButton(getString(R.string.txt_apply), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                SecureImageSortDialog.applySort(SecureImageSortDialog.this);
                // Called only after the new code has been stored, so the listener reads the
                // updated preference.
                getListener(SecureImageSortDialog.this).onApply();
            }
        }).setNegativeButton(getString(R.string.txt_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        View v = getActivity().getLayoutInflater().inflate(R.layout.sort_dialog_secure_image_screen, null);
        // Recreated with each dialog so it points at the buttons of this inflated view. Every id
        // in sortButtonIds must exist in the layout, or findViewById returns no button to attach
        // the handler to.
        radioButtons = new ArrayList<>();
        for (int id : sortButtonIds) {
            RadioButton btn = v.findViewById(id);
            btn.setOnClickListener(this);
            radioButtons.add(btn);
        }
        builder.setView(v);
        // Preselection happens after the click handlers are attached; setChecked does not trigger
        // onClick, so no other button is cleared.
        selectCurrentSort(v);
        return builder.create();
    }

    public void show(FragmentManager fm, String tag) {
        try {
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(this, tag);
            // Allowing state loss lets the call work after the host saved its state; an
            // IllegalStateException is caught, and the dialog is then not shown.
            ft.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
        }
    }

    /**
     * Implemented by the target fragment; onApply is called only from Apply, never from Cancel.
     */
    public interface SecureImageSortListener {
        void onApply();
    }
}
