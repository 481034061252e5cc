/*
 * Checks the spatial helpers used for lookups. It tests rect queries on a Binner, grouping rects
 * into islands by their gap, and a Delaunay triangulation whose edges reach a callback. It ends
 * with a minimum spanning tree weighted by point distance.
 */
package com.velvevik.acl.topology;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.velvevik.acl.AMinSpanTree;
import com.velvevik.acl.IslandSeparation;
import com.velvevik.acl.MSTGraph;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.ARect;
import com.velvevik.acl.geom.delaunay.ADelaunay;

/**
 * Spatial lookups the checks and routers rest on.
 */
class SpatialRulesTest {

	@Test
	void binnerFindsTouchingItemsAlsoOutsideItsWorld() {
		Binner<String> b = new Binner<>();
		b.setWorld(new ARect(0, 0, 1000, 1000));
		b.insert("a", new ARect(10, 10, 20, 20));
		b.insert("b", new ARect(500, 500, 600, 600));
		b.insert("out", new ARect(2000, 2000, 2010, 2010));
		// The query touches a only at its corner (20,20), and touching counts.
		assertEquals(List.of("a"), b.intersects(new ARect(20, 20, 30, 30)).stream().toList());
		// This item lies wholly outside the world rect but is still found.
		assertEquals(List.of("out"), b.intersects(new ARect(1990, 1990, 2000, 2000)).stream().toList());
		// The query starts one unit past a's corner, so nothing is found.
		assertNull(b.findAnyIntersect(new ARect(21, 21, 30, 30)));
		b.insert("a", new ARect(700, 700, 710, 710));
		// Inserting a again moves it to the new rect, so nothing remains at the old one.
		assertNull(b.findAnyIntersect(new ARect(10, 10, 20, 20)), "insert again moves the item");
		assertTrue(b.remove("b"));
		// The items left are a and out.
		assertEquals(2, b.size());
	}

	@Test
	void islandsSplitWhereTheGapExceedsTheDistance() {
		IslandSeparation<String> is = new IslandSeparation<>();
		is.addObject("a", new ARect(0, 0, 10, 10));
		is.addObject("b", new ARect(20, 0, 30, 10));
		is.addObject("c", new ARect(100, 0, 110, 10));
		// The gap from a to b is 10 and from b to c is 70. At 10, a and b join and c stays apart,
		// giving two islands, and island 0 holds a and b.
		is.group(10);
		assertEquals(2, is.getIslandCount());
		assertEquals(2, is.getRsOfIsland(0).size());
		// At 70, the 70 gap no longer splits, so all three form one island.
		is.group(70);
		assertEquals(1, is.getIslandCount());
	}

	@Test
	void delaunayAndSpanningTreeOfASquare() {
		List<String[]> edges = new ArrayList<>();
		ADelaunay<String> d = new ADelaunay<String>() {
			@Override
			public void outputEdge(String o0, String o1, APoint2D v0, APoint2D v1) {
				edges.add(new String[] { o0, o1 });
			}
		};
		d.addSite(new APoint2D(0, 0), "a");
		d.addSite(new APoint2D(100, 0), "b");
		// Lowering c to y = 90 keeps the four sites off a single circle, so only one diagonal is a
		// Delaunay edge.
		d.addSite(new APoint2D(100, 90), "c");
		d.addSite(new APoint2D(0, 100), "d");
		d.triangulate();
		assertEquals(5, edges.size(), "four sides and one diagonal");

		List<APoint2D> pts = List.of(new APoint2D(0, 0), new APoint2D(10, 0), new APoint2D(10, 10), new APoint2D(100, 100));
		// Each edge is weighted by the Long distance between its points.
		MSTGraph<APoint2D, Long> g = new AMinSpanTree<APoint2D>().find(pts, APoint2D::distance);
		assertEquals(3, g.getEdges().size());
		// The weights are 10 for (0,0)-(10,0), 10 for (10,0)-(10,10), and 127 for
		// (10,10)-(100,100), since sqrt(90² + 90²) ≈ 127.28.
		assertEquals(10 + 10 + 127, g.getEdges().stream().mapToLong(MSTGraph.Edge::getWeight).sum());
	}
}
