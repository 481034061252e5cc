/*
 * Builds the strip at the bottom of the view options panel: an object-filter slider between
 * "Detail" and "Speed" labels, five toggles for name and pin text display, and a button that opens
 * the view settings dialog. Each toggle flips the matching flag on the current view's colorizer
 * and refreshes the view. A listener on that colorizer keeps button selection in step when the
 * flags change elsewhere. setView takes the colorizer from a 2D or 3D view, moves the listener and
 * updates the buttons; setColorizer replaces only the colorizer.
 */
package com.velvevik.orbit.ui.side_panels;

import com.velvevik.acl.app.AAppView;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.ui.OrbitIcons;
import com.velvevik.orbit.ui.VisibilityControlUI;
import com.velvevik.orbit.ui.core.DesignView2D;
import com.velvevik.orbit.ui.core.DesignView3D;
import com.velvevik.orbit.ui.core.ViewColorizer;

import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

/**
 * A panel with a few buttons at the bottom of the view options docking panel, for common operations. Values are shared with
 * the view settings dialog.
 */
public class ViewOptionsToolBar extends JPanel {

	// Icons:
	public static final String ICON_DEVICE_NAME = "iconDeviceName16.png";
	public static final String ICON_PIN_NAME = "iconPinName16.png";
	public static final String ICON_PIN_NET = "iconPinNet16.png";
	public static final String ICON_PIN_TOPNET = "iconPinTopNet16.png";
	public static final String ICON_PIN_TEXT = "iconPinText16.png";

	protected VisibilityControlUI.ObjectFilterSlider mSlideObjectFilter;

	protected JToggleButton mBtnDevName, mBtnPinName, mBtnPinNet, mBtnPinTopmostNet, mBtnPinText;
	protected JButton mBtnViewSettings;

	protected AAppView mView = null;
	protected ViewColorizer mColorizer = null;

	public ViewOptionsToolBar() {
		GridBagManager l = GridBagManager.layout(this);
		// The slider spans 0 to 20 and is bound to a view only when a 2D view is set.
		mSlideObjectFilter = new VisibilityControlUI.ObjectFilterSlider(0, 20, null);
		mSlideObjectFilter.setSmall();
		JLabel iconMoreLabel = new JLabel("Detail");
		JLabel iconLessLabel = new JLabel("Speed");
		l.add(iconMoreLabel);
		l.add(mSlideObjectFilter, GridBagManager.FILLX.width(5));
		l.add(iconLessLabel);
		l.newline();
		// Toggles go left in the second row; addFillX then pushes the settings button to the right
		// edge.
		mBtnDevName = addFooterBtn(l, new JToggleButton(OrbitIcons.getIcon(ICON_DEVICE_NAME)), "Toggle display of device names");
		mBtnPinName = addFooterBtn(l, new JToggleButton(OrbitIcons.getIcon(ICON_PIN_NAME)), "Toggle display of pin names");
		mBtnPinNet = addFooterBtn(l, new JToggleButton(OrbitIcons.getIcon(ICON_PIN_NET)), "Toggle display of pin net names");
		mBtnPinTopmostNet = addFooterBtn(l, new JToggleButton(OrbitIcons.getIcon(ICON_PIN_TOPNET)), "Toggle display of pin topmost net names");
		mBtnPinText = addFooterBtn(l, new JToggleButton(OrbitIcons.getIcon(ICON_PIN_TEXT)), "Toggle display of custom pin text");
		l.addFillX();

		mBtnViewSettings = new JButton(UIUtil.getScaledIcon(OrbitIcons.VIEW_SETTING, 16,16));
		UIUtil.makeToolBarButton(mBtnViewSettings);
		mBtnViewSettings.setToolTipText("Show the View Settings Dialog");
		l.add(mBtnViewSettings, GridBagManager.RIGHT.insets(0));

		mBtnDevName.addActionListener(mToggleDevName);
		mBtnPinName.addActionListener(mTogglePinName);
		mBtnPinNet.addActionListener(mTogglePinNet);
		mBtnPinTopmostNet.addActionListener(mTogglePinTopmostNet);
		mBtnPinText.addActionListener(mTogglePinText);

		mBtnViewSettings.addActionListener(mShowViewSettings);
	}

	/**
	 * Adds a button to this panel
	 */
	protected <T extends AbstractButton> T addFooterBtn(GridBagManager l, T b, String tip) {
		// Adds the button to the layout, gives it toolbar styling with rollover, sets its tooltip,
		// and returns it typed as passed, so callers can keep the field's concrete class.
		l.add(b, GridBagManager.LEFT.noInsets());
		UIUtil.makeToolBarButton(b);
		b.setRolloverEnabled(true);
		b.setToolTipText(tip);
		return b;		
	}

	/**
	 * Each toggle reads the current flag and writes its negation, then refreshes the view. With no
	 * colorizer it does nothing, matching updateViewButtons disabling the buttons in that case.
	 */
	protected ActionListener mToggleDevName = (e)-> {
		ViewColorizer c = getColorizer();
		if (c == null) {
			return;
		}
		c.setShowDeviceNames(!c.getShowDeviceNames());
		refreshView();
	};
	protected ActionListener mTogglePinName = (e) -> {
		ViewColorizer c = getColorizer();
		if (c == null) {
			return;
		}
		c.setShowPinNames(!c.getShowPinNames());
		refreshView();
	};

	protected ActionListener mTogglePinNet = (e) -> {
		ViewColorizer c = getColorizer();
		if (c == null) {
			return;
		}
		c.setShowPinNetNames(!c.getShowPinNetNames());
		refreshView();
	};

	protected ActionListener mTogglePinTopmostNet = (e) -> {
		ViewColorizer c = getColorizer();
		if (c == null) {
			return;
		}
		c.setShowPinTopmostNetNames(!c.getShowPinTopmostNetNames());
		refreshView();
	};

	protected ActionListener mTogglePinText = (e) -> {
		ViewColorizer c = getColorizer();
		if (c == null) {
			return;
		}
		c.setShowCustomPinText(!c.getShowCustomPinText());
		refreshView();

		String text = c.getCustomPinText();
		// Check if pin text is defined - if it isn't, prompt the user if they want to define it
		if (c.getShowCustomPinText() && mView instanceof DesignView2D && (text == null || text.isEmpty())) {
			DesignView2D v2d = (DesignView2D) mView;

			String msg = "No custom pin text is defined, would you like to open the View Settings Dialog to enter some now?";
			String title = "No Custom Text";
			// 0 is YES_OPTION; any other answer, including closing the dialog, skips opening the
			// settings.
			if (0 == JOptionPane.showConfirmDialog(null, msg, title, JOptionPane.YES_NO_OPTION)) {
				VisibilityControlUI.showFor(v2d);
			}
		}
	};

	protected ActionListener mShowViewSettings = (e) -> {
		// The settings dialog exists only for 2D views; for any other view the click does nothing.
		if (mView instanceof DesignView2D) {
			VisibilityControlUI.showFor((DesignView2D)mView);
		}
	};

	protected PropertyChangeListener mColorizerListener = (e) -> {
		String prop = e.getPropertyName();
		// Only the five display-flag properties resync the buttons; other colorizer changes are
		// ignored here.
		if (prop.equals("ShowDeviceNames") || prop.equals("ShowPinNames") 
				|| prop.equals("ShowPinNetNames") || prop.equals("ShowPinTopmostNetNames")
				|| prop.equals("ShowCustomPinText")) {
			updateViewButtons();
		}
	};

	protected void enableListeners(boolean enable) {
		// Called from setView while mView and mColorizer still refer to the previous view, so
		// removal hits the old colorizer.
		if (mView == null) {
			return;
		}

		ViewColorizer vc = getColorizer();
		if (vc != null) {
			if (enable) {
				vc.addChangeListener(mColorizerListener);
			} else {
				vc.removeChangeListener(mColorizerListener);
			}
		}
	}

	protected void updateViewButtons() {

		ViewColorizer vc = getColorizer();

		// With no colorizer all five toggles are disabled and unselected; the settings button is
		// enabled only for a 2D view.
		mBtnDevName.setEnabled(vc != null);
		mBtnDevName.setSelected(vc != null && vc.getShowDeviceNames());

		mBtnPinName.setEnabled(vc != null);
		mBtnPinName.setSelected(vc != null && vc.getShowPinNames());

		mBtnPinNet.setEnabled(vc != null);
		mBtnPinNet.setSelected(vc != null && vc.getShowPinNetNames());

		mBtnPinTopmostNet.setEnabled(vc != null);
		mBtnPinTopmostNet.setSelected(vc != null && vc.getShowPinTopmostNetNames());

		mBtnPinText.setEnabled(vc != null);
		mBtnPinText.setSelected(vc != null && vc.getShowCustomPinText());

		mBtnViewSettings.setEnabled(mView instanceof DesignView2D);
	}

	/**
	 * Order matters: detach from the old colorizer, switch view and colorizer, sync the buttons,
	 * then attach to the new colorizer.
	 */
	public void setView(AAppView view) {
		enableListeners(false);
		mView = view;

		if (mView instanceof DesignView2D) {
			mColorizer = ((DesignView2D)mView).getColorizer();
			mSlideObjectFilter.setView((DesignView2D)mView);
		} else if (mView instanceof DesignView3D) {
			mColorizer = ((DesignView3D)mView).getColorizer();
		} else {
			mColorizer = null;
		}

		updateViewButtons();
		enableListeners(true);
	}

	protected ViewColorizer getColorizer() {
		return mColorizer;
	}

	protected void refreshView() {
		if (mView instanceof DesignView2D) {
			((DesignView2D)mView).getCanvas().refresh();
		}
		else if (mView instanceof DesignView3D) {
			((DesignView3D)mView).repaint();
		}
	}

	/**
	 * Replaces the colorizer and resyncs the buttons; the view and the slider stay as they are.
	 */
	public void setColorizer(ViewColorizer c) {
		mColorizer = c;
		updateViewButtons();		

	}

}
