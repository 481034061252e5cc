/*
 * Shows a wait cursor while a single event takes longer than a delay to dispatch. dispatchEvent
 * pushes the event source onto the cursor manager and starts the timer. timerFired installs the
 * wait cursor. The finally block stops the timer and pops the source, which restores the cursors.
 */
package com.velvevik.acl.ui.waitcursor;

import com.velvevik.acl.DelayTimer;
import com.velvevik.acl.ui.OrbitUIEventQueue;

import java.awt.AWTEvent;

public class WaitCursorEventQueue extends OrbitUIEventQueue implements DelayTimer.Callback {

  protected final CursorManager mCursorManager;
  protected final DelayTimer mWaitTimer;

  public WaitCursorEventQueue(int delay) {
    mWaitTimer =  new DelayTimer(this, delay, "WaitCursorTimer");
    mCursorManager = new CursorManager(mWaitTimer);
  }

  public void close() {
    mWaitTimer.quit();
    pop();
  }

  @Override
  protected void dispatchEvent(AWTEvent event) {
    mCursorManager.push(event.getSource());
    mWaitTimer.startTimer();

    try {
      super.dispatchEvent(event);
    } finally {
      mWaitTimer.stopTimer();
      mCursorManager.pop();
    }
  }

  @Override
  public AWTEvent getNextEvent() throws InterruptedException {
    // Stopping the timer here keeps idle waiting for the next event from counting as busy time.
    mWaitTimer.stopTimer();
    return super.getNextEvent();
  }

  @Override
  public void timerFired() {
    mCursorManager.setCursor();
  }
}
