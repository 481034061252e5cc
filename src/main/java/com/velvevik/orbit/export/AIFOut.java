/*
 * Writes an AIF text file that describes a package and its dies, or a single die, from the current
 * database. The static exportAIF builds an AIFOut and calls setVar to store the file name and to
 * pick either the package or the die path; that path becomes the reference device. write() then
 * opens the file and, unless WYSIWYG, temporarily removes the reference rotation and mirror. It
 * emits the DATABASE, DIE, BGA, PADS, NETLIST and WIRE sections in that order and then puts the
 * transform back. Coordinates are shifted to the reference bounding-box center and printed in
 * design user units. The netlist consumes shared lists of ball pads and bond fingers, and the
 * padstack sections share a list of templates already written.
 */
package com.velvevik.orbit.export;

import com.velvevik.acl.ALog;
import com.velvevik.acl.ATransformUtil;
import com.velvevik.acl.db.BondFingerUtil;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.LayerShape;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.db.std.PadTemplate;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.Wire;
import com.velvevik.acl.geom.AGeom;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.ARect;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierPin;
import com.velvevik.orbit.OrbitIO;

import java.awt.geom.AffineTransform;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class AIFOut
{
	/** Exports the package or die at the given path as AIF. */
	public static boolean exportAIF(String pFname, String pDevicePath,
			boolean pUseWysiwyg, boolean pSortDiePads)
	{
		Db curDb = OrbitIO.getCurDb();
		if (curDb == null)
		{
			ALog.logError("Cannot export '%s', there is no current database.", pFname);
			return false;
		}
		// The type of the substrate above the path decides whether it is registered as a package
		// or a die, but the full path string is what gets stored.
		DevicePath	path = DevicePath.fromString(curDb, pDevicePath);
		AIFOut			aif = new AIFOut();
		aif.setVar("filename", pFname);
		DevicePath pathToSub = path.pathToSubstrate();
		DeviceTemplate.Type type = pathToSub.getDeviceTemplate().getType();
		if (type == DeviceTemplate.Type.PACKAGE)
		{
			aif.setVar("package", pDevicePath);
		}
		else if (type == DeviceTemplate.Type.DIE)
		{
			aif.setVar("die", pDevicePath);
		}
		aif.setWYSIWYG(pUseWysiwyg);
		// The checkbox maps to either CCW shape sorting or no sorting; the field default
		// SORT_PORTS is never chosen from this entry point.
		aif.setSortDiePads(pSortDiePads ? PortShapeOrder.SortType.SORT_SHAPES_CCW : PortShapeOrder.SortType.NO_SORT);
		aif.write();
		// Returns false only when there is no current database; the result of write() is not
		// passed back.
		return true;
	}

	protected Db mDb;
	protected Design mDesign;
	protected DevicePath mPackagePath;

	/**
	 * Top-level die paths in sorted order; their count decides between single-die and MCM output
	 * throughout.
	 */
	protected ArrayList<DevicePath> mDiePaths = new ArrayList<DevicePath>();
	protected File mFile;
	protected FileWriter mFileWriter;
		
	/**
	 * Pad templates already written to the PADS section, shared by die and package emission so
	 * that a template reached twice produces one entry.
	 */
	ArrayList<PadTemplate> mPadTemplateList = new ArrayList<PadTemplate>();
	
	/**
	 * Suffix for the padstack variant with width and height swapped, used by net rows whose pin
	 * rotation is neither 0 nor 180.
	 */
	final static String rotPadStackSuffix = "_rot";
	
	/**
	 * Passed to getSortedLayerShapes so that only preferred-attachment shapes are used when any
	 * exist.
	 */
	protected boolean mPrefer=true;
	
	/**
	 * -1 means no wire width found yet; createBallAndBFList fills it and emitWireWidth prints it
	 * only when set.
	 */
	protected long mWireDiameter=-1;
	
	protected String mFileName;
	
	protected boolean mIsWYSIWYG=false;

	protected PortShapeOrder.SortType mSortDiePads=PortShapeOrder.SortType.SORT_PORTS;
	protected DevicePath mRefDevicePath = null;
	protected Device mRefDevice = null;
	protected APoint2D mRefCenter = new APoint2D();									// The center of the path's BB that is used as the reference
	/**
	 * Rotation that undoes the reference path rotation; for a path rotation of 90 it holds
	 * normRot(270).
	 */
	protected float mRefR = 0;
	protected boolean mRefM = false;
	

	/** Constructor. */
	public AIFOut()
	{
		mPackagePath = null;
		mFile = null;
		mDb = OrbitIO.getCurDb();
		mDesign = Design.getDesign(mDb);
	}

	/**
	 * Keys other than "filename", "package" and "die" are ignored, but every call still refreshes
	 * the reference device fields from whichever reference path is set.
	 */
	public void setVar(String pName, String pValue)
	{
		
		if (pName.equals("filename"))
		{
			mFileName = pValue;
		}
		else
		{
			if (pName.equals("package"))
			{
				mPackagePath = DevicePath.fromString(OrbitIO.getCurDb(), pValue);
				ALog.logInfo("Package "+mPackagePath.toString()+" will be exported");
				// A die is kept only when it is a substrate whose parent is not itself a die, so
				// dies nested in dies are not exported separately.
				for (DevicePath ip : mPackagePath.getDescendants())
				{
					if (
						ip.getLast().getIsSubstrate() &&
						ip.getDeviceTemplate().getType() == DeviceTemplate.Type.DIE &&
						ip.getParent().getDeviceTemplate().getType() != DeviceTemplate.Type.DIE)
					{
						mDiePaths.add(ip);
					}
				}
				Collections.sort(mDiePaths);
				for( DevicePath ip : mDiePaths)
				{
					ALog.logInfo("Die "+ip.toString()+" will be exported");
				}
				mRefDevicePath = mPackagePath;
			}
			else if (pName.equals("die"))
			{
				ALog.logInfo("Die "+pValue+" will be exported");
				DevicePath dp = DevicePath.fromString(mDb, pValue);
				mDiePaths.add(dp);

				// With a die export the first die added is the reference, so later "die" calls do
				// not move the reference.
				mRefDevicePath = mDiePaths.get(0);
			}
		}
		if (mRefDevicePath != null)
		{
			mRefDevice = mRefDevicePath.getLast();
			mRefR = ATransformUtil.normRot(360f-mRefDevicePath.getRot());
			mRefM = mRefDevicePath.getMirror();
		}
	}
	public void setWYSIWYG(boolean pIsWY)
	{
		mIsWYSIWYG = pIsWY;
	}
	public void setSortDiePads(PortShapeOrder.SortType s)
	{
		mSortDiePads = s;
	}
	public boolean write()
	{
		//
		// Grab a new reference for the package
		//
	
		// But first remember what the actual rotate to and mirror states are
		float newR = ATransformUtil.normRot(mRefDevice.getRotate()+mRefR);
		
		if (validate())
		{
			if (!mIsWYSIWYG)
			{
				// Skipped in WYSIWYG mode so the file shows the design as placed; otherwise the
				// reference is shown unrotated and unmirrored.
				if (mRefR != 0f)
				{
					mRefDevice.setRotate(newR);
				}
				if (mRefM)
				{
					mRefDevice.setMirror(false);
				}
			}
			
			// Taken after the temporary rotate and mirror so that every exported location is
			// relative to the center of the geometry actually written.
			mRefCenter = mRefDevicePath.getBB().center();
			try
			{
				// The order matters: emitNetList fills mWireDiameter through createBallAndBFList,
				// so emitWireWidth has to follow it, and die padstacks are registered before
				// package ones.
				emitDataBase();
				emitDie();
				emitPackage();
				emitPads();
				emitNetList();
				emitWireWidth();
				
				mFileWriter.flush();
				mFileWriter.close();
			}
			catch (IOException ex)
			{
				ALog.logError(ex);
			}
		
			// Reverses the temporary changes with the same mRefR and mirror flag, so the database
			// ends in its earlier state even when an IOException was logged.
			if (!mIsWYSIWYG)
			{
				if (mRefR != 0f)
				{
					mRefDevice.setRotate(ATransformUtil.normRot(mRefDevice.getRotate()-mRefR));
				}
				if (mRefM)
				{
					mRefDevice.setMirror(true);
				}
			}
			return true;
		}
		
		return false;
		
	}
	protected void emitWireWidth()
	{
		// Prints nothing when no bond finger under a bond-finger device had a wire.
		if (mWireDiameter != -1)
		{
			try {
				print("\n[WIRE]\n" +
					  "DIAMETER="+formatUM(mWireDiameter)+"\n");
			} catch (IOException ex)
			{
				ALog.logError(ex);
			}
		}
	}
	
	/**
	 * Opening the FileWriter creates or truncates the file; a null name fails before anything is
	 * opened.
	 */
	protected boolean validate()
	{
		if (mFileName == null)
		{
			return false;
		}
		
		try {
			mFile = new File(mFileName);
			mFileWriter = new FileWriter(mFile);
		} catch (IOException ex)
		{
			ALog.logError(ex, "Can not open '%s' for writing", mFileName);
			return false;
		}
		return true;
	}
	
	protected boolean emitDataBase()
	{
		try
		{
			print("[DATABASE]\n" +
				  "TYPE=AIF\n" +
				  "VERSION=2.0\n" +
				  "UNITS=UM\n");
			// With zero or one die the header ends here and no MCM section is written.
			if( mDiePaths.size() <= 1 )
				return true;
			print("MCM=TRUE\n");
			print("\n[MCM_DIE]\n");
			
			// Groups the dies by template so that each template produces one line listing its
			// devices.
			HashMap<DeviceTemplate, ArrayList<Device>> dt2d = new HashMap<DeviceTemplate, ArrayList<Device>>();
			for( DevicePath dp : mDiePaths )
			{
				Device d = dp.getLast();
				DeviceTemplate dt = d.getTemplate();
				
				ArrayList<Device> devices;
				Set<DeviceTemplate> dts = dt2d.keySet();
				if( dts.contains( dt ) )
				{	//Already seen so accumulate a list of this type
					devices = dt2d.get(dt);
				}
				else
				{	// First time to see die of this template type create a place to list them
					devices = new ArrayList<Device>();
					dt2d.put( dt, devices );
				}
				devices.add( d );
			}
			Set<DeviceTemplate> dts = dt2d.keySet();
			if( dts.isEmpty() )
			{
				return true;
			}
			else
			{
				ArrayList<DeviceTemplate> sortedDts = new ArrayList<DeviceTemplate>();
				for( DeviceTemplate dt : dts )
				{
					sortedDts.add( dt );
				}
				// Templates and devices are sorted by their natural order; two dies of template A
				// named U2 and U1 give the line "A=U1, U2".
				Collections.sort( sortedDts );
				for( DeviceTemplate dt : sortedDts )
				{
					ArrayList<Device> devices = dt2d.get(dt);
					if( devices.isEmpty() )
						continue;
					print( String.format( "%s=", dt.getName() ) );
					Collections.sort(devices);
					Device first = devices.get(0);
					for( Device d : devices )
					{
						print(
								String.format( (d == first) ? "%s" : ", %s", d.getName() ) );
					}
					print(String.format("\n"));
				}
				return true;
			}
		} catch (IOException ex)
		{
			return false;
		}
	}
	
	protected void emitDie()
	{
		try
		{
			boolean multiDie = mDiePaths.size()>1;
			// A single die shares one [DIE] header with a NAME line; multiple dies each get an
			// [MCM_template_device] header and no NAME.
			if (!multiDie)
			{
				print("\n[DIE]\n");
			}
			
			for( DevicePath dp : mDiePaths )
			{
				Device d = dp.getLast();
				if (multiDie)
				{
					DeviceTemplate dt = d.getTemplate();
					print( String.format("\n[MCM_%s_%s]\n", dt.getName(), d.getName() ) );
				}
				else
				{
					print("NAME="+d.getName()+"\n");
				}
				
				// xform so center of die is relative to the reference center
				
				ARect bb = dp.getBB();
				APoint2D center;
				// A die-only export places the first die at the origin; every other die is its
				// bounding-box center minus the reference center.
				if (mPackagePath==null && dp == mDiePaths.get(0))
				{
					center = new APoint2D();
				}
				else
				{
					center = bb.center().sub(mRefCenter);
				}
				print("WIDTH="+formatUM(bb.width())+"\n"+
					  "HEIGHT="+formatUM(bb.height())+"\n");
				print("CENTER="+formatUM(center.getX())+" "+formatUM(center.getY())+"\n");
			}
		} catch (IOException ex)
		{
			ALog.logError(ex);
		}
	}
	
	protected void emitPadStackForPackage()
	{
		if (mPackagePath == null)
		{
			return;
		}
		int		numGenerated=0;
		try
		{
			ArrayList<String>	lines = new ArrayList<String>();
			Set<DevicePath>			childPaths = mPackagePath.getDescendants();
			
			for (DevicePath childPath : childPaths)
			{
				Device				p = childPath.getLast();
				// Only descendants that have a substrate and a PACKAGE template contribute
				// padstacks.
				if (p.getSubstrate() == null || p.getTemplate().getType() != DeviceTemplate.Type.PACKAGE)
				{
					continue;
				}
				
				List<PinInstance>	ports = com.velvevik.acl.AUtil.arrayList(p.getPins());
				for (PinInstance port : ports)
				{
					PinTemplate			dtp = port.getPinTemplate();
					if (dtp.getType() != PinTemplate.Type.BALLPAD && 
						dtp.getType() != PinTemplate.Type.BONDFINGERPAD)
					{
						continue;
					}
						

					// Templates already written by the die pass or by earlier pins are skipped
					// through the shared list.
					PadTemplate			pt = port.getPinTemplate().getPadTemplate();
					if (mPadTemplateList.contains(pt))
					{
						continue;
					}

					numGenerated++;
					mPadTemplateList.add(pt);
					
					String pt_name = pt.getName();
					if( dtp.getType() == PinTemplate.Type.BALLPAD )
					{
						// Ball pads are written as circles whose diameter is the width of the
						// pin's world bounds.
						ARect r = port.getWorldBounds( childPath );
						lines.add( pt_name+"=CIRCLE "+formatUM(r.width()) + "\n");
					}
					else
					{
						ARect 	r = null;
						// The loop keeps the bounds of the last layer shape, and that shape alone
						// sizes the oblong; with no shapes the template is still counted but
						// writes no line.
						for (LayerShape ls : pt.getLayerShapes())
						{		
							r = ls.getBounds();
						}		
						if( r != null )
						{
							lines.add( pt_name+"=OBLONG "
              		  		  	+ formatUM(r.width()) + " " + formatUM(r.height()) + "\n");
						}
					}
				}
			}
			
			// Lines are sorted alphabetically so the section order does not depend on set
			// iteration order.
			Collections.sort(lines);
			
			for (String line : lines)
			{
				print(line);
			}
			
			String pWord ;
			if(numGenerated == 1)
				pWord = " padstack";
			else
				pWord = " padstacks";
				
			ALog.logInfo(" "+numGenerated+pWord+" generated for the package");
			if( numGenerated == 0 )
				ALog.logInfo("Perhaps there where no Pads of Type Ball Pad?" );
			
		} catch (IOException ex)
		{
			ALog.logError(ex);
		}
		
	}

    protected void emitPadStackforDie()
    {
    	int	numGenerated = 0;
    	
    	// Emit die
        
    	ArrayList<String> lines = new ArrayList<String>();
    	List<PinInstance> dps;
    	for( DevicePath dp : mDiePaths )
    	{
        	
            Set<DevicePath>		childPaths = dp.getDescendants();
            for (DevicePath childPath : childPaths)
            {
                Device				child = childPath.getLast();
                // Unplaced devices are skipped here and in the netlist, so their pads neither get
                // padstacks nor rows.
                if (!child.getIsPlaced())
                {
                    continue;
                }
                dps = child.getWireBondPins();
                for (PinInstance wbPort : dps)
                {
                	if(wbPort == null)
                		continue;
                	if(emitPadTemplates( dp,  wbPort, lines))
                	{
                		numGenerated++;
                	}
                	
                }
            }
    	}
		try {
			Collections.sort(lines);
			for (String line : lines)
			{
				print(line);
			}
		} catch (IOException ex) {
			ALog.logError(ex);
		}
		// Each new template counts twice, matching its plain entry and its _rot entry.
		numGenerated *=2; // because of two padstacks generated per bond pad
        String pWord ;
        if(numGenerated == 1)
        	pWord = " padstack";
        else
        	pWord = " padstacks";
        	
        ALog.logInfo(" "+numGenerated+pWord+" generated for the die");
        if(numGenerated == 0 )
        	ALog.logInfo("Perhaps there where no Pads of Wire Bond Pad?" );
    }
    
    
	/**
	 * Returns true only when the template is new and registered, which is what emitPadStackforDie
	 * counts.
	 */
	private boolean emitPadTemplates( DevicePath path, PinInstance wbPort, ArrayList<String> lines )	
				
	{
		PinTemplate			dtp = wbPort.getPinTemplate();
		PadTemplate			pt = dtp.getPadTemplate();
		if (pt == null || mPadTemplateList.contains(pt))
		{
			return false;
		}
		mPadTemplateList.add(pt);
		String pt_name = pt.getName();
		// The last shape in sorted order defines the top layer, and only shapes on that layer are
		// written.
		ArrayList<LayerShape> layerShapes = getSortedLayerShapes( pt, mPrefer );
		LayerShape ls2 = layerShapes.get(layerShapes.size()-1);
		Layer topLayer = ls2.getLayer();
		for (LayerShape ls : layerShapes)
		{
			
			Layer layer = ls.getLayer();
			if (layer == topLayer)
			{
				AffineTransform	xform = wbPort.getWorldTransform(path);
				AGeom			s = ls.getGeom().transform(xform);
				if( s == null )
					continue;
				ARect r = s.getBounds();
				// append the shape's index to the padstack name;
				// sequential order implies "top" or main shape should always be first.
				int index = layerShapes.indexOf(ls);
				String idxS = "_"+Integer.toString(index);
				// The name uses the shape's index in the sorted list; for shapes [s0 on L1, s1 on
				// L2, s2 on L2] this writes P_1, P_1_rot, P_2 and P_2_rot.
				String outPtName = (index==0)? pt_name : pt_name + idxS;
				lines.add( outPtName + "=RECT "
							+ formatUM(r.width()) + " " + formatUM(r.height()) + "\n");
				// The _rot entry swaps width and height, so a 60 by 80 pad also gets an 80 by 60
				// variant.
				lines.add( outPtName + rotPadStackSuffix + "=RECT "
							+ formatUM(r.height()) + " " + formatUM(r.width()) + "\n");

			}
		}
		return true;
	}
	
	// A single pin can have multiple bond pads and each specific LayerShape hit by
	// the original Net names should be mapped to X and Y locations
	private void emitNetPorts( 
			DevicePath path, 
			PinInstance wbPort, 
			String netName, int pinNum, 
			long x, long y, float rot,
			Net topNet,
			PinTemplate bf)	
	{
		PinTemplate			dtp = wbPort.getPinTemplate();
		PadTemplate			pt = dtp.getPadTemplate();
		String uP;
		if(pt == null)
		{
			uP = "-";
		}
		else
		{
			uP = pt.getName();
		}
		
		// Uses the same sorting and top-layer choice as emitPadTemplates, so the generated names
		// match the PADS entries.
		ArrayList<LayerShape> layerShapes = getSortedLayerShapes(pt,mPrefer);
		if (layerShapes.size() < 2)
		{
			// With fewer than two shapes the pin gets a single row at its own location under the
			// plain padstack name.
			emitNetPort(netName, Integer.toString(pinNum), uP, x, y, rot);
			
			emitNetBallAndBF(topNet, bf);
			return;
		}

		LayerShape ls2 = layerShapes.get(layerShapes.size()-1);
		Layer topLayer = ls2.getLayer();

		for (LayerShape ls : layerShapes)
		{
			Layer layer = ls.getLayer();
			if (layer == topLayer)
			{
				AffineTransform	xform = wbPort.getWorldTransform(path);
				AGeom			s = ls.getGeom().transform(xform);
				if( s == null )
					continue;
				ARect r = s.getBounds();
				// if loc not in shape then we use the shape's center instead.
				int idx = layerShapes.indexOf(ls);
				
				String idxS = "_"+Integer.toString(idx);
				// The shape that contains the pin location keeps the real pin number and location;
				// other shapes get a suffixed number and their own center, for example pin 7
				// becoming 7_1.
				boolean theOne = r.contains(x,y);
				String thisPinNum = theOne? Integer.toString(pinNum) : Integer.toString(pinNum)+ idxS;
				String thisPtNm = (idx==0)? uP : uP + idxS;
				long xxx  = theOne? x:  r.centerX();
				long yyy = theOne? y : r.centerY();
				
				emitNetPort( netName, thisPinNum, thisPtNm, xxx,  yyy, rot );
					
				// Called once per row, so each extra shape row can consume another matching ball.
				emitNetBallAndBF(topNet, bf);

			}
		}
		
	}
		
	/**
	 * Writes only the die columns with no newline; emitNetBallAndBF finishes the row.
	 */
	private void emitNetPort( String netName,  String outPinNum, String uP,
			long x ,long y, float rot   )
	{
		
		try
		{
			// Rows at 0 or 180 degrees use the plain padstack; any other rotation uses the swapped
			// _rot variant.
			if (rot == 0f || rot == 180f)
			{
				print(netName + "\t" + outPinNum + "\t" + uP + "\t" + formatUM(x) + "\t" + formatUM(y));
			}
			else
			{
				print(netName + "\t" + outPinNum + "\t" + uP+rotPadStackSuffix + "\t" + formatUM(x) + "\t" + formatUM(y));
			}
		} catch (IOException e)
		{
			ALog.logError(e);
		}
				
		
	}
	public static ArrayList<LayerShape> getSortedLayerShapes(PadTemplate pt, boolean prefer)
	{
		ArrayList<LayerShape> layerShapes = new ArrayList<LayerShape>();
		
		boolean preferredOnly=false;
		// When any shape is a preferred attachment, all non-preferred shapes are dropped; with
		// none preferred, or prefer false, every shape is kept.
		if (prefer)
		{
			for (LayerShape lshape : pt.getLayerShapes())
			{
				if (lshape.isPreferredAttachment())
				{
					preferredOnly=true;
					break;
				}
			}
		}
		
		for (LayerShape lshape : pt.getLayerShapes())
		{
			if (preferredOnly && !lshape.isPreferredAttachment())
			{
				continue;
			}
			layerShapes.add(lshape);
		}
		// Sorted by LayerShape's natural order; callers depend on the last element marking the top
		// layer.
		Collections.sort(layerShapes);
		return layerShapes;
		

	}
	
	protected void emitPads()
	{
		try
		{
			print("\n[PADS]\n");
			// Die padstacks go first, so a template reachable from both a die and the package is
			// written in the die's RECT form.
			emitPadStackforDie();
			emitPadStackForPackage();
		} catch (IOException ex)
		{
			ALog.logError(ex);
		}
	}
	
	protected void emitPackage()
	{
		if (mPackagePath == null)
		{
			return;
		}
		
		try
		{
			print("\n[BGA]\n");
			Device aPackage = mPackagePath.getLast();
			print ("NAME="+aPackage.getName()+"\n");
			// WYSIWYG uses the placed local bounds; otherwise the untransformed shape bounds give
			// the unrotated size.
			ARect r = (mIsWYSIWYG) ? aPackage.getLocalBB() : aPackage.getUntransformedShape().getBounds();
			print ("WIDTH="+formatUM(r.width())+"\n"+
				   "HEIGHT="+formatUM(r.height())+"\n");
		} catch (IOException ex)
		{
			ALog.logError(ex);
		}
	}

	class portPathPair implements Comparable<portPathPair>
	{

		PinInstance port;
		DevicePath path;
		portPathPair(PinInstance pPort, DevicePath pPath)
		{
				port =pPort;
				path=pPath;
		}
		public DevicePath getPath()
		{
			return path;
		}
		public PinInstance getPort()
		{
			return port;
		}
		/**
		 * Reverse order, so a port named "B" sorts before one named "A".
		 */
		@Override
		public int compareTo(portPathPair o)
		{
			// reverse order by port name
			return o.getPort().getName().compareTo(this.getPort().getName());
		}
	}
	
	/**
	 * Filled by createBallAndBFList; entries are removed as net rows claim them, and the remainder
	 * is printed by emitUnusedBallsandBFS.
	 */
	ArrayList<HierPin> ballPadsUnused = new ArrayList<HierPin> ();
	ArrayList<HierPin> bondFingersUnused = new ArrayList<HierPin> ();

	protected void emitNetList()
	{
		createBallAndBFList();
		
		boolean	wroteHeader = false;
		// The full header is written only when there are dies; otherwise the package branch at the
		// end writes a shorter one.
		if( mDiePaths.size() > 0 )
		{
			try
			{
	            print("\n[NETLIST]\n");
	            print(";NETNAME \tDIE_PAD# \tDIE_PADSTACK_NAME \tDIE_PAD_X \tDIE_PAD_Y \t" +
	            		"BALL# \tBALL_PADSTACK_NAME \tBALL_X \tBALL_Y \t" +
	            		"FIN# \tTYPE \tFIN_X    \tFIN_Y    \tANGLE\n");
	            wroteHeader = true;
			}
			catch (IOException ex)
			{
				ALog.logError(ex);
			}
		}
	
		ArrayList<HierPin> diePads = new ArrayList<HierPin>();

		for( DevicePath dp : mDiePaths )
		{
			int pinNum=0;
			diePads.clear();
			for (DevicePath childPath : dp.getDescendants())
			{
				Device				child = childPath.getLast();
				if (!child.getIsPlaced())
				{
					continue;
				}
				
				List<PinInstance>	ports = com.velvevik.acl.AUtil.arrayList(child.getPins());
				for (PinInstance port : ports) 
				{
					PinTemplate dtp = port.getPinTemplate();
					// Both wire-bond and bump pads become die rows.
					if (dtp.getType() != PinTemplate.Type.WIREBONDPAD &&
						dtp.getType() != PinTemplate.Type.BUMPPAD)
					{
						continue;
					}
					diePads.add( new HierPin( childPath, port ) );
				}
			}
			if (mSortDiePads == PortShapeOrder.SortType.SORT_SHAPES_CCW)
			{
				boolean multiDie = mDiePaths.size()>1;					
				// Returns pad shapes in counter-clockwise order around the reference center, one
				// entry per shape, so a multi-shape pad can give several rows.
				ArrayList<PortShapeOrder.PortShape> diePadShapes = PortShapeOrder.setCCWOrder(diePads,dp ,mRefCenter,mSortDiePads, mPrefer);
				
				for (PortShapeOrder.PortShape ps : diePadShapes)
				{
					PinInstance wbPort = ps.port;
					DevicePath childPath = ps.path;
					// The pin number is the 1-based position in the CCW order, not the pin's own
					// number.
					pinNum = diePadShapes.indexOf(ps)+1;
					
					// without a package there is no bond finger
					PinTemplate bf=null;
					if (mPackagePath != null)
					{
						// Bond fingers exist only in a package, so die-only exports leave the FIN
						// columns empty.
						bf = BondFingerUtil.getConnectedBF(mPackagePath.getDeviceTemplate(), wbPort);
					}

					Net net = wbPort.getNet();
					Net topNet = NetMap.getTopmostNet(net,childPath);

					// Pins on unused nets are labelled "NetUnused" instead of their top net name.
					String netName = (wbPort.isOnUsedNet()) ? topNet.getName() : "NetUnused";
					APoint2D wloc=ps.shape.center();
					if (ps.layerShape != null)
					{
						// The shape center is shifted to the reference center only when the entry
						// has a layer shape.
						wloc = exportXForm(wloc);
					}
					long x = wloc.getX();
					long y = wloc.getY();
					float rot = Device.getRotRelativeToSubstrate(childPath);
					// For MCM exports the number is prefixed with the lowest die name, for example
					// "U1.5".
					String pinName = (multiDie)? childPath.pathToLowestDie().getLast().getName()+"." : "";
					pinName += Integer.toString(pinNum);
					emitNetPort( netName, pinName, ps.ptName, x, y, rot );
					emitNetBallAndBF(topNet, bf);
				}
			}
			else
			{
				if (mSortDiePads != PortShapeOrder.SortType.NO_SORT)
				{
					// SORT_PORTS reorders the pins counter-clockwise but keeps their own pin
					// numbers.
					PortOrder.setCCWOrder(diePads,dp );
				}
				for( HierPin dpp : diePads )
				{
					PinInstance wbPort = dpp.getPin();
					DevicePath childPath = dpp.getPath();
					pinNum = wbPort.getPinNum();
					PinTemplate bf = null;
					if (mPackagePath != null)
					{
						bf = BondFingerUtil.getConnectedBF(mPackagePath.getDeviceTemplate(),wbPort);
					}
	
					Net net = wbPort.getNet();
					Net topNet = NetMap.getTopmostNet(net,childPath);
	
					String netName = (wbPort.isOnUsedNet()) ? topNet.getName() : "NetUnused";
					APoint2D wloc=wbPort.getWorldLoc(childPath);
					wloc = exportXForm(wloc);
					long x = wloc.getX();
					long y = wloc.getY();
					
					float rot = Device.getRotRelativeToSubstrate(childPath);
					emitNetPorts( childPath,  wbPort, netName, pinNum, x, y, rot, topNet, bf   );
				}
			}
		}
	
		try
		{
			if( mPackagePath != null )
			{
				if( ! wroteHeader )
				{
					print("\n[NETLIST]\n");
					print(";NETNAME \tDIE_PAD# \tDIE_PADSTACK_NAME \tDIE_PAD_X \tDIE_PAD_Y \t" +
							"BALL# \tBALL_PADSTACK_NAME \tBALL_X \tBALL_Y\n");
				}
				// Balls and bond fingers that no die pin claimed are listed after all die rows.
				emitUnusedBallsandBFS(mPackagePath);
			}
		}
		catch (IOException ex)
		{
			ALog.logError(ex);
		}
	}
	protected void emitNetBallAndBF(Net topNet, PinTemplate bf)
	{
		try
		{
			PinInstance ball = null;
			HierPin p = null;
			// Takes the first unused ball whose topmost net is the same object as the die pin's
			// topmost net.
			for (HierPin ballPath : ballPadsUnused)
			{
				PinInstance candidate = ballPath.getPin();
				Net ballNet = candidate.getNet();
				Net ballTopNet = NetMap.getTopmostNet(ballNet,ballPath.getPath());
				
				if (ballTopNet == topNet)
				{
					ball = candidate;
					p = ballPath;
					break;
				}
			}
			if( ball != null )
			{
				PinInstance ballPort = p.getPin();
				String uP = ballPort.getPinTemplate().getName();
				PadTemplate pt = ballPort.getPinTemplate().getPadTemplate();
				String pSName;
				if(pt == null)
				{
					pSName = "-";
				}
				else
				{
					pSName = pt.getName();
				}
				APoint2D wloc=ballPort.getWorldLoc(p.getPath());
				wloc = exportXForm(wloc);
				long x = wloc.getX();
				long y = wloc.getY();
				print( "\t"+uP+"\t" + pSName + "\t" + formatUM( x ) + "\t" + formatUM( y) );
				// Removing the ball means it is paired with only one die row and does not reappear
				// among the unused rows.
				ballPadsUnused.remove(p);
			}
			else
			{
				// Four dashes fill the ball number, padstack and location columns when no ball
				// matches.
				print("\t- \t- \t - \t - ");
			}
	
			if( bf != null )
			{
				String nm = bf.getName();
				PadTemplate pt = bf.getPadTemplate();
				String pSN;
				if(pt == null)
				{
					pSN = "-";
				}
				else
				{
					pSN = pt.getName();
				}
				// Get loc and rot for BF, the way they are  stored in design
				APoint2D wloc = bf.getLoc();
				
				wloc = exportXForm(wloc);
				long x = wloc.getX();
				long y = wloc.getY();
				// The angle undoes the port template rotation; a rotate of 90 prints normRot(270).
				float r = ATransformUtil.normRot(360f-bf.getFirstPortTemplate().getRotate());
				print( "\t"+nm+"\t" + pSN + "\t" + formatUM( x ) + "\t" + formatUM( y ) + "\t"+ r+"\n");
				p = null;
				// drop the last bond finger in the list
				for (HierPin bfPath : bondFingersUnused)
				{
					p=bfPath;
				}
				bondFingersUnused.remove(p);
			}
			else
			{
				// Without a bond finger the row ends after the ball columns.
				print("\n");
			}
		}
		catch (IOException ex)
		{
			ALog.logError(ex);
		}
	}
	protected void createBallAndBFList()
	{
		// Die-only exports have no balls or bond fingers, so both lists stay empty.
		if (mPackagePath==null)
		{
			return;
		}
		Set<DevicePath> descendants = mPackagePath.getDescendants();
		for (DevicePath childPath : descendants)
		{
			Device aPackage=childPath.getLast();
			List<PinInstance> ports = com.velvevik.acl.AUtil.arrayList(aPackage.getPins());
			for( PinInstance port : ports ) 
			{				
				PinTemplate dtp = port.getPinTemplate();
				if (dtp.getType() == PinTemplate.Type.BALLPAD)
				{
					ballPadsUnused.add(new HierPin(childPath, port));
				}
				if (dtp.getType() == PinTemplate.Type.BONDFINGERPAD)
				{
					bondFingersUnused.add(new HierPin(childPath, port));
					// The first wire found on a bond finger under a BONDFINGER device sets the
					// diameter; the -1 check ignores later ones.
					if (mWireDiameter == -1 && aPackage.getTemplate().getType()== DeviceTemplate.Type.BONDFINGER)
					{
						// Get wirebond related to BF, and its width
						Wire wire = BondFingerUtil.getWireBond(port.getPinTemplate());
						if (wire!=null)
						{
							mWireDiameter = wire.getWidth();
						}
					}
				}
			}
		}
		// Sorting fixes both the order in which balls are matched and the order of the leftover
		// rows.
		Collections.sort(ballPadsUnused);
		Collections.sort(bondFingersUnused);
	}
	protected void emitUnusedBallsandBFS(DevicePath path)
	{
		try
		{
		for (HierPin ppp : ballPadsUnused)
		{
			PinInstance p = ppp.getPin();
			DevicePath childPath = ppp.getPath();
			
			Net net = p.getNet();
			Net topNet = NetMap.getTopmostNet(net,childPath);
			
			String uP = p.getPinTemplate().getName();
    		PadTemplate pt = p.getPinTemplate().getPadTemplate();
    		String pSName;
			if(pt == null)
			{
				pSName = "-";
			}
			else
			{
				pSName = pt.getName();
			}
    		
			APoint2D wloc=p.getWorldLoc(childPath);
			wloc = exportXForm(wloc);
			long x = wloc.getX();
			long y = wloc.getY();
            String thisNetName = (p.isOnUsedNet()) ? topNet.getName() : "NetUnused";

			// Ball rows fill the four die columns with dashes before the ball fields.
			print(thisNetName+"\t-\t-\t-\t-\t" +
					uP + "\t" + pSName + "\t" + formatUM( x ) + "\t" + formatUM( y ) + "\n" ); 
		}
		for (HierPin bf : bondFingersUnused)
		{
			PinInstance p = bf.getPin();
			DevicePath childPath = bf.getPath();
		
			Net net = p.getNet();
			Net topNet = NetMap.getTopmostNet(net,childPath);
			String nameB = childPath.getLast().getName();		
		
			PadTemplate pt = p.getPinTemplate().getPadTemplate();
			String pSN;
			if(pt == null)
			{
				pSN = "-";
			}
			else
			{
				pSN = pt.getName();
			} 
			
			APoint2D wloc=p.getWorldLoc(childPath);
			wloc = exportXForm(wloc);
			long x = wloc.getX();
			long y = wloc.getY();
			float r = ATransformUtil.normRot((360f-childPath.getRot()) );
			
			String thisNetName = (p.isOnUsedNet()) ? topNet.getName() : "NetUnused";

			// Bond finger rows dash the die and ball columns and print the device name rather than
			// the pin template name, with an angle from the path rotation.
			print(thisNetName+"\t-\t-\t-\t-\t-\t-\t-\t-\t" +
			nameB + "\t" + pSN + "\t" + formatUM( x ) + "\t" + formatUM( y ) + "\t"+ r+"\n");
		}
		} catch (IOException ex)
		{
			ALog.logError(ex);
		}
	}
	protected String formatUM(long d)
	{
		// Converts database units with the design's user-unit conversion and prints the double in
		// Java's default format.
		String ret = Double.toString(mDesign.getUser(d));
		return ret;
	}

	/**
	 * Write errors are logged and reported as false rather than thrown, so the remaining sections
	 * are still attempted.
	 */
	protected boolean print(String pMesg) throws IOException
	{
		try
		{
			mFileWriter.write(pMesg);
			return true;
		} catch (IOException ex)
		{
			ALog.logError(ex, "Problems writing");
			return false;
		}
	}
	
	/**
	 * Makes a world location relative to the reference center; (1500, 200) with center (1000, 0)
	 * becomes (500, 200).
	 */
	private APoint2D exportXForm(APoint2D loc)
	{
		return loc.sub(mRefCenter);
	}
}
