/*
 * Keeps a rectilinear partition of a rectangle as a set of axis-aligned segments, and lets callers
 * cut it, delete or slide inner segments, and undo or redo those edits while the outer boundary
 * stays fixed. The faces are recovered by walking the directed sides of the segments into closed
 * loops (getPolys and getUniquePolys), and the outer loop found this way serves as the boundary
 * that every edit checks against. Each mutating public method brackets its work with
 * UndoRedoTool.editBegin/editEnd, which snapshots mSegments and posts an Edit that restores whole
 * sets on undo or redo. After a change, assimilate merges overlapping collinear pieces, and trim
 * or slide's own loop removes dangling segments and rejoins split ones. The faces can be exported
 * as COVER device templates and devices tagged by IdentityTool, and partitions can be rebuilt from
 * a device hierarchy using those tags.
 */
package com.velvevik.orbit.ui.partitionTool;

import com.velvevik.acl.ALog;
import com.velvevik.acl.APair;
import com.velvevik.acl.IterableIterator;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.geom.AGeom;
import com.velvevik.acl.geom.AGeomUtil.AboutPt;
import com.velvevik.acl.geom.AGeomUtil.Side;
import com.velvevik.acl.geom.ALine;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.APolygon;
import com.velvevik.acl.geom.ARect;
import com.velvevik.acl.geom.GOD;
import com.velvevik.orbit.DevicePath;

import java.awt.event.ActionEvent;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.AbstractAction;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;
import javax.swing.undo.UndoableEdit;
import javax.swing.undo.UndoableEditSupport;

public class PartitionTool {
	/**
	 * Snapshot taken at construction and restored by reset; no shown method changes it afterwards.
	 */
	private Set<Segment> mInitialSegments = new HashSet<>();
	/**
	 * Current partition. resetStateWithSegments replaces this set with a new one, so a set
	 * obtained earlier from getSegments is no longer live after reset, undo or redo.
	 */
	private Set<Segment> mSegments = new HashSet<>();
	
	/**
	 * Brackets every mutating operation so that one undoable edit is recorded per public call.
	 */
	private UndoRedoTool mUndoRedoTool = new UndoRedoTool();

	/**
	 * Null for tools built by the rect or line factories without a path, in which case the
	 * path-based export returns null.
	 */
	DevicePath mDevicePath;
	
	/**
	 * Assigned only by importFromTopDeviceWithChildren; stays null for tools built any other way.
	 */
	Set<DevicePath> mChildDPs;

	/**
	 * Only the line's y is used, not its x extent. The x of every vertical segment whose y-span
	 * holds y is taken once, sorted, and paired with its neighbour. Example: xs [0, 5, 10] give
	 * (0,0), (0,5), (5,10), and after the first is dropped the result is (0,5), (5,10).
	 */
	private List<ALine> getHorizontalThroughCutLines(ALine line) {
		List<ALine> cuts = new LinkedList<>();

		long y = line.getP0().getY();
		List<Long> xlist = mSegments.stream().filter(Segment::isVertical).filter(l -> l.mSide.yInOrOn(y))
				.map(l -> l.getP0().getX()).distinct().sorted().collect(Collectors.toList());
		if (xlist.isEmpty()) {
			return Collections.emptyList();
		}

		Long prevX = xlist.get(0);
		for (Long x : xlist) {
			cuts.add(new ALine(prevX, y, x, y));
			prevX = x;
		}

		// The first iteration pairs xlist.get(0) with itself and yields a zero-length piece, so it
		// is discarded here. With a single x, nothing is left.
		cuts.remove(0);

		return cuts;
	}

	/**
	 * Vertical counterpart: only the line's x is used, and the y values of horizontal segments
	 * whose x-span holds x give the consecutive pieces.
	 */
	private List<ALine> getVerticalThroughCutLines(ALine line) {
		List<ALine> cuts = new LinkedList<>();

		long x = line.getP0().getX();
		List<Long> ylist = mSegments.stream().filter(Segment::isHorizontal).filter(l -> l.mSide.xInOrOn(x))
				.map(l -> l.getP0().getY()).distinct().sorted().collect(Collectors.toList());
		if (ylist.isEmpty()) {
			return Collections.emptyList();
		}

		Long prevY = ylist.get(0);
		for (Long y : ylist) {
			cuts.add(new ALine(x, prevY, x, y));
			prevY = y;
		}

		// Drops the zero-length piece built from the first y paired with itself.
		cuts.remove(0);

		return cuts;
	}

	/**
	 * Diagonal lines are rejected because every stored segment and cut is axis-aligned.
	 */
	public List<ALine> getThroughCutLines(ALine line) {
		if (line.isHorizontal()) {
			return getHorizontalThroughCutLines(line);
		} else if (line.isVertical()) {
			return getVerticalThroughCutLines(line);
		}

		throw new IllegalArgumentException("Line can only be either horizontal or vertical!");
	}

	private List<ALine> getVerticalLinesSorted(List<ALine> lines) {
		return lines.stream().filter(ALine::isVertical).sorted((l1, l2) -> {
			return Long.compare(l1.getP0().getX(), l2.getP0().getX());
		}).collect(Collectors.toList());
	}

	private List<ALine> getHorizontalLinesSorted(List<ALine> lines) {
		return lines.stream().filter(ALine::isHorizontal).sorted((l1, l2) -> {
			return Long.compare(l1.getP0().getY(), l2.getP0().getY());
		}).collect(Collectors.toList());
	}

	/**
	 * Stretches the line across the full boundary: a horizontal line gets the smallest and largest
	 * x among the boundary's vertical sides at its own y, and a vertical line does the same with
	 * y. If getBoundary returns an empty list, get(0) throws IndexOutOfBoundsException.
	 */
	public ALine extendsAndGetBoundaryIntersection(ALine line) {
		List<ALine> boundary = getBoundary();

		if (line.isHorizontal()) {
			boundary = getVerticalLinesSorted(boundary);
			return new ALine(boundary.get(0).getP0().getX(), line.getP0().getY(),
					boundary.get(boundary.size() - 1).getP0().getX(), line.getP0().getY());
		} else if (line.isVertical()) {
			boundary = getHorizontalLinesSorted(boundary);
			return new ALine(line.getP0().getX(), boundary.get(0).getP0().getY(), line.getP0().getX(),
					boundary.get(boundary.size() - 1).getP0().getY());
		}

		throw new IllegalArgumentException("Line can only be either horizontal or vertical!");
	}

	/**
	 * When there is one unique polygon, it is the boundary. Otherwise any polygon that is not
	 * minimal among the unique ones is taken. If none is found, the code logs the polygons and
	 * segments, asserts false (which only fires with -ea), and returns an empty list.
	 */
	public List<ALine> getBoundary() {
		List<SRPoly> uniquePolys = getUniquePolys();
		SRPoly boundaryPoly = uniquePolys.size() == 1 ? uniquePolys.get(0) : uniquePolys.stream()
				.filter(p -> !p.isMinimal(uniquePolys)).findAny().orElse(null);

		if (boundaryPoly != null) {
			return boundaryPoly.getSides();
		}

		List<SRPoly> dbgPolys = getPolys();
		dbgPolys.stream().forEach(p -> {
			ALog.logInfo("Poly:%s, clockwise:%s", p, p.isClockwise());
		});
		ALog.logError("Failed to find boundary. Segments are:%s", mSegments);
		assert (false);
		return Collections.emptyList();
	}

	public Set<Segment> getSegments() {
		return mSegments;
	}
	
	public DevicePath getDevicePath() {
		return mDevicePath;
	}

	/**
	 * Starts from the four edges of rect, with no device path.
	 */
	public static PartitionTool newInstance(ARect rect) {
		return newInstance(null, rect);
	}
	
	public static PartitionTool newInstance(DevicePath dp, ARect rect) {
		PartitionTool pt = new PartitionTool(rect);
		pt.mDevicePath = dp;
		return pt;
	}
	
	/**
	 * Copies the array into a mutable list before delegating.
	 */
	public static PartitionTool newInstance(ALine[] array) {
		return newInstance(new ArrayList<>(Arrays.asList(array)));
	}
	
	public static PartitionTool newInstance(List<ALine> segments) {
		return newInstance(null, segments);
	}

	/**
	 * Wraps each line as a Segment. The lines are not merged or validated here, so overlapping
	 * input stays as given.
	 */
	public static PartitionTool newInstance(DevicePath dp, List<ALine> segments) {
		PartitionTool pt = new PartitionTool(segments.stream().map(s -> new Segment(s)).collect(Collectors.toList()));
		pt.mDevicePath = dp;
		return pt;
	}

	/**
	 * The listener must be registered before any edit is posted, so that UndoAdapter forwards
	 * every edit into mUndoManager.
	 */
	private PartitionTool(ARect rect) {
		mUndoSupport.addUndoableEditListener(new UndoAdapter());

		mSegments.add(new Segment(rect.bottomEdge()));
		mSegments.add(new Segment(rect.topEdge()));
		mSegments.add(new Segment(rect.rightEdge()));
		mSegments.add(new Segment(rect.leftEdge()));
		// The initial set holds the same four edges so that reset can return to the bare
		// rectangle.
		mInitialSegments.addAll(mSegments);
	}

	/**
	 * The given segments become both the current state and the state that reset returns to.
	 */
	private PartitionTool(List<Segment> segments) {
		mUndoSupport.addUndoableEditListener(new UndoAdapter());

		mSegments.addAll(segments);
		mInitialSegments.addAll(segments);
	}

	/**
	 * Runs inside an edit bracket, so a reset can itself be undone. A copy is passed so that later
	 * edits never reach mInitialSegments.
	 */
	public void reset() {
		int editHandle = mUndoRedoTool.editBegin();
		
		resetStateWithSegments(new HashSet<>(mInitialSegments));
		
		mUndoRedoTool.editEnd(editHandle);
	}

	/**
	 * This is an overload, not an override of Object.equals. It compares only the segment sets and
	 * leaves hashCode untouched.
	 */
	public boolean equals(PartitionTool other) {
		return mSegments.equals(other.getSegments());
	}

	public boolean contains(Segment segment) {
		return mSegments.contains(segment);
	}

	@Override
	public String toString() {
		return mSegments.stream().map(Segment::toString).collect(Collectors.joining(","));
	}

	/**
	 * Measures the distance from the point to each segment's line, and the range limit is
	 * inclusive.
	 */
	public List<Segment> getSegmentsNear(APoint2D world, long range) {
		return mSegments.stream().filter(s -> {
			return s.mSide.distance(world) <= range;
		}).collect(Collectors.toList());
	}

	/**
	 * Empty when no segment lies within range. Among the candidates, the one with the smallest
	 * distance wins.
	 */
	public Optional<Segment> getNearestSegment(APoint2D world, long range) {
		return getSegmentsNear(world, range).stream().min((s1, s2) -> {
			return Long.compare(s1.mSide.distance(world), s2.mSide.distance(world));
		});
	}

	/**
	 * Horizontal segments strictly below y, sorted by ascending y.
	 */
	private List<Segment> getBelowHSegmentsSorted(long y) {
		return mSegments.stream().filter(Segment::isHorizontal).filter(s -> s.getP0().getY() < y)
				.sorted((s1, s2) -> Long.compare(s1.mSide.getP0().getY(), s2.mSide.getP0().getY()))
				.collect(Collectors.toList());
	}

	/**
	 * Horizontal segments strictly above y, sorted by ascending y.
	 */
	private List<Segment> getAboveHSegmentsSorted(long y) {
		return mSegments.stream().filter(Segment::isHorizontal).filter(s -> s.getP0().getY() > y)
				.sorted((s1, s2) -> Long.compare(s1.mSide.getP0().getY(), s2.mSide.getP0().getY()))
				.collect(Collectors.toList());
	}

	/**
	 * Vertical segments strictly right of x, sorted by ascending x.
	 */
	private List<Segment> getRightVSegmentsSorted(long x) {
		return mSegments.stream().filter(Segment::isVertical).filter(s -> s.getP0().getX() > x)
				.sorted((s1, s2) -> Long.compare(s1.mSide.getP0().getX(), s2.mSide.getP0().getX()))
				.collect(Collectors.toList());
	}

	/**
	 * Vertical segments strictly left of x, sorted by ascending x.
	 */
	private List<Segment> getLeftVSegmentsSorted(long x) {
		return mSegments.stream().filter(Segment::isVertical).filter(s -> s.getP0().getX() < x)
				.sorted((s1, s2) -> Long.compare(s1.mSide.getP0().getX(), s2.mSide.getP0().getX()))
				.collect(Collectors.toList());
	}

	/**
	 * Picks index n from the list for the given side, and every list is sorted by ascending
	 * coordinate. Any Side other than Bottom, Right or Top falls to the left list.
	 */
	public Segment getNthNearestSegment(int n, APoint2D world, Side side) {
		long x = world.getX();
		long y = world.getY();

		List<Segment> sortedList;

		switch (side) {
		case Bottom:
			sortedList = getBelowHSegmentsSorted(y);
			break;
		case Right:
			sortedList = getRightVSegmentsSorted(x);
			break;
		case Top:
			sortedList = getAboveHSegmentsSorted(y);
			break;
		default:
			sortedList = getLeftVSegmentsSorted(x);
			break;
		}

		// Clamps n to the last index. Example: with 3 segments and n = 5, index 2 is returned.
		// With an empty list, n becomes -1 and the next check returns null.
		if (n > sortedList.size() - 1) {
			n = sortedList.size() - 1;
		}

		if (n < 0) {
			return null;
		}

		return sortedList.get(n);
	}

	/**
	 * Exports each face of the partition as a child device under the template of mDevicePath, then
	 * tags the children as one partition of the device at that path.
	 */
	public List<Device> exportToTemplatesAndDevices(AboutPt originPosition) {
		if (mDevicePath == null) return null;
		
		if (originPosition != AboutPt.CENTER && originPosition != AboutPt.LL) {
			throw new IllegalArgumentException("Origin can only be at center or lower left corner!");
		}

		List<SRPoly> uniqueDevicePolys = getUniquePolys();
		try {
			// The non-minimal polygon is the outer outline. Removing it leaves only the faces to
			// export. If none is found, get() throws, the error is logged, and every polygon is
			// exported.
			SRPoly topDeviceOutline = uniqueDevicePolys.stream()
					.filter(p1 -> !p1.isMinimal(uniqueDevicePolys)).findAny().get();
			uniqueDevicePolys.remove(topDeviceOutline);
		} catch (Exception e) {
			ALog.logError("Failed to find boundary from polys:%s", uniqueDevicePolys);
		}

		// This transform is passed to SRPoly.normalize for each face along with the origin choice.
		AffineTransform relative2TemplateXform = mDevicePath.getInverseTransform();

		List<Device> generatedDevices = new LinkedList<>();
		DeviceTemplate topDeviceTemplate = mDevicePath.getDeviceTemplate();

		int i = 0;
		// Children are named d_0, d_1 and so on in list order. Device.getUniqueName may change the
		// instance name when it clashes under the parent.
		for (SRPoly p : uniqueDevicePolys) {
			generatedDevices.add(createTemplateDevice(topDeviceTemplate, 
						relative2TemplateXform, 
			            p, originPosition, String.format("d_%d", i++)));
		}

		IdentityTool.savePartitionInfo(mDevicePath.getDevice(), generatedDevices);
		
		return generatedDevices;
	}

	/**
	 * Builds a new COVER top template from the outer outline, places one instance of it under
	 * parent, and creates one child device per face under that new template. Null names fall back
	 * to the class name.
	 */
	public Device exportToTemplatesAndDevices(DeviceTemplate parent, 
			       Substrate substrate, 
			       String topTemplateName,
			       String topDeviceName,
			       AboutPt originPosition) {
		if (originPosition != AboutPt.CENTER && originPosition != AboutPt.LL) {
			throw new IllegalArgumentException("Origin can only be at center or lower left corner!");
		}
		
		if (topTemplateName == null) {
			topTemplateName = getClass().getName();
		}
		
		if (topDeviceName == null) {
			topDeviceName = getClass().getName();
		}

		List<SRPoly> uniqueDevicePolys = getUniquePolys();
		SRPoly topDeviceOutline = null;
		try {
			// Finds and removes the outer outline in the same way as the path-based export, so
			// that only faces become children.
			topDeviceOutline = uniqueDevicePolys.stream().filter(p1 -> !p1.isMinimal(uniqueDevicePolys)).findAny()
					.get();
			uniqueDevicePolys.remove(topDeviceOutline);
		} catch (Exception e) {
			ALog.logError("Failed to find boundary from polys:%s", uniqueDevicePolys);
		}

		DeviceTemplate topDeviceTemplate = DeviceTemplate.create(substrate, topTemplateName, true);
		topDeviceTemplate.setType(DeviceTemplate.Type.COVER);
		// op.first is the origin chosen for the outline, and op.second is the outline shifted to
		// that origin. Both are reused below for the top device and its children.
		APair<APoint2D, SRPoly> op = topDeviceOutline.normalize(originPosition);
		APolygon bounds = ((SRPoly) op.second).toAPolygon();
		topDeviceTemplate.setBounds(bounds);
		String instName = Device.getUniqueName(parent, topDeviceName);
		Device topDevice = Device.create(instName, topDeviceTemplate, parent);

		// With CENTER the instance sits at (0,0). Otherwise it is shifted by half the bounds size.
		// Example: bounds 100 by 40 give (-50, -20).
		if (originPosition == AboutPt.CENTER) {
			topDevice.setLoc(new APoint2D(0, 0));
		} else {
			ARect bbox = bounds.getBounds();
			topDevice.setLoc(new APoint2D(-bbox.width() / 2, -bbox.height() / 2));
		}

		List<Device> generatedDevices = new LinkedList<>();
		
		int i = 0;
		for (SRPoly p : uniqueDevicePolys) {
			// Each child receives the top outline's origin so that its location is expressed
			// relative to the new top template.
			generatedDevices.add(createTemplateDevice(topDeviceTemplate, (APoint2D) op.first, 
			                            p, originPosition, String.format("d_%d", i++)));
		}
		
		IdentityTool.savePartitionInfo(topDevice, generatedDevices);

		return topDevice;
	}
	
	/**
	 * Creates a COVER template in the parent's substrate, with bounds set to the normalized
	 * outline. It then instantiates that template under parent at the origin that normalize
	 * returns.
	 */
	private Device createTemplateDevice(DeviceTemplate parent, AffineTransform relative2TemplateXform, 
	                      SRPoly outline, AboutPt originPosition, String name) {
		DeviceTemplate template = DeviceTemplate.create(parent.getSubstrate(), name, true);
		template.setType(DeviceTemplate.Type.COVER);
		APair<APoint2D, SRPoly> op = outline.normalize(relative2TemplateXform, originPosition);
		APolygon bounds = ((SRPoly) op.second).toAPolygon();
		template.setBounds(bounds);
		String instName = Device.getUniqueName(parent, name);
		Device d = Device.create(instName, template, parent);
		d.setLoc((APoint2D) op.first);
		return d;
	}
	
	/**
	 * Same steps as above, but the child's location is its own origin minus the top outline's
	 * origin. Example: child origin (30,10) and parent origin (50,20) give (-20,-10).
	 */
	private Device createTemplateDevice(DeviceTemplate parent, APoint2D parentOrigin,
			       SRPoly outline, AboutPt originPosition, String name) {
		DeviceTemplate template = DeviceTemplate.create(parent.getSubstrate(), name, true);
		template.setType(DeviceTemplate.Type.COVER);
		APair<APoint2D, SRPoly> op = outline.normalize(originPosition);
		APolygon bounds = ((SRPoly) op.second).toAPolygon();
		template.setBounds(bounds);
		String instName = Device.getUniqueName(parent, name);
		Device d = Device.create(instName, template, parent);
		APoint2D origin = ((APoint2D) op.first).sub(parentOrigin);
		d.setLoc(origin);
		return d;
	}
	
	public static enum ChildCondition {
		IS_HIERARCHY_CHILD,
		NOT_HIERARCHY_CHILD,
		IS_PARTITION_CHILD,
		NOT_PARTITION_CHILD
	}
	
	/**
	 * Filters are applied in a fixed order: partition sets, then the hierarchy set, then
	 * NOT_HIERARCHY removal, then NOT_PARTITION removal, and empty sets are dropped. Example:
	 * partitions {A,B} and {C} with hierarchy {A,D} give {A,B,D} and {C,A,D} under IS_PARTITION
	 * plus IS_HIERARCHY. With only NOT filters, the list starts empty and stays empty.
	 */
	public static List<Set<DevicePath>> findFilteredChildren(DevicePath topDevicePath, Set<ChildCondition> filters) {
		Set<DevicePath> hierarchyChildren = topDevicePath.getChildren().stream().collect(Collectors.toSet());
		List<Set<DevicePath>> partitionChildren = IdentityTool.getPartitionChildrenSet(topDevicePath);
		List<Set<DevicePath>> children = new LinkedList<>();
		
		if (filters.contains(ChildCondition.IS_PARTITION_CHILD)) {
			children.addAll(partitionChildren);
		}
		
		if (filters.contains(ChildCondition.IS_HIERARCHY_CHILD)) {
			// With no partition sets collected, the hierarchy children form one set. Otherwise
			// they are merged into every partition set, which mutates the sets from
			// getPartitionChildrenSet.
			if (children.isEmpty()) {
				children.add(hierarchyChildren);
			} else {
				children.stream().forEach(s -> s.addAll(hierarchyChildren));
			}
		}
		
		if (filters.contains(ChildCondition.NOT_HIERARCHY_CHILD)) {
			children.stream().forEach(s -> s.removeAll(hierarchyChildren));
		}
		
		if (filters.contains(ChildCondition.NOT_PARTITION_CHILD)) {
			Set<DevicePath> allPartitionChildren = partitionChildren.stream().flatMap(Set::stream).collect(Collectors.toSet());
			children.stream().forEach(s -> s.removeAll(allPartitionChildren));
		}

		children = children.stream().filter(s -> !s.isEmpty()).collect(Collectors.toList());
		
		return children;
	}
	
	/**
	 * Builds one tool per child set. When no sets pass the filters and includeTopDeviceBounds is
	 * true, a single tool is built from the top device's own outline. When it is false, the result
	 * is empty.
	 */
	public static List<APair<PartitionTool, Set<DevicePath>>> importFromTopDevice(DevicePath topDevicePath, 
			                                        Set<ChildCondition> filters, boolean includeTopDeviceBounds) {
		List<Set<DevicePath>> children = findFilteredChildren(topDevicePath, filters);
		
		if (children.isEmpty() && includeTopDeviceBounds) {
			APair<PartitionTool, Set<DevicePath>> topDeviceOnly = 
					importFromTopDeviceWithChildren(topDevicePath, Collections.emptySet(), includeTopDeviceBounds);
			List<APair<PartitionTool, Set<DevicePath>>> list = new LinkedList<>();
			list.add(topDeviceOnly);
			
			return list;
		}

		return children.stream().map(s -> importFromTopDeviceWithChildren(topDevicePath, s, includeTopDeviceBounds)).collect(Collectors.toList());
	}
	
	public Set<DevicePath> getPartitionChildren() {
		return mChildDPs;
	}
	
	/**
	 * The returned pair holds the tool and the devices whose saved partition bounds no longer
	 * match their template bounds. The tool's segments are the outlines of all included devices,
	 * mapped through each path's transform, with only exactly equal lines deduplicated.
	 */
	private static APair<PartitionTool, Set<DevicePath>> importFromTopDeviceWithChildren(DevicePath topDevicePath, 
			                                        Set<DevicePath> childrenDevicePath, 
                                                    boolean includeTopDeviceBounds) {
		Set<DevicePath> allDPs;
		
		if (includeTopDeviceBounds) {
			allDPs = Stream.concat(childrenDevicePath.stream(), Stream.of(topDevicePath))
					.collect(Collectors.toSet());
		} else {
			allDPs = childrenDevicePath.stream().collect(Collectors.toSet());
		}

		Set<DevicePath> devicesWithInvalidParitionBounds = IdentityTool.findDevicesWithInvalidPartitionBounds(allDPs);
		
		List<ALine> sides = allDPs.stream().flatMap(dp -> getTransformedSides(dp).stream())
				.distinct().collect(Collectors.toList());
		PartitionTool pt = PartitionTool.newInstance(sides);
		pt.mDevicePath = topDevicePath;
		pt.mChildDPs = childrenDevicePath;
		
		return new APair<>(pt, devicesWithInvalidParitionBounds);
	}
	
	/**
	 * Uses hierarchy and partition children without the top outline. get(0) throws
	 * IndexOutOfBoundsException when no child set is found.
	 */
	public static APair<PartitionTool, Set<DevicePath>> importFromTopDevice(DevicePath topDevicePath) {
		return importFromTopDevice(topDevicePath, 
				EnumSet.of(ChildCondition.IS_HIERARCHY_CHILD, ChildCondition.IS_PARTITION_CHILD),
				false).get(0);
	}
	
	/**
	 * Empty filters make findFilteredChildren return nothing, so this always takes the
	 * top-device-only branch and yields a tool built from the device's own outline.
	 */
	public static PartitionTool importFromDevice(DevicePath devicePath) {
		return importFromTopDevice(devicePath, Collections.emptySet(), true).get(0).first;
	}
	
	/**
	 * The assert only runs with -ea. Without it, a null bounds fails on the toPoly call.
	 */
	static List<ALine> getSides(DevicePath dp) {
		DeviceTemplate template = dp.getDeviceTemplate();
		AGeom bounds = template.getBounds();
		assert (bounds != null);
		return template.getBounds().toPoly().getLines();
	}

	static List<ALine> getTransformedSides(DevicePath dp) {
		AffineTransform xform = dp.getTransform();
		List<ALine> sides = getSides(dp).stream().map(l -> l.transform(xform)).collect(Collectors.toList());
		return sides;
	}

	/**
	 * Shifts all segments so that the chosen origin becomes (0,0), and returns the origin with a
	 * new tool that has no device path and no undo history. Center uses integer division. Example:
	 * x 0..101 and y 0..50 give origin (50,25). An empty segment set makes getAsLong throw
	 * NoSuchElementException.
	 */
	public APair<APoint2D, PartitionTool> normalize(AboutPt originPosition) {
		if (originPosition != AboutPt.CENTER && originPosition != AboutPt.LL) {
			throw new IllegalArgumentException("Origin can only be at center or lower left corner!");
		}
		
		List<Long> allXs = mSegments.stream()
				.flatMap(s1 -> Stream.of((s1.getFirstPoint()).getX(), (s1.getLastPoint()).getX()))
				.collect(Collectors.toList());

		List<Long> allYs = mSegments.stream()
				.flatMap(s1 -> Stream.of((s1.getFirstPoint()).getY(), (s1.getLastPoint()).getY()))
				.collect(Collectors.toList());
		
		long xmin = allXs.stream().mapToLong(Long::longValue).min().getAsLong();
		long xmax = allXs.stream().mapToLong(Long::longValue).max().getAsLong();
		long ymin = allYs.stream().mapToLong(Long::longValue).min().getAsLong();
		long ymax = allYs.stream().mapToLong(Long::longValue).max().getAsLong();
		
		APoint2D origin = new APoint2D();
		
		if (originPosition == AboutPt.CENTER) {
			origin.setX((xmin + xmax) / 2);
			origin.setY((ymin + ymax) / 2);
		} else {
			origin.setX(xmin);
			origin.setY(ymin);
		}

		List<ALine> offsetSegmentLines = new LinkedList<>();
		for (Segment s : mSegments) {
			offsetSegmentLines.add(new ALine(s.getFirstPoint().sub(origin), s.getLastPoint().sub(origin)));
		}

		return new APair<>(origin, PartitionTool.newInstance(offsetSegmentLines));
	}

	/**
	 * A through cut replaces cutLine with the pieces between the perpendicular segments crossing
	 * its row or column, so only its y or x matters. Otherwise cutLine is used as given.
	 */
	public List<Segment> cut(ALine cutLine, boolean throughCut) {
		List<ALine> cuts = throughCut ? getThroughCutLines(cutLine) : new ArrayList<>(Arrays.asList(cutLine));

		List<Segment> generatedSegments = cut(cuts);

		return generatedSegments;
	}

	/**
	 * A cut must be axis-aligned and must not already be covered by an existing segment.
	 */
	private boolean isValidCut(ALine cutLine) {
		return (cutLine.isHorizontal() || cutLine.isVertical()) && mSegments.stream().noneMatch(s -> s.contains(cutLine));
	}

	/**
	 * Returns the segments built from the cut lines before merging. Some of them may be merged
	 * away or trimmed by assimilate and trim, so they need not all remain in mSegments.
	 */
	public List<Segment> cut(List<ALine> cutLines) {
		if (cutLines == null || cutLines.isEmpty()) {
			return Collections.emptyList();
		}

		// If any cut lies along the boundary, nothing is changed and no edit is posted.
		if (isAnyLinePartOfBoundary(cutLines)) {
			return Collections.emptyList();
		}

		int editHandle = mUndoRedoTool.editBegin();
		
		List<Segment> newSegments = new LinkedList<>();

		// Each line is split against the current segments. The new pieces from earlier lines are
		// added only by assimilate after the loop, so later lines in the list are not split
		// against them.
		for (ALine cutLine : cutLines) {
			if (!isValidCut(cutLine)) {
				continue;
			}

			// Crossing points include touching ones, so a cut ending exactly on a segment splits
			// that segment there.
			List<LineAndIntersectedPoint> intersections = intersects(cutLine);
			splitSegmentsAtIntersections(intersections);
			List<APoint2D> joints = getJointsSorted(intersections);
			newSegments.addAll(Segment.segmentsFromAny2NeighboringPoints(joints));
		}

		// Merging must come before trim: strays and false joints are judged on the merged set.
		assimilate(newSegments);
		trim();

		// A failed check only logs. The edit is still recorded, so the result can be undone.
		if (!isValid()) {
			ALog.logError("Cut failed! CutLines:%s", cutLines);
			ALog.logError("resulting segments:%s", mSegments);
			ALog.logError("new segments:%s", newSegments);
		}

		mUndoRedoTool.editEnd(editHandle);
		
		return newSegments;
	}
	
	/**
	 * Boundary segments are refused without posting an edit. After removal, trim drops segments
	 * left dangling and rejoins pieces that were split at the removed junction.
	 */
	public void delete(Segment segment) {
		if (isAnySegmentPartOfBoundary(Arrays.asList(segment))) {
			return;
		}

		int editHandle = mUndoRedoTool.editBegin();
		mSegments.remove(segment);
		trim();
		mUndoRedoTool.editEnd(editHandle);
	}

	/**
	 * Refuses the whole batch if any segment lies on the boundary.
	 */
	public void deleteAll(List<Segment> segments) {
		if (isAnySegmentPartOfBoundary(segments)) {
			return;
		}

		int editHandle = mUndoRedoTool.editBegin();
		mSegments.removeAll(segments);
		trim();
		mUndoRedoTool.editEnd(editHandle);
	}

	/**
	 * Tries every distinct endpoint in the partition as a joint.
	 */
	void removeFalseJoints() {
		List<APoint2D> joints = mSegments.stream()
				                         .flatMap(s -> Stream.of(s.getFirstPoint(), s.getLastPoint()))
				                         .distinct()
				                         .collect(Collectors.toList());

		removeFalseJoints(joints);
	}

	/**
	 * Repeats until a pass joins nothing, since a join can create a new two-segment joint that a
	 * later pass can merge. Returns the total number of segments removed by joining.
	 */
	private int removeFalseJoints(List<APoint2D> joints) {
		int total = 0;
		int n;
		do {
			n = joinSegmentsAtJoints(joints);
			total += n;
		} while (n != 0);
		
		return total;
	}
	
	/**
	 * Sends every segment to GOD as one line, with auto-close off during the batch and turned back
	 * on after the flush.
	 */
	private void testDebugGod(boolean reset) {
		if (reset) {
			GOD.reset();
		}

		GOD.setAutoClose(false);
		for (Segment l : mSegments) {
			GOD.line(l.getFirstPoint().getX(), l.getFirstPoint().getY(), 
					 l.getLastPoint().getX(), l.getLastPoint().getY(), 
					 false);
		}
		GOD.flush();
		GOD.setAutoClose(true);
	}

	/**
	 * Intersects the per-segment ranges by taking the largest lower bound and the smallest upper
	 * bound. Example: ranges (-5,8) and (-3,10) give (-3,8). Returns null for boundary segments
	 * and (0,0) when the map is empty.
	 */
	public APair<Long, Long> getGreatestValidMoveRange(List<Segment> movingSegments) {
		if (isAnySegmentPartOfBoundary(movingSegments)) {
			return null;
		}

		Map<Segment, APair<Long, Long>> moveRange = getMoveRange(movingSegments);
		long minSmaller = moveRange.entrySet().stream().map(e -> e.getValue().first).max(Long::compare).orElse(0l);
		long minLarger = moveRange.entrySet().stream().map(e -> e.getValue().second).min(Long::compare).orElse(0l);

		return new APair<>(minSmaller, minLarger);
	}
	
	/**
	 * The cache is reused only when its keys are exactly the requested segments.
	 */
	private boolean isOffsetRangeDataAvailable(List<Segment> movingSegments) {
		if (mMoveOffsetRange.size() != movingSegments.size()) {
			return false;
		}
		
		return movingSegments.stream().allMatch(s -> mMoveOffsetRange.containsKey(s));
	}

	/**
	 * Caches move ranges keyed by segment. Only resetStateWithSegments clears it, which cut,
	 * delete and slide never call, so it is refreshed only when the requested segments differ from
	 * its keys.
	 */
	private Map<Segment, APair<Long, Long>> mMoveOffsetRange = new HashMap<>();
	
	public Map<Segment, APair<Long, Long>> getMoveRange(List<Segment> movingSegments) {
		if (isAnySegmentPartOfBoundary(movingSegments)) {
			return Collections.emptyMap();
		}

		if (!isOffsetRangeDataAvailable(movingSegments)) {
			mMoveOffsetRange.clear();
			// The bounding box of every endpoint gives the extent that the probing rectangles
			// span.
			long xmin = mSegments.stream()
					.flatMap(s -> Stream.of(s.getFirstPoint().getX(), s.getLastPoint().getX())).min(Long::compare)
					.orElse(0l);
			long xmax = mSegments.stream()
					.flatMap(s -> Stream.of(s.getFirstPoint().getX(), s.getLastPoint().getX())).max(Long::compare)
					.orElse(0l);
			long ymin = mSegments.stream()
					.flatMap(s -> Stream.of(s.getFirstPoint().getY(), s.getLastPoint().getY())).min(Long::compare)
					.orElse(0l);
			long ymax = mSegments.stream()
					.flatMap(s -> Stream.of(s.getFirstPoint().getY(), s.getLastPoint().getY())).max(Long::compare)
					.orElse(0l);
			// Duplicate moving segments keep the first computed range.
			mMoveOffsetRange = movingSegments.stream().collect(Collectors.toMap(Function.identity(),
					s -> getMoveRange(s, xmin, xmax, ymin, ymax), (v1, v2) -> v1));
		}

		return mMoveOffsetRange;
	}

	/**
	 * Returns (-d below, d above) for a horizontal segment, or (-d left, d right) for a vertical
	 * one, where d is the distance to the nearest other line in a strip swept across the whole
	 * partition. Example: a segment at y=10 spanning x 0..20, with horizontals at y=0 and y=30
	 * across it, gives (-10, 20). A side with no line gives 0, which blocks motion that way.
	 */
	private APair<Long, Long> getMoveRange(Segment segment, long xmin, long xmax, long ymin, long ymax) {
		if (segment.isHorizontal()) {
			ARect possibleMoveRange = makeARectByExpandVertically(segment, ymin, ymax);

			List<ALine> intersected = mSegments.stream().filter(s -> !segment.equals(s)).map(s -> s.mSide)
					.filter(l -> l.intersects(possibleMoveRange)).collect(Collectors.toList());

			long y = segment.getP0().getY();

			long maxSmaller = intersected.stream().filter(l -> isBelow(l, y))
					.min((l1, l2) -> Long.compare(minVerticalDistance(l1, y), minVerticalDistance(l2, y)))
					.map(l -> minVerticalDistance(l, y)).orElse(0l);

			long maxLarger = intersected.stream().filter(l -> isAbove(l, y))
					.min((l1, l2) -> Long.compare(minVerticalDistance(l1, y), minVerticalDistance(l2, y)))
					.map(l -> minVerticalDistance(l, y)).orElse(0l);

			return new APair<>(-maxSmaller, maxLarger);
		} else {
			ARect possibleMoveRange = makeARectByExpandHorizontally(segment, xmin, xmax);

			List<ALine> intersected = mSegments.stream().filter(s -> !segment.equals(s)).map(s -> s.mSide).distinct()
					.filter(l -> l.intersects(possibleMoveRange)).collect(Collectors.toList());

			long x = segment.getP0().getX();

			long maxSmaller = intersected.stream().filter(l -> isLeft(l, x))
					.min((l1, l2) -> Long.compare(minHorizontalDistance(l1, x), minHorizontalDistance(l2, x)))
					.map(l -> minHorizontalDistance(l, x)).orElse(0l);

			long maxLarger = intersected.stream().filter(l -> isRight(l, x))
					.min((l1, l2) -> Long.compare(minHorizontalDistance(l1, x), minHorizontalDistance(l2, x)))
					.map(l -> minHorizontalDistance(l, x)).orElse(0l);

			return new APair<>(-maxSmaller, maxLarger);
		}
	}

	/**
	 * The strip is narrowed by 1 at each end so that perpendicular segments meeting the moving
	 * segment's endpoints do not count as obstacles.
	 */
	private ARect makeARectByExpandVertically(Segment s, long ymin, long ymax) {
		long p0x = s.mSide.getP0().getX();
		long p1x = s.mSide.getP1().getX();

		return new ARect(Math.min(p0x, p1x) + 1, ymin, Math.max(p0x, p1x) - 1, ymax);
	}

	/**
	 * Narrowed by 1 in y for the same reason, so segments joined at the vertical segment's ends
	 * are ignored.
	 */
	private ARect makeARectByExpandHorizontally(Segment s, long xmin, long xmax) {
		long p0y = s.mSide.getP0().getY();
		long p1y = s.mSide.getP1().getY();

		return new ARect(xmin, Math.min(p0y, p1y) + 1, xmax, Math.max(p0y, p1y) - 1);
	}

	/**
	 * For a vertical line, the nearer endpoint counts. Example: a vertical from y=2 to y=8 against
	 * y=10 gives 2.
	 */
	private long minVerticalDistance(ALine l, long y) {
		if (l.isHorizontal()) {
			return Math.abs(y - l.getP0().getY());
		}

		long y0 = l.getP0().getY();
		long y1 = l.getP1().getY();

		return Math.min(Math.abs(y - y0), Math.abs(y - y1));
	}

	/**
	 * For a horizontal line, the nearer endpoint x counts, mirroring minVerticalDistance.
	 */
	private long minHorizontalDistance(ALine l, long x) {
		if (l.isVertical()) {
			return Math.abs(x - l.getP0().getX());
		}

		long x0 = l.getP0().getX();
		long x1 = l.getP1().getX();

		return Math.min(Math.abs(x - x0), Math.abs(x - x1));
	}

	/**
	 * A horizontal line strictly below counts, and so does a vertical line lying wholly below. A
	 * vertical line spanning y is neither below nor above.
	 */
	private boolean isBelow(ALine l, long y) {
		if (l.isHorizontal() && l.getP0().getY() < y) {
			return true;
		}

		if (l.isVertical() && l.getP0().getY() < y && l.getP1().getY() < y) {
			return true;
		}

		return false;
	}

	private boolean isAbove(ALine l, long y) {
		if (l.isHorizontal() && l.getP0().getY() > y) {
			return true;
		}

		if (l.isVertical() && l.getP0().getY() > y && l.getP1().getY() > y) {
			return true;
		}

		return false;
	}

	/**
	 * A vertical line strictly left counts, and so does a horizontal line lying wholly left.
	 */
	private boolean isLeft(ALine l, long x) {
		if (l.isVertical() && l.getP0().getX() < x) {
			return true;
		}

		if (l.isHorizontal() && l.getP0().getX() < x && l.getP1().getX() < x) {
			return true;
		}

		return false;
	}

	private boolean isRight(ALine l, long x) {
		if (l.isVertical() && l.getP0().getX() > x) {
			return true;
		}

		if (l.isHorizontal() && l.getP0().getX() > x && l.getP1().getX() > x) {
			return true;
		}

		return false;
	}

	/**
	 * Rebuilds the boundary through full polygon traversal on every call, so each edit check walks
	 * all faces.
	 */
	private boolean isAnySegmentPartOfBoundary(List<Segment> segments) {
		List<ALine> boundary = getBoundary();
		return segments.stream().anyMatch(s -> s.isOrientedOverlappedWithAny(boundary));
	}

	private boolean isAnyLinePartOfBoundary(List<ALine> lines) {
		List<Segment> segments = lines.stream().map(Segment::new).collect(Collectors.toList());
		return isAnySegmentPartOfBoundary(segments);
	}

	/**
	 * Horizontal segments are checked against dy and vertical ones against dx, with inclusive
	 * ranges. Example: for range (-10,20), dy=20 passes and dy=21 fails.
	 */
	public boolean canMove(List<Segment> movingSegments, long dx, long dy) {
		if (isAnySegmentPartOfBoundary(movingSegments)) {
			return false;
		}

		Map<Segment, APair<Long, Long>> moveRange = getMoveRange(movingSegments);
		if (moveRange.isEmpty()) {
			return false;
		}

		return movingSegments.stream().allMatch(s -> {
			APair<Long, Long> range = moveRange.get(s);

			if (s.isHorizontal())
				return withinRange(range, dy);
			else
				return withinRange(range, dx);
		});
	}

	private boolean withinRange(APair<Long, Long> range, long n) {
		return n >= range.first && n <= range.second;
	}

	public boolean move(List<Segment> movingSegments, long dx, long dy, boolean checkMoveable) {
		if (isAnySegmentPartOfBoundary(movingSegments)) {
			return false;
		}

		// Exactly one of dx and dy must be non-zero: a move is either vertical or horizontal.
		if ((dx == 0 && dy == 0) || dx != 0 && dy != 0) {
			return false;
		}

		// Passing checkMoveable as false skips the range check, and slide runs regardless.
		if (checkMoveable && !canMove(movingSegments, dx, dy)) {
			return false;
		}
		
		int editHandle = mUndoRedoTool.editBegin();
		
		slide(movingSegments, dx, dy);
		
		mUndoRedoTool.editEnd(editHandle);

		return true;
	}

	/**
	 * Strays are removed before joins, so joints freed by the removed segments can then be merged.
	 */
	private void trim() {
		removeStrays();
		removeFalseJoints();
	}

	List<APoint2D> getJoints(List<Segment> segments) {
		return segments.stream().flatMap(s -> Stream.of(s.getFirstPoint(), s.getLastPoint())).distinct()
				.collect(Collectors.toList());
	}

	/**
	 * After removing strays, only the endpoints of the removed segments are rechecked, since their
	 * neighbours may now dangle. The count returned is from the first round only, and callers use
	 * it only as a zero or non-zero signal.
	 */
	private int removeStrays(List<APoint2D> checkPoints) {
		List<Segment> strays = getStraySegments(checkPoints);
		int n = strays.size();

		while (!strays.isEmpty()) {
			mSegments.removeAll(strays);
			strays = getStraySegments(getJoints(strays));
		}

		return n;
	}

	/**
	 * Rescans all endpoints each round until no stray remains.
	 */
	void removeStrays() {
		List<Segment> strays = getStraySegments();
		while (!strays.isEmpty()) {
			mSegments.removeAll(strays);
			strays = getStraySegments();
		}
	}

	/**
	 * A segment stray at both ends appears twice. removeAll tolerates this.
	 */
	public List<Segment> getStraySegments(List<APoint2D> checkPoints) {
		return checkPoints.stream().map(pt -> {
			List<Segment> segmentsEndWith = endsWith(pt);
			return areStrayed(segmentsEndWith, pt) ? segmentsEndWith : null;
		}).filter(Objects::nonNull).flatMap(Collection::stream).collect(Collectors.toList());
	}

	/**
	 * A joint is stray when all segments ending there share one orientation and all of them lie on
	 * the same side of it. Example: a lone end is stray, two collinear pieces meeting end to end
	 * are not, and an L corner with mixed orientation is not.
	 */
	private boolean areStrayed(List<Segment> segments, APoint2D pt) {
		long nHorizontal = segments.stream().filter(Segment::isHorizontal).count();
		if (nHorizontal != segments.size() && nHorizontal != 0) {
			return false;
		}

		long nAtSmallerEnd = segments.stream().filter(s -> s.isAtSmallerEnd(pt)).count();
		return nAtSmallerEnd == segments.size() || nAtSmallerEnd == 0;
	}

	public List<Segment> getStraySegments() {
		List<APoint2D> points = mSegments.stream()
				.flatMap(s -> Stream.of(s.getFirstPoint(), s.getLastPoint()))
				.distinct()
				.collect(Collectors.toList());

		return getStraySegments(points);
	}

	/**
	 * Checks only that no two distinct segments overlap by more than one point, and logs the first
	 * offender found.
	 */
	public boolean isValid() {
		Optional<Segment> fault = mSegments.stream().filter(this::overlapsByMoreThan1Point).findAny();

		if (fault.isPresent()) {
			ALog.logError("Fault! Overlapped by more than 1 point:%s", fault.get());
			return false;
		}

		return true;
	}

	boolean overlapsByMoreThan1Point(Segment segment) {
		return mSegments.stream().anyMatch(s -> !s.equals(segment) && s.overlapsByMoreThan1Point(segment));
	}

	List<Segment> overlapsOfSameOrientation(Segment segment) {
		return mSegments.stream()
				        .filter(segment::overlapsAndSameOrientation)
				        .collect(Collectors.toList());
	}

	/**
	 * Same filter as overlapsOfSameOrientation, but applied to a given list instead of mSegments.
	 */
	List<Segment> overlapsAndSameOrientation(List<Segment> fromSet, Segment segment) {
		return fromSet.stream()
				      .filter(segment::overlapsAndSameOrientation)
				      .collect(Collectors.toList());
	}

	/**
	 * Replaces each moving segment b0–e0 by three pieces: connector b0→b1, shifted copy b1→e1, and
	 * connector e1→e0. Example: (0,10)-(20,10) with dy=5 gives (0,10)-(0,15), (0,15)-(20,15) and
	 * (20,15)-(20,10). Identical pieces from neighbouring moving segments collapse through
	 * distinct.
	 */
	private void slide(List<Segment> movingSegments, long dx, long dy) {
		List<Segment> segmentsAdded = movingSegments.stream().flatMap(s -> {
			APoint2D b0 = s.getFirstPoint();
			APoint2D e0 = s.getLastPoint();
			APoint2D b1 = new APoint2D(b0.getX() + dx, b0.getY() + dy);
			APoint2D e1 = new APoint2D(e0.getX() + dx, e0.getY() + dy);

			return Stream.of(new Segment(b0, b1), new Segment(b1, e1), new Segment(e1, e0));
		}).distinct().collect(Collectors.toList());

		mSegments.removeAll(movingSegments);

		// Only points touched by assimilate are then cleaned. Joining and stray removal alternate
		// until neither changes anything, because each can create work for the other.
		List<APoint2D> points = assimilate(segmentsAdded).stream().collect(Collectors.toList());

		int nFalseJoints, nStrays;

		do {
			nFalseJoints = removeFalseJoints(points);
			nStrays = removeStrays(points);
		} while (nFalseJoints != 0 || nStrays != 0);
	}

	/**
	 * The orientation of the first segment decides the axis for all of them. Returns the smallest
	 * and largest coordinate along that axis, or null for an empty list.
	 */
	private APair<Long, Long> getMinMax(List<Segment> segs) {
		if (segs == null || segs.isEmpty()) {
			return null;
		}

		long min, max;

		if (segs.get(0).isHorizontal()) {
			min = segs.stream()
					.mapToLong(s -> Math.min(s.getFirstPoint().getX(), s.getLastPoint().getX()))
					.min()
					.getAsLong();
			max = segs.stream()
					  .mapToLong(s -> Math.max(s.getFirstPoint().getX(), s.getLastPoint().getX()))
					  .max()
					  .getAsLong();
		} else {
			min = segs.stream()
					.mapToLong(s -> Math.min(s.getFirstPoint().getY(), s.getLastPoint().getY()))
					.min()
					.getAsLong();
			max = segs.stream()
					  .mapToLong(s -> Math.max(s.getFirstPoint().getY(), s.getLastPoint().getY()))
					  .max()
					  .getAsLong();
		}

		return new APair<>(min, max);
	}

	/**
	 * Adds the segments, groups each one with the overlapping same-orientation segments, merges
	 * the groups that share a row or column, and replaces each merged group with segments rebuilt
	 * from its joints. Returns every endpoint of replaced and replacing segments so that callers
	 * can clean up only there.
	 */
	private Set<APoint2D> assimilate(List<Segment> segments) {
		mSegments.addAll(segments);

		List<SegmentGroup> overlapGroups = segments.stream()
				                                   .map(s -> {
				                                       List<Segment> overlaps = overlapsOfSameOrientation(s);
				                                       APair<Long, Long> minMax = getMinMax(overlaps);
				                                       return new SegmentGroup(overlaps, minMax);
				                                   })
                                                   .collect(Collectors.toList());

		// Horizontal groups are bucketed by y, and vertical groups by x below. The merge function
		// appends, so groups on the same line share one list.
		Map<Long, List<SegmentGroup>> overlapsByY = overlapGroups.stream()
                                                                 .filter(SegmentGroup::isHorizontal)
				                                                 .collect(Collectors.toMap(g -> g.getY(),
			                                                             g -> new ArrayList<SegmentGroup>(Arrays.asList(g)),
			                                                             (v1, v2) -> {
			                                                                 v1.addAll(v2);
			                                                                 return v1;
                                                                         }));

		Map<Long, List<SegmentGroup>> overlapsByX = overlapGroups.stream()
		                                                        .filter(g -> !g.isHorizontal())
                                                                .collect(Collectors.toMap(g -> g.getX(),
                                                                     g -> new ArrayList<SegmentGroup>(Arrays.asList(g)),
                                                                     (v1, v2) -> {
                                                                         v1.addAll(v2);
                                                                         return v1;
                                                                     }));

		// Sorting before SegmentGroup.merge matters: the groups on each line are merged in sorted
		// order.
		List<SegmentGroup> merged = overlapsByY.entrySet().stream().flatMap(e -> {
			List<SegmentGroup> sortedList = e.getValue().stream().sorted(SegmentGroup::compare).collect(Collectors.toList());
			return SegmentGroup.merge(sortedList).stream();
		}).collect(Collectors.toList());
		
		List<SegmentGroup> mergedByX = overlapsByX.entrySet().stream().flatMap(e -> {
			List<SegmentGroup> sortedList = e.getValue().stream().sorted(SegmentGroup::compare).collect(Collectors.toList());
			return SegmentGroup.merge(sortedList).stream();
		}).collect(Collectors.toList());

		merged.addAll(mergedByX);

		List<List<Segment>> overlapsList = merged.stream().map(sg -> sg.getSegments()).collect(Collectors.toList());
		// Groups whose rebuilt segments are the same set map to an empty list and are left
		// untouched. Merged groups need distinct segment lists, since toMap without a merge
		// function throws IllegalStateException on a duplicate key.
		Map<List<Segment>, List<Segment>> overlapsReplacement = overlapsList.stream().collect(Collectors.toMap(overlaps -> overlaps, overlaps -> {
					List<Segment> newSegments = Segment.newSegmentsFromSortedJoints(overlaps);
					return listEqualsIgnoreOrder(overlaps, newSegments) ? Collections.<Segment>emptyList(): newSegments;
				}));
		
		List<Segment> toRemove = overlapsReplacement.entrySet().stream().filter(e -> !e.getValue().isEmpty())
				.flatMap(e -> e.getKey().stream()).distinct().collect(Collectors.toList());
		List<Segment> toAdd = overlapsReplacement.entrySet().stream().flatMap(e -> e.getValue().stream()).distinct()
				.collect(Collectors.toList());
		mSegments.removeAll(toRemove);
		mSegments.addAll(toAdd);

		Set<APoint2D> pointsAffected = overlapsReplacement.entrySet().stream().flatMap(e -> {
			return Stream.concat(e.getKey().stream(), e.getValue().stream());
		}).flatMap(s -> Stream.of(s.getFirstPoint(), s.getLastPoint()))
		  .distinct()
		  .collect(Collectors.toSet());
		
		return pointsAffected;
	}

	/**
	 * Compares the lists as sets, so order and repeats are ignored. Example: [a,a,b] equals [b,a].
	 */
	public static <T> boolean listEqualsIgnoreOrder(List<T> list1, List<T> list2) {
		return new HashSet<>(list1).equals(new HashSet<>(list2));
	}

	/**
	 * Joins the two segments at each joint where exactly two segments end and Segment.join returns
	 * one. Joints reached later see the set already changed by earlier joins. Returns the drop in
	 * segment count.
	 */
	int joinSegmentsAtJoints(List<APoint2D> joints) {
		int joins = mSegments.size();

		for (APoint2D j : joints) {
			List<Segment> sidesEndWith = endsWith(j);
			if (sidesEndWith.size() == 2) {
				Segment s0 = sidesEndWith.get(0);
				Segment s1 = sidesEndWith.get(1);

				Segment join = s0.join(s1);
				if (join != null) {
					mSegments.remove(s0);
					mSegments.remove(s1);
					mSegments.add(join);
				}
			}
		}

		return joins - mSegments.size();
	}

	/**
	 * Orders by x, then by y. All points of one axis-aligned cut share x or y, so this orders them
	 * along the cut.
	 */
	List<APoint2D> getJointsSorted(List<LineAndIntersectedPoint> intersections) {
		return intersections.stream().map(LineAndIntersectedPoint::getPoint).distinct().sorted((p1, p2) -> {
			return p1.getX() == p2.getX() ? Long.compare(p1.getY(), p2.getY()) : Long.compare(p1.getX(), p2.getX());
		}).collect(Collectors.toList());
	}

	/**
	 * Each crossed line is replaced by its two halves at the crossing point, and a zero-length
	 * half is dropped. Example: (5,0)-(5,10) crossed at (5,4) gives (5,0)-(5,4) and (5,4)-(5,10).
	 * A crossing at an endpoint leaves the segment whole.
	 */
	void splitSegmentsAtIntersections(List<LineAndIntersectedPoint> intersections) {
		List<Segment> splits = intersections.stream().flatMap(lip -> {
			ALine l = lip.getLine();
			APoint2D p = lip.getPoint();
			return Stream.of(new Segment(l.getFirstPoint(), p), new Segment(p, l.getLastPoint()));
		}).filter(l -> !l.getFirstPoint().equals(l.getLastPoint())).distinct().collect(Collectors.toList());

		List<Segment> segments = intersections.stream().map(lip -> new Segment(lip.getLine()))
				.collect(Collectors.toList());

		mSegments.removeAll(segments);
		mSegments.addAll(splits);
	}

	List<Segment> endsWith(APoint2D p) {
		return mSegments.stream().filter(s -> s.endsWith(p)).collect(Collectors.toList());
	}

	APair<List<Segment>, List<Segment>> diff(PartitionTool other) {
		List<Segment> onlyInSelf = mSegments.stream().filter(s -> !other.mSegments.contains(s))
				.collect(Collectors.toList());
		List<Segment> onlyInOther = other.mSegments.stream().filter(s -> !mSegments.contains(s))
				.collect(Collectors.toList());

		return new APair<>(onlyInSelf, onlyInOther);
	}

	/**
	 * A horizontal cut can only cross vertical segments, and any other cut is matched against
	 * horizontal ones.
	 */
	List<LineAndIntersectedPoint> intersects(ALine cutLine) {
		return cutLine.isHorizontal() ? intersectsOnVerticalSegments(cutLine) : intersectsOnHorizontalSegments(cutLine);
	}

	/**
	 * Both range tests are inclusive, so a vertical segment that ends on the cut row, or sits at
	 * the cut's end x, still yields a crossing point.
	 */
	List<LineAndIntersectedPoint> intersectsOnVerticalSegments(ALine horizontalCut) {
		List<Segment> verticalSegments = mSegments.stream().filter(Segment::isVertical).collect(Collectors.toList());
		long y = horizontalCut.getFirstPoint().getY();
		List<LineAndIntersectedPoint> intersections = verticalSegments.stream()
				.filter(s -> s.mSide.yInOrOn(y))
				.filter(s -> horizontalCut.xInOrOn(s.getFirstPoint().getX()))
				.map(s -> s.mSide)
				.map(s -> new LineAndIntersectedPoint(s, new APoint2D(s.getFirstPoint().getX(), y))).collect(Collectors.toList());
		return intersections;
	}

	/**
	 * The crossing point takes the cut's x and the horizontal segment's y, with inclusive tests as
	 * in the vertical case.
	 */
	List<LineAndIntersectedPoint> intersectsOnHorizontalSegments(ALine verticalCut) {
		List<Segment> horizontalSegments = mSegments.stream().filter(Segment::isHorizontal).collect(Collectors.toList());
		long x = verticalCut.getFirstPoint().getX();
		List<LineAndIntersectedPoint> intersections = horizontalSegments.stream().filter(s -> s.mSide.xInOrOn(x))
				.filter(s -> verticalCut.yInOrOn(s.getFirstPoint().getY())).map(s -> s.mSide)
				.map(s -> new LineAndIntersectedPoint(s, new APoint2D(x, s.getFirstPoint().getY())))
				.collect(Collectors.toList());
		return intersections;
	}

	/**
	 * The candidates are the directed sides of other segments that start where side ends. They are
	 * ordered so that the one with the largest side.cross value comes first, and traversal takes
	 * that one.
	 */
	private List<ALine> getExtendSidesInClockwiseOrder(ALine side) {
		Segment segment = new Segment(side);

		return mSegments.stream().filter(s -> !s.equals(segment)).flatMap(Segment::getSides)
				.filter(s -> canExtendTo(side, s)).sorted((s1, s2) -> largerWhenCloser(s1, s2, side))
				.collect(Collectors.toList());
	}

	/**
	 * The long difference is narrowed to int, so the ordering depends on cross products whose
	 * difference fits in an int.
	 */
	private int largerWhenCloser(ALine s1, ALine s2, ALine side) {
		return (int) (side.cross(s2) - side.cross(s1));
	}

	private boolean canExtendTo(ALine side, ALine branch) {
		return side.getLastPoint().equals(branch.getFirstPoint());
	}

	/**
	 * Starts a loop from every directed side not yet placed in one. traversedSides is shared
	 * across loops, so sides already in a loop do not start another.
	 */
	public List<SRPoly> getPolys() {
		List<ALine> allSides = mSegments.stream().flatMap(Segment::getSides).collect(Collectors.toList());

		Set<ALine> traversedSides = new HashSet<>();
		List<SRPoly> polys = new LinkedList<>();

		for (ALine side : allSides) {
			if (!traversedSides.contains(side)) {
				SRPoly p = getPolyByTraversingRightHanded(side, traversedSides);
				polys.add(p);
			}
		}

		return polys;
	}

	/**
	 * Keeps every counter-clockwise polygon, and every clockwise one unless its reverse is among
	 * the counter-clockwise ones. Surviving clockwise polygons come first in the result, followed
	 * by the counter-clockwise ones.
	 */
	public List<SRPoly> getUniquePolys() {
		List<SRPoly> polys = getPolys();
		List<SRPoly> ccwPolys = polys.stream().filter(p -> !p.isClockwise()).collect(Collectors.toList());
		List<SRPoly> uniquePolys = new ArrayList<>(polys);
		uniquePolys.removeAll(ccwPolys);
		uniquePolys = uniquePolys.stream().filter(p -> (!p.containReverse(ccwPolys))).collect(Collectors.toList());
		uniquePolys.addAll(ccwPolys);

		return uniquePolys;
	}
	
	private void debugPartitionInformation() {
		List<Segment> strays = getStraySegments();
		ALog.logInfo("Strayed:%s", strays);
	}

	/**
	 * Follows the first candidate at each step until the last side added ends at the start point.
	 * A dead end or a revisited side throws IllegalArgumentException, so dangling or duplicated
	 * segments make traversal fail.
	 */
	SRPoly getPolyByTraversingRightHanded(ALine side, Set<ALine> traversedSides) {
		APoint2D start = side.getFirstPoint();
		SRPoly p = SRPoly.newInstance(side);

		do {
			List<ALine> extendSides = getExtendSidesInClockwiseOrder(side);
			if (extendSides.isEmpty()) {
				throw new IllegalArgumentException("A side should have at least one connected side!");
			}

			side = extendSides.get(0);
			if (traversedSides.contains(side)) {
				debugPartitionInformation();
				ALog.logError("Partition has these segments:%s", mSegments);
				throw new IllegalArgumentException("A side should only be traversed once!");
			}

			p.addSide(side);
			traversedSides.add(side);
		} while (!(side.getLastPoint().equals(start)));

		return p;
	}

	/**
	 * Two lines are twins when they join the same two points in opposite directions.
	 */
	static boolean isTwin(ALine l0, ALine l1) {
		return l0.getFirstPoint().equals(l1.getLastPoint()) && l0.getLastPoint().equals(l1.getFirstPoint());
	}
	
	/**
	 * Stores a copy so that later edits cannot alter the sets held by Edit. It also clears the
	 * move cache, because the ranges depend on the segments.
	 */
	private void resetStateWithSegments(Set<Segment> segments) {
		mSegments = new HashSet<>(segments);
		mMoveOffsetRange.clear();
	}
	
	/**
	 * The bracket cannot nest: an editBegin while an edit is open returns the invalid handle,
	 * whose editEnd is ignored, so only the outermost call posts an edit. If an exception escapes
	 * between the two calls, the bracket stays open and no later edit is recorded.
	 */
	private class UndoRedoTool {
		final int kInvalidEditHandle = -1;
		final int kValidEditHandle = 1; // To be more complicated, make this auto-increased.

		int mEditHandle = kInvalidEditHandle;
		/**
		 * The copy taken when the edit opens becomes the undo state of the posted Edit.
		 */
		Set<Segment> mSegmentsBeforeEdit;
		
		private boolean isOpenEdit() {
			return mEditHandle == kValidEditHandle;
		}
		
		private void setEditOpen() {
			mEditHandle = kValidEditHandle;
		}
		
		private void setEditClose() {
			mEditHandle = kInvalidEditHandle;
		}
		
		int editBegin() {
			if (isOpenEdit()) {
				return kInvalidEditHandle;
			}
			
			setEditOpen();
			mSegmentsBeforeEdit = new HashSet<>(getSegments());
			return kValidEditHandle;
		}
		
		/**
		 * Posts the before and after sets as one Edit, then closes the bracket.
		 */
		void editEnd(int editHandle) {
			if (editHandle != kValidEditHandle) return;
			
			assert(isOpenEdit());
			
			editActionPerformed(mSegmentsBeforeEdit, getSegments());
			setEditClose();
		}
	}
	
	/**
	 * Receives (canUndo, canRedo) after each posted edit and after each undo or redo.
	 */
	BiConsumer<Boolean, Boolean> mUndoRedoStatusListener = null;
	
	public void setUndoRedoStatusListener(BiConsumer<Boolean, Boolean> listener) {
		mUndoRedoStatusListener = listener;
	}
	
	public boolean canUndo() {
		return mUndoManager.canUndo();
	}
	
	public boolean canRedo() {
		return mUndoManager.canRedo();
	}
	
	/**
	 * UndoManager.undo throws CannotUndoException when there is nothing to undo, so callers should
	 * check canUndo first.
	 */
	public void undo() {
		mActionUndo.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_FIRST, null));
	}
	
	public void redo() {
		mActionRedo.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_FIRST, null));
	}
	
	private void refreshUndoRedo() {
		if (mUndoRedoStatusListener != null) {
			mUndoRedoStatusListener.accept(mUndoManager.canUndo(), mUndoManager.canRedo());			
		}
	}
	
	/**
	 * These field initializers run before any constructor body, so the constructors can already
	 * register on mUndoSupport.
	 */
	UndoManager mUndoManager = new UndoManager();
	UndoableEditSupport mUndoSupport = new UndoableEditSupport();
	UndoAction mActionUndo = new UndoAction();
	RedoAction mActionRedo = new RedoAction();
	
	private class UndoAdapter implements UndoableEditListener {
		@Override
		public void undoableEditHappened(UndoableEditEvent e) {
			// Remember the edit and notify the undo/redo status listener.
			UndoableEdit edit = e.getEdit();
			mUndoManager.addEdit(edit);
			refreshUndoRedo();
		}
	}
	
	/**
	 * postEdit delivers the edit to the registered UndoAdapter, which adds it to mUndoManager.
	 */
	private void editActionPerformed(Set<Segment> segmentsBeforeEdit, Set<Segment> segmentsAfterEdit) {
		UndoableEdit edit = new Edit(segmentsBeforeEdit, segmentsAfterEdit);
		mUndoSupport.postEdit(edit);
	}
	
	/**
	 * Undo and redo each replace the whole segment set with a stored copy rather than replaying
	 * steps.
	 */
	private class Edit extends AbstractUndoableEdit {
		private Set<Segment> mSegmentsUndo;
		private Set<Segment> mSegmentsRedo;
		
		public Edit(Set<Segment> segmentsBeforeEdit, Set<Segment> segmentsAfterEdit) {
			mSegmentsUndo = new HashSet<>(segmentsBeforeEdit);
			mSegmentsRedo = new HashSet<>(segmentsAfterEdit);
		}

		@Override
		public void undo() throws CannotUndoException {
			resetStateWithSegments(mSegmentsUndo);
		}

		@Override
		public void redo() throws CannotRedoException {
			resetStateWithSegments(mSegmentsRedo);
		}

		@Override
		public boolean canUndo() {
			return true;
		}

		@Override
		public boolean canRedo() {
			return true;
		}
	}

	private class UndoAction extends AbstractAction {
		
		@Override
		public void actionPerformed(ActionEvent e) {
			mUndoManager.undo();

			refreshUndoRedo();
		}
	}

	private class RedoAction extends AbstractAction {
		@Override
		public void actionPerformed(ActionEvent e) {
			mUndoManager.redo();

			refreshUndoRedo();
		}
	}

	/**
	 * Records partition membership in template values: the parent template holds a set of
	 * partition UUIDs, and each child template holds its partition UUID and its bounds at save
	 * time. Lookups scan the database for child templates whose UUID belongs to the parent's set.
	 */
	public static class IdentityTool {
		public static final String kPartitionParent = "PTParent";
		public static final String kPartitionChild = "PTChild";
		public static final String kPartitionBounds = "PTBounds";

		public static void savePartitionInfo(Device parentDevice, List<Device> childDevices) {
			// A fresh random UUID marks each export as a separate partition.
			UUID partitionID = getUniqueID();
			savePartitionParentInfo(parentDevice, partitionID);
			saveParitiontChildInfo(childDevices, partitionID);
		}

		private static void saveParitiontChildInfo(List<Device> childDevices, UUID partitionID) {
			childDevices.stream().forEach(d -> {
				DeviceTemplate cdt = d.getTemplate();
				cdt.setValue(kPartitionBounds, cdt.getBounds()); // Used to check if data is still valid since bounds
				// may change.
				cdt.setValue(kPartitionChild, partitionID);
			});
		}

		private static void savePartitionParentInfo(Device parentDevice, UUID partitionID) {
			// Only the top device needs this to find all the children. Call with care.
			DeviceTemplate parentDT = parentDevice.getTemplate();
			// New IDs are added to the existing set, so repeated exports from one parent
			// accumulate partitions.
			Set<UUID> ids = getPartitionParentID(parentDevice);
			ids.add(partitionID);
			parentDT.setValue(kPartitionParent, ids);
		}

		private static UUID getUniqueID() {
			return UUID.randomUUID();
		}

		private static Set<UUID> getPartitionParentID(Device d) {
			// An absent value yields a new empty set. Otherwise the stored collection is returned,
			// and callers add to it.
			Set<UUID> ids = d.getTemplate().getValue(kPartitionParent, Collection.class);
			if (ids == null) {
				return new HashSet<>();
			}

			return ids;
		}

		private static UUID findPartitionChildID(DeviceTemplate dt, Set<UUID> partitionIDs) {
			UUID id = dt.getValue(kPartitionChild, UUID.class);

			if (id == null) {
				return null;
			}

			// The child ID counts only when it is one of the parent's partition IDs.
			return partitionIDs.contains(id) ? id : null;
		}

		/**
		 * Scans every DeviceTemplate in the parent's Db and groups matching children by partition
		 * UUID. Returns an empty map when there is no Db or no objects.
		 */
		private static Map<UUID, List<DeviceTemplate>> getPartitionChildTemplates(Device parent) {
			Set<UUID> idSet = getPartitionParentID(parent);
			Db db = parent.getDb();
			if (db == null) return Collections.<UUID, List<DeviceTemplate>>emptyMap();
			
			IterableIterator<DeviceTemplate> instances = db.getObjects(DeviceTemplate.class);
			
			if (instances == null) {
				return Collections.<UUID, List<DeviceTemplate>>emptyMap();
			}
			
			Map<UUID, List<DeviceTemplate>> childDTs = instances.stream()
					.filter(dt -> findPartitionChildID(dt, idSet) != null)
					.collect(Collectors.groupingBy(dt -> dt.getValue(kPartitionChild, UUID.class)));

			return childDTs;
		}

		/**
		 * Returns one set per partition UUID, holding all hierarchical instances of that
		 * partition's child templates.
		 */
		public static List<Set<DevicePath>> getPartitionChildrenSet(DevicePath topDevicePath) {
			Device parent = topDevicePath.getDevice();
			Map<UUID, List<DeviceTemplate>> childTs = getPartitionChildTemplates(parent);

			return childTs.entrySet().stream()
					.map(entry -> getHierarchicalIntances(entry.getValue()))
					.collect(Collectors.toList());
		}

		private static Set<DevicePath> getHierarchicalIntances(List<DeviceTemplate> dts) {
			return dts.stream().flatMap(dt -> dt.getHierarchicalInstances().stream()).collect(Collectors.toSet());
		}

		/**
		 * A template with no saved bounds counts as valid. Otherwise its saved bounds must equal
		 * its current bounds.
		 */
		private static boolean isValidPartitionBounds(DeviceTemplate template) {
			AGeom bounds = template.getValue(kPartitionBounds, AGeom.class);
			return bounds == null ? true : bounds.equals(template.getBounds());
		}

		private static Set<DevicePath> findDevicesWithInvalidPartitionBounds(Set<DevicePath> dps) {
			return dps.stream().filter(dp -> !isValidPartitionBounds(dp.getDeviceTemplate()))
					.collect(Collectors.toSet());
		}
	}
	
	/**
	 * Expects hierarchy children plus the top outline to form exactly one partition with no
	 * changed bounds and four children.
	 */
	public static boolean test1(DevicePath topDevice) {
		List<APair<PartitionTool, Set<DevicePath>>> pts =
				importFromTopDevice(topDevice, 
						EnumSet.of(ChildCondition.IS_HIERARCHY_CHILD),
						true);
		
		if (pts.size() !=1) {
			ALog.logError("Should have only 1 PT! We get %d pt", pts.size());
			return false;
		}
		
		APair<PartitionTool, Set<DevicePath>> ptdp = pts.get(0);
		PartitionTool pt = ptdp.first;
		
		if (!ptdp.second.isEmpty()) {
			ALog.logError("Should have no invalid bounds! We get %d devices having invalid bounds",
					ptdp.second.size());
			return false;
		}
		
		if (pt.getPartitionChildren().size() != 4) {
			ALog.logError("Should have 4 partition children! We get %d!", pt.getPartitionChildren().size());
			return false;
		}
		
		return true;
	}
	
	/**
	 * Same checks as test1, but built from partition tags instead of the device hierarchy.
	 */
	public static boolean test2(DevicePath topDevice) {
		List<APair<PartitionTool, Set<DevicePath>>> pts =
				importFromTopDevice(topDevice, 
						EnumSet.of(ChildCondition.IS_PARTITION_CHILD),
						true);
		
		if (pts.size() !=1) {
			ALog.logError("Should have only 1 PT! We get %d pt", pts.size());
			return false;
		}
		
		APair<PartitionTool, Set<DevicePath>> ptdp = pts.get(0);
		PartitionTool pt = ptdp.first;
		
		if (!ptdp.second.isEmpty()) {
			ALog.logError("Should have no invalid bounds! We get %d devices having invalid bounds",
					ptdp.second.size());
			return false;
		}
		
		if (pt.getPartitionChildren().size() != 4) {
			ALog.logError("Should have 4 partition children! We get %d!", pt.getPartitionChildren().size());
			return false;
		}
		
		return true;
	}
	
	/**
	 * Expects two partitions from the tags, one with four children and one with two, and no
	 * changed bounds in either.
	 */
	public static boolean test3(DevicePath topDevice) {
		List<APair<PartitionTool, Set<DevicePath>>> pts =
				importFromTopDevice(topDevice, 
						EnumSet.of(ChildCondition.IS_PARTITION_CHILD),
						true);
		
		if (pts.size() !=2) {
			ALog.logError("Should have 2 PT! We get %d pt", pts.size());
			return false;
		}
		
		boolean foundPTWith4Childs = false;
		boolean foundPTWith2Childs = false;
		
		for (APair<PartitionTool, Set<DevicePath>> ptdp : pts) {
			PartitionTool pt = ptdp.first;
			if (pt.getPartitionChildren().size() == 4) {
				foundPTWith4Childs = true;
			}
			
			if (pt.getPartitionChildren().size() == 2) {
				foundPTWith2Childs = true;
			}
			
			if (!ptdp.second.isEmpty()) {
				ALog.logError("Should have no invalid bounds! Partition %s has %d devices having invalid bounds",
						ptdp.first,
						ptdp.second.size());
				return false;
			}
		}
		
		if (!foundPTWith4Childs) {
			ALog.logError("Failed to find a partition with 4 children devices!");
			return false;
		}
		
		if (!foundPTWith2Childs) {
			ALog.logError("Failed to find a partition with 2 children devices!");
			return false;
		}
		
		return true;
	}
	
	/**
	 * Like test3, except that the two-child partition must report exactly one device whose saved
	 * bounds differ from its current bounds.
	 */
	public static boolean test4(DevicePath topDevice) {
		List<APair<PartitionTool, Set<DevicePath>>> pts =
				importFromTopDevice(topDevice, 
						EnumSet.of(ChildCondition.IS_PARTITION_CHILD),
						true);
		
		if (pts.size() !=2) {
			ALog.logError("Should have 2 PT! We get %d pt", pts.size());
			return false;
		}
		
		boolean foundPTWith4Childs = false;
		boolean foundPTWith2Childs = false;
		
		for (APair<PartitionTool, Set<DevicePath>> ptdp : pts) {
			PartitionTool pt = ptdp.first;
			if (pt.getPartitionChildren().size() == 4) {
				foundPTWith4Childs = true;
			}
			
			if (pt.getPartitionChildren().size() == 2) {
				foundPTWith2Childs = true;
			}
			
			if (pt.getPartitionChildren().size() == 2) {
				if (ptdp.second.size() != 1) {
					ALog.logError("Should have only 1 invalid child! Partition %s has %d devices having invalid bounds",
							ptdp.first,
							ptdp.second.size());
					return false;
				}
			} else {
				if (!ptdp.second.isEmpty()) {
					ALog.logError("Wrong number of invalid bounds! Partition %s has %d devices having invalid bounds",
							ptdp.first,
							ptdp.second.size());
					return false;
				}
			}
		}
		
		if (!foundPTWith4Childs) {
			ALog.logError("Failed to find a partition with 4 children devices!");
			return false;
		}
		
		if (!foundPTWith2Childs) {
			ALog.logError("Failed to find a partition with 2 children devices!");
			return false;
		}
		
		return true;
	}
}
