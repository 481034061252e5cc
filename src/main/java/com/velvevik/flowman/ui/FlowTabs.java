package com.velvevik.flowman.ui;

import com.velvevik.acl.ALog;
import com.velvevik.acl.app.Settings;
import com.velvevik.acl.ui.AFileChooser;
import com.velvevik.acl.ui.AFloatWindow;
import com.velvevik.acl.ui.ATabbedPane;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.flowman.Flow;
import com.velvevik.flowman.ui.editor.FlowStepEditorDlg;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JPopupMenu;
import javax.swing.ToolTipManager;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.plaf.TabbedPaneUI;

public class FlowTabs
	extends ATabbedPane
{

	/**
	 * Creates the tab pane holding the opened flows.
	 */
	public FlowTabs()
	{
		super();

		setDefaultToClosable( true );
		setTabLayoutPolicy( SCROLL_TAB_LAYOUT );
		setTabPlacement( BOTTOM );

		UIUtil.installPopupMenu(
			this,
			new ContextMenu()
		);

		// Registration makes Swing ask getToolTipText(MouseEvent) below for per-tab tips; without
		// it no tooltips appear.
		ToolTipManager.sharedInstance().registerComponent( this );
	}

	/** Lets the user select a flow definition file and opens it. */
	public void selectAndOpenFlow()
	{
		// Select flow definition file
		AFileChooser fc = new AFileChooser();
		fc.addChoosableFileFilter( Flow.FILEFILTER_FLOWDEF );
		fc.setFileFilter( Flow.FILEFILTER_FLOWDEF );
		fc.setFileSelectionMode( AFileChooser.FILES_ONLY );
		fc.setMultiSelectionEnabled( false );
		if( fc.showOpenDialog( this ) != JFileChooser.APPROVE_OPTION )
			return;

		// Obtain resulting file
		File f = fc.getSelectedFile();
		if( f == null )
			return;

		// Generate file URL
		URI uri = f.toURI();
		URL url;
		try
		{
			url = uri.toURL();
		}
		catch( MalformedURLException e )
		{
			ALog.logError( e, "Error reading flow definition '%s'.", uri.toASCIIString() );
			return;
		}

		// Obtain flow from URL
		Flow flow = Flow.readFlow( url );
		// A null result means the flow could not be read; no tab is added.
		if( flow == null )
			return;

		// Open flow
		openFlow( flow );
	}

	/** Begins opening a  URL-defined flow.
	 *
	 * @param	url		Flow definition URL.
	 * @return	False if failure occurred.
	 */
	public boolean openFlow(
		final String	url
	)
	{
		URL u;
		try
		{
			u = new URL( url );
		}
		catch( MalformedURLException e )
		{
			ALog.logError( e, "Error reading flow definition '%s', invalid URL.", url );
			return false;
		}
		Flow flow = Flow.readFlow( u );
		if( flow == null )
			return false;
		return openFlow( flow );
	}

	/** Adds a flow tab.
	 * 
	 * @param	flow	Flow model instance.
	 */
	public boolean openFlow(
		final Flow	flow
	)
	{
		final FlowPanel flowPanel = new FlowPanel( flow );
		addTab( flow.getName(), null, flowPanel );
		setSelectedComponent( flowPanel );
		// Persisted after adding, so the new tab is part of the saved list.
		saveOpenedFlow();
		return true;
	}

	/** Saves opened flow list into settings.
	 */
	private void saveOpenedFlow()
	{
		// Open settings
		Settings s = Settings.getSettings( "MRUFlows" );

		// Reset stored data
		s.removeAll( Settings.Type.User );

		// Rewrite opened flows
		for( int i = 0; i != getTabCount(); i++ )
		{
			// Entries are written as File0, File1, ... in tab order; the earlier removeAll drops
			// keys left over from a longer list. Each tab must hold a FlowPanel whose flow has a
			// source, since both are dereferenced here.
			final String filePath = ( (FlowPanel)getComponentAt( i ) ).getFlow().getSource().toString();
			s.putSetting( "File"+i, filePath );
		}

		// Save settings
		s.save();
	}

	/** Context menu. */
	public class ContextMenu
		extends JPopupMenu
		implements
			PopupMenuListener
	{

		public ContextMenu()
		{
			addPopupMenuListener( this );
		}

		@Override
		public void show(
 			final Component	invoker,
 			final int		x,
 			final int		y )
		{
			// The same menu instance is reused, so its items are rebuilt for the clicked position
			// before showing.
			prepareMenu( x, y );
			super.show( invoker, x, y );
		}

		public void popupMenuWillBecomeVisible(
			final PopupMenuEvent e
		)
		{
		}

		public void popupMenuWillBecomeInvisible(
			final PopupMenuEvent e
		)
		{
		}

		public void popupMenuCanceled(
			final PopupMenuEvent e
		)
		{
		}

		/** Prepares the menu items.
		 * @param	x
		 * 		X position in the invoker's coordinates.
		 * @param	y
		 * 		Y position in the invoker's coordinates.
		 */
		protected void prepareMenu(
			final int x,
			final int y
		)
		{
			removeAll();
			add( mOpenFlow );

			// Find the flow tab under the position
			FlowPanel	fp		= null;
			Flow		flow	= null;
			// -1 when the point is over no tab; then only Open Flow is offered.
			final int tabIdx = indexAtLocation( x, y );
			if( tabIdx >= 0 )
			{
				final Component c = FlowTabs.this.getComponentAt( tabIdx );
				if( c instanceof FlowPanel )
				{
					fp = (FlowPanel)c;
					flow = fp.getFlow();
				}
			}

			// Append flow tab settings
			if( fp != null )
			{
				addSeparator();
				if( flow != null )
				{
					add( new FlowEditItem( fp ) );
					if( fp.getEditMode() )
					{
						add( new FlowProperties( fp ) );

						// Plain Save needs an existing, writable source; Save As is always offered
						// in edit mode.
						if(	( fp.getFlow().getSource() != null )
						&&	( fp.getFlow().canWrite( null ) ) )
							add( new FlowSave( fp, false ) );
						add( new FlowSave( fp, true ) );
					}
				}
				add( new FlowCloser( fp ) );
			}
		}
	}

	/** Opens a new flow definition menu action. */
	public final Action mOpenFlow = new AbstractAction( "Open Flow..." )
	{
		public void actionPerformed(
			final ActionEvent e
		)
		{
			selectAndOpenFlow();
		}
	};

	/** Closes the specified flow tab. */
	public class FlowCloser
		extends AbstractAction
	{
		/** Flow panel. */
		protected FlowPanel		mFlowPanel	= null;

		public FlowCloser(
			final FlowPanel	fp
		)
		{
			super(
				"Close",
				AFloatWindow.ICON_CLOSE
			);
			mFlowPanel = fp;
		}

		public void actionPerformed(
			final ActionEvent e
		)
		{
			remove( mFlowPanel );
			saveOpenedFlow();
		}
	}
	@Override
	public boolean closeTab(
		final Component c
	)
	{
		// A component not in this pane is left alone and the saved list is not rewritten.
		if( indexOfComponent( c ) < 0 )
			return false;
		remove( c );
		saveOpenedFlow();

		return true;
	}

	/** The following class manages the editing mode of the flow tab.
	 */
	public class FlowEditItem
		extends JCheckBoxMenuItem
		implements ActionListener
	{
		/** Flow tree. */
		protected FlowTree mTree = null;

		/** Creates the edit mode item.
		 * 
		 * @param	fp	Flow panel associated with this item.
		 */
		public FlowEditItem(
			final FlowPanel fp
		)
		{
			super( "Edit" );
			mTree = fp.mTree;
			setSelected( mTree.getEditMode() );
			addActionListener( this );
		}

		/** Flip the edit mode.
		 * 
		 * @param	e	Associated event.
		 */
		public void actionPerformed(
			final ActionEvent e
		)
		{
			// Flips from the tree's current mode rather than the checkbox state; a fresh item is
			// built each time the menu opens.
			mTree.setEditMode( !mTree.getEditMode() );
		}
	}

	/** Saves the associated flow.
	 */
	public class FlowSave
		extends AbstractAction
	{
		protected boolean	mAs			= false;
		protected FlowPanel	mFlowPanel	= null;

		public FlowSave(
			final FlowPanel	fp,
			final boolean	as
		)
		{
			super(
				as
				?	"Save As..."
				:	"Save"
			);
			mFlowPanel = fp;
			mAs = as;
		}

		public void actionPerformed(
			final ActionEvent e
		)
		{
			Flow flow = mFlowPanel.getFlow();

			// A flow without a source goes through the file chooser even for plain Save.
			if(	( mAs )
			||	( flow.getSource() == null ) )
			{
				// Select target file
				AFileChooser fc = new AFileChooser();
				fc.addChoosableFileFilter( Flow.FILEFILTER_FLOWDEF );
				fc.setFileFilter( Flow.FILEFILTER_FLOWDEF );
				if( fc.showSaveDialog( FlowTabs.this ) == JFileChooser.APPROVE_OPTION )
				{
					// Obtain resulting file
					File f = fc.getSelectedFile();

					// Generate file URL
					URI uri = f.toURI();
					try
					{
						flow.write( uri.toURL() );
					}
					catch( MalformedURLException e1 )
					{
						ALog.logError( e1, "Error writing to file '%s'.", uri.toString() );
					}
				}
			}
			else
				flow.write( (URL)null );
			// Runs on every path, including a cancelled chooser or a failed URL conversion.
			saveOpenedFlow();
		}
	}

	/** Opens the flow properties dialog.
	 */
	public class FlowProperties
		extends AbstractAction
	{
		protected FlowPanel mFlowPanel;

		public FlowProperties(
			final FlowPanel fp
		)
		{
			super( "Properties..." );
			mFlowPanel = fp;
		}

		public void actionPerformed(
			final ActionEvent e
		)
		{
			final Flow flow = mFlowPanel.getFlow();
			// Compared after trimming, so whitespace-only edits ("x " versus "x") do not
			// re-evaluate the library script.
			final String oldScriptLibrary = flow.getLibraryScript().trim();
			FlowStepEditorDlg ui = new FlowStepEditorDlg(
				UIUtil.getParentWindow( FlowTabs.this ),
				flow
			);
			// Modal, so setVisible blocks until the dialog closes and getSaved() below sees the
			// result.
			ui.setModalityType( Dialog.ModalityType.DOCUMENT_MODAL );
			ui.setVisible( true );

			// Reflect changes.
			if( ui.getSaved() )
			{
				// Reflect script change
				if( !oldScriptLibrary.equals( flow.getLibraryScript().trim() ) )
					flow.evalLibraryScript();

				// Reflect name change
				final int idx = indexOfComponent( mFlowPanel );
				// idx is -1 if the panel is no longer in this pane; the title is then left
				// unchanged.
				if( idx >= 0 )
				{
					getTabComponentAt( idx );
					setTitleAt( idx, flow.getName() );
				}
			}
		}
	}

	@Override
	public String getToolTipText(
		final MouseEvent event
	)
	{
		// ui is null until a look and feel is installed; tabForCoordinate gives -1 outside any
		// tab, which falls back to the default tip.
		if( ui != null )
		{
			int index = ( (TabbedPaneUI)ui ).tabForCoordinate( this, event.getX(), event.getY() );
			if( index >= 0 )
				return getToolTipTextAt( index );
		}
		return super.getToolTipText( event );
	}

	@Override
	public String getToolTipTextAt(
		final int index
	)
	{
		// The tip shows the description in bold, then the source URL on the next line, all as
		// HTML; for example desc "Setup" and source file:/a.flow give a bold "Setup" above
		// file:/a.flow. With neither, null is returned and no tip shows.
		final Component c = getComponentAt( index );
		if( !( c instanceof FlowPanel ) )
			return super.getToolTipTextAt( index );
		final FlowPanel fp = (FlowPanel)c;
		String tip = "";
		final String desc = fp.getFlow().getDesc();
		if(	( desc != null )
		&&	( desc.length() > 0 ) )
			tip += String.format( "<b>%s</b>", desc );
		final URL url = fp.getFlow().getSource();
		if( url != null )
		{
			if( tip.length() > 0 )
				tip += "<br/>\n";
			tip += String.format( "%s", url.toExternalForm() );
		}

		// Abandon if nothing to display
		if( tip.length() == 0 )
			return null;

		// Embed content
		return String.format( "<html>%s</html>", tip );
	}
}
