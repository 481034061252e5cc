/*
 * Stores the text of a PTiles XML file on a Substrate as a CDATA soft field, and stores the file
 * path in a second field so that the file can be read again later. reImportPTilesXML uses the
 * stored path and calls replacePTilesXML, and both soft fields are created on the Substrate class
 * when first needed.
 */
package com.velvevik.orbit.iov;

import com.velvevik.acl.ALog;
import com.velvevik.acl.db.DbClass;
import com.velvevik.acl.db.DbFieldDef;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.orbit.OrbitIO;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class PtilesMgmt {
	
	
	/**
	 * Reads the file line by line and joins the lines with newline characters, then drops
	 * everything before the first '<' before storing it. A missing substrate or a read error is
	 * logged, and nothing is stored.
	 */
	public static void replacePTilesXML(String filePath, String substrateName) {
		String fileString = "";
		Substrate s = Substrate.getSubstrate(OrbitIO.getCurDb(), substrateName);
		if(s == null) {
			ALog.logError("Substrate " + substrateName + " not found" );
			return;
		}
		try(BufferedReader in = new BufferedReader(new FileReader(filePath))) {
			String str = in.readLine();
			while(str != null) {
			  fileString = fileString + str + "\n";
			  str = in.readLine();
			}
			
		} catch(IOException e) {
			ALog.logError("Can not read " + filePath);
			return;
		}
		DbClass clazz = OrbitIO.getCurDb().getDbClass("Substrate");
		DbFieldDef c = clazz.getField("IOView.PTilesXML");
		if(c == null)
				c = clazz.addSoftField("IOView.PTilesXML", String.class);
		c.setCData(true);
		int carrotPos = fileString.indexOf('<');
		fileString = fileString.substring(carrotPos);
				
		s.setValue("IOView.PTilesXML", fileString);
		c = clazz.getField("IOView.PTilesFileName");
		if(c == null)
			c = clazz.addSoftField("IOView.PTilesFileName", String.class);
	    // The file path is stored as ordinary text, not CDATA.
	    c.setCData(false);	
		s.setValue("IOView.PTilesFileName", filePath);			
	}
	
	/**
	 * If no file name field exists yet, nothing was ever imported, so it only warns. Otherwise it
	 * reads the stored path again through replacePTilesXML, which overwrites both fields.
	 */
	public static void reImportPTilesXML(String substrateName) {
		Substrate s = Substrate.getSubstrate(OrbitIO.getCurDb(), substrateName);
		if(s == null) {
			ALog.logError("Substrate " + substrateName + " not found" );
			return;
		}
		DbClass clazz = OrbitIO.getCurDb().getDbClass("Substrate");
		DbFieldDef c = clazz.getField("IOView.PTilesFileName");
		if(c == null) {
			ALog.logWarn("No Ptiles file imported");
			return;
		}
		String filePath = getPTilesFileName(substrateName);
		if(filePath != null) {
			ALog.logInfo("Re Reading " + filePath);
			replacePTilesXML(filePath, substrateName);		
		}
				
	}
	
	/**
	 * Returns null when the substrate is unknown (which also logs an error) or when the file name
	 * field has never been defined.
	 */
	public static String getPTilesFileName(String substrateName) {
		Substrate s = Substrate.getSubstrate(OrbitIO.getCurDb(), substrateName);
		if(s == null) {
			ALog.logError("Substrate " + substrateName + " not found");
		} else {			 		
			DbClass clazz = OrbitIO.getCurDb().getDbClass(Substrate.class);
			DbFieldDef c = clazz.getField("IOView.PTilesFileName");
			if(c == null) {
				return null;
			}
			else return (String)s.getValue("IOView.PTilesFileName");
		}
		return null;
	}
	
    public static String getPTilesXML(String substrateName) {
        return null;
    }
}
