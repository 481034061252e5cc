/*
 * Builds a design hierarchy in a CallTree from the AST of one parsed VHDL design. mkDesign walks
 * the top-level units in source order. Use clauses become library paths, and packages and entities
 * become named nodes kept in the handler's maps. Each entity then picks up its architectures,
 * whose component declarations and instances become call-tree template and instance nodes with
 * pin-to-net links. Every node is built through createNode, which turns any failure in a node
 * constructor into null so the caller skips that unit. Component lookup depends on the packages
 * and use clauses already seen in the walk, so source order matters.
 */
package com.velvevik.orbit.vhdl;

import antlr.TokenStreamException;
import antlr.collections.AST;

import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.orbit.verilog.CallTree;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Default implement for Vhdl TreeParser.
 */
public class DefaultVhdlTreeHandler implements Vhdl.VhdlTreeHandler {

    protected Db mDb;
    /**
     * Receives every template and instance node; print and show delegate to it.
     */
    protected CallTree mCallTree;

    /**
     * Entities by upper-cased name, where a later entity with the same name replaces the earlier
     * one; used to resolve an architecture's entity and as the fallback unit in moduleInst.
     */
    protected HashMap<String, Entity> mEntities = new HashMap<>();
    /**
     * Packages by upper-cased name, searched through the use clauses in findComponent.
     */
    protected HashMap<String, VhdlPackage> mPackages = new HashMap<>();
    /**
     * One upper-cased name path per use clause, without the dots; cleared at the start of each
     * mkDesign, so the use clauses of one design do not reach the next.
     */
    protected ArrayList<ArrayList<String>> mLibraryes = new ArrayList<>();

    public DefaultVhdlTreeHandler(Db db, CallTree callTree) {
        this.mDb = db;
        this.mCallTree = callTree;
    }

    public void print() {
        mCallTree.print();
    }

    public void show() {
        mCallTree.show();
    }

    /**
     * Dispatches each top-level child by token type; other kinds of node are ignored.
     */
    public void mkDesign(AST tDesign) {
        mLibraryes.clear();

        for (AST c = tDesign.getFirstChild(); c != null; c = c.getNextSibling()) {

            if (c.getType() == VhdlParserTokenTypes.USE_LIBRARY) {
                mkLibrary(c);
            } else if (c.getType() == VhdlParserTokenTypes.PACKAGE) {
                mkPackage(c);
            } else if (c.getType() == VhdlParserTokenTypes.ENTITY) {
                mkEntity(c);
            }
        }
    }

    /**
     * When the dots arrive as child tokens, use work.p.all with children WORK . P . ALL gives the
     * path [WORK, P, ALL].
     */
    protected void mkLibrary(AST tLibrary) {
        ArrayList<String> path = new ArrayList<>();
        mLibraryes.add(path);

        for (AST l = tLibrary.getFirstChild(); l != null; l = l.getNextSibling()) {

            if (l.toString().equals(".")) {
                continue;
            }

            path.add(l.toString().toUpperCase());
        }
    }

    /**
     * The package node keeps only its name; each COMPONENT child registers itself in the package's
     * component map through its constructor.
     */
    protected void mkPackage(AST tPackage) {
        VhdlPackage pkg = createNode(VhdlPackage.class, tPackage, null);
        if (pkg == null) {
            return;
        }

        mPackages.put(pkg.getName(), pkg);

        for (AST c = tPackage.getFirstChild(); c != null; c = c.getNextSibling()) {

            if (c.getType() == VhdlParserTokenTypes.COMPONENT) {
                componentInst(c, pkg);
            }
        }
    }

    protected void mkEntity(AST tEntity) {
        Entity entity = createNode(Entity.class, tEntity, null);
        if (entity == null) {
            return;
        }

        mEntities.put(entity.getName(), entity);

        // Architectures are siblings of the entity, not children, so every later top-level unit is
        // scanned. One that names another entity fails in the Architecture constructor and is
        // skipped, and an architecture placed before its entity is never attached.
        for (AST c = tEntity.getNextSibling(); c != null; c = c.getNextSibling()) {

            if (c.getType() == VhdlParserTokenTypes.ARCHITECTURE) {
                architectureInst(c, entity);
            }
        }
    }

    protected void architectureInst(AST tArch, Entity entity) {
        // Null for an architecture of another entity, which is left to that entity.
        Architecture arch = createNode(Architecture.class, tArch, entity);
        if (arch == null) {
            return;
        }

        // The entity's node carries the entity's ports as its net names.
        CallTree.TemplateNode node = mCallTree.insert(entity.getName());
        for (Iterator<String> itr = arch.getPorts(); itr.hasNext(); ) {
            node.addTemplateNetName(itr.next());
        }

        // Components are declared before the statements, so each instance finds its component.
        for (AST c = tArch.getFirstChild(); c != null; c = c.getNextSibling()) {

            if (c.getType() == VhdlParserTokenTypes.COMPONENT) {
                componentInst(c, arch);
            } else if (c.getType() == VhdlParserTokenTypes.MODULE_INST || c.getType() == VhdlParserTokenTypes.ENTITY_INST) {
                // The hierarchy lives in the call tree only; no Db template is built here.
                moduleInst(arch, null, c);
            }
        }
    }

    /**
     * Builds the Component, which files itself under arch (a package or an architecture), then
     * marks the component's call-tree template with setAChild(true).
     */
    protected void componentInst(AST tComponent, VhdlNetNodeDeclare arch) {
        Component c = createNode(Component.class, tComponent, arch);
        if (c == null) {
            return;
        }

        CallTree.TemplateNode node = mCallTree.insert(c.getName());
        node.setAChild(true);
    }

    protected void moduleInst(Architecture arch, DeviceTemplate dt, AST tModuleInst) {
        // Children: the component (or entity) name, the label and the port map.
        AST tUnit = tModuleInst.getFirstChild();
        AST tLabel = tUnit.getNextSibling();
        String unitName = tUnit.toString().toUpperCase();

        // The instance hangs under the template of the entity that owns the architecture, keyed by
        // the upper-cased label.
        CallTree.TemplateNode parent = mCallTree.insert(arch.getParent().getName());
        CallTree.InstanceNode inst = parent.addChild(tLabel.toString().toUpperCase(), unitName);

        // An ordered association takes the port name from the component's (or entity's) port list.
        VhdlNetNodeDeclare unit = findComponent(arch, unitName);
        // A component visible from the architecture wins over an entity of the same name.
        if (unit == null) {
            unit = mEntities.get(unitName);
        }

        // idx counts every association, including named and open ones, so positional ones keep
        // their place: in (a, open, c), c maps to the third port.
        int idx = 0;
        for (AST c = tLabel.getNextSibling().getFirstChild(); c != null; c = c.getNextSibling(), idx++) {
            AST tActual;
            String pin;

            if (c.getType() == VhdlParserTokenTypes.NAMED_PORT_CONNECTION) {
                pin = c.getFirstChild().toString().toUpperCase();
                tActual = c.getFirstChild().getFirstChild();
            } else {
                // With no unit found, or a position past the unit's port list, pin stays null.
                pin = unit != null && idx < unit.mPorts.size() ? unit.mPorts.get(idx) : null;
                tActual = c.getFirstChild();
            }

            // An open port or an unknown position connects nothing.
            if (pin == null || tActual == null || tActual.getType() == VhdlParserTokenTypes.OPEN) {
                continue;
            }

            // The actual is a flat token sequence: d ( 3 ) gives D(3).
            StringBuilder net = new StringBuilder();
            // Tokens are joined without separators, so spacing in the source does not change the
            // net name.
            for (AST a = tActual; a != null; a = a.getNextSibling()) {
                net.append(a.toString().toUpperCase());
            }
            inst.addPinNet(pin, net.toString());
        }
    }

    /**
     * Searches the architecture's own components first, then each use clause in recorded order,
     * and the first hit wins. A clause names its package by the second-to-last segment: [WORK, P,
     * ALL] looks in package P for any component, and [WORK, P, INV] only for INV.
     */
    protected Component findComponent(Architecture arch, String n) {

        HashMap<String, Component> l = arch.mComponents;

        if (l != null) {
            Component c = l.get(n);
            if (c != null) {
                return c;
            }
        }

        for (ArrayList<String> p : mLibraryes) {

            if (p.size() < 2) {
                continue;
            }

            String k1 = p.get(p.size() - 2);
            String k2 = p.get(p.size() - 1);

            VhdlPackage pkg = mPackages.get(k1);

            if (pkg != null) {
                if (k2.equals("ALL") || k2.equals(n)) {
                    Component c = pkg.mComponents.get(n);
                    if (c != null) {
                        return c;
                    }
                }
            }
        }

        return null;
    }

    /**
     * For a non-static inner class the first declared constructor parameter is the enclosing
     * handler, hence this as the first argument. Any exception leaves obj null, including a
     * TokenStreamException thrown by the constructor, which arrives wrapped; callers take null as
     * "skip this unit".
     */
    protected <T extends VhdlNetNodeDeclare> T createNode(Class<T> cls, AST tNode, VhdlNetNodeDeclare parent) {

        T obj = null;

        try {
            Constructor<T> ct = cls.getDeclaredConstructor(DefaultVhdlTreeHandler.class, AST.class, VhdlNetNodeDeclare.class);
            assert ct != null;
            obj = ct.newInstance(this, tNode, parent);
        } catch (Exception e) {
        }

        return obj;
    }


    /**
     * Common base for named VHDL units: an upper-cased name, an ordered list of upper-cased port
     * names, and the enclosing unit, which is null at top level.
     */
    protected class VhdlNetNodeDeclare {

        /**
         * Kept in declaration order; moduleInst relies on it to map positional associations.
         */
        protected ArrayList<String> mPorts = new ArrayList<>();

        protected VhdlNetNodeDeclare mParent = null;
        protected String mName;

        /**
         * Reads the name from the first child and ports from every PORT child. A PORT child with
         * children a , b adds A and B. A node without children throws, so createNode yields null.
         */
        protected VhdlNetNodeDeclare(AST tNode, VhdlNetNodeDeclare parent) throws TokenStreamException {
            this(parent);

            AST c = tNode.getFirstChild();

            if (c == null) {
                throw new TokenStreamException();
            }

            mName = c.toString().toUpperCase();

            for (c = c.getNextSibling(); c != null; c = c.getNextSibling()) {

                if (c.getType() == VhdlParserTokenTypes.PORT) {

                    for (AST cl = c.getFirstChild(); cl != null; cl = cl.getNextSibling()) {
                        String portName = cl.toString();

                        if (!portName.equals(",")) {
                            mPorts.add(cl.toString().toUpperCase());
                        }

                    }
                }

            }
        }

        protected VhdlNetNodeDeclare(VhdlNetNodeDeclare parent) {
            mParent = parent;

        }

        public Iterator<String> getPorts() {
            return mPorts.iterator();
        }

        public String getName() {
            return mName;
        }

        public VhdlNetNodeDeclare getParent() {
            return mParent;
        }

        public void dump() {
            System.out.println("\n\tClass : " + this.getClass());
            System.out.println("\tName : " + mName);
            System.out.println("\tPorts :");

            for (String s : mPorts) {
                System.out.println("\t\t" + s);
            }
        }
    }

    /**
     * Architectures of this entity by name, filled in by the Architecture constructor.
     */
    protected class Entity extends VhdlNetNodeDeclare {
        protected HashMap<String, Architecture> mArchs = new HashMap<>();

        protected Entity(AST tEntity, VhdlNetNodeDeclare parent) throws TokenStreamException {
            super(tEntity, parent);
        }
    }

    protected class Architecture extends VhdlNetNodeDeclare {
        protected HashMap<String, Component> mComponents = new HashMap<>();

        /**
         * Expects the architecture name and then the entity name as the first two children, and
         * copies the ports from that entity instead of parsing any. It throws when the entity is
         * unknown or is not the parent, which is how mkEntity skips architectures of other
         * entities.
         */
        protected Architecture(AST tArch, VhdlNetNodeDeclare parent) throws TokenStreamException {
            super(parent);

            AST c = tArch.getFirstChild();
            mName = c.toString().toUpperCase();

            String en = c.getNextSibling().toString().toUpperCase();
            Entity entity = mEntities.get(en);

            if (entity == null || !en.equals(parent.getName())) {
                throw new TokenStreamException();
            }

            for (Iterator<String> itr = entity.getPorts(); itr.hasNext(); ) {
                mPorts.add(itr.next());
            }

            if (parent instanceof Entity) {
                Entity e = (Entity) parent;
                e.mArchs.put(mName, this);
            }
        }
    }

    protected class VhdlPackage extends VhdlNetNodeDeclare {
        protected HashMap<String, Component> mComponents = new HashMap<>();

        /**
         * Only the name is read; component declarations inside the package are added by mkPackage.
         */
        protected VhdlPackage(AST tPackage, VhdlNetNodeDeclare parent) throws TokenStreamException {
            super(parent);

            AST c = tPackage.getFirstChild();

            if (c == null) {
                throw new TokenStreamException();
            }

            mName = c.toString().toUpperCase();
        }
    }

    protected class Component extends VhdlNetNodeDeclare {
        /**
         * After parsing name and ports, registers itself in its parent's component map, replacing
         * any component there with the same name; other parent types keep no record.
         */
        protected Component(AST tComponent, VhdlNetNodeDeclare parent) throws TokenStreamException {
            super(tComponent, parent);

            if (parent != null) {
                if (parent instanceof VhdlPackage) {
                    VhdlPackage pkg = (VhdlPackage) parent;
                    pkg.mComponents.put(getName(), this);
                } else if (parent instanceof Architecture) {
                    Architecture arch = (Architecture) parent;
                    arch.mComponents.put(getName(), this);
                }
            }
        }
    }

}
