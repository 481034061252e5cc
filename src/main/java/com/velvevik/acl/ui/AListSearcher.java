package com.velvevik.acl.ui;

import java.awt.Component;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/** 
 * Used with a JList and a pattern field to search items in the list.
 */
public class AListSearcher {
    
    /** Provides a format for converting a list item to a string */
    public interface ListItemToString {
        String toString(Object listItem);
    }
    
    public static final ListItemToString DefaultListItemToString
        = new ListItemToString() {
            public String toString(Object listItem) {
                // A null item becomes "", so only a pattern that matches the empty string can
                // match it.
                return listItem == null ? "" : listItem.toString();
            }
        };
    
    protected JList<?> mList;
    protected ListItemToString mListItemToString;
    /**
     * null means no search is active and nothing matches.
     */
    protected Pattern mPattern = null;
    
    /** Holds indices of list items that match the last entered pattern.
     */
    protected ArrayList<Integer> mFound = new ArrayList<>();
    
    /** Index of the active match in the mFound array */
    protected int mActiveMatchIdx = -1;
    
    public AListSearcher(JList<?> list) {
        this(list, DefaultListItemToString);
    }
    
    public AListSearcher(JList<?> list, ListItemToString toStr) {
        mList = list;
        mListItemToString = toStr;
        // Any change to the model reruns the whole search with the last pattern. This resets the
        // active match to -1 and fires reset(). Only the model held at construction time is
        // listened to.
        mList.getModel().addListDataListener(new ListDataListener() {
            @Override
            public void intervalRemoved(ListDataEvent e) {
                // items removed from list, update our match indices.
                searchFor(mPattern);
            }

            @Override
            public void intervalAdded(ListDataEvent e) {
                // items added to list, update our match indices.
                searchFor(mPattern);
            }

            @Override
            public void contentsChanged(ListDataEvent e) {
                // items changed in list, update our match indices.
                searchFor(mPattern);
            }        
        });
    }
    
    /** Get the current pattern.
     * @return null if no search has been performed
     */
    public Pattern getPattern() { return mPattern; }
    
    public int getMatchCount() { return mFound.size(); }
    
    public Action Previous = new AbstractAction() {
        @Override
        public void actionPerformed(ActionEvent e) {
            previous();
        }
    };
    
    public Action Next = new AbstractAction() {
        @Override
        public void actionPerformed(ActionEvent e) {
            next();
        }
    };
    
    /**
     * Called to search for a new pattern.
     * 
     * Use getMatchCount() to discover how many items match.
     * Use getListIndex(matchIndex) to get the list index of matchIndex'th
     *  item.
     * Call next() to advance to first match
     * 
     * @return the number of items that match pattern
     */
    public int searchFor(Pattern pattern) {
        mPattern = pattern;
        mFound = new ArrayList<>();
        mActiveMatchIdx = -1;
        ListModel<?> model = mList.getModel();
        if (mPattern != null) {
            for (int i = 0; i < model.getSize(); ++i) {
                Object o = model.getElementAt(i);
                String s = mListItemToString.toString(o);
                // matches() needs the whole string to match. Pattern "b" does not match "abc", but
                // ".*b.*" does.
                if (s != null && pattern.matcher(s).matches()) {
                    mFound.add(i);
                }
            }
        }
        // Listeners are told only after mFound is rebuilt, so counts they read are already
        // current.
        fireReset();
        return mFound.size();
    }
    
    /** Gets the list index of the specified match, or -1 if the number is out-of-range
     * @param matchIndex the number match
     */
    public int getListIndex(int matchIndex) {
        if (matchIndex >= 0 && matchIndex < mFound.size()) {
            return mFound.get(matchIndex);
        }
        return -1;
    }

    /** 
     * @return the active match index (zero based), or -1 if no match active
     */
    public int getActiveMatchIndex() {
        return mActiveMatchIdx;
    }
    
    /**
     * @return the active list index, or -1 if no match active
     */
    public int getActiveListIndex() {
        return mActiveMatchIdx < 0 ? -1 : mFound.get(mActiveMatchIdx);
    }

    public void next() {
        // Moving forward past the last match wraps to the first. With no matches the index stays
        // at -1.
        ++mActiveMatchIdx;
        if (mActiveMatchIdx >= mFound.size()) {
            // start over
            mActiveMatchIdx = mFound.size() > 0 ? 0 : -1;
        }
        activate(mActiveMatchIdx);
    }

    public void previous() {
        // Right after a search the index is -1, so previous() jumps to the last match.
        --mActiveMatchIdx;
        if (mActiveMatchIdx < 0) {
            // start over
            mActiveMatchIdx = mFound.size() > 0 ? mFound.size() - 1 : -1;
        }
        activate(mActiveMatchIdx);
    }

    /** Activate the match having the specified match index
     * @param matchIdx index of match to activate; -1 is okay
     */
    protected void activate(int matchIdx) {
        // An index of -1 or one out of range does nothing and fires nothing.
        if (matchIdx >= 0 && matchIdx < mFound.size()) {
            mList.clearSelection();
            int listIdx = mFound.get(matchIdx);
            mList.setSelectedIndex(listIdx);
            mList.ensureIndexIsVisible(listIdx);
            fireActivateMatch(listIdx);
        }
    }
    
    public static interface ActivateListener {
        /** The currently reported matching items need to be cleared */
        void reset();
        /** Activate the match at the specified list index */
        void activateMatch(int listIdx);
    }
    
    /**
     * Listeners are notified in the order they were added.
     */
    protected LinkedList<ActivateListener> mActivateListeners = new LinkedList<>();
    
    protected void fireReset() {
        for (ActivateListener l : mActivateListeners) l.reset();
    }
    
    protected void fireActivateMatch(int listIdx) {
        for (ActivateListener l : mActivateListeners) l.activateMatch(listIdx);
    }
    
    public void addUpdateListener(ActivateListener l) {
        mActivateListeners.add(l);
    }
    
    public void removeActivateListener(ActivateListener l) {
        mActivateListeners.remove(l);
    }
    
    /**
     * Provides the user-interface for searching a list for a regular expression
     * pattern.
     */
    public static class UI extends JPanel {
        protected RegexFilterField mFilterField;
        
        protected JButton mBtnPrev, mBtnNext;
        protected JLabel mLblStatus;
        protected AListSearcher mSearcher;
        
        public UI(String label, JList<?> list, ListItemToString itemToString) {
            GridBagManager l = GridBagManager.layout(this);
            if (label != null) {
                l.add(label);
            }
            mFilterField = (RegexFilterField) l.add(
                new RegexFilterField(new RegexFilterField.FilterListener() {
                    @Override
                    public void filter(Pattern pattern) {
                        // A null pattern clears the matches and does not advance, so no item is
                        // selected.
                        if (pattern == null) {
                            mSearcher.searchFor(null);
                            return;
                        }
                        // only restart search if pattern has changed.
                        Pattern curPattern = mSearcher.getPattern();
                        // Pattern does not override equals, so the pattern strings are compared. A
                        // repeated filter call with the same text keeps the matches and steps to
                        // the next one.
                        if (curPattern == null 
                            || !curPattern.pattern().equals(pattern.pattern())) 
                        {
                            mSearcher.searchFor(pattern);
                        }
                        // After a fresh search the active index is -1, so this selects the first
                        // match.
                        mSearcher.next();
                    }
                }),
                GridBagManager.FILLX
            );
            mFilterField.setDotStarIsNone(false);
            mBtnPrev = (JButton) l.add(new JButton(), GridBagManager.LEFT.noInsets());
            mBtnPrev.setMargin(new Insets(0, 0, 0, 0));
            mBtnNext = (JButton) l.add(new JButton(), GridBagManager.LEFT.noInsets());
            mBtnNext.setMargin(new Insets(0, 0, 0, 0));

            setButtonText("Previous", "Next");
            // The filter listener above reads mSearcher only when it is called, so mSearcher must
            // be assigned before any filtering happens.
            mSearcher = new AListSearcher(list, itemToString);
            mBtnPrev.setAction(mSearcher.Previous);
            mBtnNext.setAction(mSearcher.Next);

            mLblStatus = (JLabel) l.add(
                new JLabel(), 
                GridBagManager.LEFT.insets(0, 2, 0, 1)
            );
            mSearcher.addUpdateListener(new ActivateListener() {
                // The status text is built from the searcher's state, not from the argument, so
                // reset reuses it with -1.
                public void reset() { activateMatch(-1); }
                public void activateMatch(int idx) {
                    // No status is shown without a non-empty pattern. Otherwise it shows
                    // active/count, for example "0/5" right after a search and "2/5" on the second
                    // match.
                    if (mSearcher.getPattern() == null
                        || mSearcher.getPattern().pattern() == null
                        || mSearcher.getPattern().pattern().length() == 0
                    ) {
                        mLblStatus.setText(null);
                    } else {
                        String s = String.format(
                            "%d/%d", 
                            mSearcher.getActiveMatchIndex() + 1,
                            mSearcher.getMatchCount()
                        );
                        mLblStatus.setText(s);
                    }
                }
            });
        }
        
        /**
         * icons for next and prev buttons  (can be null)
         */
        public void setButtonIcons(Icon prev, Icon prevDisabled, Icon next, Icon nextDisabled) 
        {
            mBtnPrev.setIcon(prev);
            // A disabled icon is replaced only when one is given. A null normal icon removes the
            // icon.
            if (prevDisabled != null)
                mBtnPrev.setDisabledIcon(prevDisabled);
            mBtnNext.setIcon(next);
            if (nextDisabled != null)
                mBtnNext.setDisabledIcon(nextDisabled);
        }
        
        /**
         * Change the button text (can be null to remove text)
         */
        public void setButtonText(String prev, String next) {
            mBtnPrev.setText(prev);
            mBtnNext.setText(next);
        }
        
        @Override
        public void requestFocus() {
            // If the focus is already inside this search panel, leave it where
            // it is; otherwise move the focus to the filter field.
            Component curFocus = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
            if (curFocus != null) {
                UI nf = (UI) UIUtil.getAncestorOfType(curFocus, UI.class);
                if (nf != null && nf == this)
                    return;
            }
            mFilterField.requestFocus();
        }

    } // UI
 
} // AListSearcher
