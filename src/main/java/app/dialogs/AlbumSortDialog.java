/*
 * Shows a sort-order picker for albums as an alert dialog owned by a fragment. It offers six radio
 * buttons: created date, name and size, each ascending or descending. When the dialog is built, it
 * reads the shared VaultPreferences, inflates the layout, collects the buttons and checks the one
 * matching the stored album sort code. Clicking a button clears all the others, so one choice
 * remains. Apply writes the checked button's code back and then calls the target fragment's
 * AlbumSortListener; Cancel only dismisses and leaves the stored code as it was.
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

public class AlbumSortDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Button ids in the order they are collected into radioButtons, which is also the order
     * applySelectedSort scans them.
     */
    private static final int sortButtonIds[] = {R.id.create_up_btn, R.id.create_down_btn, R.id.name_up_btn, R.id.name_down_btn, R.id.size_up_btn, R.id.size_down_btn};
    VaultPreferences sortSettings;
    private List<RadioButton> radioButtons;
    /**
     * Taken from the target fragment in onCreate; it is null when no target fragment was set.
     */
    private AlbumSortListener listener;

    /**
     * Static helpers through which the anonymous Apply handler in onCreateDialog reaches the
     * listener and the private apply step.
     */
    static AlbumSortListener getListener(AlbumSortDialog sortDialog) {
        return sortDialog.listener;
    }

    static void applySort(AlbumSortDialog sortDialog) {
        sortDialog.applySelectedSort();
    }

    // sort codes: 2/3 name, 4/5 created, 6/7 size (up/down)
    private void applySelectedSort() {
        // Every checked button writes its code, so if more than one were checked, the last in list
        // order would win. With none checked, nothing is written and the stored sort stays.
        // Example: name_down_btn checked stores 3.
        for (RadioButton radioBtn : radioButtons) {
            if (radioBtn.isChecked()) {
                switch (radioBtn.getId()) {
                    case R.id.create_up_btn:
                        sortSettings.setSortForAlbums(4);
                        break;

                    case R.id.create_down_btn:
                        sortSettings.setSortForAlbums(5);
                        break;

                    case R.id.name_up_btn:
                        sortSettings.setSortForAlbums(2);
                        break;

                    case R.id.name_down_btn:
                        sortSettings.setSortForAlbums(3);
                        break;

                    case R.id.size_up_btn:
                        sortSettings.setSortForAlbums(6);
                        break;

                    case R.id.size_down_btn:
                        sortSettings.setSortForAlbums(7);
                        break;
                }
            }
        }
    }

    private void selectCurrentSort(View v) {
        // Only codes 2 to 7 select a button; any other stored value leaves all six unchecked, and
        // Apply then writes nothing until one is picked.
        switch (sortSettings.getSortForAlbums()) {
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
            case 6:
                ((RadioButton) v.findViewById(R.id.size_up_btn)).setChecked(true);
                break;
            case 7:
                ((RadioButton) v.findViewById(R.id.size_down_btn)).setChecked(true);
                break;
        }
    }

    public void onClick(View v) {
        // The click has already checked the clicked button; each case unchecks every other button
        // in the list, keeping a single choice across all six.
        switch (v.getId()) {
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

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // If the target fragment does not implement AlbumSortListener, the cast throws; the
            // exception is swallowed and listener keeps its previous value.
            listener = (AlbumSortListener) getTargetFragment();
        } catch (Exception e) {
        }
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Preferences are loaded here, before selectCurrentSort below reads the current code.
        sortSettings = VaultPreferences.getInstance(getContext());
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext()).setTitle(getString(R.string.txt_sort)).setPositiveButton(getString(R.string.txt_apply), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                AlbumSortDialog.applySort(AlbumSortDialog.this);
                // Runs after the new code has been stored, so the listener sees the updated
                // preference.
                getListener(AlbumSortDialog.this).onApply();
            }
        }).setNegativeButton(getString(R.string.txt_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        View v = getActivity().getLayoutInflater().inflate(R.layout.sort_dialog_album_list, null);
        // Rebuilt for each dialog, so the list refers to the buttons of the view just inflated.
        radioButtons = new ArrayList<>();
        for (int id : sortButtonIds) {
            RadioButton btn = v.findViewById(id);
            btn.setOnClickListener(this);
            radioButtons.add(btn);
        }
        builder.setView(v);
        // Preselection comes after the click handlers are attached; setChecked does not fire
        // onClick, so no other button is cleared here.
        selectCurrentSort(v);
        return builder.create();
    }

    public void show(FragmentManager fm, String tag) {
        try {
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(this, tag);
            // Allowing state loss lets show work after the host saved its state; an
            // IllegalStateException is dropped, and the dialog is then simply not shown.
            ft.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
        }
    }

    /**
     * Callback the target fragment implements; onApply fires only from Apply, after the code is
     * saved.
     */
    public interface AlbumSortListener {
        void onApply();
    }
}
