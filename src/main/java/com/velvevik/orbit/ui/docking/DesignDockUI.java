/*
 * Builds the design canvas dock toolbar with two drop-down buttons. One switches the canvas theme
 * by running script commands through Cp.exec. The other installs or removes a hover information
 * display on the current 2D design view. Both menus keep a button that is never added and select
 * it after every click, so no real entry stays marked as selected. The info menu shows "None"
 * first, then one entry per factory in the registry.
 */
package com.velvevik.orbit.ui.docking;

import bibliothek.gui.dock.common.DefaultSingleCDockable;
import bibliothek.gui.dock.common.action.CButton;
import bibliothek.gui.dock.common.action.CDropDownButton;

import com.velvevik.acl.app.AAppView;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.ui.AColorIcon;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.ui.DesignCanvasInfoDisplay;
import com.velvevik.orbit.ui.OrbitIcons;
import com.velvevik.orbit.ui.core.DesignView2D;

import java.awt.Color;

public class DesignDockUI {
    private DesignDockUI(){}

    public static void installToolBar(DefaultSingleCDockable dock){
        // Existing actions are cleared first so repeated installs do not stack buttons.
        DockingUtil.clearActions(dock);

        // The theme menu comes before the info menu in the toolbar.
        dock.addAction(new CanvasThemeAction());
        dock.addAction(new CanvasInfoAction());
    }

    /**
     * Drop down button to allow user to select different ways to display the information
     * on the design canvas
     */
    public static class CanvasInfoAction extends CDropDownButton {

        /**
         * A null factory means "None" and uninstalls any display from the view. Otherwise the
         * display made by the factory is installed on it.
         */
        private static void setCanvasInfoDisplay(DesignView2D v2d, DesignCanvasInfoDisplay.Factory infoDisplayFactory){
            if(infoDisplayFactory==null) {
                DesignCanvasInfoDisplay.getManager().uninstall(v2d);
            }else{
                DesignCanvasInfoDisplay.getManager().install(v2d, infoDisplayFactory);
            }
        }

        public CanvasInfoAction(){
            setText("Info View");
            setTooltip("The style of information display on hover object");
            setIcon(UIUtil.getScaledIcon(OrbitIcons.COMMENT,16,16));

            // trick, put an invisible button that will never be selected, so the other will remain normal appearance

            CButton emptyBtn = new CButton();

            CButton noneBtn = new CButton();
            noneBtn.setText("None");
            noneBtn.setIcon(OrbitIcons.EMPTY16x16);
            // Only a DesignView2D is changed; for any other current view nothing is installed, but
            // the selection is still reset.
            noneBtn.addActionListener(e->{
                AAppView view = OrbitIO.getCurView();
                if(view instanceof DesignView2D){
                    DesignView2D v2d = (DesignView2D)view;
                    setCanvasInfoDisplay(v2d, null);
                }
                setSelection(emptyBtn);
            });
            add(noneBtn);

            // The registry is read once while the button is built, so only factories registered by
            // then get an entry.
            for(DesignCanvasInfoDisplay.Factory infoDisplayFactory : DesignCanvasInfoDisplay.getRegistry().getFactories()){
                CButton optionBtn = new CButton();
                optionBtn.setText(infoDisplayFactory.getName());
                optionBtn.setIcon(OrbitIcons.EMPTY16x16);
                // Each listener captures its own loop factory, so each entry installs the display
                // it is labelled with.
                optionBtn.addActionListener(e->{
                    AAppView view = OrbitIO.getCurView();
                    if(view instanceof DesignView2D){
                        DesignView2D v2d = (DesignView2D)view;
                        setCanvasInfoDisplay(v2d, infoDisplayFactory);
                    }
                    setSelection(emptyBtn);
                });
                add(optionBtn);
            }
        }
    }

    /**
     * Drop down button to allow user to select different theme for the canvas
     */
    public static class CanvasThemeAction extends CDropDownButton{
        public CanvasThemeAction(){
            setText("Theme");
            setTooltip("Change the canvas theme");
            setIcon(OrbitIcons.PAINT_PALETTE);

            // trick, put an invisible button that will never be selected, so the other will remain normal appearance

            CButton   emptyBtn= new CButton();

            CButton darkBtn = new CButton();
            CButton whiteBtn = new CButton();
            CButton innovusBtn = new CButton();

            // Each theme is applied by executing a script command that calls a static
            // DesignCanvas2D method, rather than by calling it directly.
            darkBtn.addActionListener(e->{
                Cp.exec("com.velvevik.orbit.ui.core.DesignCanvas2D.applyClassicTheme()");
                setSelection( emptyBtn);
            });
            AColorIcon blackIcon = new AColorIcon(16,16, Color.BLACK);
            // The entries get solid color swatches as icons, black for dark and white for white.
            blackIcon.setWhiteBackground(false);
            darkBtn.setIcon(blackIcon);
            darkBtn.setText("Classic Dark");

            whiteBtn.addActionListener(e->{
                Cp.exec("com.velvevik.orbit.ui.core.DesignCanvas2D.applyDefaultTheme()");
                setSelection(emptyBtn);
            });
            AColorIcon whiteIcon = new AColorIcon(16,16,Color.WHITE);
            whiteIcon.setWhiteBackground(false);
            whiteBtn.setIcon(whiteIcon);
            whiteBtn.setText("Classic White");

            innovusBtn.addActionListener(e->{
                Cp.exec("com.velvevik.orbit.ui.core.DesignCanvas2D.applyInnovusTheme()");
                setSelection(emptyBtn);
            });
            // The third theme entry has no icon.
            innovusBtn.setIcon(null);
            innovusBtn.setText("Innovus");

            // Menu order follows the add calls: dark, white, then the third theme.
            add(darkBtn);
            add(whiteBtn);
            add(innovusBtn);
        }


    }
}
