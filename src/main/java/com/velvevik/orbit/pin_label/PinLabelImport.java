/*
 * Reads a pin label CSV back into the database for one device template. importCsv skips to the
 * header and checks that its first two columns are "Pin Path" and "Pin". It then applies each
 * non-comment row: it resolves the pin path and the pin, fetches their PinLabel, and sets each
 * later column's field by the header's column name. A failed lookup is logged, and the row or cell
 * is skipped.
 */
package com.velvevik.orbit.pin_label;

import com.velvevik.acl.ACsvReader;
import com.velvevik.acl.ALog;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.PinLabel;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.Term;
import com.velvevik.orbit.DevicePath;

public class PinLabelImport
{
	private Db mDb;
	private DeviceTemplate mDevT;
	private PinLabelCsv mPinLabelCsv;
	private String[] mHeader;

	public PinLabelImport( DeviceTemplate devT )
	{
		mDb = devT.getDb();
		mDevT = devT;
		mPinLabelCsv = new PinLabelCsv( mDb );
	}

	public void importCsv( String filePath )
	{
		try( ACsvReader csvReader = ACsvReader.open( filePath ) )
		{
			csvReader.setSkipToHeader( true );
			if ( !validateHeader( csvReader ) )
			{
				ALog.logError( "Header should begin with 'Pin Path' and 'Pin'." );
				ALog.logError( "Unexpected header in input file %s.", filePath );
				return;
			}
			importPinLabels( csvReader );
		}
	}

	private boolean validateHeader( ACsvReader csvReader )
	{
		// Skips empty rows, comment rows and rows whose first cell is empty. The accepted row is
		// kept in mHeader so importPinLabel can name each column by index.
		mHeader = csvReader.nextRow();
		while ( mHeader.length == 0 || isComment( mHeader ) || mHeader[ 0 ].isEmpty() )
		{
			mHeader = csvReader.nextRow();
		}
		// The header needs at least two columns for this check.
		return mHeader[ 0 ].equals( PinLabelCsv.KeyHeader.PIN_PATH.getName() )
				&& mHeader[ 1 ].equals( PinLabelCsv.KeyHeader.PIN.getName() );
	}

	private void importPinLabels( ACsvReader csvReader )
	{
		for ( String[] row : csvReader.getRows() )
		{
			if ( isComment( row ) )
				continue;

			importPinLabel( row );
		}
	}

	private boolean isComment( String[] row )
	{
		// Lines starting with "#", such as the "#. Time: ..." lines the exporter writes, count as
		// comments.
		return row[ 0 ].startsWith( "#" );// if first column is start with #, skip this line
	}

	private void importPinLabel( String[] row )
	{
		String pinPathStr = row[ 0 ];
		DevicePath pinPath = DevicePath.fromString( mDb, pinPathStr, mDevT );
		if ( pinPath == null )
		{
			ALog.flogError( "Pin path '%s' not exist", pinPathStr );
			return;
		}

		String pinName = row[ 1 ];
		PinTemplate pin = pinPath.getDeviceTemplate().getPinByName( pinName );
		if ( pin == null )
		{
			ALog.flogError( "Pin '%s' not exist on '%s'", pinName, pinPathStr );
			return;
		}

		PinLabel pinLabel = PinLabel.get( pinPath, pin );

		// start when Pin Path, Pin attributes finished
		for ( int i = 2; i != row.length; i++ )
		{
			String attributeValue = row[ i ];
			String attributeName = mHeader[ i ];
			String fieldName = mPinLabelCsv.getFieldName( attributeName );

			if ( attributeValue == null || attributeValue.isEmpty() )
			{
				pinLabel.setValue( fieldName, null );
				continue;
			}

			// The cell names a term on the template. It is set only when that term connects to
			// this pin; otherwise an error is logged and the field keeps its old value.
			if ( fieldName.equals( "term" ) )
			{
				Term term = mDevT.getTerm( attributeValue );
				if ( term == null )
				{
					ALog.flogError( "Term '%s' is not exist.", attributeValue );
				}
				else if ( term.isConnect( pinPath, pin ) )
				{
					pinLabel.setTerm( term );
				}
				else
				{
					ALog.flogError( "Invalid term '%s' for pin '%s/%s'. Term must be connected to the pin in the netlist.",
							attributeValue, pinPath, pin.getName() );
				}
			}
			else
			{
				// All other fields are stored as the raw cell text.
				pinLabel.setValue( fieldName, attributeValue );
			}
		}
	}
}
