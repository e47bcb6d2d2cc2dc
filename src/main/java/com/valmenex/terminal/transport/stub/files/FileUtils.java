/*
 * Helpers for the local side of the file browser. fileModelOf turns a java.io.File into a
 * FileModel whose long listing mimics ls output so FileModel.getColumn can split it, and
 * expandDirectories uses it to flatten directory trees into one list with relative names.
 * sortEntries reorders a listing in place for display, and totalSize sums sizes by walking local
 * directories.
 */
package com.valmenex.terminal.transport.stub.files;

import android.annotation.SuppressLint;
import android.os.Build;

import com.valmenex.terminal.transport.stub.types.FileSortType;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class FileUtils {

    /**
     * Recursively adds the lengths of every non-directory entry beneath path; a path for which
     * listFiles gives null counts as 0.
     */
    private static long directorySize(String path) {
        File[] files = new File(path).listFiles();
        long total = 0;
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    total += directorySize(file.getAbsolutePath());
                } else {
                    total += file.length();
                }
            }
            return total;
        }
        return 0;
    }

    /**
     * Directory entries are measured by walking path/name on the local file system rather than by
     * their stored size; other entries add their stored size.
     */
    public static long totalSize(String path, List<FileModel> files) {
        long total = 0;
        for (FileModel fileModel : files) {
            if (fileModel.isDirectory()) {
                total += directorySize(String.format("%s/%s", path, fileModel.getName()));
            } else {
                total += fileModel.getSize();
            }
        }
        return total;
    }

    @SuppressLint("NewApi")
    public static FileModel fileModelOf(File file) {
        // Mode gets only the owner bits: 256, 128 and 64 are octal 0400, 0200 and 0100, set when
        // the app can read, write or execute the file.
        int mode = 0;
        StringBuilder stat = new StringBuilder();
        if (file.isDirectory())
            stat.append('d');
        else
            stat.append('-');
        if (file.canRead()) {
            stat.append('r');
            mode += 256;
        } else {
            stat.append('-');
        }
        if (file.canWrite()) {
            stat.append('w');
            mode += 128;
        } else {
            stat.append('-');
        }
        // Below this API level the execute flag is always shown as '-' and mode never gets the 64
        // bit.
        if (Build.VERSION.SDK_INT >= 9) {
            if (file.canExecute()) {
                stat.append('x');
                mode += 64;
            } else {
                stat.append('-');
            }
        } else {
            stat.append('-');
        }
        // The second column is the child count for a directory (0 when it can't be listed) and 1
        // for a file, standing where ls puts the link count.
        if (file.isDirectory()) {
            stat.append(" ");
            if (file.listFiles() != null)
                stat.append(file.listFiles().length);
            else stat.append(0);
            stat.append(" ");
        } else {
            stat.append(" ");
            stat.append(1);
            stat.append(" ");
        }
        SimpleDateFormat format = new SimpleDateFormat("MMM dd yyyy", Locale.getDefault());
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The padding places two dashes as owner and group, then the length and a UTC date, so
        // splitting gives tokens 1–3 as "count - -", token 4 as the size and tokens 5–7 as month,
        // day and year in the default locale.
        stat.append(" ").append("-").append(" ").append(" ").append("-")
                .append(" ").append("  ").append(file.length()).append("  ")
                .append(format.format(new Date(file.lastModified()))); // last modified
        return new FileModel(file.getName(), stat.toString(), file.length(), file.isDirectory(), mode);
    }

    public static void sortEntries(List<FileModel> entries, String pwd,
            FileSortType fileSortType) {
        List<FileModel> dirs = new ArrayList<>();
        List<FileModel> symlinks = new ArrayList<>();
        List<FileModel> files = new ArrayList<>();
        List<FileModel> hiddens = new ArrayList<>();
        FileModel folder = null;
        FileModel parent = null;
        // A name starting with a dot goes into hiddens as well as into exactly one of the
        // directory, symlink or file buckets, so the hide modes can strip it afterwards.
        for (FileModel fileModel : entries) {
            if (fileModel.getName().startsWith(".")) {
                hiddens.add(fileModel);
            }
            if (fileModel.getName().equals(".")) {
                folder = fileModel;
            }
            if (fileModel.getName().equals("..")) {
                parent = fileModel;
            }
            if (fileModel.isDirectory()) {
                dirs.add(fileModel);
            } else if (fileModel.isSymlink()) {
                symlinks.add(fileModel);
            } else {
                files.add(fileModel);
            }
        }
        entries.clear();
        switch (fileSortType) {
            case Abc_show:
            case Abc_hide:
                // Name order is String.compareTo, so it is case-sensitive, with uppercase names
                // before lowercase.
                Collections.sort(dirs);
                Collections.sort(symlinks);
                Collections.sort(files);
                entries.addAll(dirs);
                entries.addAll(symlinks);
                entries.addAll(files);
                break;
            case Size_show:
            case Size_hide:
                // largest files first
                Collections.sort(files, new Comparator<FileModel>() {
                    @Override
                    public int compare(FileModel fileModel, FileModel fileModel2) {
                        // Negating the sign of the difference puts larger sizes first;
                        // Collections.sort is stable, so equal sizes keep their input order.
                        return (int) -Math.signum(fileModel.getSize() - fileModel2.getSize());
                    }
                });
                Collections.sort(dirs);
                Collections.sort(symlinks);
                entries.addAll(dirs);
                entries.addAll(symlinks);
                entries.addAll(files);
                break;
        }
        // "." and ".." are dropped for every sort type shown here; a parent entry is added back
        // below when needed.
        entries.remove(folder);
        entries.remove(parent);
        switch (fileSortType) {
            case Abc_hide:
            case Size_hide:
                entries.removeAll(hiddens);
                break;
            default:
                break;
        }
        // At the root, or with no working directory, no parent entry is shown; elsewhere the
        // listing's own ".." or a new directory entry with an empty long listing goes first.
        if (pwd == null || pwd.equals("/")) {
            return;
        }
        if (parent == null) {
            parent = new FileModel("..", "", 0, true, 0);
        }
        entries.add(0, parent);
    }

    /**
     * Walks each directory depth-first on the local disk under pwd, listing it right before its
     * descendants. Children are renamed to parent/child, so the recursive call resolves
     * pwd/parent/child; e.g. pwd "/sd" and directory "a" holding "b.txt" give "a" then "a/b.txt".
     * Directories that can't be listed contribute only themselves.
     */
    public static List<FileModel> expandDirectories(String pwd, List<FileModel> entries) {
        List<FileModel> result = new ArrayList<>();
        for (FileModel fileModel : entries) {
            if (!fileModel.isDirectory()) {
                result.add(fileModel);
            } else {
                result.add(fileModel);
                List<FileModel> models = new ArrayList<>();
                List<FileModel> expanded = new ArrayList<>();
                File file = new File(String.format("%s/%s", pwd, fileModel.getName()));
                if (file.listFiles() == null) {
                    continue;
                }
                for (File child : file.listFiles()) {
                    FileModel childModel = fileModelOf(child);
                    models.add(childModel);
                }
                for (FileModel model : models) {
                    if (".".equals(model.getName()) || "..".equals(model.getName())) {
                        continue;
                    }
                    model.setName(String.format("%s/%s", fileModel.getName(), model.getName()));
                    expanded.add(model);
                }
                result.addAll(expandDirectories(pwd, expanded));
            }
        }
        return result;
    }
}
