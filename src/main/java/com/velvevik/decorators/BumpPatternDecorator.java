/*
 * Places bump pad devices on a cover cell according to a per-column net pattern, then adds that
 * cover cell to the output. decorate() copies each input block to the output and scales the
 * dimension fields when scale is not 1.0. It then derives the environment and turns the registered
 * prefix colors into PORT personalities on the interface template. Finally it walks the column
 * descriptors, placing one bump per non-empty pattern entry. Each bump is mapped to its net
 * through interfaceDevice and coverCell and grows the cover bounds, so colors must be registered
 * before decorate() runs.
 */
package com.velvevik.decorators;

import com.velvevik.acl.ALog;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.db.std.Personality;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.iov.IOView;
import com.velvevik.orbit.iov.IOViewBlock;
import com.velvevik.orbit.ui.PersonalityUI;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public class BumpPatternDecorator extends BumpFactoryDecorator {
	boolean byBumpPattern = true;

	/**
	 * Walks each column's patterns top to bottom, stepping y by dy, then moves to the next column.
	 * For example, with patterns of length 3 and 2, dy 100, startDy 0 and stagger on, column 0
	 * gets y 0, 100, 200 and column 1 gets 50, 150. ith advances on skipped entries too, so names
	 * keep their grid index: a null in slot 1 gives Bump0 then Bump2.
	 */
	void doByBumpPattern() {
		int ith = 0;
		long startY = startDy;
		long curX = startDx;
		long curY = startY;

		// oppositeStagger shifts even columns, including this first one, by half a pitch, while
		// stagger shifts odd columns.
		if (oppositeStagger) {
			curY += bumpColumnArray.get(0).dy / 2;
		}

		int curCol = 0;
		int patternColumnIndex = 0;
		int patternRowIndex = 0;

		boolean moreBumps = true;
		while (moreBumps) {
			BumpColumnDesc currentBumpColumnDesc = bumpColumnArray.get(patternColumnIndex);
			String netAtThisIndex = currentBumpColumnDesc.patterns[patternRowIndex];
			if (netAtThisIndex != null && !netAtThisIndex.isEmpty()) {
				String bumpNetName = netAtThisIndex;
				String bumpName = "Bump" + ith;
				String bumpPinName = "PAD";
				addBumpAt(curX, curY, bumpName, bumpPinName, bumpNetName);
			} else {
				ALog.logWarn("SKIP BUMP");
			}

			// prepare for next index
			patternRowIndex++;
			if (patternRowIndex >= currentBumpColumnDesc.patterns.length) {
				patternColumnIndex++;
				if (patternColumnIndex >= bumpColumnArray.size()) {
					moreBumps = false;
					break;
				}
				// new column ahead
				// so reset rowIndex
				patternRowIndex = 0;
				curCol++;
				// x advances by the incoming column's dx, not by the previous column's.
				curX += bumpColumnArray.get(patternColumnIndex).dx;
				curY = startY;

				if (stagger && curCol % 2 == 1) {
					curY += bumpColumnArray.get(patternColumnIndex).dy / 2;
				} else if (oppositeStagger && curCol % 2 != 1) {
					curY += bumpColumnArray.get(patternColumnIndex).dy / 2;
				}
			} else {
				// still within same column
				curY += bumpColumnArray.get(patternColumnIndex).dy;
			}

			// bump index always increment!
			ith++;
		}

		ALog.logInfo(ith + " bumps generated");
	}

	@Override
	public void decorate() {
		// With no input, nothing is copied and no cover cell is added.
		if (input.size() == 0) {
			return;
		}

		// The long casts truncate, so dx 105 at scale 0.5 becomes 52.
		if (scale != 1.0) {
			ALog.logInfo("All dimensions will be scaled by " + scale);

			startDx = (long) (startDx * scale);
			ALog.logInfo("startDx " + startDx);

			startDy = (long) (startDy * scale);
			ALog.logInfo("startDy " + startDy);

			dx = (long) (dx * scale);
			ALog.logInfo("dx " + dx);
			dy = (long) (dy * scale);
			ALog.logInfo("dy " + dy);

			bumpDiameter = (long) (bumpDiameter * scale);
			ALog.logInfo("Bump Diameter " + bumpDiameter);
		}

		for (IOViewBlock iovb : input) {
			Device thisPinDevice = iovb.getDevicePath().getLast();
			DeviceTemplate dt = thisPinDevice.getTemplate();

			if (ignoreTemplateNames.contains(dt.getName())) {
				ALog.logInfo("Ignoring " + iovb.getDevicePath().toString());
			}
			copyToOutput(iovb);
		}

		deriveEnvironment();

		addPersonalities(interfaceDevice.getTemplate());

		// Without column descriptors the cover cell is neither sized nor added to the output.
		if (bumpColumnArray.size() == 0) {
			return;
		}

		if (byBumpPattern) {
			doByBumpPattern();
		} else {
			ALog.logError("Only Support ByBmupPattern!");
		}

		// coverCellRect has been grown by each placed bump's bounding box.
		coverTemplate.setBounds(coverCellRect);
		addToOutput(coverCell, coverCell.getName(), coverCell.getTemplate().getName(), 0L, 0L);
	}

	protected void addBumpAt(long x, long y, String bumpName, String bumpPinName, String bumpNetName) {
		// Tries the named pin first, then falls back to any pin of type BUMPPAD.
		PinTemplate pt = bumpTemplate.getPinByName(bumpPinName);
		if (pt == null) {
			pt = bumpTemplate.getPins().stream().filter(p -> p.getType() == PinTemplate.Type.BUMPPAD).findAny()
					.orElse(null);
		}

		if (pt == null) {
			ALog.logError("For location (%d,%d), could not find pin:%s for bump!", x, y, bumpPinName);
			return;
		}

		Net netOnBumpPin = pt.getNet();

		// A pin with no net or an unused net is bound to a net named after the pin, reusing the
		// template's net of that name or creating it.
		if (netOnBumpPin == null || netOnBumpPin.isUnused()) {
			netOnBumpPin = bumpTemplate.getNet(bumpPinName);
			if (netOnBumpPin == null) {
				netOnBumpPin = Net.create(bumpTemplate, bumpPinName);
			}
			pt.setNet(netOnBumpPin);
		}

		Device thisBumpDevice = Device.create(db, bumpName, bumpTemplate, coverTemplate);

		DevicePath bumpPath = new DevicePath(dpBase);
		bumpPath.add(interfaceDevice);
		bumpPath.add(coverCell);
		bumpPath.add(thisBumpDevice);

		Personality pers = getPersonality(bumpNetName);
		if (pers != null) {
			// bump pad 只有一個 pin
			PinInstance pin = thisBumpDevice.getAnyPin();
			// The personality is applied using the bump's path relative to the personality's
			// owner.
			DevicePath relPath = bumpPath.getRelativePathFromAnchor(pers.getOwner());
			pers.apply(relPath, pin);
		}

		thisBumpDevice.setLoc(new APoint2D(x, y));

		NetMap.mapThroughPath(bumpPath, netOnBumpPin, bumpNetName);

		coverCellRect.expand(thisBumpDevice.getLocalBB());
	}

	/**
	 * An exact name match wins. Otherwise findAny over the HashMap entries picks any matching
	 * prefix, so which one is chosen is unspecified when several match.
	 */
	private Personality getPersonality(String netName) {
		// exact first, use prefix otherwise
		Personality p = mNet2Personality.get(netName);
		if (p == null) {
			p = mNet2Personality.entrySet().stream().filter(e -> {
				String netPrefix = e.getKey();
				return netName.startsWith(netPrefix);
			}).map(e -> e.getValue()).findAny().orElse(null);
		}
		return p;
	}

	private Map<String, Color> mNet2Color = new HashMap<>();

	/**
	 * Stored by prefix and used only when decorate() calls addPersonalities.
	 */
	public void addColorPatternByPersonality(String netPrefix, int r, int g, int b) {
		Color color = new Color(r, g, b);
		mNet2Color.put(netPrefix, color);
	}

	private Map<String, Personality> mNet2Personality = new HashMap<>();

	private void addPersonalities(DeviceTemplate t) {
		if (t == null) {
			ALog.logWarn("Can not add personalities to null template!");
			return;
		}

		// Each prefix reuses an existing PORT personality on the template or creates one with the
		// color; prefixes whose lookup and creation both give null are left unmapped.
		mNet2Color.entrySet().forEach(e -> {
			String netPrefix = e.getKey();
			Color color = e.getValue();
			String name = IOView.getPersonalityNameForNet(netPrefix);
			Optional<Personality> optP = Personality.getPersonality(t, Personality.Type.PORT, name);
			Personality p = optP.isPresent() ? optP.get()
					: PersonalityUI.addPersonalityByDevTemp(name, Personality.Type.PORT, t.getKeyStr(),
							AUtil.colorToString(color));
			if (p != null) {
				mNet2Personality.put(netPrefix, p);
			}
		});
	}
}
