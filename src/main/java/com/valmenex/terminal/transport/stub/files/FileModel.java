/*
 * Holds one directory entry for the file browser: its name, size, mode, directory and symlink
 * flags, plus an ls-style long listing line. Entries come from SFTP DirEntry objects through the
 * static factories or from local files through FileUtils.fileModelOf. getColumn splits the long
 * listing once and serves four display columns from the cached tokens, while compareTo orders
 * entries by name alone.
 */
package com.valmenex.terminal.transport.stub.files;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.valmenex.termius.libtermius.sftp.DirEntry;
import com.valmenex.termius.libtermius.sftp.FileAttributes;

import java.util.Arrays;
import java.util.List;

public class FileModel implements Comparable<Object> {

	private String name;
	private String longName;
	private long size;
	private boolean directory;
	private int mode;
	private boolean symlink = false;

	public FileModel(String name, String stat, long size, boolean directory,
			int mode) {
		this(name, stat, size, directory, mode, false);
	}

	public FileModel(String name, String stat, long size, boolean directory,
			int mode, boolean symLink) {
		this.name = name;
		this.longName = stat;
		this.size = size;
		this.directory = directory;
		this.mode = mode;
		this.symlink = symLink;
	}

	public FileModel(String filename, String longName, FileAttributes fa) {
		// The attribute type code 1 is taken as a directory and 5 as a symlink; any other code
		// gives a plain file.
		this(filename, longName, fa.getSize(), fa.getType() == 1, fa.getMode(),
				fa.getType() == 5);
	}

	public static FileModel fromDirEntry(@NonNull DirEntry entry) {
		return new FileModel(entry.getName(), entry.getLongName(),
				entry.getFileAttributes());
	}

	/**
	 * Appends to the caller's list and returns that same list, so results can build up across
	 * calls.
	 */
	public static List<FileModel> fromDirEntries(
			@NonNull List<DirEntry> entries, @NonNull List<FileModel> result) {
		for (DirEntry e : entries) {
			result.add(fromDirEntry(e));
		}
		return result;
	}

	/**
	 * Filled lazily by the first getColumn call and never reset; setName leaves them valid because
	 * they come from longName only.
	 */
	private String[] tokens;
	private String ownerText;
	private String dateText;

	private String formatDate() {
		if (dateText == null) {
			dateText = tokens[5] + " " + tokens[6] + " " + tokens[7];
		}
		return dateText;
	}

	private String formatOwner() {
		if (ownerText == null) {
			ownerText = tokens[1] + " " + tokens[2] + " " + tokens[3];
		}
		return ownerText;
	}

	public String getName() {
		return name;
	}

	/**
	 * Columns map to tokens as 0 to token 0, 1 to tokens 1–3, 2 to token 4 and 3 to tokens 5–7.
	 * For example, the listing fileModelOf builds, "-rw- 1  -  -  512  <month> <day> <year>",
	 * gives "-rw-", "1 - -", "512" and the three date words. A short line, a null long name or any
	 * column outside 0–3 yields an empty string.
	 */
	public String getColumn(int column) {
		try {
			if (tokens == null) {
				// split the long listing into its non-empty columns
				String[] tmp = longName.split("\\ ");
				tokens = new String[tmp.length];
				int t = 0;
				for (int i = 0; i < tmp.length; ++i) {
					if (!TextUtils.isEmpty(tmp[i])) {
						tokens[t++] = tmp[i];
					}
				}
				tokens = Arrays.copyOf(tokens, t);
			}
			switch (column) {
			case 0:
				return tokens[0];
			case 1:
				return formatOwner();
			case 2:
				return tokens[4];
			case 3:
				return formatDate();
			}
		} catch (Exception e) {
			return "";
		}
		return "";
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getMode() {
		return mode;
	}

	public boolean isSymlink() {
		return symlink;
	}

	@Override
	public int compareTo(Object another) {
		if (!(another instanceof FileModel)) {
			throw new ClassCastException(
					"a decendent of FileModel must be given.");
		}
		return this.name.compareTo(((FileModel) another).getName());
	}

	public long getSize() {
		return size;
	}

	public boolean isDirectory() {
		return directory;
	}
}
