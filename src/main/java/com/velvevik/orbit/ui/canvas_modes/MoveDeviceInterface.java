package com.velvevik.orbit.ui.canvas_modes;

import com.velvevik.orbit.DevicePath;

/**
 * MoveDeviceInterface.
 *
 */
public interface MoveDeviceInterface {

  /**
   * Move mode start.
   */
  public void moveModeStart();

  /**
   * Move mode finished.
   *
   */
  public void moveFinished(DevicePath path);

}
