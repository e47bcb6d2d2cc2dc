/*
 * Holds a root node with empty name and path, and files each key into it by splitting on "/".
 */
package com.valmenex.terminal.transport.s3;

import com.amazonaws.services.s3.model.S3ObjectSummary;

public class S3ObjectTree {
  private S3ObjectNode root = null;

  public S3ObjectTree() {
    root = new S3ObjectNode("", "");
  }

  public S3ObjectNode getRoot() {
    return root;
  }

  public void add(String key, S3ObjectSummary summary) {
    String[] parts = key.split("/");

    root.addObject(root.getPath(), parts, summary);
  }

  /**
   * Counts only child nodes, so a summary stored on the root itself leaves the tree empty.
   */
  public boolean isEmpty() {
    return root.getChildren().isEmpty();
  }
}
