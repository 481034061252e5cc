package com.velvevik.orbit.factory;

import bsh.EvalError;
import bsh.Interpreter;

import com.velvevik.acl.AGridUtil;
import com.velvevik.acl.ALog;
import com.velvevik.acl.APair;
import com.velvevik.acl.ATransformUtil;
import com.velvevik.acl.FilteringIterator;
import com.velvevik.acl.IterableIterator;
import com.velvevik.acl.StreamIterableIterator;
import com.velvevik.acl.app.Settings;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.PadTemplate;
import com.velvevik.acl.db.std.Personality;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.geom.AGeom;
import com.velvevik.acl.geom.AGeomUtil;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.ARect;
import com.velvevik.acl.topology.Binner;
import com.velvevik.acl.xml.AXDomUtil;
import com.velvevik.lic.LSession;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierInst;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.Personalities;
import com.velvevik.orbit.automation.BumpFactoryData;
import com.velvevik.orbit.automation.BumpRatioOptimizer;
import com.velvevik.orbit.automation.placement.PlaceableFactory;
import com.velvevik.orbit.automation.placement.PlaceableItem;
import com.velvevik.orbit.ui.DeleteDeviceUI;
import com.velvevik.orbit.ui.ExternalDeviceUpdateListener;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.w3c.dom.Element;

/**
 * Creates matrices of devices (or, more likely, cover cells) within an owner device.
 */
public class DeviceMatrixFactory {

	// This field is set on the placed bumps as a means to distinguish them for deletion when necessary.
	public static final String FLD_FACTORY_CREATED = "DeviceMatrixFactory.created";

	public static final String SettingSection = DeviceMatrixFactory.class.getName();
	public static final String SettingShortNames = "UseShortNames";
	public static boolean SettingShortNamesDflt = true;

	public static final String DEFAULT_BUMP_BASENAME = "Bump";
	public static final String DEFAULT_BALL_BASENAME = "Ball";
	public static final String DEFAULT_PIN_BASENAME = "Pin";

	public static final String RatioDriveShorted = "RatioDrivenShorted";

	/**
	 * The template that holds the device matrices.
	 */
	protected DeviceTemplate mMatrixOwner;

	/**
	 * A factory for creating individual items within the matrix (e.g. bumps).
	 */
	protected PlaceableFactory<DbObject> mPlaceableFactory;

	/**
	 * Pad shape, size and layer parameters for a matrix.
	 */
	protected static class MatrixParms {
		protected PadTemplate.PadShapeStyle mShape;

		protected long mSize, mSize2;

		protected String mLayer;

		public MatrixParms(String shape, long nextSize, String nextLayer) {
			// valueOf throws IllegalArgumentException for a shape name that is not a PadShapeStyle
			// constant. This constructor leaves mSize2 at 0.
			mShape = PadTemplate.PadShapeStyle.valueOf(shape);
			mSize = nextSize;
			mLayer = nextLayer;
		}

		public MatrixParms(String shape, long nextSize, long nextSize2, String nextLayer) {
			mShape = PadTemplate.PadShapeStyle.valueOf(shape);
			mSize = nextSize;
			mSize2 = nextSize2;
			mLayer = nextLayer;
		}

		public PadTemplate.PadShapeStyle getShape() {
			return mShape;
		}

		public void setShape(PadTemplate.PadShapeStyle nextShape) {
			mShape = nextShape;
		}

		public long getSize() {
			return mSize;
		}

		public long getSize2() {
			return mSize2;
		}

		public void setSize(long nextSize) {
			mSize = nextSize;
		}

		public void setSize2(long nextSize2) {
			mSize2 = nextSize2;
		}

		public String getLayer() {
			return mLayer;
		}

		public void setLayer(String nextLayer) {
			mLayer = nextLayer;
		}
	}

	/**
	 * The base name of the bumps.
	 */
	protected String mBumpBaseName = "Bump";

	/**
	 * True if the mBumpBaseName should be interpreted as a script.
	 */
	protected boolean mBumpNameIsScript = false;

	/**
	 * The rotation, in degrees, by which the bumps should be rotated.
	 */
	protected float mItemRotation = 0.0f;

	/**
	 * True if the bumps should be mirrored. This boolean value interacts with the mItemRotation field.
	 */
	protected boolean mItemMirror = false;

	/**
	 * True if the bumps should be staggered.
	 */
	protected boolean mStagger = false;

	protected long mCornerKeepoutX = 0;

	protected long mCornerKeepoutY = 0;

	protected ARect[] mCornerKeepouts = null; // set up after owner die inited

	protected long mShiftL = 0;

	protected long mShiftR = 0;

	protected long mShiftT = 0;

	protected long mShiftB = 0;

	protected float mRotateL = 0.0F;

	protected float mRotateR = 0.0F;

	protected float mRotateT = 0.0F;

	protected float mRotateB = 0.0F;

	protected long mPadR = 0;

	protected long mPadT = 0;

	protected long mPadL = 0;

	protected long mPadB = 0;

	/**
	 * Initializes this DeviceMatrixFactory for the owner template with the given key.
	 *
	 * @throws LSession.NoLicenseException
	 */
	public DeviceMatrixFactory(Db db, String ownerTemplateKeyStr) throws LSession.NoLicenseException {
		mMatrixOwner = (DeviceTemplate) db.getByKeyStr(DeviceTemplate.class, ownerTemplateKeyStr);
		if (mMatrixOwner == null)
			ALog.logError("There is no DeviceTemplate named '%s'.", ownerTemplateKeyStr);

		preparePlacedBumps();
	}

	private void preparePlacedBumps() {
		if (mMatrixOwner == null)
			return;
		Db db = mMatrixOwner.getDb();
		ARect localBound = mMatrixOwner.getBounds(true).getBounds();

		for (Layer l : db.getObjects(Layer.class)) {
			Binner<APair<ARect, HierInst<?>>> binner = new Binner<>();
			binner.setWorld(localBound);
			mPlacedBumpMap.put(l, binner);
		}

		int load = 0;
		// Existing BUMP devices and BUMPPAD pins are loaded so that new bumps keep minPitch from
		// them as well. Each entry keeps the bump's bounds, keyed at its center.
		for (DevicePath dp : mMatrixOwner.getDescendantOnSubstrate()) {
			DeviceTemplate dt = dp.getDeviceTemplate();
			if (dt.getType() != DeviceTemplate.Type.BUMP) {
				continue;
			}
			ARect relBB = dp.getBB();

			for (Layer l : new StreamIterableIterator<>(dt.getLayersInUse())) {
				// Assumes every layer a bump uses was among the database layers binned above.
				Binner<APair<ARect, HierInst<?>>> binner = mPlacedBumpMap.get(l);
				binner.insert(new APair<>(relBB, new HierInst<>(dp.getParent(), dp.getDevice())), new ARect(relBB.center(), relBB.center()));
			}
			load++;
		}

		for (HierInst<PinTemplate> hip : mMatrixOwner.getPinsAndDescendants(true)) {
			PinTemplate pt = hip.getDbObject();
			if (pt.getType() != PinTemplate.Type.BUMPPAD) {
				continue;
			}
			DevicePath dp = hip.getPath();
			ARect relBB = dp.getBBOfChildObj(hip.getDbObject(), false);

			for (Layer l : new StreamIterableIterator<>(pt.getLayersInUse())) {
				Binner<APair<ARect, HierInst<?>>> binner = mPlacedBumpMap.get(l);
				binner.insert(new APair<>(relBB, hip), new ARect(relBB.center(), relBB.center()));
			}
			load++;
		}

		ALog.logDebug("Load %d placed bumps", load);

	}

	public void setPlaceableFactory(PlaceableFactory<DbObject> placeableFactory) {
		this.mPlaceableFactory = placeableFactory;
	}

	/**
	 * Sets the base name for the bumps.
	 */
	public void setBumpBaseName(String baseName) {
		mBumpBaseName = baseName;
	}

	public void setBumpNameIsScript(boolean b) {
		mBumpNameIsScript = b;
	}

	/**
	 * Sets the rotation, in degrees, by which the bumps should be rotated.
	 */
	public void setItemRotation(float f) {
		mItemRotation = f;
	}

	/**
	 * Sets whether or not the bumps should be mirrored.
	 */
	public void setItemMirror(boolean mirror) {
		mItemMirror = mirror;
	}

	/**
	 * Sets the size of the rectangular areas in the corners of the die in which no bumps are placed. These areas are
	 * relative to the die's orientation, not the bump grid's.
	 */
	public void setCornerKeepouts(long x, long y) {
		mCornerKeepoutX = x;
		mCornerKeepoutY = y;
	}

	/**
	 * Specifies whether the bumps should be staggered (set to true) or not (set to false).
	 */
	public void setStagger(boolean b) {
		mStagger = b;
	}

	/**
	 * Sets the amounts by which bump patterns along the four sides of the grid (left (L), right (R), top (T), and
	 * bottom (B)) should be shifted.
	 */
	public void setShift(long left, long right, long top, long bottom) {
		mShiftL = left;
		mShiftR = right;
		mShiftT = top;
		mShiftB = bottom;
	}

	/**
	 * Sets the amounts by which bump patterns along the four sides of the grid (left (L), right (R), top (T), and
	 * bottom (B)) should be rotated.
	 */
	public void setRotate(float left, float right, float top, float bottom) {
		mRotateL = left;
		mRotateR = right;
		mRotateT = top;
		mRotateB = bottom;
	}

	/**
	 * Sets the padding by which the cover cell will be grown (after the bumps are placed).
	 */
	public void setPadding(long left, long right, long top, long bottom) {
		mPadL = left;
		mPadR = right;
		mPadT = top;
		mPadB = bottom;
	}

	/**
	 * Prepares the BumpFactoryData of a center matrix for storage.
	 *
	 * @param groupTmplt
	 * @param cols
	 * @param rows
	 * @param dx
	 * @param dy
	 * @return
	 */
	private BumpFactoryData createCenterMatrixBumpFactoryData(DeviceTemplate groupTmplt, int cols, int rows, long dx, long dy) {
		BumpFactoryData bfd = BumpFactoryData.getForTemplate(groupTmplt, true);
		bfd.setFactoryType(BumpFactoryData.BumpFactoryType.CENTER_MATRIX);
		bfd.setBumpBaseName(mBumpBaseName);
		bfd.setBumpNameIsScript(mBumpNameIsScript);
		bfd.setCornerKeepoutX(mCornerKeepoutX);
		bfd.setCornerKeepoutY(mCornerKeepoutY);
		bfd.setPaddingR(mPadR);
		bfd.setPaddingT(mPadT);
		bfd.setPaddingL(mPadL);
		bfd.setPaddingB(mPadB);
		bfd.setDx(dx);
		bfd.setDy(dy);
		bfd.setRows(rows);
		bfd.setCols(cols);
		bfd.setStagger(mStagger);
		bfd.setMinPitch(minPitch);

		return bfd;
	}

	/**
	 * Creates a cover cell with a matrix of bumps centered in the die. The bump grid may extend into the corner
	 * keepouts (if specified) but no bumps will be placed within the corner keepouts.
	 *
	 * @param cols The number of bump columns to create.
	 * @param rows The number of bump rows to create.
	 * @param dx   The distance between adjacent bumps in the x direction.
	 * @param dy   The distance between adjacent bumps in the y direction.
	 */
	public Device createCenterMatrix(int cols, int rows, long dx, long dy) {
		if (mPlaceableFactory == null) {
			ALog.logError("PlaceableFactory not set in DeviceMatrix factory before calling createCenterMatrix().");
			return null;
		}

		Device groupDevice;
		DeviceTemplate groupTmplt;

		ARect itemBounds = mPlaceableFactory.getTransformedItemBounds(mItemMirror, mItemRotation);
		long bw = itemBounds.width();
		long bh = itemBounds.height();

		// The grid spans pitch times gaps plus one item. For example, 4 columns at dx 100 with an
		// item 40 wide gives w = 340.
		long w = (cols - 1) * dx + bw;
		long h = (rows - 1) * dy + bh;

		// The center of the die
		ARect bounds = new ARect(-w / 2, -h / 2, w / 2, h / 2); // relative to matrix's origin
		if (mStagger) {
			// Odd rows shift right by dx/2, so the cover bounds widen by dx/4 on each side. startX
			// shifts left by dx/4 to keep the staggered grid centered.
			bounds.expandBy(dx / 4, 0, dx / 4, 0);
		}

		APoint2D loc = new APoint2D(mMatrixOwner.getBB().center());
		boolean shortNames = (Boolean) Settings.get(SettingSection, SettingShortNames, SettingShortNamesDflt);
		groupDevice = prepareToPlaceBumps(loc, bounds, shortNames ? "Center": "CenterMatrix");
		groupTmplt = groupDevice.getTemplate();

		// Now, go through the grid and place the bumps.
		ARect btbounds = mPlaceableFactory.getTransformedItemBounds(mItemMirror, mItemRotation);
		// Subtracting the item's lower-left corner turns the grid edge into the item origin, so
		// the item's bounds, not its origin, start at the grid edge.
		long startX = -btbounds.getLL().getX() - (w / 2) - (mStagger ? dx / 4 : 0);
		long startY = -btbounds.getLL().getY() - (h / 2);

		int placed = 0;
		long x, y;
		long stagger;

		// Place bumps.
		for (int row = 0; row < rows; ++row) {
			// Determine the initial y (row) position for this row.
			y = startY + row * dy;
			stagger = mStagger ? (row % 2) * (dx / 2) : 0;
			for (int col = 0; col < cols; ++col) {
				x = startX + col * dx + stagger;
				// placed only counts successes, so keepout or pitch rejections leave no gaps in
				// bump numbers.
				if (placeBump(groupDevice, groupTmplt, x, y, 0.0f, placed, mMatrixOwner.getType())) {
					++placed;
				}
			}
		}

		addPadding(groupDevice);

		ALog.logInfo("Placed %d %ss.", placed, mPlaceableFactory.getItemDescription());
		donePlacingBumps();
		BumpFactoryData bfd = createCenterMatrixBumpFactoryData(groupTmplt, cols, rows, dx, dy);
		mPlaceableFactory.storeParameters(bfd);
		OrbitIO.refreshViewsOf(groupDevice);

		return groupDevice;
	}

	public Device createCenterMatrix(long clearL, long clearR, long clearT, long clearB, long dx, long dy) {
		ARect dieBounds = mMatrixOwner.getBB();
		ARect clearBounds = dieBounds.copy();
		APoint2D dieCenter = clearBounds.center();

		// Shrink the available area so that it excludes the bumps of existing peripheral cover cells.
		for (Device bumpCoverCell : getBumpCoverCells(mMatrixOwner)) {
			DeviceTemplate dt = bumpCoverCell.getTemplate();
			BumpFactoryData bfd = BumpFactoryData.getForTemplate(dt, false);

			if (!bfd.isPeripheral()) {
				continue;
			}

			DevicePath die2Cover = new DevicePath(mMatrixOwner, bumpCoverCell);
			for (Device d : dt.getChildren()) {
				ARect r = d.getBB().transform(die2Cover.getTransform()).getBounds();

				// Each peripheral bump's quadrant decides which side of the free area it trims.
				// The comparisons only ever shrink clearBounds, never grow it.
				switch (AGeomUtil.getQuadrant(r.center(), dieBounds)) {
				case 0: // right side
					if (r.left() < clearBounds.right())
						clearBounds.right(r.left());
					break;
				case 1: // top side
					if (r.bottom() < clearBounds.top())
						clearBounds.top(r.bottom());
					break;
				case 2: // left side
					if (r.right() > clearBounds.left())
						clearBounds.left(r.right());
					break;
				case 3: // bottom side
					if (r.top() > clearBounds.bottom())
						clearBounds.bottom(r.top());
					break;

				default:
					assert false;
					break;
				}
			}
		}

		long staggerAdj = mStagger ? dx / 2 : 0;
		ARect itemBounds = mPlaceableFactory.getTransformedItemBounds(mItemMirror, mItemRotation);
		long itemWidth = itemBounds.width();
		long itemHeight = itemBounds.height();

		long xBorder = clearL + clearR;
		// Integer division floors the count so the grid never exceeds the free width. For example,
		// a width of 1000 with clearances 100 and 100, item width 40 and dx 100 gives (1000 - 200
		// - 40) / 100 + 1 = 8 columns, spanning 740.
		long xCount = (clearBounds.width() - xBorder - itemWidth - staggerAdj) / dx + 1;
		long width = dx * (xCount - 1) + itemWidth + staggerAdj;

		long yBorder = clearT + clearB;
		long yCount = (clearBounds.height() - yBorder - itemHeight) / dy + 1;
		long height = dy * (yCount - 1) + itemHeight;

		long xExtra = clearBounds.width() - width - xBorder;
		// Leftover space is split in proportion to the clearances. Continuing the example, 60
		// spare at 100/200 puts 30 on the left, so left = 130. If both clearances are zero the
		// ratio is 0.0/0.0 = NaN, and the cast yields 0, so all slack goes to the right.
		long xExtraL = (long) (xExtra * (((double) clearL) / ((double) xBorder)));
		long left = clearL + xExtraL;

		long yExtra = clearBounds.height() - height - yBorder;
		long yExtraB = (long) (yExtra * (((double) clearB) / ((double) yBorder)));
		long bottom = clearB + yExtraB;

		// Converts the left offset to coordinates centered on the cover cell, whose origin is
		// placed at dieCenter.
		long l = (-clearBounds.width() / 2 + left);
		long b = (-clearBounds.height() / 2 + bottom);
		ARect bounds = new ARect(l, b, l + width, b + height); // relative to die's origin

		boolean shortNames = (Boolean) Settings.get(SettingSection, SettingShortNames, SettingShortNamesDflt);
		Device groupDevice = prepareToPlaceBumps(dieCenter, bounds, shortNames ? "Center" : "CenterMatrix");
		DeviceTemplate groupTmplt = groupDevice.getTemplate();

		// Now, go through the grid and place the bumps.
		ARect btbounds = mPlaceableFactory.getTransformedItemBounds(mItemMirror, mItemRotation);
		long startX = -btbounds.getLL().getX();
		long startY = -btbounds.getLL().getY();

		int placed = 0;
		long x, y;
		long stagger;

		// Place bumps.
		for (int row = 0; row < yCount; ++row) {
			// Determine the initial y (row) position for this row.
			y = bounds.bottom() + startY + row * dy;
			stagger = mStagger ? (row % 2) * (dx / 2) : 0;
			for (int col = 0; col < xCount; ++col) {
				x = bounds.left() + startX + col * dx + stagger;
				if (placeBump(groupDevice, groupTmplt, x, y, 0.0f, placed, mMatrixOwner.getType())) {
					++placed;
				}
			}
		}

		addPadding(groupDevice);
		ALog.logInfo("Placed %d center %ss in %d columns and %d rows.", placed, mPlaceableFactory.getItemDescription(), xCount, yCount);
		donePlacingBumps();

		// Rows and columns are stored as -1 because this variant derives them from the clearances,
		// which are stored below instead.
		BumpFactoryData bfd = createCenterMatrixBumpFactoryData(groupTmplt, -1, -1, dx, dy);
		bfd.setEdgeClearL(clearL);
		bfd.setEdgeClearR(clearR);
		bfd.setEdgeClearT(clearT);
		bfd.setEdgeClearB(clearB);
		mPlaceableFactory.storeParameters(bfd);

		OrbitIO.refreshViewsOf(groupDevice);

		return groupDevice;
	}

	/**
	 * Creates a cover cell with a matrix of bumps of which only the outer rings along the left, right, top, and bottom
	 * edges of the die are placed.
	 *
	 * @param rings         The number of rings of bumps to create.
	 * @param dieEdgeClearL The minimum distance between the outer bumps and the left die edge.
	 * @param dieEdgeClearR The minimum distance between the outer bumps and the right die edge.
	 * @param dieEdgeClearT The minimum distance between the outer bumps and the top die edge.
	 * @param dieEdgeClearB The minimum distance between the outer bumps and the bottom die edge.
	 * @param dx            The distance between adjacent bumps in the x direction.
	 * @param dy            The distance between adjacent bumps in the y direction.
	 */
	public Device createPeripheralMatrix(int rings, long dieEdgeClearL, long dieEdgeClearR, long dieEdgeClearT, long dieEdgeClearB, long dx, long dy) {
		ARect dieBB = mMatrixOwner.getBB();
		ARect itemBounds = mPlaceableFactory.getTransformedItemBounds(mItemMirror, mItemRotation);
		long itemWidth = itemBounds.width();
		long itemHeight = itemBounds.height();

		long staggerAdj = mStagger ? dx / 2 : 0;
		long xBorder = dieEdgeClearL + dieEdgeClearR;
		long xCount = (dieBB.width() - xBorder - itemWidth - staggerAdj) / dx + 1;
		long width = dx * (xCount - 1) + itemWidth + staggerAdj;

		long yBorder = dieEdgeClearT + dieEdgeClearB;
		long yCount = (dieBB.height() - yBorder - itemHeight) / dy + 1;
		long height = dy * (yCount - 1) + itemHeight;

		long xExtra = dieBB.width() - width - xBorder;
		// Same proportional split of the slack as the center variant. A zero total clearance makes
		// the factor NaN, and the cast yields 0.
		long xExtraL = (long) (xExtra * (((double) dieEdgeClearL) / ((double) xBorder)));
		long left = dieEdgeClearL + xExtraL;

		long yExtra = dieBB.height() - height - yBorder;
		long yExtraB = (long) (yExtra * (((double) dieEdgeClearB) / ((double) yBorder)));
		long bottom = dieEdgeClearB + yExtraB;

		long l = (-dieBB.width() / 2 + left);
		long b = (-dieBB.height() / 2 + bottom);
		ARect bounds = new ARect(l, b, l + width, b + height); // relative to die's origin

		APoint2D loc = dieBB.center();
		boolean shortNames = (Boolean) Settings.get(SettingSection, SettingShortNames, SettingShortNamesDflt);
		Device groupDevice = prepareToPlaceBumps(loc, bounds, shortNames ? "PeriMatrix" : "PeripheralMatrix");
		DeviceTemplate groupTmplt = groupDevice.getTemplate();

		// Now, go through the grid and place the bumps.
		ARect btbounds = mPlaceableFactory.getTransformedItemBounds(mItemMirror, mItemRotation);
		long startX = -btbounds.getLL().getX();
		long startY = -btbounds.getLL().getY();

		int placed = 0;
		long x, y;
		long stagger;

		// Place bumps.
		for (int row = 0; row < yCount; ++row) {
			// Determine the initial y (row) position for this row.
			y = bounds.bottom() + startY + row * dy;
			stagger = mStagger ? (row % 2) * (dx / 2) : 0;
			for (int col = 0; col < xCount; ++col) {
				x = bounds.left() + startX + col * dx + stagger;

				// Only the outer rings of the full grid get bumps. For example, with rings = 2 and
				// xCount = 10, columns 0, 1, 8 and 9 of every row are placed, and all columns of
				// the two bottom and two top rows.
				if (col < rings || col >= xCount - rings || row < rings || row >= yCount - rings) {
					if (placeBump(groupDevice, groupTmplt, x, y, 0.0f, placed, mMatrixOwner.getType()))
						++placed;
				}
			}
		}

		addPadding(groupDevice);
		ALog.logInfo("Placed %d peripheral matrix %ss.", placed, mPlaceableFactory.getItemDescription());
		donePlacingBumps();

		BumpFactoryData bfd = BumpFactoryData.getForTemplate(groupTmplt, true);
		bfd.setFactoryType(BumpFactoryData.BumpFactoryType.PERIPHERAL_MATRIX);
		mPlaceableFactory.storeParameters(bfd);
		bfd.setBumpBaseName(mBumpBaseName);
		bfd.setBumpNameIsScript(mBumpNameIsScript);
		bfd.setCornerKeepoutX(mCornerKeepoutX);
		bfd.setCornerKeepoutY(mCornerKeepoutY);
		bfd.setPaddingR(mPadR);
		bfd.setPaddingT(mPadT);
		bfd.setPaddingL(mPadL);
		bfd.setPaddingB(mPadB);
		bfd.setDx(dx);
		bfd.setDy(dy);
		bfd.setRows(0);
		// Rings are recorded in the columns field, with rows left at 0.
		bfd.setCols(rings);
		bfd.setEdgeClearL(dieEdgeClearL);
		bfd.setEdgeClearR(dieEdgeClearR);
		bfd.setEdgeClearT(dieEdgeClearT);
		bfd.setEdgeClearB(dieEdgeClearB);
		bfd.setStagger(mStagger);
		OrbitIO.refreshViewsOf(groupDevice);

		return groupDevice;
	}

	/**
	 * Places the given number of rings of bumps along the four edges of the die, each ring ringPitch further inside
	 * than the previous one.
	 */
	public Device createPeripheralRings(int rings, long dieEdgeClearL, long dieEdgeClearR, long dieEdgeClearT, long dieEdgeClearB, long bumpPitch, long ringPitch) {
		ARect bounds = new ARect(mMatrixOwner.getBB());
		bounds.expandBy(dieEdgeClearL, dieEdgeClearB, dieEdgeClearR, dieEdgeClearT);

		APoint2D loc = new APoint2D(0, 0);
		boolean shortNames = (Boolean) Settings.get(SettingSection, SettingShortNames, SettingShortNamesDflt);
		Device groupDevice = prepareToPlaceBumps(loc, bounds, shortNames ? "PeriRings" : "PeripheralRings");
		DeviceTemplate groupTmplt = groupDevice.getTemplate();

		long x, y;

		int placed = 0;
		long stagger;
		for (int ring = 0; ring < rings; ++ring) {
			Device first = null;
			Device last = null;

			// Each ring is offset by a growing fraction of the pitch. For example, pitch 100 with
			// 4 rings gives 0, 25, 50, 75. The division happens first, so 100/3*2 gives 66.
			stagger = mStagger ? bumpPitch / rings * ring : 0;
			ARect bb = mPlaceableFactory.getTransformedItemBounds(mItemMirror, mItemRotation + mRotateB);
			x = AGridUtil.getValidSpacingGTE((bounds.left() - bb.getLL().getX()), bumpPitch, bounds.centerX() + stagger + mShiftB);
			for (; x < bounds.right() - bb.width(); x += bumpPitch) {
				y = bounds.bottom() - bb.getLL().getY();
				if (placeBump(groupDevice, groupTmplt, x, y, mRotateB, placed, mMatrixOwner.getType()))
					++placed;
				if (first == null)
					first = last;
			}

			bb = mPlaceableFactory.getTransformedItemBounds(mItemMirror, mItemRotation + mRotateR);
			boolean checkPrev = true;
			y = AGridUtil.getValidSpacingGTE(bounds.bottom(), bumpPitch, bounds.centerY() + stagger + mShiftR);
			for (; y < bounds.top() - bb.height(); y += bumpPitch) {
				x = bounds.right() - bb.getLL().getX() - bb.width();

				// Only candidates before the first one accepted on this side are compared with
				// last. Afterwards checkPrev is false and the distance test is skipped.
				if (checkPrev) {
					if (last != null && last.getLoc().distance(x, y) < bumpPitch)
						continue;

					checkPrev = false;
				}

				if (placeBump(groupDevice, groupTmplt, x, y, mRotateR, placed, mMatrixOwner.getType()))
					++placed;
			}

			bb = mPlaceableFactory.getTransformedItemBounds(mItemMirror, mItemRotation + mRotateT);
			checkPrev = true;
			// Top and left are walked in decreasing coordinate, so their anchor subtracts stagger
			// and shift where bottom and right add them.
			x = AGridUtil.getValidSpacingGTE((bounds.right() - bb.width() - bb.getLL().getX()), bumpPitch, bounds.centerX() - stagger - mShiftT);
			for (; x > bounds.left() + bb.width(); x -= bumpPitch) {
				y = bounds.top() - bb.getLL().getY() - bb.height();
				if (checkPrev) {
					if (last != null && last.getLoc().distance(x, y) < bumpPitch)
						continue;

					checkPrev = false;
				}

				if (placeBump(groupDevice, groupTmplt, x, y, mRotateT, placed, mMatrixOwner.getType()))
					++placed;
			}

			bb = mPlaceableFactory.getTransformedItemBounds(mItemMirror, mItemRotation + mRotateL);
			checkPrev = true;
			y = AGridUtil.getValidSpacingGTE(bounds.top() - bb.height() - bb.getLL().getY(), bumpPitch, bounds.centerY() - stagger - mShiftL);
			for (; y > bounds.bottom() + bb.height(); y -= bumpPitch) {
				x = bounds.left() - bb.getLL().getX();
				if (checkPrev) {
					if (last != null && last.getLoc().distance(x, y) < bumpPitch)
						continue;

					checkPrev = false;
				}

				if (first != null && first.getLoc().distance(x, y) < bumpPitch)
					continue;

				if (placeBump(groupDevice, groupTmplt, x, y, mRotateL, placed, mMatrixOwner.getType()))
					++placed;
			}

			// Moves all four sides inward by ringPitch for the next ring.
			bounds.grow(-ringPitch);
		}

		addPadding(groupDevice);
		ALog.logInfo("Placed %d peripheral ring %ss.", placed, mPlaceableFactory.getItemDescription());
		donePlacingBumps();

		BumpFactoryData bfd = BumpFactoryData.getForTemplate(groupTmplt, true);
		bfd.setFactoryType(BumpFactoryData.BumpFactoryType.PERIPHERAL_RINGS);
		mPlaceableFactory.storeParameters(bfd);
		bfd.setDx(bumpPitch);
		bfd.setDy(ringPitch);
		bfd.setRows(0);
		bfd.setCols(rings);
		bfd.setEdgeClearL(dieEdgeClearL);
		bfd.setEdgeClearR(dieEdgeClearR);
		bfd.setEdgeClearT(dieEdgeClearT);
		bfd.setEdgeClearB(dieEdgeClearB);
		bfd.setStagger(mStagger);
		bfd.setShiftL(mShiftL);
		bfd.setShiftR(mShiftR);
		bfd.setShiftT(mShiftT);
		bfd.setShiftB(mShiftB);
		bfd.setRotateL(mRotateL);
		bfd.setRotateR(mRotateR);
		bfd.setRotateT(mRotateT);
		bfd.setRotateB(mRotateB);

		OrbitIO.refreshViewsOf(groupDevice);

		return groupDevice;
	}

	protected String coverDeviceKeyStr = null;

	// Settings passed between the UI and the ratio driven bump placement
	protected long minPitch; // the minimum distance between bump centers
	protected long xPitch; // the distance between bumps within a row
	protected long yPitch; // the distance between rows
	protected int totalBumps; // the total number of bumps to place
	protected boolean optimize;
	protected long leftKeepout; 			//how much room is from each die edge with no bumps on left
	public long getLeftKeepout() {
		return leftKeepout;
	}

	public void setLeftKeepout(long leftKeepout) {
		this.leftKeepout = leftKeepout;
	}

	public long getRightKeepout() {
		return rightKeepout;
	}

	public void setRightKeepout(long rightKeepout) {
		this.rightKeepout = rightKeepout;
	}

	public long getBottomKeepout() {
		return bottomKeepout;
	}

	public void setBottomKeepout(long bottomKeepout) {
		this.bottomKeepout = bottomKeepout;
	}

	public long getTopKeepout() {
		return topKeepout;
	}

	public void setTopKeepout(long topKeepout) {
		this.topKeepout = topKeepout;
	}
	protected long rightKeepout; 
	protected long bottomKeepout; 		//how much room is from each die edge with no bumps on bottom
	protected long topKeepout; 
	protected long width;

	public long getWidth() {
		return width;
	}

	public void setWidth(long width) {
		this.width = width;
	}

	protected int mNumIO;

	public void setNumIO(int mNumIO) {
		this.mNumIO = mNumIO;
	}
	protected long height;

	public long getHeight() {
		return height;
	}

	public void setHeight(long height) {
		this.height = height;
	}
	protected String ratioInstructions;

	public String getRatioInstructions() {
		return ratioInstructions;
	}

	public void setRatioInstructions(String ratioInstructions) {
		this.ratioInstructions = ratioInstructions;
	}

	protected String customName;

	public void setCustomName(String s) {
		customName = s;
	}

	public void setDeviceKeyStr(String s) {
		this.coverDeviceKeyStr = s;
	}

	public void setMinPitch(long pitch) {
		minPitch = pitch;
	}

	public void setXPitch(long pitch) {
		xPitch = pitch;
	}

	public void setYPitch(long pitch) {
		yPitch = pitch;
	}

	public void setTotalBumps(int num) {
		totalBumps = num;
	}

	public void setOptimize(boolean optimize) {
		this.optimize = optimize;
	}

	//for UI purposes, returns the largest xPitch that still places totalBumps with keepout within the constraint frame
	public Long calcXPitch() {
		Db db = mMatrixOwner.getDb();
		long startPitch = Design.micronToInternal(db, 5.0);
		long lastPitch = startPitch;
		long pitchMax = Design.micronToInternal(db, 1000.0);
		long pitchIncr = Design.micronToInternal(db, 1.0);
		// The loop variable shadows the field, so canFit sees each candidate x pitch while yPitch
		// stays the field value. It returns the last pitch that fit. If even 5 µm fails, it still
		// returns 5 µm. If everything up to 1000 µm fits, it returns the last tried.
		for (long xPitch = startPitch; xPitch < pitchMax; xPitch += pitchIncr) {
			if (canFit(totalBumps, leftKeepout, rightKeepout, bottomKeepout, topKeepout, xPitch, yPitch, width, height) == null)
				return lastPitch;
			lastPitch = xPitch;
		}
		return lastPitch;
	}

	//for UI purposes, returns the largest yPitch that still places totalBumps with keepout within the constraint frame
	public Long calcYPitch() {
		Db db = mMatrixOwner.getDb();
		long startPitch = Design.micronToInternal(db, 5.0);
		long lastPitch = startPitch;
		long pitchMax = Design.micronToInternal(db, 1000.0);
		long pitchIncr = Design.micronToInternal(db, 1.0);
		// Same scan as calcXPitch for y. Here the loop variable shadows the yPitch field while
		// xPitch keeps its field value.
		for (long yPitch = startPitch; yPitch < pitchMax; yPitch += pitchIncr) {
			if (canFit(totalBumps, leftKeepout, rightKeepout, bottomKeepout, topKeepout, xPitch, yPitch, width, height) == null)
				return lastPitch;
			lastPitch = yPitch;
		}
		return lastPitch;
	}

	//for UI purposes, returns total bumps that can fit with a keepout with current settings.. assumes height, width, pitch and keepout variables set
	public Integer calcTotalBumps() {
		// upper limit of the search
		int maxBumps = 100000;
		int lastBumpCount = 0;
		// Linear scan. Each probe rebuilds the point list, so the cost grows with the square of
		// the count, up to the 100000 limit.
		for (int bumpCount = 0; bumpCount < maxBumps; bumpCount++) {

			if (canFit(bumpCount, leftKeepout, rightKeepout, bottomKeepout, topKeepout, xPitch, yPitch, width, height) == null)
				return lastBumpCount;
			lastBumpCount = bumpCount;
		}
		return lastBumpCount;
	}

	//use to check fit from the UI
	public Boolean canFit() {
		return !(canFit(totalBumps, leftKeepout, rightKeepout, bottomKeepout, topKeepout, xPitch, yPitch, width, height) == null);
	}

	//returns the locations of bumpCount bumps laid out row by row within the frame, or null if they can't fit
	protected List<APoint2D> canFit(long bumpCount, long leftKeepout, long rightKeepout, long bottomKeepout, long topKeepout, long xPitch, long yPitch, long width, long height) {
		ARect pinBounds = mPlaceableFactory.getTransformedItemBounds(mItemMirror, mItemRotation);
		long right = width - rightKeepout-pinBounds.width() / 2;
		long top = height - pinBounds.height() / 2 - topKeepout;

		long initialX = pinBounds.width() / 2 + leftKeepout;
		long initialY = pinBounds.height() / 2 + bottomKeepout;

		long x = initialX;
		long y = initialY;
		int row = 0;

		List<APoint2D> points = new LinkedList<APoint2D>();
		// i only advances when a point is added, so overflowing a row retries the same bump on the
		// next row. A bumpCount of 0 returns an empty list, not null, so zero bumps always fit.
		for (int i = 1; i <= bumpCount;) {
			if (x > right) {
				y += yPitch;
				if (y > top)
					return null;
				else {
					x = initialX;
					row++;
					// With stagger, every odd row starts half an xPitch to the right.
					if ((mStagger) && (row % 2) != 0)
						x += xPitch / 2;
				}

			} else {
				points.add(new APoint2D(x, y));
				x += xPitch;
				i++;
			}
		}
		return points;
	}

	//for UI purposes, returns the height required to place totalBumps evenly with keepout using the constraint frame
	public Long calcHeight() {
		Db db = mMatrixOwner.getDb();
		long startHeight = Design.micronToInternal(db, 5.0);
		long maxHeight = Design.micronToInternal(db, 10000.0);
		long heightIncr = Design.micronToInternal(db, 1.0);
		// Returns the smallest height, in 1 µm steps, at which totalBumps fit, or null if none
		// below 10000 µm does.
		for (long h = startHeight; h < maxHeight; h += heightIncr) {
			if (canFit(totalBumps, leftKeepout, rightKeepout, bottomKeepout, topKeepout, xPitch, yPitch, width, h) != null)
				return h;
		}

		return null;
	}

	//for UI purposes, returns the width required to place totalBumps evenly with keepout using the constraint frame
	public Long calcWidth() {
		Db db = mMatrixOwner.getDb();
		long startWidth = Design.micronToInternal(db, 5.0);
		long maxWidth = Design.micronToInternal(db, 10000.0);
		long widthIncr = Design.micronToInternal(db, 1.0);
		// Returns the smallest width, in 1 µm steps, at which totalBumps fit, or null if none
		// below 10000 µm does.
		for (long w = startWidth; w < maxWidth; w += widthIncr) {
			if (canFit(totalBumps, leftKeepout, rightKeepout, bottomKeepout, topKeepout, xPitch, yPitch, w, height) != null)
				return w;
		}

		return null;
	}

	private LinkedList<BumpRatioOptimizer.RatioInstruction> instructionsFromString(String ratioInstructionsString) {
		LinkedList<BumpRatioOptimizer.RatioInstruction> instructions = new LinkedList<BumpRatioOptimizer.RatioInstruction>();
		if (ratioInstructionsString == null)
			return instructions;
		byte[] currentXMLBytes = ratioInstructionsString.getBytes();
		ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(currentXMLBytes);
		Element root = AXDomUtil.getDocumentElement(byteArrayInputStream);

		if (root == null)
			return instructions;
		for (Element ratioData : AXDomUtil.getChildElems(root, "RatioData")) {
			String netName = ratioData.getAttribute("net");
			String ratio = ratioData.getAttribute("ratio");
			String bias = ratioData.getAttribute("bias");
			String created = ratioData.getAttribute("created");
			String locked = ratioData.getAttribute("locked");
			String netUseS = ratioData.getAttribute("netType");
			String shorted = ratioData.getAttribute("shorted");
			Net.Use netUse = Net.Use.POWER;//default value
			// A missing DOM attribute comes back as an empty string. netType then defaults to
			// POWER, created to 0, and locked and shorted to false. ratio and bias have no
			// default, so they must be present: an empty ratio makes parseInt throw, and an empty
			// bias makes valueOf throw.
			if ((netUseS == null) || (netUseS.isEmpty()))
				netUse = Net.Use.POWER;
			else
				netUse = Net.Use.valueOf(netUseS);

			if ((created == null) || (created.isEmpty()))
				created = "0";
			if ((locked == null) || (locked.isEmpty()))
				locked = "false";
			if ((shorted == null) || (shorted.isEmpty()))
				shorted = "false";
			BumpRatioOptimizer.RatioInstruction rtr = new BumpRatioOptimizer.RatioInstruction(netName, netUse, Boolean.parseBoolean(shorted), Integer.parseInt(ratio),
					BumpFactoryData.BumpBiasType.valueOf(bias), Integer.parseInt(created), Boolean.parseBoolean(locked));
			instructions.add(rtr);
		}

		return instructions;
	}

	private String stringFromInstructions(List<BumpRatioOptimizer.RatioInstruction> instructions) {
		StringBuilder returnString = new StringBuilder();
		// Writes a root RatioData element with one RatioData child per instruction, the shape
		// instructionsFromString reads back. Only the net name needs escaping, as the other values
		// are enums, numbers or booleans.
		returnString.append("<RatioData>\n");
		for (BumpRatioOptimizer.RatioInstruction instruction : instructions) {

			returnString.append(String.format("\t<RatioData net=\"%s\" netType= \"%s\" shorted = \"%b\" ratio=\"%d\" bias=\"%s\" created=\"%d\" locked=\"%b\"/>\n", escapeXmlAttr(instruction.name),
					instruction.netUse.toString(), instruction.shorted, instruction.ratio, instruction.type.toString(), instruction.created, instruction.locked));

		}
		returnString.append("</RatioData>\n");
		return returnString.toString();
	}

	// Escapes the characters that would break a double-quoted XML attribute value.
	private static String escapeXmlAttr(String s) {
		if (s == null)
			return null;
		// & is replaced first so the ampersands of the entities added afterward are not escaped
		// again. A null name comes back null, and String.format prints it as null.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	//calcRequired for instructions with is to PG nets
	public String calcRequired() {
		Substrate s = mMatrixOwner.getSubstrate();

		getOrCreatePersonalityForSignalBump();//first create the signals with proper color
		LinkedList<BumpRatioOptimizer.RatioInstruction> instructions = instructionsFromString(ratioInstructions);
		if (instructions.isEmpty())
			return "";

		for (BumpRatioOptimizer.RatioInstruction instruction : instructions) {

			// Same truncated division as addPersonalities4PGBumps. The result accumulates into
			// totalBumps rather than replacing it.
			int thisAdd = mNumIO / instruction.ratio;
			if (instruction.locked)
				thisAdd = instruction.created; //if locked, don't recalc required
			instruction.created = thisAdd;

			totalBumps += thisAdd;
			Personality p = Personality.getOrCreate(mMatrixOwner, Personality.Type.PORT, instruction.name, (Personality newPers) -> {
				newPers.setColor(Personalities.getDefaultPersonalityColor(newPers));
				Personality.setColor((int) s.getPersonalitiesStream(Personality.Type.PORT).count());
			});
			instruction.p = p;
		}
		return stringFromInstructions(instructions);
	}

	/**
	 * Creates the ratio driven bump cover cell, using either the optimizer or the greedy placement.
	 *
	 * @return the cover cell device, or null if the bumps can't be placed.
	 */
	public Device createRatioDriven() {
		if (mMatrixOwner == null) {
			return null;
		}
		ARect bounds = new ARect(0, 0, width, height);//relative to matrix's origin
		APoint2D loc = new APoint2D(0, 0);
		Device groupDevice= prepareToPlaceBumps(loc, bounds, customName, customName);
		DeviceTemplate groupTmplt = groupDevice.getTemplate();
		// Store the factory parameters
		mPlaceableFactory.storeParameters(createRatioDrivenBumpFactoryData(groupTmplt));
		// totalBumps is reset to the signal count here. addPersonalities4PGBumps then adds the
		// power/ground bumps, so values left by calcRequired are discarded.
		totalBumps = mNumIO;//the signal bumps come first, the ratio driven ones are added to them
		int totalSignaleBumps = totalBumps;

		//ok, first get the instructions
		LinkedList<BumpRatioOptimizer.RatioInstruction> instructions = instructionsFromString(ratioInstructions);
		// With no ratio instructions the cover cell is returned before createBumps runs, so it
		// holds no bumps at all, not even signal ones.
		if (instructions.isEmpty()) {
			return groupDevice;
		}
		Personality psnSignalBump = getOrCreatePersonalityForSignalBump();
		// Personalities are listed in the same order as the locations returned by canFit. The
		// first mNumIO locations are signal bumps, followed by each instruction's power/ground
		// bumps in instruction order. createBumps pairs them by index.
		ArrayList<Personality> psnsAllBumps = new ArrayList<Personality>(Collections.nCopies(totalSignaleBumps, psnSignalBump)); //init with all copies of signalPsn first
		totalBumps += addPersonalities4PGBumps(instructions, totalSignaleBumps, psnsAllBumps);
		List<APoint2D> bumpLocations = canFit(totalBumps, leftKeepout, rightKeepout, bottomKeepout, topKeepout, xPitch, yPitch, width, height);
		if (bumpLocations == null) {
			ALog.logWarn("Can not place all the bumps with the current constraints");
			return null;
		}
		LinkedList<PlaceableItem<DbObject>> bumps = createBumps(bumpLocations, groupTmplt, groupDevice, psnsAllBumps);
		// Rewritten so the created counts computed above become part of the stored instruction
		// text.
		ratioInstructions = stringFromInstructions(instructions);

		if (!instructions.isEmpty()) {
			BumpRatioOptimizer opt = new BumpRatioOptimizer();
			opt.setDevice(groupDevice);
			opt.setBumps(bumps);
			opt.setBumpLocations(bumps);
			opt.setInstructions(instructions);
			opt.setPitch(minPitch);
			if (optimize) {
				opt.optimize();
			} else {
				opt.greedy();
			}
		}
		OrbitIO.refreshViewsOf(groupDevice); //just the cover cell
		ExternalDeviceUpdateListener.fireExternalDeviceUpdated(groupDevice);
		return groupDevice;
	}

	private BumpFactoryData createRatioDrivenBumpFactoryData(DeviceTemplate groupTmplt) {
		BumpFactoryData bfd = BumpFactoryData.getForTemplate(groupTmplt, true);
		bfd.setFactoryType(BumpFactoryData.BumpFactoryType.RATIO_DRIVEN);
		bfd.setBumpBaseName(mBumpBaseName);
		bfd.setBumpNameIsScript(mBumpNameIsScript);

		bfd.setNumIO(mNumIO);
		bfd.setWidth(this.width);
		bfd.setHeight(this.height);

		bfd.setMinPitch(minPitch);
		bfd.setXPitch(xPitch);
		bfd.setYPitch(yPitch);
		bfd.setRatioInstructions(ratioInstructions);

		bfd.setCornerKeepoutX(mCornerKeepoutX);
		bfd.setCornerKeepoutY(mCornerKeepoutY);
		bfd.setStagger(mStagger);
		bfd.setLeftKeepout(leftKeepout);
		bfd.setRightKeepout(rightKeepout);
		bfd.setBottomKeepout(bottomKeepout);
		bfd.setTopKeepout(topKeepout);
		return bfd;
	}

	private Personality getOrCreatePersonalityForSignalBump() {
		return Personality.getOrCreate(mMatrixOwner, Personality.Type.PORT, "signal", newPers -> {
			newPers.setColor(Personalities.getDefaultPersonalityColor(newPers));
		});
	}

	private LinkedList<PlaceableItem<DbObject>> createBumps(List<APoint2D> locations, DeviceTemplate groupTmplt, Device groupDevice, ArrayList<Personality> psnsAllBumps) {
		LinkedList<PlaceableItem<DbObject>> bumps = new LinkedList<PlaceableItem<DbObject>>();
		int i = 0;
		for (APoint2D loc : locations) {
			String bumpName = generateBumpName(groupTmplt, i);
			PlaceableItem<DbObject> placeable = createPlaceable(groupTmplt, bumpName, loc);
			bumps.add(placeable);
			assignPinPersonality(placeable, groupDevice, psnsAllBumps.get(i));
			i++;
		}
		return bumps;
	}

	private int addPersonalities4PGBumps(List<BumpRatioOptimizer.RatioInstruction> instructions, int nTotalSignalBumps, ArrayList<Personality> psnsAllBumps) {
		int totalPGBumps = 0;
		for (BumpRatioOptimizer.RatioInstruction instruction : instructions) {
			// Unlocked count is signal bumps divided by ratio, truncated. For example, 100 I/O at
			// ratio 8 gives 12. Locked instructions keep their stored created count. A ratio of 0
			// throws ArithmeticException.
			int thisAdd = instruction.locked ? instruction.created : nTotalSignalBumps / instruction.ratio;
			instruction.created = thisAdd;
			totalPGBumps += thisAdd;
			Personality psnPGBump = getOrCreatePersonlaityForPGBump(instruction.name, instruction.shorted);
			instruction.p = psnPGBump;
			// Appending exactly thisAdd copies keeps the list length equal to the bump count
			// passed to canFit, which the index pairing in createBumps needs.
			psnsAllBumps.addAll(Collections.nCopies(thisAdd, psnPGBump));
		}
		return totalPGBumps;
	}

	private Personality getOrCreatePersonlaityForPGBump(String name, boolean shorted) {
		Personality psnPGBump = Personality.getOrCreate(mMatrixOwner, Personality.Type.PORT, name, newPers -> {
			newPers.setColor(Personalities.getDefaultPersonalityColor(newPers));
		});
		psnPGBump.setValue(RatioDriveShorted, shorted);
		return psnPGBump;
	}

	private PlaceableItem<DbObject> createPlaceable(DeviceTemplate groupTmplt, String bumpName, APoint2D loc) {
		PlaceableItem<DbObject> placeable = mPlaceableFactory.create(groupTmplt, bumpName, mMatrixOwner.getType());
		placeable.getDbObject().setValue(FLD_FACTORY_CREATED, true);//Marks the bumps as created by a DeviceMatrixFactory so that they can be deleted if needed.
		placeable.place(new APoint2D(loc), mItemRotation, mItemMirror);
		return placeable;
	}

	private void assignPinPersonality(PlaceableItem<DbObject> placeable, Device groupDevice, Personality psn) {
		PinTemplate pinTemplate = placeable.getConnectionPin();
		// A pin placed directly in the cover cell is reached through the cover device's pin
		// instance. A placed device is reached through its own pin instance.
		if (placeable.getDbObject() instanceof PinTemplate) {
			PinInstance pi = groupDevice.getPin(pinTemplate);
			pi.assignToPersonality(psn);
		} else { //its a device
			Device bumpDevice = (Device) placeable.getDbObject();
			PinInstance pi = bumpDevice.getPin(pinTemplate);
			pi.assignToPersonality(psn);
		}
	}

	/**
	 * Initialize for placing bumps into a bump cover cell in the die. If the cell already exists, delete the previous
	 * bumps and reuse it. If not, create the bump cover cell in the target cover layer.
	 *
	 * @param loc    The cover cell's location within its owner
	 * @param bounds the cover cell's boundaries in its local coordinates
	 * @return The cover cell into which the bumps will be placed.
	 */
	protected Device prepareToPlaceBumps(APoint2D loc, ARect bounds, String groupName) {
		boolean shortNames = (Boolean) Settings.get(SettingSection, SettingShortNames, SettingShortNamesDflt);
		String devTName = String.format("%s_%s", mMatrixOwner.getName(), groupName);
		String devName = shortNames ? groupName : devTName;
		return prepareToPlaceBumps(loc, bounds, devTName, devName);
	}

	protected Device prepareToPlaceBumps(APoint2D loc, ARect bounds, String coverDevTName, String coverDevName) {
		Db db = mMatrixOwner.getDb();

		// Initialize the new or existing device group.
		Device groupDevice = null;
		DeviceTemplate groupTmplt;
		// A null or empty key means a new cover cell is made. Otherwise the named device is reused
		// after its bumps are cleared.
		boolean usingCurrentDevice = coverDeviceKeyStr != null && !coverDeviceKeyStr.isEmpty();
		// Setup the template to hold all the bumps.
		if (usingCurrentDevice) {
			//existing bumps are being rebumped as specified param
			groupDevice = (Device) db.getByKeyStr(Device.class, coverDeviceKeyStr);
			groupTmplt = groupDevice.getTemplate();
			//delete prev bumps
			List<PinTemplate> toBeDeletedPinTemplates = groupTmplt.getPins().stream().collect(Collectors.toList());
			List<Device> toBeDeletedDevices = groupTmplt.getChildren().stream().filter(d -> d.getDeviceType().equals(DeviceTemplate.Type.BUMP)).collect(Collectors.toList());
			groupTmplt.removeNets();
			for (PinTemplate pt : toBeDeletedPinTemplates) {
				pt.deleteFromDb();
			}
			for (Device dt : toBeDeletedDevices) {
				dt.deleteFromDb(true, false);
			}

		} else {
			//new cover cell is being made for bumps
			groupTmplt = DeviceTemplate.create(mMatrixOwner.getSubstrate(), coverDevTName, true);
			groupDevice = Device.create(db, Device.getUniqueName(mMatrixOwner, coverDevName), groupTmplt, mMatrixOwner);
		}
		// Irregardless if we're using existing or newly created cover cells, set their attributes appropriately.
		groupTmplt.setIsSynthesized(true);
		groupTmplt.setType(DeviceTemplate.Type.COVER);
		groupTmplt.setSourceType(DeviceTemplate.SourceType.BUMPFACTORY);
		groupTmplt.setBounds(bounds.copy());
		groupTmplt.setSubstrate(mMatrixOwner.getSubstrate());
		// A reused cover cell keeps its current location. Only a new one is moved to loc.
		if (!usingCurrentDevice)
			groupDevice.setLoc(loc.copy());
		// Keepouts are built only when both sizes are nonzero. They are expressed in cover cell
		// coordinates, via the inverse of the device transform, so inCornerKeepout can compare
		// them with item bounds given in the same frame. The order is lower-left, lower-right,
		// upper-right, upper-left.
		if (mCornerKeepoutX != 0 && mCornerKeepoutY != 0) {
			// Initialize the corner keepouts relative to the bump group parent.
			ARect dieBBRel2Cover = mMatrixOwner.getBB().transform(ATransformUtil.inverse(groupDevice.getLocalTransformMatrix())).getBounds();
			mCornerKeepouts = new ARect[4];
			mCornerKeepouts[0] = new ARect(dieBBRel2Cover.left(), dieBBRel2Cover.bottom(), dieBBRel2Cover.left() + mCornerKeepoutX, dieBBRel2Cover.bottom() + mCornerKeepoutY);
			mCornerKeepouts[1] = new ARect(dieBBRel2Cover.right() - mCornerKeepoutX, dieBBRel2Cover.bottom(), dieBBRel2Cover.right(), dieBBRel2Cover.bottom() + mCornerKeepoutY);
			mCornerKeepouts[2] = new ARect(dieBBRel2Cover.right() - mCornerKeepoutX, dieBBRel2Cover.top() - mCornerKeepoutY, dieBBRel2Cover.right(), dieBBRel2Cover.top());
			mCornerKeepouts[3] = new ARect(dieBBRel2Cover.left(), dieBBRel2Cover.top() - mCornerKeepoutY, dieBBRel2Cover.left() + mCornerKeepoutX, dieBBRel2Cover.top());
		} else {
			mCornerKeepouts = null;
		}

		// dmf and dmfDie are bound for naming scripts. donePlacingBumps must unset them and clear
		// mInterpreter afterwards.
		mInterpreter = Cp.getCp().getInterpreter();
		try {
			mInterpreter.set("dmf", this);
			mInterpreter.set("dmfDie", mMatrixOwner);
		} catch (EvalError e) {
			ALog.logWarn(e, "Unexpected exception while preparing to place bumps.");
		}

		return groupDevice;
	}

	/**
	 * Perform cleanup that is necessary at the end of the generation of bumps.
	 */
	protected void donePlacingBumps() {
		try {
			mInterpreter.unset("dmf");
			mInterpreter.unset("dmfDie");
		} catch (EvalError e) {
			ALog.logDebug(e, "Unexpected exception while uninitializing bump placement.");
		}

		mInterpreter = null;

		if (mLastPlacedBumpDevice != null)
			ALog.logInfo("The last item placed was named '%s'.", mLastPlacedBumpDevice.getName());
	}

	/**
	 * Adds the padding, if any, to the cover cell.
	 */
	protected void addPadding(Device groupDevice) {
		DeviceTemplate devT = groupDevice.getTemplate();
		AGeom bounds = devT.getBounds();
		if (bounds instanceof ARect) {
			ARect newBounds = ((ARect) bounds).copy();
			// expandBy takes left, bottom, right, top, unlike the setPadding parameter order. For
			// example, mPadL = 10 moves a left edge at -100 to -110.
			newBounds.expandBy(mPadL, mPadB, mPadR, mPadT);
			devT.setBounds(newBounds);
		} else {
			ALog.logWarn("Unable to pad cover cell DeviceTemplate '%s' as it is not a rectangular.", groupDevice.getKeyStr());
		}
	}

	protected boolean inCornerKeepout(long x, long y, float addRotation) {
		if (mCornerKeepouts == null)
			return false;

		// Uses the item's full rotated bounds at (x, y), so a bump that only partly overlaps a
		// corner is rejected too.
		ARect bounds = mPlaceableFactory.getTransformedItemBounds(
				mItemMirror,
				mItemRotation + addRotation);

		(bounds).moveBy(x, y);

		for (ARect ko : mCornerKeepouts) {
			if (ko.intersects(bounds))
				return true;
		}

		return false;
	}

	protected PlaceableItem<DbObject> mLastPlacedBumpDevice = null;
	/**
	 * One binner per layer holding bumps already in the die plus those placed in this run, each
	 * keyed by its center point. Although declared here, the map is initialized before the
	 * constructor body runs, so preparePlacedBumps can fill it.
	 */
	private final Map<Layer, Binner<APair<ARect, HierInst<?>>>> mPlacedBumpMap = new HashMap<>();

	private boolean checkBumpPitch(IterableIterator<Layer> layers, ARect placeBB) {
		// Check that no bump already placed on these layers is closer than the minimum pitch.

		ARect search = new ARect(placeBB.center(), placeBB.center());
		search = search.expandBy(minPitch);

		APoint2D loc = placeBB.center();

		for (Layer layer : layers) {
			// Layers that did not exist when the factory was built get an empty binner here.
			// placeBump's later get(l) for the same layers relies on this call having created them
			// first.
			Binner<APair<ARect, HierInst<?>>> binner = mPlacedBumpMap.computeIfAbsent(layer, (Layer l) -> {
				Binner<APair<ARect, HierInst<?>>> b = new Binner<>();
				b.setWorld(mMatrixOwner.getBounds(true).getBounds());
				return b;
			});

			for (APair<ARect, HierInst<?>> b : binner.intersects(search)) {

				long dist = b.getFirst().center().distance(loc);
				// Strictly less than: a bump exactly minPitch away is accepted. With minPitch 0 no
				// distance is below it, so every position passes.
				if (dist < minPitch)
					return false;
			}
		}

		return true;
	}

	/**
	 * Attempt to place a bump at a specific location.
	 */
	protected boolean placeBump(Device groupDevice, DeviceTemplate groupTmplt, long x, long y, float addRotation, int bumpNum, DeviceTemplate.Type type) {
		// The corner keepout test runs first and needs no database object, so bumps rejected there
		// cost nothing and consume no name.
		if (inCornerKeepout(x, y, addRotation))
			return false;

		String bumpName = generateBumpName(groupTmplt, bumpNum);
		PlaceableItem<DbObject> placeable = mPlaceableFactory.create(groupTmplt, bumpName, type);
		placeable.place(new APoint2D(x, y), mItemRotation + addRotation, mItemMirror);
		placeable.getDbObject().setValue(FLD_FACTORY_CREATED, true);//Marks the bumps as created by a DeviceMatrixFactory so that they can be deleted if needed.

		DevicePath relPlacePath = DevicePath.fromList(List.of(groupDevice));
		ARect placeBB = relPlacePath.getBBOfChildObj(placeable.getDbObject(), false);

		DbObject dbo = placeable.getDbObject();
		if (dbo instanceof Device) {
			Device bump = (Device) dbo;

			// The bump is created before the pitch test because its placed bounds are only known
			// once it exists. On rejection it is deleted and the name suffix taken by
			// generateBumpName is handed back, so the next accepted bump reuses that name.
			if (!checkBumpPitch(new StreamIterableIterator<>(bump.getTemplate().getLayersInUse()), placeBB)) {
				bump.deleteFromDb();
				--mNextBumpNameSuffix;
				return false;
			}

			// Index the new bump under each layer it uses so later candidates in this run are
			// spaced from it as well.
			for (Layer l : new StreamIterableIterator<>(bump.getTemplate().getLayersInUse())) {
				Binner<APair<ARect, HierInst<?>>> binner = mPlacedBumpMap.get(l);
				binner.insert(new APair<>(placeBB, new HierInst<>(relPlacePath, bump)), new ARect(placeBB.center(), placeBB.center()));
			}

		} else if (dbo instanceof PinTemplate) {
			PinTemplate bump = (PinTemplate) dbo;
			if (!checkBumpPitch(new StreamIterableIterator<>(bump.getLayersInUse()), placeBB)) {
				bump.deleteFromDb();
				--mNextBumpNameSuffix;
				return false;
			}

			for (Layer l : new StreamIterableIterator<>(bump.getLayersInUse())) {
				Binner<APair<ARect, HierInst<?>>> binner = mPlacedBumpMap.get(l);
				binner.insert(new APair<>(placeBB, new HierInst<>(relPlacePath, bump)), new ARect(placeBB.center(), placeBB.center()));
			}

		} else
			assert (false) : "Unimplemented" + dbo.getClass();

		mLastPlacedBumpDevice = placeable;

		return true;
	}

	protected Interpreter mInterpreter = null;
	protected int mNextBumpNameSuffix = 0;

	/**
	 * Returns a new, unique name based on the base name provide suitable for use in the specified owner.
	 */
	protected String generateBumpName(DeviceTemplate owner, int bumpNum) {
		if (!mBumpNameIsScript) {
			String name;
			// Counts upward until the owner has no child of that name, e.g. Bump0 and Bump1 taken
			// gives Bump2. The counter keeps its value across calls, so names stay increasing
			// within a run.
			do {
				name = String.format("%s%d", mBumpBaseName, mNextBumpNameSuffix++);
			} while (owner.getChild(name) != null);
			return name;
		}

		// EValute the mBumpBaseName as an expression that get's applied while the interpreter is running.
		String name = "";
		try {
			mInterpreter.set("dmfBumpNum", bumpNum);
			mInterpreter.set("dmfBumpOwner", owner);
			name = "" + mInterpreter.eval(mBumpBaseName);
		} catch (EvalError e) {
			ALog.logError(e, "Error getting DEF output name using commnd:\n\t%s", mBumpBaseName);
		} catch (Throwable t) {
			ALog.logError(t, "Unexpected error getting DEF output name using commnd:\n\t%s", mBumpBaseName);
		} finally {
			try {
				mInterpreter.unset("dmfBumpNum");
				mInterpreter.unset("dmfBumpOwner");
			} catch (Throwable t) {
				ALog.logError(t, "Unexpected error.");
			}
		}

		String genName = name;

		// Uniquify the name.
		long uniquificationSuffix = 0;
		// A scripted name that collides gets a counter appended, e.g. VDD taken gives VDD0, then
		// VDD1.
		while (owner.getChild(name) != null) {
			name = genName + uniquificationSuffix++;
		}

		return name;
	}

	/**
	 * Uses the supplied bump cover cell device name to delete the cover cell from the owner of this factory.
	 */
	public void deleteBumpCoverCell(String deviceName) {
		Device coverCellDevice = mMatrixOwner.getChild(deviceName);
		if (coverCellDevice == null) {
			ALog.logWarn("The specified cover cell '%s' was not found as a child of '%s'.", deviceName, mMatrixOwner.getName());
			return;
		}

		// A template shared by other instances is deleted with different flags from one used only
		// here.
		if (coverCellDevice.getTemplate().hasMoreThanOneDeviceInstance())
			DeleteDeviceUI.deleteDevice(coverCellDevice, false, false, false);
		else
			DeleteDeviceUI.deleteDevice(coverCellDevice, true, true, false);
	}

	protected long mNextSuffix = -1;

	public long nextSuffix() {
		// The first call scans every factory cover cell for the largest trailing digit run in its
		// item names and continues after it. For example, A12 and B7 give 13, then 14. With no
		// numbered items, mNextSuffix starts at -1 and the first result is 0. A digit run too long
		// for a long throws NumberFormatException.
		if (mNextSuffix < 0) {
			// Need to look through all the bumps for the next one in the sequence.
			for (Device bumpCover : getBumpCoverCells(mMatrixOwner)) {
				// For all the bump covers, get their placed items.
				for (PlaceableItem<DbObject> placeable : mPlaceableFactory.getPlacedItems(bumpCover.getTemplate())) {
					// Try to take apart the placeable to determine the sequenece number, if present.
					String name = placeable.getName();
					String numericSuffix = "";
					for (int i = name.length() - 1; i >= 0; --i) {
						char c = name.charAt(i);
						if (Character.isDigit(c)) {
							numericSuffix = c + numericSuffix;
						} else {
							break;
						}
					}

					if (numericSuffix.length() != 0) {
						// The name contained a numeric suffix. Try to parse it and update the value of mNextSuffix.
						long suffix = Long.parseLong(numericSuffix);
						mNextSuffix = Math.max(mNextSuffix, suffix);
					}
				}
			}

			++mNextSuffix;
		}

		return mNextSuffix++;
	}

	/**
	 * Retrieves for you the bump cover cells for the given template that were found to be generated by a bump factory.
	 */
	public static IterableIterator<Device> getBumpCoverCells(DeviceTemplate die) {
		return new FilteringIterator<Device>(die.getChildren()) {

			@Override
			protected boolean include(Device child) {
				DeviceTemplate dt = child.getTemplate();
				// Only children with the factory source type and stored factory data count. The
				// iterator filters lazily as it is walked.
				return (dt.getSourceType() == DeviceTemplate.SourceType.BUMPFACTORY && BumpFactoryData.getForTemplate(dt, false) != null);
			}
		};
	}
}
