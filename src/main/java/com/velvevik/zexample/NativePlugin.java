package com.velvevik.zexample;

import com.velvevik.acl.ALog;
import com.velvevik.acl.jni.ANativeLibrary;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.ui.core.OrbitGuiWS;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

/**
 * Loading this class creates an instance when the OrbitPro app exists, and that instance adds a
 * test menu item.
 */
public class NativePlugin extends ANativeLibrary {
	@Override
	public String getNativeLibName() {
		return ("JniNativeExample");
	}

	/**
	 * Implemented in native code. Calling it without a loaded matching symbol throws
	 * UnsatisfiedLinkError.
	 */
	public native int exampleNativeMethod(String str, int i, double d, Color color);
	
	static {
		// Only create a NativePlugin instance if we are running in OrbitPro
		if (OrbitIO.getApp() != null)
			new NativePlugin();
	}
	
	/**
	 * Outside OrbitPro the constructor adds nothing, which lets main() use the instance directly.
	 */
	public NativePlugin() {
		final OrbitIO oio = OrbitIO.getApp();
		if (oio == null)
			return; // If we are not in OrbitPro, exit

		// Add menu item in OrbitPro that tests the native method implementation
		OrbitGuiWS ws = oio.getWorkspace();
		JMenuBar mainMenuBar = ws.getMainFrame().getJMenuBar();
		// Index 1 is the second menu of the main menu bar, so at least two menus must exist.
		JMenu menu = mainMenuBar.getMenu(1);
		JMenuItem menuItem = menu.add("Test NativePlugin");
		UIUtil.setUniqueMnemonic(menu, menuItem);
		menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				int i = exampleNativeMethod("A Java String", 42, 3.141592653589793, Color.BLUE);
				ALog.logInfo("Result in Java: %d", i);
			}
		});
	}

	public static void main(String[] args) {
		NativePlugin npi = new NativePlugin(); // No OrbitPro
		int i = npi.exampleNativeMethod("A String from Java", 8, 2.718281828459045, Color.RED);
		ALog.logInfo("Result in Java: %d", i);
		// Releases the native library after the single call.
		npi.unload();
	}
}
