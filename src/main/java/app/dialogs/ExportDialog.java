/*
 * Lets the user pick where to export a set of vault media files: back to each file's original
 * folder, to an app folder in internal storage, or to an app folder on the SD card. onCreate
 * inflates the layout, binds views and click handlers, and reads the overall SD card status into
 * cardStatus. loadPaths then fills the three path lists and checks the original folders into
 * pathStatus, and refreshStatus uses both statuses to disable options and preselect one. Tapping
 * an option row changes exportLocation through selectLocation. OK hands exportLocation to the
 * Listener, either as ready to export or as needing storage permission first, depending on the
 * card or path status.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.galberia.applocker.R;
import com.galberia.applocker.vault.ExportLocation;
import com.galberia.applocker.vault.SDCardStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import media.MediaFileObject;
import app.vault.MediaStoreHelper;
import app.util2.ImageSize;
import app.vault.SdCardChecker;

public class ExportDialog extends Dialog implements View.OnClickListener {
    private final String logTag = "ExportDialog2";
    /**
     * Must not be null: the constructor throws NullPointerException for null. An empty list leaves
     * every path text empty and pathStatus at OK.
     */
    private List<MediaFileObject> mediaFiles;
    private boolean filesOnOtherCard = false;
    /**
     * Status of the original folders. It starts at OK and keeps the first non-OK result found
     * while loadPaths checks those folders.
     */
    private SDCardStatus pathStatus = SDCardStatus.OK;
    /**
     * Status of the SD card as a whole. It is read once in onCreate before loadPaths, because
     * showSdCardPaths and the OK handling in onClick both depend on it.
     */
    private SDCardStatus cardStatus;
    /**
     * Null until selectLocation receives a radio button; while it is null, pressing OK makes no
     * listener call.
     */
    private ExportLocation exportLocation = null;
    /**
     * Must be set through setListener before the user can press OK or Cancel, because onClick
     * calls it directly.
     */
    private Listener listener;

    // UI
    TextView originalLocationPaths;
    TextView internalFolderPath;
    TextView sdCardFolderPath;
    TextView internalFolderError;
    TextView originalLocationError;
    LinearLayout internalFolderContainer;
    LinearLayout sdCardFolderContainer;
    LinearLayout originalLocationContainer;
    RadioButton internalFolderRadio;
    RadioButton sdCardFolderRadio;
    RadioButton originalLocationRadio;
    Button cancelButton;
    Button okButton;

    public ExportDialog(Context context, List<MediaFileObject> mediaFileObjects) {
        super(context);
        if (mediaFileObjects == null) throw new NullPointerException("mediaFileObjects list is null");
        this.mediaFiles = mediaFileObjects;
    }

    private void refreshStatus() {
        // The internal-folder error text is hidden in every case; only the original-location error
        // text changes below.
        internalFolderError.setVisibility(View.GONE);

        switch (pathStatus) {
            case WRONG_CARD:
                originalLocationError.setText(getContext().getString(R.string.cant_export_no_card));
                originalLocationContainer.setEnabled(false);
                // The original folder is on the wrong card, so the internal folder is preselected;
                // the SD card row keeps whatever visibility showSdCardPaths gave it.
                selectLocation(internalFolderRadio);
                break;
            case UNMOUNTED:
                originalLocationContainer.setEnabled(false);
                sdCardFolderContainer.setVisibility(View.GONE);
                // When the files sit on another card, neither the internal nor the SD card option
                // is offered and nothing is selected, so exportLocation keeps its earlier value.
                if (filesOnOtherCard) {
                    originalLocationError.setText(R.string.files_saved_on_unmounted_sd_card);
                    internalFolderContainer.setVisibility(View.GONE);
                    selectLocation(null);
                } else {
                    originalLocationError.setText(getContext().getString(R.string.cant_export_unmount));
                    selectLocation(internalFolderRadio);
                }
                break;
            case NOT_FOUND:
                originalLocationContainer.setEnabled(false);
                sdCardFolderContainer.setVisibility(View.GONE);
                if (filesOnOtherCard) {
                    originalLocationError.setText(getContext().getString(R.string.files_saved_on_another_sd_card));
                    internalFolderContainer.setVisibility(View.GONE);
                    selectLocation(null);
                } else {
                    originalLocationError.setText(getContext().getString(R.string.cant_export_no_card));
                    selectLocation(internalFolderRadio);
                }
                break;
            case OK:
            case SAF_PERMISSION_REQUIRED:
                // Even when the original paths report OK, files on another card that is unmounted
                // block every option.
                if (filesOnOtherCard && cardStatus == SDCardStatus.UNMOUNTED) {
                    originalLocationError.setText(R.string.files_saved_on_unmounted_sd_card);
                    internalFolderContainer.setVisibility(View.GONE);
                    sdCardFolderContainer.setVisibility(View.GONE);
                    originalLocationContainer.setEnabled(false);
                    selectLocation(null);
                } else {
                    originalLocationError.setVisibility(View.GONE);
                    selectLocation(originalLocationRadio);
                }
                break;
        }
    }

    private void selectLocation(RadioButton item) {
        // Clearing all three first leaves at most one radio button checked.
        originalLocationRadio.setChecked(false);
        internalFolderRadio.setChecked(false);
        sdCardFolderRadio.setChecked(false);
        // Null leaves every button unchecked but does not reset exportLocation.
        if(item == null){
            return;
        }
        item.setChecked(true);
        // The checked button's id chooses the enum value; a button with any other id is checked
        // but leaves exportLocation unchanged.
        switch (item.getId()) {
            case R.id.rb_internal_vault_folder:
                exportLocation = ExportLocation.INTERNAL_VAULT_FOLDER;
                break;
            case R.id.rb_original_location:
                exportLocation = ExportLocation.ORIGINAL_LOCATION;
                break;
            case R.id.rb_sdcard_vault_folder:
                exportLocation = ExportLocation.SD_CARD_VAULT_FOLDER;
                break;
        }
    }

    private void loadPaths() {
        ArrayList<String> original = new ArrayList<>();
        ArrayList<Integer> mediaTypes = new ArrayList<>();
        // Reset so that each call starts from OK before the folders are checked again.
        pathStatus = SDCardStatus.OK;
        for (MediaFileObject mediaFileObject : mediaFiles) {
            File sourceFile = new File(mediaFileObject.getOldPath());
            String parentPath = sourceFile.getParent();
            // Deduplicated so that each media type's app folder is looked up once.
            if (!mediaTypes.contains(mediaFileObject.getType()))
                mediaTypes.add(mediaFileObject.getType());
            if (!original.contains(parentPath)) {
                // Only the first file in each distinct parent folder is checked, and checking
                // stops once a non-OK status appears, so that status is kept. Example: parents A
                // (OK), B (UNMOUNTED), C gives UNMOUNTED, and C is never checked.
                if(pathStatus == SDCardStatus.OK){
                    pathStatus = SdCardChecker.getSdCardStatusForFile(getContext(), (sourceFile));
                }
                original.add(parentPath);
            }
        }
        showOriginalPaths(original);
        showInternalPaths(mediaTypes);
        showSdCardPaths(mediaTypes);
    }

    private String joinLines(ArrayList<String> lines) {
        StringBuilder builder = new StringBuilder();
        for (String line : lines) {
            builder.append(line);
            builder.append("\n");
        }
        // Every line gets a trailing newline and trim drops the last one, so ["/a", "/b"] gives
        // "/a\n/b" and an empty list gives "".
        return builder.toString().trim();
    }

    private void showInternalPaths(ArrayList<Integer> mediaTypes) {
        ArrayList<String> items = new ArrayList<>();
        for (Integer type : mediaTypes) {
            String path = MediaStoreHelper.getAppFolder(type).getAbsolutePath();
            // Several media types can map to the same folder; that folder is shown only once.
            if (!items.contains(path)) items.add(path);
        }
        internalFolderPath.setText(joinLines(items));
    }

    private void bindClickListeners() {
        cancelButton.setOnClickListener(this);
        okButton.setOnClickListener(this);
        originalLocationContainer.setOnClickListener(this);
        internalFolderContainer.setOnClickListener(this);
        sdCardFolderContainer.setOnClickListener(this);
    }

    private void showOriginalPaths(ArrayList<String> original) {
        originalLocationPaths.setText(joinLines(original));
    }

    private void showSdCardPaths(ArrayList<Integer> mediaTypes) {
        // The SD card row is shown only when the card is usable now or after a permission grant;
        // refreshStatus may hide it again depending on pathStatus.
        if (cardStatus == SDCardStatus.SAF_PERMISSION_REQUIRED || cardStatus == SDCardStatus.OK) {
            ArrayList<String> items = new ArrayList<>();
            for (Integer type : mediaTypes) {
                String path = MediaStoreHelper.getSdCardAppFolder(getContext(), type).getAbsolutePath();
                if (!items.contains(path)) items.add(path);
            }
            sdCardFolderPath.setText(joinLines(items));
            sdCardFolderContainer.setVisibility(View.VISIBLE);
        } else {
            sdCardFolderContainer.setVisibility(View.GONE);
        }
    }

    void bindViews() {
        internalFolderError = findViewById(R.id.tv_internal_vault_folder_error);
        originalLocationError = findViewById(R.id.tv_original_location_error);
        internalFolderPath = findViewById(R.id.tv_internal_vault_folder_path);
        sdCardFolderPath = findViewById(R.id.tv_sdcard_vault_folder_path);
        originalLocationPaths = findViewById(R.id.tv_original_location_paths);
        internalFolderContainer = findViewById(R.id.container_internal_vault_folder);
        sdCardFolderContainer = findViewById(R.id.container_sdcard_vault_folder);
        originalLocationContainer = findViewById(R.id.container_original_location);
        internalFolderRadio = findViewById(R.id.rb_internal_vault_folder);
        sdCardFolderRadio = findViewById(R.id.rb_sdcard_vault_folder);
        originalLocationRadio = findViewById(R.id.rb_original_location);
        cancelButton = findViewById(R.id.btn_cancel);
        okButton = findViewById(R.id.btn_ok);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // Cancel only notifies the listener; no branch of onClick dismisses the dialog itself.
        switch (v.getId()) {
            case R.id.btn_cancel:
                listener.cancel();
                break;
            case R.id.btn_ok:
                // For the original location, the status checked is cardStatus when the files are
                // on another card and pathStatus otherwise. OK exports, SAF_PERMISSION_REQUIRED
                // asks for permission first, and any other status leaves the dialog open with no
                // call.
                if (exportLocation == ExportLocation.ORIGINAL_LOCATION) {
                    if (filesOnOtherCard) {
                        if (cardStatus == SDCardStatus.OK) {
                            listener.onExport(exportLocation);
                        } else if (cardStatus == SDCardStatus.SAF_PERMISSION_REQUIRED) {
                            listener.onExportNeedsPermission(exportLocation);
                        }
                    } else {
                        if (pathStatus == SDCardStatus.OK) {
                            listener.onExport(exportLocation);
                        } else if (pathStatus == SDCardStatus.SAF_PERMISSION_REQUIRED) {
                            listener.onExportNeedsPermission(exportLocation);
                        }
                    }
                } else if (exportLocation == ExportLocation.INTERNAL_VAULT_FOLDER) {
                    if (filesOnOtherCard) {
                        if (cardStatus == SDCardStatus.OK) {
                            listener.onExport(exportLocation);
                        } else if (cardStatus == SDCardStatus.SAF_PERMISSION_REQUIRED) {
                            listener.onExportNeedsPermission(exportLocation);
                        }
                    } else {
                        // The internal folder needs no storage check unless the files are on
                        // another card.
                        listener.onExport(exportLocation);
                    }
                } else if (exportLocation == ExportLocation.SD_CARD_VAULT_FOLDER) {
                    // The SD card folder always depends on the card's own status, whatever
                    // pathStatus is.
                    if (cardStatus == SDCardStatus.OK) {
                        listener.onExport(exportLocation);
                    } else if (cardStatus == SDCardStatus.SAF_PERMISSION_REQUIRED) {
                        listener.onExportNeedsPermission(exportLocation);
                    }
                }
                break;
            // Tapping a whole row selects its radio button, so the radio buttons need no click
            // listeners of their own.
            case R.id.container_internal_vault_folder:
                selectLocation(internalFolderRadio);
                break;
            case R.id.container_sdcard_vault_folder:
                selectLocation(sdCardFolderRadio);
                break;
            case R.id.container_original_location:
                selectLocation(originalLocationRadio);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (getWindow() != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        // Must come before bindViews, whose findViewById lookups would otherwise return null.
        setContentView(R.layout.export_dialog2);
        bindViews();
        getWindow().setLayout(ImageSize.getScreenPercent(90, true), WindowManager.LayoutParams.WRAP_CONTENT);
        findViewById(dev.doubledot.doki.R.id.title).setBackgroundResource(R.drawable.rounded_corner_top);
        bindClickListeners();
        // Order matters: cardStatus must be set before loadPaths, whose showSdCardPaths reads it,
        // and loadPaths must run before refreshStatus, which reads the pathStatus that loadPaths
        // computes.
        cardStatus = SdCardChecker.getSdCardStatus(getContext());
        Objects.toString(cardStatus);
        loadPaths();
        refreshStatus();
    }

    /**
     * onExport fires when the chosen location can be written now, onExportNeedsPermission when
     * storage access permission must be obtained first, and cancel for the Cancel button.
     */
    public interface Listener {
        void onExport(ExportLocation exportLocation);

        void onExportNeedsPermission(ExportLocation exportLocation);

        void cancel();
    }
}
