// Replacement for the NoNonsense file picker: a fragment that lists one directory at a time in a
// ListView (".." goes up) and hands the chosen entries to its activity. Not the real library.
package com.nononsenseapps.filepicker;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public abstract class AbstractFilePickerFragment<T> extends Fragment {
    public static final int MODE_FILE = 0;
    /**
     * Only the file and directory modes exist here; the real library also has file-and-directory
     * and new-file modes, and this fragment treats those values like MODE_FILE.
     */
    public static final int MODE_DIR = 1;

    public interface OnFilePickedListener {
        void onFilePicked(Uri file);

        void onFilesPicked(List<Uri> files);

        void onCancelled();
    }

    private static final String KEY_START_PATH = "KEY_START_PATH";
    private static final String KEY_MODE = "KEY_MODE";
    private static final String KEY_ALLOW_MULTIPLE = "KEY_ALLOW_MULTIPLE";
    private static final String KEY_CURRENT_PATH = "KEY_CURRENT_PATH";
    private static final String KEY_SELECTED = "KEY_SELECTED";

    private OnFilePickedListener listener;
    private T currentDir;
    private int mode = MODE_FILE;
    private boolean allowMultiple;
    private final List<T> entries = new ArrayList<>();
    // Full paths of the checked files, kept while the user moves between directories.
    private final Set<String> selected = new LinkedHashSet<>();
    private TextView pathView;
    private ListView listView;

    protected abstract T getPath(String path);

    protected abstract String getFullPath(T path);

    protected abstract String getName(T path);

    protected abstract boolean isDir(T path);

    protected abstract T getParent(T path);

    protected abstract List<T> listFiles(T dir, boolean dirsOnly);

    protected abstract Uri toUri(T path);

    // Creating directories and overwriting existing files are not offered here, so those two
    // options are accepted and not used.
    public void setArgs(String startPath, int mode, boolean allowMultiple, boolean allowDirCreate,
                        boolean allowExistingFile, boolean singleClick) {
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        args.putString(KEY_START_PATH, startPath);
        args.putInt(KEY_MODE, mode);
        args.putBoolean(KEY_ALLOW_MULTIPLE, allowMultiple);
        setArguments(args);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        listener = (OnFilePickedListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        mode = args.getInt(KEY_MODE, MODE_FILE);
        allowMultiple = args.getBoolean(KEY_ALLOW_MULTIPLE, false) && mode != MODE_DIR;
        String start = args.getString(KEY_START_PATH, "/");
        if (savedInstanceState != null) {
            start = savedInstanceState.getString(KEY_CURRENT_PATH, start);
            ArrayList<String> kept = savedInstanceState.getStringArrayList(KEY_SELECTED);
            if (kept != null) {
                selected.addAll(kept);
            }
        }

        Context context = inflater.getContext();
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        pathView = new TextView(context);
        int pad = Math.round(12 * context.getResources().getDisplayMetrics().density);
        pathView.setPadding(pad, pad, pad, pad);
        root.addView(pathView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        listView = new ListView(context);
        listView.setChoiceMode(allowMultiple ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_NONE);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onEntryClicked(position);
            }
        });
        root.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        LinearLayout buttons = new LinearLayout(context);
        Button cancel = new Button(context);
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCancelled();
                }
            }
        });
        buttons.addView(cancel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        if (allowMultiple || mode == MODE_DIR) {
            Button ok = new Button(context);
            ok.setText(android.R.string.ok);
            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onOkClicked();
                }
            });
            buttons.addView(ok, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        }
        root.addView(buttons, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        goTo(getPath(start));
        return root;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (currentDir != null) {
            outState.putString(KEY_CURRENT_PATH, getFullPath(currentDir));
        }
        outState.putStringArrayList(KEY_SELECTED, new ArrayList<>(selected));
    }

    private void goTo(T dir) {
        currentDir = dir;
        entries.clear();
        List<String> labels = new ArrayList<>();
        T parent = getParent(dir);
        if (parent != null) {
            entries.add(parent);
            labels.add("..");
        }
        for (T entry : listFiles(dir, mode == MODE_DIR)) {
            entries.add(entry);
            labels.add(isDir(entry) ? getName(entry) + "/" : getName(entry));
        }
        pathView.setText(getFullPath(dir));
        int row = allowMultiple ? android.R.layout.simple_list_item_multiple_choice : android.R.layout.simple_list_item_1;
        listView.setAdapter(new ArrayAdapter<>(listView.getContext(), row, labels));
        if (allowMultiple) {
            for (int i = 0; i < entries.size(); i++) {
                listView.setItemChecked(i, selected.contains(getFullPath(entries.get(i))));
            }
        }
    }

    private void onEntryClicked(int position) {
        T entry = entries.get(position);
        if (isDir(entry)) {
            goTo(entry);
        } else if (allowMultiple) {
            String path = getFullPath(entry);
            if (!selected.remove(path)) {
                selected.add(path);
            }
            listView.setItemChecked(position, selected.contains(path));
        } else if (listener != null) {
            listener.onFilePicked(toUri(entry));
        }
    }

    private void onOkClicked() {
        if (listener == null) {
            return;
        }
        if (mode == MODE_DIR) {
            listener.onFilePicked(toUri(currentDir));
            return;
        }
        List<Uri> uris = new ArrayList<>();
        for (String path : selected) {
            uris.add(toUri(getPath(path)));
        }
        if (uris.isEmpty()) {
            listener.onCancelled();
        } else {
            listener.onFilesPicked(uris);
        }
    }
}
