package com.velvevik.orbit.ui;

import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbClass;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.Selector;
import com.velvevik.acl.db.Selectors;
import com.velvevik.acl.db.std.DbObjectRatio;
import com.velvevik.acl.db.std.Floorplan;
import com.velvevik.acl.db.std.FloorplanPin;
import com.velvevik.acl.db.std.Interface;
import com.velvevik.acl.db.std.Personality;
import com.velvevik.acl.db.std.PersonalityMap;
import com.velvevik.acl.ui.AColorIcon;
import com.velvevik.acl.ui.AHorizDivider;
import com.velvevik.acl.ui.DbDialog;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.orbit.OrbitIO;

import java.awt.Color;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class InterfaceTreeUI extends DbDialog
{
    /**
     * Passed to each IO personality edit command; when true, the edit also applies to child
     * interfaces. It follows the checkbox below.
     */
    protected boolean mEditsEffectDecendents = true;
    protected JCheckBox mEditsEffectDecendentsCheckbox = null;
    protected Floorplan mSelectedFloorplan = null;
    protected List<DbObject> mSubstratePersonalities = null;
    protected boolean mChangingDbObjects = false;

    /**
     * Fills the choice list for the ratio panel with the PORT personalities of the selected
     * floorplan's device template. A floorplan must be selected.
     */
    public void populateSubstratePersonalities()
    {
        mSubstratePersonalities = (List) Personality.getPersonalities(mSelectedFloorplan.getDeviceTemplate(), Personality.Type.PORT).collect(
                Collectors.toCollection(ArrayList::new));
        Collections.sort(mSubstratePersonalities, DbObject.CompareKeyStr);
        // Null is inserted after sorting, so the comparator never sees it and it stays first,
        // where it stands for <NONE>.
        mSubstratePersonalities.add(0, null);
    }

    public static final Color ColorOk;
    public static final Color ColorWarn;
    public static final Color ColorErr;

    public class FloorplanPanel extends JPanel
    {
        /**
         * Width, in columns, of each read-only count field.
         */
        protected static final int NUM_COLS = 12;
        protected JTextField mPinCount = null; // number of floorplan pins
        protected JTextField mActualIOCount = null;
        protected JTextField mRequiredIOCount = null;
        protected DbObjectListPanel mIOPersonalitiesListPanel = null;
        protected RulesRatioPanel mRulesRatioPanel = null;
        protected PersonalityRatioAdaptor mPersonalityRatioAdaptor = null;
        /**
         * Together these hold the last ratio rows copied from the ratio panel, one list per
         * column.
         */
        protected List<DbObject> copiedObject1s = null;
        protected List<DbObject> copiedObject2s = null;
        protected List<Integer> copiedNums = null;
        protected List<Integer> copiedDems = null;
        protected List<Double> copiedTols = null;
        // copied personalities for paste
        protected List<DbObject> copiedPersonalitiesList = null;

        public FloorplanPanel()
        {
            super();
            init();
        }

        private void init()
        {

            GridBagManager l = GridBagManager.layout(this);
            l.addNl(new AHorizDivider("Floorplan Details"), GridBagManager.FILLX_REMAINX);
            l.push("Pin Count", GridBagManager.FILLX);
            mPinCount = new JTextField("", NUM_COLS);
            mPinCount.setEditable(false);
            l.add(mPinCount, GridBagManager.FILLX);
            mPinCount.setToolTipText("The total number of floorplan pins in this floorplan including any in children/descendent floorplans.");
            l.pop();

            l.push("IO Count", GridBagManager.FILLX);
            JLabel label;
            label = new JLabel("Required:");
            l.add(label, GridBagManager.LEFT);
            mRequiredIOCount = new JTextField("", NUM_COLS);
            mRequiredIOCount.setEditable(false);
            mRequiredIOCount.setToolTipText("The total number of floorplan pins needed at this level of the floorplan hierarchy, as specified by the Edit dialog for the interface that owns this floorplan.");
            l.add(mRequiredIOCount, GridBagManager.FILLX);
            label = new JLabel("Actual:");
            l.add(label, GridBagManager.LEFT);
            mActualIOCount = new JTextField("", NUM_COLS);
            mActualIOCount.setEditable(false);
            mActualIOCount.setToolTipText("The actual number of io pins at this level of the floorplan hierarchy. IO Pins must match the personality/ies specified in the 'IO Personalities' List below to be counted.");
            l.add(mActualIOCount, GridBagManager.FILLX);
            l.popNl();

            JPanel ioPanel;
            ioPanel = l.push("IO Personalities Filter", GridBagManager.FILLALL.width(2));
            ioPanel.setToolTipText("List personalities (or NONE) that are valid for use in this floorplan. If this field is blank, then pins of all peronalities (or NONE) will be considered for globbing.");
            mIOPersonalitiesListPanel = new DbObjectListPanel(mDb, new IOPersonailtiesListener());
            l.add(mIOPersonalitiesListPanel, GridBagManager.FILLALL_REMAINX);
            mIOPersonalitiesListPanel.setToolTipText("List personalities (or NONE) that are valid for use in this floorplan. If this field is blank, then pins of all peronalities (or NONE) will be considered for globbing.");

            l.newline();
            mEditsEffectDecendentsCheckbox = new JCheckBox("Edit affect all child interfaces");
            mEditsEffectDecendentsCheckbox.setSelected(mEditsEffectDecendents);
            mEditsEffectDecendentsCheckbox.addActionListener(mEditsEffectDecendentsPopListener);
            l.addNl(mEditsEffectDecendentsCheckbox, GridBagManager.LEFT_REMAINX);
            l.popNl();

            l.push("Ratios", GridBagManager.FILLALL.width(2));
            mPersonalityRatioAdaptor = new PersonalityRatioAdaptor();
            mRulesRatioPanel = new RulesRatioPanel(mDb, mPersonalityRatioAdaptor);
            l.add(mRulesRatioPanel, GridBagManager.FILLALL);
            l.popNl();
        }

        protected ActionListener mEditsEffectDecendentsPopListener = e ->
        {
            // Keeps the field in step with the checkbox, since the commands read the field, not
            // the checkbox.
            mEditsEffectDecendents = mEditsEffectDecendentsCheckbox.isSelected();
        };

        // adaptor for the ratio panel. The rules in the rules ratio panel are table of pair of personalities.
        public class PersonalityRatioAdaptor implements RulesRatioPanel.RulesRatioListener
        {
            @Override
            public String getTitle()
            {
                return "Pin Personality Ratio";
            }

            @Override
            public int getNumRatios()
            {
                // Reports no rows while no floorplan is selected. The per-row methods below assume
                // one is selected.
                return mSelectedFloorplan == null ? 0 : mSelectedFloorplan.numPersonailityRatios();
            }

            @Override
            public String getPairText(int row)
            {
                DbObjectRatio pRatio = mSelectedFloorplan.getPersonalityRatio(row);
                // A null side of the pair is shown as <NONE>.
                String name1 = "<NONE>";
                if( pRatio.getDbObject1() != null )
                    name1 = ((Personality) pRatio.getDbObject1()).getName();
                String name2 = "<NONE>";
                if( pRatio.getDbObject2() != null )
                    name2 = ((Personality) pRatio.getDbObject2()).getName();
                return name1 + " : " + name2;
            }

            @Override
            public Color getBackgroundColor(int row, int column)
            {
                // The first two columns are never coloured; only the actual-value columns are
                // graded.
                if( column < 2 )
                    return null;
                DbObjectRatio pRatio = mSelectedFloorplan.getPersonalityRatio(row);
                // A zero count on either side is an error outright. This also keeps the division
                // below from ever having a zero denominator.
                if( mSelectedFloorplan.getPersonalityCount((Personality) pRatio.getDbObject1()) == 0
                        || mSelectedFloorplan.getPersonalityCount((Personality) pRatio.getDbObject2()) == 0 )
                    return ColorErr;
                // The actual count ratio is graded against the rule, e.g. 6 pins of the first
                // personality against 3 of the second gives 2.0.
                switch( pRatio.characterizeMatch((double) mSelectedFloorplan.getPersonalityCount((Personality) pRatio.getDbObject1())
                        / (double) mSelectedFloorplan.getPersonalityCount((Personality) pRatio.getDbObject2())) ) {
                case Exact:
                    return ColorOk;
                case WithinTolerance:
                    return ColorWarn;
                default:
                    return ColorErr;
                }
            }

            @Override
            public void removeRatio(int row)
            {
                DbObjectRatio pRatio = mSelectedFloorplan.getPersonalityRatio(row);
                Cp.exec("com.velvevik.acl.db.std.DbObjectRatio.delete(curDb(), \"" + pRatio.getKeyStr() + "\");");
            }

            @Override
            public List<DbObject> getList()
            {
                return mSubstratePersonalities;
            }

            @Override
            public String getText(DbObject obj)
            {
                if( obj instanceof Personality )
                    return ((Personality) obj).getName();
                // Objects that are not personalities fall back to their key string.
                return obj.getKeyStr();
            }

            @Override
            public Icon getIcon(DbObject obj)
            {
                if( obj instanceof Personality ) {
                    Color c = ((Personality) obj).getColor();
                    return new AColorIcon(16, 16, c);
                }
                return null;
            }

            @Override
            public void setRatio(DbObject obj1, DbObject obj2, int r1, int r2, double tolerance)
            {
                // A pair can already be stored in either order, so look it up as given and then
                // reversed; reversed records that the stored ratio runs obj2 : obj1.
                DbObjectRatio pRatio = mSelectedFloorplan.find((Personality) obj1, (Personality) obj2);
                boolean reversed = false;
                if( pRatio == null ) {
                    pRatio = mSelectedFloorplan.find((Personality) obj2, (Personality) obj1);
                    reversed = pRatio != null;
                }
                // No ratio in either order exists yet, so one is created. A null side is keyed as
                // <NONE>. The class name comes from obj2 when it is set, otherwise from obj1, and
                // stays empty when both are null.
                if( pRatio == null ) {
                    String simpleName = "";
                    String key1 = "<NONE>";
                    if( obj1 != null ) {
                        key1 = obj1.getKeyStr();
                        simpleName = obj1.getClass().getSimpleName();
                    }
                    String key2 = "<NONE>";
                    if( obj2 != null ) {
                        key2 = obj2.getKeyStr();
                        simpleName = obj2.getClass().getSimpleName();
                    }
                    Cp.exec("com.velvevik.acl.db.std.DbObjectRatio.create(curDb(), \"%s\", \"%s\", \"%s\", \"%s\", \"%s\");",
                            mSelectedFloorplan.getClass().getSimpleName(), mSelectedFloorplan.getKeyStr(), simpleName, key1, key2);
                    // The new ratio is fetched again in the order asked for, so reversed stays
                    // false and the numbers are written unswapped.
                    pRatio = mSelectedFloorplan.find((Personality) obj1, (Personality) obj2);
                }
                // A reversed match gets its numerator and denominator swapped so its own
                // orientation holds: asking for A:B = 2:1 against a stored B:A writes 1, 2.
                if( reversed )
                    Cp.exec("com.velvevik.acl.db.std.DbObjectRatio.setRatio(curDb(), \"%s\", %d, %d, %f);", pRatio.getKeyStr(), r2, r1, tolerance);
                else
                    Cp.exec("com.velvevik.acl.db.std.DbObjectRatio.setRatio(curDb(), \"%s\", %d, %d, %f);", pRatio.getKeyStr(), r1, r2, tolerance);
                mRulesRatioPanel.refresh();
            }

            @Override
            public DbObject getDbObject1(int row)
            {
                return mSelectedFloorplan.getPersonalityRatio(row).getDbObject1();
            }

            @Override
            public DbObject getDbObject2(int row)
            {
                return mSelectedFloorplan.getPersonalityRatio(row).getDbObject2();
            }

            @Override
            public int getRatioNumerator(int row)
            {
                return mSelectedFloorplan.getPersonalityRatio(row).getRatioNumerator();
            }

            @Override
            public int getRatioDenominator(int row)
            {
                return mSelectedFloorplan.getPersonalityRatio(row).getRatioDenominator();
            }

            @Override
            public double getTolerance(int row)
            {
                return mSelectedFloorplan.getPersonalityRatio(row).getTolerance();
            }

            @Override
            public String getActualText(int row)
            {
                DbObjectRatio pRatio = mSelectedFloorplan.getPersonalityRatio(row);
                // With no pins of the second personality there is nothing to divide by, so the raw
                // counts are shown instead, e.g. "5 : 0".
                if( mSelectedFloorplan.getPersonalityCount((Personality) pRatio.getDbObject2()) == 0 )
                    return mSelectedFloorplan.getPersonalityCount((Personality) pRatio.getDbObject1()) + " : " + mSelectedFloorplan.getPersonalityCount((Personality) pRatio.getDbObject2());
                double ratio = (double) mSelectedFloorplan.getPersonalityCount((Personality) pRatio.getDbObject1())
                        / (double) mSelectedFloorplan.getPersonalityCount((Personality) pRatio.getDbObject2());
                // Shown to two decimals, e.g. counts 7 and 3 give "2.33".
                return String.format("%.2f", ratio);
            }

            @Override
            public boolean enableCopyPaste()
            {
                return true;
            }

            @Override
            public void copyObjects(List<DbObject> obj1List, List<DbObject> obj2List, List<Integer> numList, List<Integer> demList, List<Double> tolList)
            {
                // Keeps the lists passed in as one copied set; each paste getter returns its part,
                // and all return null until something is copied.
                copiedObject1s = obj1List;
                copiedObject2s = obj2List;
                copiedNums = numList;
                copiedDems = demList;
                copiedTols = tolList;
            }

            @Override
            public List<DbObject> getPasteObject1s()
            {
                return copiedObject1s;
            }

            @Override
            public List<DbObject> getPasteObject2s()
            {
                return copiedObject2s;
            }

            @Override
            public List<Integer> getNums()
            {
                return copiedNums;
            }

            @Override
            public List<Integer> getDems()
            {
                return copiedDems;
            }

            @Override
            public List<Double> getTols()
            {
                return copiedTols;
            }
        }

        /**
         * Refreshes every field from mSelectedFloorplan, which must not be null here.
         */
        public void update()
        {

            mPinCount.setText(Integer.toString(mSelectedFloorplan.getNumFloorplanPins()));
            mRequiredIOCount.setText(Integer.toString(mSelectedFloorplan.getMyInterface().getExpectedIOCount()));
            mActualIOCount.setText(mSelectedFloorplan.getIOCountStr(true));
            try {
                // Green only when the actual IO count equals the interface's expected count. Any
                // mismatch, or data the floorplan reports as invalid, shows red.
                if( mSelectedFloorplan.getMyInterface().getExpectedIOCount() == mSelectedFloorplan.getIOCount(true) ) {
                    mActualIOCount.setBackground(ColorOk);
                } else {
                    mActualIOCount.setBackground(ColorErr);
                }
            } catch( Floorplan.InvalidDataException e ) {
                mActualIOCount.setBackground(ColorErr);
            }
            mIOPersonalitiesListPanel.refresh();
            mRulesRatioPanel.refresh();
            populateSubstratePersonalities();
        }

        public void removeRatiosContaining(DbObject obj)
        {
            // Walks from the last row to the first, so a removal cannot shift rows not yet
            // visited. Matching is by reference, and a null argument removes every ratio with a
            // <NONE> side.
            for( int i = mPersonalityRatioAdaptor.getNumRatios() - 1; i >= 0; --i ) {
                if( mPersonalityRatioAdaptor.getDbObject1(i) == obj || mPersonalityRatioAdaptor.getDbObject2(i) == obj )
                    mPersonalityRatioAdaptor.removeRatio(i);
            }
        }

        public class IOPersonailtiesListener implements DbObjectListPanel.DbObjectListListener
        {
            @Override
            public String getTitle()
            {
                return "IO Personailties";
            }

            @Override
            public String getUserObjectName()
            {
                return "Pin Personality";
            }

            @Override
            public List<DbObject> getObjects()
            {
                if( mSelectedFloorplan == null )
                    return null;
                // Each PORT personality mapped to this floorplan appears once, even when several
                // maps point at it.
                List<Personality> perList = (List) PersonalityMap.getPersonalities(Personality.Type.PORT, mSelectedFloorplan).map(PersonalityMap::getPersonality).distinct().collect(
                        Collectors.toCollection(ArrayList::new));
                List<DbObject> objList = new ArrayList<>();
                // A null entry stands for <NONE> and appears only when the floorplan's
                // include-NONE flag is set.
                if( mSelectedFloorplan.getIncludeNoneInIOPersonalityList() )
                    objList.add(null);
                objList.addAll(perList);
                // An empty result is shown as a single <NONE> entry, so the list is never blank.
                if( objList.isEmpty() )
                    objList.add(null);
                return objList;
            }

            @Override
            public String cellText(DbObject obj)
            {
                if( obj == null )
                    return "<NONE>";
                if( obj instanceof Personality )
                    return ((Personality) obj).getName();
                return null;
            }

            @Override
            public Color cellIconColor(DbObject obj, boolean isSelected)
            {
                if( obj instanceof Personality )
                    return ((Personality) obj).getColor();
                return null;
            }

            @Override
            public void addObject(DbObject obj)
            {
                // Adding null turns on the floorplan's include-NONE flag rather than adding a
                // personality. mEditsEffectDecendents decides whether the edit also reaches child
                // interfaces.
                if( obj == null ) {
                    Cp.exec("com.velvevik.acl.db.std.Floorplan.setIncludeNoneInIOPersonalityList(curDb(), \"%s\", true, %s);", mSelectedFloorplan.getKeyStr(),
                            Boolean.toString(mEditsEffectDecendents));
                } else {
                    // Non-personalities and personalities owned by a different device template are
                    // ignored without notice.
                    if( !(obj instanceof Personality) || !mSelectedFloorplan.getDeviceTemplate().equals(((Personality) obj).getOwner()) )
                        return;
                    Cp.exec("com.velvevik.orbit.ui.PersonalityUI.addFloorplanToPersonality(\"%s\", \"%s\", \"%s\", %s);", Floorplan.class.getSimpleName(), mSelectedFloorplan.getKeyStr(), obj.getKeyStr(),
                            Boolean.toString(mEditsEffectDecendents));
                }
                mIOPersonalitiesListPanel.refresh();
                FloorplanPanel.this.update();
                scheduleRepopulateTree();
            }

            @Override
            public void removeObject(DbObject obj)
            {
                // Only null (<NONE>) and personalities are handled; any other object is ignored.
                if( obj == null || obj instanceof Personality ) {
                    if( obj == null ) {
                        Cp.exec("com.velvevik.acl.db.std.Floorplan.setIncludeNoneInIOPersonalityList(curDb(), \"" + mSelectedFloorplan.getKeyStr() + "\", false, "
                                + Boolean.toString(mEditsEffectDecendents) + ");");
                    } else
                        Cp.exec("com.velvevik.orbit.ui.PersonalityUI.removeDbObjectFromPersonality(\"%s\", \"%s\", \"%s\", %s);", Floorplan.class.getSimpleName(),
                                mSelectedFloorplan.getKeyStr(), obj.getKeyStr(), Boolean.toString(mEditsEffectDecendents));
                    // Drops ratios that name the personality (or <NONE>) just taken out of the
                    // filter, so the ratio table only refers to listed entries.
                    removeRatiosContaining(obj);
                    FloorplanPanel.this.update();
                    scheduleRepopulateTree();
                }
            }

            @Override
            public List<Selector.Property<?>> getOverridePropertyList()
            {
                List<Selector.Property<?>> ans = new ArrayList<>();
                for( Selector.Property<?> prop : Selectors.PinPersonalitySelector.Descriptor.getProperties(OrbitIO.getCurDb()) ) {
                    // Every pin personality property is offered except "substrate".
                    if( !prop.getName().equals("substrate") ) {
                        ans.add(prop);
                    }
                }
                return ans;
            }

            @Override
            public List<Object> getOverridePropertyValueList(Selector.Property<?> prop)
            {
                // Only the "name" property offers a value list; every other property gets null.
                if( prop.getName().equals("name") ) {
                    List<Object> ans = (List) Personality.getPersonalities(mSelectedFloorplan.getDeviceTemplate(), Personality.Type.PORT).collect(Collectors.toCollection(ArrayList::new));
                    Collections.sort(ans, (first, second) ->
                    {
                        if( first instanceof DbObject && second instanceof DbObject )
                            return ((DbObject) first).compareAlphaNumericTo((DbObject) second);
                        return first.toString().compareTo(second.toString());
                    });
                    // "<NONE>" is prepended after sorting so it always heads the list. The
                    // comparator falls back to toString when either side is not a DbObject.
                    ans.add(0, "<NONE>");
                    return ans;
                }
                return null;
            }

            @Override
            public boolean enableCopyPaste()
            {
                return true;
            }

            @Override
            public void copyObjects(List<DbObject> items)
            {
                copiedPersonalitiesList = items;
            }

            @Override
            public List<DbObject> getPasteObjects()
            {
                return copiedPersonalitiesList;
            }

            @Override
            public Selector.Descriptor<?> getDescriptor()
            {
                return Selectors.PinPersonalitySelector.Descriptor;
            }

        }
    }

    /**
     * The constructor moves the net immediately: it is removed from the source interface first,
     * then added to the target. moveBack returns it with moveNet.
     */
    static public class TempMoveNet
    {
        protected Db mDb;
        protected String mNetKeyStr;
        protected String mFromInterfaceStr;
        protected String mToInterfaceStr;

        public TempMoveNet(Db db, String net, String from, String to)
        {
            super();
            mDb = db;
            mNetKeyStr = net;
            mFromInterfaceStr = from;
            mToInterfaceStr = to;
            Interface.removeNet(mDb, from, net, false);
            Interface.addNet(mDb, to, net);

        }

        public void moveBack()
        {
            Interface.moveNet(mDb, mToInterfaceStr, mFromInterfaceStr, mNetKeyStr);
        }
    }

    static public class TempMovePin
    {
        protected Db mDb;
        protected FloorplanPin mFpPin;
        protected Floorplan mFromFloorplan;
        protected Floorplan mToFloorplan;

        /**
         * Reassigns the pin to the target interface's floorplan for the same device template as
         * the pin's current floorplan.
         */
        public TempMovePin(Db db, String pin, String toIntf)
        {
            super();
            mDb = db;
            mFpPin = (FloorplanPin) mDb.getByKeyStr(FloorplanPin.class, pin);
            mFromFloorplan = mFpPin.getOwner();
            Interface toInterface = Interface.find(db, toIntf);
            mToFloorplan = toInterface.getFloorplan(mFromFloorplan.getDeviceTemplate(), true);
            mFpPin.setOwner(mToFloorplan);

        }

        public void moveBack()
        {
            // Nothing to do when the original floorplan or its interface is gone.
            if( mFromFloorplan == null || mFromFloorplan.getMyInterface() == null )
                return;
            mFromFloorplan.getMyInterface().resetInterfaceStatus();

        }
    }

    /**
     * This listens for new floorplans and sets up their relational listeners
     */
    protected DbClass.DbObjectListener mFloorplansListener = new DbClass.DbObjectAdapter()
    {
        @Override
        public void addedObject(DbClass.ObjectAdd e)
        {
            // The flag stops a reentrant call while setupRelationListener is itself adding
            // objects.
            if( !mChangingDbObjects ) {
                mChangingDbObjects = true;
                setupRelationListener(e.getDbObject().getDb());
                mChangingDbObjects = false;
            }
        };

    };
    protected static LinkedList<TempMoveNet> listOfTempMovedNets;
    protected static LinkedList<TempMovePin> listOfTempMovedPins;

}
