package com.velvevik.orbit.pin_label;

import com.velvevik.acl.AUtil;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbClass;
import com.velvevik.acl.db.DbFieldDef;
import com.velvevik.acl.db.std.PinLabel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PinLabelCsv
{
	public enum KeyHeader
	{
		PIN_PATH( "Pin Path" ),
		PIN( "Pin" );

		private String name;

		private KeyHeader( String name )
		{
			this.name = name;
		}

		public String getName()
		{
			return name;
		}
	}

	private Db mDb;
	private Map<String, String> mAttribute2FieldName;

	public PinLabelCsv( Db db )
	{
		mDb = db;
	}

	/**
	 * Builds the CSV column names from the user names of the pin label fields and remembers
	 * which field name belongs to each column.
	 * 
	 * @return column names for the CSV header
	 */
	public String[] getHeader()
	{
		DbClass pinLabelDbClass = mDb.getDbClass( PinLabel.class );
		if ( pinLabelDbClass == null )
		{
			return new String[ 0 ];
		}

		List<DbFieldDef> fields = AUtil.arrayList( pinLabelDbClass.getFields() );
		String[] fieldArray = new String[ fields.size() ];
		mAttribute2FieldName = new HashMap<>();
		int i = 0;
		for ( DbFieldDef fDef : fields )
		{
			String userName = fDef.getUserName();
			fieldArray[ i++ ] = userName;
			mAttribute2FieldName.put( userName, fDef.getName() );
		}

		return fieldArray;
	}

	/**
	 * Columns with no matching field fall back to their name without spaces, so "Pin Path" becomes
	 * "PinPath". The fallback is cached in the map.
	 */
	public String getFieldName( String attribute )
	{
		if ( mAttribute2FieldName == null )
		{
			getHeader();
		}

		return mAttribute2FieldName.computeIfAbsent( attribute, x -> attribute.replace( " ", "" ) );
	}
}
