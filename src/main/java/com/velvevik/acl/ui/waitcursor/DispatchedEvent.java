package com.velvevik.acl.ui.waitcursor;

import java.awt.Cursor;
import java.awt.Frame;
import java.awt.Window;
import java.util.HashMap;

/**
 * The set of windows for which a cursor has been set for the dispatch of a
 * single event.
 */
class DispatchedEvent {

  /**
   * The set of windows for an event that have had their cursor temporarily
   * set to the wait cursor.  Saved so that the cursor can be restored when
   * dispatch of the event completes.
   */
  protected HashMap<Window, Cursor> mInstalledWaitCursors = new HashMap<Window, Cursor>();

  /** Create a new set of windows for the given event source. */
  public DispatchedEvent(Object source) {
  }

  /** Install the wait cursor on all frames and their owned windows. */
  public synchronized void setCursor() {
    Cursor cursor = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
    Frame[] frames = Frame.getFrames();

    for (Frame frame : frames) {
      // The previous cursor is saved before it is overwritten. Null means the window had no cursor
      // of its own, and restoring null makes it inherit again.
      mInstalledWaitCursors.put(frame, getSetCursor(frame));
      frame.setCursor(cursor);

      Window[] ownedWindows = frame.getOwnedWindows();
      // Only windows owned directly by a frame are covered, and only one level of ownership is
      // walked.
      for (Window window : ownedWindows) {
        mInstalledWaitCursors.put(window, getSetCursor(window));
        window.setCursor(cursor);
      }
    }
  }

  /** Restore the previously-saved cursor on all windows. */
  public synchronized boolean resetCursor() {
    // Returns false when nothing was installed, for example when the timer never fired for this
    // event.
    if (mInstalledWaitCursors.size() == 0) {
      return false;
    }

    for (Window w : mInstalledWaitCursors.keySet()) {
      w.setCursor(mInstalledWaitCursors.get(w));
    }
    mInstalledWaitCursors.clear();
    return true;
  }

  protected Cursor getSetCursor(Window w) {
    // isCursorSet() tells an explicit cursor apart from an inherited one, which getCursor() alone
    // would also return.
    return (w.isCursorSet() ? w.getCursor() : null);
  }
}
