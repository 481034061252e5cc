/*
 * Loads the start-page image once at class initialization, resolving names under res/ relative to
 * the location of OrbitIcons.
 */
package com.velvevik.orbit.ui;

import com.velvevik.acl.ui.UIUtil;

import java.awt.Image;

public class OrbitImages {
  /** Disable instantiation of this class */
  private OrbitImages() {
    // nothing
  }

  public static final Image START_PAGE =
      getImage("bb_xcelium_parallel_simulatorSm.png");

  public static Image getImage(String name) {
    return UIUtil.getImage(OrbitIcons.class, "res/" + name);
  }
}
