/*
 * Reads a CSV pin list and creates pins from it on the device that a device path names in the
 * current database. The constructor captures the database, its unit, the resolved device path and
 * the file. The setters choose the mode, pin type and port centering before importPinList runs.
 * importPinList validates, parses and checks the header, clears the device template in REPLACE
 * mode, then hands the factory one PinData per row before asking it to create the pins and refresh
 * views. Each PinData reads its row's cells only when a getter is called, turning text into enums
 * through the static converters, which fall back to defaults.
 */
package com.velvevik.orbit.export;

import com.velvevik.acl.ABoolean;
import com.velvevik.acl.ALog;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.Unit;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.PadTemplate;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.Term;
import com.velvevik.acl.parsers.CSVDOMParser;
import com.velvevik.acl.parsers.CSVDocument;
import com.velvevik.orbit.CreatePinFactory;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.OrbitApp;
import com.velvevik.orbit.OrbitIO;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PortCSVIn
{
	/** The importer mode.
	 *
	 * <ul>
	 * <li>{@link #REPLACE} -- Replace existing pins</li>
	 * <li>{@link #MERGE} -- Merge pins into an existing pin set.</li>
	 * </ul>
	 */
	public enum Mode
	{
		REPLACE,
		MERGE
	}

	private final File			f;
	private final Db			mDb;
	private final Unit			mUnit;
	private final DevicePath	mDevPath;
	private final CreatePinFactory	mPinF;

	/**
	 * Defaults to MERGE, so existing pins stay unless setMode(REPLACE) is called before
	 * importPinList.
	 */
	private Mode mMode = Mode.MERGE;
	private CreatePinFactory.Type mType = CreatePinFactory.Type.PIN;
	private boolean mPortCenter = false;

	public void setMode( Mode mode )
	{
		mMode = mode;
	}

	public void setType( CreatePinFactory.Type type )
	{
		mType = type;
	}
	
	public void setPortCenter( boolean portCenter )
	{
		mPortCenter = portCenter;
	}

	/**
	 * Delegates to the factory that this import feeds its rows to; mPinF is assigned in the
	 * constructor.
	 */
	public List<PadTemplate> getNeedEditPads()
	{
		if( mPinF != null )
			return mPinF.getNeedEditPads();
		else
			return new ArrayList<>();
	}

	public PortCSVIn( String filePath, String devPath )
	{
		mDb     = OrbitApp.getCurDb();
		// The path may resolve to null; validate reports that case before any import work.
		mDevPath = DevicePath.fromString( mDb, devPath );
		f    = new File(filePath);
		mUnit   = Design.getUnit( mDb );
		mPinF = new CreatePinFactory();
	}

	/**
	 * Checks run in order (open database, resolved device path, existing file); only the first
	 * failure is logged before returning false.
	 */
	private boolean validate()
	{
		if( (mDb == null) || mDb.closed() )
		{
			ALog.logError( "Cannot find active database." );
			return false;
		}

		if( null == mDevPath )
		{
			ALog.logError( "Cannot find device path." );
			return false;
		}

		if( ! f.exists() )
		{
			ALog.logError( "Cannot read non-existent file '%s'.", f );
			return false;
		}

		return true;
	}

	public void importPinList()
	{
		if( ! validate() )
			return;

		try
		{
			CSVDOMParser parser = new CSVDOMParser( true, null );
			final CSVDocument csvDoc = parser.parse( f.getPath() );
			// Only the four NECESSARY_HEADER columns are required, so other columns may be absent
			// and their getters must cope with null values.
			if( ! parser.validateHeader(NECESSARY_HEADER) )
			{
				ALog.logError( "Unexpected header in input file %s.", f );
				ALog.logError( "Header should be %s", PortCSVOut.HEADER );
				return;
			}

			/* Make sure that the contents can be parsed before we remove the existing
			* pins.
			*/
			if( mMode == Mode.REPLACE )
			{
				deleteContents();
			}

			// Type and centering reach the factory only here, so setType and setPortCenter take
			// effect only if called before importPinList.
			mPinF.setType(mType);
			mPinF.setPortCenter(mPortCenter);
			
			// One PinData per row index; with zero rows createPins still runs, and in REPLACE mode
			// the old pins are already gone.
			for( int i = 0; i != csvDoc.getItemCount(); ++i )
			{
				mPinF.addPin(createPinData(csvDoc, i));
			}

			mPinF.createPins();

			OrbitIO.refreshViewsOf( mDb );
		}
		catch( CSVDOMParser.CSVDOMException exc )
		{
			// Only CSVDOMException is caught here; it is logged as a warning and no pins are
			// created past that point.
			ALog.logWarn( "Problems reading %s", f );
		}
	}

	private void deleteContents()
	{
		// Clears the template's pins and also deletes its child devices.
		DeviceTemplate devT = mDevPath.getDeviceTemplate();
		devT.removePins();
		devT.deleteChildDevices();
	}

	/**
	 * The anonymous PinData keeps doc and idx and reads cells on each getter call, so a warning
	 * for a bad cell can appear once per call.
	 */
	private CreatePinFactory.PinData createPinData(final CSVDocument doc, final int idx)
	{
		return new CreatePinFactory.PinData()
		{
			@Override
			public Net.Use getNetUse(){ return PortCSVIn.getNetUseBy(doc.getItemValue(idx,"PIN_USE"));}
			@Override
			public Net.Direction getNetDir(){ return PortCSVIn.getNetDirBy(doc.getItemValue(idx,"PIN_DIRECTION"));}

			@Override
			public Term.Use getTermUse(){ return PortCSVIn.getTermUseBy(doc.getItemValue(idx,"PIN_USE"));}
			@Override
			public Term.Type getTermType(){ return PortCSVIn.getTermTypeBy(doc.getItemValue(idx,"PIN_DIRECTION"));}

			@Override
			public PinTemplate.Use getPinUse(){ return PortCSVIn.getPinUseBy(doc.getItemValue(idx,"PIN_USE"));}
			@Override
			public PinTemplate.Direction getPinDir(){ return PortCSVIn.getPinDirBy(doc.getItemValue(idx,"PIN_DIRECTION"));}

			@Override
			public String getPinNum(){ 
				String name = doc.getItemValue(idx,"PIN_NUMBER");
				if( name == null || name.isBlank() )
				{
					logAndShowWarningForMissingField("PIN_NUMBER",f.getPath(),idx+1);
					return null;
				}
				else
					return name;
			}
			@Override
			public String getTermName(){ return doc.getItemValue(idx,"PIN_NAME");}
			@Override
			public String getNetName(){ 
				// A blank NET_NAME falls back to PIN_NAME; NET_NAME "" with PIN_NAME "A0" gives
				// net "A0".
				String name = doc.getItemValue(idx,"NET_NAME");
				if( name == null || name.isBlank() )
				{
					name = doc.getItemValue(idx,"PIN_NAME");
				}
				return name;
			}

			@Override            
			public String getPinPersonality(){ return doc.getItemValue(idx,"PIN_PERSONALITY");}
			@Override
			public boolean getFixed(){
				String fixed=doc.getItemValue(idx,"FIXED");
				return ABoolean.fromString(fixed);
			}
			@Override
			public long getX(){ 
				try {
					// X is parsed as a double in user units and converted by mUnit.fromUser;
					// non-numeric text gives a warning and 0.
					long x = mUnit.fromUser(Double.parseDouble(doc.getItemValue(idx,"X")));
					return x;
				} catch( NumberFormatException e ) {
					logAndShowWarningForMissingField("X",f.getPath(),idx+1);
					return 0;
				}
			}
			@Override
			public long getY(){
				try {
					// Same conversion and fallback as getX, for the Y column.
					long y=mUnit.fromUser(Double.parseDouble(doc.getItemValue(idx,"Y")));
					return y;
				} catch( NumberFormatException e ) {
					logAndShowWarningForMissingField("Y",f.getPath(),idx+1);
					return 0;
				}
			}
			@Override
			public float getRotate(){ return 0; }
			@Override
			public String getPadTemplate(){ return doc.getItemValue(idx,"PADSTACK");}
			@Override
			public Device getDev(){ return mDevPath.getLast(); }
			@Override
			public DeviceTemplate getDevT(){ return mDevPath.getDeviceTemplate(); }
			@Override
			public Db getDb(){ return mDevPath.getDb(); }
			@Override
			public Unit getUnit(){ return mUnit; }
			@Override
			public String getDiffPair(){ return null; }
			@Override
			public String getDevicePinTemplate(){
				// The fallback chain is DEVICE_PIN_TEMPLATE, then PADSTACK, then "Bump"; a blank
				// template with PADSTACK "P50" gives "P50".
				if( doc.getItemValue(idx,"DEVICE_PIN_TEMPLATE") == null || doc.getItemValue(idx,"DEVICE_PIN_TEMPLATE").isBlank() )
				{
					if( getPadTemplate() == null || getPadTemplate().isBlank() )
					{
						return "Bump";
					}
					else
					{
						return getPadTemplate(); 
					}
				}
				else
				{
					return doc.getItemValue(idx,"DEVICE_PIN_TEMPLATE");
				}
			}
			@Override
			public String getDevicePinTerm()
			{ 
				// A blank or absent DEVICE_PIN_TERM defaults to "pin".
				if( doc.getItemValue(idx,"DEVICE_PIN_TERM") == null || doc.getItemValue(idx,"DEVICE_PIN_TERM").isBlank() )
				{
					return "pin";
				}
				else
					return doc.getItemValue(idx,"DEVICE_PIN_TERM"); 
			}
		};
	}

	static final String[] NECESSARY_HEADER =
	{ 
		"PIN_NUMBER",
		"PIN_NAME",
		"X",
		"Y",
	};

	/**
	 * line is the 1-based row number that callers compute as idx+1.
	 */
	private static void logAndShowWarningForMissingField(String field, String pinFilePath, int line)
	{
		String title="Invalid CSV Format";
		String msg=String.format("Missing field: %s on line %d in file%n'%s'.",field,line,pinFilePath);
		OrbitApp.logAndDisplayWarningDialog(msg, title);
	}


	public static Net.Use getNetUseBy(String pinUse)
	{
		// The token is matched to a constant name by Enum.valueOf after AUtil.deSpace; a null,
		// blank or unmatched token leaves use null.
		String  token = AUtil.deSpace(pinUse);
		Net.Use  use = null;

		try
		{
			if( (token != null) && ! token.isBlank() )
				use = Net.Use.valueOf( token );
		}
		catch( Exception exc )
		{
			// valueOf throws for unmatched names, and that is logged only at debug level, so a
			// misspelled value quietly becomes the default.
			ALog.flogDebug( "Missing %s in Net Use", token );
		}

		// Both null and UNKNOWN map to SIGNAL; for example "" gives SIGNAL and "UNKNOWN" also
		// gives SIGNAL.
		return (use != null) ? (use != Net.Use.UNKNOWN		? use
									: Net.Use.SIGNAL)
									: (Net.Use.SIGNAL);
	}

	/**
	 * Same scheme as getNetUseBy, but a null or UNKNOWN direction becomes INOUT.
	 */
	public static Net.Direction getNetDirBy(String pindir)
	{
		String  token = AUtil.deSpace(pindir);
		Net.Direction type = null;
		try
		{
			if( (token != null) && ! token.isBlank() )
				type = Net.Direction.valueOf( token );
		}
		catch( Exception exc )
		{
			ALog.flogDebug( "Missing %s in Net Direction", token );
		}

		return (type != null) ? (type != Net.Direction.UNKNOWN		? type
									: Net.Direction.INOUT)
									: (Net.Direction.INOUT);
	}

	/**
	 * Unlike the Net and PinTemplate converters, a parsed constant is returned unchanged; only
	 * null falls back to SIGNAL.
	 */
	public static Term.Use getTermUseBy(String pinUse)
	{
		String  token = AUtil.deSpace(pinUse);
		Term.Use  use = null;

		try
		{
			if( (token != null) && ! token.isBlank() )
				use = Term.Use.valueOf( token );
		}
		catch( Exception exc )
		{
			ALog.flogDebug( "Missing %s in Term Use", token );
		}

		return use!=null?use:Term.Use.SIGNAL;
	}

	/**
	 * As getTermUseBy, any parsed constant is kept and only null becomes INOUT.
	 */
	public static Term.Type getTermTypeBy(String pindir)
	{
		String  token = AUtil.deSpace(pindir);
		Term.Type type = null;
		try
		{
			if( (token != null) && ! token.isBlank() )
				type = Term.Type.valueOf( token );
		}
		catch( Exception exc )
		{
			ALog.flogDebug( "Missing %s in Term Type", token );
		}

		return type!=null?type:Term.Type.INOUT;
	}

    /**
     * Mirrors getNetUseBy for PinTemplate.Use: null or UNKNOWN becomes SIGNAL.
     */
    public static PinTemplate.Use getPinUseBy(String pinUse)
	{
        String  token = AUtil.deSpace(pinUse);
        PinTemplate.Use  use = null;

        try
        {
            if( (token != null) && ! token.isBlank() ) {
                use = PinTemplate.Use.valueOf( token );
            }
        }
        catch( Exception exc )
        {
            ALog.flogDebug( "Missing %s in Pin Use", token );
        }

        return (use != null) ? (use != PinTemplate.Use.UNKNOWN		? use
                : PinTemplate.Use.SIGNAL)
                : (PinTemplate.Use.SIGNAL);
    }
    
    /**
     * Mirrors getNetDirBy for PinTemplate.Direction: null or UNKNOWN becomes INOUT.
     */
    public static PinTemplate.Direction getPinDirBy(String pindir)
	{
        String  token = AUtil.deSpace(pindir);
        PinTemplate.Direction type = null;

        try
        {
            if( (token != null) && ! token.isBlank() )
                type = PinTemplate.Direction.valueOf( token );
        }
        catch( Exception exc )
        {
            ALog.flogDebug( "Missing %s in Pin Direction", token );
        }

        return (type != null) ? (type != PinTemplate.Direction.UNKNOWN		? type
                : PinTemplate.Direction.INOUT)
                : (PinTemplate.Direction.INOUT);
	}
}
