package com.ipaulpro.afilechooser;

import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

// Stand-in for the aFileChooser fork's FileChooserActivity: browses external storage and hands the chosen file to the subclass.
public abstract class FileChooserActivity extends FragmentActivity {

    /** Files larger than this are reported as unsupported instead of being chosen. */
    private static final long MAX_FILE_SIZE = 1024 * 1024;

    private ListView listView;
    private File rootDirectory;
    private File currentDirectory;
    private final List<File> entries = new ArrayList<>();

    /** A file was chosen; the second argument is its name. */
    protected abstract void a(File file, String name);

    /** Listing a directory failed. */
    protected abstract void a(Exception e);

    /** The chosen file cannot be used (too large). */
    protected abstract void a(String fileName);

    /** External storage is not available. */
    protected abstract void c();

    /** The user left the top directory without choosing. */
    protected abstract void d();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listView = new ListView(this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onEntryClick(entries.get(position));
            }
        });
        setContentView(listView);
    }

    /**
     * Starts browsing at the top of external storage.
     */
    protected void b() {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                && !Environment.MEDIA_MOUNTED_READ_ONLY.equals(Environment.getExternalStorageState())) {
            c();
            return;
        }
        rootDirectory = Environment.getExternalStorageDirectory();
        showDirectory(rootDirectory);
    }

    private void onEntryClick(File entry) {
        if (entry.isDirectory()) {
            showDirectory(entry);
        } else if (entry.length() > MAX_FILE_SIZE) {
            a(entry.getName());
        } else {
            a(entry, entry.getName());
        }
    }

    private void showDirectory(File directory) {
        File[] files;
        try {
            files = directory.listFiles();
        } catch (SecurityException e) {
            a(e);
            return;
        }
        currentDirectory = directory;
        entries.clear();
        if (files != null) {
            entries.addAll(Arrays.asList(files));
        }
        // Directories first, then files, each by name; hidden entries are left out.
        List<File> visible = new ArrayList<>();
        for (File file : entries) {
            if (!file.getName().startsWith(".")) {
                visible.add(file);
            }
        }
        Collections.sort(visible, new Comparator<File>() {
            @Override
            public int compare(File left, File right) {
                if (left.isDirectory() != right.isDirectory()) {
                    return left.isDirectory() ? -1 : 1;
                }
                return left.getName().compareToIgnoreCase(right.getName());
            }
        });
        entries.clear();
        entries.addAll(visible);
        List<String> names = new ArrayList<>(entries.size());
        for (File file : entries) {
            names.add(file.isDirectory() ? file.getName() + "/" : file.getName());
        }
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        setTitle(directory.getAbsolutePath());
    }

    @Override
    public void onBackPressed() {
        if (currentDirectory != null && rootDirectory != null && !currentDirectory.equals(rootDirectory)
                && currentDirectory.getParentFile() != null) {
            showDirectory(currentDirectory.getParentFile());
        } else {
            d();
        }
    }
}
