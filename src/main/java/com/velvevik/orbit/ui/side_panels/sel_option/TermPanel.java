/*
 * Shows a Term in a side panel with an editable name and drop-down lists for its Type and Use
 * enums, with an icon taken from the database explorer.
 */
package com.velvevik.orbit.ui.side_panels.sel_option;

import com.velvevik.acl.db.std.Term;
import com.velvevik.acl.jfxui.JFXUtil;
import com.velvevik.tools.dbexplorer.DbExplorerPanel;

import javafx.scene.image.ImageView;

public class TermPanel extends StackPanel {
    private final static String TITLE = "Term";

    public TermPanel(Term term, StackLayout.LAYOUT layout) {
        super(TITLE, layout);
        mObject = term;

        initTextField("Name", term::getName);
        initComboField("Type", Term.Type.class, term::getType);
        initComboField("Use", Term.Use.class, term::getUse);

        // Fields appear in the order they were queued: Name, then Type, then Use.
        addAllField();
        this.setGraphic(new ImageView(JFXUtil.getFxImage(DbExplorerPanel.getIconForDbObject(term))));
    }
}
