/*
 * A toolbar that is rebuilt from the current view's tool-bar actions each time resetViewActions is
 * called. When no view is given, a placeholder DesignView2D over an empty database stands in, so
 * the bar shows the design-view layout with every button disabled. View-mode actions of a
 * DesignView2D become toggle buttons that track the view's mode while they are displayed. Null
 * actions become separators, and actions carrying a "ButtonPopupMenu" value get an extra drop-down
 * arrow. A DesignView2D also contributes its highlight slider at the end of the bar.
 */
package com.velvevik.orbit.ui.core;

import bibliothek.gui.dock.toolbar.CToolbarItem;

import com.velvevik.acl.app.AAppView;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.ui.ADropDownAction;
import com.velvevik.acl.ui.UIUtil;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Insets;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;

public class OrbitViewToolBar extends JToolBar{
    
    /**
     * Built once when the class loads; placeOnDockable uses it to fill the bar before any real
     * view exists.
     */
    private static final AAppView VIRTUAL_VIEW;
    static {
        VIRTUAL_VIEW=createVirtualView();
    }
    
    /**
     * Creates the placeholder over a new database with version 0.0, passing that database's id to
     * Db.setNextDbId.
     */
    private static DesignView2D createVirtualView(){
        Db db = new Db(new Db.Version(0, 0));
        Db.setNextDbId(db.getId());
        return new DesignView2D(db);
    }

    
    protected CToolbarItem mToolBarItem;

    public OrbitViewToolBar(String name, int orientation) {
        super(name, orientation);
        setRollover(true);
        setFloatable(false);
    }
    
    
    void resetViewActions(AAppView v){
        removeAll();
        if (v==null){
            v=VIRTUAL_VIEW;
        }
        
        // An empty action list leaves the bar blank, because removeAll has already run.
        Action[] actions = v==null?null:(Action[]) v.getToolBarActions().toArray(new Action[0]);
        if (actions == null || actions.length == 0) {
            return;
        }
        
        if (v!=VIRTUAL_VIEW){
            // Deferred to the event queue so that it runs after the loop below has added the
            // buttons it walks over.
            EventQueue.invokeLater(()->{
                for (Component c : getComponents()){
                    if (c instanceof AbstractButton){
                        Action a =((AbstractButton)c).getAction();
                        if (a!=null){
                            a.isEnabled();
                        }
                    }
            }
            });
        }

        for (int i = 0; i < actions.length; i++) {
            Action a = actions[i];
            if (a == null) {
                JButton sep = new OrbitToolBarWS.SeparatorToolItem();
                add(sep);
                continue;
            }
            // The tooltip uses the action's "ButtonText" value, falling back to its NAME when that
            // value is absent.
            String text = (String) a.getValue(Action.NAME);
            String buttonText = (String) a.getValue("ButtonText");
            if (buttonText == null) {
                buttonText = text;
            }
            final AbstractButton b;

            // A toggle button is created only when the action is a view-mode action and the view
            // is a DesignView2D; every other action gets a plain button.
            if (a instanceof DesignView2D.ViewModeAction&&v instanceof DesignView2D){
                b=createToggleActionComponent((DesignView2D.ViewModeAction)a,(DesignView2D)v);
            }else{
                b = createActionComponent(a);
            }
            b.setAction(a);
            b.setToolTipText(buttonText);


            UIUtil.makeToolBarButton(b);
            // This overrides the enabled state that setAction copied from the action: a real
            // view's buttons start enabled and the placeholder's buttons start disabled.
            b.setEnabled(v!=VIRTUAL_VIEW);
            add(b);
            JPopupMenu menu = (JPopupMenu) a.getValue("ButtonPopupMenu");
            if (menu != null) {
                // The arrow button opens the action's popup menu anchored to button b.
                JButton dropBtn = ADropDownAction.makeButton(menu, b);
                b.setEnabled(v!=VIRTUAL_VIEW);
                add(dropBtn);

            }
            
        }
        // The highlight slider follows a separator and is enabled only for a real view.
        if (v instanceof DesignView2D){
            
            JButton sep = new OrbitToolBarWS.SeparatorToolItem();
            add(sep);
            ((DesignView2D)v).getHighlightSlider().setEnabled(v!=VIRTUAL_VIEW);
            add(((DesignView2D)v).getHighlightSlider());
        ((DesignView2D)v).getHighlightSlider().repaint();
        }
    }

    /**
     * The toggle's selected state mirrors the view's current mode. The mode listener is registered
     * in addNotify and removed in removeNotify, so a button that removeAll drops from a displayed
     * bar stops listening to the view.
     */
    protected JToggleButton createToggleActionComponent(final DesignView2D.ViewModeAction a, final DesignView2D v) {
        final JToggleButton b = new JToggleButton() {
            
            DesignView2D.ViewModeListener mViewModeListener=new DesignView2D.ViewModeListener(){

                @Override
                public boolean settingMode(DesignView2D.ViewMode newMode) {
                    // Never vetoes a mode change; it only reacts to the change.
                    return true;
                }

                @Override
                public void setMode(DesignView2D.ViewMode newMode) {
                    updateSelected(newMode);
                }
                
            };
            
            void updateSelected(DesignView2D.ViewMode curMode){
                setSelected(a.isCurrentMode(curMode));
            }

            @Override
            public void addNotify() {
                super.addNotify();
                v.addModeListener(mViewModeListener);
                // Syncs the selection at once, because the mode may have changed while the button
                // was not listening.
                updateSelected(v.getCurMode());
            }
            
            @Override
            public void removeNotify() {
                v.removeModeListener(mViewModeListener);
                super.removeNotify();
            }
            
        };
        if (a != null) {
            // When the action has an icon, the text is hidden; if text is shown, it sits centred
            // below the icon.
            if (null != a.getValue(Action.SMALL_ICON) || null != a.getValue(Action.LARGE_ICON_KEY)) {
                b.setHideActionText(true);
            }
        }
            b.setHorizontalTextPosition(SwingConstants.CENTER);
            b.setVerticalTextPosition(SwingConstants.BOTTOM);
        return b;
    }

    /**
     * Whatever argument is passed, the toolbar is made visible.
     */
    @Override
    public void setVisible(boolean e){
        super.setVisible(true);
    }
    
    /**
     * Puts this bar into the dock item and shows it, removes margins and borders, then fills it
     * with the placeholder view's disabled buttons.
     */
    public void placeOnDockable(CToolbarItem viewItem){
        mToolBarItem =viewItem;
        viewItem.setItem(this);
        viewItem.setVisible(true);
        
        setOpaque(false);
        setFloatable(false);
        setBorderPainted(false);
        setMargin(new Insets(0, 0, 0, 0));
        setBorder(BorderFactory.createEmptyBorder());
        
        resetViewActions(null);
    }

    
    
    
}
