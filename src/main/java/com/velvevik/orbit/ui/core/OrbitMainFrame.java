/*
 * Routes drag and drop on the main window to one of two paths: a net object dropped onto a pin
 * drawn in the current 2D design view, or files dropped from the desktop. On each drag event,
 * processDrag looks for a visible port template under the cursor that lies under the dragged
 * device path. It stores that pin on the transferable, and the drop later reads it back, so drop
 * depends on the preceding drag calls. For files, open(file, true) only tests whether a file could
 * be handled. The drop then opens the accepted files on a later EDT event, asking first when there
 * are several.
 */
package com.velvevik.orbit.ui.core;

import com.velvevik.acl.AFile;
import com.velvevik.acl.ALog;
import com.velvevik.acl.app.AApp;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.DeviceRegionMap;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.PortTemplate;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierInst;
import com.velvevik.orbit.OrbitApp;
import com.velvevik.orbit.OrbitDbReader;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.export.BgaDieTxtIO;
import com.velvevik.orbit.ui.ImportDbUI;
import com.velvevik.tools.dbexplorer.DbExplorerPanel;
import com.velvevik.tools.dbexplorer.DbObjectTransferable;

import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.io.File;
import java.net.URI;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/** The main orbit design frame. */
public class OrbitMainFrame extends JFrame
{
  /** The constructor. */
  public OrbitMainFrame(String title)
  {
    super(title);

    // The listener is attached to the frame itself, so drop coordinates arrive relative to the
    // frame and processDrag converts them to canvas space.
    setDropTarget(new DropTarget(this, new OMFDropTargetListener()));
  }

  protected class OMFDropTargetListener implements DropTargetListener
  {
    @Override
    public void dragEnter(DropTargetDragEvent dtde)
    {
      // All three drag callbacks share processDrag, so the accept or reject decision and the
      // stored target pin are recomputed on every mouse move.
      processDrag(dtde);
    }

    @Override
    public void dragOver(DropTargetDragEvent dtde)
    {
      processDrag(dtde);
    }

    @Override
    public void dropActionChanged(DropTargetDragEvent dtde)
    {
      processDrag(dtde);
    }

    @Override
    public void dragExit(DropTargetEvent dtde)
    {
      // Nothing to do.
    }

    /**
     * The target pin path and template read below are the ones the last processDrag call wrote
     * into the same transferable.
     */
    private void processNetDrop(DropTargetDropEvent dtde)
    {
      Transferable xferable = dtde.getTransferable();

      try
      {
        DbObjectTransferable.NetTransferable netTransferObj = (DbObjectTransferable.NetTransferable) xferable
            .getTransferData(DbObjectTransferable.NetTransferable.NetFlavor);

        // The four values fill the %s placeholders in order: target pin path, pin template name,
        // dragged device path and dragged object name.
        if (netTransferObj != null)
        {
          // You dropped the object... send it off to CP

          boolean resultDrop = (Boolean) Cp.exec(
              "com.velvevik.orbit.ui.SetPinNetUI.setPinNet(curDb(), \"%s\", \"%s\", \"%s\", \"%s\")",
              netTransferObj.getTargetPinPath(),
              netTransferObj.getTargetPinTemplate().getName(),
              netTransferObj.getDevicePath(), netTransferObj.getDbObject()
                  .getName());

          // The Boolean result only picks which message is logged; the template named is the
          // device template that owns the pin.
          ALog.logInfo(
              resultDrop ? " Pin '%s' of device template '%s' successfully assigned to net '%s'."
                  : "Pin '%s' of device template '%s' not successfully assigned to net '%s'.",
              netTransferObj.getTargetPinTemplate().getName(),
              netTransferObj.getTargetPinTemplate().getDeviceTemplate()
                  .getName(), netTransferObj.getDbObject().getName());

          // Refresh the display
          DesignView2D mView = (DesignView2D) OrbitIO.getCurView();

          // The current view is cast to DesignView2D; any exception here or in the call above is
          // logged by the catch block below.
          DesignCanvas2D mCanvas = mView.getCanvas();

          // Repaints the canvas and every explorer panel so the assignment just made shows at
          // once.
          mCanvas.refreshNow(); // force refresh
          DbExplorerPanel.refreshAll(); // update the dbexplorer nets/met
                                        // templates
          dtde.dropComplete(true);
        }
      }
      catch (Exception e)
      {
        ALog.logError(e, "Error setting net on pin template.");
      }
    }

    private void processFileDrop(DropTargetDropEvent dtde)
    {
      // The drop is accepted before getTransferData is called, as AWT requires for a drop event.
      dtde.acceptDrop(DnDConstants.ACTION_COPY);
      List<File> droppedFiles = getFiles(dtde.getTransferable());
      // getFiles falls back to an empty list, so an empty drop reaches the isEmpty check below.
      if (droppedFiles == null)
        return;

      List<File> files = new LinkedList<>();
      for (File file : droppedFiles)
      {
        // The check-only call opens nothing; an unsupported file is logged and skipped rather than
        // cancelling the whole drop.
        if (open(file, true))
          files.add(file);
        else
        {
          ALog.logWarn(
              "The file '%s' is not recogized as a type that can be opened by dropping onto Orbit, it is being ignored.",
              file.getPath());
        }
      }

      if (files.isEmpty())
      {
        // The drop is reported as failed only when none of the dropped files can be handled.
        dtde.dropComplete(false);
        return;
      }

      // Example: dropping a design file and a script gives a size of 2 and asks the user;
      // declining completes the drop as successful but opens nothing.
      if (files.size() > 1)
      {
        String msg = String.format(
            "%d files dropped, do you want to open all of these files?",
            files.size());
        int res = JOptionPane.showConfirmDialog(OrbitMainFrame.this, msg,
            "Open Multiple", JOptionPane.YES_NO_OPTION,
            JOptionPane.QUESTION_MESSAGE);
        if (res != JOptionPane.YES_OPTION)
        {
          dtde.dropComplete(true);
          return;
        }
      }

      // Opening is deferred so the drop callback returns first; files open in drop order and their
      // results are ignored.
      SwingUtilities.invokeLater(() -> {
        for (File file : files)
          open(file, false);
      });
    }

    @Override
    public void drop(DropTargetDropEvent dtde)
    {
      Transferable xferable = dtde.getTransferable();

      // Only the net flavor selects the net path; every other transfer, including one with no file
      // data, is treated as a file drop.
      if (xferable.isDataFlavorSupported(DbObjectTransferable.NetTransferable.NetFlavor))
        processNetDrop(dtde);
      else
        processFileDrop(dtde);

      dtde.dropComplete(true);
    }

    /**
     * For a net drag, the frame-relative mouse point becomes a canvas point and then a world
     * point, and the design is queried for objects there. The first visible port template under
     * the dragged device path is stored as the target and the drag is accepted. With no match the
     * drag is rejected, while an exception is logged and returns with neither accept nor reject.
     */
    protected void processDrag(DropTargetDragEvent dtde)
    {
      Transferable xferable = dtde.getTransferable();
      if (xferable.isDataFlavorSupported(DbObjectTransferable.NetTransferable.NetFlavor))
      {
        try
        {
          DbObjectTransferable.NetTransferable netTransferObj = (DbObjectTransferable.NetTransferable) xferable
              .getTransferData(DbObjectTransferable.NetTransferable.NetFlavor);

          if (netTransferObj != null)
          {
            // You have a drag operation in progress... check for drop location
            Point dropLocation = dtde.getLocation();
            DesignView2D mView = (DesignView2D) OrbitIO.getCurView();

            // get view of current design
            Db db = mView.getDb();

            Design design = Design.getDesign(db);
            DesignCanvas2D mCanvas = mView.getCanvas();

            // The drop location is relative to the frame, so it must be moved into canvas pixels
            // before the view transform maps it to world units.
            Point canvasLoc = SwingUtilities.convertPoint(OrbitMainFrame.this,
                dropLocation, mCanvas);
            APoint2D worldPoint = mView.getCanvas().getXForm()
                .getWorldPt(canvasLoc);

            ViewColorizer colorizer = mView.getColorizer();

            // Find the next pin (object) at the current location

            DeviceRegionMap.ObjectFilter filter = new DeviceRegionMap.ObjectFilter();
            // The filter limits the region query to port templates; the instanceof test below
            // still guards the cast.
            filter.addDbClass(db.getDbClass(PortTemplate.class));

            for (HierInst<DbObject> hierInst : design.getObjectsAt(worldPoint,
                filter))
            {
              DbObject dbo = hierInst.getDbObject();
              DevicePath pinDevicePath = hierInst.getPath();
              // The dragged object's device path must contain the pin's path, and the colorizer
              // must currently show the pin.
              if ((dbo instanceof PortTemplate)
                  && netTransferObj.getDevicePath().contains(pinDevicePath)
                  && colorizer.isVisible(pinDevicePath, dbo))
              {
                // Only check on pins that are of a device drag is originating
                // from

                netTransferObj.setTargetPinPath(pinDevicePath);
                netTransferObj.setTargetPinTemplate(((PortTemplate) dbo).getPinTemplate());
                // The drag is accepted with whatever action the user is currently requesting.
                dtde.acceptDrag(dtde.getDropAction());

                // We technically don't know if this is a valid pin and in fact
                // might not be a
                // drop target at all. So we just set it here and let it get
                // assigned
                // normally at the drop.
                return;
              }
            }
          }
        }
        catch (Exception e)
        {
          ALog.logError(e, "Error getting transfer data.");
          return;
        }

        // Reached when the transferable holds no net object or no matching pin lies under the
        // cursor.
        dtde.rejectDrag();
        return;
      }

      // On macOS the file list is not read during the drag, so every drag is accepted and files
      // are filtered only at drop time.
      if (AApp.isOSX())
      {
        // Allow anything, can't preview the files on OSX

        dtde.acceptDrag(DnDConstants.ACTION_COPY);
        return;
      }

      List<File> files = getFiles(xferable);
      if (files == null || files.isEmpty())
      {
        dtde.rejectDrag();
        return;
      }

      // A single unsupported file rejects the whole drag, whereas the drop path skips that file
      // and opens the rest.
      for (File file : files)
      {
        if (!open(file, true))
        {
          dtde.rejectDrag();
          return;
        }
      }

      dtde.acceptDrag(DnDConstants.ACTION_COPY);
    }

    /**
     * Tries the Java file-list flavor first, then a text/uri-list string flavor. A failure in
     * either is logged at debug level and the next option is tried, ending with an empty list.
     */
    @SuppressWarnings("unchecked")
    protected List<File> getFiles(Transferable transferable)
    {
      try
      {
        if (transferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor))
        {
          Object xferable = transferable
              .getTransferData(DataFlavor.javaFileListFlavor);
          if (xferable != null)
          {
            List<File> files = (List<File>) xferable;
            return files;
          }
        }
      }
      catch (Exception e)
      {
        ALog.logDebug(e);
      }

      try
      {
        DataFlavor dfUris = new DataFlavor(
            "text/uri-list;class=java.lang.String");
        if (transferable.isDataFlavorSupported(dfUris))
        {
          Object xferable = transferable.getTransferData(dfUris);
          if (xferable != null)
          {
            String uris = (String) xferable;
            return textURIListToFileList(uris);
          }
        }
      }
      catch (Exception e)
      {
        ALog.logDebug(e);
      }

      return Collections.emptyList();
    }
  }

  /**
   * Parses a list of URIs as text into a list of files.
   *
   * @param data
   *          The text to parse.
   */
  public static List<File> textURIListToFileList(String data)
  {
    LinkedList<File> files = new LinkedList<>();
    // Splitting on both CR and LF handles either line ending, and the empty text between a CR and
    // an LF yields no token.
    StringTokenizer t = new StringTokenizer(data, "\r\n");
    while (t.hasMoreTokens())
    {
      String s = t.nextToken().trim();
      // Lines starting with # are comment lines in the uri-list format.
      if (s.startsWith("#") || s.length() == 0)
        continue; // comment or empty line

      URI uri;
      try
      {
        uri = new URI(s);
        // Only file-scheme URIs become files, so a line with scheme http is skipped; a line that
        // fails to parse or to convert is logged and skipped without stopping the loop.
        if (!uri.getScheme().equals("file"))
          continue;
        File file = new File(uri);
        files.add(file);
      }
      catch (Exception e)
      {
        ALog.logWarn(e,
            "Unexpected error while converting URIS to FileS during drag processing.");
        continue;
      }
    }

    return files;
  }

  /**
   * Opens the indicated file.
   *
   * @param file
   *          The file to open.
   * @param checkOnly
   *          If true, just check if the file can be handled. If true nothing is
   *          done.
   * @return True if the file was handled or can be handled, else false.
   */
  public boolean open(File file, boolean checkOnly)
  {
    // A path passes only if it is a readable regular file or a directory; a directory still needs
    // a recognized extension below.
    if (!(file.isFile() && file.canRead()) && !file.isDirectory())
      return false;

    // Extension tests ignore case, so a name ending in .OIO takes the same branch as one ending in
    // .oio; no extension means not handled.
    String ext = AFile.getExtension(file);
    if (ext == null)
      return false;

    if (ext.equalsIgnoreCase("oio"))
    {
      if (checkOnly)
        return true;

      // Get the scope... this should be first.
      OrbitDbReader.Scope scope = null;
      // The try-with-resources silences change-monitor warnings only while the scope is read, and
      // releases them even if readScope throws.
      try (OrbitApp.ChangeWarningSilencer c = OrbitIO
          .suppressDbChangeMonitorWarnings())
      {
        scope = OrbitDbReader.readScope(file.getPath());
      }

      String scopeStr = (scope == null) ? null : scope.getScope();
      // A non-empty scope other than "Design" (any case) is imported through ImportDbUI, with a
      // zoom-to-fit and explorer refresh on success. A null, empty or "Design" scope opens the
      // file as a whole design.
      if ((scopeStr != null) && (scopeStr.length() != 0)
          && !scopeStr.equalsIgnoreCase("Design"))
      {
        boolean res = ImportDbUI.importOIO(file, scope, scopeStr);
        if (res)
        {
          OrbitIO.getApp().getWorkspace().zoomFitCurrentView();
          DbExplorerPanel.refreshAll();
        }
        return res;
      }
      else
      {
        Object result = Cp.exec("OrbitIO.openDesign(%s);",
            Cp.getFileAsArgument(file));
        // A non-Boolean result is logged and reported as not handled.
        if (result instanceof Boolean)
          return (Boolean) result;
        ALog.logWarn("Unexpected return value from openDesign: " + result);
        return false;
      }
    }
    else if (ext.equalsIgnoreCase("ojs") || ext.equalsIgnoreCase("bsh")
        || ext.equalsIgnoreCase("tjs"))
    {
      // Script extensions are always reported as handled; nothing sourceScript returns is
      // consulted.
      if (!checkOnly)
        OrbitIO.getApp().getWorkspace().sourceScript(file.getPath());
      return true;
    }
    else if (ext.equalsIgnoreCase("txt"))
    {
      if (checkOnly)
        return true;

      // A design is created first if none is open; the import dialog's outcome is not returned, so
      // true means only that the dialog was shown.
      if (OrbitIO.getCurDesign() == null)
        Cp.exec("OrbitIO.getApp().createDesign()");

      BgaDieTxtIO.showImportUI(null, file.getPath());
      return true;
    }
    else if (ext.equalsIgnoreCase("flow"))
    {
      if (checkOnly)
        return true;

      ALog.logInfo("Opening flow '%s'.", file.getPath());
      return OrbitIO.getApp().getWorkspace().getFlowWS().openFlow(file);
    }
    else if (ext.equalsIgnoreCase("upd"))
    {
      if (checkOnly)
        return true;

      // A new design is created for this import, and an empty Optional is treated as a failure.
      Design design = OrbitIO.getApp().createDesign().orElse(null);
      if (design == null)
      {
        ALog.logError("Error creating a new design.");
        return false;
      }

      String name = file.getName();
      // Strips the extension to get the import name: for "board.upd" the ext "upd" is removed,
      // leaving "board.", and the trailing dot is then dropped, giving "board".
      name = name.substring(0, name.length() - ext.length());
      if (name.endsWith("."))
        name = name.substring(0, name.length() - 1);

      return (Boolean) Cp.exec("OrbitIO.importUpd(\"%s\", \"%s\", \"\", null)",
          file.getPath(), name);
    }
    else if (ext.equalsIgnoreCase("aif"))
    {
      if (checkOnly)
        return true;

      Design design = OrbitIO.getApp().createDesign().orElse(null);
      if (design == null)
      {
        ALog.logError("Error creating a new design.");
        return false;
      }

      Object res = Cp.exec("OrbitIO.importAIF(\"%s\")", file.getPath());
      if (res instanceof Boolean)
        return (Boolean) res;
      ALog.logWarn(
          "Unexpected (non-boolean) return from OrbitIO.importAIF.");
      return false;
    }
    else
    {
      // Any other extension needs a handler registered for the "Open" action that also accepts
      // this file; without an app instance nothing is handled.
      OrbitIO oio = OrbitIO.getApp();
      if (oio != null)
      {
        OrbitIO.FileHandler h = oio.getFileHandler("Open", file);
        if (h == null || !h.canHandle("Open", file))
          return false;

        if (checkOnly)
          return true;

        return h.handle("Open", file);
      }

      return false;
    }
  }
}
