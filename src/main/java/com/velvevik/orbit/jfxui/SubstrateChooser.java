/*
 * Shows a labelled combo box of the substrates in a database so the user can pick one, and reports
 * the choice through getSelectedSubstrate and the handler set with setOnAction. The constructor
 * builds the label and the combo box, fills the box from the database, then selects the initial
 * substrate if one was given. Callers keep the list current by calling refreshSubstrates after
 * creating substrates and removeSubstrate after deleting them.
 */
package com.velvevik.orbit.jfxui;

import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.orbit.jfxui.render.SubstrateCellFactory;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

public class SubstrateChooser extends HBox {
	private Db mDb;
	private Substrate mInitSubstrate;
	private ComboBox<Substrate> mComboBox;

	public SubstrateChooser(Db db, Substrate initSubstrate) {
		super(5);
		mDb = db;
		mInitSubstrate = initSubstrate;
		init();
	}

	/**
	 * Add any new substrates created (since you last called this method) to the substrate combo box
	 */
	public void refreshSubstrates() {
		// Each substrate not yet in the box is appended and selected, so when several are added
		// the last one stays selected; if nothing is new, the current selection is left as it was.
		Substrate.getSubstrates(mDb).forEach(substrate -> {
			if (!mComboBox.getItems().contains(substrate)) {
				mComboBox.getItems().add(substrate);
				mComboBox.getSelectionModel().select(substrate);
			}
		});
	}

	/**
	 * Remove the given substrate from the combo box
	 * 
	 * @param substrate
	 */
	public void removeSubstrate(Substrate substrate) {
		mComboBox.getItems().remove(substrate);
	}

	private void init() {
		Label label = new Label("Substrate:");
		label.setMinWidth(65);
		HBox.setHgrow(label, Priority.NEVER);
		getChildren().add(label);

		initComboBox();

		setAlignment(Pos.CENTER);
		setPadding(new Insets(10, 10, 10, 10));

		// Must run after initComboBox, which creates mComboBox; initSelectedSubstrate then
		// overrides the selection that refreshSubstrates left on the last substrate it added.
		refreshSubstrates();
		initSelectedSubstrate();
	}

	private void initComboBox() {
		mComboBox = new ComboBox<>();
		mComboBox.setCellFactory(new SubstrateCellFactory());
		mComboBox.setButtonCell(new SubstrateCellFactory.SubstrateCell());
		mComboBox.setMaxWidth(Double.MAX_VALUE);
		HBox.setHgrow(mComboBox, Priority.ALWAYS);
		getChildren().add(mComboBox);
	}

	private void initSelectedSubstrate() {
		if (mInitSubstrate != null) {
			mComboBox.getSelectionModel().select(mInitSubstrate);
		}
	}

	public Substrate getSelectedSubstrate() {
		return mComboBox.getSelectionModel().getSelectedItem();
	}

	public void setOnAction(EventHandler<ActionEvent> eventHandler) {
		mComboBox.setOnAction(eventHandler);
	}
}
