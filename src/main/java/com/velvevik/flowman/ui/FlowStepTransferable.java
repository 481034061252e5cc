package com.velvevik.flowman.ui;

import com.velvevik.acl.ALog;
import com.velvevik.flowman.FlowStep;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

public class FlowStepTransferable
	implements
		Transferable
{

	/** Transferable flavor type descriptor string. */
	public static final String MimeType = String.format( "%s;class=%s", DataFlavor.javaJVMLocalObjectMimeType, FlowStep.class.getName() );
	/** Transferable flavor. */
	public static final DataFlavor FLAVOR;

	/** Supported flavors. */
	protected static final DataFlavor[] FLAVORS;

	/**
	 * If the flavor cannot be built, the error is logged and FLAVOR stays null; it is assigned
	 * after the try so the final field is set exactly once.
	 */
	static
	{
		DataFlavor flavor = null;
		try
		{
			flavor = new DataFlavor( MimeType );
		}
		catch( ClassNotFoundException cnfe )
		{
			assert false;
			ALog.logError( cnfe, "Error initializing FlowStepTransferable class." );
		}
		
		FLAVOR = flavor;
		FLAVORS = new DataFlavor[] {
			FLAVOR,
			DataFlavor.stringFlavor
		};
	}

	/** Transferred source object.
	 */
	protected FlowStep mFlowStep;

	/** Constructor.
	 * 
	 * @param	step	Instance to transfer.
	 */
	public FlowStepTransferable( FlowStep step )
	{
		// Held by reference; the FLAVOR transfer returns this same instance.
		mFlowStep = step;
	}

	/**
	 *  Returns the Transferable's data in the requested DataFlavor if possible.
	 * @param flavor the requested flavor for the data
	 * @return the data in the requested flavor
	 * 	@throws UnsupportedFlavorException if the requested flavor is not supported
	 */
	public Object getTransferData(
		DataFlavor flavor
	)
		throws
			UnsupportedFlavorException
	,	IOException
	{
		// Return java FlowStep object
		if( flavor == FLAVOR )
			return mFlowStep;

		// In case of drop to something that only understands strings
		if( flavor == DataFlavor.stringFlavor )
			return mFlowStep.toString();

		// Unsupported flavor
		assert false;
		// Reached only with assertions disabled; with them enabled the assert above throws
		// AssertionError first.
		throw new UnsupportedFlavorException( flavor );
	}

	/**
	 * Returns an array of flavors in which this Transferable can provide the data.
	 * @return an array of supported flavors
	 */
	public DataFlavor[] getTransferDataFlavors() {
		return FLAVORS;
	}

	/**
	 * Returns whether the requested flavor is supported by this Transferable.
	 * 
	 * @param flavor the requested flavor for the data
	 * @return	True if the flavor is supported.
	 */
	public boolean isDataFlavorSupported(
		DataFlavor flavor
	)
	{
		// Identity comparison: a DataFlavor equal to FLAVOR but a different instance is not
		// accepted.
		return ( flavor == FLAVOR )
			|| ( flavor == DataFlavor.stringFlavor );
	}
}
