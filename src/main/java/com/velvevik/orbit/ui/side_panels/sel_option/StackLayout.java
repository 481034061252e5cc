/*
 * Places title and field pairs in a JavaFX GridPane, with 5-pixel gaps in both directions.
 */
package com.velvevik.orbit.ui.side_panels.sel_option;

import javafx.scene.Node;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;

public class StackLayout
{
	public enum LAYOUT
	{
		VERTICAL, HORIZONTAL
	};

	private int		numRow;
	private GridPane mPane;
	private LAYOUT	mLayout;

	public StackLayout(LAYOUT l, GridPane pane)
	{
		this.mLayout = l;
		this.numRow = 0;
		mPane = pane;

		mPane.setHgap(5);
		mPane.setVgap(5);
	}

	public void addField(Control title, Control field)
	{
		// VERTICAL appends every pair to row 1, so fields sit side by side. HORIZONTAL gives each
		// pair its own row; for example, after addTitle numRow is 1, so the first pair lands on
		// row 1.
		if( mLayout == LAYOUT.VERTICAL )
			mPane.addRow(1, new Node[] { title, field });
		else if( mLayout == LAYOUT.HORIZONTAL )
		{
			mPane.addRow(numRow, new Node[] { title, field });
			numRow++;
		}
	}

	public void addTitle(Control ct)
	{
		// The title always takes row 0 and bumps numRow, so HORIZONTAL fields start below it.
		mPane.addRow(0, new Node[] { new Label("Type: "), ct });
		numRow++;
	}
}
