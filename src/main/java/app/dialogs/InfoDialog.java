/*
 * Shows details of one vault media file in a title-less dialog: its original name and folder path,
 * extension, the size of its vault copy, and its added and created dates. setMediaFile must be
 * called before the dialog is first shown, because onCreate reads the file once and fills every
 * view at that point.
 */
package app.dialogs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.galberia.applocker.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import media.MediaFileObject;
import app.vault.FileActions;

public class InfoDialog extends Dialog {

    /**
     * Read only in onCreate; if it is null there, getFileCreatedDate throws before any text is
     * set.
     */
    private MediaFileObject mediaFile;
    private Context context;

    public InfoDialog(Context context) {
        super(context);
        this.context = context;
    }

    public void setMediaFile(MediaFileObject mediaFile) {
        this.mediaFile = mediaFile;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        if(this.getWindow()!=null){
            this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        this.setContentView(R.layout.info_dialog);
        this.findViewById(R.id.title).setBackgroundResource(R.drawable.rounded_corner_top);

        TextView origName = this.findViewById(R.id.orig_name);
        TextView oriLoc = this.findViewById(R.id.ori_loc);
        TextView currentLoc  = this.findViewById(R.id.current_loc);
        TextView extension = this.findViewById(R.id.extensi);
        TextView dateCreated = this.findViewById(R.id.date_created);
        TextView dateAdded = this.findViewById(R.id.date_added);
        TextView size = this.findViewById(R.id.size);

        long date = mediaFile.getFileCreatedDate();

        File vaultFile = mediaFile.getFile(getContext());
        // The size shown is that of the vault copy returned by getFile, not of the file at its
        // original path.
        size.setText(FileActions.formatFileSize(context, vaultFile.length()));
        try{
            // One default-locale formatter serves both dates.
            @SuppressLint({"SimpleDateFormat", "LocalSuppress"}) SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            // The added date is used as milliseconds, while the created date is treated as seconds
            // and multiplied by 1000; for example, a created value of 60 becomes 60000 ms.
            dateAdded.setText(simpleDateFormat.format(new Date(mediaFile.getAddedDate())));
            dateCreated.setText(simpleDateFormat.format(date*1000L));
        }catch (Exception e){
            e.printStackTrace();
        }
        // A separate try block, so a failure here does not skip the path, location and extension
        // texts below.
        try{
            File file = new File(mediaFile.getOldPath());
            origName.setText(file.getName());
        }catch (Exception e){
            e.printStackTrace();
        }
        oriLoc.setText(mediaFile.getOldPath());
        // The current location is always shown as the internal-storage string, whatever the file.
        currentLoc.setText(context.getString(R.string.Internal));
        extension.setText(mediaFile.getExtension());


    }
}
