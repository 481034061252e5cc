package com.velvevik.acl.jfxui;

import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.stage.FileChooser.ExtensionFilter;

/**
 * A path field with a browse button. The field can be typed in; the button opens a file chooser
 * (open, or save after setUseSaveChooser(true)) in the directory of the current path and puts the
 * chosen file's path in the field.
 */
public class AJFXFileChooserControl extends HBox {

	private final Window mOwner;
	private final TextField mPathField = new TextField();
	private final List<ExtensionFilter> mFilters = new ArrayList<>();
	private boolean mUseSaveChooser = false;

	public AJFXFileChooserControl(Window owner) {
		super(5.0);
		mOwner = owner;
		Button browseBtn = new Button("...");
		browseBtn.setOnAction(e -> browse());
		HBox.setHgrow(mPathField, Priority.ALWAYS);
		setAlignment(Pos.CENTER_LEFT);
		getChildren().addAll(mPathField, browseBtn);
	}

	public void addChoosableFileFilter(ExtensionFilter filter) {
		mFilters.add(filter);
	}

	/** true: the button asks for a file to write; false (the default): for an existing file. */
	public void setUseSaveChooser(boolean useSave) {
		mUseSaveChooser = useSave;
	}

	/** The path as it stands in the field; empty when none is set. */
	public String getPath() {
		return mPathField.getText();
	}

	public void setPath(String path) {
		mPathField.setText(path);
	}

	private void browse() {
		AJFXFileChooser chooser = new AJFXFileChooser(mUseSaveChooser ? "Save" : "Open");
		mFilters.forEach(chooser::addChoosableFileFilter);
		String cur = getPath();
		if (cur != null && !cur.trim().isEmpty()) {
			File f = new File(cur.trim());
			chooser.setInitialDirectory(f.isDirectory() ? f : f.getParentFile());
		}
		File file = mUseSaveChooser ? chooser.showSaveDialog(mOwner) : chooser.showOpenDialog(mOwner);
		if (file != null)
			setPath(file.getPath());
	}
}
