/*
 * Serves as the base for layout managers that work on an IOView: reset stores the view, and every
 * helper dereferences it, so reset must come first. mIOV.mBlocks is indexed by side (0 right, 1
 * top, 2 left, 3 bottom), and each side holds outer blocks whose children are IO cells. The clear
 * helpers zero spacing fields on the outer blocks or on their children on all four sides.
 * layoutMinimumDieSize measures each side through derived placements, sizes the root template to
 * fit all of them, then derives and places every side while building is delayed.
 */
package com.velvevik.orbit.iov;

import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.ARect;

import java.util.List;

abstract class AbstractLayoutManager implements LayoutManager {

	private IOView mIOV;
	
	public IOView getIOV() {
		return mIOV;
	}
	
	public void setIOV(IOView iOV) {
		this.mIOV = iOV;
	}
	
	@Override
	public void reset(IOView iov) {
		// store reference
		
		setIOV(iov);
	}
		
	/**
	 * Zeroes only the gap of child blocks on all four sides; the outer blocks keep their own
	 * values. Each block is written once, so the parallel streams share no state.
	 */
	void clearIOCellGap() {
		for (int side =  0; side < 4; ++side) {
			mIOV.mBlocks.get(side).parallelStream()
			.flatMap(personality -> personality.children.parallelStream())
			.forEach(b -> b.gap = 0);
		}
	}
	
	void clearIOCellGapInset() {
		for (int side =  0; side < 4; ++side) {
			mIOV.mBlocks.get(side).parallelStream()
			.flatMap(personality -> personality.children.parallelStream())
			.forEach(b -> { 
				b.gap = 0; 
				b.inset = 0; 
			});
		}
	}

	/**
	 * Unlike the child variants, these touch only the outer blocks of each side.
	 */
	void clearPersonalityGap() {
		for (int side =  0; side < 4; ++side) {
			mIOV.mBlocks.get(side).parallelStream()
			.forEach(b -> b.gap = 0);
		}
	}

	void clearPersonalityGapInset() {
		for (int side =  0; side < 4; ++side) {
			mIOV.mBlocks.get(side).parallelStream()
			.forEach(b -> { 
				b.gap = 0; 
				b.inset = 0; 
			});
		}
	}

	void clearPersonalityGapInsetMargins() {
		for (int side =  0; side < 4; ++side) {
			mIOV.mBlocks.get(side).parallelStream()
			.forEach(b -> { 
				b.gap = 0; 
				b.inset = 0; 
				b.marginLead = 0; 
				b.marginTrail = 0; 
			});
		}
	}
	
	/**
	 * <p>
	 * Sizes the die to the leanest possible dimensions
	 * </p>
	 */
	void layoutMinimumDieSize(boolean allowCornerOverlap) {
		
		// Building stays delayed until all four sides are placed and is re-enabled just before the
		// change notification.
		mIOV.setDelayBuilding(true); 

		// sides: 0 = right, 1 = top, 2 = left, 3 = bottom
		Dim2D top = getIOViewSideDimension(1);
		Dim2D left = getIOViewSideDimension(2);
		Dim2D bottom = getIOViewSideDimension(3);
		Dim2D right = getIOViewSideDimension(0);
		
		ARect bbStartingCornerRight = getFirstIOCellBB(0);
		ARect bbStartingCornerTop = getFirstIOCellBB(1);
		ARect bbStartingCornerLeft = getFirstIOCellBB(2);
		ARect bbStartingCornerBottom = getFirstIOCellBB(3);
		
		// Without corner overlap, each side's length grows by the height of the first IO cell on
		// the neighbouring side, which reserves the corner; for example, a top width of 1000 plus
		// a left cell height of 120 gives 1120.
		top = allowCornerOverlap ? top : new Dim2D(top.getWidth() + bbStartingCornerLeft.height(), top.getHeight());
		bottom = allowCornerOverlap ? bottom : new Dim2D(bottom.getWidth() + bbStartingCornerRight.height(), bottom.getHeight());
		right = allowCornerOverlap ? right : new Dim2D(right.getWidth() + bbStartingCornerTop.height(), right.getHeight());
		left = allowCornerOverlap ? left : new Dim2D(left.getWidth() + bbStartingCornerBottom.height(), left.getHeight());
		
		// Left and right sides are measured along their own width, so their heights count toward
		// the die width and their widths toward its height; for example, top 1120, bottom 900,
		// right height 300 and left 250 give a width of 1120.
		long width = Math.max(Math.max(top.getWidth(), bottom.getWidth()), Math.max(right.getHeight(), left.getHeight()));
		long height = Math.max(Math.max(right.getWidth(), left.getWidth()), Math.max(top.getHeight(), bottom.getHeight()));
		
		DeviceTemplate t = getIOV().getRootDevicePath().getDeviceTemplate();
		t.setBounds(new ARect(0, 0, width, height));
		
		// The root's bounding box is moved to the origin so the side locations are computed
		// relative to (0, 0).
		ARect bounds = mIOV.getRootDevicePath().getLast().getBB();
		bounds = new ARect(0, 0, bounds.width(), bounds.height());
		
		IOView.debugOutputPlacementDetails("LayoutManager before deriving placements");
		for (int side = 0; side < 4; ++side) {
			LayoutManager.deriveIOViewPlacement(mIOV.mBlocks.get(side));
		}
		IOView.debugOutputPlacementDetails("LayoutManager after deriving placements");
		
		// Each side is placed at the point in the second element of the pair returned for that
		// side, in the order top, bottom, left, right.
		LayoutManager.placement(
			(APoint2D) IOViewDlg.Side.getSideInterfaceNameLoc(1, bounds).second, 
			1, mIOV.mBlocks.get(1));
		
		LayoutManager.placement(
			(APoint2D) IOViewDlg.Side.getSideInterfaceNameLoc(3, bounds).second, 
			3, mIOV.mBlocks.get(3));

		LayoutManager.placement(
			(APoint2D) IOViewDlg.Side.getSideInterfaceNameLoc(2, bounds).second, 
			2, mIOV.mBlocks.get(2));

		LayoutManager.placement(
			(APoint2D) IOViewDlg.Side.getSideInterfaceNameLoc(0, bounds).second, 
			0, mIOV.mBlocks.get(0));
		
		mIOV.setDelayBuilding(false);
		IOView.somethingChanged();
	}

	/**
	 * Takes the first child of the side's first block that is not in placement group 1. Any
	 * failure, such as an empty side or no such child, yields a zero rectangle, so that corner
	 * adds nothing to the size.
	 */
	private ARect getFirstIOCellBB(int side) {
		
		List<IOViewBlock> sideBlocks = mIOV.mBlocks.get(side);
		
		ARect rect;
		try {
			IOViewBlock b = (IOViewBlock) sideBlocks.get(0).
				getChildren().stream().filter(iovb -> !iovb.isInPlacementGroup1()).
				findFirst().orElseThrow(() -> new IllegalArgumentException("No iopad child"));
			rect = b.devicePath.getLocalBB();
		} catch (Exception e) {
			rect = new ARect(0, 0, 0, 0);
		}
		
		return rect;
	}

	private Dim2D getIOViewSideDimension(int side) {
		Placement sidePlacement = LayoutManager.deriveIOViewPlacement(mIOV.mBlocks.get(side));
		return new Dim2D(sidePlacement.getArea().width(), sidePlacement.getArea().height());
	}
}
