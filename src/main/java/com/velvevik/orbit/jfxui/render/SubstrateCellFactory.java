/*
 * Supplies a JavaFX ListView with cells that show each Substrate as its name beside an icon, which
 * DbExplorerPanel picks for the substrate and JFXUtil converts into a JavaFX image.
 */
package com.velvevik.orbit.jfxui.render;

import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.jfxui.JFXUtil;
import com.velvevik.tools.dbexplorer.DbExplorerPanel;

import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.image.ImageView;
import javafx.util.Callback;

public class SubstrateCellFactory implements
        Callback<ListView<Substrate>, ListCell<Substrate>> {

    public SubstrateCellFactory() {
    }

    @Override
    public ListCell<Substrate> call(ListView<Substrate> list) {
        return new SubstrateCell();
    }

    public static class SubstrateCell extends ListCell<Substrate> {

        @Override
        public void updateItem(Substrate item, boolean empty) {
            // The superclass call must come first so the cell records its new item and empty state
            // before its text and graphic are set.
            super.updateItem(item, empty);
            // Only a null item is tested; the empty flag is not read, so a non-null item is drawn
            // even when the cell reports empty.
            if (item != null) {
                setGraphic(new ImageView(JFXUtil.getFxImage(DbExplorerPanel
                        .getIconForSubstrate(item))));
                setText(item.getName());
            } else {
                // Cells are reused while the list scrolls, so the text of the previous item has to
                // be cleared here.
                setText(null);
            }
        }

    }

}
