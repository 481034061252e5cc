package com.velvevik.acl.ui;

import com.velvevik.acl.app.Settings;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JTextField;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * This class specializes an
 * {@link com.velvevik.acl.ui.AComboBox}
 * to make a text field with a history of previously entered items.
 *
 * <p>The history is saved to/restored from
 * the {@link com.velvevik.acl.app.Settings} class
 * in the "user" preferences namespace.
 *
 * <p>The history holds at most {@value #DEFAULT_MAX_HISTORY} items.
 */
public class AHistoryTextField extends AComboBox<Object>
    {
    /**
     * Possible values for the {@code hint} input for {@link UpdateListener}.
     */
    public enum UpdateHint {
        /**
         * Update hint for text updates triggered by timer expiration.
         * @see AHistoryTextField#setInvokeActionOnTextUpdate(boolean)
         */
        TIMER,
        /**
         * Update hint for text updates triggered by ActionListener calls.
         */
        ACTION
        };

    /**
     * Class listener interface used to notify caller of events.
     */
    public interface UpdateListener {
        /**
         * Called when the value of the control changes.
         * @param hint Indicates the event triggering the update.
         */
        void update(UpdateHint hint);
        }

    /** Default maximum number of values in history. */
    public static final int DEFAULT_MAX_HISTORY = 32;

    //==================================================================
    // member fields
    protected int columnWidth              = 0;
    protected int mColumns               = 0;
    protected boolean mAutoSave            = true;
    protected int mMaxHistory            = DEFAULT_MAX_HISTORY;
    protected String mHistorySection      = null;
    protected String mSettingBaseName      = null;
    
    protected javax.swing.Timer mUpdateTimer // single-shot, delays text updates
                                           = null;
    protected boolean mUpdatePending       = false;
    /**
     * Set while the model is rearranged. It suppresses model events, timer scheduling and
     * callAction, so saving history does not trigger another update.
     */
    protected boolean mUpdating            = false;

    protected AHistoryTextField.UpdateListener mUpdateListener = null;

    //------------------------------------------------------------------
    protected ActionListener mActionListener = null;
    protected boolean mInvokeActionOnTextUpdate = false;
    protected DefaultComboBoxModel<Object> mModel = 
      new DefaultComboBoxModel<Object>() {
        @Override
        protected void fireContentsChanged(Object source, int index0,
                                           int index1) {
            // Each of these three notifications is dropped while mUpdating is set.
            if(!mUpdating)
               { super.fireContentsChanged(source, index0, index1); }
            }
        @Override
        protected void fireIntervalAdded(Object source, int index0,
                                         int index1) {
            if(!mUpdating)
               { super.fireIntervalAdded(source, index0, index1); }
            }
        @Override
        protected void fireIntervalRemoved(Object source, int index0,
                                         int index1) {
            if(!mUpdating)
               { super.fireIntervalRemoved(source, index0, index1); }
            }
        @Override
        public void setSelectedItem(Object anObject) {
            super.setSelectedItem(anObject);
            // Fires even when the item equals the current selection, which the superclass skips;
            // still dropped while mUpdating is set.
            fireContentsChanged(this, -1, -1); 
            }
        };


    //==================================================================
    //==================================================================
    //==================================================================
    public AHistoryTextField(String settingsSection,
                               String settingsBaseName) {
        super();
        mHistorySection = settingsSection;
        mSettingBaseName = settingsBaseName;

        this.setModel(mModel);
        this.setEditable(true);
        this.setRenderer(new DefaultListCellRenderer());
        }


    /**
     * This constructor sets the history defaults to be used by this control.
     *
     * @param settingsSection The settings section from which
     *                                  the history is to be read/written.
     * @param settingsBaseName The base setting name to be used for the history.
     *                                   The index of each entry is appended
     *                                   to this base name, separated by a colon.
     * @param columns The width (in columns of font) of the field.
     * @throws IllegalArgumentException If input columns is less than zero.
     */
    public AHistoryTextField(String settingsSection,
                               String settingsBaseName, int columns) {
        this(settingsSection, settingsBaseName);
        
        // Zero is allowed and keeps the superclass preferred width.
        if(columns < 0) {
            throw(new IllegalArgumentException("Columns less than zero."));
            }
        mColumns = columns;
        }

    //==================================================================
    @Override
    public void addNotify() {
        super.addNotify();
        
        // History is read each time the field is added to a displayable hierarchy. Listeners
        // cleared by removeNotify are re-attached from the stored mUpdateListener.
        readHistory();
        checkListeners(mUpdateListener); // restores listener(s)
        // Paired with the removal in removeNotify, so the key listener is attached once per attach
        // cycle.
        this.getEditor().getEditorComponent().addKeyListener(mKeyListener);
        }

    @Override
    public void removeNotify() {
        // Undoes addNotify. mUpdateListener itself is kept, so a later addNotify restores the
        // listeners.
        this.getEditor().getEditorComponent().removeKeyListener(mKeyListener);
        checkListeners(null); // clears listener
        super.removeNotify();
        }

    //==================================================================
    // public method extensions
    /** @return The number of columns to show, or zero if the default
     * width is used. */
    public int getColumns() {
        return(mColumns);
        }

    /** Set the field to show the given number of columns,
     * or 0 (zero) to use the default width.
     * @param columns Number of columns, or zero for the default width.
     */
    public void setColumns(int columns) {
        int oldVal = mColumns;
        if(columns < 0) {
            throw(new IllegalArgumentException("columns less than zero."));
            }
        if(columns != oldVal) {
            mColumns = columns;
            this.invalidate();
            }
        }

    /** Sets whether or not the single entry should be automatically
     * saved to the history list when the value updated. If this
     * parameter is false, only the value of the control is updated
     * during active text entry.
     * @param b True to save entries automatically.
     */
    public void setAutoSave(boolean b) {
        mAutoSave = b;
        }
        
    /** @return True if entries are saved to the history automatically.
     */
    public boolean getAutoSave() {
        return(mAutoSave);
        }
        
    //==================================================================
    /** Computes the preferred width from the number of columns, if set. */
    @Override
    public Dimension getPreferredSize() {
        Dimension size = super.getPreferredSize();
        if(mColumns != 0) {
            Insets insets = this.getInsets();
            // Height stays the superclass value. Example: 20 columns with 'm' 8 pixels wide and
            // insets of 2 and 2 give width 164.
            size.width = (mColumns * getColumnWidth()
                          + insets.left + insets.right);
            }
        return(size);
        }

    /** Select a given entry.
     * @param text The entry to select.
     */
    public void setText(String text) {
        this.setSelectedItem(text);
        }
    
    /** Allows extracting the text representing the selected entry.
     * @return The text object
     * for the connected component.
     */
    public String getText() {
        return(this.getTextField().getText());
        }


    /** Set the listener to be called when the value changes.
     * @param r The listener, or null to remove it.
     */
    public void setUpdateListener(UpdateListener r) {
        mUpdateListener = r;
        // Null detaches the action and document listeners; non-null attaches them at most once.
        checkListeners(mUpdateListener);
        }
    
    /** If <b>true</b>, changes to the text trigger the registered
     * {@link UpdateListener} with {@link UpdateHint#TIMER}
     * once the text has stopped changing for a short time.
     *
     * <p>This is done via a single-shot timer.
     *
     * @param invokeActionOnTextUpdate The new value for this property.
     */
    public void setInvokeActionOnTextUpdate(boolean invokeActionOnTextUpdate) {
        mInvokeActionOnTextUpdate = invokeActionOnTextUpdate;
        }

    
    /**
     * This method provides internal access to the text
     * {@link javax.swing.JTextField}
     * used by this component.
     *
     * <p>The primary goal for extracting this object is to allow client
     * code to register a {@link javax.swing.event.DocumentListener} of their
     * own to monitor text changes to the field.
     *
     * @return The text editor JTextField associated with this instance,
     *         or {@code null} if the default Editor object does not
     *         utilize a JTextField.
     */
    public JTextField getTextField() {
        Component c = this.getEditor().getEditorComponent();
        // Returns null when a custom editor does not use a JTextField.
        if(c instanceof JTextField) { return((JTextField)c); }
        else { return(null); }
        }

    /**
     * This method handles the work needed to make the current entry 
     * (as returned by {@link #getText()})
     * the top history entry. If the current contents were already present
     * in the history list, this method causes them to be removed and
     * reinserted at the head of the list.
     */
    public void saveCurrentEntryToHistory() {
        String text = this.getText();
        // Empty or whitespace-only text is never saved.
        if(text != null) { text = text.trim(); }
        if((text != null) && (text.length() > 0)) {
            mUpdating = true;
            // An existing copy is removed first, so the entry appears only once, at index 0.
            int idx = mModel.getIndexOf(text);
            if(idx >= 0) { mModel.removeElementAt(idx); }
            mModel.insertElementAt(text, 0);
            mModel.setSelectedItem(text);
            mUpdating = false;
            // The in-memory model is not trimmed; only the first mMaxHistory entries are
            // persisted.
            saveHistory();
            }
        }

    //==================================================================
    protected void readHistory() {
        Settings settings = Settings.getSettings(mHistorySection);
        // Keys are "base:0", "base:1" and so on. Reading stops at the first missing index, so a
        // gap hides later entries, and at most mMaxHistory entries are loaded.
        for(int i=0; i<mMaxHistory; i++) {
            String k = String.format("%s:%d", mSettingBaseName, i);
            String v = (String)settings.getSettingOfClass(k, String.class);
            if(v == null) { break; }
            mModel.addElement(v);
            }
        // Leaves no entry selected after loading.
        this.setSelectedIndex(-1);
        }

    protected void saveHistory() {
        Settings settings = Settings.getSettings(mHistorySection);
        
        // look for and remove *all* old entries for this control.
        for(int i=0; i<Integer.MAX_VALUE; i++) {
            String k = String.format("%s:%d", mSettingBaseName, i);
            // Removal stops at the first missing index, matching how readHistory reads.
            if(settings.getSettingOfClass(k, String.class) == null) { break; }
            settings.removeSetting(k);
            }
        
        // save new entries from the model back to the settings
        int written = 0;
        for(int i=0; i<mModel.getSize(); i++) {
            if(written >= mMaxHistory) { break; }
            String s = "" + mModel.getElementAt(i);
            String k = String.format("%s:%d", mSettingBaseName, i);
            settings.putSetting(k, s);
            written++;
            }
        
        // save and done.
        settings.save(Settings.Type.User);
        }


    //==================================================================
    
    
    //==================================================================
    protected int getColumnWidth() {
        // Measured once from the width of 'm' and cached while nonzero, so a later font change
        // does not alter it.
        if(columnWidth == 0) {
            FontMetrics metrics = this.getFontMetrics(this.getFont());
            columnWidth = metrics.charWidth('m');
            }
        return(columnWidth);
        }


    //==================================================================
    protected void checkListeners(AHistoryTextField.UpdateListener l) {
        // The action and document listeners are added and removed together, keyed on
        // mActionListener, so repeated calls never register them twice.
        if((l != null) && (mActionListener == null)) { // restore if needed
            mActionListener = new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    callAction(UpdateHint.ACTION);
                    }
                };
            this.addActionListener(mActionListener);
            this.getTextField().getDocument().addDocumentListener(mTextChanged);
            }
        else if((l == null) && (mActionListener != null)) { // clear if needed
            this.removeActionListener(mActionListener);
            this.getTextField().getDocument().removeDocumentListener(mTextChanged);
            mActionListener = null;
            }
        }

    //==================================================================
    //==================================================================
    protected DocumentListener mTextChanged = 
    new DocumentListener() {
        @Override
        public void insertUpdate(DocumentEvent e) {
            scheduleUpdate();
            }
        @Override
        public void removeUpdate(DocumentEvent e) {
            scheduleUpdate();
            }
        @Override
        public void changedUpdate(DocumentEvent e) {
            scheduleUpdate();
            }
        };

    protected KeyListener mKeyListener = 
    new KeyAdapter() {
        @Override
        public void keyTyped(KeyEvent e) {
            super.keyTyped(e);
            char key = e.getKeyChar();
            // Enter typed in the editor triggers an update directly. If the combo box also fires
            // its action, the pending flag in callAction folds both into one run.
            if(key == KeyEvent.VK_ENTER) {
                callAction(UpdateHint.ACTION);
                }
            }
        };


    //==================================================================
    //==================================================================
    //==================================================================
    protected ActionListener mTimedUpdateTask = 
    new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
            callAction(UpdateHint.TIMER);
            }
        };

    protected void scheduleUpdate() {
        if(mInvokeActionOnTextUpdate && !mUpdating) {
            if(mUpdateTimer == null) {
                // Single-shot 1000 ms timer, restarted on every edit, so the TIMER update fires
                // one second after the last change. It is scheduled only when text-update
                // invocation is enabled and no history save is in progress.
                mUpdateTimer = new javax.swing.Timer(1000, mTimedUpdateTask);
                mUpdateTimer.setRepeats(false);
                }

            if(mUpdateTimer.isRunning()) { mUpdateTimer.restart(); }
            else { mUpdateTimer.start(); }
            }
        }

    protected void callAction(final UpdateHint hint) {
        // An explicit action cancels a pending timed update, so the same edit is not reported
        // twice.
        if((mUpdateTimer != null) && mUpdateTimer.isRunning()) { mUpdateTimer.stop(); }

        // mUpdatePending collapses all calls made before the queued run executes into one. The
        // hint of the first call wins.
        if(!mUpdatePending && !mUpdating) {
            mUpdatePending = true;
            EventQueue.invokeLater(new Runnable() {
               @Override public void run() {
                   // Cleared first so that calls made from the listener can queue a new update.
                   mUpdatePending = false;
                   // The entry is saved before the listener runs, so the listener sees the updated
                   // history.
                   if(mAutoSave) { saveCurrentEntryToHistory(); }
                   if(mUpdateListener != null) { mUpdateListener.update(hint); }
                   }
               });
            }
        }

    }
