/*
 * Imports objects from a database XML file into an existing target database, either the whole file
 * or one DeviceTemplate or Device together with what it needs. A caller configures the import with
 * setImport, the substrate mappings and the conflict options, then calls read; when an item is
 * chosen, read first loads the file's hierarchy and collects the file ids to keep, then hands
 * parsing to the base reader. The overridden hooks handle each object and relation as it arrives:
 * objects are filtered, renamed on name clashes, or stood in for by existing substrates, layers,
 * templates and the Design. Clashing templates and merged layers are recorded in maps and resolved
 * in processDeferredRelations. Distance-valued fields are queued in a DataScaler, and complete
 * rescales them, then reparents any scope device.
 */
package com.velvevik.orbit;

import com.velvevik.acl.ALog;
import com.velvevik.acl.APair;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbClass;
import com.velvevik.acl.db.DbFieldDef;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.DbRelationDef;
import com.velvevik.acl.db.DeferredRelationSet;
import com.velvevik.acl.db.PrimaryKey;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.DeviceTemplate.Type;
import com.velvevik.acl.db.std.Interface;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.LayerShape;
import com.velvevik.acl.db.std.PadTemplate;
import com.velvevik.acl.db.std.Personality;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.geom.ADistance;
import com.velvevik.acl.geom.AGeom;
import com.velvevik.acl.geom.AGrid;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.orbit.ui.ImportDbUI;

import gnu.trove.list.array.TLongArrayList;

import java.awt.geom.AffineTransform;
import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.LongStream;
import java.util.stream.Stream;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reader that merges into a populated database instead of building a new one. The maps below are
 * filled while objects and relations are read and are used again in processDeferredRelations and
 * complete, so one instance serves one import.
 */
public class OrbitDbReaderImport extends OrbitDbReader {
    /*----------------------------------------------------------------------
     * Public Static Members & Classes
     *----------------------------------------------------------------------*/
    public enum ConflictOpt {
        /**
         * How a DeviceTemplate name clash is settled. With UseSrc, UseSrcIgnoreSub or UseTgt,
         * deferredRelate records the clash and processDeferredRelations later replaces one
         * template with the other. With KeepDup the imported template is renamed. UseSrcIgnoreSub
         * also lets an imported Substrate keep a name that already exists.
         */
        UseSrc("Replace target with source"),
        UseSrcIgnoreSub("Replace target with source but ignore the substrate"),
        UseTgt("Use target, ignore source"),
        KeepDup("Rename and use source");
        /**
         * Description text that toString returns, so an option shows as readable text wherever it
         * is printed.
         */
        String mDesc;
        ConflictOpt(String desc) { mDesc = desc; }
        public String toString() { return mDesc; }
    };

    /**
     * Tries base_1, base_2 and so on, and returns the first name that dbClass cannot find as a key
     * string. For example, base "Sub" with only "Sub_1" taken gives "Sub_2".
     */
    public static String getUniqueName(Db db, DbClass dbClass, String base) {
    	for (int i = 1; i < Integer.MAX_VALUE; i++) {
    		String n = String.format("%s_%d", base, i);
    		if (dbClass.getInstanceByKeyStr(n) == null) {
    			return n;
    		}
    	}
    	assert false;
    	return null;
    }

    /*----------------------------------------------------------------------
     * Private & Protected Members
     *----------------------------------------------------------------------*/
    protected Map<String,Substrate> mSubstNameIn2Actual =
            new HashMap<String, Substrate>();
    /**
     * The default KeepDup means a clashing imported template is renamed rather than merged.
     */
    protected ConflictOpt mTemplateConflictOpt = ConflictOpt.KeepDup;
    protected ConflictOpt mPersonalityConflictOpt = ConflictOpt.KeepDup;
    /**
     * Checked by preReadDb; while false, a file whose version differs from DBVERSION is refused.
     */
    protected boolean mAllowDifferentVersion = false;
    /**
     * Fallback target for every input substrate whose name has no entry in mSubstNameIn2Actual;
     * null means such substrates are imported as new ones.
     */
    protected Substrate mMergeUnmappedSubstToActual = null;
    /**
     * Maps each input Substrate to the existing one it was merged into. Its values are tested in
     * processDeferredRelations to tell which substrates received merged layers.
     */
    protected Map<Substrate,Substrate> mSubstrateIn2Actual =
            new HashMap<Substrate,Substrate>();
    /**
     * Each Layer read gets a key here with a null value. processDeferredRelations sets the value
     * to the existing same-named layer of a merge target, or to the layer itself, and
     * deferredRelate redirects relations through it.
     */
    protected Map<Layer,Layer> mLayerIn2Actual =
            new HashMap<Layer,Layer>();
    /**
     * Maps an imported template to the existing same-named template in the same substrate. Filled
     * by deferredRelate and resolved in processDeferredRelations according to
     * mTemplateConflictOpt.
     */
    protected Map<DeviceTemplate,DeviceTemplate> mDevTIn2Actual =
            new HashMap<DeviceTemplate,DeviceTemplate>();
    /**
     * Set together with mImportKey by setImport; a null class means every object in the file is
     * imported.
     */
    protected DbClass mImportDbClass = null;
    protected String mImportKey = null;
    /**
     * The file's objects, loaded separately by read, used to find the chosen item and its file
     * ids.
     */
    protected Db mHierarchy = null;
    /**
     * Synthetic id of the file's Design, recorded in putSynthId so _addDbObject can point that id
     * at the target's existing Design.
     */
    protected long mSynthIdDesign = 0;

    /**
     * Schema definitions, looked up once in the constructor and compared by reference in the hooks
     * below.
     */
    protected DbFieldDef mFdPinInstExtConn;
    protected DbRelationDef mRdDeviceTemplate2Substrate;
    protected DbRelationDef mRdDevice2Parent;
    protected DbRelationDef mRdLayer2Substrate;
    protected DbRelationDef mRdPersonality2DeviceTemplate;
    protected DbRelationDef mRdLayerShape2Layer;
    protected DbRelationDef mRdWireLayer;
    protected DbRelationDef mRdMetal2Layer;

    /*----------------------------------------------------------------------
     * Public Constructor & Methods
     *----------------------------------------------------------------------*/
    public OrbitDbReaderImport(Db targetDb) {
        super(targetDb, false);
        // Resolve the field and relation definitions from the target schema before any file is
        // read.
        mFdPinInstExtConn =
                targetDb.getDbClass(PinInstance.class).getField("externalConnected");
        mRdDeviceTemplate2Substrate =
                targetDb.getRelation("DeviceTemplate-substrate");
        mRdDevice2Parent = targetDb.getRelation("Device-parent");
        mRdLayer2Substrate = targetDb.getRelation("Layer-substrate");
        mRdPersonality2DeviceTemplate =
                targetDb.getRelation("Personality-owner");
        mRdLayerShape2Layer = targetDb.getRelation("LayerShape-layer");
        mRdWireLayer = targetDb.getRelation("Wire-layer");
        mRdMetal2Layer = targetDb.getRelation("Metal-layer");
    }
    /**
     * Accepts either both arguments null (whole file) or both set with a DeviceTemplate or Device
     * class. Any other combination logs a warning, returns false and leaves earlier settings
     * unchanged.
     */
    public boolean setImport(DbClass dbClass, String key) {
        if (dbClass == null && key == null) {
            // A null,null means to import the entire hierarchy.
            // Do an ALog.logInfo for user feedback.
            ALog.logInfo("The entire database will be imported.");
            return true;
        }
        else if (dbClass == null || key == null) {
            ALog.logWarn(
                    "Both the database class and the object key must be "
                    + "specified to import an item from a database file.");
            return false;
        }
        else {
            String dbClassName = dbClass.getName();
            if (!dbClassName.equals("DeviceTemplate") &&
                    !dbClassName.equals("Device")) {
                ALog.logWarn(
                        "Only a DeviceTemplate or Device may be specified as "+
                        "an item to import from a database file, "+
                        "'%s' items are not supported", dbClassName);
                return false;
            }
            else {
                mImportDbClass = dbClass;
                mImportKey = key;
                // The hierarchy of the file imported from is loaded by read, once its path is known.
                return true;
            }
        }
    }
    /**
     * With an import item set, both the hierarchy and the set of ids must be found before parsing.
     * If either fails, false is returned and the base read never runs. mImportIds is assigned
     * inside the condition, so it is only set when the hierarchy loaded.
     */
    public boolean read(String path) {
        if (mImportDbClass != null) {
            // Load the hierarchy for the path imported from.
            mHierarchy = ImportDbUI.getHierarchy(path);
            if (mHierarchy == null || (mImportIds = findImportIds(path)) == null) {
                return false;
            }
        }
        return super.read(path);
    }
    /**
     * Merges the input substrate named inSubstName into an existing one. An unknown destination is
     * logged and ignored; a second mapping for the same input name replaces the first.
     */
    public void addSubstrateMap(String inSubstName, String destSubstName) {
        Substrate dest = Substrate.getSubstrate(mDb, destSubstName);
        if (dest == null) {
            ALog.logWarn(
                    "The specified destination Substrate '%s' does not exist.",
                    destSubstName);
        }
        else {
            mSubstNameIn2Actual.put(inSubstName,dest);
        }
    }
    /**
     * Sets the substrate that every unmapped input substrate merges into; an unknown name is
     * logged and leaves the previous fallback in place.
     */
    public void setDefaultInputSubstDest(String destSubstName) {
        Substrate dest = Substrate.getSubstrate(mDb, destSubstName);
        if (dest == null) {
            ALog.logWarn(
                    "The specified destination Substrate '%s' does not exist.",
                    destSubstName);
        }
        else {
            mMergeUnmappedSubstToActual = dest;
        }
    }
    public void setConflictingTemplateOption(ConflictOpt opt) {
        mTemplateConflictOpt = opt;
    }
    public void setConflictingPersonalityOption(ConflictOpt opt) {
        mPersonalityConflictOpt = opt;
    }
    public void setAllowDifferentVersion(boolean b) {
        mAllowDifferentVersion = b;
    }
    /**
     * Returns the reader's own list, not a copy, holding every DeviceTemplate passed through
     * _addDbObject.
     */
    public List<DeviceTemplate> getCreatedDeviceTemplates() {
        return mCreatedDeviceTemplates;
    }

    /**
     * Static, so it applies to every instance; it only silences the "Importing ..." scope message.
     */
    protected static boolean mQuiet = false;
    public static void setQuiet(boolean flag) {
        mQuiet = flag;
    }

    /*----------------------------------------------------------------------
     * Protected Methods
     *----------------------------------------------------------------------*/
    protected void startDbElement(Attributes attr) {
        String scopeMsg = null;
        HashMap<String, String> distUnitInfo = new HashMap<String, String>();
        for (int i=0; i<attr.getLength(); ++i) {
            String name = attr.getQName(i);
            if (name.startsWith("scope.")) {
                name = name.substring("scope.".length());
                String val = attr.getValue(i);
                mScope.put(name,val);
                // scopeMsg stays null until the first scope attribute, so the separator only
                // appears between entries and nothing is logged when there are none.
                if (scopeMsg == null) {
                    scopeMsg = "";
                }
                else {
                    scopeMsg += "; ";
                }
                scopeMsg += String.format("%s '%s'",name,val);
            }
            else if (name.startsWith("du.")) {
                distUnitInfo.put(name.substring("du.".length()), attr.getValue(i));
            }
        }
        processDistanceUnit(distUnitInfo);
        if (scopeMsg != null && !mQuiet) {
            ALog.logInfo("Importing %s.",scopeMsg);
        }
        super.startDbElement(attr);
    }

    /**
     * The same version is accepted at once. A different version is refused unless
     * mAllowDifferentVersion is set; then it is converted either by the base preReadDb or through
     * a fresh ConversionChain, chosen by mConvertOld, and a failed conversion is refused with an
     * error.
     */
    public boolean preReadDb(Db db) {
        if (mReadDbVersion.equals(DBVERSION)) {
            // The version of the .dbx file currently being imported is the same
            // and the version currently being used as the current database.
            return(true);
        }
        if (!mAllowDifferentVersion) {
            ALog.logError("Unable to import database version %s "+
                    "(the current version is %s).",
                    mReadDbVersion,DBVERSION);
            return(false);
        }

        boolean preReadResult =
                mConvertOld ? super.preReadDb(db) : preReadDb(new ConversionChain(),db);

        if (!preReadResult) {
            ALog.logError("Unable to import database version %s.",
                    mReadDbVersion);
            return(false);
        }
        ALog.logInfo(
                "Importing different database version %s "
                + "(the current version is %s).",
                mReadDbVersion,DBVERSION);
        return(true);
    }

    /**
     * Version gating for imports is done in preReadDb instead.
     */
    public boolean validateDbVersion(boolean requireCurrent) {
        // When importing the database version isn't validated against the
        // current DB version.
        return(true);
    }

    /**
     * Records the file's Design id before the base stores it, so _addDbObject can remap that id if
     * the target already has a Design.
     */
    protected void putSynthId(long id, DbObject dbobj) {
        if (dbobj instanceof Design) {
            mSynthIdDesign = id;
        }
        super.putSynthId(id,dbobj);
    }

    protected DbObject addDbObject(DbObject dbo) {
        return(_addDbObject(dbo));
    }
    /**
     * Returns the object that stands for dbo in the target: an existing Design or merge-target
     * Substrate, the unadded Layer, null to drop it, or the result of the base add after any
     * renaming. Clashing names are made unique per class here, and clashes that need the parent
     * are left to deferredRelate.
     */
    protected DbObject _addDbObject(DbObject dbo) {
        if (dbo instanceof Design) {
            Design existingDesign = Design.getDesign(mDb);
            if (existingDesign != null) {
                // There can only be one design in the database.
                // No more Designs are to be imported once one already exists.
                assert(mSynthIdDesign != 0);
                // Relations in the file that point at its Design now resolve to the existing one.
                mSynthId2DbObj.put(mSynthIdDesign,existingDesign);
                // Designs read from input files may have a different
                // distance unit precision from the current database and
                // the data in the design and its contents may have to be
                // scaled.
                Design designIn = (Design)dbo;
                // The scale is target over source units. For example, an existing 1000 per micron
                // and a file with 100 per micron gives 10.0. This replaces any scale set from
                // du.dbuPerMicron.
                if (existingDesign.getInternalPerMicron() !=
                        designIn.getInternalPerMicron()) {
                    // If the existing database and the database being read
                    // have different distance unit precision then
                    // scale the data read into the appropriate precision.
                    mScaler.setScale(
                            (double)existingDesign.getInternalPerMicron() /
                            (double)designIn.getInternalPerMicron());
                }
                return(existingDesign);
            }
        }
        // A Design reaches this point only when the target has none; every object, including that
        // Design, must also pass the import filter.
        if (!shouldImport(dbo)) {
            // Don't add the object to the database.
            return(null);
        }

        if (dbo instanceof Substrate) {
            Substrate sIn = (Substrate)dbo;
            String nameIn = sIn.getName();
            // An explicit mapping by name takes precedence over the default fallback substrate.
            Substrate target = mSubstNameIn2Actual.get(nameIn);
            if (target == null && mMergeUnmappedSubstToActual != null) {
                target = mMergeUnmappedSubstToActual;
            }
            // The input substrate is never added; the returned existing substrate stands in for
            // it, and its layers are matched later.
            if (target != null) {
                // The substrate is being merged with an existing substrate.
                // The objects will be replaced later.
                mSubstrateIn2Actual.put(sIn, target);
                return(target);
            }
            Substrate sExist = Substrate.getSubstrate(mDb, nameIn);
            // A name clash renames the input substrate unless UseSrcIgnoreSub is chosen, in which
            // case it keeps its name.
            if ( sExist != null && mTemplateConflictOpt != ConflictOpt.UseSrcIgnoreSub ) {
                // A substrate with this name already exists.  Rename it.
                String newName = Substrate.getUniqueName(mDb, nameIn);
                ALog.logInfo(
                        "A Substrate named '%s' already exists in the database, "+
                        "imported Substrate renamed to '%s'.",
                        nameIn,newName);
                sIn.setName(newName);
            }
        }
        else if (dbo instanceof Layer) {
            // Layers are not added here because whether to add or merge depends on their
            // substrate, which is only known once deferred relations are processed.
            Layer l = (Layer)dbo;
            mLayerIn2Actual.put(l,null);
            return(l);
        }
        else if (dbo instanceof PadTemplate) {
            PadTemplate newPt = (PadTemplate)dbo;
            String name = newPt.getName();
            // A global pad must not clash with a pad of the same name in any substrate or in the
            // global scope. The first scope found to contain the name supplies the unique
            // replacement name.
            if (newPt.getSubstrate() == null) {
                // A PadTemplate with no parent Substrate is a global pad.
                // Get a Set of all Substrates and a null entry for the global pad.
                Set<Substrate> subs = mDb.getObjects(Substrate.class)
                        .stream()
                        .collect(Collectors.toSet());
                subs.add(null);
                boolean exists = false;
                for (Substrate s : subs) {
                    if ( PadTemplate.get(mDb, s, newPt.getName()) != null ) {
                        exists = true;
                        name = PadTemplate.getUniqueName(mDb, s, name);
                        break;
                    }
                }
                if (exists) {
                    newPt.setName(name);
                }
            }
            else {
                if ( PadTemplate.get(mDb, newPt.getSubstrate(), newPt.getName()) != null ) {
                    name = PadTemplate.getUniqueName(mDb, newPt.getSubstrate(), name);
                    newPt.setName(name);
                }
            }
        }
        else if (dbo instanceof Interface) {
            // Only interfaces with no deferred parent are checked, and only against parentless
            // interfaces in the target.
            boolean hasParent = !mDeferredRelations.getForeignIdValues(dbo,
                    mCurDbClass.getField("parent")).isEmpty();
            if (!hasParent) {
                Interface newIntf = (Interface)dbo;
                String name = newIntf.getName();
                if (Interface.get(mDb,null,name).isPresent()) {
                    // An interface with this name already exists.
                    // Give this interface a unique name.
                    String newName = LongStream.iterate(1, l -> l + 1)
                            .mapToObj(l -> String.format("%s%d",name,l))
                            .filter(n -> !Interface.get(mDb,null,n).isPresent())
                            .findFirst().orElse(name);
                    newIntf.setName(newName);
                    ALog.logInfo(
                            "An Interface named '%s' already exists in the design, "+
                            "the imported Interface with that name was renamed to '%s'",
                            name,newName);
                }
            }
        }
        else if (dbo instanceof DeviceTemplate) {
            // Recorded before the base add, so the list also holds templates that deferredRelate
            // later renames or replaces.
            mCreatedDeviceTemplates.add((DeviceTemplate)dbo);
        }

        return(super.addDbObject(dbo));
    }
    /**
     * After a successful set, the field is queued for rescaling if its class is distance-like; the
     * value itself changes only when complete runs the scaler.
     */
    protected boolean setField(DbObject dbobj, DbFieldDef dbfd, String val) {
        boolean res = super.setField(dbobj, dbfd, val);
        if (res) {
            mScaler.addScaleIfNeeded(dbobj, dbfd);
        }
        return(res);
    }
    protected boolean setFieldVal(DbObject dbobj, DbFieldDef dbfd, Object val) {
        boolean res = super.setFieldVal(dbobj, dbfd, val);
        if (res) {
            mScaler.addScaleIfNeeded(dbobj, dbfd);
        }
        return(res);
    }

    /*
     * @param dbobj This must be an instance of the class specified by the import item class.
     * @return true If the object should be imported.
     */
    protected boolean shouldImport(DbObject dbobj) {
        if (mImportDbClass == null) {
            // All objects are to be imported.
            return(true);
        }
        assert(mHierarchy != null);
        if (!mImportIds.contains(mCurIdForAdd)) {
            return(false);
        }
        DbObject item = mHierarchy.get(mImportDbClass.getName(), mImportKey);
        // When the chosen item is a Device, its first deferred parent id is overwritten with the
        // file Design's id. Through the Design remapping, it then ends up under the target's
        // Design.
        if (item instanceof Device && item.getDbObjId() == mCurIdForAdd) {
            // The picked device's parent is not imported, the device goes under the design.
            mDeferredRelations.getForeignIdValues(dbobj, mDb.getDbClass(Device.class).getField("parent"))
                    .set(0, Design.getDesign(mHierarchy).getDbObjId());
        }
        return(true);
    }
    /**
     * Null until read runs with an import item; then the file ids accepted by shouldImport.
     */
    protected Set<Long> mImportIds = null;
    /**
     * The file ids of the import item and what it needs: the templates from it down with their
     * devices and substrates, and every object these own (as OrbitIOWriter writes a partial file).
     * Null when the item is not in the file.
     */
    protected Set<Long> findImportIds(String path) {
        DbObject item = mHierarchy.get(mImportDbClass.getName(), mImportKey);
        if (item == null) {
            ALog.logError("%s '%s' not found in '%s'.", mImportDbClass.getName(), mImportKey, path);
            return(null);
        }
        Set<Long> ids = new HashSet<Long>();
        // Walks templates with a work stack starting at the item's template, adding each template,
        // its substrate, its child devices, and the templates of those children.
        Deque<DeviceTemplate> todo = new ArrayDeque<DeviceTemplate>();
        if (item instanceof Device) {
            ids.add(item.getDbObjId());
            todo.add(((Device)item).getTemplate());
        }
        else {
            todo.add((DeviceTemplate)item);
        }
        while (!todo.isEmpty()) {
            DeviceTemplate t = todo.pop();
            // A false return from ids.add means the template was already visited, so shared or
            // repeated templates are expanded once; null templates are skipped.
            if (t == null || !ids.add(t.getDbObjId())) {
                continue;
            }
            if (t.getSubstrate() != null) {
                ids.add(t.getSubstrate().getDbObjId());
            }
            for (Device c : t.getChildren()) {
                ids.add(c.getDbObjId());
                todo.add(c.getTemplate());
            }
        }
        // Owner file id of every other object; templates and substrates go only as found above.
        Map<Long,Long> owners = new HashMap<Long,Long>();
        try (InputStream is = openXmlStream(new BufferedInputStream(new FileInputStream(path)))) {
            SAXParserFactory.newInstance().newSAXParser().parse(is, new DefaultHandler() {
                // Top-level object elements sit at depth 2, directly under the root; deeper
                // elements are ignored.
                int mDepth = 0;
                public void startElement(String uri, String localName, String qName, Attributes attr) {
                    // Only depth-2 elements naming a known class are considered. Templates, their
                    // subclasses and substrates are skipped because the walk above already chose
                    // which of them to keep.
                    DbClass dbc = (++mDepth == 2) ? mDb.getDbClass(qName) : null;
                    if (dbc == null || DeviceTemplate.class.isAssignableFrom(dbc.getJavaClass()) ||
                            dbc.getJavaClass() == Substrate.class || attr.getValue("id") == null) {
                        return;
                    }
                    DbFieldDef owner = null;
                    // The owner is the first owner key field that refers to a single object;
                    // failing that, the first hard owner field of that kind. With neither, the
                    // element records no owner.
                    for (DbFieldDef fd : dbc.getKeyFields()) {
                        if (owner == null && fd.getIsOwner() && fd.getRefClass() != null && !fd.getIsMulti()) {
                            owner = fd;
                        }
                    }
                    for (DbFieldDef fd : dbc.getFields()) {
                        if (owner == null && fd.getIsHard() && fd.getIsOwner() && fd.getRefClass() != null && !fd.getIsMulti()) {
                            owner = fd;
                        }
                    }
                    // The owner attribute holds the owner's file id; both ids are trimmed before
                    // parsing.
                    String val = (owner == null) ? null : attr.getValue(owner.getName());
                    if (val != null) {
                        owners.put(Long.parseLong(attr.getValue("id").trim()), Long.parseLong(val.trim()));
                    }
                }
                public void endElement(String uri, String localName, String qName) {
                    mDepth--;
                }
            });
        }
        catch (Exception e) {
            ALog.logError(e, "Cannot read '%s'.", path);
            return(null);
        }
        Set<Long> owned = new HashSet<Long>();
        for (Long id : owners.keySet()) {
            Long a = owners.get(id);
            for (int depth = 0; a != null && depth < 100 && !ids.contains(a); depth++) {
                a = owners.get(a);
            }
            if (a != null && ids.contains(a)) {
                owned.add(id);
            }
        }
        // Added only after the loop, so every chain is tested against the first-pass set alone,
        // and owned objects are still found by walking through their owners.
        ids.addAll(owned);
        return(ids);
    }
    /**
     * Sets the scale as target units per micron over the file's units per micron; for example,
     * target 1000 and file 100 gives 10.0. A missing or empty value leaves the scale as it is, and
     * an unparseable one is logged and ignored.
     */
    protected void processDistanceUnit(HashMap<String,String> attrs) {
        long srcDbuPerMicron = 0;
        String  strDbuPerMicron = attrs.get("dbuPerMicron");
        if (strDbuPerMicron == null || strDbuPerMicron.isEmpty()) {
            // No distance unit settings in the input file.
            return;
        }
        try {
            srcDbuPerMicron = Long.parseLong(strDbuPerMicron);
        }
        catch (NumberFormatException nfe) {
            ALog.logError(
                    "The du.dbuPerMicron value '%s' specified "+
                    "in the input file is not a valid long. "+
                    "No input data scaling will occur.",
                    strDbuPerMicron,mFilePath);
            return;
        }
        long tgtDbuPerMicron = Design.getUnitDistDbuPerMicron(mDb);
        mScaler.setScale((double)tgtDbuPerMicron/(double)srcDbuPerMicron);
    }
    protected void processScope(Attributes attr) {
    }

    /**
     * Runs in three stages: place each read layer, run the base relation processing (which calls
     * deferredRelate with the layer map now filled), then settle clashing templates.
     */
    protected void processDeferredRelations() {
        // Handle special substrate merging
        for ( Map.Entry<Layer,Layer> equivLyr : mLayerIn2Actual.entrySet() ) {
            Layer inLayer = equivLyr.getKey();
            // Layer->substrate is on the new object, get the substrate object
            TLongArrayList synthSubstIds = mDeferredRelations.getForeignIdValues(inLayer,
                    mDb.getDbClass(Layer.class).getField("substrate"));
            // Layers with no recorded substrate id are skipped by this loop.
            if ( synthSubstIds == null )
                continue;
            for ( int i = 0; i < synthSubstIds.size(); i++ ) {
                long synthSubstId = synthSubstIds.get(i);
                Substrate targetSubst = (Substrate) getSynthObjFromId(synthSubstId);
                if ( targetSubst != null ) {
                    // Check for merge or rename.
                    if ( ! mSubstrateIn2Actual.containsValue(targetSubst) ) {
                        // No merge
                        mDb.add(inLayer);
                    }
                    else {
                        String lyrName = inLayer.getName();
                        Layer actualLyr = targetSubst.getLayer(lyrName);
                        // The merge target lacks a layer of this name, so the read layer is added
                        // and attached to it, and stands as its own equivalent.
                        if ( actualLyr == null ) {
                            ALog.logInfo(
                                "Substrate Merge: Layer '%s' can't be found in the " +
                                "target (pre-exsisting) substrate. The read layer is " +
                                "being added to the target substrate '%s'.",
                                lyrName,targetSubst.getName()
                            );
                            mDb.add(inLayer);
                            inLayer.setValue("substrate", targetSubst);
                            actualLyr = inLayer;
                        }
                        // Writing through the entry updates mLayerIn2Actual itself; unmerged
                        // layers keep a null value.
                        equivLyr.setValue(actualLyr);
                    }
                }
            }
        }
        super.processDeferredRelations();
        // Handle special merged template replacement
        // Create a stream - first sorted by deepest first, then process it.
        Comparator<? super Entry<DeviceTemplate, DeviceTemplate>> comparator = (Entry<DeviceTemplate, DeviceTemplate> e1,
                Entry<DeviceTemplate, DeviceTemplate> e2) -> {
            // The arguments are swapped to reverse compareDepthTo's order.
            return e2.getKey().compareDepthTo(e1.getKey());
        };
        Stream<Entry<DeviceTemplate, DeviceTemplate>> entries = mDevTIn2Actual.entrySet().stream().sorted(comparator);
        entries.forEach((ent) -> {
            DeviceTemplate dtSrc = ent.getKey();
            DeviceTemplate dtTgt = ent.getValue();
            // UseTgt: devices of the imported template are moved to the existing one, then the
            // imported template is deleted. The loop runs over a copy so that replacing a device's
            // template does not change the collection being iterated.
            if ( mTemplateConflictOpt == ConflictOpt.UseTgt ) {
                // Replace source with target then delete source.
                for ( Device d : AUtil.linkedList(dtSrc.getDeviceInstances()) ) {
                    d.replaceTemplate(dtTgt);
                }
                dtSrc.deleteFromDb();
            }
            else if ( mTemplateConflictOpt == ConflictOpt.UseSrc ||
                 mTemplateConflictOpt == ConflictOpt.UseSrcIgnoreSub ) {
                // Replace target with source then delete target.
                for ( Device d : AUtil.linkedList(dtTgt.getDeviceInstances()) ) {
                    d.replaceTemplate(dtSrc);
                }
                // The substrate is read before the target is deleted and given to the source,
                // because deferredRelate skipped the source's own substrate relation.
                Substrate s = dtTgt.getSubstrate();
                dtTgt.deleteFromDb();
                dtSrc.setSubstrate(s);
            }
            else
                assert(false);
        });
    }
    /**
     * Drops two kinds of relation that would otherwise fail. A PinInstance externalConnected
     * relation is dropped when its target was not read. A Device mountedOnLayer relation is
     * dropped when the layer id resolves to nothing. Every other relation goes to the base
     * handler.
     */
    protected void processDeferredRelation(DeferredRelationSet.CompressedDeferredRelation dr) {
        if ( dr.getReferrer() instanceof PinInstance &&
             dr.getField() == mFdPinInstExtConn ) {
            if ( getSynthObjFromId(dr.getFirstForeignId()) == null ) {
                // The object that is referred to by the PinInstance wasn't
                // saved during write, do not attempt to relate.
                return;
            }
        }
        else if ( dr.getReferrer() instanceof Device &&
                getSynthObjFromId(dr.getFirstForeignId()) == null &&
                dr.getField().getFieldClass() == Layer.class &&
                dr.getField().getName().equals("mountedOnLayer") ) {
            // This is a DeferredRelation to a relation set to Layer,
            // if the ID is null then the relation was disallowed during
            // write. If a Device is not on the current layer when
            // the design is saved the layer field is not saved. Device.
            // mountedOnLayer is marked as a relation. As this is
            // set during write we don't want the relation removed on
            // reading a file because it is null, assume the value will
            // be set later.
            return;
        }

        super.processDeferredRelation(dr);
    }

    /**
     * Static and shared by all instances; set only when a template is renamed under
     * UseSrcIgnoreSub, and not reset by the code here.
     */
    private static DeviceTemplate newlyReadDeviceTemplate = null;
    public static DeviceTemplate getNewlyReadDeviceTemplate() {
        return newlyReadDeviceTemplate;
    }

    /**
     * Layer targets are swapped for their merged equivalents first, so both the checks below and
     * the base relate see the surviving layer.
     */
    protected void deferredRelate(DbRelationDef rd, DbObject referrer,
            DbObject relatedObj) {
        // Translate relatedObj to a merge provided entity if it exists
        if ( relatedObj instanceof Layer ) {
            Layer actual = mLayerIn2Actual.get(relatedObj);
            if(actual != null)
                relatedObj = actual;
        }
        // Check for potential naming conflicts
        if ( rd == mRdDeviceTemplate2Substrate ) {
            DeviceTemplate dt = (DeviceTemplate)referrer;
            Substrate substrate = (Substrate)relatedObj;
            String oldName = dt.getName();
            DeviceTemplate existingDT = substrate.getDeviceTemplate(oldName);
            if ( existingDT != null ) {
                // A clash with the template named by the file's scope, in the scope's substrate,
                // is always renamed, never merged.
                boolean isScopeTemplate = existingDT.getName().equals(mScope.get("DeviceTemplate"))&&
                        substrate.getName().equals(mScope.get("Substrate"));
                // For UseSrc, UseSrcIgnoreSub and UseTgt, the relation is skipped, which leaves
                // the imported template without a substrate until processDeferredRelations settles
                // the pair.
                if ( !isScopeTemplate &&
                        (mTemplateConflictOpt == ConflictOpt.UseSrc ||
                        mTemplateConflictOpt == ConflictOpt.UseSrcIgnoreSub ||
                        mTemplateConflictOpt == ConflictOpt.UseTgt) ) {
                    // Record the conflict for end processing.
                    mDevTIn2Actual.put(dt, existingDT);
                    // Don't render the relation the user asked for a merge.
                    return;
                }
                else {
                    // Automatically rename the input object.
                    String newName = DeviceTemplate.getUniqueName(substrate, oldName);
                    dt.setName(newName);
                    // Under UseSrcIgnoreSub this rename happens only for the scope template; it is
                    // remembered in newlyReadDeviceTemplate rather than logged.
                    if ( mTemplateConflictOpt == ConflictOpt.UseSrcIgnoreSub ) {
                        newlyReadDeviceTemplate = dt;
                    }
                    else {
                        ALog.logInfo(
                                "A DeviceTemplate named '%s' already exists for the substrate '%s', "+
                                "the imported DeviceTemplate was renamed '%s'.",
                                oldName,substrate.getName(),newName);
                    }
                }
            }
        }
        else if ( rd == mRdLayer2Substrate ) {
            // A layer merged into a different existing layer was never added, so its substrate
            // relation is dropped.
            Layer actual = mLayerIn2Actual.get(referrer);
            if ( actual != null && actual != referrer ) {
                // Layer exists & was merged in.
                // Skip storing this relationship.
                return;
            }
        }
        else if ( rd == mRdDevice2Parent ) {
            // The device keeps its name unless its new parent already has a child of that name, in
            // which case it is renamed and the rename is logged.
            Device device = (Device)referrer;
            DeviceTemplate parent = (DeviceTemplate)relatedObj;
            String oldName = device.getName();
            Device existingDevice = parent.getChild(oldName);
            if ( existingDevice != null ) {
                String newName = Device.getUniqueName(parent, oldName);
                device.setName(newName);
                ALog.logInfo(
                        "A Device named '%s' already exists in the parent '%s', "+
                        "the imported Device was renamed '%s'.",
                        oldName,parent.getName(),newName);
            }
        }
        else if ( rd == mRdPersonality2DeviceTemplate) {
            Personality personality = (Personality)referrer;
            DeviceTemplate devTemp = (DeviceTemplate)relatedObj;

            // If  device template being imported matches an existing one
            // personalities must also be renamed if there's a clash.
            // This also needs to consider the personality type.
            DeviceTemplate devTempActual = mDevTIn2Actual.get(devTemp);
            if(devTempActual != null)
                devTemp = devTempActual;

            Personality.Type type = personality.getType();
            String oldName = personality.getName();
            Personality existing = (Personality)Personality
                    .getPersonality(devTemp, type, oldName).orElse(null);

            if ( existing != null ) {
                // Rename the imported object.
                // Further, check for conflicts on 'getName()+index'.
                DbClass dbcPers = personality.getDbClass();
                DbFieldDef dbfPersName = dbcPers.getField("name");
                // Suffixes start at 0: "Default" becomes "Default0", then "Default1". A candidate
                // must be free both for this type in the template and as a primary key of the
                // class.
                int ind = 0;
                while(true) {
                    String newName = oldName + ind;
                    if ( Personality.getPersonality(devTemp, type, newName).orElse(null) == null ) {
                        PrimaryKey newKey = dbcPers.getPrimaryKey(personality, dbfPersName, newName);
                        if ( dbcPers.getInstanceByPrimaryKey(newKey) == null ) {
                            personality.setName(newName);
                            break;
                        }
                    }
                    ind++;
                }
            }
            // Every personality related to a template is recorded with its name before any rename.
            mImportedPersonalities2OrigName.put(personality, oldName );
        }

        super.deferredRelate(rd, referrer, relatedObj);
    }

    /**
     * Filled from the scope.* attributes by startDbElement; keys such as DeviceTemplate, Substrate
     * and Device are read by deferredRelate and complete.
     */
    protected Map<String, String> mScope = new HashMap<String, String>();
    protected Db mImportHierarchy = null;
    protected Map<Personality,String> mImportedPersonalities2OrigName =
            new HashMap<Personality, String>();
    protected boolean mRemovedMergedUnusedDevicePersonalities = true;
    protected List<DeviceTemplate> mCreatedDeviceTemplates =
            new LinkedList<DeviceTemplate>();
    protected DataScaler mScaler = new DataScaler();

    /**
     * After the base completes, queued values are rescaled, the scope device is reparented, and
     * the Design's extent is marked stale so it reflects the new content. A missing scope device
     * is logged but does not fail the import.
     */
    protected boolean complete() {
        if (!super.complete()) {
            return(false);
        }
        mScaler.process();
        String scopeDevice = mScope.get("Device");
        if (scopeDevice != null) {
            Device device = (Device)mDb.get(Device.class,scopeDevice,null);
            if (device == null) {
                ALog.logError("Import Device '%s' not found in imported data.",scopeDevice);
            }
            else {
                processScopeDevice(device);
            }
        }
        Design design = Design.getDesign(mDb);
        if (design != null) {
            design.invalidateExtent();
        }
        return(true);
    }
    /**
     * Device types that always go directly under the Design when they are the scope device.
     */
    protected static final Set<Type> SubstrateDeviceTypes = AUtil.hashSet(
            Type.DIE, Type.PACKAGE, Type.BOARD);
    /**
     * The new parent is the Design by default. For other device types, when substrates are merged
     * and the device's substrate has exactly two instances, the template of the other instance
     * becomes the parent. For example, a chip on a package substrate holding the package and the
     * chip is moved into the package template.
     */
    protected void processScopeDevice(Device device) {
        String origName = device.getName();
        DeviceTemplate newParent = Design.getDesign(mDb);
        Type devType = device.getDeviceType();
        Substrate devSubstrate = device.getSubstrate();
        if (!SubstrateDeviceTypes.contains(devType)) {
            // The device is not a board, package, or die.
            // Get the parent device (package?) in the middle
            // if the import substrate has only two devices
            if (mSubstNameIn2Actual.containsValue(devSubstrate) ||
                    mMergeUnmappedSubstToActual != null) {
                if (AUtil.countEquals(devSubstrate.getInstances(), 2)) {
                    for (Device substDev : devSubstrate.getInstances()) {
                        if (substDev.getTemplate() != device.getTemplate()) {
                            newParent = substDev.getTemplate();
                        }
                    }
                }
            }
        }
        if (newParent != null) {
            // Renamed only when the new parent already has a child of that name and the device is
            // not already that parent's child.
            if (Device.get(mDb, origName, newParent) != null && device.getParent() != newParent) {
                String newName = Device.getUniqueName(newParent,origName);
                device.setName(newName);
                ALog.logWarn(
                        "A Device named '%s' already exists in the parent template '%s', "+
                        "the imported Device was renamed '%s'.",
                        origName,newParent.getName(),newName);
            }
            device.setParent(newParent);
        }
    }

    // DataScaler is used to scale data read from a database file to
    // the design unit precision currently in use.
    public static class DataScaler {
        protected double mScale = 1.0;
        protected LinkedList<LayerShape> mLayerShapes = new LinkedList<LayerShape>();
        protected LinkedList<DeviceTemplate> mDeviceTemplates = new LinkedList<DeviceTemplate>();
        protected HashMap<APair<DbObject,DbFieldDef>,Class<?>> mValues =
                new HashMap<APair<DbObject, DbFieldDef>, Class<?>>();
        public boolean isScaling() {
            return(mScale != 1.0);
        }
        public void setScale(double scale) {
            mScale = scale;
        }
        /**
         * Note that the field value is not updated by this method!
         */
        public void addValue(DbObject dbo, DbFieldDef fld, Class<?> type) {
            mValues.put(APair.create(dbo, fld), type);
        }
        /**
         * With a scale of 1.0 nothing changes, but the queues are still cleared so the next read
         * starts empty. Null field values are skipped.
         */
        public void process() {
            if (mScale != 1.0) {
                AffineTransform x = AffineTransform.getScaleInstance(mScale,mScale);
                for (LayerShape ls : mLayerShapes) {
                    ls.transform(x);
                }
                for (DeviceTemplate dt : mDeviceTemplates) {
                    dt.transform(x);
                }
                for (Entry<APair<DbObject, DbFieldDef>, Class<?>> ent : mValues.entrySet()) {
                    APair<DbObject, DbFieldDef> objField = ent.getKey();
                    DbObject dbo = objField.first;
                    DbFieldDef fld = objField.second;
                    Object val = fld.getValue(dbo);
                    if (val == null) {
                        // Don't process NULL values.
                        continue;
                    }
                    Class<?> type = ent.getValue();
                    if (type == ADistance.class) {
                        ADistance d = (ADistance)val;
                        // Distances are multiplied and truncated toward zero: scale 10 turns 25
                        // into 250, and scale 0.1 turns 25 into 2.
                        d = new ADistance((long)(mScale*d.val()));
                        dbo.setValue(fld.getName(),d);
                    }
                    else if (type == APoint2D.class) {
                        APoint2D p = (APoint2D)val;
                        p = p.transform(x);
                        dbo.setValue(fld.getName(),p);
                    }
                    else if (type == AGeom.class) {
                        AGeom g = (AGeom)val;
                        g = g.transform(x);
                        dbo.setValue(fld.getName(),g);
                    }
                    else if (type == AGrid.class) {
                        AGrid g = (AGrid)val;
                        dbo.setValue(fld.getName(),g);
                    }
                }
            }
            mLayerShapes.clear();
            mDeviceTemplates.clear();
            mValues.clear();
        }
        /**
         * Classifies the field by its declared class, subclasses included, checking ADistance,
         * APoint2D, AGeom and AGrid in that order; the first match wins. A null object, null field
         * or any other class is ignored.
         */
        public void addScaleIfNeeded(DbObject dbo, DbFieldDef fld) {
            if (dbo == null || fld == null) {
                return;
            }
            Class<?> fc = fld.getFieldClass();
            if (fc == null) {
                // Field is not valid or not set.
                return;
            }
            if (ADistance.class.isAssignableFrom(fc)) {
                addValue(dbo, fld, ADistance.class);
            }
            else if (APoint2D.class.isAssignableFrom(fc)) {
                addValue(dbo, fld, APoint2D.class);
            }
            else if (AGeom.class.isAssignableFrom(fc)) {
                addValue(dbo, fld, AGeom.class);
            }
            else if (AGrid.class.isAssignableFrom(fc)) {
                addValue(dbo, fld, AGrid.class);
            }
        }
    };
}
