package com.velvevik.acl.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayDeque;
import java.util.Deque;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.RootPaneContainer;

/**
 * Row by row layout on GridBagLayout. Components are added left to right into the current row;
 * newline() (or a cell of REMAINDER width) starts the next row. push...() opens a nested panel (optionally with a titled border)
 * that receives the following components until pop().
 */
public class GridBagManager {

	/** Width in pixels of one indent step. */
	public static final int INDENT = 20;

	/** Default space around each cell. */
	public static final Insets DEFAULT_INSETS = new Insets(2, 4, 2, 4);

	/**
	 * GridBagConstraints whose modifiers return a modified copy, so that the shared constants
	 * below are never changed.
	 */
	public static class GridBagConstraintsEx extends GridBagConstraints {
		private static final long serialVersionUID = 1L;

		public GridBagConstraintsEx(int anchor, int fill, double weightx, double weighty, int gridwidth) {
			this.anchor = anchor;
			this.fill = fill;
			this.weightx = weightx;
			this.weighty = weighty;
			this.gridwidth = gridwidth;
			this.insets = (Insets) DEFAULT_INSETS.clone();
		}

		public GridBagConstraintsEx copy() {
			GridBagConstraintsEx c = (GridBagConstraintsEx) super.clone();
			c.insets = (Insets) insets.clone();
			return c;
		}

		@Override
		public Object clone() {
			return copy();
		}

		public GridBagConstraintsEx noInsets() {
			return insets(0, 0, 0, 0);
		}

		public GridBagConstraintsEx insets(int all) {
			return insets(all, all, all, all);
		}

		/**
		 * Left and right get horiz, top and bottom get vert; e.g. LEFT.insets(LEFT.insets.left, 0)
		 * keeps the side spacing and drops the vertical one.
		 */
		public GridBagConstraintsEx insets(int horiz, int vert) {
			return insets(vert, horiz, vert, horiz);
		}

		public GridBagConstraintsEx insets(int top, int left, int bottom, int right) {
			GridBagConstraintsEx c = copy();
			c.insets = new Insets(top, left, bottom, right);
			return c;
		}

		public GridBagConstraintsEx insets(Insets in) {
			return insets(in.top, in.left, in.bottom, in.right);
		}

		public GridBagConstraintsEx insetTop(int top) {
			return insets(top, insets.left, insets.bottom, insets.right);
		}

		public GridBagConstraintsEx insetLeft(int left) {
			return insets(insets.top, left, insets.bottom, insets.right);
		}

		public GridBagConstraintsEx insetBottom(int bottom) {
			return insets(insets.top, insets.left, bottom, insets.right);
		}

		public GridBagConstraintsEx insetRight(int right) {
			return insets(insets.top, insets.left, insets.bottom, right);
		}

		public GridBagConstraintsEx insetVert(int vert) {
			return insets(vert, insets.left, vert, insets.right);
		}

		public GridBagConstraintsEx insetHoriz(int horiz) {
			return insets(insets.top, horiz, insets.bottom, horiz);
		}

		/** Moves the cell content one indent step to the right. */
		public GridBagConstraintsEx indent() {
			return insetLeft(insets.left + INDENT);
		}

		public GridBagConstraintsEx width(int gridWidth) {
			GridBagConstraintsEx c = copy();
			c.gridwidth = gridWidth;
			return c;
		}

		public GridBagConstraintsEx anchor(int anchor) {
			GridBagConstraintsEx c = copy();
			c.anchor = anchor;
			return c;
		}

		public GridBagConstraintsEx fill(int fill) {
			GridBagConstraintsEx c = copy();
			c.fill = fill;
			return c;
		}

		public GridBagConstraintsEx weight(double weightX, double weightY) {
			GridBagConstraintsEx c = copy();
			c.weightx = weightX;
			c.weighty = weightY;
			return c;
		}

		/** An explicit cell; GridBagManager then places the component there. */
		public GridBagConstraintsEx gridLoc(int x, int y) {
			GridBagConstraintsEx c = copy();
			c.gridx = x;
			c.gridy = y;
			return c;
		}
	}

	private static final int REM = GridBagConstraints.REMAINDER;

	public static final GridBagConstraintsEx LEFT = new GridBagConstraintsEx(GridBagConstraints.WEST, GridBagConstraints.NONE, 0, 0, 1);
	public static final GridBagConstraintsEx RIGHT = new GridBagConstraintsEx(GridBagConstraints.EAST, GridBagConstraints.NONE, 0, 0, 1);
	public static final GridBagConstraintsEx CENTER = new GridBagConstraintsEx(GridBagConstraints.CENTER, GridBagConstraints.NONE, 0, 0, 1);
	public static final GridBagConstraintsEx TOPLEFT = new GridBagConstraintsEx(GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, 0, 0, 1);
	public static final GridBagConstraintsEx TOPRIGHT = new GridBagConstraintsEx(GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, 0, 0, 1);
	public static final GridBagConstraintsEx FILLX = new GridBagConstraintsEx(GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 1, 0, 1);
	public static final GridBagConstraintsEx FILLY = new GridBagConstraintsEx(GridBagConstraints.NORTHWEST, GridBagConstraints.VERTICAL, 0, 1, 1);
	public static final GridBagConstraintsEx FILLALL = new GridBagConstraintsEx(GridBagConstraints.CENTER, GridBagConstraints.BOTH, 1, 1, 1);

	public static final GridBagConstraintsEx LEFT_REMAINX = LEFT.width(REM);
	public static final GridBagConstraintsEx RIGHT_REMAINX = RIGHT.width(REM);
	public static final GridBagConstraintsEx FILLX_REMAINX = FILLX.width(REM);
	public static final GridBagConstraintsEx FILLALL_REMAINX = FILLALL.width(REM);

	/** One nesting level: a container and the cursor in it. */
	private static class Level {
		final Container mContainer;
		int mRow;
		int mCol;

		Level(Container c) {
			mContainer = c;
		}
	}

	private final Deque<Level> mStack = new ArrayDeque<>();

	public GridBagManager(Container c) {
		if (c instanceof RootPaneContainer)
			c = ((RootPaneContainer) c).getContentPane();
		c.setLayout(new GridBagLayout());
		mStack.push(new Level(c));
	}

	public static GridBagManager layout(Container c) {
		return new GridBagManager(c);
	}

	public Container getCurrentContainer() {
		return mStack.peek().mContainer;
	}

	// ---------------------------------------------------------------------------------------
	// Adding

	public <T extends Component> T add(T c) {
		return add(c, LEFT);
	}

	/**
	 * Adds c at the cursor of the current container and moves the cursor right by the
	 * constraint's width. A REMAINDER width fills the rest of the row.
	 */
	public <T extends Component> T add(T c, GridBagConstraints gbc) {
		Level lvl = mStack.peek();
		GridBagConstraints cs = (GridBagConstraints) gbc.clone();
		if (cs.insets != null)
			cs.insets = (Insets) cs.insets.clone();
		if (cs.gridx == GridBagConstraints.RELATIVE)
			cs.gridx = lvl.mCol;
		if (cs.gridy == GridBagConstraints.RELATIVE)
			cs.gridy = lvl.mRow;
		lvl.mContainer.add(c, cs);
		if (cs.gridwidth == GridBagConstraints.REMAINDER) {
			// The cell ends its row, so whatever follows starts the next one.
			lvl.mRow = cs.gridy + 1;
			lvl.mCol = 0;
		} else {
			lvl.mCol = cs.gridx + Math.max(1, cs.gridwidth);
		}
		return c;
	}

	/** Like add(c, gbc), but the cell spans gridWidth columns. */
	public <T extends Component> T add(T c, GridBagConstraints gbc, int gridWidth) {
		GridBagConstraints cs = (GridBagConstraints) gbc.clone();
		cs.gridwidth = gridWidth;
		return add(c, cs);
	}

	public JLabel add(String text) {
		return add(new JLabel(text), LEFT);
	}

	public JLabel add(String text, GridBagConstraints gbc) {
		return add(new JLabel(text), gbc);
	}

	/** A label followed by the component it names. */
	public <T extends Component> T add(String label, T c) {
		return add(label, c, LEFT);
	}

	public <T extends Component> T add(String label, T c, GridBagConstraints gbc) {
		JLabel lbl = add(label);
		lbl.setLabelFor(c);
		return add(c, gbc);
	}

	public <T extends Component> T addNl(T c) {
		T r = add(c);
		newline();
		return r;
	}

	public <T extends Component> T addNl(T c, GridBagConstraints gbc) {
		T r = add(c, gbc);
		newline();
		return r;
	}

	public JLabel addNl(String text) {
		JLabel r = add(text);
		newline();
		return r;
	}

	public JLabel addNl(String text, GridBagConstraints gbc) {
		JLabel r = add(text, gbc);
		newline();
		return r;
	}

	/** Adds c inside a scroll pane; returns c itself. */
	public <T extends Component> T addScroll(T c, GridBagConstraints gbc) {
		add(new JScrollPane(c), gbc);
		return c;
	}

	/** An empty cell that takes the spare width, pushing the cells after it to the right. */
	public JComponent addFillX() {
		return add((JComponent) Box.createHorizontalGlue(), FILLX.noInsets());
	}

	/** Like addFillX(), but at least minWidth pixels wide. */
	public Component addFillX(int minWidth) {
		Component c = Box.createRigidArea(new Dimension(minWidth, 0));
		return add(c, FILLX.noInsets());
	}

	/** An empty row part that takes the spare height, pushing the rows above it up. */
	public Component addFillY() {
		return add(Box.createVerticalGlue(), FILLY.noInsets());
	}

	public Component addFillAll() {
		return add(Box.createGlue(), FILLALL.noInsets());
	}

	/** An empty cell one indent step wide. */
	public Component indent() {
		return add(Box.createRigidArea(new Dimension(INDENT, 0)), LEFT.noInsets());
	}

	/** Leaves the current cell empty. */
	public void advance() {
		mStack.peek().mCol++;
	}

	public void newline() {
		Level lvl = mStack.peek();
		lvl.mRow++;
		lvl.mCol = 0;
	}

	// ---------------------------------------------------------------------------------------
	// Nesting

	/**
	 * Adds pnl to the current container with gbc and makes it the current container, laid out
	 * by this manager until pop().
	 */
	public <T extends Container> T push(T pnl, GridBagConstraints gbc) {
		add(pnl, gbc);
		pnl.setLayout(new GridBagLayout());
		mStack.push(new Level(pnl));
		return pnl;
	}

	public JPanel push(GridBagConstraints gbc) {
		return push(new JPanel(), gbc);
	}

	/** A nested panel with a titled border; a null or empty title gives no border. */
	public JPanel push(String title, GridBagConstraints gbc) {
		JPanel pnl = new JPanel();
		if (title != null && !title.isEmpty())
			pnl.setBorder(new ATitledBorder(title, pnl));
		return push(pnl, gbc);
	}

	public JPanel pushFill() {
		return push(FILLALL);
	}

	public JPanel pushFill(String title) {
		return push(title, FILLALL);
	}

	public JPanel pushFillAllRemainX() {
		return push(FILLALL_REMAINX);
	}

	public JPanel pushFillAllRemainX(String title) {
		return push(title, FILLALL_REMAINX);
	}

	public JPanel pushFillX() {
		return push(FILLX);
	}

	public JPanel pushFillX(String title) {
		return push(title, FILLX);
	}

	public JPanel pushFillXRemainX() {
		return push(FILLX_REMAINX);
	}

	public JPanel pushFillXRemainX(String title) {
		return push(title, FILLX_REMAINX);
	}

	public JPanel pushFillY() {
		return push(FILLY);
	}

	public JPanel pushNoFill() {
		return push(LEFT);
	}

	public JPanel pushNoFill(String title) {
		return push(title, LEFT);
	}

	public JPanel pushRemainX() {
		return push(LEFT_REMAINX);
	}

	public JPanel pushRemainX(String title) {
		return push(title, LEFT_REMAINX);
	}

	/** Returns to the container that was current before the last push. */
	public Container pop() {
		if (mStack.size() <= 1)
			throw new IllegalStateException("GridBagManager: pop without push");
		mStack.pop();
		return mStack.peek().mContainer;
	}

	public Container popNl() {
		Container c = pop();
		newline();
		return c;
	}
}
