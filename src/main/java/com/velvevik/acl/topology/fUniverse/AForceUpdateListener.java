/*
 * Single callback, which the overlay implements by repainting at once.
 */
package com.velvevik.acl.topology.fUniverse;

public interface AForceUpdateListener
{
  public abstract void update();
}
