/*
 * Builds and shows a dialog that moves one edge of a polygon, or of a rectangle turned into a
 * polygon, by typed X and Y offsets. The constructor checks the geometry, the first vertex index
 * and the design, lays out the fields and buttons, and wires Apply. Each Apply maps the shape's
 * edit points into world space, picks those at the afterVert indices and passes them to
 * ShapeCommands.move. It then maps the same array back to device-relative points and sends
 * command-processor calls inside one transaction. A separate transaction is opened once the dialog
 * is visible and closed when the window closes.
 */
package com.velvevik.orbit.ui;

import com.velvevik.acl.ALog;
import com.velvevik.acl.APair;
import com.velvevik.acl.AStream;
import com.velvevik.acl.ATransformUtil;
import com.velvevik.acl.Unit;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbHistory;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.geom.ACircle;
import com.velvevik.acl.geom.AGeom;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.APolygon;
import com.velvevik.acl.geom.ARect;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.cmd.ShapeCommands;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.AffineTransform;
import java.util.Arrays;
import java.util.Optional;
import java.util.stream.Stream;

import javax.swing.JButton;
import javax.swing.JTextField;

/**
 * Run the move edge command.
 */
public class MoveEdgeUI {

	/**
	 * Not meant to be instantiated directly.
	 */
	protected MoveEdgeUI(){
		// Only constructed by sub class
	}

	//----------------------------------------------------------------------------

	public static MoveEdgeDlg createDlg(Window owner, Db db, ShapeCommands.HierGeom<?> hierGeom,
		int[] afterVert,
		ShapeCommands.NeighborPoints snapPts,
		ShapeCommands.SnapAngle snapAngle
	){
		// Building the dialog also shows it, because the constructor ends with setVisible(true).
		return new MoveEdgeDlg(owner, db, hierGeom, afterVert, snapPts, snapAngle);
	}

	//----------------------------------------------------------------------------

	/**
	 * Dialog for entering moving an edge.
	 */
	public static class MoveEdgeDlg extends DesignDialog {

		/** X-offset GUI entry */
		protected JTextField mOffsetX;

		/** Y-offset GUI entry */
		protected JTextField mOffsetY;

		/** The 'Apply' button */
		protected JButton mBtnApply;

		/** The 'Close' button */
		protected JButton mBtnClose;

		/**
		 * Opened only after the dialog becomes visible and closed in windowClosing; stays null
		 * when the constructor returns early.
		 */
		protected	DbHistory.DbTransaction mTransaction;

		/**
		 * Dialog for entering moving an edge
		 * @param owner
		 * @param db
		 * @param hierGeom
		 * @param afterVert
		 * @param snapPts
		 * @param snapAngle
		 */
		public MoveEdgeDlg(Window owner, Db db, ShapeCommands.HierGeom<?> hierGeom, int[] afterVert,
			ShapeCommands.NeighborPoints snapPts, ShapeCommands.SnapAngle snapAngle
		){
			// The super call must come first, so a null hierGeom still yields a dialog, but one
			// with no content that is never shown.
			super(db, owner);

			if(hierGeom == null)
				return;

			DevicePath devPath = hierGeom.getPath();
			AffineTransform hierX = hierGeom.getPathTransform();
			AGeom geom = hierGeom.getGeom();

			// Circles are logged and rejected before layout, so no dialog appears for them.
			if(geom instanceof ACircle){
				ALog.logInfo("Not supporting circle editing parametrically yet");
				return;
			}

			// A rectangle is converted so it can be indexed by vertex like a polygon; any other
			// non-polygon is dropped without a log message.
			if(geom instanceof ARect) geom = geom.toPoly();
			if(!(geom instanceof APolygon)) return;
			APolygon poly = (APolygon)geom;

			// Only afterVert[0] is range-checked: a 4-point polygon accepts 0 to 3.
			if((afterVert[0] < 0) || (afterVert[0] > (poly.getPointCount() - 1))){
				ALog.logError("Attempt to move edge of %s with invalid vertex index %d.",
					hierGeom.getGeom(), afterVert[0]);
				return;
			}

			Design design = Design.getDesign(db);
			if(design == null)
				return;

			setTitle("Move Edge");

			GridBagManager l = new GridBagManager(this.getContentPane());
			l.newline();
			l.push("", GridBagManager.CENTER);

			l.newline();
			l.addNl("Offset by (microns):");
			l.add("X:");
			mOffsetX = l.addNl(new JTextField("0", 10));
			mOffsetX.setToolTipText("X-Offset");
			mOffsetX.setEditable(true);
			l.add("Y:");
			mOffsetY = l.addNl(new JTextField("0", 10));
			mOffsetY.setToolTipText("Y-Offset");
			mOffsetY.setEditable(true);

			l.popNl();
			l.push("", GridBagManager.CENTER);

			mBtnApply = l.add(new JButton("Apply"));
			mBtnApply.setEnabled(true);
			mBtnClose = l.add(new JButton("Close"));

			mBtnApply.addActionListener(new ActionListener(){
				@Override
				public void actionPerformed(ActionEvent e){
					// Both entries are parsed into long values through the dialog's distance unit.
					Unit unit = getUnitDist();
					long offsetX = unit.fromUserString(mOffsetX.getText());
					long offsetY = unit.fromUserString(mOffsetY.getText());

					// The points come from hierGeom.getGeom() rather than the converted polygon,
					// so afterVert indexes this list.
					APoint2D[] grabPtsWorld = ShapeCommands.getEditPoints(hierGeom.getGeom())
						.map(pt -> pt.transform(hierX))
						.toArray(APoint2D[]::new);

					// Selects points in afterVert order: {2,3} gives grabPtsWorld[2] then
					// grabPtsWorld[3].
					APoint2D[] editPtsWorld = Arrays.stream(afterVert)
						.mapToObj(idx -> grabPtsWorld[idx])
						.toArray(APoint2D[]::new);
					APoint2D xlate = new APoint2D(offsetX, offsetY);

					Optional<APair<Integer, APoint2D>> newPt = ShapeCommands.move(editPtsWorld, xlate, snapPts, snapAngle);

					// Transform all the points to local and update this geometry
					Stream<APoint2D> devRelPts = Arrays.stream(editPtsWorld).map(pt -> getDeviceRelativePt(devPath, pt));

					// then send through command processor
					try(DbHistory.DbTransaction trans = DbHistory.newDbTransaction(getDb(), "Move Edge")){
						// The mapped stream is lazy, so each point is made device-relative only
						// here, after move has run, and is paired with its index.
						AStream.zip(Arrays.stream(afterVert).boxed(), devRelPts)
							.forEach(idxPt -> {
								Cp.exec("ShapeCommands.moveEditPoint(iseShape, %d, %dL, %dL)", idxPt.first, idxPt.second.getX(), idxPt.second.getY());
							});
						newPt.ifPresent(idxPt -> {
							// A new point flagged 0 goes in at afterVert[0]; otherwise it goes
							// after afterVert[1]. For {2,3} that is index 2 or index 4.
							int idx = idxPt.first == 0 ? afterVert[0] : afterVert[1]+1;
							APoint2D pt = getDeviceRelativePt(devPath, idxPt.second);
							Cp.exec("ShapeCommands.insertVertex(iseShape, %d, %dL, %dL)", idx, pt.getX(), pt.getY());
						});
					}
					// Runs after the transaction has closed, so the view shows the committed edit.
					OrbitIO.getApp().refreshCurrentView(false);
				}
			});


			l.pop();

			UIUtil.enableEscCloseDefaultMinSize(this, mBtnClose, mBtnApply);

			pack();
			setVisible(true);
			// Set after pack so the minimum matches the packed layout.
			setMinimumSize(getPreferredSize());
			UIUtil.center(this);

			mTransaction = DbHistory.newDbTransaction(mDb, "Move Edge");
			addWindowListener(new WindowAdapter(){
				@Override
				public void windowClosing(WindowEvent e){
					mTransaction.close();
				}
			});
		}

		//----------------------------------------------------------------------------

		public APoint2D getDeviceRelativePt(DevicePath dp, APoint2D worldPt){
			// A null path means world and device coordinates coincide; otherwise the inverse path
			// transform maps world points back.
			if(dp == null) return worldPt;
			return worldPt.transform(ATransformUtil.inverse(dp.getTransform()));
		}

	}
}
