package com.velvevik.orbit;

/**
 * This class is mostly empty.
 */
public class PieImportExport
{
   
    /**
     * Accepts the next import/export filename; does nothing.
     */
    protected void setFileName(String fileName)
    {
    }

}
