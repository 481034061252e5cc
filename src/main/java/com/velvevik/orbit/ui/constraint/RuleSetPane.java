/*
 * Shows a constraint rule-set tree whose hidden root holds one rule-set node for the pane's rule
 * class and one folder node per RuleObject constant, in declaration order (Layer, then Net). Every
 * tree item implements ConstraintSupport, so whoever reads the selection can ask any item for its
 * rows and columns. The items keep no data of their own: each call reads the pane's current mDevT
 * and mRuleType, so setDeviceTemplate changes later results without rebuilding the tree. The
 * root's constructor also records the rule-set node as the item that selectDefaultItem selects.
 */
package com.velvevik.orbit.ui.constraint;

import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.RuleSet.RULECLASS;
import com.velvevik.acl.jfxui.JFXUtil;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.RuleSetMgr;
import com.velvevik.orbit.RuleSetMgr.ConstraintGroup;
import com.velvevik.orbit.ui.OrbitIcons;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.control.MultipleSelectionModel;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;

public class RuleSetPane extends VBox {
    /**
     * Each constant gets its own child node under the root, and its user name becomes that node's
     * label.
     */
    public static enum RuleObject {
        LAYER("Layer"),
        NET("Net");

        String mName;

        private RuleObject(String name) {
            mName = name;
        }

        public String getUserName() {
            return mName;
        }
    }

    /**
     * Contract shared by every tree item: rows are the ConstraintItems to show, columns are the
     * constraint groups, and the last two methods expose the pane's rule class and current
     * template.
     */
    protected static interface ConstraintSupport {
        public List<ConstraintItem> getRows();

        public List<Object> getColumns();

        public RULECLASS getRuleClass();

        public DeviceTemplate getTemplate();
    }

    protected DeviceTemplate mDevT = null;
    protected RULECLASS mRuleType;
    protected TreeView<String> mTreeView;
    protected TreeItem<String> mDefaultSelectItem;

    public RuleSetPane(RULECLASS type) {
        super(5);
        // This must be assigned before the tree is built, because RuleSetNode's constructor, run
        // from RuleTreeRoot's constructor on the next line, reads mRuleType for its label.
        mRuleType = type;
        mTreeView = new TreeView<>(new RuleTreeRoot(type.getUserName()));
        // With the root hidden, the rule-set node and the object nodes appear as the top-level
        // entries.
        mTreeView.setShowRoot(false);
        getChildren().add(mTreeView);
    }

    public MultipleSelectionModel<TreeItem<String>> getSelectionModel() {
        return mTreeView.getSelectionModel();
    }

    /**
     * Stores the template only; nodes read it each time getRows or getTemplate is called.
     */
    public void setDeviceTemplate(DeviceTemplate devT) {
        mDevT = devT;
    }

    protected class RuleTreeRoot extends TreeItem<String> implements ConstraintSupport {
        public RuleTreeRoot(String name) {
            super(name);

            RuleSetNode rsNode = new RuleSetNode();
            // Records the rule-set node so selectDefaultItem can select it later.
            mDefaultSelectItem = rsNode;
            getChildren().add(rsNode);
            for (RuleObject obj: RuleObject.values()) {
                getChildren().add(new RuleObjectSetNode(obj));
            }

            setExpanded(true);
        }

        @Override
        public List<ConstraintItem> getRows() {
            // The root is never displayed, so it supplies no rows or columns.
            return Collections.emptyList();
        }

        @Override
        public List<Object> getColumns() {
            return Collections.emptyList();
        }

        @Override
        public RULECLASS getRuleClass() {
            return mRuleType;
        }

        @Override
        public DeviceTemplate getTemplate() {
            return mDevT;
        }
    }

    protected class RuleSetNode extends TreeItem<String> implements ConstraintSupport {
        public RuleSetNode() {
            super(mRuleType.getUserName() +" Constraint Set");
            setGraphic(new ImageView(JFXUtil.getFxImage(UIUtil.getScaledIcon(OrbitIcons.FOLDER, 14, 14))));
        }

        @Override
        public List<ConstraintItem> getRows() {
            if (mDevT == null) return Collections.emptyList();

            // Yields one row that passes the template as both the owner and the constrained
            // object.
            return List.of(new ConstraintItem(mDevT, mDevT, getRuleClass()));
        }

        @Override
        public List<Object> getColumns() {
            // Gives a single column: the constraint group registered for this rule class. List.of
            // rejects a null element, so a missing group would throw here.
            ConstraintGroup cg = RuleSetMgr.getConstraintGroup(mRuleType);
            return List.of(cg);
        }

        @Override
        public RULECLASS getRuleClass() {
            return mRuleType;
        }

        @Override
        public DeviceTemplate getTemplate() {
            return mDevT;
        }
    }

    protected class RuleObjectSetNode extends TreeItem<String> implements ConstraintSupport {
        protected RuleObject mObjectType;

        public RuleObjectSetNode(RuleObject obj) {
            super(obj.getUserName());
            setGraphic(new ImageView(JFXUtil.getFxImage(UIUtil.getScaledIcon(OrbitIcons.FOLDER, 14, 14))));
            mObjectType = obj;
        }

        @Override
        public List<ConstraintItem> getRows() {
            if (mDevT == null) return Collections.emptyList();

            // Layer nodes get one row per layer of the template's substrate, and Net nodes get one
            // row per net of the template.
            if (mObjectType == RuleObject.LAYER) {
                return mDevT.getSubstrate().getLayers().stream()        // Layers
                    .map(l -> new ConstraintItem(mDevT, l, getRuleClass()))
                    .collect(Collectors.toList());
            } else if (mObjectType == RuleObject.NET) {
                return mDevT.getNets().stream()     // Nets
                    .map(net -> new ConstraintItem(mDevT, net, getRuleClass()))
                    .collect(Collectors.toList());
            }
            // Only reached by a RuleObject constant with no branch above.
            return Collections.emptyList();
        }

        @Override
        public List<Object> getColumns() {
            ConstraintGroup cg = RuleSetMgr.getConstraintGroup(mRuleType);
            return List.of(cg);
        }

        @Override
        public RULECLASS getRuleClass() {
            return mRuleType;
        }

        @Override
        public DeviceTemplate getTemplate() {
            return mDevT;
        }
    }

    /**
     * Selects the rule-set node, which the root's constructor records during pane construction.
     */
    public void selectDefaultItem() {
        if (mDefaultSelectItem != null) {
            mTreeView.getSelectionModel().select(mDefaultSelectItem);
        }
    }
}
