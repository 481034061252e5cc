/*
 * Extends a JList with optional checkboxes drawn beside AListItem values, holding each checked
 * state in the item itself. A cell renderer built for the current checkbox setting draws every
 * row; a space key press toggles every selected AListItem, and a single click toggles an item only
 * when it lands on that row's checkbox. Each toggle notifies the registered CheckListeners with
 * the changed item, then repaints that row. Values that are not AListItems render through toString
 * and are never toggled.
 */
package com.velvevik.acl.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;

/**
 * JList extension with the following added:
 *  - checkbox support
 *  - space in list toggles checkboxes
 */
@SuppressWarnings("serial")
public class AList<T> extends JList<T>
{
	protected boolean mCheckBoxes = false;

	/**
	 * Receives the item whose checked state was just flipped; the new state is read through
	 * getIsSelected.
	 */
	public interface CheckListener
	{
		public void checkChanged(AListItem item);
	}
	protected ArrayList<CheckListener> mListeners = new ArrayList<CheckListener>();

	public static class AListItem
	{
		protected Icon mIcon;
		protected String mText;
		protected String mToolTip;
		protected Object mKey;
		/**
		 * Checked state shown by the checkbox, separate from the JList selection.
		 */
		protected boolean mIsSelected = false;

		public AListItem(String text) { this(text, null, null); }
		public AListItem(String text, Icon icon, Object key)
		{
			mText = text;
			mIcon = icon;
			mKey = key;
		}

		public String getText() { return mText; }
		public Icon getIcon() { return mIcon; }

		public void setKey(Object key) { mKey = key; }
		public Object getKey() { return mKey; }

		public boolean getIsSelected() { return mIsSelected; }
		public void setIsSelected(boolean isSelected) { mIsSelected = isSelected; }

		public void setToolTip(String tt) { mToolTip = tt; }
		public String getToolTip() { return mToolTip; }
	}

	public AList()
	{
		super();
		addMouseListener(mListMouseListener);
		addKeyListener(mListKeyListener);

		@SuppressWarnings("unchecked")
		final ListCellRenderer<? super T> r = new SelectFileCellRenderer(this);
		setCellRenderer(r);
	}
	public AList(ListModel<T> model)
	{
		super(model);
		addMouseListener(mListMouseListener);
		addKeyListener(mListKeyListener);

		@SuppressWarnings("unchecked")
		final ListCellRenderer<? super T> r = new SelectFileCellRenderer(this);
		setCellRenderer(r);
	}
	public AList(T[] listData)
	{
		super(listData);
		addMouseListener(mListMouseListener);
		addKeyListener(mListKeyListener);

		@SuppressWarnings("unchecked")
		final ListCellRenderer<? super T> r = new SelectFileCellRenderer(this);
		setCellRenderer(r);
	}
	public AList(Vector<T> listData)
	{
		super(listData);
		addMouseListener(mListMouseListener);
		addKeyListener(mListKeyListener);

		@SuppressWarnings("unchecked")
		final ListCellRenderer<? super T> r = new SelectFileCellRenderer(this);
		setCellRenderer(r);
	}

	public boolean addCheckListener(CheckListener listener)
	{
		// Duplicate registrations are refused and return false, so a listener is called once per
		// change.
		if(mListeners.contains(listener))
			return false;
		return mListeners.add(listener);
	}
	public boolean removeCheckListener(CheckListener listener)
	{
		return mListeners.remove(listener);
	}


	protected void fireCheckChanged(AListItem item)
	{
		for(CheckListener l : mListeners)
			l.checkChanged(item);
	}

	protected KeyListener mListKeyListener = new KeyAdapter()
	{
		@Override
		public void keyTyped(KeyEvent e)
		{
			super.keyTyped(e);
			// Key events that an earlier listener already consumed are left alone.
			if(e.isConsumed())
				return;
			if(e.getKeyChar() != ' ' ||
				!mCheckBoxes)
			{
				return;
			}

			// All selected rows toggle independently: with rows 1 and 3 selected, row 1 checked
			// and row 3 not, one space press leaves row 1 unchecked and row 3 checked, firing two
			// events.
			for(int i : getSelectedIndices())
			{
				final Object value = getModel().getElementAt(i);
				if(value instanceof AListItem)
				{
					final AListItem v = (AListItem)value;
					v.setIsSelected(!v.getIsSelected());

					fireCheckChanged(v);

					UIUtil.repaintListItem(AList.this, i);
				}
			}
		}
	};
	protected MouseListener mListMouseListener = new MouseAdapter()
	{
		@Override
		public void mouseClicked(MouseEvent e)
		{
			// The renderer has a checkbox only when mCheckBoxes is set, so this guard also ensures
			// there is a checkbox for the hit test below.
			if(e.getClickCount() != 1 || !mCheckBoxes)
				return;

			final Point pt = e.getPoint();
			final int index = locationToIndex(pt);
			// locationToIndex gives -1 only for an empty list; otherwise it returns the nearest
			// row, which the hit test below then checks.
			if(index < 0)
				return;
			final T value = getModel().getElementAt(index);
			if(!(value instanceof AListItem))
				return;

			final AListItem v = (AListItem)value;
			final SelectFileCellRenderer<? super T> renderer
				= (SelectFileCellRenderer<? super T>)getCellRenderer();

			final Rectangle cellBounds = getCellBounds(index, index);
			// Configures the renderer for this row and sizes it to the cell, so the hit test
			// measures against this row's content and size.
			renderer.getListCellRendererComponent(
					AList.this, value, index, false, false);

			//only toggle when the click hits the checkbox of the rendered cell
			renderer.setBounds(0, 0, cellBounds.width, cellBounds.height);
			Point rendererPoint = new Point(pt);
			// Converts the click to cell-relative coordinates; a click at (14, 47) in a cell at
			// (0, 40) becomes (14, 7) inside the renderer.
			rendererPoint.translate(-cellBounds.x, -cellBounds.y);

			if(renderer.getComponentAt(rendererPoint) != renderer.mCBSel)
			{
				return;
			}

			v.setIsSelected(!v.getIsSelected());
			fireCheckChanged(v);

			repaint(cellBounds);
		}
	};


	public void setShowCheckBoxes(boolean b)
	{
		// The renderer adds its checkbox only when constructed, so it is rebuilt here for the new
		// setting to take effect.
		mCheckBoxes = b;
		@SuppressWarnings("unchecked")
		final ListCellRenderer<? super T> r = new SelectFileCellRenderer<T>(this);
		setCellRenderer(r);
	}
	public static class SelectFileCellRenderer<T> extends JPanel
		implements ListCellRenderer<T>
	{
		protected AList<T> mList;
		protected JCheckBox mCBSel;
		protected JLabel mLabel;

		public SelectFileCellRenderer(AList<T> list)
		{
			mCBSel = null;
			mLabel = new JLabel();
			mList = list;
			setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));

			if(mList.mCheckBoxes)
			{
				mCBSel = new JCheckBox();
				add(mCBSel);
				mCBSel.setOpaque(false);
				// Fully transparent, so the checkbox shows the selection or normal background this
				// panel paints.
				mCBSel.setBackground(new Color(0x00, 0x00, 0x00, 0x00));
			}

			add(mLabel);
		}


		public Component getListCellRendererComponent(
				JList<? extends T> list, T value, int index,
				boolean isSelected, boolean cellHasFocus)
		{
			if(value instanceof AListItem)
			{
				final AListItem v = (AListItem)value;
				if(mCBSel != null)
					mCBSel.setSelected(v.getIsSelected());

				mLabel.setText(v.getText());
				mLabel.setIcon(v.getIcon());
				setToolTipText(v.getToolTip());
			}
			else
			{
				if(mCBSel != null)
					mCBSel.setSelected(false);
				mLabel.setText(value.toString());
			}

			if(isSelected)
			{
				setBackground(list.getSelectionBackground());
				setForeground(list.getSelectionForeground());
			}
			else
			{
				setBackground(list.getBackground());
				setForeground(list.getForeground());
			}

			setEnabled(list.isEnabled());
			setFont(list.getFont());
			// Opaque so the background chosen above is painted behind the label and checkbox.
			setOpaque(true);

			return this;
		}
	}
}
