package com.velvevik.orbit.drc;

import com.velvevik.acl.AIterableItr;
import com.velvevik.acl.ALog;
import com.velvevik.acl.AMultiMap;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.IterableIterator;
import com.velvevik.acl.app.AApp;
import com.velvevik.acl.app.Settings;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.Selection;
import com.velvevik.acl.db.std.Constraint;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.ARect;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.drc.checks.BumpToBumpCheck;
import com.velvevik.orbit.drc.checks.DeviceGridCheck;
import com.velvevik.orbit.drc.checks.IOPadCheck;
import com.velvevik.orbit.drc.checks.LayerInterconnectCheck;
import com.velvevik.orbit.drc.checks.WireGridCheck;
import com.velvevik.orbit.drc.ui.DRCDialog;
import com.velvevik.orbit.drc.ui.DRCOptions;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;

import javax.swing.Action;
import javax.swing.JOptionPane;

/**
 * This class simply provides the base classes neccesary for the DSS design rule checker.
 *
 */
public class DRC
{

	//
	// OVERVIEW
	//
	// At the top level this is a very simple collection of design rule check
	// types and check instances. A given check object may encapsulate 1 or
	// multiple actual checks. Visually: 
	//
	// 1: DRC
	// 0-*: DRCCheck
	// 	   (1)   DRCCheck.getOptions
	// 	   (2)   DRCCheck.execute (runs the check and populates the violations)
	// 	   (3)   DRCCheck.getViolations (triggers UI, sort, etc.)
	// 			 0-*: DRCViolation (Type specific)
	//         0-*: Attached CAD commands (like a context menu, apply, fix, etc.)
	// 
	// Unlimited number of possible checks on a design.  
	//
	// this class provides:
	// 1.)	 An interface to a 'check' to test it's capabilities and 
	//		 determine the appropriate options, etc. for that check
	// 2.)   An interface to 'report errors' to the user, this interface 
	//	     has error collection and the notion of a 'cad command' if
	//	     the error is on something they can work with like a wire
	//	     that can be graphically selected or a polygon that can be 
	//		 graphically identified and potentially fixed
	//

	// a set of interdependent classes for registering, creating and 
	// running checks in the DRC
	
	public static class Checks extends LinkedList<Check>
	{
	}

	/**
	 * Ordered list of a check's options. The varargs constructor keeps them in the order given.
	 */
	public static class	Options	extends LinkedList<Option<?>>
	{
		public Options()					{}
		public Options(Option<?>... options)	{ super(Arrays.asList(options)); }
	};
	
	public static class Violations extends LinkedList<Violation>
	{
	}

	public static interface Check
	{
		public String		getName();
		public Options		getOptions();
		public long			execute( DRC.Engine engine );
		public Violations	getViolations();
		/**
		 * Null means the check reports no test case count.
		 */
		public default Integer	getTestCaseCount() { return null; }
	}

	public static interface Violation
	{
		// get the originating check, if any, that produced this error
		public Check		getCheck();

		// get the violations summary name
		public String getName();
		
		// get a user viewable description of the error
		public String getDescription();

		// get a point that designates the general location of the error
		public APoint2D getLocation();

		// get the simple bounding box of the overall error's display
		public ARect getBounds();
		
		// returns any attached action handlers 
		public List<Action> getActions();
	}

	/**
	 * There are different types of options. Options can be set by check 
	 * implementers an interface can be generated to adjust and tune 
	 * the check to achieve better results.
	 * 
	 *
	 * @param <T> the type of the option
	 */
	public static abstract class Option<T>
	{
		protected String mDesc = "";
		protected Class<T> mType;
		/**
		 * Stays null until a value is passed to the constructor or to set, so get can return null.
		 */
		protected T mVal = null;
		
		protected Option(String desc, Class<T> type)	
		{ 
			this.mType = type;
			this.mDesc = desc;
		}
		
		protected Option(String desc, Class<T> type, T val)
		{  
			this(desc, type);
			this.mVal = val;
		}
		
		public Class<T> getType()			{ return mType; }
		public void 	set( T val )		{ this.mVal = val; }
		public T 		get()				{ return this.mVal; }

		// some display name, not the var name in the class
		public String	getDesc()			{ return this.mDesc; }
		
		// return a UI to configure the settings in this object
		abstract public DRCOptions.OptionUI	getUI();
	}

	public static class OptionBoolean extends Option<Boolean>
	{
		public OptionBoolean(String desc)				{ super(desc, Boolean.class); }
		public OptionBoolean(String desc, boolean val)	{ super(desc, Boolean.class, val); }
		
		@Override
		public DRCOptions.OptionUI getUI() 
		{ 
			return new DRCOptions.OptionUIBoolean(this); 
		}
	}

	public static class OptionEnum<T extends Enum<?>> extends Option<T>
	{
		public OptionEnum(String desc, Class<T> type)			{ super(desc, type); }
		public OptionEnum(String desc, Class<T> type, T val)	{ super(desc, type, val); }
		
		@Override
		public DRCOptions.OptionUI getUI() 
		{ 
			DRCOptions.OptionUIEnum ui =
					new DRCOptions.OptionUIEnum((Option<Enum<?>>)this); 
			return ui;
		}
	}

	public static class OptionDouble extends Option<Double>
	{
		protected DRCOptions.OptionUIDouble mUi = null;
		
		public OptionDouble(String desc)				{ super(desc, Double.class); }
		public OptionDouble(String desc, double val)	{ super(desc, Double.class, val); }
		
		/**
		 * True while no UI has been built. After that it defers to the UI from the latest getUI
		 * call.
		 */
		public boolean doCheck()
		{
			return mUi==null || mUi.doCheck();
		}

		@Override
		public DRCOptions.OptionUI getUI()
		{
			// Each call replaces the previous UI, so doCheck follows only the most recently
			// created one.
			mUi = new DRCOptions.OptionUIDouble(this);
			return mUi;
		}
	}

	public static class CheckRegistry
	{
		protected LinkedList< Class<? extends Check> > mChecks = 
		new LinkedList<>();
		/**
		 * Checks are read from settings as soon as the registry is built.
		 */
		public CheckRegistry()	{ loadChecks(); }

		public IterableIterator<Class<? extends Check>> getChecks()
		{
			return new AIterableItr<>(mChecks);
		}
		public void registerCheck(Class<? extends Check> c)
		{
			mChecks.add(c);
		}

		// load the list of available checks from the DRC settings section
		protected void loadChecks()
		{
			// check registration will load from the DRC section
			Settings piSettings = Settings.getSettings("DRC");

			// we have a list of checks (each is just a fully qualified 
			// class name, and will pull all of these down here and add them.
			// up to the caler to decide if they actually want to run the checks
			String base = "CheckClass";
			// Keys are read as CheckClass0, CheckClass1, and so on, until the first missing index.
			// With CheckClass0 and CheckClass2 set but no CheckClass1, only the first is
			// registered.
			int i=0;
			while ( true )
			{
				String c = piSettings.
						getSettingOfClass(base + i, String.class);
				if (c == null)
					break;

				// A name that fails to load is skipped, and the scan goes on to the next index.
				Class<? extends Check> check = loadCheck(c);
				if (check != null)
					registerCheck( check );

				i++;
			}
		}

		protected Class<? extends Check> loadCheck( String className )
		{
			try
			{
				Class<?> cls    = Class.forName(className);

				// cast will throw exception
				Class<? extends Check> checkClazz = 
						cls.asSubclass(Check.class);
				return checkClazz;
			}
			catch ( ClassNotFoundException  e )
			{ 
				ALog.logWarn(e, 
						"The DRC check '%s' could not be found on the application's classpath.", 
						className); 
			}
			catch ( ClassCastException e )	    
			{ 
				ALog.logWarn(e, 
						"The DRC check '%s' is not derived from '%s', it can not be used.", 
						className, Check.class.getName()); 
			}
			return null;
		}
	}

	/**
	 * Built when DRC is initialised, so the settings are read once per class load.
	 */
	protected static CheckRegistry gRegistry = new CheckRegistry(); 
	public static CheckRegistry getCheckRegistry()	
	{
		return gRegistry; 
	}

	public static class Engine
	{
		protected Db 				mDb;
		protected Selection			mSelection;
		protected boolean			mJustSelected = false;
		protected Checks 			mChecks = new Checks();
		/**
		 * A set, so the same listener is held once and notified in the order it was added.
		 */
		protected LinkedHashSet< EngineListener> mListeners = 
				new LinkedHashSet<>();
		
		public boolean				isJustSelected() { return mJustSelected; } 
		/**
		 * This is the setter, despite its name.
		 */
		public void					isJustSelected( boolean state ) { mJustSelected = state; }
		public Engine( Db db )		
		{ 
			this.mDb = db; 
			this.mSelection = new Selection( db ); 
		}
		public Db getDb()	{ return mDb; }
		public void addCheck(Check check)
		{
			mChecks.add(check);
		}
		public void	addChecks(Iterator<Check> checks)
		{
			AUtil.addAll(mChecks, checks);
		}
		public Checks getChecks()	{ return mChecks; }

		// what was selected in the UI (if any)
		public void 		setSelection( Selection sel )	
		{ 
			// A null selection becomes an empty one on the same Db, so getSelection never returns
			// null.
			mSelection = (sel!=null) ? sel : new Selection( mDb );
		}
		public Selection	getSelection()					
		{ return mSelection; }

		/**
		 * Runs checks in the order added and returns the sum of their results. Callers treat a sum
		 * of 0 as no violations.
		 */
		public long execute()
		{
			long	t=0;
			for (Iterator<Check> itr = mChecks.iterator();
				itr.hasNext();) 
			{
				Check check = itr.next();
				// If a check throws, its end notification and all later checks are skipped.
				fireNotifyStart(check);
				t += check.execute( this );
				fireNotifyEnd(check);
			}
			return t;
		}

		/**
		 * Adds a listener.
		 *
		 * @param l the listener
		 * @return true, if successful
		 */
		public boolean addListener( EngineListener l )
		{
			return mListeners.add( l );
		}

		/**
		 * Removes the listener.
		 *
		 * @param l the listener
		 * @return true, if successful
		 */
		public boolean removeListener( EngineListener l )
		{
			return mListeners.remove( l );
		}

		protected void fireNotifyStart(Check c)
		{
			// A listener that adds or removes listeners during notification will cause
			// ConcurrentModificationException.
			for (EngineListener l : mListeners)
			{
				l.notifyCheckStart( c );
			}
		}
		protected void fireNotifyEnd(Check c)
		{
			for (EngineListener l : mListeners)
			{
				l.notifyCheckEnd(c);
			}
		}
	}
	
	public static interface EngineListener
	{
		public void notifyCheckStart(Check c);
		public void notifyCheckEnd(Check c);
	}
	
	public static void main( String[] args )
	{
		Db db = OrbitIO.getCurDb();

		AMultiMap<String, String> 
		options = AApp.parseCmdLineArgsEx( args );
		Collection<String> s = options.get( "ui" );
		// Without a "ui" argument, a fixed set of checks runs at once. With it, the dialog opens
		// so the user can choose checks.
		if ( s == null || s.isEmpty() )
		{
			Engine drcEngine = new Engine( db );
			

			// Sets a 120 micron bump clearance, converted to internal units, on the named
			// substrate before any check runs.
			Substrate s1 = Substrate.getSubstrate(db, "SynthePHY_Substrate_1");
           Constraint.setConstraintValue(s1,  
				Constraint.BUMP_TO_BUMP_CLEAR, Design.micronToInternal(db, 120));
		
		LayerInterconnectCheck lc = new LayerInterconnectCheck();
		lc.OptCheckClearToNetUnused.set(true);
		lc.setOptScope(LayerInterconnectCheck.Scope.ALL);
		lc.setOptTraceToTrace(true);
		drcEngine.addCheck( lc );

		DeviceGridCheck dgc = new DeviceGridCheck();
		drcEngine.addCheck( dgc );
		WireGridCheck wgc = new WireGridCheck();
		drcEngine.addCheck( wgc );

        IOPadCheck iopadc = new IOPadCheck();
        drcEngine.addCheck( iopadc ); 

       BumpToBumpCheck 			b2b;
		b2b = new BumpToBumpCheck();
		b2b.setOptMinPitch(190);
		drcEngine.addCheck( b2b );
		
			long violations = drcEngine.execute();
		// A zero total only shows a message. Otherwise the dialog lists the checks that were run.
		if ( violations == 0 )
		{
			JOptionPane.showMessageDialog(OrbitIO.getMainWindow(), 
					"Yay " + System.getProperty("user.name") + "! " +
					"No violations were found in the specified checks.", 
					"Checks Complete", 
					JOptionPane.INFORMATION_MESSAGE);
		}
		else
		{
			DRCDialog drcDialog = new DRCDialog(
					OrbitIO.getMainWindow(), db, drcEngine.getChecks());
			drcDialog.setVisible(true);
		}
		}
		else
		{
			DRCDialog drcDialog = new DRCDialog(
					OrbitIO.getMainWindow(), db );
			drcDialog.setVisible(true);
		}
	}

	/**
	 * Runs only the bump check, with the two edge clearances. Returns the violation total.
	 */
	public static long testPinClearances(String filePath,
			double pinToDieEdge, double pinToCellEdge)
	{
		Db db = OrbitIO.getCurDb();
		DRC.Engine drcEngine = new DRC.Engine(db);
		
		BumpToBumpCheck b2bc = new BumpToBumpCheck();
		b2bc.setOptMinPinEdgeToDieEdge(pinToDieEdge);
		b2bc.setOptMinPinEdgeToCellEdge(pinToCellEdge);
		drcEngine.addCheck( b2bc );
		
		long violations = drcEngine.execute();
		// XML is written only when violations exist, so a file left at filePath from an earlier
		// run is not overwritten.
		if ( violations == 0 )
		{
			ALog.logInfo("No violations found.");
		}
		else
		{
			ExportChecksToXml.export(
					drcEngine.mChecks, filePath, Design.getUnit(db));
		}
		
		return violations;
	}
}
