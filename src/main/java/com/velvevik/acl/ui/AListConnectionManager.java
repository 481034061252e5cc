/*
 * Links items of a left JList to items of a right JList through a ListItemMapper and keeps the two
 * lists' selections in step. Selecting a left item selects and scrolls to its mapped right item,
 * or clears the right selection when the mapper returns a negative index. A link is made by
 * dragging a left item onto a right item, or by double-clicking a right item while a left item is
 * selected; each stores the pair with put. After each change the enclosing dialog's glass pane is
 * repainted and the subclass's updateStatus runs.
 */
package com.velvevik.acl.ui;

import com.velvevik.acl.ALog;
import com.velvevik.acl.APair;

import java.awt.Component;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DropMode;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.TransferHandler;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public abstract class AListConnectionManager<L,R>
{

	/**
	 * Custom flavor carrying the selected left value itself; the drop handler accepts only this
	 * one, while the string flavor gives other targets the displayed text.
	 */
	final static DataFlavor ListObjectFlavor
		= new DataFlavor(Object.class, "List Object");
	final static DataFlavor[] mFlavors = { DataFlavor.stringFlavor, ListObjectFlavor };
	protected HashSet<DataFlavor> mHashFlavors = new HashSet<DataFlavor>(Arrays.asList(mFlavors));

	protected JList<L> mLstLeft;
	protected JList<R> mLstRight;
	protected AListConnectionOverlay.ListItemMapper<L,R> mMap;

	public AListConnectionManager(JList<L> left, JList<R> right,
			AListConnectionOverlay.ListItemMapper<L,R> map)
	{
		mLstLeft = left;
		mLstRight = right;
		mMap = map;

		//left list selection change updates right list and repaints overlay
		mLstLeft.addListSelectionListener(new ListSelectionListener()
		{
			@Override
			public void valueChanged(ListSelectionEvent e)
			{
				repaintGlass();

				final int idxRight = mMap.getRightListIndex(mLstLeft.getSelectedIndex());
				if(idxRight < 0)
					mLstRight.clearSelection();
				else
				{
					mLstRight.setSelectedIndex(idxRight);
					mLstRight.ensureIndexIsVisible(idxRight);
				}

				updateStatus();

			}
		});

		mLstLeft.setDragEnabled(true);
		mLstLeft.setTransferHandler(new TransferHandler(null)
		{
			@Override
			public int getSourceActions(JComponent c) { return TransferHandler.LINK; }
			@Override
			protected Transferable createTransferable(JComponent c)
			{
				return new Transferable()
				{
					@Override
					public boolean isDataFlavorSupported(DataFlavor flavor)
					{
						return mHashFlavors.contains(flavor);
					}

					@Override
					public DataFlavor[] getTransferDataFlavors()
					{
						return AListConnectionManager.mFlavors;
					}

					@Override
					public Object getTransferData(DataFlavor flavor)
						throws UnsupportedFlavorException, IOException
					{
						if(flavor == AListConnectionManager.ListObjectFlavor)
							return mLstLeft.getSelectedValue();
						if(flavor == DataFlavor.stringFlavor)
						{
							// Asks the renderer for the component it draws for the selection so
							// the string matches the text shown in the list, falling back to
							// string concatenation of the value when that component is not a
							// label.
							final Component c = mLstLeft.getCellRenderer()
								.getListCellRendererComponent(mLstLeft,
									mLstLeft.getSelectedValue(),
									mLstLeft.getSelectedIndex(),
									true, true);
							if(c instanceof DefaultListCellRenderer)
								return ((DefaultListCellRenderer)c).getText();
							if(c instanceof JLabel)
								return ((JLabel)c).getText();
							return "" + mLstLeft.getSelectedValue();
						}
						throw new UnsupportedFlavorException(flavor);
					}

				};
			}
		});

		mLstRight.setDropMode(DropMode.ON);
		mLstRight.setTransferHandler(new TransferHandlerRight());

		mLstRight.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				super.mouseClicked(e);
				// Only a left double click links; its first click has already selected the clicked
				// right item, which is read below.
				if(e.getButton() != MouseEvent.BUTTON1
					|| e.getClickCount() != 2)
				{
					return;
				}

				final L left = mLstLeft.getSelectedValue();
				if(left == null)
				{
					return;
				}

				final R tgt = (R)mLstRight.getSelectedValue();
				if(tgt == null)
				{
					return;
				}

				mMap.put(left, tgt);
				repaintGlass();
				updateStatus();

			}
		});

	}

	protected abstract void updateStatus();

	protected void repaintGlass()
	{
		final JDialog dlg = (JDialog)UIUtil.getAncestorOfType(mLstLeft, JDialog.class);
		if(dlg != null)
			dlg.getGlassPane().repaint();
	}

	public class TransferHandlerRight extends TransferHandler
	{
		public TransferHandlerRight()
		{
			super(null);
		}
		@Override
		public boolean canImport(TransferHandler.TransferSupport support)
		{
			if (!support.isDataFlavorSupported(ListObjectFlavor))
				return false;

			final APair<R,Integer> right = getDropTargetItem(support);
			if(right.second == null)
				return false;

			// Selects the hovered right item during the drag as visual feedback; the comparison
			// avoids selecting and scrolling again on each move over the same row.
			if(mLstRight.getSelectedIndex() != right.second)
				mLstRight.setSelectedValue(right.first, true);

			return true;
		}

		@Override
		public boolean importData(TransferHandler.TransferSupport support)
		{
			if(!support.isDataFlavorSupported(ListObjectFlavor))
				return false;

			L left = null;
			try
			{
				left = (L)support.getTransferable()
					.getTransferData(ListObjectFlavor);
			}
			catch(Exception e)
			{
				ALog.logWarn(e, "Error getting transfer data.");
				return false;
			}

			// The target is resolved from the drop point again rather than from the right list's
			// selection.
			R right = getDropTargetItem(support).first;
			if(right == null)
				return false;

			mMap.put(left, right);
			mLstRight.setSelectedValue(right, true);
			updateStatus();
			repaintGlass();

			return true;
		}

		/**
		 * Pairs the right item under the drop point with its index, or null for both when the
		 * right list is empty. Since locationToIndex returns the nearest row, a drop below the
		 * last of five rows targets index 4.
		 */
		APair<R,Integer> getDropTargetItem(TransferHandler.TransferSupport support)
		{
			final TransferHandler.DropLocation loc = support.getDropLocation();
			final Point pt = loc.getDropPoint();
			final int idx = mLstRight.locationToIndex(pt);
			if(idx < 0)
				return APair.create(null, null);

			final R r = mLstRight.getModel().getElementAt(idx);
			return APair.create(r, idx);
		}
	}

}
