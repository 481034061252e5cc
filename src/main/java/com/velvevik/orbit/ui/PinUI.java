/*
 * Builds the right-click menu entries for pins and pin templates in the layout view, and supplies
 * the Swing actions and label helpers those entries use. getActions reads the selection and, when
 * a world location is given, the device port under that point. A pin under the cursor with nothing
 * selected gets net entries. Selected pin instances get swap, net, delete, copy/move, show,
 * fanout, connection and bundling entries, and selected pin templates get a select entry. Menu
 * labels come from getTextForPin and its list variants, which call each pin Pin, Via or Finger by
 * its template type and merge a list into one slash-joined phrase.
 */
package com.velvevik.orbit.ui;

import com.velvevik.acl.APair;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbClass;
import com.velvevik.acl.db.DbHistory;
import com.velvevik.acl.db.Selection;
import com.velvevik.acl.db.Selectors;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.PortTemplate;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.ARect;
import com.velvevik.acl.ui.ActionOnPlaceableItem;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierInst;
import com.velvevik.orbit.HierPin;
import com.velvevik.orbit.ObjectActionRegistry;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.ShowMeTheWay;
import com.velvevik.orbit.automation.AutoBundleNetUI;
import com.velvevik.orbit.ui.core.OrbitGuiWS;

import java.awt.event.ActionEvent;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JMenuItem;

public class PinUI
{
   private PinUI() {}

   public static final OrbitGuiShortcutActionRegistry.ViewActionFactory ViewActionFactory = new OrbitGuiShortcutActionRegistry.ViewActionFactory()
   {
      @Override
      public Iterator<Object> getActions(Db db, Selection selection, APoint2D worldLoc) {
         OrbitGuiWS gws = (OrbitGuiWS) OrbitIO.getOrbitIO().getWorkspace();
         ObjectActionRegistry oar = gws.getObjectActionRegistry();
         DbClass pinInstClass = db.getDbClass(PinInstance.class);
         int selPinCount = selection.getCount(pinInstClass);
         // Counts selected items of every class; it is used only to tell whether anything at all
         // is selected.
         int selItemCount = (int) selection.getCountTotal();
         HierInst<PinInstance> bestPin = null;
         // Hit-testing happens only when a click location exists, by passing a zero-size rectangle
         // at that point to the device port selector.
         if (worldLoc != null) {
            ARect worldPtRect = new ARect(worldLoc, worldLoc);
            bestPin = ((HierInst<PinInstance>) Selectors.DevicePortSelector.getBestAt(db, worldPtRect));
         }
         if (bestPin != null && ((DevicePath) bestPin.getPath()) == null)
         {
            // Because we are ruling out a Package POrt here
            bestPin = null;
         }
         LinkedList<Object> actions = new LinkedList<Object>();
         // The per-pin entries appear only when nothing is selected, so clicking a pin while
         // something else is selected gives none of them.
         if (selItemCount == 0 && bestPin != null)
         {
            DevicePath path = (DevicePath) ((HierInst<PinInstance>) bestPin).first;
            PinInstance pin = bestPin.second;
            PinTemplate pinT = pin.getPinTemplate();
            // Scans the registry's items for the pin's template at this device path and keeps only
            // the one titled exactly "Set Pin's Net...". It is relabelled from the pin type and
            // name, for example "Set Via A1's Net...", and every other item is dropped.
            for (JMenuItem mi : oar.getJMenuItems(new HierInst<PinTemplate>((DevicePath) bestPin
               .getPath(), ((PinInstance) bestPin.getDbObject()).getPinTemplate())))
            {
               if (mi.getText().equals("Set Pin's Net..."))
               {
                  String text = String.format("Set %s %s's Net...", getTextForPin((PinInstance) bestPin
                     .getDbObject()), ((PinInstance) bestPin.getDbObject()).getName());
                  mi.setText(text);
                  actions.add(mi);
               }
            }
            actions.add(new OrbitGuiObjectActionRegistry.ActionSelectNetOfPort(path, pinT));
         }
         // pinText names the whole pin selection, for example "Pins/Via" for two pins and a via,
         // and labels each selection entry below.
         List<PinInstance> selPinInsts = selection.get(PinInstance.class).stream().collect(Collectors.toList());
         String pinText = getTextForPinInstanceList(selPinInsts);
         if (selPinCount > 0)
         {
            // Swap is offered only for exactly two selected pins, and the action from SwapPinsUI
            // gets its NAME overwritten.
            if (selPinCount == 2)
            {
               Action a = SwapPinsUI.getSwapSelectedPinsAction();
               a.putValue(Action.NAME, "Swap Nets");
               actions.add(a);
            }
            // The set-net actions come from the selection-based factory, called with a null second
            // argument, and are added in the order it returns them.
            for (Action a : AUtil.arrayList(SetPinNetUI.ActionFactorySelection.getActions(selection, null)))
            {
               actions.add(a);
            }
            actions.add(new ActionOnPlaceableItem(selection, selPinCount, "Pin",
               ActionOnPlaceableItem.ACTION.DELETE_SEL, false, "",
               String.format("Delete Selected %s", pinText)));
            // Copy/move is offered only when all selected pins belong to a single device path
            if (selection.getSelectedHierInsts(PinInstance.class).stream().map(HierInst::getPath).distinct().limit(2)
               .count() == 1)
            {
               // limit(2) stops the stream once a second distinct path appears, so the count is 1
               // only when every selected pin shares one path. The two MOVE_SEL_INT entries differ
               // only in the "true,false" versus "false,false" argument string, which is what
               // separates interactive copy from interactive move.
               actions.add(new ActionOnPlaceableItem(selection, pinInstClass, ActionOnPlaceableItem.ACTION.COPY,
                  String.format("Copy %s...", pinText)));
               actions.add(new ActionOnPlaceableItem(selection, selPinCount, "Pin",
                  ActionOnPlaceableItem.ACTION.MOVE_SEL_INT, true, "true,false",
                  String.format("Copy %s Interactively", pinText)));
               actions.add(new ActionOnPlaceableItem(selection, pinInstClass, ActionOnPlaceableItem.ACTION.MOVE,
                  String.format("Move %s...", pinText)));
               actions.add(new ActionOnPlaceableItem(selection, selPinCount, "Pin",
                  ActionOnPlaceableItem.ACTION.MOVE_SEL_INT, true, "false,false",
                  String.format("Move %s Interactively", pinText)));
            }
            actions.add(new ActionShowMeSelectedPorts(selection, pinText));
            JMenuItem fanoutViaMenueitem = new JMenuItem(new ActionFanoutVias(selection));
            actions.add(fanoutViaMenueitem);
            JMenuItem fanoutBumpMenueitem = new JMenuItem(new ActionFanoutBumps(selection, worldLoc));
            actions.add(fanoutBumpMenueitem);
         }
         if (selPinCount > 0)
         {
            Action ratAction = new ActionShowRatsOnPin(selection);
            JMenuItem showRatsOnN = new JMenuItem(ratAction);
            showRatsOnN.setText(String.format("Show Connections on (%d)", selPinCount));
            actions.add(showRatsOnN);
            JMenuItem autoBundle = new JMenuItem(new ActionAutoBundle(selection));
            autoBundle.setText(String.format("Auto Bundle (%d)", selPinCount));
            actions.add(autoBundle);
            // The explicit select entry is added only when this menu works on a selection other
            // than the live selection of the current database.
            if (selection != Selection.getCurrentSelectionForDb(OrbitIO.getCurDb()))
            {
               Action a = new OrbitGuiObjectActionRegistry.ActionSelectMultiDbObject<PinInstance>(selection,
                  PinInstance.class);
               a.putValue(Action.NAME, String.format("Select %s (%d)", pinText, selection.getCount(PinInstance.class)));
               actions.add(a);
            }
            Selection.SelSet selPins = selection.getSelSet(PinInstance.class);
            // Assign power/ground is offered only when all selected pins lie on one device path,
            // and that path is handed to the dialog action.
            if (selPins.getDevicePathIfOnlyOne() != null)
            {
               actions.add(AssignPwrGndDlg.getAction(selPins.getDevicePathIfOnlyOne()));
            }
         }
         int selPinTemplateCnt = selection.getCount(db.getDbClass(PinTemplate.class));
         // Pin templates are counted apart from pin instances. Their select entry needs a
         // selection other than the database's current one, looked up here with false.
         if (selPinTemplateCnt > 0 && selection != Selection.getCurrentSelectionForDb(db, false))
         {
            List<PinTemplate> pts = selection.get(PinTemplate.class).stream().collect(Collectors.toList());
            Action a = new OrbitGuiObjectActionRegistry.ActionSelectMultiDbObject<PinTemplate>(selection,
               PinTemplate.class);
            a.putValue(Action.NAME,
               String.format("Select %s (%d)", getTextForPinTemplateList(pts), pts.size()));
            actions.add(a);
         }
         // The iterator is empty when no condition above applied.
         return actions.iterator();
      }
       
      @Override
      public String getGroupName() {
         return "Pin Actions";
      }
   };

   /**
    * Label for a missing template or one with no database; getTextForPinTemplateList never
    * pluralises it.
    */
   private static final String INVALID_PIN = "<invalid>";

   /**
    * Adds each selected hierarchical pin instance to the ShowMeTheWay display; the selection is
    * read when the action fires, not when the menu is built.
    */
   public static class ActionShowMeSelectedPorts extends AbstractAction
   {
      private Selection mSelection;

      public ActionShowMeSelectedPorts(Selection selection, String pinText) {
         super(String.format("Show Me Selected %s", pinText), OrbitIcons.SHOW_ME);
         mSelection = selection;
      }

      @Override
      public void actionPerformed(ActionEvent e) {
         mSelection.getSelectedHierInsts(PinInstance.class)
            .forEach(pinInst -> ShowMeTheWay.addHierPin(HierPin.forHPin(pinInst)));
      }
   }

   /**
    * Adds every port template of one pin template, under the given device path, to the
    * ShowMeTheWay display.
    */
   public static class ActionShowMePorts extends AbstractAction
   {
      protected PinTemplate pinT;
      protected DevicePath path;

      public ActionShowMePorts(DevicePath path, PinTemplate pinT) {
         super("Show Me", OrbitIcons.SHOW_ME);
         this.pinT = pinT;
         this.path = path;
      }

      @Override
      public void actionPerformed(ActionEvent e) {
         pinT.getPortTemplates().forEach(portT -> ShowMeTheWay.addHierPort(path, portT));
      }
   }

   public static class ActionShowMePort extends AbstractAction
   {
      protected PortTemplate portT;
      protected DevicePath path;

      public ActionShowMePort(DevicePath path, PortTemplate port) {
         super("Show Me");
         this.portT = port;
         this.path = path;
      }

      @Override
      public void actionPerformed(ActionEvent e) {
         ShowMeTheWay.addHierPort(path, portT);
      }
   }

   /**
    * Opens the fanout dialog on the database that is current when the action fires, with the
    * selection captured when the menu was built.
    */
   public static class ActionFanoutVias extends AbstractAction
   {
      protected Selection mSelection;

      public ActionFanoutVias(Selection s) {
         super("Fanout Vias...");
         this.mSelection = s;
      }

      @Override
      public void actionPerformed(ActionEvent e) {
         Db db = OrbitIO.getCurDb();
         CreateFanoutsUI dlg = new CreateFanoutsUI(OrbitIO.getMainWindow(), db, mSelection);
         dlg.setVisible(true);
      }
   }

   /**
    * Keeps the menu's click location, which is null when the menu was built without one, and
    * passes it on to the bump dialog.
    */
   public static class ActionFanoutBumps extends AbstractAction
   {
      protected final Selection mSelection;
      protected final APoint2D mRefWorldLoc;

      public ActionFanoutBumps(Selection s, APoint2D worldLoc) {
         super("Bumps for All Layer Shapes");
         this.mSelection = s;
         this.mRefWorldLoc = worldLoc;
      }

      @Override
      public void actionPerformed(ActionEvent e) {
         Db db = OrbitIO.getCurDb();
         CreateFanoutBumpsUI dlg = new CreateFanoutBumpsUI(OrbitIO.getMainWindow(), db, mSelection, mRefWorldLoc);
         dlg.setVisible(true);
      }
   }

   public static class ActionShowRatsOnPin extends AbstractAction
   {
      protected Selection mSelection;

      public ActionShowRatsOnPin(Selection s) {
         super("Show Connections on", OrbitIcons.SHOW_RATS);
         mSelection = s;
      }

      @Override
      public void actionPerformed(ActionEvent e) {
         // Every script command runs inside one named database transaction, which
         // try-with-resources closes even if a command throws.
         try (DbHistory.DbTransaction dbT = DbHistory.newDbTransaction(OrbitIO.getCurDb(),
            "Show Connections on Selected Devices and Pins"))
         {
            // Creates a temporary script object, adds each selected pin by key string and escaped
            // device path, shows the connections, then unsets the variable so no script state is
            // left behind.
            Cp.exec("_show = new com.velvevik.acl.edaMgrs.HConnEngine.ShowOnDevicesOrPins();");
            for (HierInst<PinInstance> pin : mSelection.getSelectedHierInsts(PinInstance.class))
            {
               Cp.exec("_show.addPin(\"%s\", \"%s\");",
                  pin.getDbObject().getKeyStr(),
                  pin.getPath().escapedString());
            }
            Cp.exec("_show.showOn();");
            Cp.exec("unset(\"_show\");");
         }
         // Update the Layout Display Pane
         OrbitIO.getApp().refreshCurrentView(false);
      }
   }

   /**
    * Built without a name; the menu code sets its text, for example "Auto Bundle (3)".
    */
   public static class ActionAutoBundle extends AbstractAction
   {
      protected Selection mSelection;

      public ActionAutoBundle(Selection s) {
         this.mSelection = s;
      }

      @Override
      public void actionPerformed(ActionEvent e) {
         AutoBundleNetUI.go(mSelection);
      }
   }

   /**
    * Sort key for the labels. It holds every singular, plural and INVALID_PIN, so each label made
    * below has an entry.
    */
   private static final Map<String, Integer> TEXT2INDEX = AUtil
      .indexMap(new String[]{"Pin", "Pins", "Via", "Vias", "Finger", "Fingers", INVALID_PIN});

   /**
    * VIA_PIN_TYPE is checked before FINGER_PIN_TYPE, so a type found in both sets reads "Via"; any
    * other valid type reads "Pin".
    */
   public static String getTextForPin(PinTemplate pt) {
      if (pt == null || pt.getDb() == null)
      {
         return INVALID_PIN;
      }
      if (Selectors.VIA_PIN_TYPE.contains(pt.getType()))
      {
         return "Via";
      }
      else if (Selectors.FINGER_PIN_TYPE.contains(pt.getType()))
      {
         return "Finger";
      }
      else
      {
         return "Pin";
      }
   }

   /**
    * pinInst must be non-null; a null template yields INVALID_PIN.
    */
   public static String getTextForPin(PinInstance pinInst) {
      return getTextForPin(pinInst.getPinTemplate());
   }

   /**
    * Labels each template, counts repeats, adds "s" to any label seen more than once, orders them
    * by TEXT2INDEX and joins them with "/". For example Pin, Pin, Via groups to Pin=2 and Via=1,
    * which become "Pins" and "Via". An empty list gives "".
    */
   public static String getTextForPinTemplateList(List<PinTemplate> ptList) {
      return ptList.stream().map(PinUI::getTextForPin)
         .collect(Collectors.groupingBy(Function.identity(), Collectors.counting())).entrySet().stream()
         .map(e -> {
            if (e.getValue() > 1 && !e.getKey().equals(INVALID_PIN))
               return e.getKey() + "s";
            else
               return e.getKey();
         }).sorted((a, b) -> Integer.compare(TEXT2INDEX.get(a).intValue(), TEXT2INDEX.get(b).intValue()))
         .collect(Collectors.joining("/"));
   }

   /**
    * Maps each instance to its template so the labels follow the template type.
    */
   public static String getTextForPinInstanceList(List<PinInstance> pinInstList) {
      return getTextForPinTemplateList(pinInstList.stream().map(PinInstance::getPinTemplate)
         .collect(Collectors.toList()));
   }

   /**
    * Uses the second element of each pair, the template, and ignores the path.
    */
   public static String getTextForPinHierList(List<HierInst<PinTemplate>> pinHierList) {
      return getTextForPinTemplateList(pinHierList.stream().map(APair::getSecond).collect(Collectors.toList()));
   }
}
