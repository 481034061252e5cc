package com.velvevik.acl.optimizer;

/**
 * Works on one candidate change at a time: permute, then cost, then accept or goback.
 */
public interface IterativeOptimizerPersonality {
  public void initialize();
  // return true if there's more to come (e.g. optimize all possibilities)
  public boolean permute();
  public double cost();
  // at this point you may keep permute's modification, reset them and try again, or keep them and finish
  public void accept();
  /**
   * Undoes the change made by the last permute.
   */
  public void goback();
  public void finish();
}
