package com.velvevik.acl.ui.waitcursor;

import com.velvevik.acl.DelayTimer;

import java.util.Stack;

/**
 * Saves the current cursor on the stack and installs the wait cursor and
 * restores the previously-saved cursor on a per-event-source basis.
 */
class CursorManager {

  protected final DelayTimer mTimer;
  protected final Stack<DispatchedEvent> mEventStack = new Stack<DispatchedEvent>();
  protected boolean mCleanupRequired;

  public CursorManager(DelayTimer waitTimer) {
    mTimer =  waitTimer;
  }

  /** Restore the cursor of the source on dispatch of the top event. */
  protected void cleanUp() {
    // peek() throws EmptyStackException on an empty stack, so every pop() must follow a matching
    // push().
    mEventStack.peek().resetCursor();
  }

  /** Push a new event source onto the stack. */
  public void push(Object source) {
    // A nested dispatch first cancels the pending timer and restores the cursors installed for the
    // outer event, so installed wait cursors belong only to the top event.
    if (mCleanupRequired) {
      mTimer.stopTimer();
      cleanUp();
    }

    mEventStack.push(new DispatchedEvent(source));
    mCleanupRequired = true;
  }

  /** Pop the top event source from the stack. */
  public void pop() {
    cleanUp();
    mEventStack.pop();

    // An outer event is still running after a nested one ends, so the timer is restarted to let it
    // get the wait cursor again.
    if (!mEventStack.isEmpty()) {
      mTimer.startTimer();
    } else {
      mCleanupRequired = false;
    }
  }

  /** Set the cursor of the source on dispatch of the top event. */
  public void setCursor() {
    if(mEventStack.size() == 0)
      return;
    mEventStack.peek().setCursor();
  }
}
