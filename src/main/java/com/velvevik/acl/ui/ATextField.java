package com.velvevik.acl.ui;

import com.velvevik.acl.APair;

import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JTextField;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

/**
 * This class is a text field with the following extras:
 *  - 'setActionHandler(...)'
 *      Sets a handler that is run when the field fires an action. The listeners used for this are
 *          removed while the field is not displayed (as per the respective Notify calls).
 *  - 'setInvokeActionOnTextUpdate(boolean)'
 *      When enabled, the handler is also run 1 second after the user stops changing the text.
 *          By default, this parameter is 'false', and only an action event runs the handler.
 *  - 'setStatus(...)'
 *      Sets a status icon, displayed on the right side of the field, and a message that is appended
 *          to the tool tip.
 */
public class ATextField extends JTextField {

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Fields
    ///////////////////////////////////////////////////////////////////////////////////////////////

    public static final Icon IconError = UIUtil.getIcon(ATextField.class, "res/iconTextFieldError.png");

    /**
     * Listener created for the action handler while the field is displayed and a handler is set.
     */
    protected ActionListener mActionListener = null;

    /**
     * Runs when the field fires an action, or after a text update if 'setInvokeActionOnTextUpdate' is enabled.
     */
    protected Runnable mActionHandler = null;

    /** If true, the action is called once the user stops typing */
    protected boolean mInvokeActionOnTextUpdate = false;

    /** Delays the action after text updates */
    protected Timer mUpdateTimer;

    /** Set to true if an update action is already scheduled. */
    protected boolean mUpdatePending = false;

    /** The icon to display in the status pane */
    protected Icon mStatusIcon = null;

    /** The message accompanying the status */
    protected String mStatusMsg = null;

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Constructors
    ///////////////////////////////////////////////////////////////////////////////////////////////

    public ATextField() { super(); }
    public ATextField( Document doc, String text, int columns) { super( doc, text, columns); }
    public ATextField( int columns)                            { super( columns)           ; }
    public ATextField( String text, int columns)               { super( text, columns)     ; }
    public ATextField( String text)                            { super( text)              ; }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Action Handling
    ///////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Sets the action that is called when the field fires an action. <br>
     * The listeners needed for this are removed in 'removeNotify()' and added again in 'addNotify()'. <br>
     * @param r The action; a previously set action is replaced.
     */
    public void setActionHandler(Runnable r) {
        // A new non-null handler reuses the installed listener, because callAction reads
        // mActionHandler when it runs. Null removes both listeners.
        mActionHandler = r;
        checkListeners(mActionHandler);
    }

    /**
     * When set to true, the action handler is also called when the user changes the text
     * and stops typing for 1s; otherwise (when 'false') the handler runs only on an action event.
     * @param invokeActionOnTextUpdate
     */
    public void setInvokeActionOnTextUpdate(boolean invokeActionOnTextUpdate) {
        // Works only while a handler is set, since the document listener is installed only then. A
        // timer already running still fires.
        mInvokeActionOnTextUpdate = invokeActionOnTextUpdate;
    }

    //////////////////////////////////////////////////////////
    // Status and Drawing
    //////////////////////////////////////////////////////////

    /** Sets the status icon and message; the message is appended to the tool tip. */
    public void setStatus( Icon icon, String msg) {
        // Disconnect from tool tip, if necessary
        if ( mStatusMsg != null ) {
            // Removes the previous status message from the tool tip. The last occurrence and
            // everything after it are cut, then one separating newline is dropped. E.g. "Name\nBad
            // value" with message "Bad value" becomes "Name".
            String tip = getToolTipText();
            if ( tip == null ) tip = "";
            int startIdx = tip.lastIndexOf(mStatusMsg);
            // If the message is no longer in the tip, the tip is left untouched.
            if ( startIdx >= 0 ) {
                if ( startIdx == 0 ) tip = "";
                else tip = tip.substring(0, startIdx);
                if ( tip.endsWith("\n")) tip = tip.substring(0,tip.length() - 1);
                setToolTipText(tip);
            }
        }
        // Change the attribs
        mStatusIcon = icon;
        mStatusMsg = msg;
        // Connect to tool tip, if necessary
        if ( mStatusMsg != null ) {
            String tip = getToolTipText();
            if ( tip == null) tip = "";
            // A newline separates the message only when other tip text exists.
            if ( tip.length() > 0 ) tip = tip + "\n";
            tip = tip + mStatusMsg;
            setToolTipText(tip);
        }
        // Repaint
        repaint();
    }

    /** Removes the status icon and message. */
    public void clearStatus() {
        setStatus(null, null);
    }

    /** Returns the APair of the current status icon and message. An item is null if it has not been set. */
    public APair<Icon,String> getStatus() {
        return APair.create(mStatusIcon, mStatusMsg);
    }

    //////////////////////////////////////////////////////////
    // Listener Linking to Tree
    //////////////////////////////////////////////////////////

    /** Removes the listeners and calls the super 'removeNotify()' */
    @Override
    public void removeNotify() {
        // Listeners are removed before super, so a detached field holds no listener. addNotify
        // re-adds them from mActionHandler.
        checkListeners(null);
        super.removeNotify();
    }

    /** Calls the super 'addNotify()' and adds the listeners again */
    @Override
    public void addNotify() {
        super.addNotify();
        checkListeners(mActionHandler);
    }

    ///////////////////////////////////////////////////////////////
    // ActionListener Handling
    ///////////////////////////////////////////////////////////////

    /**
     * Adds mActionListener and mTextChanged if a handler is given, removes them otherwise.
     */
    protected void checkListeners(Runnable actionHandler) {
        // mActionListener doubles as the installed flag. Both listeners are added and removed
        // together, so repeated calls never add duplicates.
        if ( actionHandler != null && mActionListener == null ) {
            mActionListener = new ActionListener() {
                @Override public void actionPerformed(ActionEvent e) {
                    callAction();
                }
            };
            addActionListener(mActionListener);
            getDocument().addDocumentListener(mTextChanged);
        } else if ( actionHandler == null && mActionListener != null ) {
            removeActionListener(mActionListener);
            getDocument().removeDocumentListener(mTextChanged);
            mActionListener = null;
        }
    }

    ///////////////////////////////////////////////////////////////
    // TextChanged Listening
    ///////////////////////////////////////////////////////////////

    /** Schedules an update whenever the text in the field changes. */
    protected DocumentListener mTextChanged = new DocumentListener() {
        @Override public void insertUpdate( DocumentEvent e) { scheduleUpdate(); }
        @Override public void removeUpdate( DocumentEvent e) { scheduleUpdate(); }
        @Override public void changedUpdate( DocumentEvent e) { scheduleUpdate(); }
    };


    ///////////////////////////////////////////////////////////////
    // Update Scheduling
    ///////////////////////////////////////////////////////////////

    /** Starts or restarts the 1 second update timer, if updates on text change are enabled. */
    protected void scheduleUpdate() {
        // The flag is read on every change, not when the listeners are installed.
        if ( !mInvokeActionOnTextUpdate ) return;
        if ( mUpdateTimer == null ) {
            // One-shot 1000 ms timer, created on the first change.
            mUpdateTimer = new Timer(1000,mUpdateTask);
            mUpdateTimer.setRepeats(false);
        }
        // Restarting on each change delays the action until 1 s after the last edit.
        if ( mUpdateTimer.isRunning() ) mUpdateTimer.restart();
        else mUpdateTimer.start();
    }

    /** Calls the action when the update timer fires */
    protected ActionListener mUpdateTask = new ActionListener() {
        @Override public void actionPerformed(ActionEvent e) {
            callAction();
        }
    };

    ///////////////////////////////////////////////////////////////
    // Manual Updating
    ///////////////////////////////////////////////////////////////

    /**
     * Stops the update timer (if it's running) and runs the action handler later on the event queue.
     */
    protected void callAction() {
        // Stop update timer
        if ( mUpdateTimer != null && mUpdateTimer.isRunning() ) mUpdateTimer.stop();
        // Make sure only one is pending at a time
        if ( mUpdatePending ) return;
        // Calls made before the queued runnable runs are dropped. The flag is cleared before the
        // handler runs, so the handler may schedule another call.
        mUpdatePending = true;
        // Run
        EventQueue.invokeLater( new Runnable() {
            @Override public void run() {
                mUpdatePending = false;
                mActionHandler.run();
            }
        });
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // UI
    ///////////////////////////////////////////////////////////////////////////////////////////////

    /** Paints the status icon at the right side of the field */
    @Override
    protected void paintComponent( Graphics g) {
        super.paintComponent(g);
        if ( mStatusIcon != null ) {
            // A 2 px gap is added to the right inset. E.g. width 200, right inset 3, icon width 16
            // gives x = 200 - 16 - 5 = 179.
            Insets insets = getBorder().getBorderInsets(this);
            insets.right += 2;
            int x = getWidth() - mStatusIcon.getIconWidth() - insets.right;
            // Vertically centred; integer halves can shift the icon up by one pixel.
            int y = getHeight()/2 - mStatusIcon.getIconHeight()/2;
            mStatusIcon.paintIcon(this, g, x, y);
        }
    }

}
