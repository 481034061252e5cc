/*
 * Builds a dialog that inserts a vertex on one polygon edge. The edge runs from vertex afterVert
 * (point B) to the next vertex (point A), wrapping to the first point when afterVert is the last
 * vertex. The user chooses which endpoint the offset is measured from and types an offset. Apply
 * converts it to internal units and runs ShapeCommands.insertVertex through Cp.exec at index
 * afterVert+1, then refreshes the view. A DbTransaction opened after the dialog is shown is closed
 * when the window is closing.
 */
package com.velvevik.orbit.ui;

import com.velvevik.acl.ALog;
import com.velvevik.acl.Unit;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbHistory;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.geom.AGeom;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.APolygon;
import com.velvevik.acl.geom.ARect;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.cmd.ShapeCommands;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

public class AddVertexUI {

	/**
	 * Only static members are used from outside: the factory and the nested dialog.
	 */
	protected AddVertexUI() {}

	public static AddVertexDlg createDlg(Window owner, Db db,
			ShapeCommands.OwnedGeom<?> ownedGeom, int afterVert) {
		return new AddVertexDlg(owner, db, ownedGeom, afterVert);
	}

	public static class AddVertexDlg extends DesignDialog {

		protected AGeom			mGeom;
		protected APolygon		mPoly;
		protected int			mAfterVert;
		protected JRadioButton 	mFromA, mFromB;
		protected JTextField	mOffset;
		protected JButton		mBtnApply;
		protected JButton		mBtnClose;
		protected DbHistory.DbTransaction mTransaction;

		/**
		 * @param ownedGeom
		 * 		the owned shape (or rect converted to polygon)
		 * @param afterVert
		 * 		add new vertex AFTER the specified vertex (0-based).
		 */
		public AddVertexDlg(Window owner, final Db db,
				ShapeCommands.OwnedGeom<?> ownedGeom, int afterVert) {
			super(db, owner);
			mGeom = ownedGeom.getGeom();
			mAfterVert = afterVert;
			// A rectangle is turned into a polygon so that its corners can take an extra vertex.
			if (mGeom instanceof ARect)
				mGeom = mGeom.toPoly();
			// For any other geometry, an invalid index or a missing design, the constructor
			// returns before adding content or calling setVisible, so nothing is shown.
			if (!(mGeom instanceof APolygon))
				return;
			mPoly = (APolygon)mGeom;
			// Valid indexes run from 0 to count-1; with 4 points that is 0 to 3.
			if (afterVert < 0 || afterVert > mPoly.getPointCount()-1) {
				ALog.logError("Attempt to add a vertex to %s after invalid vertex index %d.",
						ownedGeom.getGeom(), afterVert);
				return;
			}
			APoint2D ptB = mPoly.getPoint(afterVert);
			final int newVertIdx = afterVert + 1;
			// With 4 points and afterVert 3, the test 3 > 2 picks the first point, giving the
			// closing edge. With afterVert 1, A is point 2 and the new vertex takes index 2.
			final APoint2D ptA = (afterVert > mPoly.getPointCount() - 2) ?
					mPoly.getFirstPoint() : mPoly.getPoint(newVertIdx);
			Design design = Design.getDesign(db);
			if (design == null)
				return;
			// The length is whole microns, using integer division: for example, a distance of 2500
			// with 1000 internal units per micron gives 2, shown as "2.00".
			final long lenMic = ptA.distance(ptB) / (int)design.getInternalPerMicron();
			String strLen = String.format("%,.02f", (double)lenMic);

			setTitle("Add Vertex");

			GridBagManager l = new GridBagManager(getContentPane());

			l.newline();
			l.push("Edge", GridBagManager.LEFT);
			l.addNl("A: " + ptA.toString());
			l.addNl("B: " + ptB.toString());
			l.newline();
			l.addNl("Length:  " + strLen + " microns");
			l.popNl();

			l.push("New Vertex", GridBagManager.CENTER);

			l.newline();
			mFromA = (JRadioButton)l.add(new JRadioButton("Distance from pt A"));
			mFromA.setToolTipText("Distance from first point");
			mFromA.addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(final ItemEvent e) {
				}
			});
			mFromB = (JRadioButton)l.add(new JRadioButton("Distance from pt B"));
			mFromB.setToolTipText("Distance from second point");
			// Grouping makes the two choices mutually exclusive; mFromA is selected further down,
			// after layout.
			UIUtil.groupButtons(new AbstractButton[]{mFromA, mFromB});

			l.addFillY();

			l.newline();

			l.add("   Offset (microns):");
			mOffset = (JTextField)l.addNl(new JTextField(10));
			mOffset.setToolTipText("Offset to create vertex");
			mOffset.setEditable(true);


			l.popNl();
			l.push("", GridBagManager.CENTER);
			mBtnApply = (JButton)l.add(new JButton("Apply"));
			mBtnApply.setEnabled(true);
			mBtnClose = (JButton)l.add(new JButton("Close"));
			mBtnApply.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					Unit unit = getUnitDist();
					// The typed offset is parsed into internal units and cut to whole microns,
					// then multiplied back for the command. For example, 1500 internal units at
					// 1000 per micron becomes 1 micron, which is sent as 1000.
					long userLenMic = unit.fromUserString(mOffset.getText()) / (int)design.getInternalPerMicron();
					if (userLenMic < 0) {
						ALog.logInfo("Invalid offset specified.");
						return;
					}
					// The offset is compared with the edge length in whole microns, so it may
					// equal the length but not exceed it.
					if (lenMic < userLenMic) {
						ALog.logInfo("Offset specified cannot be bigger than length of edge.");
						return;
					}
					// The selected endpoint is passed first and the other endpoint second, along
					// with the offset and the new vertex index.
					APoint2D startPt = mFromA.isSelected() ? ptA : ptB;
					APoint2D endPt = mFromA.isSelected() ? ptB : ptA;
					Cp.exec("ShapeCommands.insertVertex(iseShape, %dL, %dL, %dL, %dL, %dL, %d)",
							startPt.getX(), startPt.getY(),
							endPt.getX(), endPt.getY(),
							userLenMic * (int)design.getInternalPerMicron(),
							newVertIdx);
					OrbitIO.getApp().refreshCurrentView(false);
				}
			});

			l.pop();
			mFromA.setSelected(true);
			UIUtil.enableEscCloseDefaultMinSize(this, mBtnClose, mBtnApply);
			pack();
			setVisible(true);
			// The minimum size is set after pack, so it equals the packed preferred size.
			setMinimumSize(getPreferredSize());
			UIUtil.center(this);
			// The transaction uses OrbitIO.getCurDb(), not the db given to the constructor, and
			// stays open until windowClosing closes it.
			mTransaction = DbHistory.newDbTransaction(OrbitIO.getCurDb(), "Add Vertices");
			addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosing(WindowEvent e) {
					mTransaction.close();
				}
			});
		}
	}
}
