package com.velvevik.orbit.ui.wb_route;

import com.velvevik.acl.AUtil;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbHistory;
import com.velvevik.acl.db.std.Bundle;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.Personality;
import com.velvevik.acl.db.std.SchedConn;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.orbit.HierPort;
import com.velvevik.orbit.OrbitIO;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class RouteQueue extends JPanel
{
	protected JTable               mRouteQueueTable;
	public RouteQueueModel         mRouteQueueModel;
	public static RouteQueue       theRouteQueue;
	protected RouteQueueOverlay    rqo;

	protected int                  routeStatusColumn = 0;        // Status
	protected int                  ignoreRouteColumn = 1;        // Ignore
	protected int                  netNameColumn     = 2;        // Net Name
	protected int                  fromPadNameColumn = 3;
	protected int                  toPadNameColumn   = 4;
	protected int                  lengthNameColumn  = 5;
	/**
	 * Index 6 has no field of its own. A popup on it falls through to the pad-menu section, which
	 * builds no menu for it.
	 */
	protected int                  ruleNameColumn    = 7;

	/**
	 * The from-pad and to-pad columns start with different display modes.
	 */
	protected String               fromPadShowMode   = "Show Device Name";
	protected String               toPadShowMode     = "Show Net Name";
	protected String               lengthMode        = "Show Manhatten Length";
	protected int                  curEditCol;
	protected DisplayOrder         displayOrder      = DisplayOrder.NetNameAscending;
	/**
	 * Static, so every instance shares it. It guards re-entry into selection handling.
	 */
	protected static           boolean    selectionChanging = false;
	protected boolean              mSimple;
	static boolean                 showSubstrateNetName   = true;
	/**
	 * This holds Personality key strings, resolved through the current Db when the lists are
	 * rebuilt. It is static, so all instances share it.
	 */
	protected static LinkedList<String> mPerStrList = new LinkedList<String>();

	/** This is the information per line in the table */
	protected class RouteQueueRow
	{
		Personality per;
		SchedConn   fromto;
		boolean     toggleFlag;
		DeviceTemplate routingTemplate;
		boolean       editing = false;
		
		/**
		 * Returns null when there is no port A or the port has no DPort.
		 */
		public Net getNet()
		{
			if (fromto.getHierPortA() != null && fromto.getHierPortA().getDPort() != null)
			{
				return fromto.getHierPortA().getSubstrateNet();
			}
			return null;
		}
	};

	class HeaderPopupListener extends MouseAdapter
	{
		public void mousePressed(MouseEvent e)
		{
			showPopup(e);
		}

		public void mouseReleased(MouseEvent e)
		{
			showPopup(e);
		}

		/**
		 * Any column other than the from-pad column updates the to-pad mode.
		 */
		protected void setColMode(String mode)
		{
			if (curEditCol == fromPadNameColumn)
				fromPadShowMode = mode;
			else
				toPadShowMode = mode;
		}

		protected void setLengthMode(String mode)
		{
			lengthMode = mode;
		}

		/**
		 * Popups are checked on both press and release, because platforms differ on which of the
		 * two events is the popup trigger.
		 */
		private void showPopup(MouseEvent e)
		{
			if (e.isPopupTrigger())
			{
				int x = e.getX();

				// Each header column gets its own menu. The ignore, length, status, net and rule
				// columns return early. Any other column goes on to the pad-name menus.
				int col = getCol(x);
				if (col == ignoreRouteColumn)
				{
					JPopupMenu pop = new JPopupMenu();
					ButtonGroup group = new ButtonGroup();
					group.add(new JRadioButtonMenuItem(new AbstractAction("Fix All")
					{
						public void actionPerformed(ActionEvent e)
						{
							setFixAll(true);
						}
					})
					{
						// No selection state is set here, so neither Fix All nor Free All shows as
						// checked.
						public void addNotify()
						{
							super.addNotify();
						}
					});
					group.add(new JRadioButtonMenuItem(new AbstractAction("Free All")
					{
						public void actionPerformed(ActionEvent e)
						{
							setFixAll(false);
						}
					})
					{
						public void addNotify()
						{
							super.addNotify();
						}
					});

					for (AbstractButton b : AUtil.getIterable(group.getElements()))
					{
						pop.add((JMenuItem) b);
					}
					pop.show(e.getComponent(), e.getX(), e.getY());
					return;
				}

				if (col == lengthNameColumn)
				{
					JPopupMenu pop = new JPopupMenu();
					ButtonGroup group = new ButtonGroup();
					group.add(new JRadioButtonMenuItem(new AbstractAction("Show Manhatten Length")
					{
						public void actionPerformed(ActionEvent e)
						{
							setLengthMode("Show Manhatten Length");
							RouteQueue.this.updateUI();
						}
					})
					{
						// Checking happens when the menu is shown, so the radio state follows the
						// current mode. The label and the compared string must stay identical.
						public void addNotify()
						{
							super.addNotify();
							setSelected(lengthMode.equals("Show Manhatten Length"));
						}
					});
					group.add(new JRadioButtonMenuItem(new AbstractAction("Show Route Length")
					{
						public void actionPerformed(ActionEvent e)
						{
							setLengthMode("Show Route Length");
							RouteQueue.this.updateUI();
						}
					})
					{
						public void addNotify()
						{
							super.addNotify();
							setSelected(lengthMode.equals("Show Route Length"));
						}
					});
					group.add(new JRadioButtonMenuItem(new AbstractAction("Show Route Resistance")
					{
						public void actionPerformed(ActionEvent e)
						{
							setLengthMode("Show Route Resistance");
							RouteQueue.this.updateUI();
						}
					})
					{
						public void addNotify()
						{
							super.addNotify();
							setSelected(lengthMode.equals("Show Route Resistance"));
						}
					});
					group.add(new JRadioButtonMenuItem(new AbstractAction("Show Route Efficiency")
					{
						public void actionPerformed(ActionEvent e)
						{
							setLengthMode("Show Route Efficiency");
							RouteQueue.this.updateUI();
						}
					})
					{
						public void addNotify()
						{
							super.addNotify();
							setSelected(lengthMode.equals("Show Route Efficiency"));
						}
					});

					for (AbstractButton b : AUtil.getIterable(group.getElements()))
					{
						pop.add((JMenuItem) b);
					}
					pop.show(e.getComponent(), e.getX(), e.getY());
					return;
				}

				if (col == routeStatusColumn)
				{
					// Simple mode offers no status sorting.
					if (mSimple)
						return;

					JPopupMenu pop = new JPopupMenu();
					ButtonGroup group = new ButtonGroup();
					group.add(new JRadioButtonMenuItem(new AbstractAction("Sort Ascending")
					{
						@Override
						public void actionPerformed(ActionEvent e)
						{
							displayOrder = DisplayOrder.CompletionStatusAscending;
							// The order is applied when the table is rebuilt, so a change of sort
							// needs a full rebuild, not just a repaint.
							mRouteQueueModel.buildTableFromSchedConn();
							RouteQueue.this.updateUI();
						}
					})
					{
						@Override
						public void addNotify()
						{
							super.addNotify();
							setSelected(displayOrder.equals(DisplayOrder.CompletionStatusAscending));
						}
					});
					group.add(new JRadioButtonMenuItem(new AbstractAction("Sort Descending")
					{
						@Override
						public void actionPerformed(ActionEvent e)
						{
							displayOrder = DisplayOrder.CompletionStatusDescending;
							mRouteQueueModel.buildTableFromSchedConn();
							RouteQueue.this.updateUI();
						}
					})
					{
						@Override
						public void addNotify()
						{
							super.addNotify();
							setSelected(displayOrder.equals(DisplayOrder.CompletionStatusDescending));
						}
					});

					for (AbstractButton b : AUtil.getIterable(group.getElements()))
					{
						pop.add((JMenuItem) b);
					}

					pop.show(e.getComponent(), e.getX(), e.getY());

					return;
				}
				
				if (col == netNameColumn)
				{
					// In simple mode the net column switches between substrate and topmost net
					// instead of sorting.
					if (mSimple)
					{
						JPopupMenu pop = new JPopupMenu();
						ButtonGroup group = new ButtonGroup();
						group.add(new JRadioButtonMenuItem(new AbstractAction("Show Substrate Net")
						{
							@Override
							public void actionPerformed(ActionEvent e)
							{
								showSubstrateNetName = true;
								// The stored column name and the live header value are both
								// updated, so the two stay the same.
								columnNames.set(netNameColumn, "Net");
								mRouteQueueTable.getTableHeader().getColumnModel().getColumn(netNameColumn).setHeaderValue("Net");
								mRouteQueueModel.fireTableDataChanged();
								mRouteQueueTable.repaint();
								RouteQueue.this.updateUI();
							}
						})
						{
							@Override
							public void addNotify()
							{
								super.addNotify();
								setSelected(showSubstrateNetName);
							}
						});
						group.add(new JRadioButtonMenuItem(new AbstractAction("Show Topmost Net")
						{
							@Override
							public void actionPerformed(ActionEvent e)
							{
								showSubstrateNetName = false;
								columnNames.set(netNameColumn, "Topmost Net");
								mRouteQueueTable.getTableHeader().getColumnModel().getColumn(netNameColumn).setHeaderValue("Topmost Net");
								mRouteQueueModel.fireTableDataChanged();
								mRouteQueueTable.repaint();
								RouteQueue.this.updateUI();
							}
						})
						{
							@Override
							public void addNotify()
							{
								super.addNotify();
								setSelected(!showSubstrateNetName);
							}
						});

						for (AbstractButton b : AUtil.getIterable(group.getElements()))
						{
							pop.add((JMenuItem) b);
						}
						pop.show(e.getComponent(), e.getX(), e.getY());
						return;
					}
					JPopupMenu pop = new JPopupMenu();
					ButtonGroup group = new ButtonGroup();
					group.add(new JRadioButtonMenuItem(new AbstractAction("Sort Ascending")
					{
						@Override
						public void actionPerformed(ActionEvent e)
						{
							displayOrder = DisplayOrder.NetNameAscending;
							mRouteQueueModel.buildTableFromSchedConn();
							RouteQueue.this.updateUI();
						}
					})
					{
						@Override
						public void addNotify()
						{
							super.addNotify();
							setSelected(displayOrder.equals(DisplayOrder.NetNameAscending));
						}
					});
					group.add(new JRadioButtonMenuItem(new AbstractAction("Sort Descending")
					{
						@Override
						public void actionPerformed(ActionEvent e)
						{
							displayOrder = DisplayOrder.NetNameDescending;
							mRouteQueueModel.buildTableFromSchedConn();
							RouteQueue.this.updateUI();
						}
					})
					{
						@Override
						public void addNotify()
						{
							super.addNotify();
							setSelected(displayOrder.equals(DisplayOrder.NetNameDescending));
						}
					});

					for (AbstractButton b : AUtil.getIterable(group.getElements()))
					{
						pop.add((JMenuItem) b);
					}

					pop.show(e.getComponent(), e.getX(), e.getY());

					return;
				}

				if (col == ruleNameColumn)
				{
					JPopupMenu pop = new JPopupMenu();
					ButtonGroup group = new ButtonGroup();
					group.add(new JRadioButtonMenuItem(new AbstractAction("Sort Ascending")
					{
						@Override
						public void actionPerformed(ActionEvent e)
						{
							displayOrder = DisplayOrder.RuleNameAscending;
							mRouteQueueModel.buildTableFromSchedConn();
							RouteQueue.this.updateUI();
						}
					})
					{
						@Override
						public void addNotify()
						{
							super.addNotify();
							setSelected(displayOrder.equals(DisplayOrder.RuleNameAscending));
						}
					});
					group.add(new JRadioButtonMenuItem(new AbstractAction("Sort Descending")
					{
						@Override
						public void actionPerformed(ActionEvent e)
						{
							displayOrder = DisplayOrder.RuleNameDescending;
							mRouteQueueModel.buildTableFromSchedConn();
							RouteQueue.this.updateUI();
						}
					})
					{
						@Override
						public void addNotify()
						{
							super.addNotify();
							setSelected(displayOrder.equals(DisplayOrder.RuleNameDescending));
						}
					});

					for (AbstractButton b : AUtil.getIterable(group.getElements()))
					{
						pop.add((JMenuItem) b);
					}

					pop.show(e.getComponent(), e.getX(), e.getY());
					return;
				}

				// The column is recorded before any item is chosen, so setColMode knows which pad
				// column the popup belongs to.
				curEditCol = col;
				JPopupMenu pop = new JPopupMenu();
				ButtonGroup group = new ButtonGroup();
				if (col == toPadNameColumn)
				{
					group.add(new JRadioButtonMenuItem(new AbstractAction("Show Pin Name")
					{
						public void actionPerformed(ActionEvent e)
						{
							setColMode("Show Pin Name");
							RouteQueue.this.updateUI();
						}
					})
					{
						public void addNotify()
						{
							super.addNotify();
							setSelected(toPadShowMode.equals("Show Pin Name"));
						}
					});
					group.add(new JRadioButtonMenuItem(new AbstractAction("Show Device Name")
					{
						public void actionPerformed(ActionEvent e)
						{
							setColMode("Show Device Name");
							RouteQueue.this.updateUI();
						}
					})
					{
						public void addNotify()
						{
							super.addNotify();
							setSelected(toPadShowMode.equals("Show Device Name"));
						}
					});
					group.add(new JRadioButtonMenuItem(new AbstractAction("Show Path Name")
					{
						public void actionPerformed(ActionEvent e)
						{
							setColMode("Show Path Name");
							RouteQueue.this.updateUI();
						}
					})
					{
						public void addNotify()
						{
							super.addNotify();
							setSelected(toPadShowMode.equals("Show Path Name"));
						}
					});
					group.add(new JRadioButtonMenuItem(new AbstractAction("Show Net Name")
					{
						public void actionPerformed(ActionEvent e)
						{
							setColMode("Show Net Name");
							RouteQueue.this.updateUI();
						}
					})
					{
						public void addNotify()
						{
							super.addNotify();
							setSelected(toPadShowMode.equals("Show Net Name"));
						}
					});

					for (AbstractButton b : AUtil.getIterable(group.getElements()))
					{
						pop.add((JMenuItem) b);
					}

					pop.show(e.getComponent(), e.getX(), e.getY());
				}

				// This is a separate check, not an else. The two pad columns have different
				// indexes, so only one of the two menus is built.
				if (col == fromPadNameColumn)
				{
					group.add(new JRadioButtonMenuItem(new AbstractAction("Show Pin Name")
					{
						public void actionPerformed(ActionEvent e)
						{
							setColMode("Show Pin Name");
							RouteQueue.this.updateUI();
						}
					})
					{
						public void addNotify()
						{
							super.addNotify();
							setSelected(fromPadShowMode.equals("Show Pin Name"));
						}
					});
					group.add(new JRadioButtonMenuItem(new AbstractAction("Show Device Name")
					{
						public void actionPerformed(ActionEvent e)
						{
							setColMode("Show Device Name");
							RouteQueue.this.updateUI();
						}
					})
					{
						public void addNotify()
						{
							super.addNotify();
							setSelected(fromPadShowMode.equals("Show Device Name"));
						}
					});
					group.add(new JRadioButtonMenuItem(new AbstractAction("Show Path Name")
					{
						public void actionPerformed(ActionEvent e)
						{
							setColMode("Show Path Name");
							RouteQueue.this.updateUI();
						}
					})
					{
						public void addNotify()
						{
							super.addNotify();
							setSelected(fromPadShowMode.equals("Show Path Name"));
						}
					});
					group.add(new JRadioButtonMenuItem(new AbstractAction("Show Net Name")
					{
						public void actionPerformed(ActionEvent e)
						{
							setColMode("Show Net Name");
							RouteQueue.this.updateUI();
						}
					})
					{
						public void addNotify()
						{
							super.addNotify();
							setSelected(fromPadShowMode.equals("Show Net Name"));
						}
					});
					for (AbstractButton b : AUtil.getIterable(group.getElements()))
					{
						pop.add((JMenuItem) b);
					}
					pop.show(e.getComponent(), e.getX(), e.getY());
				}
			}
		}
	}

	/**
	 * This works on the model of the static theRouteQueue, not on this instance's model. All rows
	 * change inside one history transaction named "Fix All", even when freeing, so one undo step
	 * reverts the whole change.
	 */
	protected void setFixAll(boolean fix)
	{
		int rows = theRouteQueue.mRouteQueueModel.getRowCount();
		DbHistory history = OrbitIO.getCurDb().getHistory();
		try (DbHistory.DbTransaction trans = history.newDbTransaction("Fix All"))
		{
			for (int row = 0; row < rows; row++)
			{
				RouteQueueRow rqr = theRouteQueue.mRouteQueueModel.getRow(row);
				SchedConn sc = rqr.fromto;
				setIgnore(sc, fix);
			}
		}
		// The table is refreshed only after the transaction has closed.
		mRouteQueueTable.updateUI();
	}

	public class RouteQueueSelectionListener implements ListSelectionListener
	{
		public RouteQueueSelectionListener()
		{
		}

		public void valueChanged(ListSelectionEvent e)
		{
			// The flag is static, so it is shared by every RouteQueue. While a rebuild is pending,
			// further selection events are dropped, and a burst of changes produces one deferred
			// rebuild.
			if (selectionChanging)
			{
				return;
			}
			selectionChanging = true;
			// The work is deferred so that it runs on the event thread after the pending selection
			// events have been handled. Only the deferred block clears the flag, so nothing else
			// is rebuilt until that block has run.
			EventQueue.invokeLater(() ->
			{
				activateProperArrows();
				rebuildPrimSecondList();
				updateSelectionChangedStatus();
				// The flag is cleared last, so events raised by the three calls above are ignored
				// too.
				selectionChanging = false;
			});
		}
	}

	/**
	 * A rake pairs a point of a bundle's rake pattern with the hier port drawn there.
	 */
	protected class Rake
	{
		protected APoint2D p;
		protected HierPort hp;

		public Rake(APoint2D p, HierPort hp)
		{
			this.p = p;
			this.hp = hp;
		}
	}

	/**
	 * The overlay gets two sets. The primary set holds the connections of the selected rows. The
	 * secondary set holds every row whose substrate net matches a primary connection's net, so it
	 * also contains the primary rows themselves.
	 */
	protected void rebuildPrimSecondList()
	{
		HashSet<SchedConn> primList = new HashSet<SchedConn>();
		HashSet<SchedConn> secondList = new HashSet<SchedConn>();
		Db db = OrbitIO.getCurDb();
		// Each stored personality key with a bundle gets its route contacts updated. Keys without
		// a bundle are skipped.
		for (String s : mPerStrList)
		{
			Personality per = (Personality) db.getByKeyStr(Personality.class, s);
			Bundle bundle = Bundle.getBundle(per);
			if (bundle == null)
			{
				continue;
			}
			Cp.exec("com.velvevik.orbit.automation.router.BundleRoutePrep.updateBundleRouteContacts (\"%s\", %b, \"%s\");",
					new Object[]{bundle.getKeyStr(), Boolean.valueOf(isFixedSide(bundle, per)), s});
		}

		// Build the primary list
		for (int row : mRouteQueueTable.getSelectedRows())
		{
			RouteQueueRow rqr = mRouteQueueModel.getRow(row);
			primList.add(rqr.fromto);
		}
		// Only rows with a port A that has a DPort get an entry. The other rows never match in the
		// secondary search below.
		HashMap<Integer, Net> rowToNet = new HashMap<>();
		RouteQueueRow rqr;
		for (int row = 0; row < mRouteQueueModel.getRowCount(); row++)
		{
			rqr = mRouteQueueModel.getRow(row);
			if (rqr.fromto.getHierPortA() != null && rqr.fromto.getHierPortA().getDPort() != null)
			{
				rowToNet.put(row, rqr.fromto.getHierPortA().getSubstrateNet());
			}
		}

		// Build the secondary list
		for (SchedConn sc : primList)
		{
			if (sc.getHierPortA() != null)
			{
				if (sc.getHierPortA().getDbObject() != null)
				{
					Net n = sc.getHierPortA().getSubstrateNet();
					// Every row is scanned for every primary connection, so the cost grows with
					// selection size times row count.
					for (int row = 0; row < mRouteQueueModel.getRowCount(); row++)
					{
						rqr = mRouteQueueModel.getRow(row);
						if (n.equals(rowToNet.get(row)))
						{
							secondList.add(rqr.fromto);
						}
					}
				}
			}
		}

		// Rakes are built only in simple mode. They come from the same personality keys as the
		// loop above.
		if (mSimple)
		{
			// Rake does not override equals, so this set never merges two rakes, even when they
			// have the same point and port.
			HashSet<Rake> rakes = new HashSet<>();
			for (String s : mPerStrList)
			{
				Personality per = (Personality) db.getByKeyStr(Personality.class, s);
				Bundle bundle = Bundle.getBundle(per);
				ArrayList<APoint2D> points = bundle.getRakePattern(isFixedSide(bundle, per));
				for (SchedConn sc : primList)
				{
					SchedConn bundleSchedConn;
					HierPort hp = null;
					// On the fixed side the bundle connection is looked up through port A. On the
					// free side it is looked up through the free hier pin, and port B is used.
					if (isFixedSide(bundle, per))
					{
						bundleSchedConn = bundle.getSchedConnOfA(sc.getDPPA());
						if (bundleSchedConn != null)
						{
							hp = bundleSchedConn.getHierPortA();
						}
					}
					else
					{
						bundleSchedConn = bundle.schedConnUsingFreeHierPin(sc.getDPPA());
						if (bundleSchedConn != null)
						{
							hp = bundleSchedConn.getHierPortB();
						}
					}
					if (bundleSchedConn != null)
					{
						// The connection's order in the bundle picks its point in the rake
						// pattern. For example, order 2 takes the third point.
						int order = Bundle.getOrder(bundleSchedConn);
						rakes.add(new Rake(points.get(order), hp));
					}
				}
			}
			rqo.setRakes(rakes);
		}
		rqo.setSchedConn(primList, secondList);
	}

	public static enum DisplayOrder
	{
		RouteOrder, NetNameAscending, NetNameDescending, CompletionStatusAscending, CompletionStatusDescending, RuleNameAscending, RuleNameDescending, SeqOrder, SeqOrderAscending
	}

	protected LinkedList<String> columnNames = new LinkedList<String>();
}
