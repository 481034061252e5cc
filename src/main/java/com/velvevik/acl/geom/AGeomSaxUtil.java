package com.velvevik.acl.geom;

import java.io.CharArrayWriter;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

import com.velvevik.acl.ALog;
import com.velvevik.acl.xml.AXSaxUtil.ElementHandler;

/**
 * SAX handlers that read points and shapes from XML.
 * <p>
 * A point is an element with x and y attributes ({@code <point x="10" y="20"/>}), or with the two
 * numbers as its text. A shape is an element with a type attribute (rect, circle, polygon,
 * polyline, path or octagon) holding its points as point children or as its text
 * ({@code <Geom type="rect">0 0 100 50</Geom>}): rect the lower-left and upper-right corners,
 * circle the center and an r attribute (or a third number), path a width attribute (or a
 * leading number) then its points, octagon the center and an r attribute. Coordinates are
 * converted with the UnitConversion given.
 */
public class AGeomSaxUtil {

	/**
	 * Converts a coordinate read from the file to database units.
	 */
	public interface UnitConversion {
		long convertUnit(long v);
	}

	static long parse(String s, UnitConversion conv) {
		long v = Math.round(Double.parseDouble(s.trim()));
		return conv == null ? v : conv.convertUnit(v);
	}

	static List<Long> numbers(String text, UnitConversion conv) {
		List<Long> ans = new ArrayList<>();
		if (text == null) {
			return ans;
		}
		for (String t : text.trim().split("[\\s,]+")) {
			if (!t.isEmpty()) {
				ans.add(parse(t, conv));
			}
		}
		return ans;
	}

	static String attr(Attributes attr, String name) {
		String v = attr.getValue(name);
		if (v == null) {
			v = attr.getValue(name.toUpperCase());
		}
		return v;
	}

	/**
	 * Reads one point element and hands it to its consumer with the hint.
	 */
	public static class PointHandler extends ElementHandler {

		/**
		 * An element handler that takes the points read below it.
		 */
		public abstract static class PointConsumer extends ElementHandler {
			public abstract void setPoint(APoint2D p, String hint);
		}

		protected final PointConsumer mConsumer;
		protected final UnitConversion mConv;
		protected final String mHint;
		protected APoint2D mPoint;

		public PointHandler(PointConsumer consumer, UnitConversion conv, String hint) {
			mConsumer = consumer;
			mConv = conv;
			mHint = hint;
		}

		@Override
		public void onStart(String namespaceURI, String localName, String qName, Attributes attr) {
			String x = attr(attr, "x");
			String y = attr(attr, "y");
			mPoint = (x != null && y != null) ? new APoint2D(parse(x, mConv), parse(y, mConv)) : null;
		}

		@Override
		public void onEnd(String namespaceURI, String localName, String qName, CharArrayWriter data) {
			APoint2D p = mPoint;
			if (p == null) {
				List<Long> n = numbers(data == null ? null : data.toString(), mConv);
				if (n.size() < 2) {
					ALog.logWarn("Point element '%s' without coordinates is skipped.", qName);
					return;
				}
				p = new APoint2D(n.get(0), n.get(1));
			}
			mConsumer.setPoint(p, mHint);
		}
	}

	/**
	 * Reads one shape element and hands it to its consumer with the hint.
	 */
	public static class GeomHandler extends ElementHandler {

		/**
		 * An element handler that takes the shapes read below it.
		 */
		public abstract static class GeomConsumer extends ElementHandler {
			public abstract void setGeom(AGeom g, String hint);
		}

		protected final GeomConsumer mConsumer;
		protected final UnitConversion mConv;
		protected final String mHint;
		protected String mType;
		protected Long mWidth;
		protected Long mRadius;
		protected final List<APoint2D> mPoints = new ArrayList<>();

		public GeomHandler(GeomConsumer consumer, UnitConversion conv, String hint) {
			mConsumer = consumer;
			mConv = conv;
			mHint = hint;
			PointHandler.PointConsumer collect = new PointHandler.PointConsumer() {
				@Override
				public void setPoint(APoint2D p, String h) {
					mPoints.add(p);
				}
			};
			PointHandler ph = new PointHandler(collect, conv, "");
			setHandler("point", ph);
			setHandler("Point", ph);
		}

		@Override
		public void onStart(String namespaceURI, String localName, String qName, Attributes attr) {
			mPoints.clear();
			mType = attr(attr, "type");
			String w = attr(attr, "width");
			String r = attr(attr, "r");
			mWidth = w == null ? null : parse(w, mConv);
			mRadius = r == null ? null : parse(r, mConv);
		}

		@Override
		public void onEnd(String namespaceURI, String localName, String qName, CharArrayWriter data) {
			List<Long> n = numbers(data == null ? null : data.toString(), mConv);
			AGeom g = build(n);
			if (g == null) {
				ALog.logWarn("Shape element '%s' of type '%s' could not be read and is skipped.", qName, mType);
				return;
			}
			mConsumer.setGeom(g, mHint);
		}

		AGeom build(List<Long> n) {
			String type = mType == null ? "polygon" : mType.toLowerCase();
			List<APoint2D> pts = new ArrayList<>(mPoints);
			int start = 0;
			if (type.equals("path") && mWidth == null && n.size() % 2 == 1) {
				mWidth = n.get(0);
				start = 1;
			}
			if ((type.equals("circle") || type.equals("octagon")) && mRadius == null && n.size() == 3) {
				mRadius = n.get(2);
				n = n.subList(0, 2);
			}
			for (int i = start; i + 1 < n.size(); i += 2) {
				pts.add(new APoint2D(n.get(i), n.get(i + 1)));
			}
			switch (type) {
				case "rect":
					return pts.size() < 2 ? null : new ARect(pts.get(0), pts.get(1));
				case "circle":
					return pts.isEmpty() || mRadius == null ? null : new ACircle(pts.get(0), mRadius);
				case "octagon":
					return pts.isEmpty() || mRadius == null ? null : new AOctagon(mRadius, pts.get(0));
				case "path":
					return pts.isEmpty() ? null : new APath(mWidth == null ? 0 : mWidth, pts);
				case "polyline":
					return pts.isEmpty() ? null : new APolyline(pts);
				case "polygon":
				case "polygon_nbr":
					return pts.isEmpty() ? null : new APolygon(pts);
				default:
					return null;
			}
		}
	}
}
