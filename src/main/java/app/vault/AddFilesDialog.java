/*
 * Offers a small menu for bringing media into a vault album: importing images or videos through an
 * in-app fragment, picking audio or arbitrary files, or capturing a photo or video with the
 * camera. The pickers and the camera start with request codes 0, 1, 2 and 7. onActivityResult
 * records the code in requestType and routes it through handleSelection once an album id is known.
 * If the dialog opened without an album id, a folder chooser with a create-folder option runs
 * first, and folderPending switches results to the activity's files-listener path. Captured media
 * is copied into a hidden folder on a worker thread and audio is moved there. Each is recorded
 * through VaultDatabase before the host activity gets a result bundle.
 */
package app.vault;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.content.CursorLoader;

import com.galberia.applocker.R;
import com.galberia.applocker.activities.TabbedActivity;
import com.galberia.applocker.vault.nonsenseCustomization.FilePickerActivity;

import media.MediaFileObject;
import media.MediaFolder;
import app.fragments.ImportAlbumFragment;
import ui.progress.LoadTask;
import com.nononsenseapps.filepicker.Utils;
import app.util.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Must be hosted by a TabbedActivity, since onCreateDialog casts getActivity() to it and every
 * menu action calls into that activity.
 */
public class AddFilesDialog extends DialogFragment implements View.OnClickListener {
   /**
    * Set in onAttach; getHostActivity prefers it and falls back to getActivity().
    */
   private Activity hostActivity;
   private VaultDatabase repository;
   /**
    * -1 means no album is chosen yet, so onActivityResult shows the folder chooser instead of
    * saving straight away. It is set from the "album_id" argument, from the chooser or from a
    * newly created folder.
    */
   private long albumId = -1;
   private List<Uri> selectedUris;
   /**
    * Request code of the last successful result (0 image capture, 1 video capture, 2 audio pick, 7
    * file picker); handleSelection and cleanUpPickedMedia branch on it.
    */
   private int requestType;
   private Uri pickedUri;
   private LoadTask progressDialog;
   /**
    * Unique timestamp from captureMedia, used as the captured file's name and as the saved
    * record's name and display name.
    */
   long fileStamp = 0;
   /**
    * Plain file Uri of the capture target, read back by saveMediaAsync; the camera itself receives
    * a FileProvider Uri for the same file.
    */
   private Uri captureUri;
   /**
    * Capture start time in milliseconds, passed to the media-store query in cleanUpPickedMedia.
    */
   private long startTime = 0;
   /**
    * True once the folder chooser has been shown for a result; submitSelection and returnFile then
    * report through the activity's files-listener path instead of the file selector.
    */
   private boolean folderPending = false;
   private TabbedActivity tabbedActivity;

   public Activity getHostActivity() {
      if (hostActivity != null) {
         return hostActivity;
      }
      else return getActivity();

   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);

      // Cancelled or failed results are ignored and leave all state as it was.
      if (resultCode == Activity.RESULT_OK) {
         requestType = requestCode;
         // Runs before the result data is read and uses the request code just stored; it acts only
         // for the camera codes 0 and 1.
         cleanUpPickedMedia();

         // Only the audio picker (2) and the file picker (7) return data here; camera results rely
         // on the output file chosen in captureMedia.
         if (requestCode == 2) {
            pickedUri = data.getData();

         } else if (requestCode == 7) {
            selectedUris = Utils.getSelectedFilesFromResult(data);
         }

         // Folder already selected, continue
         if (albumId != -1) {
            handleSelection();
         } else {
            // The chooser is asynchronous, so folderPending is already true by the time the user
            // taps a folder and handleSelection runs.
            showFolderChooser();
            folderPending = true;
         }
      }
   }

   /**
    * Starts the camera for a photo (0) or a video (1), writing into a new file in the hidden
    * folder named by fileStamp. The type doubles as the request code, so the result comes back to
    * onActivityResult as 0 or 1.
    */
   private void captureMedia(int selectedType) {

      File file;
      Uri outputUri;
      Intent intent;

      startTime = System.currentTimeMillis();
      fileStamp = MediaStoreHelper.generateUniqueTimestamp(getHostActivity());

      if (selectedType == 0) {
         file = new File(MediaStoreHelper.getHiddenFolderPath(getHostActivity()), fileStamp + ".jpg");
         intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
         outputUri = FileProvider.getUriForFile(getHostActivity(), getHostActivity().getPackageName() + ".provider", file);
      } else {
         file = new File(MediaStoreHelper.getHiddenFolderPath(getHostActivity()), fileStamp + ".mp4");
         intent = new Intent(android.provider.MediaStore.ACTION_VIDEO_CAPTURE);
         outputUri = FileProvider.getUriForFile(getHostActivity(), getHostActivity().getPackageName() + ".provider", file);
      }

      intent.putExtra("android.intent.extras.CAMERA_FACING", 1);
      // The camera gets a FileProvider content Uri for the file, while captureUri keeps the plain
      // file Uri so saveMediaAsync can read the file back.
      captureUri = Uri.fromFile(file);

      intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
      // Cleared before leaving for the camera so that onPause does not dismiss this dialog, which
      // has to stay alive to receive the result.
      TabbedActivity.skipResumeCheck = false;

      // Any failure to start, such as no matching camera app, ends in a toast and no capture.
      try {
         startActivityForResult(intent, selectedType);

      } catch (Exception e) {
         e.printStackTrace();
         ToastUtil.show(getHostActivity(), getString(R.string.activity_not_found), Toast.LENGTH_LONG);
      }
   }

   /**
    * For camera results, takes the row that FileActions.queryMediaCursor returns for the type and
    * startTime, deletes that row's file on disk and then its media record. Other request codes or
    * a null cursor leave everything untouched.
    */
   private void cleanUpPickedMedia() {

      if (requestType == 0 ||
              requestType == 1) {

         Cursor cursor = FileActions.queryMediaCursor(requestType, getHostActivity().getApplicationContext(), startTime);

         if (cursor != null) {

            long mediaId = cursor.getLong(
                    cursor.getColumnIndex(MediaStore.MediaColumns._ID)
            );

            String filePath = cursor.getString(
                    cursor.getColumnIndex(MediaStore.MediaColumns.DATA)
            );

            // A row without a DATA path still has its media record removed.
            if (filePath != null) {
               File sourceFile = new File(filePath);
               FileActions.deleteFile(getHostActivity().getApplicationContext(), sourceFile);
            }

            MediaStoreHelper.deleteMediaRecord(
                    requestType,
                    mediaId,
                    getHostActivity()
            );
            cursor.close();
         }
      }
   }

   /**
    * Reads the _ID of the first row for uri; CursorLoader.loadInBackground runs the query on the
    * calling thread.
    */
   private long getMediaId(Context ctx, Uri uri) {

      String[] projection = {MediaStore.MediaColumns._ID};

      CursorLoader loader =
              new CursorLoader(ctx, uri, projection, null, null, null);

      Cursor cursor = loader.loadInBackground();

      int columnIndex = cursor.getColumnIndex(MediaStore.MediaColumns._ID);
      cursor.moveToFirst();

      long id = cursor.getLong(columnIndex);
      cursor.close();

      return id;
   }

   /**
    * Returns the DATA path and the DISPLAY_NAME of the first row for uri, in that order. It
    * returns null when the query gives no cursor or reading the columns throws; any cursor
    * obtained is closed on every path.
    */
   private String[] getMediaPaths(Context ctx, Uri uri) {

      String[] pathAndName = new String[2];
      String[] projection = {MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DISPLAY_NAME};
      CursorLoader loader =
              new CursorLoader(ctx, uri, projection, null, null, null);

      Cursor cursor = loader.loadInBackground();
      if (cursor == null) return null;
      try {
         int dataIndex =
                 cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);

         int nameIndex =
                 cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME);

         cursor.moveToFirst();

         pathAndName[0] = cursor.getString(dataIndex);
         pathAndName[1] = cursor.getString(nameIndex);

      } catch (Exception e) {
         e.printStackTrace();
         return null;
      } finally {
         cursor.close();
      }
      return pathAndName;
   }

   /**
    * Dispatches on requestType once albumId is set; it is called from onActivityResult or after a
    * folder is chosen or created. Unknown codes do nothing.
    */
   private void handleSelection() {
      switch (requestType) {
         case 0:
            saveMediaAsync(requestType);
            break;

         case 1:
            saveMediaAsync(requestType);
            break;

         case 2:
            addPickedAudio();
            break;

         case 7:
            submitSelection();
            break;
      }
   }

   /**
    * Shows a progress dialog, then on a worker thread copies the captured file into the hidden
    * folder and records it in the album. Every failure path goes through onCaptureFailed. Success
    * cancels the progress dialog and calls returnFile(null) on the main thread.
    */
   private void saveMediaAsync(final int selectedType) {

      progressDialog = LoadTask.show(getHostActivity(), true, false);

      new Thread() {
         @Override
         public void run() {
            super.run();

            if (captureUri == null || captureUri.getPath() == null) {
               onCaptureFailed();
               return;
            }

            File sourceFile = new File(captureUri.getPath());
            // Duration is read only for videos (type 1); photos keep 0.
            long videoDuration = selectedType == 1
                    ? MediaStoreHelper.getVideoDuration(sourceFile) : 0;

            String ext = MediaStoreHelper.getFileExtension(sourceFile);
            MediaFileObject mediaFileObject = new MediaFileObject();

            if (!sourceFile.exists()) {
               onCaptureFailed();
               return;
            }

            // Stored in seconds because lastModified() is in milliseconds, so 1,700,000,000,500
            // becomes 1,700,000,000.
            mediaFileObject.setFileCreatedDate(sourceFile.lastModified() / 1000);
            mediaFileObject.setType(selectedType);

            boolean copied = FileActions.copyToHiddenFolder(
                    getHostActivity(),
                    sourceFile,
                    ext
            );

            if (!copied) {
               onCaptureFailed();
               return;
            }

            mediaFileObject.setAlbumId(albumId);
            mediaFileObject.setName(fileStamp + "");
            // The stored old path is a fresh path from MediaStoreHelper.createNewFilePath, not the
            // captured file's own path.
            mediaFileObject.setOldPath(
                    MediaStoreHelper.createNewFilePath(selectedType, getHostActivity())
            );
            mediaFileObject.setExtension(ext);
            mediaFileObject.setFileSize(sourceFile.length());
            mediaFileObject.setDisplayName(fileStamp + "");
            mediaFileObject.setType(selectedType);

            // requestType equals selectedType here, because handleSelection passes requestType in.
            if (requestType == 1) {
               mediaFileObject.setDuration(videoDuration);
            }

            // Saved on the worker thread; the UI work that follows is posted back to the main
            // looper.
            repository.saveFile(mediaFileObject);

            new Handler(getHostActivity().getMainLooper()).post(new Runnable() {
               @Override
               public void run() {
                  if (progressDialog != null) {
                     progressDialog.cancel();
                  }
                  try {
                     returnFile(null);
                  } catch (Exception e) {
                     e.printStackTrace();
                  }
               }
            });
         }
      }.start();
   }

   /** Closes the progress dialog and tells the user that the captured file was not added. */
   private void onCaptureFailed() {
      final Activity activity = getHostActivity();
      new Handler(activity.getMainLooper()).post(new Runnable() {
         @Override
         public void run() {
            if (progressDialog != null) {
               progressDialog.cancel();
            }
            ToastUtil.show(activity, activity.getString(R.string.error_while), Toast.LENGTH_LONG);
         }
      });
   }

   /**
    * Hands the picked file Uris to the activity, then closes the dialog. If the folder was chosen
    * after picking, they go to filesListener with albumId; otherwise they go to fileSelector with
    * no album.
    */
   private void submitSelection() {
      if (folderPending) {
         tabbedActivity.filesListener.onFilesSelected(selectedUris, albumId);
      } else {
         tabbedActivity.fileSelector.onUrisSelected(selectedUris);
      }
      dismiss();
   }

   /**
    * Launches the multi-select picker in file mode, starting at the external storage root with
    * folder creation turned off; its result returns with request code 7.
    */
   private void openFilePicker() {
      final Intent intent = new Intent(getHostActivity(),
              FilePickerActivity.class);

      intent.putExtra("android.intent.extra.ALLOW_MULTIPLE",
              true);
      intent.putExtra("nononsense.intent.ALLOW_CREATE_DIR",
              false);
      intent.putExtra(
              "nononsense.intent.MODE",
              FilePickerActivity.MODE_FILE);
      intent.putExtra(
              "nononsense.intent.START_PATH",
              Environment.getExternalStorageDirectory()
                      .getPath());
      TabbedActivity.skipResumeCheck = false;
      startActivityForResult(intent, 7);
   }

   /**
    * Opens the system audio picker on external audio media with request code 2. Only
    * ActivityNotFoundException produces a toast; other failures are only logged.
    */
   private void pickAudio() {
      TabbedActivity.skipResumeCheck = false;

      Intent intent = new Intent();
      intent.setType("audio/*");
      intent.setAction(Intent.ACTION_GET_CONTENT);
      Intent pickIntent = new Intent(Intent.ACTION_PICK,
              android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
      try {
         startActivityForResult(pickIntent, 2);

      } catch (ActivityNotFoundException e) {
         e.printStackTrace();
         ToastUtil.show(getHostActivity(), getString(R.string.activity_not_found), Toast.LENGTH_LONG);
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Builds the menu dialog. It inflates the layout, reads album_id (default -1), opens the
    * VaultDatabase instance and routes all six buttons to onClick. The window loses its title bar
    * and gets a transparent background so the rounded layout shows.
    */
   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState) {

      View view = getHostActivity().getLayoutInflater().inflate(R.layout.add_files_dialog, null);
      view.findViewById(dev.doubledot.doki.R.id.title).setBackgroundResource(R.drawable.rounded_corner_top);
      AlertDialog.Builder builder = new AlertDialog.Builder(getHostActivity());
      builder.setView(view);

      tabbedActivity = (TabbedActivity) getActivity();

      if (getArguments() != null) {
         albumId = getArguments().getLong("album_id", -1);
      }
      repository = VaultDatabase.getInstance(getHostActivity());
      view.findViewById(R.id.add_images).setOnClickListener(this);
      view.findViewById(R.id.add_videos).setOnClickListener(this);
      view.findViewById(R.id.add_audios).setOnClickListener(this);
      view.findViewById(R.id.add_file).setOnClickListener(this);
      view.findViewById(R.id.take_video).setOnClickListener(this);
      view.findViewById(R.id.take_image).setOnClickListener(this);

      Dialog dialog = builder.create();
      if (dialog.getWindow() != null) {
         dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
         dialog.getWindow().setBackgroundDrawable(
                 new ColorDrawable(Color.TRANSPARENT));
      }
      return dialog;
   }

   /**
    * Image and video imports close this dialog and switch to ImportAlbumFragment with type 0 or 1,
    * while the file and audio options launch pickers. The camera options start only with CAMERA
    * permission; otherwise they request it with code 678 and start nothing here.
    */
   @Override
   public void onClick(View view) {
      switch (view.getId()) {
         case R.id.add_images:
            getDialog().dismiss();
            tabbedActivity.replaceFragment(ImportAlbumFragment.newInstance(albumId, 0));
            break;
         case R.id.add_videos:
            getDialog().dismiss();

            tabbedActivity.replaceFragment(ImportAlbumFragment.newInstance(albumId, 1));
            break;
         case R.id.add_file:
            openFilePicker();
            break;
         case R.id.add_audios:
            pickAudio();
            break;
         case R.id.take_image:
            if (ContextCompat.checkSelfPermission(tabbedActivity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
               captureMedia(0);
            } else {
               tabbedActivity.requestPermissions(new String[]{Manifest.permission.CAMERA}, 678);
            }
            break;
         case R.id.take_video:
            if (ContextCompat.checkSelfPermission(tabbedActivity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
               captureMedia(1);
            } else {
               tabbedActivity.requestPermissions(new String[]{Manifest.permission.CAMERA}, 678);
            }
            break;
      }
   }

   /**
    * Closes the dialog and tells the activity a file was added, using a bundle whose "type" is 3.
    * For a file on the SD card it also sets "sdcard_no" and lists the path under "non_dlt_paths".
    * As in submitSelection, folderPending picks which activity method receives the bundle.
    */
   private void returnFile(File file) {
      getDialog().dismiss();
      final Bundle bundle = new Bundle();
      if (file != null) {
         if (FileActions.isOnSdCard(getHostActivity(), file)) {
            bundle.putBoolean("sdcard_no", true);
            ArrayList<String> arrayList = new ArrayList<>();
            arrayList.add(file.getAbsolutePath());
            bundle.putStringArrayList("non_dlt_paths", arrayList);
         }
      }
      bundle.putInt("type", 3);
      if (folderPending) {
         tabbedActivity.notifyFilesListener(bundle);
      }
      else {
         tabbedActivity.notifyFileSelector(bundle);
      }
   }

   /**
    * Moves the picked audio into the hidden folder as timestamp plus extension, removes its
    * media-store record and saves a vault entry with the original path and display name. A null
    * path pair gives a toast, a failed move closes the dialog without saving, and a missing file
    * saves nothing. Any exception shows an error toast on the UI thread.
    */
   private void addPickedAudio() {
      try {
         long timestamp = MediaStoreHelper.generateUniqueTimestamp(getHostActivity());
         String[] pathAndName = getMediaPaths(getHostActivity(), pickedUri);
         if (pathAndName == null) {
            ToastUtil.show(getHostActivity(), getString(R.string.music_file), Toast.LENGTH_LONG);
            return;
         }

         String originalPath = pathAndName[0];
         long mediaId = getMediaId(getHostActivity(), pickedUri);

         MediaFileObject mediaFileObject = new MediaFileObject();
         mediaFileObject.setType(2);

         File file = new File(originalPath);
         if (file.exists()) {
            mediaFileObject.setFileCreatedDate(file.lastModified() / 1000);
         }

         String extension = MediaStoreHelper.getFileExtension(file);
         if (file.exists()) {
            mediaFileObject.setName(timestamp + "");
            long length = file.length();
            if (!MediaStoreHelper.moveToHiddenFolder(getHostActivity(), file, timestamp + extension)) {
               returnFile(null);
               return;
            }
            MediaStoreHelper.deleteMediaRecord(2, mediaId, getHostActivity());
            mediaFileObject.setOldPath(originalPath);
            mediaFileObject.setDisplayName(pathAndName[1]);
            mediaFileObject.setName(timestamp + "");
            mediaFileObject.setAlbumId(albumId);
            mediaFileObject.setExtension(extension);
            mediaFileObject.setFileSize(length);
            repository.saveFile(mediaFileObject);

            // Passes the original File so returnFile can check whether it sat on the SD card.
            returnFile(file);
         }
      } catch (Exception e) {
         // The null checks keep the toast from running once the fragment is detached from its
         // activity.
         if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
               @Override
               public void run() {
                  if (getActivity() != null) {
                     ToastUtil.show(getActivity(), getString(R.string.error_while), Toast.LENGTH_LONG);
                  }
               }
            });
            e.printStackTrace();
         }
      }
   }

   /**
    * Asks for a folder name and rejects invalid or already existing names with a toast, leaving
    * the pending selection unfinished. Otherwise it saves the folder, adopts the new id as albumId
    * and continues with handleSelection.
    */
   private void showCreateFolderDialog() {
      if (getHostActivity() == null) return;
      final AlertDialog.Builder builder = new AlertDialog.Builder(getHostActivity());
      builder.setTitle(getString(R.string.txt_create_title));
      final EditText input = new EditText(getHostActivity());
      builder.setView(input);
      builder.setPositiveButton(getString(R.string.txt_ok), new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
            String folderName = input.getText().toString();
            if (!MediaStoreHelper.isValidFileName(folderName)) {
               MediaStoreHelper.showToast(getHostActivity(), getString(R.string.not_emppty), null);
               return;
            }
            if (repository.folderExists(folderName)) {
               MediaStoreHelper.showToast(getHostActivity(), getString(R.string.already_exists), null);
               return;
            }
            MediaFolder mediaFolder = new MediaFolder(folderName);
            AddFilesDialog.this.albumId = repository.saveFolder(mediaFolder);
            handleSelection();
         }
      });
      builder.setNegativeButton(getString(R.string.txt_cancel), new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
            dialog.cancel();
         }
      });
      builder.show();
   }

   /**
    * Lists all saved folders plus a final create-folder entry. With 3 folders, for example,
    * indices 0 to 2 pick a folder and index 3 opens showCreateFolderDialog. Picking a folder sets
    * albumId to its id and continues the pending selection.
    */
   private void showFolderChooser() {
      final ArrayList<MediaFolder> allFolders = repository.getAllFolders();
      CharSequence[] folderNames = new CharSequence[allFolders.size() + 1];
      int counter = 0;
      for (MediaFolder mediaFolder : allFolders) {
         folderNames[counter++] = mediaFolder.getName();
      }

      // The extra last entry opens the create-folder dialog
      folderNames[allFolders.size()] = getString(R.string.create_new_fol);

      AlertDialog.Builder builder = new AlertDialog.Builder(getHostActivity());

      builder.setTitle(getString(R.string.slct_folder))
              .setItems(folderNames, new DialogInterface.OnClickListener() {
                 public void onClick(DialogInterface dialog, int which) {
                    if (which == allFolders.size()) {
                       AddFilesDialog.this.showCreateFolderDialog();
                       return;
                    }
                    AddFilesDialog.this.albumId = allFolders.get(which).getId();
                    AddFilesDialog.this.handleSelection();
                 }
              });
      try {
         builder.show();
      } catch (Exception e) {
      }
   }

   /**
    * Adds the fragment with commitAllowingStateLoss, so it can be shown even after the activity
    * has saved its state; an IllegalStateException is only logged.
    */
   @Override
   public void show(FragmentManager fm, String tag) {
      try {
         FragmentTransaction transaction = fm.beginTransaction();
         transaction.add(this, tag);
         transaction.commitAllowingStateLoss();
      } catch (IllegalStateException e) {
         e.printStackTrace();
      }
   }

   /**
    * The launchers clear TabbedActivity.skipResumeCheck before starting another activity, so the
    * dialog survives to get the result; any other pause while the flag is set dismisses it.
    */
   @Override
   public void onPause() {
      super.onPause();
      if (TabbedActivity.skipResumeCheck) {
         dismiss();
      }
   }

   /**
    * Keeps the activity for getHostActivity, which falls back to getActivity() when the context is
    * not an Activity.
    */
   @Override
   public void onAttach(Context context) {
      super.onAttach(context);
      if (context instanceof Activity) {
         this.hostActivity = (Activity) context;
      }
   }
}
