/*
 * Builds a tree from S3 object keys: addObject walks a key's segments, creating or reusing
 * directory nodes and adding the last segment as a file or directory that carries the object
 * summary. Directories and files are kept in separate lists; sizes and last-modified dates are
 * gathered recursively over both, and find locates a node by its key-style path.
 */
package com.valmenex.terminal.transport.s3;

import android.support.annotation.NonNull;

import com.amazonaws.services.s3.model.S3ObjectSummary;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class S3ObjectNode {
  private List<S3ObjectNode> directories;
  private List<S3ObjectNode> files;
  private S3ObjectNode parent = null;
  private S3ObjectSummary summary = null;
  private String name = null;
  private String label = null;
  private String path = null;
  private boolean directory = false;

  public S3ObjectNode(@NonNull String name, String path) {
    directories = new ArrayList<>();
    files = new ArrayList<>();
    this.path = path;
    this.name = name;
  }

  /**
   * The node's path loses its leading "/" and, for a directory, gains a trailing one before it is
   * compared, so directory "/a/b" matches "a/b/" and file "/a/c.txt" matches "a/c.txt". The search
   * is depth-first, directories before files, and the first match wins.
   */
  public S3ObjectNode find(String path) {
    String que = this.path;
    if (this.path.startsWith("/")) {
      que = this.path.substring(1);
    }
    if (isDirectory()) {
      que += "/";
    }
    if (que.equals(path)) return this;
    S3ObjectNode ret = null;
    for (S3ObjectNode node : directories) {
      ret = node.find(path);
      if (ret != null) {
        break;
      }
    }
    if (ret == null) {
      for (S3ObjectNode node : files) {
        ret = node.find(path);
        if (ret != null)
          break;
      }
    }
    return ret;
  }

  public void setSummary(S3ObjectSummary summary) {
    this.summary = summary;
  }

  /**
   * Trace for "a/b/c.txt": root creates directory "a" at "/a", that node creates directory "b" at
   * "/a/b", and "b" adds file "c.txt" at "/a/b/c.txt". A key ending in "/" makes its last segment
   * a directory carrying the summary.
   */
  public void addObject(String curPath, String[] keys, S3ObjectSummary summary) {
    // Skip empty path segments; when none are left the summary belongs to this node
    for (; keys[0] == null || keys[0].equals(""); keys = Arrays.copyOfRange(keys, 1, keys.length)) {
      if (keys.length <= 1) {
        this.summary = summary;
        return;
      }
    }
    // Existing sub-directories are found through equals, which compares path and name; leaf nodes
    // are appended without looking for an existing node with the same path.
    S3ObjectNode child = new S3ObjectNode(keys[0], curPath + "/" + keys[0]);
    if (keys.length == 1 && !summary.getKey().endsWith("/")) {
      child.setSummary(summary);
      files.add(child);
    } else if (keys.length == 1 && summary.getKey().endsWith("/")) {
      child.setSummary(summary);
      child.setDirectory(true);
      directories.add(child);
    } else {
      int childIndex = directories.indexOf(child);
      child.setDirectory(true);
      if (childIndex == -1) {
        directories.add(child);
        child.addObject(child.getPath(), Arrays.copyOfRange(keys, 1, keys.length), summary);
      } else {
        directories.get(childIndex).addObject(
            child.getPath(),
            Arrays.copyOfRange(keys, 1, keys.length),
            summary
        );
      }
    }
  }

  public void setDirectory(boolean directory) {
    this.directory = directory;
  }

  public boolean isDirectory() {
    return directory;
  }

  /**
   * A new list on each call, directories first, so changing it does not alter the tree.
   */
  public List<S3ObjectNode> getChildren() {
    List<S3ObjectNode> all = new ArrayList<>();
    all.addAll(directories);
    all.addAll(files);
    return all;
  }

  public String getPath() {
    return path;
  }

  public S3ObjectSummary getSummary() {
    return summary;
  }

  public String getName() {
    return name;
  }

  @Override
  public boolean equals(Object o) {
    S3ObjectNode node = (S3ObjectNode) o;

    return (this.path.equals(node.path) && this.name.equals(node.name));
  }

  /**
   * Own size plus every descendant's; a directory without a summary holding files of 10 and 5
   * bytes gives 15.
   */
  public long getTotalSize() {
    long sumSize = (summary != null? summary.getSize() : 0);

    for (S3ObjectNode o : files) {
      sumSize += o.getTotalSize();
    }
    for (S3ObjectNode o : directories) {
      sumSize += o.getTotalSize();
    }

    return sumSize;
  }

  /**
   * A node's own summary wins; otherwise the result is the latest date among its descendants,
   * skipping those without one, or null if none has a date.
   */
  public Date getLastModified() {
    Date d = null;

    if (summary != null) {
      return summary.getLastModified();
    }
    for (S3ObjectNode o : files) {
      if (d == null) {
        d = o.getLastModified();
        continue;
      }
      Date od = o.getLastModified();
      if (od == null) continue;
      d = (od.after(d) ? od : d);
    }
    for (S3ObjectNode o : directories) {
      if (d == null) {
        d = o.getLastModified();
      } else {
        Date od = o.getLastModified();
        if (od == null) continue;
        d = (od.after(d) ? od : d);
      }
    }

    return d;
  }

  @Override
  public String toString() {
    return name;
  }
}
