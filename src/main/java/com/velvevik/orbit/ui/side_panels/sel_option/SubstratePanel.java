/*
 * Shows a Substrate in a side panel with one editable Name field and an icon taken from the
 * database explorer.
 */
package com.velvevik.orbit.ui.side_panels.sel_option;

import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.jfxui.JFXUtil;
import com.velvevik.tools.dbexplorer.DbExplorerPanel;

import javafx.scene.image.ImageView;

public class SubstratePanel extends StackPanel {
    private final static String TITLE = "Substrate";

    public SubstratePanel(Substrate s, StackLayout.LAYOUT layout) {
        super(TITLE, layout);
        // mObject is set before any field is built, because the text field reads its key for the
        // tooltip.
        mObject = s;

        initTextField("Name", s::getName);


        addAllField();

        this.setGraphic(new ImageView(JFXUtil.getFxImage(DbExplorerPanel.getIconForSubstrate(s))));
    }
}
