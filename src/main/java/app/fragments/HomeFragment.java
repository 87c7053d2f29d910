/*
 * Shows vault files in a full-screen swipe pager, either from one folder or from the recycle bin,
 * with a toolbar and an action bar offering delete, export, info, slideshow and share. The item
 * list holds one null placeholder per cursor row, and the adapter builds pages by index. Outside
 * import mode, one extra ad page follows the last file. Delete, recycle and export run off the
 * main thread and then call reloadItems, which reopens the cursor on the main thread, rebuilds the
 * adapter and steps back one page. The slideshow uses a static scheduler that posts page advances
 * to the main looper, and touching the pager or pausing the fragment stops it.
 */
package app.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.galberia.applocker.R;
import com.galberia.applocker.activities.TabbedActivity;
import com.galberia.applocker.vault.ExportLocation;
import com.galberia.applocker.vault.views.ViewPagerFixed;

import app.dialogs.ConfirmDialog;
import app.dialogs.ExportDialog;
import app.dialogs.InfoDialog;
import app.util2.ImageSize;
import app.vault.BackgroundExecutors;
import app.vault.ExportProgressController;
import app.vault.FileActions;
import app.vault.MediaStoreHelper;
import app.vault.VaultDatabase;
import app.vault.VaultPreferences;
import media.MediaFileObject;
import ui.progress.LoadTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class HomeFragment extends BaseTabbedFragment
    implements View.OnClickListener,
    ConfirmDialog.Callback,
    ViewPager.OnPageChangeListener {
  /**
   * Shared by all instances. Each startSlideshow replaces it and stopSlideshow shuts it down, and
   * the touch listener treats a non-shut-down scheduler as a running slideshow.
   */
  private static ScheduledExecutorService scheduler;
  public RequestBuilder<Drawable> imageRequest;
  VaultDatabase repository;
  VaultPreferences vaultPreferences;
  FrameLayout controlsLayout;
  ConfirmDialog actionDialog;
  private ViewPagerFixed pager;
  private DetailPagerAdapter adapter;
  private ImageView playButton;
  private ExportDialog exportDialog;
  private Toolbar toolbar;
  private Dialog currentDialog;
  /**
   * Page index captured on the worker thread just before a delete or move, so reloadItems can
   * choose the page to land on after the data changes.
   */
  private int position;
  long albumId = 0L;
  int startPosition = 0;
  private boolean controlsVisible = true;
  private boolean slideshowRunning = false;
  /**
   * Only the size of this list matters for paging, since it is filled with nulls sized to the
   * cursor's row count. Its entries are passed unchanged to the repository and the dialogs.
   */
  public ArrayList<MediaFileObject> items = new ArrayList<MediaFileObject>();
  public Cursor cursor;
  /**
   * When true, no cursor is opened, there is no extra trailing page, the action layout is never
   * shown and page changes leave the title alone.
   */
  public boolean fullWhileImport = false;
  private boolean fromTrash = false;
  private ExportProgressController taskRunner;
  /**
   * Mirrors the single checkbox in the delete dialog. It starts true to match that box's initial
   * checked state.
   */
  private boolean moveToRecycle = true;
  private LoadTask loadTask;
  /**
   * True only when the fragment is attached, has a context and its activity is not finishing.
   * showDialogSafely relies on it so no dialog is shown over a window that is going away.
   */
  private boolean isFragmentActive() {
    return getContext() != null && isAdded() && getActivity() != null && !getActivity().isFinishing();
  }

  private void bindViews(View root) {
    pager = root.findViewById(R.id.viewpager);
    // Keeps three pages on each side of the current one alive, so nearby images don't reload on
    // every swipe.
    pager.setOffscreenPageLimit(3);
    controlsLayout = root.findViewById(R.id.framelayout);
    root.findViewById(R.id.action_dlt).setOnClickListener(this);
    root.findViewById(R.id.action_export).setOnClickListener(this);
    root.findViewById(R.id.action_info).setOnClickListener(this);
    root.findViewById(R.id.action_play).setOnClickListener(this);
    root.findViewById(R.id.action_share).setOnClickListener(this);
    // This is the same view as the action_play button registered above, so icon changes appear on
    // the button the user pressed.
    playButton = root.findViewById(R.id.action_play);
  }

  /**
   * Permanent-delete path, chosen in the delete dialog when the recycle-bin box is unchecked. The
   * guard skips the extra page after the files, e.g. page 5 when there are 5 files.
   */
  private void deleteCurrentItem() {
    if (pager.getCurrentItem() >= items.size()) return;
    final Thread thread =
        new Thread() {
          @Override
          public void run() {
            super.run();
            // Records the index before the row disappears, so the reload lands next to the removed
            // file.
            position = pager.getCurrentItem();
            repository.deleteFile(items.get(pager.getCurrentItem()));
            reloadItems();
          }
        };
    // The Thread object serves only as a Runnable here, and the executor runs its run method on
    // one of its own threads.
    BackgroundExecutors.getExecutor().execute(thread);
  }

  private void enterFullScreen(Activity fragmentActivity) {
    if (fragmentActivity != null) {
      // Set in onCreateView and cleared again in onDestroy.
      fragmentActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
  }

  private void exitFullScreen(Activity fragmentActivity) {
    if (fragmentActivity != null) {
      fragmentActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
  }

  /**
   * Counts the export in the stats helper, then has taskRunner show progress for a total of one
   * item while running callLater. That runnable moves the current page's media to the chosen
   * location, reports one item done and queues a reload.
   */
  private void exportCurrentItem(ExportLocation exportLocation) {
    if (getTabbedActivity() != null) {
      getTabbedActivity().getStatsHelper().onExportStarted();
    }
    Runnable callLater =
        new Runnable() {
          @Override
          public void run() {
            if (getActivity() != null) {
              MediaFileObject mediaFileObject = items.get(pager.getCurrentItem());
              MediaStoreHelper.exportFile(exportLocation, getActivity(), mediaFileObject);
              taskRunner.updateProgress(1);
            }

            new Handler(Looper.getMainLooper())
                .post(
                    new Runnable() {
                      @Override
                      public void run() {
                        reloadItems();
                      }
                    });
          }
        };
    taskRunner.show(1, callLater);
  }

  /**
   * Called from the scheduler thread. The handler is bound to the main looper so that pager
   * changes happen on the UI thread.
   */
  private void advanceSlideshow(Message msg) {
    new Handler(Looper.getMainLooper()) {
      @Override
      public void handleMessage(Message inputMessage) {
        super.handleMessage(inputMessage);
        if (pager != null) {
          // The slideshow ends when the current index equals the row count, i.e. on the extra page
          // after the files. With 4 files it stops at index 4 and resets the icon.
          if (pager.getCurrentItem() == cursor.getCount()) {
            stopSlideshow();
            playButton.setImageResource(R.drawable.ic_action_play);
            return;
          }
          pager.setCurrentItem(pager.getCurrentItem() + 1, true);
        }
      }
    }.sendMessage(msg);
  }

  /**
   * Moves the current file into the recycle bin rather than deleting it. This is the default
   * choice, because the dialog's box starts checked.
   */
  private void recycleCurrentItem() {
    if (pager.getCurrentItem() >= items.size()) return;
    final Thread thread =
        new Thread() {
          @Override
          public void run() {
            super.run();
            position = pager.getCurrentItem();
            repository.moveFileToRecycleBin(items.get(pager.getCurrentItem()));
            reloadItems();
          }
        };
    BackgroundExecutors.getExecutor().execute(thread);
  }

  /**
   * Delete prompt for the folder view; the trash view uses ConfirmDialog instead. The single
   * checkbox decides between recycling and permanent deletion.
   */
  private void showDeleteConfirm() {
    if (getContext() != null) {
      // Each dialog starts with the box checked, whatever the last one was left at.
      moveToRecycle = true;
      showDialogSafely(
          new AlertDialog.Builder(getContext())
              .setTitle(getString(R.string.delete_info))
              .setMultiChoiceItems(
                  new String[] {getString(R.string.move_to_recyclebin)},
                  new boolean[] {true},
                  new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(
                        DialogInterface dialogInterface, int which, boolean isChecked) {
                      moveToRecycle = isChecked;
                    }
                  })
              .setPositiveButton(getString(R.string.txt_ok), new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialogInterface, int i) {
                      // The checkbox's last state picks the path: checked recycles the file,
                      // unchecked deletes it for good.
                      if(moveToRecycle) recycleCurrentItem();
                      else deleteCurrentItem();
                  }
              })
              .setNegativeButton(
                  getString(R.string.txt_cancel), new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialogInterface, int i) {

                      }
                  })
              .create());
    }
  }

  /**
   * Any exception from show is swallowed. Only a dialog that was actually shown is registered with
   * the TabbedActivity.
   */
  private void showDialogSafely(Dialog dialog) {
    if (isFragmentActive()) {
      try {
        dialog.show();
        if (getActivity() instanceof TabbedActivity) {
          ((TabbedActivity) getActivity()).setCurrentDialog(dialog);
        }
      } catch (Exception ignored) {
      }
    }
  }

  /**
   * Exports only the current page, wrapped in a one-item list. Every listener outcome dismisses
   * the dialog first. The permission path opens a folder picker whose result comes back through
   * onActivityResult.
   */
  private void showExportDialog() {
    if (getContext() != null && pager.getCurrentItem() < items.size()) {
      ArrayList<MediaFileObject> selectedItems = new ArrayList<>();
      selectedItems.add(items.get(pager.getCurrentItem()));
      exportDialog = new ExportDialog(getContext(), selectedItems);
      exportDialog.setListener(
          new ExportDialog.Listener() {
            @Override
            public void onExport(ExportLocation exportLocation) {
              exportDialog.dismiss();

              exportCurrentItem(exportLocation);
            }

            @Override
            public void onExportNeedsPermission(ExportLocation exportLocation) {
              exportDialog.dismiss();
              FileActions.requestExportFolder(HomeFragment.this);
            }

            @Override
            public void cancel() {
              exportDialog.dismiss();
            }
          });
      showDialogSafely(exportDialog);
      try {
        // Failures while recording the screen in the settings tracker are ignored so the dialog
        // still works.
        getTabbedActivity().getSettingsTracker().onScreenShown();
      } catch (Exception ignored) {
      }
    }
  }

  @Override
  public void onNegative(int requestCode) {}

  /**
   * Acts only while the controls are visible, so the flag always ends false.
   */
  public void hideControls() {
    if (controlsVisible) {
      if (((TabbedActivity) getActivity()).getSupportActionBar() != null)
        ((TabbedActivity) getActivity()).getSupportActionBar().hide();
      controlsLayout.setVisibility(View.GONE);
      controlsVisible = !controlsVisible;
    }
  }

  /**
   * Flips the action bar and the action layout together. In import mode the action bar returns but
   * the action layout stays hidden.
   */
  public void toggleControls() {
    if (controlsVisible) {
      if (((TabbedActivity) getActivity()).getSupportActionBar() != null) ((TabbedActivity) getActivity()).getSupportActionBar().hide();
      controlsLayout.setVisibility(View.GONE);
    } else {
      if (((TabbedActivity) getActivity()).getSupportActionBar() != null)
        ((TabbedActivity) getActivity()).getSupportActionBar().show();
      if (!fullWhileImport) controlsLayout.setVisibility(View.VISIBLE);
    }
    controlsVisible = !controlsVisible;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Any successful result is handed to the export-folder handler, whatever the request code.
    if (resultCode == Activity.RESULT_OK) {
      FileActions.handleExportFolderResult(getContext(), data);
    }
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.action_dlt:
        {
          if (pager.getCurrentItem() >= items.size()) return;
          // In the trash view deletion is always permanent. ConfirmDialog uses request code 1,
          // which onPositive answers.
          if (fromTrash) {
            actionDialog =
                new ConfirmDialog(
                    getActivity(),
                    getString(R.string.text_delete),
                    getString(R.string.delete_info),
                    this,
                    1);
            actionDialog.show();
            break;
          } else showDeleteConfirm();
          } break;
      case R.id.action_export:
        {
          showExportDialog();
        }
        break;

      case R.id.action_info:
        {
          InfoDialog dialog = new InfoDialog(getActivity());
          dialog.setMediaFile(items.get(pager.getCurrentItem()));
          showDialogSafely(dialog);
          currentDialog = dialog;
        }
        break;

      case R.id.action_play:
        {
          if (pager.getCurrentItem() >= items.size()) return;
          if (slideshowRunning) {
            playButton.setImageResource(R.drawable.ic_action_play);
            stopSlideshow();
            break;
          }
          // Starts only when the current page is not the last file. With 4 files, pressing play on
          // index 3 does nothing.
          if (pager.getCurrentItem() != cursor.getCount() - 1) {
            startSlideshow();
            break;
          }
          break;
        }

      case R.id.action_share:
        {
          // Shares the file behind the current page under its display name, and skips the extra
          // trailing page.
          if (getContext() != null && pager.getCurrentItem() < items.size()) {
            shareFile(
                items
                    .get(pager.getCurrentItem())
                    .getFile(getContext()),
                items.get(pager.getCurrentItem()).getDisplayName());
          }
        } } }

      @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    menu.clear();
    // The menu exists only in import mode. The "isselected" argument swaps the first item's icon
    // for a circle.
    if (!getArguments().getBoolean("isFullWhileImport", false)) return;
    inflater.inflate(R.menu.menu_select_fullscreen, menu);
    if (getArguments().getBoolean("isselected", false))
      menu.getItem(0).setIcon(ContextCompat.getDrawable(getContext(), R.drawable.circle_24px));
    pager.addOnPageChangeListener(this);
  }

  @Nullable
  @Override
  public View onCreateView(
      LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    setHasOptionsMenu(true);
    // Created here so it is ready before any export starts. It is bound to the hosting
    // TabbedActivity.
    taskRunner = new ExportProgressController(getTabbedActivity());
    View root = inflater.inflate(R.layout.detail_screen, null);
    enterFullScreen(getActivity());
    return root;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Frees Glide's memory cache of full-screen images and removes the window flag set in
    // onCreateView.
    Glide.get(getContext()).clearMemory();
    exitFullScreen(getActivity());
    if (cursor != null) cursor.close();
  }

  @Override
  public boolean onOptionsItemSelected(@NonNull MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      try {
        ((TabbedActivity) getActivity()).getSettingsTracker().onHomePressed();
      } catch (Exception ignored) {
      }
      requireActivity().getOnBackPressedDispatcher().onBackPressed();
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onPageScrollStateChanged(int state) {}

  @Override
  public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

  @Override
  public void onPageSelected(int position) {
    if (!fullWhileImport) {
      if (actionDialog != null) {
        actionDialog.dismiss();
      }
      if (exportDialog != null) {
        exportDialog.dismiss();
      }
      if (position + 1 > items.size()) {
        hideControls();
        return;
      }
      toolbar.setTitle(position + 1 + "/" + items.size());
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    // Stops the scheduler so it does not keep driving the pager while the fragment is paused.
    stopSlideshow();
  }

  @Override
  public void onStart() {
    super.onStart();
  }

  @Override
  public void onStop() {
    super.onStop();
    // Hides the controls and records them as hidden, so the next toggleControls shows them again.
    if (((TabbedActivity) getActivity()).getSupportActionBar() != null) ((TabbedActivity) getActivity()).getSupportActionBar().hide();
    controlsLayout.setVisibility(View.GONE);
    controlsVisible = false;
    Glide.get(getContext()).clearMemory();

    if (currentDialog != null) {
      currentDialog.dismiss();
    }
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    toolbar = view.findViewById(R.id.toolbar);
    toolbar.setNavigationIcon(R.drawable.ic_back);
    toolbar.setNavigationOnClickListener(this);
    if (getActivity() != null) {
        ((TabbedActivity) getActivity()).setSupportActionBar(this.toolbar);
    }

    repository = VaultDatabase.getInstance(getContext());
    vaultPreferences = VaultPreferences.getInstance(getContext());
    ((TabbedActivity) getActivity()).setSupportActionBar(toolbar);
    // Requests are sized to the full screen, since every page shows a whole image.
    imageRequest =
        Glide.with(this)
            .asDrawable()
            .override(
                ImageSize.getScreenWidth(),
                ImageSize.getScreenHeight());
    // Arguments choose the folder id, the starting page, whether to read the recycle bin and
    // whether import mode applies.
    albumId = getArguments().getLong("id", 0L);
    startPosition = getArguments().getInt("pos", 0);
    fromTrash = getArguments().getBoolean("fromTrash", false);
    bindViews(view);
    fullWhileImport = getArguments().getBoolean("isFullWhileImport", false);
    if (!fullWhileImport) pager.addOnPageChangeListener(this);
    pager.setOnTouchListener(
        new View.OnTouchListener() {
          @Override
          public boolean onTouch(View view, MotionEvent motionEvent) {
            // Any touch stops a running slideshow. Returning false lets the pager still handle the
            // swipe.
            if (scheduler != null && !scheduler.isShutdown()) {
              stopSlideshow();
              playButton.setImageResource(R.drawable.ic_action_play);
            }
            return false;
          }
        });
    if (!fullWhileImport) {
      if (fromTrash) {
        // The trash view and the folder view differ only in which cursor is opened here and in
        // reloadItems.
        cursor = repository.getRecycledFiles();
      } else {
        cursor = repository.getFilesCursorInFolder(albumId);
      }
      // Makes items.size() equal the row count, which the adapter and the title both rely on.
      items.addAll(Collections.nCopies(cursor.getCount(), null));
      adapter = new DetailPagerAdapter(getChildFragmentManager());
      pager.setAdapter(adapter);
      pager.setCurrentItem(startPosition);
      toolbar.setTitle(startPosition + 1 + "/" + items.size());
    }
    try {
      ((TabbedActivity) getActivity()).getSettingsTracker().onScreenShown();
    } catch (Exception ignored) {
    }
  }

  /**
   * Always runs on the main thread, whichever thread calls it. If the cursor had exactly one row,
   * the removed file was the last one, so it closes the cursor and goes back instead of showing an
   * empty pager.
   */
  public void reloadItems() {
    new Handler(Looper.getMainLooper())
        .post(
            new Runnable() {
              @Override
              public void run() {
                if (loadTask != null) {
                  loadTask.cancel();
                }
                if (cursor != null && cursor.getCount() == 1) {
                  cursor.close();
                  requireActivity().getOnBackPressedDispatcher().onBackPressed();
                  return;
                }
                if (cursor != null) cursor.close();
                if (fromTrash) {
                  cursor = repository.getRecycledFiles();
                } else {
                  cursor = repository.getFilesCursorInFolder(albumId);
                }

                items.clear();

                // Rebuilds the placeholders and a new adapter from the fresh cursor, because the
                // row count has changed.
                items.addAll(Collections.nCopies(cursor.getCount(), null));
                adapter = new DetailPagerAdapter(getChildFragmentManager());
                pager.setAdapter(adapter);
                // Steps back one page unless already at the first. Removing page 3 of 5 lands on
                // page 2 with the title "3/4".
                if (position != 0) position = position - 1;
                pager.setCurrentItem(position);
                toolbar.setTitle(position + 1 + "/" + items.size());
              }
            });
  }

  /**
   * Jumps to the first page without animation and shows the controls again.
   */
  public void resetToFirstPage() {
    if (pager != null) {
      pager.setCurrentItem(0, false);
    }
    if (((TabbedActivity) getActivity()).getSupportActionBar() != null)
      ((TabbedActivity) getActivity()).getSupportActionBar().show();
    if (!fullWhileImport) controlsLayout.setVisibility(View.VISIBLE);
    controlsVisible = true;
  }

  @Override
  public void onPositive(int requestCode) {
    if (requestCode == 1) {
      final Thread thread =
          new Thread() {
            @Override
            public void run() {
              super.run();
              position = pager.getCurrentItem();
              repository.deleteFile(items.get(pager.getCurrentItem()));
              reloadItems();
            }
          };

      BackgroundExecutors.getExecutor().execute(thread);
    }
  }

  public void shareFile(File file, String title) {
    // The authority is the app package name plus ".provider". The read grant lets the receiving
    // app open the content URI.
    Uri uri =
        FileProvider.getUriForFile(
            getContext(), getContext().getPackageName() + ".provider", file);

    Intent intent = new Intent(Intent.ACTION_SEND);
    intent.setType("application/octet-stream");

    intent.putExtra(Intent.EXTRA_STREAM, uri);
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

    intent.putExtra(Intent.EXTRA_TITLE, title);

    getContext().startActivity(Intent.createChooser(intent, "Share file using"));
  }

  /**
   * Creates a new scheduler on every start. The first advance runs at once, and each later one
   * runs two seconds after the previous run finishes.
   */
  public void startSlideshow() {
    slideshowRunning = true;
    playButton.setImageResource(R.drawable.ic_action_pause);
    scheduler = Executors.newSingleThreadScheduledExecutor();
    scheduler.scheduleWithFixedDelay(
        new Runnable() {
          @Override
          public void run() {
            advanceSlideshow(new Message());
          }
        },
        0,
        2,
        TimeUnit.SECONDS);
  }

  public void stopSlideshow() {
    slideshowRunning = false;
    // shutdown only stops future runs; a message already posted to the main looper still advances
    // the pager once.
    if (scheduler != null) scheduler.shutdown();
  }

  /**
   * Creates page fragments on demand by index, reading the outer fragment's items and
   * fullWhileImport.
   */
  private class DetailPagerAdapter extends FragmentStatePagerAdapter {
    DetailPagerAdapter(FragmentManager fm) {
      super(fm);
      getParentFragmentManager().beginTransaction().commitAllowingStateLoss();
    }

    // outside import mode one extra page follows the files
    @Override
    public int getCount() {
      if (!fullWhileImport) {
        return items.size() + 1;

      } else {
        return items.size();
      }
    }

    @Override
    public Fragment getItem(int position) {
      // Outside import mode, indices past the last file get the ad page. With 3 files, indices 0–2
      // show images and index 3 shows the ad.
      if (position > items.size() - 1 && !fullWhileImport)
        return AdFragment.newInstance(position);
      else return ImagePageFragment.newInstance(position);
    }
  }
}
