package com.velvevik.orbit.verilog;

import antlr.collections.AST;

import com.velvevik.acl.IterableIterator;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.verilog.VerilogIdentifier;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

/**
 * Correlates Verilog modules to existing DeviceTemplates within the Db.
 *
 */
public class VerilogToDbCorrelation  implements Consumer<AST>
{
    protected Db mDb;
    /**
     * Module trees are kept in arrival order until getCorrelation maps them all at once.
     */
    protected List<AST> mModuleASTs = new LinkedList<AST>();
    protected String mDefaultSubstrateName = null;
    protected Substrate mDefaultSubstrate = null;

    protected VerilogIdentifier mVerilogIdentifier = new VerilogIdentifier();

    public VerilogToDbCorrelation(Db db)
    {
        mDb = db;
    }
    public void setDefaultSubstrate(String substrateName)
    {
        mDefaultSubstrateName = substrateName;
    }
    /**
     * Each call builds new Correlated objects and repeats the Db lookup. The result therefore
     * reflects the Db at call time, after all files were accepted.
     */
    public Correlation getCorrelation()
    {
        List<Correlated> correlateds = new ArrayList<>();
        for (AST ast : mModuleASTs)
            correlateds.add(new Correlated(ast));
        return new Correlation(correlateds);
    }

    @Override
    public void accept(AST astModule)
    { mModuleASTs.add(astModule); }

    /**
     * Represents the correlation of Verilog modules to the Db.
     */
    public class Correlation
    {
        protected List<Correlated> mCorrelated;

        public Correlation(List<Correlated> correlated)
        { this.mCorrelated = correlated; }

        public List<Correlated> getCorrelated()
        { return mCorrelated; }
    }

    /**
     * Associates a Verilog module to a DeviceTemplate.
     */
    public class Correlated
    {
        protected AST            mModuleAst;
        protected DeviceTemplate mModuleDevT;

        public Correlated(AST module)
        {
            mModuleAst = module;
            // The template is resolved once here, so later Db changes do not update it.
            mModuleDevT = getMappedDevT(mModuleAst);
        }

        public String getModuleName()
        { return mVerilogIdentifier.unescape(mModuleAst.getFirstChild().getText()); }
        public AST getModuleAst()
        { return mModuleAst; }

        public DeviceTemplate getModuleDevT()
        { return mModuleDevT; }

        public Optional<DeviceTemplate> getDeviceTemplate()
        { return Optional.ofNullable(getModuleDevT()); }

        /**
         * Returns the matching DeviceTemplate for the specified Verilog module.
         * <p>Returns the DeviceTemplate on the default substrate having the same name
         * as the specified Verilog module if there is one; otherwise the only
         * DeviceTemplate in the Db with that module name; otherwise null.
         */
        private DeviceTemplate getMappedDevT(AST astModule)
        {
            String devTemplName = mVerilogIdentifier.unescape(astModule.getFirstChild().getText());
            // A template with the same name on the default substrate wins over any search of the
            // whole Db.
            DeviceTemplate dt = DeviceTemplate.get(mDb, mDefaultSubstrateName, devTemplName);
            if (dt != null) return dt;

            // Otherwise accept a single device template in the Db having the Verilog module name
            Optional<DeviceTemplate> optDevT = getMatchedDevTs(devTemplName)
                                                 .ifExactlyOne();
            if (optDevT.isPresent())
                return optDevT.get();
            else
                return null;
        }
        private IterableIterator<DeviceTemplate> getMatchedDevTs(String devTemplName)
        { return Verilog.getDevTsWithName(mDb, devTemplName); }
    }
}
