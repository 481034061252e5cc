/*
 * Supplies the Swing actions and menus for bundles in the design view. Two action factories build
 * the per-bundle and per-selection actions, and ViewActionFactory builds the context menu for a
 * world point from the bundles found there. Most actions do not change the database themselves:
 * they put the bundle's key string into a script string and run it through Cp.exec. Several of
 * them wrap that call in a named DbHistory transaction and then refresh the current view. Many
 * actions drive InteractiveBundleCreator, either through the script variable _ibr, which is unset
 * and reassigned before each use, or by calling show() directly.
 */
package com.velvevik.orbit.ui;

import com.velvevik.acl.AEmptyItr;
import com.velvevik.acl.ALog;
import com.velvevik.acl.MutableInteger;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbHistory;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.DeviceRegionMap;
import com.velvevik.acl.db.Selection;
import com.velvevik.acl.db.std.Bundle;
import com.velvevik.acl.db.std.Constraint;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.SchedConn;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.ARect;
import com.velvevik.acl.ui.AActionGroup;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierInst;
import com.velvevik.orbit.HierPin;
import com.velvevik.orbit.ObjectActionRegistry;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.ShowMeTheWay;
import com.velvevik.orbit.automation.router.InteractiveBundleCreator;
import com.velvevik.orbit.cmd.BundleCommands;
import com.velvevik.orbit.cmd.BundleLengths;
import com.velvevik.orbit.ui.core.DesignCanvas2D;
import com.velvevik.orbit.ui.core.DesignView2D;
import com.velvevik.orbit.ui.core.OrbitGuiWS;
import com.velvevik.orbit.ui.core.ViewColorizer;
import com.velvevik.orbit.ui.route_edit.InteractiveRouteEditMode;
import com.velvevik.orbit.ui.wb_route.LayerSelectorDlg;
import com.velvevik.orbit.ui.wb_route.RouteQueueDlg;

import java.awt.event.ActionEvent;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

public class BundleUI
{
    /**
     * Every member is static, so the private constructor keeps the class from being instantiated.
     */
    private BundleUI()
    {
    }

    /**
     * Returns an empty iterator unless the hierarchical instance wraps a Bundle. Otherwise it
     * returns sixteen actions bound to that bundle, in the order they are added here. The
     * constraints argument is not read.
     */
    public static final ObjectActionRegistry.ActionFactory<HierInst<DbObject>> ActionFactory = (hierObj, constraints) -> {
        LinkedList<Action> actions = new LinkedList<>();
        DbObject dbo = hierObj.getDbObject();
        if (!(dbo instanceof Bundle))
        {
            return AEmptyItr.create();
        }

        // Each action keeps the bundle it was built for and later passes that bundle's key string
        // into the script it runs, so all the actions name the same bundle.
        actions.add(new ActionDeleteBundle((Bundle) dbo));
        actions.add(new ActionOptimizeBundle((Bundle) dbo));
        actions.add(new ActionUntangleFixedEnd((Bundle) dbo));
        actions.add(new ActionUntangleFreeEnd((Bundle) dbo));
        actions.add(new ActionEditPath((Bundle) dbo));
        actions.add(new ActionReformBundle((Bundle) dbo));
        actions.add(new ActionOptimizeFreeEndPath((Bundle) dbo));
        actions.add(new ActionRouteFixedSide((Bundle) dbo));
        actions.add(new ActionRouteFreeSide((Bundle) dbo));
        actions.add(new ActionShowBundle((Bundle) dbo));
        actions.add(new ActionEditLayers((Bundle) dbo));
        actions.add(new ActionEditBundles((Bundle) dbo));
        actions.add(new ActionSelectFreePins((Bundle) dbo));
        actions.add(new ActionSelectFreeEnclosedPins((Bundle) dbo));
        actions.add(new ActionEditBundleRake((Bundle) dbo));
        actions.add(new ActionSwapBundleSide((Bundle) dbo));
        return actions.iterator();
    };

    /**
     * Offers five bulk actions that hold no bundle reference. Their script commands take no
     * arguments, so they act on whatever the commands themselves operate on at click time.
     */
    public static final ObjectActionRegistry.ActionFactory<Selection> ActionFactorySelection = (sel, constraints) -> {
        // anyMatch on an empty list is false, so a selection with no bundles, or only null
        // entries, gets the empty iterator.
        final boolean has = sel.get(Bundle.class).stream().anyMatch(Objects::nonNull);
        if (has)
        {
            final LinkedList<Action> actions = new LinkedList<>();
            actions.add(new ActionBundleSelRouteFixedSide());
            actions.add(new ActionBundleSelRouteFreeSide());
            actions.add(new ActionBundleSelDelete());
            actions.add(new ActionBundleSelOptimizeFreeEnd());
            actions.add(new ActionBundleSelEditLayers());
            return actions.iterator();
        }
        else
        {
            return AEmptyItr.create();
        }
    };

    public static class ActionDeleteBundle extends AbstractAction
    {
        protected Bundle bundle;

        public ActionDeleteBundle(Bundle bundle)
        {
            super("Delete");
            this.bundle = bundle;
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            // Deletes just this bundle through the creator's transactional delete. Unlike the
            // selection variant, it does not refresh the view here.
            InteractiveBundleCreator.deleteWithTrans(bundle);
        }
    }

    public static class ActionBundleSelDelete extends AbstractAction
    {
        public ActionBundleSelDelete()
        {
            super("Delete Selected");
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            // If a route queue dialog was opened before, its removeNotify is called before
            // anything is deleted.
            if (RouteQueueDlg.getLastDialog() != null)
                RouteQueueDlg.getLastDialog().removeNotify();

            final Db db = OrbitIO.getCurDb();
            // Groups the scripted delete under a single history entry named "Delete Bundle".
            // Try-with-resources closes the transaction even if Cp.exec throws, and the view
            // refresh runs only after the close.
            try (DbHistory.DbTransaction trans = DbHistory.newDbTransaction(db, "Delete Bundle"))
            {
                Cp.exec("com.velvevik.orbit.automation.router.InteractiveBundleCreator.delete()");
            }

            OrbitIO.getApp().refreshCurrentView(false);
        }
    }

    public static class ActionShowBundle extends AbstractAction
    {
        protected Bundle mBundle;

        public ActionShowBundle(Bundle bundle)
        {
            super("Visible");
            mBundle = bundle;
            // The design is used only as a guard: SELECTED_KEY gets the bundle's visibility only
            // when the database has a Design, and the state is read only once, at construction.
            Design design = Design.getDesign(mBundle.getDb());
            if (design != null)
            {
                putValue(AbstractAction.SELECTED_KEY, mBundle.getIsVisible());
            }
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            final String bundleKeyStr = mBundle.getKeyStr();
            // The new value is the negation of the visibility read at click time, so a visible
            // bundle produces setIsVisible(false). %b formats that boolean into the script, and
            // every view of the bundle's database is refreshed afterwards.
            Cp.exec("OrbitIO.getCurDb().getByKeyStr(Bundle.class, \"%s\").setIsVisible (%b)", bundleKeyStr, !mBundle.getIsVisible());
            OrbitIO.refreshViewsOf(mBundle.getDb());
        }
    }

    public static class ActionShowMaxLength extends AbstractAction
    {
        protected Bundle b;

        public ActionShowMaxLength(Bundle b)
        {
            super("Show Max Length");
            this.b = b;
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            // BundleLengths is asked with two null arguments. Its max scheduled connection
            // supplies the pins whose instances are handed to ShowMeTheWay.
            SchedConn sc = BundleLengths.getBundleLengths(b, null, null).getMaxSchedConn();
            PinInstance pA = sc.getDPPA().getPin();
            Device devA = pA.getDevice();

            // Adds one HierPin for each device path at which pin A's device is instantiated, so a
            // device placed twice gives two entries.
            for (DevicePath devPath: devA.getHierarchicalInstances())
            {
                HierPin hpA = new HierPin(devPath, pA);
                ShowMeTheWay.addHierPin(hpA);
            }

            // The B end may be absent. In that case only the A-end pins are added.
            if (sc.getDPPB() != null)
            {
                PinInstance pB = sc.getDPPB().getPin();
                Device devB = pB.getDevice();

                for (DevicePath devPath: devB.getHierarchicalInstances())
                {
                    HierPin hpB = new HierPin(devPath, pB);
                    ShowMeTheWay.addHierPin(hpB);
                }
            }
        }

    }

    public static class ActionShowMinLength extends AbstractAction
    {
        protected Bundle b;

        public ActionShowMinLength(Bundle b)
        {
            super("Show Min Length");
            this.b = b;
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            // Does the same as ActionShowMaxLength, except that it takes the minimum scheduled
            // connection.
            SchedConn sc = BundleLengths.getBundleLengths(b, null, null).getMinSchedConn();
            PinInstance pA = sc.getDPPA().getPin();
            Device devA = pA.getDevice();

            for (DevicePath devPath: devA.getHierarchicalInstances())
            {
                HierPin hpA = new HierPin(devPath, pA);
                ShowMeTheWay.addHierPin(hpA);
            }

            if (sc.getDPPB() != null)
            {
                PinInstance pB = sc.getDPPB().getPin();
                Device devB = pB.getDevice();

                for (DevicePath devPath: devB.getHierarchicalInstances())
                {
                    HierPin hpB = new HierPin(devPath, pB);
                    ShowMeTheWay.addHierPin(hpB);
                }
            }
        }

    }

    public static class ActionOptimizeFreeEndPath extends AbstractAction
    {
        protected Bundle bundle;

        public ActionOptimizeFreeEndPath(Bundle bundle)
        {
            super("Optimize Free End Path");
            this.bundle = bundle;
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            // Clean up
            if (RouteQueueDlg.getLastDialog() != null)
                RouteQueueDlg.getLastDialog().removeNotify();
            // _ibr is unset and then reassigned from show(), so the next scripted call runs on the
            // creator that show() returns. The bundle reaches the script only as its key string.
            Cp.exec("unset(\"_ibr\")");
            Cp.exec("_ibr=com.velvevik.orbit.automation.router.InteractiveBundleCreator.show()");
            Cp.exec("_ibr.optimizeFreeEndPath(\"%s\")", bundle.getKeyStr());
        }
    }

    public static class ActionReformBundle extends AbstractAction
    {
        protected Bundle bundle;

        public ActionReformBundle(Bundle bundle)
        {
            super("Edit Contents");
            this.bundle = bundle;
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            // Clean up
            if (RouteQueueDlg.getLastDialog() != null)
                RouteQueueDlg.getLastDialog().removeNotify();

            // Runs the same unset, show and call sequence as the free-end path action, but ends
            // with editContents.
            Cp.exec("unset(\"_ibr\")");
            Cp.exec("_ibr=com.velvevik.orbit.automation.router.InteractiveBundleCreator.show()");
            Cp.exec("_ibr.editContents(\"%s\")", bundle.getKeyStr());
        }
    }

    public static class ActionEditPath extends AbstractAction
    {
        protected Bundle bundle;

        public ActionEditPath(Bundle bundle)
        {
            super("Edit Path");
            this.bundle = bundle;
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            // Hands the bundle to the route edit mode. No transaction or refresh happens here.
            InteractiveRouteEditMode.editBundleInit(bundle);
        }
    }

    public static class ActionOptimizeBundle extends AbstractAction
    {
        protected Bundle bundle;

        public ActionOptimizeBundle(Bundle bundle)
        {
            super("Optimize Free End ");
            this.bundle = bundle;
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            // Uses the same _ibr sequence to call optimizeFreeEnd, without first calling
            // removeNotify on the route queue dialog.
            Cp.exec("unset(\"_ibr\")");
            Cp.exec("_ibr=com.velvevik.orbit.automation.router.InteractiveBundleCreator.show()");
            Cp.exec("_ibr.optimizeFreeEnd(\"%s\")", bundle.getKeyStr());
        }
    }

    public static class ActionBundleSelOptimizeFreeEnd extends AbstractAction
    {
        public ActionBundleSelOptimizeFreeEnd()
        {
            super("Optimize Free End of Selected");
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            final Db db = OrbitIO.getCurDb();
            // The scripted optimize of the selected bundles runs inside a transaction named
            // "Optimize Bundle Free End", and the current view is refreshed once the transaction
            // closes.
            try (DbHistory.DbTransaction trans = DbHistory.newDbTransaction(db, "Optimize Bundle Free End"))
            {
                Cp.exec("com.velvevik.orbit.automation.router.InteractiveBundleCreator.optimizeFreeEndOfSelected()");
            }

            OrbitIO.getApp().refreshCurrentView(false);
        }
    }

    public static class ActionOptimizeBundleH extends AbstractAction
    {
        protected Bundle bundle;

        public ActionOptimizeBundleH(Bundle bundle)
        {
            super("Optimize Free End Horizontal");
            this.bundle = bundle;
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            // Calls the creator directly instead of through a script. It sets constraints of
            // 10000L and 10000L with a forty-five degree route angle, then starts in Optimize mode
            // with null for the two middle arguments.
            InteractiveBundleCreator ibr = InteractiveBundleCreator.show();
            ibr.setConstraints(10000L, 10000L, Constraint.RouteAngle.FortyFive);
            // The horizontal, vertical and diagonal variants differ only in the code passed here:
            // "h", "v" or "d".
            ibr.setOptAlgorithm("h");
            ibr.start(bundle, null, null, InteractiveBundleCreator.UseMode.Optimize);
        }
    }

    public static class ActionOptimizeBundleV extends AbstractAction
    {
        protected Bundle bundle;

        public ActionOptimizeBundleV(Bundle bundle)
        {
            super("Optimize Free End Vertical");
            this.bundle = bundle;
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            InteractiveBundleCreator ibr = InteractiveBundleCreator.show();
            ibr.setConstraints(10000L, 10000L, Constraint.RouteAngle.FortyFive);
            // Uses the same setup as ActionOptimizeBundleH, with algorithm code "v".
            ibr.setOptAlgorithm("v");
            ibr.start(bundle, null, null, InteractiveBundleCreator.UseMode.Optimize);
        }
    }

    public static class ActionOptimizeBundleD extends AbstractAction
    {
        protected Bundle bundle;

        public ActionOptimizeBundleD(Bundle bundle)
        {
            super("Optimize Free End Diagonal");
            this.bundle = bundle;
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            InteractiveBundleCreator ibr = InteractiveBundleCreator.show();
            ibr.setConstraints(10000L, 10000L, Constraint.RouteAngle.FortyFive);
            // Uses the same setup as ActionOptimizeBundleH, with algorithm code "d".
            ibr.setOptAlgorithm("d");
            ibr.start(bundle, null, null, InteractiveBundleCreator.UseMode.Optimize);
        }
    }

    public static class ActionUntangleFixedEnd extends AbstractAction
    {
        protected Bundle bundle;

        public ActionUntangleFixedEnd(Bundle bundle)
        {
            super("Untangle Fixed End ");
            this.bundle = bundle;
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            InteractiveBundleCreator ibr = InteractiveBundleCreator.show();
            // Opens the creator and starts untangling the fixed end of this bundle.
            ibr.untangleStart(bundle);
        }
    }

    public static class ActionUntangleFreeEnd extends AbstractAction
    {
        protected Bundle bundle;

        public ActionUntangleFreeEnd(Bundle bundle)
        {
            super("Untangle Free End ");
            this.bundle = bundle;
            // The action is built disabled, so its menu item appears greyed. When invoked, its
            // handler opens the creator.
            setEnabled(false);
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            InteractiveBundleCreator.show();
        }
    }

    public static class ActionRouteFixedSide extends AbstractAction
    {
        protected Bundle bundle;

        public ActionRouteFixedSide(Bundle bundle)
        {
            super("Feasibility Route Fixed Side");
            this.bundle = bundle;
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            // The fixed-side and free-side feasibility routes share this call and differ only in
            // the third argument: true here, false in the free-side action. The fourth argument is
            // true in both.
            Cp.exec("com.velvevik.orbit.automation.router.BundleRoutePrep.prepareForRouting (OrbitIO.getCurDb(),  \"%s\", true, true);", bundle.getKeyStr());
        }
    }

    public static class ActionBundleSelRouteFixedSide extends AbstractAction
    {
        public ActionBundleSelRouteFixedSide()
        {
            super("Route Fixed Side of Selected");
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            // Runs the scripted user command with no arguments, unlike the single-bundle variant,
            // which passes a key string.
            Cp.exec("UserCommands.bundleRouteFixedSide()");
        }
    }

    public static class ActionRouteFreeSide extends AbstractAction
    {
        protected Bundle bundle;

        public ActionRouteFreeSide(Bundle bundle)
        {
            super("Feasibility Route Free Side");
            this.bundle = bundle;
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            Cp.exec("com.velvevik.orbit.automation.router.BundleRoutePrep.prepareForRouting (OrbitIO.getCurDb(),  \"%s\", false, true);", bundle.getKeyStr());
        }
    }

    public static class ActionBundleSelRouteFreeSide extends AbstractAction
    {
        public ActionBundleSelRouteFreeSide()
        {
            super("Route Free Side of Selected");
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            Cp.exec("UserCommands.bundleRouteFreeSide()");
        }
    }

    public static class ActionSelectFreeEnclosedPins extends AbstractAction
    {
        protected Bundle bundle;

        public ActionSelectFreeEnclosedPins(Bundle bundle)
        {
            super("Select Enclosed Free Pins");
            this.bundle = bundle;
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            // A MutableInteger holds the count because the lambda below cannot assign to a local
            // variable.
            final MutableInteger num = MutableInteger.create(0);
            for (HierPin hp: bundle.getEnclosedFreePins())
            {
                // Each hierarchical path may expand to several full device paths, and each one
                // adds a selection entry and increments the count. For example, a pin whose path
                // resolves to three full paths adds 3 to the logged total.
                hp.getPath().getAllFullPaths().forEach((DevicePath fullPath) -> {
                    // The full path is turned into a string here and parsed back in selectHierPort
                    // against the current database.
                    BundleUI.selectHierPort(fullPath.toString(), hp.second.getKeyStr());
                    num.increment();
                });
            }

            ALog.logInfo("Selected %d pins", num.getValue());
            OrbitIO.getApp().refreshCurrentView(false);
        }
    }

    public static class ActionSelectFreePins extends AbstractAction
    {
        protected Bundle bundle;

        public ActionSelectFreePins(Bundle bundle)
        {
            super("Select Free Pins");
            this.bundle = bundle;
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            final MutableInteger num = MutableInteger.create(0);
            // Works the same way as the enclosed-pin action, but walks every free pin of the
            // bundle.
            for (HierPin hp: bundle.getFreePins())
            {
                hp.getPath().getAllFullPaths().forEach((DevicePath fullPath) -> {
                    BundleUI.selectHierPort(fullPath.toString(), hp.second.getKeyStr());
                    num.increment();
                });
            }

            ALog.logInfo("Selected %d pins", num.getValue());
            OrbitIO.getApp().refreshCurrentView(false);
        }
    }

    /**
     * Resolves the device path string and the pin key string in the current database, not in the
     * bundle's database, and adds the pair to that design's selection. It does not refresh the
     * view; both callers refresh once after all pins are added.
     */
    public static void selectHierPort(String devicePathString, String pinInstanceKeyStr)
    {
        final Db db = OrbitIO.getCurDb();
        final Selection s = Design.getSelection(db);
        DevicePath dp = DevicePath.fromString(db, devicePathString);
        PinInstance pi = db.getByKeyStr(PinInstance.class, pinInstanceKeyStr);
        s.add(dp, pi);
    }

    public static class ActionEditLayers extends AbstractAction
    {
        protected Bundle bundle;

        public ActionEditLayers(Bundle bundle)
        {
            super("Edit Layers");
            this.bundle = bundle;
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            // The bundle's current layers are preselected in a dialog built for its template's
            // substrate.
            HashSet<Layer> preSelected = new HashSet<>();
            preSelected.addAll(bundle.getLayers());
            LayerSelectorDlg lsd = LayerSelectorDlg.showMe(OrbitIO.getCurView(), bundle.getTemplate().getSubstrate(), preSelected);
            // Cancelling leaves the layers unchanged. On OK, every layer is cleared first and each
            // chosen layer is then added with its own Cp.exec call, so choosing none leaves the
            // bundle with no layers.
            if (lsd.getUserOked())
            {
                Cp.exec("%s.clearBundleLayer(curDb(), \"%s\")", BundleCommands.class.getName(), bundle.getKeyStr());
                lsd.getSelected().forEach((Layer l) -> {
                    final String layerKeyStr = l.getKeyStr();
                    Cp.exec("%s.addBundleLayer(curDb(), \"%s\", \"%s\")", BundleCommands.class.getName(), bundle.getKeyStr(), layerKeyStr);
                });
            }
        }
    }

    public static class ActionBundleSelEditLayers extends AbstractAction
    {
        public ActionBundleSelEditLayers()
        {
            super("Edit Layers Selected");
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            Cp.exec("UserCommands.bundleSelEditLayers()");
        }
    }

    public static class ActionEditBundles extends AbstractAction
    {
        protected Bundle mBundle;

        public ActionEditBundles(Bundle bundle)
        {
            super("Edit Bundles...");
            mBundle = bundle;
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            // Opens the bundle editor for the whole current database. The stored bundle is not
            // passed to it.
            Cp.exec("com.velvevik.orbit.ui.wb_route.BundleEditorDlg.createDialog(OrbitIO.getMainWin(), curDb()).setVisible(true)");
        }
    }

    public static class ActionEditBundleRake extends AbstractAction
    {
        protected Bundle mBundle;

        public ActionEditBundleRake(Bundle bundle)
        {
            super("Edit Rake Pattern");
            mBundle = bundle;
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            // Passes the current database and this bundle's key string to the rake decision
            // script.
            Cp.exec("com.velvevik.orbit.automation.router.BundleRakeUI.decideRake(OrbitIO.getCurDb(), \"%s\");", mBundle.getKeyStr());
        }
    }

    /**
     * An action group named "Zoom To" with one sub-action for each ZOOMTYPE.
     */
    public static class ActionZoomBundle extends AActionGroup
    {
        protected Bundle bundle;

        public static enum ZOOMTYPE
        {
            /**
             * BUNDLE zooms to the bounds of the whole path. FIXED and FREE zoom to the rake points
             * of that end.
             */
            BUNDLE, FIXED, FREE
        }

        public static class ActionZoomPartBundle extends AbstractAction
        {
            protected Bundle bundle;
            protected BundleUI.ActionZoomBundle.ZOOMTYPE ztype;

            public ActionZoomPartBundle(Bundle bundle, BundleUI.ActionZoomBundle.ZOOMTYPE ztype)
            {
                this.bundle = bundle;
                this.ztype = ztype;
                // The menu name is chosen from the type. There is no default case, so every enum
                // value needs its own case here.
                switch (ztype)
                {
                    case BUNDLE:
                        putValue(Action.NAME, "All");
                        break;
                    case FIXED:
                        putValue(Action.NAME, "Fixed End");
                        break;
                    case FREE:
                        putValue(Action.NAME, "Free End");
                        break;
                }
            }

            @Override
            public void actionPerformed(ActionEvent e)
            {
                switch (ztype)
                {
                    case BUNDLE:
                        ActionZoomBundle.zoomTo(bundle);
                        break;
                    case FIXED:
                        ActionZoomBundle.zoomTo(bundle, bundle.getFixedRakePtsList());
                        break;
                    case FREE:
                        ActionZoomBundle.zoomTo(bundle, bundle.getFreeRakePtsList());
                        break;
                }
            }

            /**
             * Yields the sub-actions in the order All, Fixed End, Free End, which becomes the
             * order of the group's items.
             */
            public static Iterator<Action> getActions(Bundle bundle)
            {
                ArrayList<Action> a = new ArrayList<>();
                a.add(new ActionZoomPartBundle(bundle, ZOOMTYPE.BUNDLE));
                a.add(new ActionZoomPartBundle(bundle, ZOOMTYPE.FIXED));
                a.add(new ActionZoomPartBundle(bundle, ZOOMTYPE.FREE));

                return a.iterator();
            }
        };

        public ActionZoomBundle(Bundle bundle)
        {
            putValue(Action.NAME, "Zoom To");
            this.bundle = bundle;
            addActions(ActionZoomPartBundle.getActions(bundle));

        }

        public static void zoomTo(Bundle bundle)
        {
            // The cast requires the current view to be a DesignView2D, and it runs before the null
            // checks.
            DesignCanvas2D dv2d = ((DesignView2D) OrbitIO.getCurView()).getCanvas();
            if (bundle == null || bundle.getPath() == null)
                return;

            // The path bounds are in template coordinates, so they are mapped with the transform
            // of the template's first hierarchical instance. When the template is placed several
            // times, the zoom goes to that first placement.
            AffineTransform trans = bundle.getTemplate().getHierarchicalInstances().next().getTransform();
            ARect rc = bundle.getPath().getBounds();
            rc = rc.transform(trans);
            // The world window is set to the path bounds exactly, with no margin, and the canvas
            // is refreshed.
            dv2d.getXForm().setWorld(rc);
            dv2d.refresh();

        }

        public static void zoomTo(Bundle bundle, List<APoint2D> rakePts)
        {
            DesignCanvas2D dv2d = ((DesignView2D) OrbitIO.getCurView()).getCanvas();
            if (rakePts == null)
                return;
            // Precondition: the list must hold at least one point. The box starts as the zero-size
            // rectangle at the first point and then expands to cover every point; the first point
            // repeats without effect.
            APoint2D pt = rakePts.get(0);
            ARect rc = new ARect(pt, pt);
            for (APoint2D p: rakePts)
                rc.expand(p);

            AffineTransform trans = bundle.getTemplate().getHierarchicalInstances().next().getTransform();
            rc = rc.transform(trans);

            // grow adds one micron, converted to internal units, so a single rake point or a row
            // of collinear points still gives a box with area before expand(1.5) and zoomTo.
            long min = Design.micronToInternal(bundle.getDb(), 1.0);
            rc.grow(min);
            rc.expand(1.5);
            dv2d.zoomTo(rc);
        }
    }

    public static class ActionSwapBundleSide extends AbstractAction
    {
        private Bundle mBundle;

        public ActionSwapBundleSide(Bundle bundle)
        {
            super("Swap Fix-Free End");
            mBundle = bundle;
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            final Db db = OrbitIO.getCurDb();
            // The scripted swap of the fixed and free ends runs inside a transaction named "Swap
            // Fix-Free End". The no-argument refresh follows once the transaction closes.
            try (DbHistory.DbTransaction trans = DbHistory.newDbTransaction(db, "Swap Fix-Free End"))
            {
                Cp.exec("Bundle.swapSide(curDb(), \"%s\")", mBundle.getKeyStr());
            }
            OrbitIO.getApp().refreshCurrentView();
        }
    }

    /**
     * Builds context-menu entries for a view click. With more than one selected bundle, it lists
     * the registry's items for the whole selection; otherwise it lists the items for the displayed
     * bundles under the clicked world point.
     */
    public static final OrbitGuiShortcutActionRegistry.ViewActionFactory ViewActionFactory = new OrbitGuiShortcutActionRegistry.ViewActionFactory()
    {

        @Override
        public Iterator<Object> getActions(Db db, Selection selection, APoint2D worldLoc)
        {
            Design design = Design.getDesign(db);
            OrbitGuiWS gws = OrbitIO.getOrbitIO().getWorkspace();
            ObjectActionRegistry oar = gws.getObjectActionRegistry();
            // Selected bundles are counted by their database class. With zero or one selected
            // bundle, the point-based branch runs.
            int selBundleCount = selection.getCount(db.getDbClass(Bundle.class));

            LinkedList<Object> actions = new LinkedList<Object>();

            if (selBundleCount > 1)
            {

                for (Iterator<JMenuItem> menuItems = oar.getJMenuItems(selection); menuItems.hasNext();)
                {
                    final JMenuItem menuItem = menuItems.next();
                    // Each selection item gets the count appended to both its text and its name.
                    // For example, three selected bundles turn "Delete Selected" into "Delete
                    // Selected (3)".
                    final String name = menuItem.getText() + " " + String.format("(%d)", selBundleCount);
                    menuItem.setText(name);
                    menuItem.setName(name);
                    actions.add(menuItem);
                }
            }
            else
            {
                APoint2D curLoc = worldLoc;
                // Without a world location no bundle can be hit, so an empty iterator is returned.
                // curLoc is only an alias for worldLoc.
                if (worldLoc == null)
                {
                    // not available. quit
                    return AEmptyItr.create();
                }

                List<HierInst<Bundle>> bundles = new ArrayList<HierInst<Bundle>>();

                // Add the bundles
                DeviceRegionMap.ObjectFilter filter = new DeviceRegionMap.ObjectFilter();
                filter.addDbClass(db.getDbClass(Bundle.class));
                // The filter limits the hits to the Bundle class, and the instanceof check below
                // still guards the cast.
                for (HierInst<DbObject> hierInst: design.getObjectsAt(curLoc, filter))
                {
                    DbObject dbo = hierInst.getDbObject();
                    if (dbo instanceof Bundle)
                    {
                        Bundle b = (Bundle) dbo;
                        List<Layer> layers = b.getLayers();
                        boolean display = false;

                        ViewColorizer colorizer = OrbitIO.getCurColorizer();
                        // A bundle is kept only if at least one of its layers is displayed by the
                        // current colorizer. A bundle with no layers keeps display false and is
                        // skipped.
                        for (Layer l: layers)
                        {
                            display |= colorizer.getDisplay(l);
                        }
                        if (!display)
                            continue;

                        // The bundle is rewrapped with its hierarchical path so the registry
                        // receives a typed HierInst<Bundle>.
                        bundles.add(HierInst.create(hierInst.getPath(), (Bundle) b));
                    }
                }

                for (HierInst<Bundle> hierBundle: bundles)
                {
                    Bundle b = hierBundle.getDbObject();
                    JMenu menu = null;
                    // When two or more bundles are hit, each one gets a submenu "Bundle - name".
                    // With one bundle, its items go straight into the top-level list. In both
                    // cases each item's text and name gain a "(name)" suffix, such as "Delete
                    // (B1)".
                    if (bundles.size() > 1)
                    {
                        menu = new JMenu("Bundle - " + b.getName());
                        actions.add(menu);
                    }

                    for (Iterator<JMenuItem> menuItems = oar.getJMenuItems(hierBundle); menuItems.hasNext();)
                    {
                        final JMenuItem menuItem = menuItems.next();
                        final String name = menuItem.getText() + " " + String.format("(%s)", b.getName());
                        menuItem.setText(name);
                        menuItem.setName(name);
                        if (menu != null)
                        {
                            menu.add(menuItem);
                        }
                        else
                        {
                            actions.add(menuItem);
                        }
                    }

                    if (menu != null)
                    {
                        // beautify is applied only to the submenus built here.
                        OrbitIO.getGuiWorkspace().beautify(menu);
                    }
                }
            }

            return actions.iterator();
        }

        @Override
        public String getGroupName()
        {
            // The label under which the registry groups these view actions.
            return "Bundle Actions";
        }
    };
}
