/*
 * Shows a list whose cells each carry a check box, with checked state kept as a set of row
 * positions apart from the model and the selection. The renderer asks the list through isChecked
 * on each paint. Clicks on the box and the space key change state through toggleChecked, which
 * updates the set, tells check listeners and repaints the row. getIndexedItems walks the live
 * model with positions, and getCheckedItems maps that walk through the set, so checks stay with an
 * index, not an item, when the model changes.
 */
package com.velvevik.acl.ui;

import com.velvevik.acl.APair;
import com.velvevik.acl.IterableIterator;
import com.velvevik.acl.ProcessingIterator;

import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.NoSuchElementException;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;

/**
 * JList, with each cell prefixed by a check box.
 */
public class ACheckBoxList<T> extends JList<T>
{
	public ACheckBoxList()
	{
		addMouseListener(new MouseHandler());
		addKeyListener(new KeyHandler());
		// The renderer keeps no check state of its own; each paint asks this list which rows are
		// checked.
		setCellRenderer(new CheckBoxListCellRenderer<T>() {
			@Override
			public Boolean isChecked(int idx)
			{
				return ACheckBoxList.this.isChecked(idx);
			}
		});
	}

	public ACheckBoxList(ListModel<T> dataModel)
	{
		super(dataModel);
		addMouseListener(new MouseHandler());
		addKeyListener(new KeyHandler());
		setCellRenderer(new CheckBoxListCellRenderer<T>() {
			@Override
			public Boolean isChecked(int idx)
			{
				return ACheckBoxList.this.isChecked(idx);
			}
		});
	}

	/**
	 * Positions of checked rows; an index stays here even if the model later shrinks below it,
	 * until clearChecked or setChecked removes it.
	 */
	protected HashSet<Integer> mCheckedIndexes = new HashSet<Integer>();

	public void clearChecked()
	{
		mCheckedIndexes.clear();
	}

	public boolean isChecked(int idx)
	{
		return mCheckedIndexes.contains(idx);
	}

	public void checkAll(boolean checked)
	{
		// The model size is read on each pass; every row is repainted, but listeners hear only
		// about rows whose state actually changed.
		for (int i = 0; i < getModel().getSize(); i++)
		{
			setChecked(i, checked);
			UIUtil.repaintListItem(this, i, false);
		}
	}

	public void setChecked(int idx, boolean checked)
	{
		if (checked)
		{
			// HashSet.add and remove return true only when membership changes, so setting an
			// already-checked row fires nothing; this method does not repaint.
			if (mCheckedIndexes.add(idx))
				fireCheckChanged(idx);
		} else
		{
			if (mCheckedIndexes.remove(idx))
				fireCheckChanged(idx);
		}
	}

	public void toggleChecked(int idx)
	{
		setChecked(idx, !isChecked(idx));
		UIUtil.repaintListItem(this, idx, false);
	}

	public IterableIterator<T> getCheckedItems()
	{
		// Checked rows map to their item and unchecked rows to null; e.g. with items a, b, c and
		// index 1 checked, process yields null, b, null.
		return new ProcessingIterator<APair<Integer, T>, T>(getIndexedItems()) {
			@Override
			protected T process(APair<Integer, T> idxItem)
			{
				return isChecked(idxItem.first) ? idxItem.second : null;
			}
		};
	}

	public IterableIterator<APair<Integer, T>> getIndexedItems()
	{
		return new IterableIterator<APair<Integer, T>>() {
			int nextIdx = 0;

			@Override
			public boolean hasNext()
			{
				// Compares against the current model size on every call, so the walk follows the
				// model as it is during iteration.
				return this.nextIdx < getModel().getSize();
			}

			@Override
			public void remove()
			{
				throw new UnsupportedOperationException();
			}

			@Override
			public Iterator<APair<Integer, T>> iterator()
			{
				// Returns itself, so the result serves one for-each loop and cannot be restarted.
				return this;
			}

			@Override
			public APair<Integer, T> next()
			{
				if (!hasNext())
					throw new NoSuchElementException();
				return APair.create(this.nextIdx, getModel().getElementAt(this.nextIdx++));
			}
		};
	}

	protected LinkedList<CheckListener<T>> mListeners = new LinkedList<CheckListener<T>>();

	public boolean addCheckListener(CheckListener<T> listener)
	{
		// Duplicates are rejected by equals, returning false, so a listener is told once per
		// change.
		if (mListeners.contains(listener))
			return false;
		return mListeners.add(listener);
	}

	public boolean removeCheckListener(CheckListener<T> listener)
	{
		return mListeners.remove(listener);
	}

	protected void fireCheckChanged(int idx)
	{
		for (CheckListener<T> l : mListeners)
			l.checkChanged(idx);
	}

	protected class MouseHandler extends MouseAdapter
	{

		/* (non-Javadoc)
		 * @see java.awt.event.MouseAdapter#mouseClicked(java.awt.event.MouseEvent)
		 */
		@Override
		public void mouseClicked(MouseEvent e)
		{
			// Only the first click of a series counts; the second click of a double click has
			// count 2 and is ignored.
			if (e.getClickCount() != 1)
				return;
			Point pt = e.getPoint();
			int index = locationToIndex(pt);
			if (index < 0)
				return;
			T value = getModel().getElementAt(index);
			if (value == null)
				return;
			ListCellRenderer<? super T> renderer = getCellRenderer();
			if (renderer instanceof CheckBoxListCellRenderer<?>)
			{
				@SuppressWarnings("unchecked")
				CheckBoxListCellRenderer<T> cbcr = (CheckBoxListCellRenderer<T>) renderer;

				// The shared renderer is set up for this cell and sized to it, and the point is
				// shifted from list to cell coordinates, so getComponentAt can hit-test the click;
				// only a hit on the box toggles, and clicks on the label are left to normal
				// selection.
				Rectangle cellBounds = getCellBounds(index, index);
				cbcr.getListCellRendererComponent(ACheckBoxList.this, value, index, false, false);
				cbcr.setBounds(0, 0, cellBounds.width, cellBounds.height);
				Point rendererPoint = new Point(pt);
				rendererPoint.translate(-cellBounds.x, -cellBounds.y);
				if (cbcr.getComponentAt(rendererPoint) != cbcr.mCBSel)
					return;
				toggleChecked(index);
			}
		}

	}

	public static abstract class CheckBoxListCellRenderer<T> extends JPanel
		implements ListCellRenderer<T>
	{
		protected JCheckBox mCBSel = new JCheckBox();
		protected JLabel mLabel = new JLabel();

		public CheckBoxListCellRenderer()
		{
			super();
			// Left-aligned flow with no gaps puts the box directly before the label.
			setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
			add(mCBSel);

			mCBSel.setOpaque(false);
			mCBSel.setBackground(new Color(0, 0, 0, 0));
			add(mLabel);
		}

		public abstract Boolean isChecked(int idx);

		/* (non-Javadoc)
		 * @see javax.swing.ListCellRenderer#getListCellRendererComponent(javax.swing.JList, java.lang.Object, int, boolean, boolean)
		 */
		@Override
		public Component getListCellRendererComponent(JList<? extends T> list,
			T value, int index, boolean isSelected, boolean cellHasFocus)
		{
			// One panel is reused for every row, so each property, opacity included, is reset here
			// from the list and index before it is returned.
			mCBSel.setSelected(isChecked(index));
			if (isSelected)
			{
				setBackground(list.getSelectionBackground());
				setForeground(list.getSelectionForeground());
			} else
			{
				setBackground(list.getBackground());
				setForeground(list.getForeground());
			}
			mLabel.setText((value == null) ? "" : value.toString());
			setEnabled(list.isEnabled());
			setFont(list.getFont());
			setOpaque(true);
			return this;
		}

	}

	public interface CheckListener<T>
	{
		public void checkChanged(int idx);
	}

	protected class KeyHandler extends KeyAdapter
	{
		/* (non-Javadoc)
		 * @see java.awt.event.KeyAdapter#keyTyped(java.awt.event.KeyEvent)
		 */
		@Override
		public void keyTyped(KeyEvent e)
		{
			super.keyTyped(e);
			// Space toggles each selected row on its own, so a mixed selection is flipped row by
			// row, not made uniform.
			if (!e.isConsumed())
			{
				switch (e.getKeyChar())
				{
				case ' ':
					for (int i : getSelectedIndices())
						toggleChecked(i);
					break;
				default:
					break;
				}
			}
		}

	}
}
