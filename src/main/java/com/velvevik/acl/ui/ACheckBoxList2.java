/*
 * Shows a list with a check box per cell, where check state is read and stored per item through
 * two replaceable functions rather than by row index. By default those functions use an internal
 * set of items, and the three-argument constructor swaps in caller-supplied ones so the state can
 * live elsewhere. Row-based calls look up the item in the model and go through setCheck, which
 * skips no-op changes and repaints the row. Left clicks on a box and the space key toggle rows; a
 * right click opens a menu of bulk actions.
 */
package com.velvevik.acl.ui;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.HashSet;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.swing.AbstractAction;
import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;

public class ACheckBoxList2<T> extends JList<T>
{
	public ACheckBoxList2()
	{
		this.addMouseListener(new MouseHandler());
		this.addKeyListener(new KeyHandler());
		
		// Reuses the renderer from ACheckBoxList, which reads state back through isChecked(int)
		// and so through whichever mIsChecked is current.
		this.setCellRenderer(new ACheckBoxList.CheckBoxListCellRenderer<T>() {
			@Override
			public Boolean isChecked(int idx)
			{
				return ACheckBoxList2.this.isChecked(idx);
			}
		});
	}

	public ACheckBoxList2(Stream<T> data)
	{
		this();
		
		DefaultListModel<T> model = new DefaultListModel<T>();
		// The stream is consumed here, so the caller cannot reuse it.
		data.forEach(item->{ model.addElement(item); });
		this.setModel(model);
	}
	
	public ACheckBoxList2(Stream<T> data, 
			Function<T, Boolean> isChecked,
			BiConsumer<T, Boolean> setChecked)
	{
		this(data);
		// These run after the field initializers, so they override the default set-based functions
		// for this instance.
		this.mIsChecked = isChecked;
		this.mSetChecked = setChecked;
	}
	
	//////////////////////////////////////////////
	// Checked Items
	protected HashSet<T> mChecked = new HashSet<>();
	
	/**
	 * The default lookup relies on equals and hashCode of T, so two equal items in the model show
	 * the same check state.
	 */
	protected Function<T, Boolean> mIsChecked = 
			(item)->{ return mChecked.contains(item); };
	
	protected BiConsumer<T, Boolean> mSetChecked = 
			(item,checked)->{ 
				if(checked)
					mChecked.add(item);
				else
					mChecked.remove(item);
			};
	
	public boolean isChecked(T item)
	{
		return this.mIsChecked.apply(item);
	}

	/**
	 * Unlike setCheck, this does not repaint the row.
	 */
	public void setChecked(T item, boolean checked)
	{
		this.mSetChecked.accept(item, checked);
	}
	
	public boolean isChecked(int idx)
	{
		return this.mIsChecked.apply(this.getModel().getElementAt(idx));
	}
	
	public void setCheck(int idx, boolean check)
	{
		// Returning early means the setter function is called only when state really changes.
		if(isChecked(idx)==check)
			return;
		
		this.mSetChecked.accept(this.getModel().getElementAt(idx), check);
		Rectangle bounds = this.getCellBounds(idx, idx);
		// getCellBounds returns null when the index is outside the model, so only a valid row is
		// repainted.
		if(bounds!=null)
		{
			this.repaint(bounds);
		}
	}
	
	public void toggleChecked(int idx)
	{
		this.setCheck(idx, !this.isChecked(idx));
	}
	
	public void setAllCheck(boolean check)
	{
		IntStream.range(0, this.getModel().getSize())
			.forEach(i->{ this.setCheck(i, check); });
	}
	
	//////////////////////////////////////////
	// Mouse Handling
	protected class MouseHandler extends MouseAdapter
	{
		@Override
		public void mouseClicked(MouseEvent e)
		{
			// Only single left clicks toggle, and only when they land on the box, using the same
			// cell hit test as ACheckBoxList.
			if(e.getClickCount()!=1)
				return;
			if(SwingUtilities.isLeftMouseButton(e))
			{
				Point pt = e.getPoint();
				int index = locationToIndex(pt);
				// A negative index means no row and is treated like a null element.
				T value = (index<0)
						? null 
						: getModel().getElementAt(index);
				if (value == null)
					return;
				
				ListCellRenderer<? super T> renderer = getCellRenderer();
				if (!(renderer instanceof ACheckBoxList.CheckBoxListCellRenderer<?>))
					return;
				@SuppressWarnings("unchecked")
				ACheckBoxList.CheckBoxListCellRenderer<T> cbcr = (ACheckBoxList.CheckBoxListCellRenderer<T>) renderer;
				
				Rectangle cellBounds = getCellBounds(index, index);
				cbcr.getListCellRendererComponent(ACheckBoxList2.this, value, index, false, false);
				cbcr.setBounds(0, 0, cellBounds.width, cellBounds.height);
				Point rendererPoint = new Point(pt);
				rendererPoint.translate(-cellBounds.x, -cellBounds.y);
				if (cbcr.getComponentAt(rendererPoint) != cbcr.mCBSel)
					return;
				ACheckBoxList2.this.toggleChecked(index);
			}
			else if(SwingUtilities.isRightMouseButton(e))
			{
				// With at least one row, some row is either unchecked or checked, so the menu
				// always gets an entry.
				if(getModel()==null ||
						getModel().getSize()==0)
					return;
				JPopupMenu pm = new JPopupMenu();
				// The count and, below, the selected indexes are captured when the menu opens; the
				// actions re-check state when chosen but act on those captured rows.
				final int totalCount = getModel().getSize();
				
				// Check all
				boolean anyUnchecked = IntStream.range(0, totalCount)
						.anyMatch(i->{ return !isChecked(i); });
				if(anyUnchecked)
				{
					pm.add(new AbstractAction("Check all"){
						@Override
						public void actionPerformed(ActionEvent e)
						{
							IntStream.range(0, totalCount)
								.filter(i->{ return !isChecked(i); })
								.forEach(i->{ setCheck(i, true); });
						}
					});
				}
				
				// Uncheck all
				boolean anyChecked = IntStream.range(0, totalCount)
						.anyMatch(i->{ return isChecked(i); });
				if(anyChecked)
				{
					pm.add(new AbstractAction("Uncheck all"){
						@Override
						public void actionPerformed(ActionEvent e)
						{
							IntStream.range(0, totalCount)
								.filter(i->{ return isChecked(i); })
								.forEach(i->{ setCheck(i, false); });
						}
					});
				}
				
				final int selIdxs[] = getSelectedIndices();
				if(selIdxs.length>0)
				{
					// Check selected
					boolean anySelUnchecked = Arrays.stream(selIdxs)
							.anyMatch(i->{ return !isChecked(i); });
					if(anySelUnchecked)
					{
						pm.add(new AbstractAction("Check selected"){
							@Override
							public void actionPerformed(ActionEvent e)
							{
								Arrays.stream(selIdxs)
									.filter(i->{ return !isChecked(i); })
									.forEach(i->{ setCheck(i, true); });
							}
						});
					}
					
					// Uncheck selected
					boolean anySelChecked = Arrays.stream(selIdxs)
							.anyMatch(i->{ return isChecked(i); });
					if(anySelChecked)
					{
						pm.add(new AbstractAction("Uncheck selected"){
							@Override
							public void actionPerformed(ActionEvent e)
							{
								Arrays.stream(selIdxs)
									.filter(i->{ return isChecked(i); })
									.forEach(i->{ setCheck(i, false); });
							}
						});
					}
				}
				
				// The menu opens at the click point in this list's coordinates.
				pm.show(ACheckBoxList2.this, 
						e.getX(), 
						e.getY());
			}
		}
	}
	
	protected class KeyHandler extends KeyAdapter
	{
		@Override
		public void keyTyped(KeyEvent e)
		{
			super.keyTyped(e);
			if (!e.isConsumed())
			{
				switch (e.getKeyChar())
				{
				case ' ':
					// Space toggles each selected row separately, so mixed rows are flipped rather
					// than made uniform.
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
