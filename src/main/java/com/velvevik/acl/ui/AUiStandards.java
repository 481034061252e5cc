package com.velvevik.acl.ui;

import java.awt.Dimension;

/**
 *
 * Defines standards for various UI elements.
 *
 */
public class AUiStandards {

  /**
   * Returns the columns to use in a {@link JTextField} when displaying ids/names.
   */
  public static int getColumnsId() {
    // Column counts are in characters, as text components take them, not pixels.
    return 25;
  }

  /**
   * Returns the columns to use in a {@link JTextField} when displaying or editing integer numbers.
   */
  public static int getColumnsInt() {
    return 8;
  }

  /**
   * Returns the columns to use in a {@link JTextField} when displaying or editing (non-integer)
   * numbers.
   */
  public static int getColumnsFloat() {
    return 12;
  }

  /**
   * Returns the columns to use in a {@link JTextArea} when displaying descriptions.
   */
  public static int getColumnsDesc() {
    return 80;
  }

  /**
   * Returns the size of small icons.
   */
  public static Dimension getSmallIconSize() {
    // A new Dimension is built on every call, so a caller may change it without affecting others.
    return new Dimension(16, 16);
  }

}
