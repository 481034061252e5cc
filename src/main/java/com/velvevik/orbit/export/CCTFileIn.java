/*
 * Parses an S-expression CCT file into a tree of Node elements, walks the tree to group each
 * wire's path element by its design net, then, in one database transaction, deletes that net's
 * wires in the root template and creates one Wire per path. Layer and net names are looked up
 * first in the CCTFile's maps and then in the template or its substrate. File coordinates are
 * scaled to database units by the resolution element, then mapped from world coordinates into the
 * template through the inverse of the root path's transform. Counters and the sets of unknown
 * names record what was skipped, for the log and the getters.
 */
package com.velvevik.orbit.export;

import com.velvevik.acl.ALog;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbHistory;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.Wire;
import com.velvevik.acl.geom.APath;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.CCTFile.CCTFile;

import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Reads a CCT (Specctra) route file (.rte, routes) or wire file (.wir, wires) back into the
 * design: every wire element, (wire (path LAYER WIDTH x y x y ...) (net NAME)) or a wire inside
 * (net NAME ...), becomes a Wire of the named net on the named layer in the template of the root
 * device. Coordinates are world coordinates in the file's resolution units; the wires already on
 * the nets read are replaced.
 */
public class CCTFileIn {

	/** One element of the file: a name and its children (atoms are nodes without children). */
	protected static class Node {
		final String mName;
		final List<Node> mKids = new ArrayList<>();
		final boolean mAtom;

		Node(String name, boolean atom) {
			mName = name;
			mAtom = atom;
		}

		/**
		 * Returns the first element child, not atom, whose name equals name ignoring case, or
		 * null; atoms of the same name are passed over.
		 */
		Node child(String name) {
			for (Node k : mKids) {
				if (!k.mAtom && k.mName.equalsIgnoreCase(name)) {
					return k;
				}
			}
			return null;
		}

		/**
		 * Counts atom children only, so element children between them do not shift the index: in
		 * (path M1 (x) 10) atom(1) is "10". Returns null when there are fewer than i + 1 atoms.
		 */
		String atom(int i) {
			int n = 0;
			for (Node k : mKids) {
				if (k.mAtom && n++ == i) {
					return k.mName;
				}
			}
			return null;
		}

		List<String> atoms() {
			List<String> l = new ArrayList<>();
			for (Node k : mKids) {
				if (k.mAtom) {
					l.add(k.mName);
				}
			}
			return l;
		}
	}

	/**
	 * Skipped wires are those with no path, no net name, an unknown net or layer, or fewer than
	 * two points.
	 */
	protected int mWiresCreated = 0;
	protected int mWiresSkipped = 0;
	protected final Set<String> mUnknownNets = new LinkedHashSet<>();
	protected final Set<String> mUnknownLayers = new LinkedHashSet<>();

	public int getWiresCreated() {
		return mWiresCreated;
	}

	public int getWiresSkipped() {
		return mWiresSkipped;
	}

	public Set<String> getUnknownNets() {
		return mUnknownNets;
	}

	public Set<String> getUnknownLayers() {
		return mUnknownLayers;
	}

	/**
	 * Returns false, after logging, for an unsupported type, an unreadable or unbalanced file, a
	 * root placement that cannot be inverted, or a path lacking its layer or width or holding a
	 * non-number; returns true otherwise, even when wires were skipped.
	 */
	public boolean read(File file, DevicePath rootPath, CCTFile.FileType type, CCTFile cct) {
		if (type != CCTFile.FileType.RouteFile && type != CCTFile.FileType.WireFile
				&& type != CCTFile.FileType.SessionFile) {
			ALog.logError("Cannot read CCT file '%s' of type %s.", file.getName(), type);
			return false;
		}
		Node root;
		try {
			// ISO-8859-1 maps every byte to one char, so any byte sequence decodes without error.
			root = parse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1));
		} catch (IOException e) {
			ALog.logError(e, "Unable to read '%s'.", file.getPath());
			return false;
		} catch (IllegalArgumentException e) {
			ALog.logError("'%s' is not a CCT file: %s", file.getPath(), e.getMessage());
			return false;
		}
		Db db = rootPath.getDb();
		DeviceTemplate dt = rootPath.getDeviceTemplate();
		AffineTransform toLocal;
		try {
			// The root path's transform maps template coordinates to world coordinates; its
			// inverse takes the file's world points back into dt.
			toLocal = rootPath.getTransform().createInverse();
		} catch (NoninvertibleTransformException e) {
			ALog.logError(e, "The placement of '%s' cannot be inverted.", rootPath);
			return false;
		}
		double scale = getScale(root, db);

		// net -> paths, in file order
		Map<Net, List<WirePath>> wires = new LinkedHashMap<>();
		// All wires are grouped before anything changes, so a net's old wires are deleted once
		// even when its new wires are spread through the file.
		collectWires(root, null, cct, dt, wires);

		try (DbHistory.DbTransaction t = DbHistory.newDbTransaction(db, "Import CCT File")) {
			for (Map.Entry<Net, List<WirePath>> e : wires.entrySet()) {
				for (Wire w : AUtil.linkedList(e.getKey().getWires())) {
					// Only the net's wires in the root template are deleted; nets with no wire in
					// the file keep theirs.
					if (w.getDeviceTemplate() == dt) {
						w.deleteFromDb();
					}
				}
				for (WirePath p : e.getValue()) {
					// Path atoms are LAYER WIDTH x y x y ...; a missing layer or width raises
					// IndexOutOfBoundsException and a non-number raises NumberFormatException,
					// both caught below.
					List<String> vals = p.mPath.atoms();
					Layer layer = getLayer(vals.get(0), cct, dt);
					if (layer == null) {
						mUnknownLayers.add(vals.get(0));
						mWiresSkipped++;
						continue;
					}
					// Width and coordinates are file units times scale, rounded: with a scale of
					// 2540, a width of 8 becomes 20320.
					long width = Math.round(Double.parseDouble(vals.get(1)) * scale);
					List<APoint2D> pts = new ArrayList<>();
					// Coordinates are taken in pairs from index 2; a trailing unpaired value is
					// ignored because i + 1 must lie inside the list.
					for (int i = 2; i + 1 < vals.size(); i += 2) {
						APoint2D world = new APoint2D(Math.round(Double.parseDouble(vals.get(i)) * scale),
								Math.round(Double.parseDouble(vals.get(i + 1)) * scale));
						pts.add(world.transform(toLocal));
					}
					if (pts.size() < 2) {
						mWiresSkipped++;
						continue;
					}
					Wire.create(e.getKey(), layer, new APath(width, pts));
					mWiresCreated++;
				}
			}
		} catch (NumberFormatException | IndexOutOfBoundsException e) {
			ALog.logError("Bad wire path in '%s': %s", file.getPath(), e.getMessage());
			return false;
		}
		if (!mUnknownNets.isEmpty()) {
			ALog.logWarn("Wires of unknown nets skipped: %s", String.join(", ", mUnknownNets));
		}
		if (!mUnknownLayers.isEmpty()) {
			ALog.logWarn("Wires on unknown layers skipped: %s", String.join(", ", mUnknownLayers));
		}
		ALog.logInfo("Read %d wires from '%s' into '%s' (%d skipped).", mWiresCreated, file.getName(),
				dt.getName(), mWiresSkipped);
		return true;
	}

	/** A wire's path element. */
	protected static class WirePath {
		final Node mPath;

		WirePath(Node path) {
			mPath = path;
		}
	}

	/**
	 * Depth-first walk; netName carries the name of an enclosing net element that has a direct
	 * wire child, and a wire's own (net NAME) child wins over it. Example: (net A (wire (path M1
	 * 10 0 0 100 0))) files that path under net A.
	 */
	protected void collectWires(Node n, String netName, CCTFile cct, DeviceTemplate dt, Map<Net, List<WirePath>> out) {
		if (n.mAtom) {
			return;
		}
		if (n.mName.equalsIgnoreCase("net") && n.child("wire") != null) {
			netName = n.atom(0);
		}
		if (n.mName.equalsIgnoreCase("wire")) {
			Node path = n.child("path");
			Node netNode = n.child("net");
			String name = netNode != null ? netNode.atom(0) : netName;
			if (path == null || name == null) {
				mWiresSkipped++;
				return;
			}
			Net net = getNet(name, cct, dt);
			if (net == null) {
				mUnknownNets.add(name);
				mWiresSkipped++;
				return;
			}
			out.computeIfAbsent(net, k -> new ArrayList<>()).add(new WirePath(path));
			// Wire elements are not searched further, so a wire nested inside a wire is not
			// collected.
			return;
		}
		for (Node k : n.mKids) {
			collectWires(k, netName, cct, dt, out);
		}
	}

	protected static Net getNet(String name, CCTFile cct, DeviceTemplate dt) {
		// The CCT file's net map is tried first, then the template's net of that name; cct may be
		// null.
		Net net = cct == null ? null : cct.getNetMap().get(name);
		return net != null ? net : dt.getNet(name);
	}

	protected static Layer getLayer(String name, CCTFile cct, DeviceTemplate dt) {
		// The CCT file's layer map is tried first, then the layer of that name on the template's
		// substrate, if it has one.
		Layer l = cct == null ? null : cct.getLayerMap().get(name);
		if (l == null && dt.getSubstrate() != null) {
			l = dt.getSubstrate().getLayer(name);
		}
		return l;
	}

	/** Database units per file unit: from (resolution UNIT N), N counts per UNIT. */
	protected static double getScale(Node root, Db db) {
		// The first resolution element anywhere in the tree, found depth-first, sets the scale.
		Node res = find(root, "resolution");
		double dbuPerMicron = Design.getUnitDistDbuPerMicron(db);
		if (res == null || res.atoms().size() < 2) {
			// no resolution: the file is in database units of the design's distance unit
			return 1.0;
		}
		String unit = res.atom(0).toLowerCase(Locale.ROOT);
		double perUnit = Double.parseDouble(res.atom(1));
		double microns;
		// Microns per unit; any other unit name, such as um, counts as one micron.
		switch (unit) {
		case "mm":
			microns = 1000;
			break;
		case "cm":
			microns = 10000;
			break;
		case "mil":
			microns = 25.4;
			break;
		case "inch":
			microns = 25400;
			break;
		default:
			microns = 1;
			break;
		}
		// Example: (resolution mil 10) with 1000 database units per micron gives 25.4 * 1000 / 10
		// = 2540 database units per file unit.
		return microns * dbuPerMicron / perUnit;
	}

	/**
	 * Preorder search: returns n itself when it matches, else the first match among its children
	 * in order.
	 */
	protected static Node find(Node n, String name) {
		if (!n.mAtom && n.mName.equalsIgnoreCase(name)) {
			return n;
		}
		for (Node k : n.mKids) {
			Node f = find(k, name);
			if (f != null) {
				return f;
			}
		}
		return null;
	}

	/** Parses the text into a tree under a root node named "". Lines starting with # are comments. */
	protected static Node parse(String text) {
		Node root = new Node("", false);
		List<Node> stack = new ArrayList<>();
		stack.add(root);
		int i = 0;
		int n = text.length();
		// Set by '(' so that the next token becomes the new element's name and is pushed; every
		// other token is an atom of the element on top of the stack.
		boolean expectName = false;
		while (i < n) {
			char c = text.charAt(i);
			// '#' starts a comment only at the start of the text or right after a newline;
			// elsewhere it is part of a token.
			if (c == '#' && (i == 0 || text.charAt(i - 1) == '\n')) {
				while (i < n && text.charAt(i) != '\n') {
					i++;
				}
			} else if (Character.isWhitespace(c)) {
				i++;
			} else if (c == '(') {
				expectName = true;
				i++;
			} else if (c == ')') {
				// The root sits at the bottom of the stack and is never popped, so a ')' with no
				// open element is an error.
				if (stack.size() < 2) {
					throw new IllegalArgumentException("unbalanced ')'");
				}
				stack.remove(stack.size() - 1);
				i++;
			} else {
				String tok;
				if (c == '"' || c == '\'') {
					// A quoted string ends at the next quote of the same kind; there is no escape,
					// and the quotes are not part of the token.
					int end = text.indexOf(c, i + 1);
					if (end < 0) {
						throw new IllegalArgumentException("unterminated string");
					}
					tok = text.substring(i + 1, end);
					i = end + 1;
				} else {
					int s = i;
					// An unquoted token ends at whitespace or at either parenthesis, which is then
					// handled by the next loop pass.
					while (i < n && !Character.isWhitespace(text.charAt(i)) && text.charAt(i) != '('
							&& text.charAt(i) != ')') {
						i++;
					}
					tok = text.substring(s, i);
				}
				Node parent = stack.get(stack.size() - 1);
				if (expectName) {
					Node e = new Node(tok, false);
					parent.mKids.add(e);
					stack.add(e);
					expectName = false;
				} else {
					parent.mKids.add(new Node(tok, true));
				}
			}
		}
		// Any element still open at the end of the text is an error.
		if (stack.size() != 1) {
			throw new IllegalArgumentException("unbalanced '('");
		}
		return root;
	}
}
