/*
 * Provides a navigation bar with Back, Up and Refresh buttons and an editable device-path field. A
 * subclass supplies refreshAssociateNodes. Every path change goes through updateDevicePath and
 * refresh, which redraw the field and buttons and then call that hook. A history stack stores the
 * earlier paths for the Back button.
 */
package com.velvevik.orbit.jfxui;

import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.jfxui.AJFXAlerts;
import com.velvevik.acl.jfxui.AJFXButton;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.OrbitApp;

import java.awt.Window;
import java.util.Deque;
import java.util.LinkedList;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

public abstract class DevicePathTextBox extends HBox
{
	private final Window  		mOwner;
	
	private DevicePath			mDevPath;
	
	private TextField   		mDevPathTxtField;		
	private AJFXButton   		mBackToBtn;
	private AJFXButton   		mUpToBtn;
	
	/**
	 * Newest previous path on top. It is pushed by setDevicePath and popped by Back.
	 */
	private Deque<DevicePath>	mPreDevPaths = new LinkedList<>();
	
	private EventHandler<ActionEvent>	mRefreshHandler  = event -> refresh();
	private EventHandler<ActionEvent>	mUpToHandler     = event -> setDevicePath(mDevPath.getParent());
	/**
	 * Goes through updateDevicePath rather than setDevicePath, so stepping back does not push onto
	 * the history again. pop would fail on an empty stack, which refresh prevents by disabling the
	 * button.
	 */
	private EventHandler<ActionEvent>	mBackToHandler   = event -> updateDevicePath(mPreDevPaths.pop());	
	private EventHandler<KeyEvent> 		mDevPathTxtFieldHandler = keyEvent -> {
			
			//--- Apply the DEVPATH:
			if (keyEvent.getCode().equals(KeyCode.ENTER))
			{
				// Typed text is parsed against the database of the current path. Only a non-null,
				// valid result is applied.
				DevicePath newDevPath = DevicePath.fromString(mDevPath.getDb(), mDevPathTxtField.getText());
				if (newDevPath!=null && newDevPath.isValid())
				{
					setDevicePath(newDevPath);
				}
				else
				{
					showInvalidDevPathAlert();
					// After the alert, the field shows the path still in force again.
					mDevPathTxtField.setText(mDevPath.toString());	//--- Reset devPath
				}
			}
		};
		
	public DevicePathTextBox(Window owner, DevicePath initDevPath)
	{
		mOwner = owner;
		// A missing or invalid start path falls back to the design path of the current database.
		// This has to happen before init, which reads mDevPath.
		mDevPath = (initDevPath == null || !initDevPath.isValid()) ? Design.getDesignPath(OrbitApp.getCurDb()) : initDevPath;
		
		init();
	}
	
	public DevicePath getDevicePath()
	{
		return mDevPath; 
	}
	
	public void setDevicePath(DevicePath newDevPath)
	{
		// The current path is saved before it is replaced, so Back can return to it.
		mPreDevPaths.push(mDevPath);
		updateDevicePath(newDevPath);
	}
	
	/**
	 * Called at the end of each refresh so that views which depend on the path can follow it.
	 */
	protected abstract void refreshAssociateNodes();
	
	private void init()
	{
		setPadding(new Insets(0, 0, 5, 0));
		
		mBackToBtn = new AJFXButton(OrbitJFXImages.BACK_TO, getBackToStr());
		mBackToBtn.transparentBorder();
		mBackToBtn.setDisable(mPreDevPaths.isEmpty());
		mBackToBtn.setOnAction(mBackToHandler);
		getChildren().add(mBackToBtn);
		
		mUpToBtn = new AJFXButton(OrbitJFXImages.UP_TO, getUpToStr());
		mUpToBtn.transparentBorder();
		// An empty path is taken as the top, where Up has nowhere to go.
		mUpToBtn.setDisable(mDevPath.isEmpty());
		mUpToBtn.setOnAction(mUpToHandler);
		getChildren().add(mUpToBtn);
		
		AJFXButton refreshBtn = new AJFXButton(OrbitJFXImages.REFRESH, "Refresh");
		refreshBtn.transparentBorder();
		refreshBtn.setOnAction(mRefreshHandler);
		getChildren().add(refreshBtn);
		
		//--- Device path
		mDevPathTxtField = new TextField(mDevPath.toString());
		mDevPathTxtField.setOnKeyPressed(mDevPathTxtFieldHandler);
		HBox.setHgrow(mDevPathTxtField, Priority.ALWAYS);
		getChildren().add(mDevPathTxtField);

		setAlignment(Pos.CENTER_LEFT);
	}
	
	private void updateDevicePath(DevicePath newDevPath)
	{
		mDevPath = newDevPath;
		
		// Any null or invalid target, including one reached by Back or Up, is replaced by the
		// design path, so mDevPath is never left null.
		if (mDevPath == null || !mDevPath.isValid())
		{
			mDevPath = Design.getDesignPath(OrbitApp.getCurDb());
		}
		
		refresh();
	}
	
	private void refresh()
	{
		mDevPathTxtField.setText(mDevPath.toString());
		
		mUpToBtn.setDisable(mDevPath.isEmpty());
		mUpToBtn.setTooltip(getUpToStr());
		
		mBackToBtn.setDisable(mPreDevPaths.isEmpty());
		mBackToBtn.setTooltip(getBackToStr());
		
		refreshAssociateNodes();
	}
	
	private void showInvalidDevPathAlert()
	{
		String title     = "Invalid devicePath";
		String headerTxt = String.format("Invalid devicePath %s.", mDevPathTxtField.getText());
		
		AJFXAlerts.showErrorAlert(mOwner, title, headerTxt, null);
	}
	
	private String getUpToStr()
	{
		return String.format("Up to '%s'", mDevPath.getParent());
	}
	
	private String getBackToStr()
	{
		// Gives no tooltip text when there is no history, matching the disabled Back button.
		if (mPreDevPaths.isEmpty())
		{
			return null;
		}
		return String.format("Back to '%s'", mPreDevPaths.peek());
	}
}
