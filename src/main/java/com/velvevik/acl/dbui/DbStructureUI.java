package com.velvevik.acl.dbui;

import com.velvevik.acl.AFileFilter;
import com.velvevik.acl.ALog;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.ui.ADialog;
import com.velvevik.acl.ui.AFileChooser;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.acl.xml.AXDomUtil;
import com.velvevik.orbit.OrbitIO;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JTabbedPane;

/**
 * Shows storage structure for a database.
 */
public class DbStructureUI extends ADialog
{
	protected JTabbedPane mTabs;
	
	//The structure tab shows html description and allows saving to a file
	protected DbStructureDescPanel mDescPanel;
	//The graph tab shows the structure as a graph
	protected DbStructureGraphPanel mGraphPanel;
	
	/**
	 * Shows DB structure for the current database (OrbitIO.getCurDb()).
	 */
	public static void showUI()
	{
		show(null,null);
	}
	
	/**
	 * Null arguments fall back to the current database and the main window. If there is still no
	 * database, an error is logged and no dialog is shown.
	 */
	public static void show(Db db, Component owner)
	{
		if(db==null)
			db=OrbitIO.getCurDb();
		if(owner==null)
			owner=OrbitIO.getMainWindow();
		if(db==null)
		{
			ALog.logError("No database.");
			return;
		}
		
		DbStructureUI dlg = new DbStructureUI(db, owner);
		dlg.setVisible(true);
	}
	
	public DbStructureUI(Db db, Component owner)
	{
		super(owner);
		setTitle("Database Structure");
		
		//Layout UI
		GridBagManager l = GridBagManager.layout(getContentPane());
		
		mTabs = l.add(new JTabbedPane(), GridBagManager.FILLALL_REMAINX);
		
		//Create panel to display DB structure as html
		mDescPanel = new DbStructureDescPanel(db);
		mTabs.addTab("Description", mDescPanel);
		
		//Create panel to display DB structure as graph
		mGraphPanel = new DbStructureGraphPanel(db);
		mTabs.addTab("Graph", mGraphPanel);
		
		//Create save/close button
		l.newline();
		l.push(GridBagManager.FILLX_REMAINX.noInsets());
			l.addFillX();
			JButton btnSave = l.add(new JButton("Save"), GridBagManager.RIGHT);
			// mSave is a field initializer, so it has already been assigned by the time the
			// constructor body runs.
			btnSave.addActionListener(mSave);
			JButton btnClose = l.add(new JButton("Close"), GridBagManager.RIGHT);
		l.pop();
		
		// Packing first gives the dialog its real size before it is centred and its minimum size
		// is enforced.
		pack();
		UIUtil.center(this);
		
		//Map ESC to close button
		UIUtil.enableEscapeClose(this, btnClose);
		UIUtil.enforceDialogMinSize(this);
	}
	
	/**
	 * Handles "save" button click.
	 * Displays save dialog to allow saving html or xml description to a file
	 * depending on file type (.html or .xml).
	 */
	protected ActionListener mSave = new ActionListener()
	{
		public void actionPerformed(ActionEvent e)
		{
			//Offer html and xml file filters
			AFileChooser fc = new AFileChooser();
			AFileFilter ffHtml = AFileFilter.HTML;
			fc.addChoosableFileFilter(ffHtml);
			fc.addChoosableFileFilter(AFileFilter.XML);
			
			//Only the html and xml filters are selectable; html is the default.
			fc.setAcceptAllFileFilterUsed(false);
			fc.setFileFilter(ffHtml);
			int result = fc.showSaveDialog(DbStructureUI.this);
			// Cancelling the dialog writes nothing.
			if(result!=JFileChooser.APPROVE_OPTION)
				return;
			
			//Figure out what file type user selected so we generate correct type.
			File file = fc.getSelectedFile();
			// Overwrites the selected file as named, with no extension added, using the platform
			// default encoding.
			try(FileWriter ofw = new FileWriter(file);)
			{
				// This is an identity check against the same HTML filter instance; any other
				// selected filter writes XML.
				if(fc.getFileFilter()==ffHtml)
					ofw.write(mDescPanel.getHtml());
				else
				{
					String xml = AXDomUtil.serialize(mDescPanel.getXml());
					ofw.write(xml);
				}
			}
			catch(IOException ioe)
			{
				ALog.logError(ioe, "Error writing to file '%s'.", file.getAbsolutePath());
			}
		}
	};
}
