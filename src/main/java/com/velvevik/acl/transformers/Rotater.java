/*
 * Picks the quarter-turn rotation of a device that gives the fewest crossings among its closest
 * connections. getBestRotateAngle sets 0, 90, 180 and 270 degrees in turn through orient90 and
 * counts crossings at each with determineConnectionCrossings(Device). It then puts the starting
 * rotation back, and bestRotate applies the winning angle. Crossings are counted over every
 * unordered pair of connection lines.
 */
package com.velvevik.acl.transformers;

import com.velvevik.acl.db.std.Connection;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.geom.ALine;
import com.velvevik.eda.NetCutManager;
import com.velvevik.orbit.DevicePath;

import java.util.ArrayList;

public class Rotater 
{
  
  // -------------------------- BEST 90 DEGREE ROTATION ----------------------------
  
  
  
  /**
   * Indicates the Closest Rotation used to minimize connection-line crossings.
   * either zero, 90, 180, or 270 degres.
   *
   */
  public static int getBestRotateAngle ( Device d )
  {
    int bestCrosses = 0;
    int bestRot = 0;

    float oldRot = d.getRotate ( );

    for ( int i = 0; i < 4; i++ ) 
    {
      orient90 ( d, i * 90 );
      int crosses = determineConnectionCrossings ( d );
        
      // Index 0 seeds the best, and the strict comparison keeps the earlier angle on ties, so
      // counts of 3, 1, 1, 4 give index 1 and a result of 90.
      if ( (i == 0) || (crosses < bestCrosses) ) 
      {
	bestRot = i;
	bestCrosses = crosses;
      }
    }
    
    // Restores the starting rotation so that asking for the angle leaves the device unchanged.
    d.setRotate ( oldRot );

    return ( bestRot * 90 );
    
  }
  
  /**
   * Rotates the device to the best rotation.
   */
  public static void bestRotate ( Device d )
  {
    
    int bestRot = getBestRotateAngle ( d );
    orient90 ( d, bestRot );
  }

  public static void orient90 ( Device d, int r ) 
  {
    d.setRotate ( r );
  }


  // ---------------------------- NOT ROTATION RELATED ----------------------------
  
  public static int determineConnectionCrossings ( ArrayList<Connection> cList ) 
  {

    int size = cList.size();
    int crosses = 0;
    // Each pair is tested once, with j above i; fewer than two connections give zero.
    for( int i=0; i<size-1; i++ ) 
    {
      ALine aL = cList.get(i).getLine();
      for( int j=i+1; j<size; j++ ) 
      {
        ALine bL = cList.get(j).getLine();
	if ( bL.intersects ( aL ) ) 
	{
	  crosses ++;
	}
      }
    }
    return crosses;
  }
  

  /**
   * determine the crossings AT THE CURRENT ORIENTATION.
   *
   */
  public static int determineConnectionCrossings ( Device d ) 
  {
		
    DevicePath surrogate = d.getADevicePath ( );
    
    ArrayList<Connection> cList = NetCutManager.deriveClosestConnectionsSet ( surrogate );
		
    int size = cList.size();
    int crosses = 0;
    for( int i=0; i<size-1; i++ ) 
    {
      ALine aL = cList.get(i).getLine();
      for( int j=i+1; j<size; j++ ) 
      {
        ALine bL = cList.get(j).getLine();
	if ( bL.intersects ( aL ) ) 
	{
	  crosses ++;
	}
      }
    }
    return crosses;
  }
  
  
  
}
