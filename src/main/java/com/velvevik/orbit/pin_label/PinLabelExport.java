/*
 * Writes a CSV of pin labels for one device template. The file opens with "#." comment lines that
 * describe the application, build, user, time, source design, substrate and template. A header
 * from PinLabelCsv follows, then one row per stored pin label. When the template has no stored
 * labels, it instead writes one row per non-via pin, holding only the pin path and pin name.
 * writeHeader must run before any rows are written, because it fills mCsvHeader, which
 * writePinLabel iterates.
 */
package com.velvevik.orbit.pin_label;

import com.velvevik.acl.ACsvWriter;
import com.velvevik.acl.ALog;
import com.velvevik.acl.IterableIterator;
import com.velvevik.acl.app.ABuildInfo;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.PinLabel;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.StoredPath;
import com.velvevik.acl.db.std.Term;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.OrbitIO;

import java.util.Date;

public class PinLabelExport
{
	private Db mDb;
	private DeviceTemplate mDevT;
	private PinLabelCsv mPinLabelCsv;
	private String[] mCsvHeader;

	public PinLabelExport( DeviceTemplate devT )
	{
		mDb = devT.getDb();
		mDevT = devT;
		mPinLabelCsv = new PinLabelCsv( mDb );
	}

	public void exportCsv( String filePath )
	{
		assert mDb != null && mDevT != null;

		// The writer is closed even when an exception occurs; the completion message is logged
		// only if every write finished, and any failure is logged rather than thrown.
		try ( ACsvWriter out = ACsvWriter.open( filePath ) )
		{
			writeTermMapCsv( out );
			ALog.logInfo( "Export pinLabel to %s complete.", filePath );
		}
		catch ( Exception excep )
		{
			ALog.logError( excep, "There was an unexpected exception while writing file." );
		}
	}

	private void writeTermMapCsv( ACsvWriter csvWriter )
	{
		writeDesignInfo( csvWriter );
		writeDevTInfo( csvWriter );
		// The header must come before the rows: it sets mCsvHeader and builds PinLabelCsv's
		// column-to-field map.
		writeHeader( csvWriter );
		writePinlabels( csvWriter );
	}

	protected void writeDesignInfo( ACsvWriter csvWriter )
	{
		assert mDb != null && csvWriter != null;

		csvWriter.row( String.format( "#. %s version %s",
				OrbitIO.getApp().getName( true ),
				OrbitIO.getApp().getVersion() ) );
		csvWriter.row( String.format( "#. Build: %s (%s)",
				ABuildInfo.getVersion(),
				ABuildInfo.getTimestamp() ) );
		csvWriter.row( String.format( "#. User: %s", System.getProperty( "user.name" ) ) );
		csvWriter.row( String.format( "#. Time: %s", new Date() ) );
		String file = mDb.getCanonicalPath();
		// A design that has never been saved has no canonical path, so a placeholder text is
		// written instead.
		csvWriter.row( String.format( "#. Source design: %s", ( file != null ) ? file : "<Unsaved Design>" ) );
		csvWriter.row( "#." );
	}

	private void writeDevTInfo( ACsvWriter csvWriter )
	{
		csvWriter.row( String.format( "#. Substrate: %s", mDevT.getSubstrate().getName() ) );
		csvWriter.row( String.format( "#. Device template: %s", mDevT.getName() ) );
	}

	private void writeHeader( ACsvWriter csvWriter )
	{
		mCsvHeader = mPinLabelCsv.getHeader();
		csvWriter.header( mCsvHeader );
	}

	private void writePinlabels( ACsvWriter csvWriter )
	{
		IterableIterator<PinLabel> pinLabelItr = PinLabel.get( mDevT );
		// Peeking with hasNext chooses the branch, and the same iterator is then handed on to be
		// read in full.
		if ( pinLabelItr.hasNext() )
		{
			writeDbPinLabels( csvWriter, pinLabelItr );
		}
		else
		{
			writeDefaultPinLabels( csvWriter );
		}
	}

	private void writeDbPinLabels( ACsvWriter csvWriter, IterableIterator<PinLabel> pinLabelItr )
	{
		for ( PinLabel pinLabel : pinLabelItr )
		{
			writePinLabel( csvWriter, pinLabel );
		}
	}

	private void writePinLabel( ACsvWriter csvWriter, PinLabel pinLabel )
	{
		// Writes one cell per header column, in header order; getFieldName maps each column's user
		// name back to the pin label field name.
		for ( String attribute : mCsvHeader )
		{
			String fieldName = mPinLabelCsv.getFieldName( attribute );
			Object value = pinLabel.getValue( fieldName );
			String valueStr = "";

			// Database references are written by name (a pin template or term becomes its name, a
			// stored path its device path text); null becomes an empty cell.
			if ( value instanceof PinTemplate )
			{
				valueStr = ( ( PinTemplate ) value ).getName();
			}
			else if ( value instanceof Term )
			{
				valueStr = ( ( Term ) value ).getName();
			}
			else if ( value instanceof StoredPath )
			{
				valueStr = ( ( StoredPath ) value ).getDevicePath().toString();
			}
			else if ( value != null )
			{
				valueStr = value.toString();
			}

			csvWriter.colData( valueStr );
		}
		csvWriter.endRow();
	}

	private void writeDefaultPinLabels( ACsvWriter csvWriter )
	{
		// Default rows fill only the first two columns, matching the Pin Path and Pin keys that
		// the importer requires.
		mDevT.getPinsAndDescendants( true ).forEach( hierPin -> {

			PinTemplate pinT = ( PinTemplate ) hierPin.getDbObject();

			// vias are not written
			if ( pinT.isVia() )
			{
				return;
			}

			DevicePath pinPath = hierPin.getPath();

			csvWriter.colData( pinPath.toString() );
			csvWriter.colData( pinT.getName() );
			csvWriter.endRow();
		} );
	}
}
