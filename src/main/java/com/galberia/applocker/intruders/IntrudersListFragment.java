package com.galberia.applocker.intruders;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import g3.AnalyticsLogger;

import com.galberia.applocker.R;
import com.galberia.applocker.activities.TabbedActivity;

import app.dialog.PermissionDialog;

import intruder.IntruderDetailFragment;
import intruder.IntruderItem;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.concurrent.Callable;

import prefs.AppPrefs;

import io.reactivex.schedulers.Schedulers;

import app.util2.IntruderStorage;

import app.util.ToastUtil;

public class IntrudersListFragment extends Fragment implements IntruderAdapter.ItemClickListener, Toolbar.OnMenuItemClickListener {

    private Toolbar toolbar;
    private RecyclerView recyclerView;
    private View loadingContainer;
    private View notFoundContainer;
    private IntruderAdapter adapter;
    private ArrayList<IntruderItem> intruders = new ArrayList<>();
    private ArrayList<IntruderItem> selectedIntruders = new ArrayList<>();
    private String TAG = "IntrudersListFragment";
    private MenuItem selectAllItem;
    private TextView progressText;
    private CompositeDisposable disposables = new CompositeDisposable();

    private enum States {
        LOADING_INTRUDERS,
        DELETING_INTRUDERS,
        SHOW_INTRUDERS,
        NO_INTRUDERS_FOUND
    }

    private boolean isActivityAlive() {
        return getContext() != null && isAdded() && getActivity() != null && !getActivity().isFinishing();
    }

    private void deleteSelectedIntruders() {
        Observable.create(new ObservableOnSubscribe<Integer>() {
            @Override
            public void subscribe(ObservableEmitter<Integer> emitter) {
                Iterator<IntruderItem> iterator = selectedIntruders.iterator();
                int counter = 0;
                while (iterator.hasNext()) {
                    counter++;
                    IntruderItem item = iterator.next();
                    new File(item.getPath()).delete();
                    intruders.remove(item);
                    iterator.remove();
                    emitter.onNext(counter);
                }
                AppPrefs.getInstance(getContext()).setIntruderCount(intruders.size());
                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(createDeleteObserver());
    }

    private void loadIntruders() {

        if (getContext() == null)
            return;
        showState(States.LOADING_INTRUDERS);
        // The reload makes new items, so a selection of the old ones is dropped.
        selectedIntruders.clear();

        Single.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                intruders.clear();
                File folder = new File(IntruderStorage.getIntruderDirectory(getContext()));
                if (folder.exists()) {
                    File files[] = folder.listFiles();
                    if (files != null) {
                        for (File file : files) {

                            try {
                                // file name: <time>:>:>:><app>:>:>:><lock type>.jpg
                                if (file.getName().contains(":>:>:>")) {
                                    String parts[] = file.getName().split(":>:>:>");
                                    long time = Long.parseLong(parts[0]);
                                    String pkg = parts[1];
                                    int lockType = Integer.parseInt(parts[2].replace(".jpg", ""));
                                    intruders.add(new IntruderItem(pkg, lockType, file.getPath(), time));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                intruders.add(new IntruderItem("Error", 1, file.getPath(), file.lastModified()));
                            }
                        }
                    }

                    Collections.sort(intruders, new ByTimeComparator());
                    return !intruders.isEmpty();
                }
                return false;
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(createLoadObserver());

    }

    private void bindViews(View view) {
        loadingContainer = view.findViewById(R.id.loading_container);
        notFoundContainer = view.findViewById(R.id.not_intruder_found_container);
        progressText = (TextView) view.findViewById(R.id.tv_progress);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
    }

    private SingleObserver<Boolean> createLoadObserver() {
        return new SingleObserver<Boolean>() {
            @Override
            public void onSubscribe(@NonNull Disposable d) {
                disposables.add(d);
            }

            @Override
            public void onSuccess(@NonNull Boolean found) {

                if (found) {
                    recyclerView.setAdapter(adapter);
                    showState(States.SHOW_INTRUDERS);
                    AppPrefs.getInstance(getContext()).setIntruderCount(intruders.size());
                } else {
                    showState(States.NO_INTRUDERS_FOUND);
                }

            }

            @Override
            public void onError(@NonNull Throwable e) {
                showState(States.NO_INTRUDERS_FOUND);
                ToastUtil.show(getContext(), getString(R.string.something_went_wrong), Toast.LENGTH_SHORT);
            }

        };
    }

    private Observer<Integer> createDeleteObserver() {
        return new Observer<Integer>() {
            @Override
            public void onSubscribe(@NonNull Disposable d) {
                disposables.add(d);
            }

            @Override
            public void onNext(@NonNull Integer integer) {

            }

            @Override
            public void onError(@NonNull Throwable e) {
                adapter.notifyDataSetChanged();
                showState(States.SHOW_INTRUDERS);
                e.printStackTrace();
            }

            @Override
            public void onComplete() {
                adapter.notifyDataSetChanged();
                if (intruders.isEmpty())
                    showState(States.NO_INTRUDERS_FOUND);
                else
                    showState(States.SHOW_INTRUDERS);
            }
        };
    }

    private void selectAll() {
        selectedIntruders.clear();
        for (IntruderItem item : intruders) {
            selectedIntruders.add(item);
            if (item != null)
                item.setSelected(true);
        }
        adapter.notifyDataSetChanged();
    }


    private void toggleSelection(IntruderItem intruderItem, int position) {
        if (intruderItem.isSelected()) {
            intruderItem.setSelected(false);
            selectedIntruders.remove(intruderItem);
        } else {
            intruderItem.setSelected(true);
            selectedIntruders.add(intruderItem);
        }
        adapter.notifyItemChanged(position);
    }

    private void showState(States states) {
        if (states == States.DELETING_INTRUDERS) {
            progressText.setText(R.string.deleting_intruders);
            toolbar.setOnMenuItemClickListener(null);
            recyclerView.setVisibility(View.GONE);
            notFoundContainer.setVisibility(View.GONE);
            loadingContainer.setVisibility(View.VISIBLE);
        } else if (states == States.LOADING_INTRUDERS) {
            progressText.setText(R.string.loading);
            toolbar.setOnMenuItemClickListener(null);
            recyclerView.setVisibility(View.GONE);
            notFoundContainer.setVisibility(View.GONE);
            loadingContainer.setVisibility(View.VISIBLE);
        } else if (states == States.SHOW_INTRUDERS) {
            toolbar.setOnMenuItemClickListener(this);
            recyclerView.setVisibility(View.VISIBLE);
            loadingContainer.setVisibility(View.GONE);
            notFoundContainer.setVisibility(View.GONE);
        } else if (states == States.NO_INTRUDERS_FOUND) {
            toolbar.setOnMenuItemClickListener(this);
            notFoundContainer.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            loadingContainer.setVisibility(View.GONE);
        }
    }

    private void showDialog(Dialog dialog) {
        if (isActivityAlive()) {
            try {
                dialog.show();
                if (getActivity() instanceof TabbedActivity) {
                    ((TabbedActivity) getActivity()).setCurrentDialog(dialog);
                }
            } catch (Exception e) {
            }
        }
    }

    private void deselectAll() {
        Iterator<IntruderItem> iterator = selectedIntruders.iterator();
        while (iterator.hasNext()) {
            iterator.next().setSelected(false);
            iterator.remove();
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(IntruderItem item, int pos) {

        if (getActivity() == null)
            return;

        if (selectedIntruders.isEmpty()) {
            ((TabbedActivity) getActivity()).replaceFragment(IntruderDetailFragment.newInstance(item.getPath()));
        } else {
            toggleSelection(item, pos);
            if (selectedIntruders.size() == intruders.size())
                selectAllItem.setTitle(R.string.de_select_all);
            else
                selectAllItem.setTitle(R.string.selectAll);
        }

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new IntruderAdapter(this, getActivity(), intruders);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_intruders_list, container, false);

        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity() != null)
                    requireActivity().getOnBackPressedDispatcher().onBackPressed();
            }
        });
        toolbar.inflateMenu(R.menu.intruder_menu);
        selectAllItem = toolbar.getMenu().findItem(R.id.select_all);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        disposables.dispose();
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {

        if (getContext() == null)
            return true;

        switch (menuItem.getItemId()) {

            case R.id.select_all:
                if (selectedIntruders.size() == intruders.size()) {

                    deselectAll();
                    menuItem.setTitle(R.string.selectAll);
                } else {

                    selectAll();
                    menuItem.setTitle(R.string.de_select_all);
                }
                break;
            case R.id.delete:
                if (selectedIntruders.isEmpty()) {
                    ToastUtil.show(getContext(), getString(R.string.no_item_selected), Toast.LENGTH_SHORT);
                } else {
                    if (isActivityAlive()) {
                        PermissionDialog dialog = new PermissionDialog(getContext());
                        dialog.setCancelText(getString(R.string.cancel))
                                .setOkText(getString(R.string.yes))
                                .setImageResource(R.drawable.v_delete)
                                .setDescription(getString(R.string.are_you_sure_want_to_delete))
                                .setListener(new PermissionDialog.PermissionDialogListener() {
                                    @Override
                                    public void onOk() {
                                        dialog.dismiss();
                                        showState(States.DELETING_INTRUDERS);
                                        deleteSelectedIntruders();
                                    }

                                    @Override
                                    public void onCancel() {
                                        dialog.dismiss();
                                    }
                                });
                        showDialog(dialog);
                    }
                }
                break;
        }
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            loadIntruders();
        } else {
            showState(States.NO_INTRUDERS_FOUND);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        disposables.clear();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        AnalyticsLogger.logScreen(getActivity(), "screen_intruder_list");
        AnalyticsLogger.logEvent(getContext(), "event_intruder_list", null);
    }

    @Override
    public void onItemLongClick(IntruderItem item, int pos) {
        toggleSelection(item, pos);
    }


    private class ByTimeComparator implements Comparator<IntruderItem> {
        @Override
        public int compare(IntruderItem item1, IntruderItem item2) {
            if (item1.getTime() == item2.getTime())
                return 0;
            if (item1.getTime() < item2.getTime())
                return 1;
            return -1;
        }
    }
}
