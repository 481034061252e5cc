/*
 * Turns a CSV table of per-instance respacing settings into the rules and fixed orders
 * DriverRespacer uses. SingleInstanceTableParser reads rows with the columns Instance, Spacing,
 * IODomain and FixedOrder, resolves each instance under a parent path and passes it to
 * SingleInstanceTable.insert; a row that fails is logged and skipped. SingleInstanceTable then
 * derives pairwise spacings from instance spacings, domain differences and height differences, and
 * groups drivers by order name.
 */
package com.velvevik.orbit.automation.iocellplacement;

import com.velvevik.acl.ALog;
import com.velvevik.acl.Unit;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.parsers.CSVDOMParser;
import com.velvevik.acl.parsers.CSVDocument;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierInst;
import com.velvevik.orbit.OrbitIO;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.input.BOMInputStream;
import org.apache.commons.lang3.math.NumberUtils;

public class DriverRespacerSerializer
{

	static class SingleInstanceTable
	{
		/**
		 * Only drivers with a positive spacing, a non-empty domain or a non-empty order name get
		 * entries; a driver without an entry reads as spacing 0 and no domain.
		 */
		Map<HierInst<Device>, Long> instanceSpacings = new HashMap<>();
		Map<HierInst<Device>, String> domains = new HashMap<>();
		Map<String, List<HierInst<Device>>> fixedOrders = new HashMap<>();

		public void insert(HierInst<Device> driver, long spacing, String domainName, String orderName)
		{
			if(spacing > 0)
			{
				instanceSpacings.put(driver, spacing);
			}
			if(!domainName.isEmpty())
			{
				domains.put(driver, domainName);
			}
			if(!orderName.isEmpty())
			{
				// Members are appended in row order, which becomes their placement order; a driver
				// listed twice under one name appears twice.
				fixedOrders.computeIfAbsent(orderName, k -> new LinkedList<>()).add(driver);
			}
		}

		public RuleTable getRuleTable(List<HierInst<Device>> drivers, DriverRespacer.SpacingDeck spacingDeck)
		{
			RuleTable table = new RuleTable();

			// First, calculate all possible spacings between two drivers in drivers.
			for (HierInst<Device> fromDriver : drivers)
			{
				for (HierInst<Device> toDriver : drivers)
				{
					// Every ordered pair is visited, including a driver with itself, so n drivers
					// take n squared lookups; a pair whose result is 0 gets no pair rule.
					long spacing = getSpacing(fromDriver, toDriver, spacingDeck);
					if(spacing > 0)
					{
						table.setSpacing(fromDriver.getDbObject(), toDriver.getDbObject(), new RuleTable.RuleEntry(spacing, 0, 0, 0));
					}
				}
				// Per-driver rule holding the driver's own instance spacing, stored even when that
				// spacing is 0.
				table.setSpacing(fromDriver.getDbObject(), new RuleTable.RuleEntry(getInstanceSpacing(fromDriver), 0, 0, 0));
			}
			return table;
		}

		public FixedOrderTable getFixedOrderTable()
		{
			FixedOrderTable table = new FixedOrderTable();
			for (Map.Entry<String, List<HierInst<Device>>> order : fixedOrders.entrySet())
			{
				// ALL_AS_KEY maps each member to the same list, so looking up any member yields
				// the whole order.
				table.register(order.getValue(), FixedOrderTable.REGISTER_MODE.ALL_AS_KEY);
			}
			return table;
		}

		private long getSpacing(HierInst<Device> fromDriver, HierInst<Device> toDriver, DriverRespacer.SpacingDeck spacingDeck)
		{
			// For example, instance spacings 3 and 0, different domains with a deck domain spacing
			// of 10 and equal heights give max(3, 0, 10, 0) = 10.
			long fromSpacing = getInstanceSpacing(fromDriver);
			long toSpacing = getInstanceSpacing(toDriver);
			long domainSpacing = getDomainSpacing(fromDriver, toDriver, spacingDeck.domainSpacing);
			long heightSpacing = getHeightSpacing(fromDriver, toDriver, spacingDeck.heightSpacing);
			// The biggest value is chosen among driver's spacing, domain's spacing, and heightDiff.
			return NumberUtils.max(new long[] { fromSpacing, toSpacing, domainSpacing, heightSpacing });
		}

		private long getInstanceSpacing(HierInst<Device> driver)
		{
			Long fromSpacing = instanceSpacings.get(driver);
			return fromSpacing != null ? fromSpacing : 0;
		}

		private long getDomainSpacing(HierInst<Device> fromDriver, HierInst<Device> toDriver, long spacing)
		{
			// Concatenating with "" turns a missing domain into the text "null", so two drivers
			// without a domain count as the same domain and get no domain spacing.
			String fromDomain = "" + domains.get(fromDriver);
			String toDomain = "" + domains.get(toDriver);
			if(!fromDomain.equals(toDomain))
			{
				return spacing;
			}
			return 0;
		}

		private long getHeightSpacing(HierInst<Device> fromDriver, HierInst<Device> toDriver, long spacing)
		{
			long fromHeight = fromDriver.getDbObject().getBounds().height();
			long toHeight = toDriver.getDbObject().getBounds().height();
			// Any height difference, however small, applies the full height spacing.
			if(fromHeight != toHeight)
			{
				return spacing;
			}
			return 0;
		}
	}

	static class SingleInstanceTableParser
	{
		CSVDocument doc = null;
		String[] headers = { "Instance", "Spacing", "IODomain", "FixedOrder"};
		Unit unit = null;

		public SingleInstanceTableParser(String filePath)
		{
			// A null document from a missing or unreadable file makes the constructor throw
			// IllegalArgumentException with no message.
			doc = parseCSVDocument(filePath, headers);
			if(doc == null)
			{
				throw new IllegalArgumentException();
			}
			// The current view's unit is read once here and used to convert every spacing cell.
			unit = OrbitIO.getCurView().getUnit();
		}

		public SingleInstanceTable parse(DevicePath parent)
		{
			SingleInstanceTable table = new SingleInstanceTable();
			for(int i = 0; i < doc.getItemCount(); ++i)
			{
				try
				{
					Device driver = getDriver(i, headers[0], parent.getDeviceTemplate());
					long spacing = getUnsignedLongValue(i, headers[1], unit);
					String domainName = getString(i, headers[2]);
					String orderName = getString(i, headers[3]);
					table.insert(HierInst.create(parent.withChild(driver), driver), spacing, domainName, orderName);
				}
				catch(IllegalArgumentException e)
				{
					// An IllegalArgumentException from any column skips only that row; the logged
					// row number is 1-based.
					ALog.logWarn("Skip line %d", i + 1);
				}
			}
			return table;
		}

		protected CSVDocument parseCSVDocument(String filePath, String[] header)
		{
			if(filePath == null)
				return null;

			File file = new File(filePath);

			CSVDocument csv = null;

			// BOMInputStream strips a leading byte order mark so the first header still matches;
			// try-with-resources closes the stream on every path.
			try (BOMInputStream fis = new BOMInputStream(new FileInputStream(file));)
			{
				CSVDOMParser parser = new CSVDOMParser(true, header);
				csv = parser.parse(fis);
			}
			catch(IOException e)
			{
				ALog.logError(e, "Unable to read '%s'.", filePath);
				return null;
			}
			catch(CSVDOMParser.CSVDOMException e)
			{
				ALog.logError(e, "Error reading input file.");
				return null;
			}
			return csv;
		}

		protected Device getDriver(int i, String header, DeviceTemplate parent)
		{
			if(doc == null) 
				throw new IllegalArgumentException();
			
			String name = doc.getItemValue(i, header);
			Device driver = Device.getChildDevice(parent, name);
			if(driver == null)
			{
				ALog.logWarn("Driver %s is not found.", name);
				throw new IllegalArgumentException();
			}
			return driver;
		}

		protected Long getUnsignedLongValue(int i, String header, Unit unit)
		{
			if(doc == null) throw new IllegalArgumentException();
			String valueText = doc.getItemValue(i, header);

			// A null conversion result rejects the row; zero passes here and insert then ignores
			// it.
			var value = unit.fromUserString(valueText);
			if(value == null)
			{
				ALog.logWarn("Header %s has incorrect value of %s.", header, valueText);
				throw new IllegalArgumentException();
			}
			if(value < 0)
			{
				ALog.logWarn("Value(%d) of %s should be larger than zero.", value, header);
				throw new IllegalArgumentException();
			}
			return value;
		}

		protected String getString(int i, String header)
		{
			if(doc == null) 
				throw new IllegalArgumentException();
			
			return doc.getItemValue(i, header);
		}
	}

	/**
	 * The class only holds its nested types and is never instantiated.
	 */
	private DriverRespacerSerializer()
	{
	}

}
