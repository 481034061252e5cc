package com.velvevik.orbit;

import com.velvevik.acl.AArrays;
import com.velvevik.acl.ALog;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbCompare;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.xml.AXDomUtil;
import com.velvevik.orbit.test.ViewColorizerDiff;
import com.velvevik.orbit.ui.ImportDbUI;
import com.velvevik.orbit.ui.core.DesignView2D;
import com.velvevik.orbit.ui.core.OrbitGuiWS;
import com.velvevik.orbit.ui.core.ViewColorizer;

import java.io.File;
import java.io.IOException;

import org.w3c.dom.Element;

/**
 * Common functions for running tests.
 */
public class OrbitTest
{
    /**
     * Null means assertSame leaves the DbCompare diff limit alone. setMaxDiff is static, so a
     * limit set through it stays in DbCompare after resetMaxDiffs; clearing only stops later calls
     * from setting it again.
     */
    static private Long sMaxDiffs;
    static private boolean sStrictComparison = false;
    
    static public void setMaxDiffs(final long n)
    {
        sMaxDiffs = n;
    }
    
    static public void resetMaxDiffs()
    {
        sMaxDiffs = null;
    }
    
    
    /**
     * In strict mode, a comparison between two ViewColorizers will return <code>true</code>
     * only if all Device and Net color and visibility settings match.
     * In the (default) non-strict mode, comparisons return <code>true</code> if all
     * Device and Net visibility settings match.
     */
    static public void setStrict (final boolean enable)
    {
        sStrictComparison = enable;
    }
    
    /**
     * Set global variable test to this test properly class and execute the specified script.
     * 
     * @param testScript
     * @return
     */
    static public Object run(final String testScript)
    {
        return run(testScript, Cp.getCp());
    }
    
    /**
     * Set global variable test to this test properly class and execute the specified script.
     * 
     * @param testScript
     * @return
     */
    static public Object run(final String testScript, final Cp cp)
    {
        // Clearing the count first keeps exceptions logged before this script from failing it. It
        // is cleared again afterwards so the next caller starts at zero.
        ALog.resetLogExceptionCount();
        DbCompare.setCheckInvalidObject(true);
        
        final OrbitTest test = new OrbitTest(new File(testScript));
        // Scripts reach this instance as the interpreter variable "test", which gives them its
        // rootDir, outDir and refDir.
        cp.setInterpreterValue("test", test);
        
        // Setting Cp into the Interpreter allows running test scripts from inside
        // scripts by using the syntax "Cp.source".
        Cp.getCp().setInterpreterValue("Cp", cp);
        
        Object result = Cp.exec("Cp.source(\"%s\", false)", testScript);
        // Only a Boolean true counts as a pass. Null or any other object is logged as an error,
        // but it is still returned as it is.
        if (result instanceof Boolean && (Boolean)result == true)
        {
            ALog.logInfo("Test returned: " + result);
        }
        else
        {
            ALog.logError("Test returned: " + result);
        }

        // Any exception logged while the script ran turns the result into false, even when the
        // script itself returned true.
        if (ALog.getLogExceptionCount() > 0)
        {
            ALog.logError(ALog.getLogLastException(), "Exist %d exceptions, change result to false", ALog.getLogExceptionCount());
            result = false;
        }

        DbCompare.setCheckInvalidObject(false);
        ALog.resetLogExceptionCount();
        
        // The cast assumes the GUI workspace, when there is one, is an OrbitGuiWS. Headless runs
        // get null and skip clearing the messages.
        OrbitGuiWS ws = (OrbitGuiWS)OrbitIO.getGuiWorkspace();
        if (ws != null)
            ws.getMessagePanel().clearMessages();
        
        return result;
    }
    
    public final File testScript;
    public final String rootDir;
    public final String outDir;
    public final String refDir;
    
    protected OrbitTest(final File testScript)
    {
        this.testScript = testScript;
        
        // Get configuration information
        String[] config = getConfig();
        // Without a configuration, the directories are relative to the process working directory.
        if (config == null)
        {
            rootDir = ".";
            outDir = "./out";
            refDir = "./ref";
        }
        else
        {
            rootDir = config[0];
            outDir = config[1];
            refDir = config[2];
        }
        
        // Create output directory
        final File out = new File(outDir);
        // mkdir creates only the last directory level. If its parent is missing, the directory
        // stays absent and only a warning is logged.
        if (!out.isDirectory() && !out.mkdir())
        {
            ALog.logWarn("Unable to create output directory '%s'.", out.getAbsolutePath());
        }
    }
    
    /**
     * Finds the ATestRunner directory configuration file and returns its
     * configuration information, or <code>null</code> on any error.
     * If the return value is not <code>null</code>, it is an array of length
     * 3 with the root, out, and ref directory paths, as absolute paths.
     * @return 
     */
    public String[] getConfig()
    {
        // Check default ATestRunner configurations
        if (testScript != null && testScript.isFile())
        {
            // Find the configuration file.
            final File sourceFile = testScript.getAbsoluteFile();
            final File testFileDir = sourceFile.getParentFile();
            final File cfgFile = getConfigFile(testFileDir);

            if (cfgFile == null)
            {
                ALog.logError("Unable to find ATestRunner configuration file for '%s'.", sourceFile.getPath());
                return null;
            }

            final Element xDoc = AXDomUtil.getDocumentElement(cfgFile);

            if (xDoc == null)
            {
                ALog.logError("Invalid ATestRunner configuration file '%s'.", cfgFile.getPath());
                return null;
            }

            // Resolve directory paths
            final File cfgFileDir = cfgFile.getParentFile();
            // rootDir is relative to the configuration file. The out and ref names are relative to
            // the test script's own directory, so each script directory gets its own out and ref.
            File root = resolvePath(cfgFileDir, xDoc.getAttribute("rootDir"));
            File out = resolvePath(testFileDir, xDoc.getAttribute("outDirName"));
            File ref = resolvePath(testFileDir, xDoc.getAttribute("refDirName"));

            try
            {
                root = root.getCanonicalFile();
                out = out.getCanonicalFile();
                ref = ref.getCanonicalFile();
            }
            catch (IOException ioe)
            {
                // If canonicalisation fails, the absolute but non-canonical paths are still
                // returned.
                ALog.logError(ioe, "Unexpected exception while getting OrbitTest configuration.");
            }

            return new String[]{root.getPath(), out.getPath(), ref.getPath()};
        }
        else
        {
            ALog.logError("Unable to determine OrbitTest source script file.");
            return null;
        }
    }
    
    /**
     * Resolves a specified path, which might be relative or absolute. Relative paths are resolved against the
     * specified referenceDir.
     * 
     * @param referenceDir 
     * @param path
     * @return
     */
    static public File resolvePath(File referenceDir, String path)
    {
        File f = new File(path);
        if (f.isAbsolute())
            return f;
        return new File(referenceDir, path);
        
    }

    /**
     * Returns the appropriate directory configuration file, which directory must contains the file ATestRunner.xml.
     * @param startDir
     * @return
     */
    static public File getConfigFile(final File startDir)
    {
        if (startDir == null)
        {
            return null;
        }

        // Walks up toward the filesystem root, so the nearest ATestRunner.xml wins. The walk stops
        // at the first path that is not a directory.
        for (File curDir = startDir; (curDir != null) && curDir.isDirectory(); curDir = curDir.getParentFile())
        {
            final File cfg = new File(curDir, "ATestRunner.xml");
            if (cfg.isFile())
            {
                return cfg;
            }
        }

        return null;
    }

    /**
     * Gets the OrbitDb for the specified design import path, or <code>null</code> on error.
     * Only gets the current design, it does not import that design into the GUI.
     * 
     * @param path
     * @return
     */
    static public Db getDesign(final String path)
    {
        final OrbitIO oio = OrbitIO.getApp();
        // A Db already open for this path is reused, so two calls with the same path can return
        // the same object.
        Db db = oio.getDesign(path);
        if (db == null)
        {
            db = oio.openDesign(path, false);
        }
        return db;
    }
    
    /**
     * Imports the specified design import path, returning the Db on success,
     * <code>null</code> on error.
     * The design is then visible in the GUI.
     * 
     * @param path
     * @return
     */
    static public Db importDesign(final String path)
    {
        // Quiet mode is switched off again on both the failure return and the success return.
        DesignView2D.setQuiet(true);
        OrbitDbReaderImport.setQuiet(true);

        // Open the new design
        final OrbitIO oio = OrbitIO.getApp();
        // Creating a fresh design first makes the import land in it, so getCurrentDb returns the
        // imported Db.
        oio.createDesign();
        if (!ImportDbUI.importDb(path, null, null, true))
        {
            DesignView2D.setQuiet(false);
            OrbitDbReaderImport.setQuiet(false);
            return null;
        }

        // Get the new Db
        final Db db = oio.getCurrentDb();
        db.setFile(new File(path));

        DesignView2D.setQuiet(false);
        OrbitDbReaderImport.setQuiet(false);
        return db;
    }
    
    static public boolean assertSame (final String path)
    {
        return assertSame(path, (String[])null);
    }
    
    static public boolean assertSame (final String pathRef, final String pathNew)
    {
        return assertSame(pathRef, pathNew, null);
    }
    
    /**
     * Compares the current GUI Db against the reference. Unlike the two-path form, the current Db
     * is left open.
     */
    static public boolean assertSame (final String path, final String[] ignorePatterns)
    {
        final Db dbNew = OrbitIO.getApp().getCurrentDb();
        return assertSame(path, dbNew, ignorePatterns);
    }
    
    static public boolean assertSame (final String pathRef, final String pathNew, final String[] ignorePatterns)
    {
        // Get the new Db
        final OrbitIO oio = OrbitIO.getApp();
        final Db dbNew = getDesign(pathNew);
        if (dbNew == null)
        {
            ALog.logError("Unable to open design '%s'.", pathNew);
            return false;
        }
        
        boolean result = assertSame(pathRef, dbNew, ignorePatterns);
        
        // Closed whatever the result, since it may have been opened just for this comparison.
        oio.closeDesign(dbNew);
        return result;
    }
    
    static public boolean assertSame (final String pathRef, final Db dbNew, final String[] ignorePatterns)
    {
        // Get the reference Db
        final Db dbRef = getDesign(pathRef);
        if (dbRef == null)
        {
            ALog.logError("Unable to open design '%s'.", pathRef);
            return false;
        }
        
        String[] extendedIgnorePatterns = ignorePatterns;
        
        // If read from an old file (before 0.20) set, ignore the change of device extents from null to a rect position.
        Db.Version dbVerRef = OrbitDbReader.getLastReadVersion(dbRef);
        // "< 1" also matches a reference read at exactly DBVERSION_DOT20.
        if (dbVerRef != null && dbVerRef.compareTo(OrbitDbReader.DBVERSION_DOT20) < 1)
        {
            ALog.logInfo("OrbitTest.assertSame: Reference database was read from a file prior to version %s, "
                    + "newly set extent fields on DeviceTemplates are being ignored.", OrbitDbReader.DBVERSION_DOT20);
            extendedIgnorePatterns = AArrays.append(ignorePatterns,
                    "^On '(?:DeviceTemplate|Design)' with key '.*' field 'extent' changed from 'null' to 'ARect .*'.$");
        }
        
        // Always ignore extents changing from an ARect to null
        extendedIgnorePatterns = AArrays.append(extendedIgnorePatterns,
                "^On '(?:DeviceTemplate|Design)' with key '.*' field 'extent' changed from 'ARect .*' to 'null'.$");
        
        // Create and execute the DbCompare object
        final DbCompare dbCompare = new DbCompare(dbRef, dbNew, extendedIgnorePatterns);
        if (sMaxDiffs != null)
            DbCompare.setMaxDiff(sMaxDiffs);
        boolean r1 = dbCompare.compare();
        // Design settings are compared only when the database comparison has already passed.
        final boolean result = r1 && compareDesignSettings(dbRef, dbNew);

        // getDesign can return the same Db for both sides. Closing it here would close the design
        // the caller passed in.
        if (dbNew != dbRef)
            OrbitIO.getApp().forceCloseDesign(dbRef);
        
        return result;
    }

    static boolean compareDesignSettings(Db dbRef, Db dbNew)
    {
        ViewColorizer colorRef = null;
        ViewColorizer colorNew = null;
        // If this is a design, compare the design color settings
        Design design = Design.getDesign(dbRef, false);
        if (design != null)
            colorRef = (ViewColorizer) DesignSettings.get(design, "ViewColorizer", ViewColorizer.class);
        design = Design.getDesign(dbNew, false);
        if (design != null)
            colorNew = (ViewColorizer) DesignSettings.get(design, "ViewColorizer", ViewColorizer.class);
        // A Db without a Design has no ViewColorizer, so two such Dbs match on settings.
        if (colorRef == null && colorNew == null)
            return true;    // Neither is a design, compare nothing and return success
        if (colorRef == null || colorNew == null)
            return false;   // One is a design and one isn't, return failure
        // Compare the color settings, with success meaning all Device and Net colors and visibility matches
        ViewColorizerDiff diff = new ViewColorizerDiff(colorRef, colorNew);

        if (sStrictComparison)
            return diff.sameColor() && diff.sameVisible();
        else
            return diff.sameVisible();
    }
    
    
    static public boolean assertSameTemplates (final String pathRef, final String pathNew, final String[] ignorePatterns, final boolean quiet)
    {
        // In quiet mode, logging is set back to non-quiet on every exit, not restored to its
        // earlier state. Errors are logged after that so they stay visible.
        if (quiet)
            ALog.setQuietPlease(quiet);
        
        final OrbitIO oio = OrbitIO.getApp();
        
        final Db dbRef = importDesign(pathRef);
        if (dbRef == null)
        {
            if (quiet)
                ALog.setQuietPlease(false);
            ALog.logError("Unable to open template '%s'.", pathRef);
            return false;
        }
        
        final Db dbNew = importDesign(pathNew);
        if (dbNew == null)
        {
            // The reference imported above is closed so a failed call leaves no extra design open.
            oio.closeDesign(dbRef);
            if (quiet)
                ALog.setQuietPlease(false);
            ALog.logError("Unable to open template '%s'.", pathNew);
            return false;
        }
        
        final DbCompare dbCompare = new DbCompare(dbRef, dbNew, ignorePatterns);
        boolean result = dbCompare.compare();
        
        // disable querying user about closing reference and new dbs
        String key = OrbitGuiWS.class.getName() + ".queryUserToSaveOnExit";
        String strQrySave = System.getProperty(key);
        // A missing property is treated as "true", so afterwards it is set to "true" instead of
        // being left unset.
        if(strQrySave == null) {
            strQrySave = "true";
        }
        // The prompt is suppressed only around the two closes, not during the comparison.
        System.setProperty(key, "false");
        
        oio.closeDesign(dbRef);
        oio.closeDesign(dbNew);
        
        System.setProperty(key, strQrySave);
        
        if (quiet)
            ALog.setQuietPlease(false);
        
        return result;
    }
}
