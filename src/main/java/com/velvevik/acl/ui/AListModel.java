package com.velvevik.acl.ui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.AbstractListModel;

/** Simple list model that stores items in an internal ArrayList.
 * This class alleviates the need for client code to implement the
 * ListModel interface and manage an internal array list.
 */
public class AListModel<T> extends AbstractListModel<T> {
    public static <T> AListModel<T> create(Collection<T> c) {
        return new AListModel<T>(c);
    }

    // AbstractListModel implementation
    
    protected ArrayList<T> mData = new ArrayList<>();

    public AListModel() {}

    public AListModel(Collection<T> data) {
        setContents(data);
    }
    
    @Override
    public T getElementAt(int index) {
        return mData.get(index);
    }

    @Override
    public int getSize() {
        return mData.size();
    }

    // Methods specific to AListModel
    public void addItem(T item) {
        mData.add(item);
        // After the append, the new item's index is size - 1.
        fireIntervalAdded(this, mData.size() - 1, mData.size() - 1);
    }
    
    public void addItem(int index, T item) {
        mData.add(index, item);
        fireIntervalAdded(this, index, index);
    }
    
    public boolean contains(T item) {
        return mData.contains(item);
    }

    public int indexOf(T item) {
        return mData.indexOf(item);
    }
    
    public void clear() {
        int oldSize = mData.size();
        // An empty model fires nothing, since a removal range of 0 to -1 would not name any row.
        if (oldSize == 0) return;
        mData.clear();
        fireIntervalRemoved(this, 0, oldSize - 1);
    }

    /**
     * Sorts the model and fires a data-change event ("contents changed" from 0 to model length)
     */
    public void sort(Comparator<T> comparator) {
        Collections.sort(mData, comparator);
        // On an empty model the event range is 0 to -1.
        fireContentsChanged(this, 0, mData.size() - 1);
    }
    
    public List<T> getList() {
        // This is the backing list itself. Changes made through it fire no list events.
        return (List<T>) mData;
    }

    public void setContents(Collection<T> data) {
        mData.clear();
        mData.addAll(data);
        // The old contents are replaced by one contents-changed event over the new size, not by
        // removal and add events.
        fireContentsChanged(this, 0, mData.size() - 1);
    }
    
    public T removeItem(int index) {
        T item = mData.remove(index);
        fireIntervalRemoved(this, index, index);
        return item;
    }
    
    /** Set an item in the list and update the view. 
     * @param idx index at which to set item
     * @param item the new item
     * @return true if successfully set
     */
    public boolean setItemAt(int idx, T item) {
        // An index outside 0..size-1 leaves the list unchanged, fires no event and returns false.
        try {
            mData.set(idx, item);
            fireContentsChanged(this, idx, idx);
            return true;
        } catch (IndexOutOfBoundsException iob) {
            return false;
        }
    }
    
    /**
     * Returns the item at idx or null if the index is out of bounds.
     */
    public T getItemAt(int idx) {
        if (idx >= 0 && idx < mData.size()) {
            return getElementAt(idx);
        }
        return null;
    }
}
