/*
 * Holds the numeric rules for pad and driver placement: the pad template, pad offset, pad spacing,
 * ball proximity, a row count per side, and spacing entries. Spacing is looked up in two levels:
 * from-device to a RuleChain, then to-device to a RuleEntry, with a chain default and a table-wide
 * default as fallbacks. merge folds another table in by keeping the larger of each numeric value
 * and adding any chains this table lacks.
 */
package com.velvevik.orbit.automation.iocellplacement;

import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.geom.AGeomUtil.CompassDir;
import com.velvevik.acl.geom.ARect;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

/////////////////////////////////////////////////////////////////
/////////////////////////  RuleTable  ///////////////////////////
/////////////////////////////////////////////////////////////////

public class RuleTable
{
	/**
	 * Four spacing values; merging keeps the larger of each field, so a merged entry is never
	 * below either input.
	 */
	static class RuleEntry
	{
		public static RuleEntry zero()
		{
			return new RuleEntry(0, 0, 0, 0);
		}

		long mS2S = 0;
		long mE2E = 0;
		long mS2E = 0;
		long mE2S = 0;

		public RuleEntry(long s2s, long e2e, long s2e, long e2s)
		{
			mS2S = s2s;
			mE2E = e2e;
			mS2E = s2e;
			mE2S = e2s;
		}

		public void merge(RuleEntry newEntry)
		{
			mS2S = Math.max(mS2S, newEntry.mS2S);
			mE2E = Math.max(mE2E, newEntry.mE2E);
			mS2E = Math.max(mS2E, newEntry.mS2E);
			mE2S = Math.max(mE2S, newEntry.mE2S);
		}
	}

	/**
	 * Maps a to-device to its entry; mDefaultRule answers for to-devices that have no entry of
	 * their own.
	 */
	static class RuleChain extends HashMap<Device, RuleEntry>
	{
		RuleEntry mDefaultRule = RuleEntry.zero();

		@Override
		public boolean equals(Object obj)
		{
			return super.equals(obj) && obj instanceof RuleChain
				&& mDefaultRule.equals(((RuleChain) obj).mDefaultRule);
		}

		@Override
		public int hashCode()
		{
			return super.hashCode() ^ mDefaultRule.hashCode();
		}

		public void merge(RuleChain newChain)
		{
			mDefaultRule.merge(newChain.mDefaultRule);
			for (Map.Entry<Device, RuleEntry> pair : newChain.entrySet())
			{
				Device key = pair.getKey();
				RuleEntry newEntry = pair.getValue();
				RuleEntry entry = get(key);
				// A missing key receives the other chain's entry object itself, so later merges
				// into this chain also change that object.
				if (entry == null)
					put(key, newEntry);
				else
					entry.merge(newEntry);
			}
		}
	}

	public static RuleEntry createEntry(long s2s, long e2e, long s2e, long e2s)
	{
		return new RuleEntry(s2s, e2e, s2e, e2s);
	}

	DeviceTemplate mPad = null;
	long mPadOffset = 0l;
	long mPadSpacing = 7500000l;
	long mBallProx = 80000000l;
	EnumMap<CompassDir, Long> mRowTable = new EnumMap<CompassDir, Long>(CompassDir.class);
	Map<Device, RuleChain> mSpacingTable = new HashMap<Device, RuleChain>();
	/**
	 * Stored by reference by setSpacing(entry), so merge changes the caller's entry object in
	 * place.
	 */
	RuleEntry mDefaultSpacing = RuleEntry.zero();

	public void setPad(DeviceTemplate padT)
	{
		mPad = padT;
		if (mPad != null)
			mPad.getBounds().moveCenterTo(0, 0);
	}

	public void setPadOffset(Long padOffset)
	{
		mPadOffset = padOffset;
	}

	public void setPadSpacing(Long padSpacing)
	{
		mPadSpacing = padSpacing;
	}

	public void setNumOfRow(CompassDir dir, Long numOfRow)
	{
		// A count of zero or less is stored as 1; for example, 0 and -3 both become 1.
		mRowTable.put(dir, numOfRow > 0 ? numOfRow : 1);
	}

	public void setBallProx(Long ballProx)
	{
		mBallProx = ballProx;
	}

	public void setSpacing(RuleEntry entry)
	{
		mDefaultSpacing = entry;
	}

	public void setSpacing(Device fromDriver, RuleEntry entry)
	{
		RuleChain chain = null;
		if (mSpacingTable.containsKey(fromDriver))
		{
			chain = mSpacingTable.get(fromDriver);
		}
		else
		{
			chain = new RuleChain();
			mSpacingTable.put(fromDriver, chain);
		}
		// Creates the chain with a zero default when it is missing, then replaces that default;
		// the chain's per-device entries are kept.
		chain.mDefaultRule = entry;
	}

	public void setSpacing(Device fromDriver, Device toDriver, RuleEntry entry)
	{
		RuleChain chain = null;
		if (mSpacingTable.containsKey(fromDriver))
		{
			chain = mSpacingTable.get(fromDriver);
		}
		else
		{
			chain = new RuleChain();
			mSpacingTable.put(fromDriver, chain);
		}
		chain.put(toDriver, entry);
	}

	public DeviceTemplate getPad()
	{
		return mPad;
	}

	public long getPadOffset()
	{
		return mPadOffset;
	}

	public long getPadSpacing()
	{
		return mPadSpacing;
	}

	public ARect getPadBB()
	{
		return (getPad() != null) ? getPad().getBB() : ARect.zero();
	}

	public long getNumOfRow(CompassDir dir)
	{
		if (!mRowTable.containsKey(dir))
			return 1l;
		return mRowTable.get(dir);
	}

	public long getBallProx()
	{
		return mBallProx;
	}

	public RuleEntry getSpacing(Device fromDriver, Device toDriver)
	{
		// The most specific entry wins. With no chain for fromDriver, the table default is
		// returned; with a chain but no toDriver entry, the chain default is returned; otherwise
		// the exact entry is returned.
		if (!mSpacingTable.containsKey(fromDriver))
			return mDefaultSpacing;
		RuleChain chain = mSpacingTable.get(fromDriver);
		if (!chain.containsKey(toDriver))
			return chain.mDefaultRule;
		return chain.get(toDriver);
	}

	public boolean hasSpacing(Device fromDriver, Device toDriver)
	{
		return (mSpacingTable.containsKey(fromDriver) && mSpacingTable.get(fromDriver).containsKey(toDriver));
	}

	public boolean checkRowAvailability(Long num, CompassDir side)
	{
		// num is a zero-based row index: with 2 rows, 0 and 1 are available and 2 is not.
		return (num < getNumOfRow(side));
	}

	public void merge(RuleTable newTable)
	{
		// Only the numeric limits and spacing are merged; the pad template and the row counts stay
		// as they are.
		mPadOffset = Math.max(mPadOffset, newTable.mPadOffset);
		mPadSpacing = Math.max(mPadSpacing, newTable.mPadSpacing);
		mBallProx = Math.max(mBallProx, newTable.mBallProx);

		mDefaultSpacing.merge(newTable.mDefaultSpacing);

		for (Map.Entry<Device, RuleChain> entry : newTable.mSpacingTable.entrySet())
		{
			Device device = entry.getKey();
			RuleChain newChain = entry.getValue();
			RuleChain chain = mSpacingTable.get(device);
			if (chain == null)
				mSpacingTable.put(device, newChain);
			else
				chain.merge(newChain);
		}
	}
}
