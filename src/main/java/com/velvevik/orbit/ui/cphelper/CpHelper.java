/*
 * Builds Jython command strings for database objects, database classes and device paths, and runs
 * them through Cp.exec so that deletions and selection changes execute as script commands.
 * getObjCmdStr, getDbClassCmdStr and getCmdStr each turn one value into an expression. The cp*
 * methods join one "curSelection().add(...);" statement per item into a single string and execute
 * it once. Objects are found again in the script by class simple name and key string. The select
 * methods only add to the selection; clearing it is the separate call cpClearSelection.
 */
package com.velvevik.orbit.ui.cphelper;

import com.velvevik.acl.ALog;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbClass;
import com.velvevik.acl.db.DbObject;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierInst;

import java.util.Collection;
import java.util.Iterator;
import java.util.stream.Stream;

/**
 * Provide utility method to take the given parameter and generate the corresponding Jython script command
 */
public class CpHelper {

    /**
     * A null object becomes the literal text "null", so the generated script stays well formed. An
     * object whose class has no key fields still gets an expression and only causes a debug
     * warning. Example: a Net object with key string VSS gives curDb().getByKeyStr(Net.class,
     * "VSS").
     */
    public static <T extends DbObject> String getObjCmdStr(T dbObj){
        if(dbObj==null){
            return "null";
        }else if(!dbObj.getDbClass().hasKeyFields()){
            ALog.logDebug("WARNING: this object '%s' does not key fields, it may not be reproduced.", dbObj);
        }
        return String.format("curDb().getByKeyStr(%s.class, \"%s\")",dbObj.getClass().getSimpleName(),dbObj.getKeyStr());
    }
    /**
     * The class is checked against the given database, and a warning plus "null" is returned if it
     * is not registered. The expression itself names curDb(), not the db argument.
     */
    public static <T extends DbObject> String getDbClassCmdStr(Db db, Class<T> dbObjClass){
        DbClass dbClass = db.getDbClass(dbObjClass);
        if(dbClass==null){
            ALog.flogWarn("DbClass '%s' not exist in database.", dbObjClass);
            return "null";
        }
        return String.format("curDb().getDbClass(%s.class)",dbObjClass.getSimpleName());
    }

    /**
     * The escaped string form is what DevicePath.fromEscapedString reads back inside the script.
     */
    public static String getCmdStr(DevicePath path){
        return String.format("DevicePath.fromEscapedString(curDb(), \"%s\")",path.escapedString());
    }

    /**
     * The object expression from getObjCmdStr is wrapped in a deleteFromDb() call.
     */
    public static void cpDbObjectDelete(DbObject dbObj){
        Cp.exec("%s.deleteFromDb()",getObjCmdStr(dbObj));
    }

    public static void cpDeleteSelected(){
        Cp.exec("com.velvevik.orbit.cmd.DbObjectCmd.deleteSelected(curDb())");
    }
    /**
     * Deletion is limited to the given class, which the script receives by simple name only.
     */
    public static void cpDeleteSelected(Class<? extends DbObject> dbObjClass){
        Cp.exec("com.velvevik.orbit.cmd.DbObjectCmd.deleteSelected(curDb(), %s.class)",dbObjClass.getSimpleName());
    }

    /**
     * convert hierarchical selection to jython command, i.e.
     *
     * curSelection().clearSelection();curSelection().add(DevicePath.fromEscapedString(curDb(), "0:0.0!:7#2"), curDb().getByKeyStr(Device.class, "Device"));
     *
     */
    public static void cpClearSelection(){
        Cp.exec("curSelection().clearSelection();");
    }

    /**
     * Only adapts the stream to an iterator for the shared loop; the stream is consumed.
     */
    public static <T extends HierInst<? extends DbObject>> void cpHierSelect(Stream<? extends T> hierDbObjs){
        cpHierSelect(hierDbObjs.iterator());
    }
    /**
     * Only adapts the collection to an iterator for the shared loop.
     */
    public static <T extends HierInst<? extends DbObject>> void cpHierSelect(Collection<? extends T> hierDbObjs){
        cpHierSelect(hierDbObjs.iterator());
    }
    /**
     * Each hierarchical instance adds one statement that pairs its device path with its database
     * object. All statements then run in one Cp.exec call. Example: two instances give
     * "curSelection().add(P1, O1);curSelection().add(P2, O2);". An empty iterator executes an
     * empty string.
     */
    public static <T extends HierInst<? extends DbObject>> void cpHierSelect(Iterator<? extends T> hierDbObjItr){
        StringBuilder sb = new StringBuilder();

        while(hierDbObjItr.hasNext()) {
            HierInst<? extends DbObject> hi = hierDbObjItr.next();
            sb.append(
                    String.format("curSelection().add(%s, %s);",
                            getCmdStr(hi.getPath()),
                            getObjCmdStr(hi.getDbObject())));
        }
        Cp.exec(sb.toString());
    }
    /**
     *     convert db object selection to jython command, i.e.
     *
     *     curSelection().clearSelection();curSelection().add(curDb().getByKeyStr(Net.class, "VSS"));curSelection().add(curDb().getByKeyStr(BeamShape.class, "4d98d7f9"))
     */
    public static void cpSelect(Collection<? extends DbObject> dbObjs){
        cpSelect(dbObjs.iterator());
    }
    /**
     * Same joining as the hierarchical version, but each object is added without a device path.
     */
    public static void cpSelect(Iterator<? extends DbObject> dbObjItr){
        StringBuilder sb = new StringBuilder();
        while(dbObjItr.hasNext()){
            sb.append(String.format("curSelection().add(%s);",getObjCmdStr(dbObjItr.next())));
        }
        Cp.exec(sb.toString());
    }

    public static void cpSelect(DevicePath devPath, Collection<? extends DbObject> selDbObjColl){
        cpSelect(devPath, selDbObjColl.iterator());
    }
    public static void cpSelect(DevicePath devPath, Iterator<? extends DbObject> selDbObjItr){
        // The path expression is built once before the loop and reused, so every object is added
        // under the same device path.
        String devPathStr = getCmdStr(devPath);
        StringBuilder sb = new StringBuilder();
        while(selDbObjItr.hasNext()){
            sb.append(String.format("curSelection().add(%s, %s);",devPathStr,getObjCmdStr(selDbObjItr.next())));
        }
        Cp.exec(sb.toString());
    }


    private CpHelper(){}
}
