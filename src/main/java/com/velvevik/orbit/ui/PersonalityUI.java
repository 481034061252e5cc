/*
 * Gives the user interface and script commands for personalities, which are named groups of pins
 * (PORT), nets (NET) or devices (DEVICE) owned by a device template and filled through
 * PersonalityMap entries. Context-menu items from ViewActionFactory and buttons in the dialogs
 * mostly run the static command methods through Cp.exec, which runs the lambda and also passes a
 * matching script line. PersonalitiesDialog lists device templates and docks one
 * PersonalitiesEditor per template, and the shared static map gCurEditors keeps that
 * one-per-template rule. The tree node classes show a personality's maps, and the edit dialogs
 * collect a name, a color and constraints for the caller to read after the modal dialog closes.
 * Most lookups go by personality key string, by device template key string, or by substrate name
 * for the deprecated variants.
 */
package com.velvevik.orbit.ui;

import bibliothek.gui.Dockable;
import bibliothek.gui.dock.common.CContentArea;
import bibliothek.gui.dock.common.CControl;
import bibliothek.gui.dock.common.CLocation;
import bibliothek.gui.dock.common.MultipleCDockable;
import bibliothek.gui.dock.common.SingleCDockable;
import bibliothek.gui.dock.common.event.CVetoClosingEvent;
import bibliothek.gui.dock.common.event.CVetoClosingListener;
import bibliothek.gui.dock.common.intern.CDockable;
import bibliothek.gui.dock.common.intern.DefaultCommonDockable;
import bibliothek.gui.dock.common.mode.ExtendedMode;

import com.velvevik.acl.AAlphaNumComp;
import com.velvevik.acl.AEmptyItr;
import com.velvevik.acl.AIterableItr;
import com.velvevik.acl.ALog;
import com.velvevik.acl.AReflection;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.IterableIterator;
import com.velvevik.acl.MutableInteger;
import com.velvevik.acl.app.AAppView;
import com.velvevik.acl.app.Settings;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbClass;
import com.velvevik.acl.db.DbHistory;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.Selection;
import com.velvevik.acl.db.Selectors;
import com.velvevik.acl.db.std.Constraint;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Floorplan;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.db.std.Personality;
import com.velvevik.acl.db.std.PersonalityMap;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.StoredPath;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.geom.AGrid;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.ARect;
import com.velvevik.acl.ui.AColorChooserDlg;
import com.velvevik.acl.ui.AColorIcon;
import com.velvevik.acl.ui.AComponentTitledBorder;
import com.velvevik.acl.ui.ADialog;
import com.velvevik.acl.ui.AFieldValidator;
import com.velvevik.acl.ui.AMenuUtil;
import com.velvevik.acl.ui.ASplitPane;
import com.velvevik.acl.ui.ActionOnPlaceableItem;
import com.velvevik.acl.ui.DbDialog;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.RegexFilterField;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.acl.ui.atree.ALazyTreeNode;
import com.velvevik.acl.ui.atree.ATreeCellRenderer;
import com.velvevik.acl.ui.atree.ATreeNode;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierInst;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.Personalities;
import com.velvevik.orbit.cmd.NetCmd;
import com.velvevik.orbit.ui.core.DesignView2D;
import com.velvevik.orbit.ui.docking.DockingUtil;
import com.velvevik.tools.dbexplorer.DbExplorerPanel;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.tree.TreeNode;

public class PersonalityUI {
	
	/**
	 * The private constructor keeps the class from being instantiated; every member is static or a
	 * nested type.
	 */
	private PersonalityUI() {
		
	}

	// Personality Tree Icons
	private static final Icon ICON_PERSONALITYPORT = getIcon( "res/iconPersonalitiesPin.png" );
	/**
	 * The three icons are loaded once, at class initialisation, through getIcon relative to this
	 * class; getIconForPersonalityType hands them out by personality type.
	 */
	private static final Icon ICON_PERSONALITYNET = getIcon( "res/iconPersonalitiesNet.png" );
	private static final Icon ICON_PERSONALITYDEVICE = getIcon( "res/iconPersonalitiesDevice.png" );
	
	/**
	 * Template types that the DEFAULT list filter always shows, in addition to any template that
	 * already owns a personality.
	 */
	private static final Set<DeviceTemplate.Type> DefaultDeviceTemplateTypes = AUtil.hashSet( DeviceTemplate.Type.DIE,
																	DeviceTemplate.Type.BOARD, 
																	DeviceTemplate.Type.PACKAGE,
																	DeviceTemplate.Type.INTERPOSER,
																	DeviceTemplate.Type.GROUP,
																	DeviceTemplate.Type.LOGICAL );
	
	/**
	 * Built at class initialisation from DefaultDeviceTemplateTypes, so that set must be declared
	 * above this field or the stream would read null. The enum names are sorted in their
	 * upper-case form (BOARD before DIE) and only then passed through capitalizeFirstThenLower and
	 * joined with ", ".
	 */
	private static final String DEFAULT_DEVICETEMPLATE_TYPES_DESC = "All templates that own personalities as well as all " 
			+ DefaultDeviceTemplateTypes
						.stream()
						.map( type -> type.name() )
						.sorted()
						.map( AUtil::capitalizeFirstThenLower )
						.collect( Collectors.joining( ", " ) );
	
	/**
	 * List filters for the "Type:" combo: each constant pairs a tooltip text with a predicate over
	 * device templates, and getDeviceTemplates applies the predicate to every template in the
	 * database.
	 */
	private enum DevTFilter {
		
		/**
		 * A template passes if its type is in DefaultDeviceTemplateTypes, or if it owns at least
		 * one personality of any type; hasNext stops after the first personality found.
		 */
		DEFAULT( DEFAULT_DEVICETEMPLATE_TYPES_DESC, 
				devT -> DefaultDeviceTemplateTypes.contains( devT.getType() ) || Personality.getPersonalities(devT).iterator().hasNext() ),
		/**
		 * Delegates the whole test to amIASubstrate on the template.
		 */
		SUBSTRATES( "Substrate-type templates (Board, Package, Die, Interposer)", 
				devT -> devT.amIASubstrate() ),
		/**
		 * Accepts every template, so the list shows all templates of the database.
		 */
		ALL( "All templates", 
				devT -> true );
		
		String mDesc;
		Predicate<DeviceTemplate> mPredicate;
		
		private DevTFilter( String desc, Predicate<DeviceTemplate> predicate ) {
			mDesc = desc;
			mPredicate = predicate;
		}
		
		public String getDesc() {
			return mDesc;
		}

		/**
		 * Returns a lazy stream, so the predicate runs only when the caller adds a terminal step,
		 * as populateDeviceTemplates does with its filter, sort and forEach.
		 */
		public Stream<DeviceTemplate> getDeviceTemplates( Db db ) {
			return db.getObjects( DeviceTemplate.class ).stream().filter( mPredicate );
		}
	}
	
	/**
	 * Ways of labelling a template in the owner list; the chosen label is also the text that the
	 * regex filter and the sort use. Implementing Function lets a constant be applied directly, as
	 * getDisplayText and getDevTDisplayName do.
	 */
	private enum DevTDisplayName implements Function<DeviceTemplate,String> {
		NAME( "Template Name", devT -> devT.getName() ),
		/**
		 * A template "T1" on substrate "S" gives "S: T1"; a template with no substrate gives just
		 * "T1".
		 */
		KEY( "Substrate: Template", devT -> String.format( "%s%s", devT.getSubstrate() == null ? "" : devT.getSubstrate().getName() + ": ", devT.getName() ) ),
		/**
		 * With 0 instances a template "T1" on "S" gives "Template: S: T1 (0 devices)"; with 1
		 * instance the instance name; with 3 instances whose representative is "U7" it gives "U7
		 * (+2)". KEY can be used inside this lambda because the lambda runs only after every
		 * constant exists.
		 */
		DEVICE( "Representative Device", devT -> {
			int count = devT.getDeviceInstanceCount();
			if( count == 0 )
				return String.format( "Template: %s (0 devices)", KEY.apply( devT ) );
			else if( count == 1 )
				return devT.getAnInstance().getName();
			else
				return String.format( "%s (+%d)", devT.getAnInstance().getName(), count-1 );
		} ),
		/**
		 * Gives the plain name; when this choice is selected the dialog shows the device path
		 * chooser card in place of the list.
		 */
		DEVICEPATH( "DevicePath", devT -> devT.getName() );
		
		String mDesc;
		Function<DeviceTemplate, String> mGetUserText;
		
		private DevTDisplayName( String desc, Function<DeviceTemplate, String> getUserText ) {
			mDesc = desc;
			mGetUserText = getUserText;
		}
		
		public String getDesc() {
			return mDesc;
		}

		@Override
		public String apply( DeviceTemplate devT ) {
			return mGetUserText.apply( devT );
		}
	};
	
	/**
	 * Context-menu provider for the design view. getActions returns menu entries for the pin under
	 * the cursor, for the selected pins, and for removing personalities from selected devices,
	 * pins and nets.
	 */
	public static final OrbitGuiShortcutActionRegistry.ViewActionFactory ViewActionFactory = new OrbitGuiShortcutActionRegistry.ViewActionFactory() {
		
		// The result holds JMenuItem, JMenu and Action objects, in this order: items for the pin
		// under the cursor (only with an empty selection), items for selected pins, then removal
		// items.
		public Iterator<Object> getActions( Db db, Selection selection, APoint2D worldLoc ) {
			// Counts of selected pins and devices; together they decide whether the pin under the
			// cursor is used, which happens only when both counts are zero.
			int selPinCount = selection.getCount( db.getDbClass( PinInstance.class ) );
			int selDeviceCount = selection.getCount( db.getDbClass( Device.class ) );
			int selItemCount = selPinCount + selDeviceCount;
			
			HierInst<PinInstance> bestPin = null;
			if( worldLoc != null ) {
				// A rectangle with both corners on the click point, so the port selector searches
				// exactly that location for the best pin.
				final ARect worldPtRect = new ARect( worldLoc, worldLoc );
				bestPin = Selectors.DevicePortSelector.getBestAt( db, worldPtRect );
			}
			// Ignore a pin without a device path
			if( bestPin != null && bestPin.getPath() == null ) {
				bestPin = null;
			}
			// Construct results
			LinkedList<Object> actions = new LinkedList<>();
			
			// Pin Actions - Pin under mouse
			if( selItemCount == 0 && bestPin != null ) {
				PinInstance pin = bestPin.second; // Declare for lambdas
				int cnt = 0;
				// One "Remove" entry per personality map of the pin that still has a personality,
				// each with a swatch of that personality's color; cnt counts these entries.
				for( PersonalityMap pm : pin.getPersonalityMaps() ) {
					if( pm.getPersonality() == null ) continue;
					final JMenuItem pRemove = new JMenuItem( String.format( "Remove Pin %s From Personality %s", pin.getName(), pm.getPersonality().getName() ) );
					Icon icon = new AColorIcon( 16, 16, pm.getPersonality().getColor() );
					pRemove.setIcon( icon );
					pRemove.addActionListener( new ActionRemovePortPersonality( pin, pm.getPersonality() ) );
					actions.add( pRemove );
					cnt += 1;
				}
				// The "All Personalities" entry appears only with two or more entries, because
				// with one the single entry does the same job. The one-argument action constructor
				// leaves the personality null, which means removal from all personalities.
				if( cnt > 1 ) {
					final JMenuItem pRemove = new JMenuItem( String.format( "Remove Pin %s From All Personalities", pin.getName() ) );
					pRemove.addActionListener( new ActionRemovePortPersonality( pin ) );
					actions.add( pRemove );
				}
				
				// Find potential personalities up to the substrate
				List<Personality> personalities = new LinkedList<>();
				// Walks from the pin's device path up through its parents and collects the PORT
				// personalities of each template, stopping after the first substrate template,
				// which is included. For a pin on a die that is itself a substrate, only the die
				// template is checked.
				for( DevicePath path = bestPin.first; path != null; path = path.getParent() ) {
					DeviceTemplate devT = path.getDeviceTemplate();
					Personality.getPersonalities( devT, Personality.Type.PORT ).forEach( personalities::add );
					if( devT.amIASubstrate() ) break;
				}
				// Several personalities -- use dialog
				if( personalities.size() > 1 ) {
					actions.add( new ActionAddPortsToPersonalityFromDialog( String.format( "Add Pin %s To Personality(ies)...", pin.getName() ),
							personalities, AUtil.linkedList( bestPin ) ) );
				}
				// Otherwise use menu structure
				else {
					JMenu addMenu = new JMenu( String.format("Add Pin %s To Personality", pin.getName()) );
					final List<JMenuItem> menuItems = new LinkedList<>();
					for( Personality personality : personalities ) {
						JMenuItem personalityItem = new JMenuItem( personality.getName() );
						Icon icon = new AColorIcon( 16, 16, personality.getColor() );
						personalityItem.setIcon( icon );
						// A one-pin list for the action; ActionAddPortsToPersonality uses the
						// addPinToPersonality overload that removes existing assignments, so
						// picking a personality here moves the pin to it.
						ArrayList<PinInstance> single = new ArrayList<>();
						single.add( pin );
						personalityItem.addActionListener( new ActionAddPortsToPersonality( personality, single ) );
						menuItems.add( personalityItem );
					}
					// Items are grouped by their first word, then sorted, and only then added to
					// the submenu.
					final List<JMenuItem> sortedItems = AMenuUtil.groupByFirstWord( menuItems.iterator() );
					AMenuUtil.sort( sortedItems, true );
					for( JMenuItem item : sortedItems ) {
						addMenu.add( item );
					}

					if( addMenu.getMenuComponentCount() > 0 ) {
						actions.add( addMenu );
					}
				}
			}
			
			// Pin Actions - Due to a selection
			if( selPinCount > 0 ) {
				// Offered whenever any pin is selected; the label text lists the selected pins
				// through PinUI.
				actions.add( new ActionOnPlaceableItem( selection, selPinCount, "PinPersonality", ActionOnPlaceableItem.ACTION.MOVE_SEL_INT, true, "false,true", 
						String.format( "Copy Selected %s Personalities", PinUI.getTextForPinInstanceList(AUtil.arrayList( selection.get( PinInstance.class )) ) ) ) );
				
				// Select a set of personalities to add the pins
				List<HierInst<PinInstance>> selHPins = AUtil.arrayList( selection.getSelectedHierInsts( PinInstance.class ) );
				// Collects the PORT personalities reachable from each selected pin's hierarchical
				// instance, keeps only the personality of each pair, and drops duplicates while
				// keeping the order in which they are first seen.
				List<Personality> availPersonalities = 
						selHPins.stream()
						.flatMap( hinst -> Personality.getPersonalities( hinst.first, Personality.Type.PORT ) )
						.map( hinstPers -> hinstPers.second )
						.distinct()
						.collect( Collectors.toList() );
				// The dialog entry is added only when at least one candidate personality was
				// found.
				if( !availPersonalities.isEmpty() ) {
					actions.add( new ActionAddPortsToPersonalityFromDialog( String.format( "Add Selected Pins (%d) To Personality...", selPinCount ), availPersonalities, selHPins ) );
				}
			}
			
			// Remove multiple personalities from selected object
			final int devicesWithPersonality = countSelectedObjectsWithPersonalities(db, Device.class);
			final int pinsWithPersonality = countSelectedObjectsWithPersonalities(db, PinInstance.class);
			final int netsWithPersonality = countSelectedObjectsWithPersonalities(db, Net.class);
			
			if( devicesWithPersonality > 0 ) {
				final JMenuItem pRemoveD = new JMenuItem( String.format( "Remove Personalities from Selected Devices (%d)", devicesWithPersonality ) );
				pRemoveD.addActionListener( new ActionRemovePersonalitiesFromSelectedDevices() );
				actions.add( pRemoveD );
			}
			
			if( pinsWithPersonality > 0 ) {
				final JMenuItem pRemoveP = new JMenuItem( String.format( "Remove Personalities from Selected Pins (%d)", pinsWithPersonality ) );
				pRemoveP.addActionListener( new ActionRemovePersonalitiesFromSelectedPins() );
				actions.add( pRemoveP );
			}
			
			if( netsWithPersonality > 0 ) {
				final JMenuItem pRemoveN = new JMenuItem( String.format( "Remove Personalities from Selected Nets (%d)", netsWithPersonality ) );
				pRemoveN.addActionListener( new ActionRemovePersonalitiesFromSelectedNets() );
				actions.add( pRemoveN );
			}
			
			// The combined entry appears when at least two of the three categories have mapped
			// objects. With 2 devices, 0 pins and 3 nets it reads "All Selected Objects (5)".
			if( ((devicesWithPersonality>0?1:0)+(netsWithPersonality>0?1:0)+(pinsWithPersonality>0?1:0)) >= 2 ) {
				final JMenuItem pRemoveN = new JMenuItem( String.format( "Remove Personalities from All Selected Objects (%d)", netsWithPersonality + pinsWithPersonality + devicesWithPersonality) );
				pRemoveN.addActionListener( new ActionRemovePersonalitiesFromSelectedObjects() );
				actions.add( pRemoveN );
			}
			
			return actions.iterator();
		}
		
		// Name under which the registry groups these actions.
		public String getGroupName() {
			return "Personality Actions";
		};
	};
	
	// Dialog creators
	
	public static PersonalitiesDialog create(Window owner, Db db) {
		// Only one dialog is kept: an existing one is closed first and the new one replaces the
		// static reference. The constructor makes the dialog visible itself.
		PersonalitiesDialog dialog = PersonalitiesDialog.dialog;
		if( dialog != null)
			UIUtil.closeWindow( dialog );
		dialog = new PersonalitiesDialog(owner, db, false);
		PersonalitiesDialog.dialog = dialog;
		return dialog;
	}
	
	/**
	 * Same as create, but passes true so the new dialog opens the editor of the first package
	 * template in the current design.
	 */
	public static PersonalitiesDialog createBallPlanner(Window owner, Db db) {
		PersonalitiesDialog dialog = PersonalitiesDialog.dialog;
		if( dialog != null)
			UIUtil.closeWindow( dialog );
		dialog = new PersonalitiesDialog(owner, db, true);
		PersonalitiesDialog.dialog = dialog;
		return dialog;
	}
	
	/**
	 * Delegates to the display option, which applies its label function to the template.
	 */
	public static String getDisplayText( DeviceTemplate devT, DevTDisplayName nameOpt ) {
		return nameOpt.apply( devT );
	}

	
	/**
	 * Personality editor window: the left side lists device templates (or a device path chooser)
	 * filtered by type and regex, and the right side is a docking content area where one editor
	 * per template is docked. The type filter and display choice are saved on removeNotify and
	 * restored in the constructor.
	 */
	@SuppressWarnings("serial")
	private static class PersonalitiesDialog extends DbDialog implements DevicePathChooser.Panel.ChooserListener {

		/**
		 * The settings section is the Java class name, read through AReflection; the two keys
		 * store the enum values chosen in the combos, with DEFAULT and NAME as fallbacks.
		 */
		public static final String SETTING_SECTION = AReflection.getJavaClassName( PersonalitiesDialog.class );
		public static final String SETTING_DEV_FILTER = "DeviceTemplateFilter";
		public static final DevTFilter Setting_DevTFilter_Dflt = DevTFilter.DEFAULT;
		
		public static final String SETTING_DEV_DISPLAY_NAME = "DeviceTemplateDisplayName";
		public static final DevTDisplayName Setting_DevTDisplayName_Dflt = DevTDisplayName.NAME;
		
		/**
		 * Latest dialog built by create or createBallPlanner; selectDevicesInPersonalityByDevTemp
		 * reads its mSelectedDevicePath.
		 */
		protected static PersonalitiesDialog dialog = null;
		
		protected JComboBox<DevTFilter> 	mCboDevTFilter;
		protected JComboBox<DevTDisplayName> mCboShowName;
		
		protected RegexFilterField 			mFilter;
		/**
		 * Null means no filter; only populateDeviceTemplates(Pattern) changes it.
		 */
		protected Pattern 					mPattern = null;
		protected JList<DeviceTemplate>	mLstOwners;
		protected DefaultListModel<DeviceTemplate> mLmOwners = new DefaultListModel<>();
		protected CContentArea				mDockingArea;
		protected JLabel                    mLblStatus;
		protected DevicePathChooser.Panel   mDevicePathPanel;
		protected JScrollPane               mListPanel;
		protected JPanel                    mCardLayout;
		/**
		 * Full path chosen in the device path chooser; set by pathActivated, cleared by a
		 * double-click in the list, and used to prefix device paths when devices of a personality
		 * are selected.
		 */
		protected DevicePath                mSelectedDevicePath;

		/**
		 * Order matters: the widgets are built, the saved combo values restored (which fires their
		 * listeners), then the dialog is packed, centered, filled and shown. In ball-planner mode
		 * the editor opens only after the dialog is visible.
		 */
		public PersonalitiesDialog(Component owner, Db db, boolean ballMapPlannerView) {
			super(db, owner);
			// Closing is handled by mWindowListener
			setDefaultCloseOperation( DO_NOTHING_ON_CLOSE );
						
			mDb = db;
			DeviceTemplate dt = null;
			setTitle( "Personality Editor" );
			GridBagManager lMain = GridBagManager.layout( this );
			ASplitPane sp = lMain.add( new ASplitPane(), GridBagManager.FILLALL_REMAINX );
			lMain.newline();
			mLblStatus = lMain.add( "", GridBagManager.FILLX );
			JButton btnClose = lMain.add( new JButton( "Close" ) );
			// Card names shared by the card panel and the "Show:" combo listener that switches
			// between the two cards.
			final String SHOW_DEVICE_PATH = "Show device path", SHOW_LIST = "Show list";
			
				// Left panel
				JPanel pnlLeft = new JPanel();
				sp.setLeftComponent( pnlLeft );
				{
					GridBagManager lLeft = GridBagManager.layout( pnlLeft );
					lLeft.add( "Type:" );
					mCboDevTFilter = lLeft.add( new JComboBox<DevTFilter>( DevTFilter.values() ) );
					// Any change of the type filter refills the list at once.
					mCboDevTFilter.addActionListener( e -> populateDeviceTemplates() );
					// Keeps the default cell text and adds the filter's description as the
					// tooltip; non-filter values get no tooltip.
					mCboDevTFilter.setRenderer( new DefaultListCellRenderer() {
						public Component getListCellRendererComponent( JList<?> list, Object val, int idx, boolean isSel, boolean hasFocus ) {
							super.getListCellRendererComponent(list, val, idx, isSel, hasFocus);
							if (val instanceof DevTFilter) {
								setToolTipText( ((DevTFilter)val).getDesc() );
							}
							else
								setToolTipText( null );
							
							return this;
						}
					});
					lLeft.add( "Show:" );
					mCboShowName = lLeft.add( new JComboBox<DevTDisplayName>( DevTDisplayName.values() ) );
					// DEVICEPATH shows the chooser card and disables the regex field, since the
					// filter works only on the list. Other choices show the list and repaint it so
					// its cells are drawn with the new labels.
					mCboShowName.addActionListener( e -> {
						CardLayout cl = (CardLayout)( mCardLayout.getLayout() );
						if ( mCboShowName.getSelectedItem().equals(DevTDisplayName.DEVICEPATH ) ) {
							cl.show( mCardLayout, SHOW_DEVICE_PATH );
							mFilter.setEnabled( false );
						}
						else {
							cl.show( mCardLayout, SHOW_LIST );
							mFilter.setEnabled( true );
							mLstOwners.repaint();
						}
					} );
					mCboShowName.setRenderer( new DefaultListCellRenderer() {
						public Component getListCellRendererComponent( JList<?> list, Object val, int idx, boolean isSel, boolean hasFocus ) {
							// Passes null as the value so the default renderer writes no text,
							// then sets the option's description as the text.
							super.getListCellRendererComponent(list, null, idx, isSel, hasFocus);
							if (val instanceof DevTDisplayName) {
								setText( ((DevTDisplayName)val).getDesc() );
							}
							return this;
						}
					});
					lLeft.newline();
					lLeft.add( "Filter:" );
					// The field hands each new pattern to the Pattern overload, which ignores a
					// pattern equal to the current one.
					mFilter = new RegexFilterField( this::populateDeviceTemplates );
					lLeft.add( mFilter, GridBagManager.FILLX_REMAINX );
					lLeft.newline();
					mLstOwners = new JList<>( mLmOwners );
					// Registers this dialog, so pathSelected and pathActivated get the chooser's
					// events.
					mDevicePathPanel = new DevicePathChooser.Panel( mDb );
					mDevicePathPanel.addChooserListener( this );
					mListPanel = new JScrollPane( mLstOwners );
					mCardLayout = new JPanel( new CardLayout() );
					mCardLayout.add( mDevicePathPanel, SHOW_DEVICE_PATH );
					mCardLayout.add( mLstOwners, SHOW_LIST );
					lLeft.add( mCardLayout, GridBagManager.FILLALL_REMAINX );
					// Single selection, because opening an editor reads only getSelectedValue.
					mLstOwners.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
					mLstOwners.setCellRenderer( new DefaultListCellRenderer() {
						public Component getListCellRendererComponent( JList<?> list, Object value, int index, boolean selected, boolean hasFocus ) {
							// Null is passed as the value so the template's toString is never
							// shown; icon and text then come from the template and the current
							// display option.
							super.getListCellRendererComponent( list, null, index, selected, hasFocus );
							if( value instanceof DeviceTemplate ) {
								DeviceTemplate devT = (DeviceTemplate) value;
								this.setIcon( DbExplorerPanel.getIconForTemplate( devT ) );
								this.setText( getDevTDisplayName( devT ) );
							}
							
							return this;
						}
					});
					mLstOwners.addMouseListener( new MouseAdapter() {
						public void mouseClicked( MouseEvent e ) {
							// Only a left-button double-click opens an editor; clearing
							// mSelectedDevicePath first keeps a path chosen earlier in the chooser
							// from scoping later device selections.
							if( e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2 ) {
								mSelectedDevicePath = null;
								openOrActivateEditor( e );
							}
						}
					} );
				}
				
				// Right panel
				CControl dockControl = OrbitIO.getApp().getWorkspace().getDockingController();
				// The area id includes the database id, e.g.
				// "com.velvevik.orbit.ui.PersonalityUI$PersonalitiesDialog:3", so each database
				// gets its own area id.
				mDockingArea = dockControl.createContentArea( String.format( "%s:%d", PersonalitiesDialog.class.getName(), mDb.getId() ) );
				// Preferred size of the docking area, used when the dialog is packed.
				mDockingArea.setPreferredSize( new Dimension( 250, 400 ) );
				sp.setRightComponent( mDockingArea );
			
			// setSelectedItem fires each combo's action listener, so restoring the filter refills
			// the list and restoring the display option switches cards; without saved values the
			// defaults DEFAULT and NAME are used.
			mCboDevTFilter.setSelectedItem( Settings.get( SETTING_SECTION, SETTING_DEV_FILTER, Setting_DevTFilter_Dflt ) );
			mCboShowName.setSelectedItem( Settings.get( SETTING_SECTION, SETTING_DEV_DISPLAY_NAME, Setting_DevTDisplayName_Dflt ) );
			
			// Ties the Escape key and the Close button to closing the window.
			UIUtil.enableEscCloseMinSize( this, btnClose );
			
			pack();
			
			// The packed preferred size becomes the minimum, so the dialog cannot shrink below its
			// initial layout.
			setMinimumSize( this.getPreferredSize() );
			UIUtil.center(this);
			
			populateDeviceTemplates();
			setStatus("Double-click a template to edit its Personalities");
			setVisible( true );

			// Picks the template of the first descendant device whose last device is a package; dt
			// stays null when there is none, and ActivateEditor then returns without opening
			// anything.
			if( ballMapPlannerView ) {
				for( DevicePath dp : OrbitIO.getCurDesign().getDescendantDevices() ) {
					if( dp.getLast().isPackage() ) {
						dt = dp.getDeviceTemplate();
						break;
					}
				}
				ActivateEditor( dt );
			}
				
		}
		
		/**
		 * Selection alone does nothing; only activation opens an editor.
		 */
		public void pathSelected( DevicePath p ) {
		}
		public void pathActivated( DevicePath p ) {
			// The full path is read back from the panel rather than from the argument, then the
			// editor for the template at its end opens with no input event, so the tab preference
			// is used without Shift inversion.
			mSelectedDevicePath = mDevicePathPanel.getSelectedPath(); // get full path
			DeviceTemplate devT = mSelectedDevicePath.getDeviceTemplate();
			openOrActivateEditor( devT, null );
		}
		
		//---------------------------------------------------------------------
		// Save settings when the dialog is removed
		//---------------------------------------------------------------------
		@Override
		public void addNotify() {
			// The window listener is added here and removed in removeNotify, so it is attached
			// only while the window has a native peer and is never added twice.
			super.addNotify();
			addWindowListener( mWindowListener );
		}

		@Override
		public void removeNotify() {
			// Saves the two combo choices under the class section before the peer goes away; the
			// constructor reads them back with Settings.get.
			Settings settings = Settings.getSettings( SETTING_SECTION );
			settings.putSetting( SETTING_DEV_FILTER, mCboDevTFilter.getSelectedItem() );
			settings.putSetting( SETTING_DEV_DISPLAY_NAME, mCboShowName.getSelectedItem() );
			settings.save();
			removeWindowListener( mWindowListener );
			super.removeNotify();
		}
		
		//---------------------------------------------------------------------
		// Tabbed Personality Editors
		//---------------------------------------------------------------------
		
		protected boolean isPersEditor( Dockable d ) {
			// Docked editors are wrapped in DefaultCommonDockable, so the test unwraps the wrapper
			// before checking for a PersonalitiesEditor.
			return d instanceof DefaultCommonDockable 
					&& ((DefaultCommonDockable)d).getDockable() instanceof PersonalitiesEditor;
		}
		
		protected void closeTabIfNecessary( InputEvent e ) {
			// The preference defaults to true. Example: preference true with Shift held gives
			// false, so every editor in the area is hidden before the requested one is shown.
			Settings userPrefs = Settings.getSettings( "UserPreferences" );
			// True -> keep open editors as tabs, false -> hide them; Shift inverts the preference
			boolean enableTabs = (Boolean)userPrefs.getSetting( "EnableTabsInPersonalityEditor", true );
			if( e != null && e.isShiftDown() )
				enableTabs = !enableTabs;
			
			if( !enableTabs ) {
				// The dockables are collected into an array first, so hiding them does not change
				// the station tree while it is still being walked.
				Object[] cds = DockingUtil.getCStations( mDockingArea )
					.flatMap( cs -> DockingUtil.getDockableDescendants( cs.getStation() ) )
					.filter( d -> d instanceof DefaultCommonDockable )
					.map( d -> ((DefaultCommonDockable)d).getDockable() )
					.toArray();
				for( Object cd : cds ) {
					((CDockable)cd).setVisible( false );
				}
			}	
		}
		
		//---------------------------------------------------------------------
		// Window closing
		//---------------------------------------------------------------------

		protected WindowListener mWindowListener = new WindowAdapter() {
			// Hides every docked editor, removes the content area from the shared docking
			// controller and disposes the dialog; the close operation set in the constructor
			// leaves disposal to this listener.
			public void windowClosing( WindowEvent e ) {
				CControl dockControl = OrbitIO.getApp().getWorkspace().getDockingController();
				// Close all windows
				LinkedList<SingleCDockable> sds = new LinkedList<>();
				LinkedList<MultipleCDockable> mds = new LinkedList<>();
				// Single and multiple dockables are collected into separate lists before any is
				// hidden, so the stations are not changed while the stream runs.
				DockingUtil.getCStations( mDockingArea )
					.flatMap( cs -> DockingUtil.getDockableDescendants( cs.getStation() ) )
					.filter( d -> d instanceof DefaultCommonDockable )
					.map( d -> ((DefaultCommonDockable)d).getDockable() )
					.forEach( cd -> {
						if( cd instanceof SingleCDockable )
							sds.add( (SingleCDockable)cd );
						else if( cd instanceof MultipleCDockable )
							mds.add( (MultipleCDockable)cd );
					});
				for( SingleCDockable s : sds )
					s.setVisible( false );
				for( MultipleCDockable m : mds )
					m.setVisible( false );
				// Removing the area from the shared controller lets a later dialog for the same
				// database create an area with the same id.
				dockControl.removeContentArea( mDockingArea );
				// Dispose
				PersonalitiesDialog.this.dispose();
			};
		};
		
		//---------------------------------------------------------------------
		// Template list
		//---------------------------------------------------------------------
		
		protected String getDevTDisplayName( DeviceTemplate devT ) {
			// Every label, filter match and sort key follows the option currently selected in the
			// "Show:" combo.
			return ((DevTDisplayName)mCboShowName.getSelectedItem()).apply( devT );
		}
		
		protected boolean matchesFilter( DeviceTemplate devT ) {
			// matches() needs the whole label to match, not part of it; the pattern "T" does not
			// match "T1", while "T.*" does.
			return mPattern == null || mPattern.matcher( getDevTDisplayName( devT ) ).matches();
		}
		
		protected void populateDeviceTemplates( Pattern pattern ) {
			// An unchanged pattern returns at once, so typing that does not change the pattern
			// does not rebuild the list.
			if( AUtil.equals( pattern, mPattern ) )
				return;
			
			mPattern = pattern;
			populateDeviceTemplates();
		}

		/**
		 * Clears the model and refills it with the templates that pass both the type filter and
		 * the regex, sorted by AAlphaNumComp.comp of their display labels.
		 */
		protected void populateDeviceTemplates() {
			DevTFilter showOpt = (DevTFilter)mCboDevTFilter.getSelectedItem();
			mLmOwners.clear();
			showOpt.getDeviceTemplates( mDb )
				.filter( this::matchesFilter )
				.sorted( (a, b) -> AAlphaNumComp.comp( getDevTDisplayName(a), getDevTDisplayName(b) ) )
				.forEach( devT -> mLmOwners.addElement( devT ) );
		}
		
		/**
		 * The text is built with String.format, so a literal percent sign in fmt must be written
		 * as %%.
		 */
		protected void setStatus( String fmt, Object... args ) {
			mLblStatus.setText( String.format( fmt, args ) );
		}

		//---------------------------------------------------------------------
		// Tabbed Personality Editors
		//---------------------------------------------------------------------
		
		protected PersonalitiesEditor openOrActivateEditor( InputEvent e ) {
			// Returns null when nothing in the list is selected.
			DeviceTemplate devT = mLstOwners.getSelectedValue();
			if( devT == null )
				return null;
			return openOrActivateEditor( devT, e );
		}
		
		/**
		 * closeTabIfNecessary runs before the lookup, so it may hide an editor that is then
		 * reused; toFront brings the chosen editor back. gCurEditors is keyed by template, so a
		 * template never gets two editors.
		 */
		protected PersonalitiesEditor openOrActivateEditor( DeviceTemplate devT, InputEvent e ) {
			// If user attempts to re-edit the same template, we reopen (forceably bring-to-front) the already opened editor
			closeTabIfNecessary( e );
			PersonalitiesEditor pe = PersonalityUI.getPersonalitiesEditor( devT ).orElseGet( () -> createPersonalityEditor( devT ) );
			pe.toFront();
			return pe;
		}
		
		/**
		 * Same lookup as openOrActivateEditor, but without the tab-hiding step and with a null
		 * check, since the ball-planner search may find no package.
		 */
		protected PersonalitiesEditor ActivateEditor( DeviceTemplate devT ) {
			if( devT == null )
				return null;
			PersonalitiesEditor pe = PersonalityUI.getPersonalitiesEditor( devT ).orElseGet( () -> createPersonalityEditor( devT ) );
			pe.toFront();
			return pe;
		}
		
		/**
		 * The assertion states the precondition that no editor exists yet. The editor is
		 * registered in gCurEditors before it is docked at the center of the area, and the
		 * listener below undoes both steps when the editor is closed for good.
		 */
		protected PersonalitiesEditor createPersonalityEditor( DeviceTemplate devT ) {
			assert( !PersonalityUI.getPersonalitiesEditor( devT ).isPresent() );
			final PersonalitiesEditor pe = new PersonalitiesEditor( devT, getDevTDisplayName( devT ) );
			PersonalityUI.addPersonalitiesEditor( devT, pe );
			mDockingArea.getControl().addDockable( pe );
			pe.setDefaultLocation( ExtendedMode.NORMALIZED, CLocation.normalized( mDockingArea.getCenterArea() ) );
			pe.setLocation( CLocation.normalized( mDockingArea.getCenterArea() ) );
			pe.setVisible( true );
			pe.addVetoClosingListener( new CVetoClosingListener() {
				@Override
				public void closing( CVetoClosingEvent event ) { }
				@Override
				public void closed( CVetoClosingEvent event ) {
					// An editor that reports itself hidden stays registered and docked, so opening
					// its template again reuses it instead of creating a second one.
					final boolean isEditorPermanentlyClosing = !pe.getHidden(); // "Hidden" vs "closing"
					if( isEditorPermanentlyClosing ) {
						PersonalityUI.removePersonalitiesEditor( devT );
						mDockingArea.getControl().removeDockable( pe );
						pe.removeVetoClosingListener( this );
					}
				}
			});
			return pe;
		}
	}

	//=========================================================================
	// Tabbed Personality Editors - State
	//=========================================================================
	
	protected static HashMap<DeviceTemplate,PersonalitiesEditor> gCurEditors = new HashMap<>();
	/**
	 * gCurEditors is static and shared by every dialog, keyed by template; an empty Optional means
	 * the template has no open editor.
	 */
	public static Optional<PersonalitiesEditor> getPersonalitiesEditor( DeviceTemplate devT ) {
		return Optional.ofNullable( gCurEditors.get( devT ) );
	}
	
	public static void addPersonalitiesEditor( DeviceTemplate devT, PersonalitiesEditor pe ) {
		// The assertion guards against replacing an open editor, which put would otherwise do
		// without notice.
		assert( !getPersonalitiesEditor( devT ).isPresent() );
		gCurEditors.put( devT, pe );
	}
	
	public static void removePersonalitiesEditor( DeviceTemplate devT ) {
		// The assertion requires the template to be registered before its entry is removed.
		assert( getPersonalitiesEditor( devT ).isPresent() );
		gCurEditors.remove( devT );
	}
	
	/**
	 * Delete all personalities of certain type for a device template
	 */
	public static void deleteAllPersonalities(Db db, String devTempKeyStr, Personality.Type type) {
		// The personalities are collected into a list before any is deleted, so deleting does not
		// disturb the stream being read. Each one is then deleted by name, type and its owner's
		// key string through deletePersonalityOfDevTemp.
		DeviceTemplate devTemp = db.getByKeyStr( DeviceTemplate.class, devTempKeyStr );
		ArrayList<Personality> toBeDeleted = new ArrayList<>();
		Personality.getPersonalities( devTemp ).filter(p -> p.getType() == type).forEach((p)-> toBeDeleted.add(p));
		for( Personality p : toBeDeleted ) {
			String dtname = p.getOwner().getKeyStr();
			deletePersonalityOfDevTemp(p.getName(), type, dtname);
		}
	}

	//=========================================================================
	//              Personality Tree
	//=========================================================================
	@SuppressWarnings("serial")
	public static class PersonalityNode extends ALazyTreeNode {
		
		/**
		 * Tree node for one personality whose children load lazily: mChildNodes stays null until
		 * populateChildren runs, and until then add, remove, update and getNode do nothing or
		 * return null.
		 */
		protected Personality mPersonality;
		protected Personality.Type mType;
		protected ArrayList<DbTreeObjNode> mChildNodes;
		/**
		 * PORT nodes show only mapped PinInstances; other types show every mapped object.
		 */
		protected Predicate<? super DbObject> mDisplayedObjectFilter;
		
		public PersonalityNode(ATreeNode parent, Personality p, Personality.Type t ) {
			super( parent );
			mPersonality = p;
			mType = t;
			mDisplayedObjectFilter = mType == Personality.Type.PORT ? (dbo -> dbo instanceof PinInstance) : dbo -> true;
		}
		
		/**
		 * @return the personality shown by this node.
		 */
		public Personality getPersonality() {
			return mPersonality;
		}
		/**
		 * Compares by identity and returns -1 when the children are not loaded or the object is
		 * not among them.
		 */
		public int getIndex(DbObject o) {
			if( mChildNodes == null )
				return -1;
			for( int i = 0; i < mChildNodes.size(); i++ )
				if( mChildNodes.get(i).getDbObject() == o )
					return i;
			return -1;
		}
		/**
		 * @return List of all childNodes.
		 */
		@SuppressWarnings("unchecked")
		public IterableIterator<DbTreeObjNode> getChildNodes() {
			// Before loading, an empty iterator is returned through a raw cast to the expected
			// type.
			if( mChildNodes == null )
				return (IterableIterator) AEmptyItr.create();
			return AIterableItr.itr( mChildNodes );
		}
		/**
		 * @return childNode at the index.
		 */
		public DbTreeObjNode getNode(int idx) {
			if( mChildNodes == null )
				return null;
			return mChildNodes.get( idx );
		}
		/**
		 * Adds a child node for the map if the children are loaded and the object is displayed.
		 */
		public void add(PersonalityMap pmap) {
			// Maps without an object, unloaded children and objects rejected by the display filter
			// are skipped. The new node goes at the end, so with 3 children the insert event
			// reports index 3.
			if( pmap.getObject() == null )
				return;
			if( mChildNodes == null || !mDisplayedObjectFilter.test( pmap.getObject() ) )
				return;
			DbTreeObjNode children[] = new DbTreeObjNode[] { new DbTreeObjNode(this, pmap) };
			int indices[] = new int[] { getChildCount() };
			mChildNodes.add( children[0] );
			mTreeModel.treeNodesInserted(this, getTreePath().getPath(), indices, children);
		}
		/**
		 * Removes the childNode at the index.
		 */
		public void remove(int idx) {
			if( mChildNodes == null )
				return;
			// The node is read before it is removed, so the removal event carries the child that
			// left.
			int indices[] = new int[] { idx };
			Object children[] = new Object[] { mChildNodes.get( idx ) };
			mChildNodes.remove( idx );
			mTreeModel.treeNodesRemoved(this, getTreePath().getPath(), indices, children);
		}
		/**
		 * Notifies the tree model that the childNode at the index changed.
		 */
		public void update(int idx) {
			if( mChildNodes == null )
				return;
			int indices[] = new int[] { idx };
			Object children[] = new Object[] { mChildNodes.get( idx ) };
			// Sends only a changed event, so the tree redraws the existing child node at that
			// index.
			mTreeModel.treeNodesChanged(this, getTreePath().getPath(), indices, children);
		}
		
		/* (non-Javadoc)
		 * @see com.velvevik.acl.ui.atree.ALazyTreeNode#populateChildren()
		 */
		@Override
		public ArrayList<DbTreeObjNode> populateChildren() {
			// Rebuilds the child list from the personality's maps, keeping those that pass the
			// display filter; the same list is returned to the base class.
			mChildNodes = new ArrayList<DbTreeObjNode>();
			mPersonality.getPersonalityMaps()
				.filter( pm -> mDisplayedObjectFilter.test( pm.getObject() ) )
				.forEach( pm -> mChildNodes.add( new DbTreeObjNode( this, pm ) ) );
			return mChildNodes;
		}
		
		/* (non-Javadoc)
		 * @see com.velvevik.acl.ui.atree.ATreeNode#getText()
		 */
		@Override
		public String getText() {
			// Tree text is the personality's name.
			return mPersonality.getName();
		}
	};
	
	/**
	 * Leaf node for one PersonalityMap; its text and icon come from the mapped object, and a pin
	 * also shows the stored device path of its map.
	 */
	@SuppressWarnings("serial")
	public static class DbTreeObjNode extends ATreeNode {
		
		protected PersonalityMap mPersMap;

		public DbTreeObjNode( ATreeNode parent, PersonalityMap pmap ) {
			super( parent );
			mPersMap = pmap;
		}
		/* (non-Javadoc)
		 * @see com.velvevik.acl.ui.atree.ATreeNode#getText()
		 */
		public String getText() {
			// A missing object gives empty text and a net gives its name. A pin gets the device
			// names of its stored path joined by "/" plus a trailing slash, so devices U1 and U2
			// with pin A3 give "U1/U2/A3", and no path gives "A3". Any other object shows its key
			// string.
			DbObject dbo = getDbObject();
			if( dbo == null )
				return "";
			else if( dbo instanceof Net )
				return ((Net)dbo).getName();
			else if( dbo instanceof PinInstance ) {
				StoredPath path = mPersMap.getPath();
				String strPath = path == null || path.getLength() <= 0 ? "" : 
						(String)path.getPath().stream().map( Device::getName ).collect( Collectors.joining( "/" ) ) + "/";
				final String pinName = ((PinInstance)dbo).getName();
				return String.format("%s%s", strPath, pinName);
			}
			return dbo.getKeyStr();
		}
		
		/**
		 * These overrides return fixed values and never consult a child list; isLeaf returns true,
		 * so the node is drawn as a leaf.
		 */
		@Override
		public TreeNode getChildAt(int childIndex) {
			return null;
		}
		@Override
		public int getChildCount() {
			return 1;
		}
		@Override
		public int getIndex(TreeNode node) {
			return -1;
		}
		@Override
		public Enumeration<TreeNode> children() {
			return null;
		}
		@Override
		public boolean isLeaf() {
			return true;
		}
		
		/* (non-Javadoc)
		 * @see com.velvevik.acl.ui.atree.ATreeNode#render(com.velvevik.acl.ui.atree.ATreeCellRenderer)
		 */
		@Override
		public void render(ATreeCellRenderer r) {
			// Base rendering runs first, then the icon is replaced only when the object type has
			// one.
			super.render(r);
			Icon icon = getIcon();
			if( icon != null )
				r.setIcon( icon );
		}
		
		/**
		 * Icons come from DbExplorerPanel for pins (by pin template), devices and nets; other
		 * objects get null.
		 */
		public Icon getIcon() {
			DbObject dbo = getDbObject();
			if( dbo instanceof PinInstance )
				return DbExplorerPanel.getIconForPinTemplate( ((PinInstance)dbo).getPinTemplate()  );
			else if( dbo instanceof Device )
				return DbExplorerPanel.getIconForDevice( (Device)dbo );
			else if( dbo instanceof Net )
				return DbExplorerPanel.getIconForNet( (Net)dbo );
			return null;
		}
		
		/**
		 * @return the object mapped by this node's personality map.
		 */
		public DbObject getDbObject() {
			// May return null when the map has no object, which getText handles.
			return mPersMap.getObject();
		}
	}
	
	//=========================================================================
	//              Port Personality Dlgs
	//=========================================================================
	
	@SuppressWarnings("serial")
	public static class PortPersonalityCopyDlg extends ADialog {

		/**
		 * Modal dialog that picks a source template whose PORT personalities are to be copied to
		 * mToDeviceTemplate. createDialog only builds it; the caller shows it, then reads
		 * getAccepted and getFromDevTempKeyStr.
		 */
		protected AAppView mView;
		protected DeviceTemplate mToDeviceTemplate;
		
		/**
		 * Construction, title and init run in that order, because init needs the target template
		 * set by the constructor to build its labels and list.
		 */
		public static PortPersonalityCopyDlg createDialog( Window owner, String title, DeviceTemplate toDeviceTemplate ) {
			PortPersonalityCopyDlg dlg = null;
			dlg = new PortPersonalityCopyDlg( owner, toDeviceTemplate );
			dlg.setTitle( title );
			dlg.init();
			return dlg;
		}
		
		protected String					mFromDevTemp = null;
		protected JComboBox<DeviceTemplate>	mDevTList = null;
		protected boolean 					mAccepted = false;

		public PortPersonalityCopyDlg( Window owner, DeviceTemplate deviceTemplate ) {
			super( owner );
			mToDeviceTemplate = deviceTemplate;
		}

		public boolean getAccepted() {
			return mAccepted;
		}
		
		public String getFromDevTempKeyStr() {
			return mFromDevTemp;
		}

		protected void init() {
			mView = OrbitIO.getCurView();
			setTitle( "Copy Pin Personalities" );
			setModal( true );

			GridBagManager l = new GridBagManager( getContentPane() );
			JLabel label = new JLabel( "From Device Template:" );
			l.add( label, GridBagManager.LEFT );
			
			// Let the popup grow to the width of its widest item.
			mDevTList = new JComboBox<DeviceTemplate>() {
				// During layout getSize reports the real width; at any other time the width is
				// raised to the preferred width, so the popup is as wide as the widest item. A
				// combo laid out 120 wide with a preferred width of 300 reports 300 outside
				// layout.
				private boolean layingOut = false;

			    @Override
			    public void doLayout(){
			        try{
			            layingOut = true;
			            super.doLayout();
			        }finally{
			            layingOut = false;
			        }
			    }

			    @Override
			    public Dimension getSize(){
			        Dimension dim = super.getSize();
			        if(!layingOut)
			            dim.width = Math.max(dim.width, getPreferredSize().width);
			        return dim;
			    }
			};
			
			l.add( mDevTList, GridBagManager.LEFT_REMAINX );
			mDevTList.setRenderer( new DefaultListCellRenderer() {
				public Component getListCellRendererComponent( JList<?> list, Object val, int idx, boolean selected, boolean hasFocus ) {
					super.getListCellRendererComponent(list, val, idx, selected, hasFocus);
					// A null value is shown as "<NONE>"; otherwise the qualified name of the
					// template is shown.
					setText( val == null ? "<NONE>" : ((DeviceTemplate)val).getQualifiedName() );
					return this;
				}
			} );
			l.newline();
			l.add( "To Device Template: ", GridBagManager.LEFT  );
			l.add( mToDeviceTemplate.getQualifiedName(), GridBagManager.LEFT_REMAINX );
			l.newline();
			l.push( new JPanel(), GridBagManager.RIGHT_REMAINX );
			JButton btnOk = l.add( new JButton( "OK" ), GridBagManager.RIGHT );
			btnOk.addActionListener( mOk );
			JButton btnClose = l.add( new JButton( "Cancel" ), GridBagManager.RIGHT );
			l.pop();

			// Enable ESC for close and set OK as the default
			UIUtil.enableEscCloseDefaultMinSize( this, btnClose, btnOk );
			pack();
			UIUtil.center(this);

			initUI();
		}

		protected void initUI() {
			Db db = OrbitIO.getApp().getCurrentDb();
			// Collects the templates of every device other than the target template that own a
			// PORT personality. The LinkedHashSet drops repeats from several instances while
			// keeping first-seen order, and the final model replaces the items added one by one.
			Set<DeviceTemplate> elems = new LinkedHashSet<DeviceTemplate>();
			for( Device d : db.getObjects( Device.class ) ) {
				if( d.getTemplate() != mToDeviceTemplate ) {
					if ( Personality.getPersonalities( d.getTemplate(), Personality.Type.PORT ).findAny().isPresent() ) {
						elems.add( d.getTemplate() );
						mDevTList.addItem( d.getTemplate() );
					}
				}
			}
			mDevTList.setModel( new DefaultComboBoxModel<>( elems.toArray( new DeviceTemplate[elems.size()] ) ) );
		}
		
		/**
		 * With no selection the dialog stays open; otherwise the template's key string is stored,
		 * the dialog is marked accepted and closed.
		 */
		protected ActionListener mOk = e -> {
			Object o = mDevTList.getSelectedItem();
			if( o == null )
				return;
			if( o instanceof DeviceTemplate )
				mFromDevTemp = ((DeviceTemplate)o).getKeyStr();
			if( mFromDevTemp == null )
				return;
			mAccepted = true;
			UIUtil.closeWindow( this );
		};
	}
		
	/**
	 * Modal dialog choosing how the substrate's pin personalities are distributed: uniformly, or
	 * by proximity to another substrate picked from a list. createDialog builds it; the caller
	 * shows it and reads getAccepted, isRandom and getBaseSubstrateName.
	 */
	public static class PortPersonalityDistributeDlg extends ADialog {

		protected AAppView mView;

		public static PortPersonalityDistributeDlg createDialog( Window owner, String title, Substrate toSubstrate ) {
			PortPersonalityDistributeDlg dlg = null;
			dlg = new PortPersonalityDistributeDlg( owner, toSubstrate );
			dlg.setTitle( title );
			dlg.init();
			return dlg;
		}
		
		protected Substrate					mSubstrate = null;
		protected JRadioButton 				mButtonRandom;
		protected JRadioButton				mButtonProximity;
		protected String                    mBaseSubstrate = null;
		protected JComboBox<String>			mSubstrateList = null;
		protected boolean 					mAccepted = false;

		public PortPersonalityDistributeDlg( Window owner, Substrate substrate ) {
			super( owner );
			mSubstrate = substrate;
		}

		public boolean getAccepted() {
			return mAccepted;
		}
		
		public boolean isRandom() {
			return mButtonRandom.isSelected();
		}
		
		public String getBaseSubstrateName() {
			// Null for uniform mode, so callers can treat a null base substrate as uniform
			// distribution.
			return isRandom()? null : mBaseSubstrate;
		}

		protected void init() {
			mView = OrbitIO.getCurView();
			setTitle( "Distribute " + mSubstrate.getName() + " Pin Personalities" );
			setModal( true );

			GridBagManager l = new GridBagManager( getContentPane() );
			mButtonRandom = new JRadioButton( "Uniform" );
			mButtonProximity = new JRadioButton( "Proximity Based Substrate: " );
			ButtonGroup group = new ButtonGroup();
			group.add( mButtonRandom );
			group.add( mButtonProximity );

			l.add( mButtonRandom, GridBagManager.LEFT );
			mButtonRandom.addActionListener( mRandom );
			l.newline();
			l.add( mButtonProximity, GridBagManager.LEFT );
			mButtonProximity.addActionListener( mProximity );
			mSubstrateList = new JComboBox<>();
			
			l.add( mSubstrateList, GridBagManager.LEFT_REMAINX );
			l.newline();
			l.push( new JPanel(), GridBagManager.RIGHT_REMAINX );
			JButton btnOk = l.add( new JButton( "OK" ), GridBagManager.RIGHT );
			btnOk.addActionListener( mOk );
			JButton btnClose = l.add( new JButton( "Cancel" ), GridBagManager.RIGHT );
			l.pop();

			// Enable ESC for close and set OK as the default
			UIUtil.enableEscCloseDefaultMinSize( this, btnClose, btnOk );
			pack();
			UIUtil.center(this);

			initUI();
		}

		/**
		 * Uniform is preselected. The list holds the substrate name of each substrate device whose
		 * template's substrate is not mSubstrate; two instances of the same substrate give one
		 * entry.
		 */
		protected void initUI() {
			mButtonRandom.setSelected( true );
			mSubstrateList.removeAllItems();
			Set<String> elems = new LinkedHashSet<String>();
			Db db = OrbitIO.getApp().getCurrentDb();
			for( Device d : db.getObjects( Device.class ) ) {
				if( !d.getIsSubstrate() ) continue;
				DeviceTemplate t = d.getTemplate();
				Substrate s = t.getSubstrate();
				if( s != mSubstrate ) {
					elems.add( t.getSubstrate().getName() );
				}
			}
			mSubstrateList.setModel( new DefaultComboBoxModel<>( elems.toArray( new String[elems.size()] ) ) );
		}
		
		protected ActionListener mRandom = e -> {
			mSubstrateList.invalidate();
		};
		protected ActionListener mProximity = e -> {
			mSubstrateList.validate();
		};
		/**
		 * In proximity mode a substrate name must be selected or the dialog stays open; uniform
		 * mode is accepted directly.
		 */
		protected ActionListener mOk = e -> {

			if( mButtonProximity.isSelected() ) {
				Object o = mSubstrateList.getSelectedItem();
				if( o == null ) return;
				if( o instanceof String )
					mBaseSubstrate = (String)o;
				if( mBaseSubstrate == null )
					return;
			}
			mAccepted = true;
			UIUtil.closeWindow( this );
		}; 		
	}
	
	
	/**
	 * Shared base of the port, net and device edit dialogs: it holds the name field, color button
	 * and accept flag, and checks name uniqueness. Exactly one of mDeviceTemplate and mSubstrate
	 * is set by the chosen constructor, and a null mPersonality means a new personality is being
	 * created.
	 */
	@SuppressWarnings("serial")
	public static class AbstractPersonalityEditDlg extends ADialog {

		protected Personality.Type mPersonalityType;
		protected AAppView mView;
		protected Substrate mSubstrate  = null;
		protected DeviceTemplate mDeviceTemplate = null;
		protected Personality         mPersonality = null;
		protected JTextField          mTxtName;
		protected JButton             mBtnColor;
		protected AColorIcon          mIconColor;
		protected boolean             mAccepted = false;

		/**
		 * Substrate-scoped form; name checks then look at every template of the substrate.
		 */
		@Deprecated
		protected AbstractPersonalityEditDlg( Window owner, String title, Personality.Type type, Substrate substrate, Personality editPersonality ) {
			super( owner );
			mPersonalityType = type;
			mSubstrate = substrate;
			mPersonality = editPersonality;
		}
		
		protected AbstractPersonalityEditDlg( Window owner, String title, Personality.Type type, DeviceTemplate dt, Personality editPersonality ) {
			super( owner );
			mPersonalityType = type;
			mDeviceTemplate = dt;
			mPersonality = editPersonality;
		}
		
		/**
		 * The text validator runs first. Uniqueness is checked only when creating or renaming,
		 * against the trimmed name. Editing "VDD" and keeping "VDD" skips the check; renaming it
		 * to an existing "GND" focuses the field, shows an error and returns false.
		 */
		protected boolean validateNameField() {
			try {
				AFieldValidator.validateText( mTxtName );
			} catch( AFieldValidator.AFieldValidationException ve ) {
				return false;
			}
			String newName = mTxtName.getText().trim();
			if( mPersonality == null || !mPersonality.getName().equals( newName ) ) {
				if ( mDeviceTemplate != null ) {
					if( Personality.getPersonality( mDeviceTemplate, mPersonalityType, newName ).isPresent() ) {
						mTxtName.requestFocus();
						String msg = String.format( "The name '%s' is already in use.", newName );
						JOptionPane.showMessageDialog( mTxtName, msg, "Invalid Data", JOptionPane.ERROR_MESSAGE );
						return false;
					}
				}
				else {
					for( DeviceTemplate devTemp : mSubstrate.getDeviceTemplates() ) {
						if( Personality.getPersonality( devTemp, mPersonalityType, newName ).isPresent() ) {
							mTxtName.requestFocus();
							String msg = String.format( "The name '%s' is already in use.", newName );
							JOptionPane.showMessageDialog( mTxtName, msg, "Invalid Data", JOptionPane.ERROR_MESSAGE );
							return false;
						}
					}
				}
			}
			return true;
		}

		/**
		 * Returns false when creating, since there is no old name to compare with.
		 */
		public boolean isNameChanged() {
			String newName = mTxtName.getText().trim();
			if( mPersonality != null && !mPersonality.getName().equals( newName ) ) {
				return true;
			}
			return false;
		}

		// Update the personality's name if user has changed it
		public boolean updateNameIfChanged() {
			// The rename runs through Cp.exec with a matching script line; the template-key
			// command is used when a template is set, otherwise the substrate-name command. The
			// return value is the command's result.
			if ( !isNameChanged() ) return false;
			String newName = mTxtName.getText().trim();
			boolean updated = false;
			if ( mDeviceTemplate != null ) {
				updated = Cp.exec( () -> PersonalityUI.updatePersonalityNameByDevTemp( mDeviceTemplate.getKeyStr(), mPersonalityType.name(), mPersonality.getName(), newName ),
					"com.velvevik.orbit.ui.PersonalityUI.updatePersonalityNameByDevTemp(\"%s\", \"%s\", \"%s\", \"%s\")", mDeviceTemplate.getKeyStr(), mPersonalityType.name(), mPersonality.getName(), newName );
			}
			else {
				updated = Cp.exec( () -> PersonalityUI.updatePersonalityName( mSubstrate.getName(), mPersonalityType.name(), mPersonality.getName(), newName ), 
					"com.velvevik.orbit.ui.PersonalityUI.updatePersonalityName(\"%s\", \"%s\", \"%s\", \"%s\")", mSubstrate.getName(), mPersonalityType.name(), mPersonality.getName(), newName );
			}
			return updated;
		}
	}

	/**
	 * Edit dialog for PORT personalities, adding an assignment ratio, an automatic-assignment
	 * switch and a swapping switch to the shared name and color.
	 */
	@SuppressWarnings("serial")
	public static class PortPersonalityEditDlg extends AbstractPersonalityEditDlg {

		protected JTextField mRatio;
		protected JCheckBox mSwap;
		protected JCheckBox mAllowAutoPop;
		protected JLabel mAllowLabel;

		@Deprecated
		public PortPersonalityEditDlg( Window owner, String title, Substrate s, Personality edit ) {
			super( owner, title, Personality.Type.PORT, s, edit );
			init(edit);
		}
		
		public PortPersonalityEditDlg( Window owner, String title, DeviceTemplate dt, Personality edit ) {
			super( owner, title, Personality.Type.PORT, dt, edit );
			init(edit);
		}

		public boolean getAccepted() {
			return mAccepted;
		}

		public String getPersonalityName() {
			return mTxtName.getText();
		}

		public Color getPersonalityColor() {
			return mIconColor.getColor();
		}

		/**
		 * The ratio counts only when automatic assignment is ticked; otherwise 0 is returned, the
		 * same value updateUI reads as assignment being off. With the box unticked and "5" typed,
		 * the result is 0.
		 */
		public long getPortAssignRatio() {
			if (mAllowAutoPop.isSelected())
				return this.getValue(mRatio);
			else
				return 0;
		}

		public boolean isAllowSwapping() {
			return mSwap.isSelected();
		}

		protected void init(Personality personality) {
			mView = OrbitIO.getCurView();
			mPersonality = personality;
			setTitle( "Pin Personalities" );
			setModal( true );

			GridBagManager l = new GridBagManager( getContentPane() );
			l.add( "Name:" );
			mTxtName = new JTextField(10);
			l.add( mTxtName, GridBagManager.FILLX );
			l.newline();

			mAllowAutoPop = new JCheckBox("Allow Automatic Assignment");
			l.add(mAllowAutoPop, GridBagManager.LEFT_REMAINX.insetBottom( 0 ) );
			mAllowAutoPop.addActionListener(mChangeAutoPopListener);
			l.newline();
			// "push" inset to get further indentation
			mAllowLabel = new JLabel( "Assignment Ratio:" );
			l.push( GridBagManager.LEFT_REMAINX.noInsets().indent() );
			l.add( mAllowLabel );
			mRatio = new JTextField( 10 );
			l.add(mRatio, GridBagManager.LEFT);
			l.popNl();
			
			mSwap = new JCheckBox("Allow Swapping During Placement");
			l.add(mSwap, GridBagManager.LEFT_REMAINX );
			l.newline();
			
			l.add( "Color:" );
			mIconColor = new AColorIcon( 16, 16, getBackground() );
			mBtnColor = new JButton( mIconColor );
			mBtnColor.addActionListener( mChangeColor );
			l.add( mBtnColor, GridBagManager.LEFT );
			l.newline();
			l.addFillY();
			l.push( new JPanel(), GridBagManager.RIGHT_REMAINX );
			JButton btnOk = l.add( new JButton( "OK" ), GridBagManager.RIGHT );
			btnOk.addActionListener( mOk );
			JButton btnClose = l.add( new JButton( "Cancel" ), GridBagManager.RIGHT );
			l.pop();

			// Enable ESC for close and set OK as the default
			UIUtil.enableEscCloseDefaultMinSize( this, btnClose, btnOk );
			pack();
			this.setMinimumSize( this.getPreferredSize() );
			UIUtil.center(this);

			updateUI();
		}

		/**
		 * The ratio controls are reset to disabled and 0 first, so a new personality starts clean.
		 * For an existing one a missing or zero PORT_ASSIGN_RATIO leaves automatic assignment
		 * unticked, and any other value ticks it.
		 */
		protected void updateUI() {
			mRatio.setEnabled( false );
			mAllowLabel.setEnabled( false );
			setValue( mRatio, 0L );
			if( mPersonality == null ) return;
			mTxtName.setText( mPersonality.getName() );
			mIconColor.setColor( mPersonality.getColor() );
			mBtnColor.repaint();
			Db db = mPersonality.getDb();
			Long ratio = Constraint.getValue(db, mPersonality, Constraint.PORT_ASSIGN_RATIO);
			if( ratio == null ) {
				setValue(mRatio, 0L);
			}
			else
				setValue(mRatio, ratio);

			if( ratio == null || ratio == 0) {
				mRatio.setEnabled( false );
				mAllowAutoPop.setSelected(false);
				mAllowLabel.setEnabled( false );
			}
			else {
				mRatio.setEnabled( true );
				mAllowAutoPop.setSelected(true);
				mAllowLabel.setEnabled( true );
			}


			Boolean swap = Constraint.getValue( db, mPersonality, Constraint.ALLOW_SWAPPING );
			if( swap == null )
				mSwap.setSelected( false );
			else
				mSwap.setSelected( swap );
		}

		/**
		 * Text that is not a whole number gives 0: "12" gives 12, while "1.5" or an empty field
		 * give 0.
		 */
		public long getValue(JTextField tf) {
			String s = tf.getText();
			long l = 0;
			try {
				l = Long.parseLong( s );
			}
			catch( NumberFormatException e ) {
				return 0;
			}
			return l;
		}

		public void setValue(JTextField tf, Long l) {
			tf.setText( l.toString() );
		}

		protected ActionListener mChangeColor = e -> {
			AColorChooserDlg ccd = AColorChooserDlg.createDialog( this, "Select Color", mIconColor.getColor() );
			ccd.setShowOpacity( true );
			Color c = ccd.doModal();
			if( c != null ) {
				mIconColor.setColor( c );
			}
		};

		protected ActionListener mChangeAutoPopListener = e -> {
			mRatio.setEnabled( mAllowAutoPop.isSelected() );
			mAllowLabel.setEnabled( mAllowAutoPop.isSelected() );
		};

		/**
		 * Both the name check and the whole-number check of the ratio field must pass, even when
		 * that field is disabled; "1.5" in it keeps the dialog open.
		 */
		protected ActionListener mOk = e -> {
			if( !this.validateNameField() )
				return;
			try {
				AFieldValidator.validateLong( mRatio );
			} catch( AFieldValidator.AFieldValidationException ve ) {
				return;
			}
			mAccepted = true;
			UIUtil.closeWindow( this );
		};
	}
	
	/**
	 * Edit dialog for NET personalities, with "Diff Pair" and "Power Net" switches beside the
	 * shared name and color.
	 */
	@SuppressWarnings("serial")
	public static class NetPersonalityEditDlg extends AbstractPersonalityEditDlg {

		protected JCheckBox mMatchLength;
		protected JCheckBox mPower;
		
		@Deprecated
		public NetPersonalityEditDlg( Window owner, String title, Substrate s, Personality edit ) {
			super( owner, title, Personality.Type.NET, s, edit );
			init(edit);
		}
		
		public NetPersonalityEditDlg( Window owner, String title, DeviceTemplate dt, Personality edit ) {
			super( owner, title, Personality.Type.NET, dt, edit );
			init(edit);
		}

		public boolean getAccepted() {
			return mAccepted;
		}

		public String getPersonalityName() {
			return mTxtName.getText();
		}

		public Color getPersonalityColor() {
			return mIconColor.getColor();
		}

		public boolean getMatchLength() {
			return mMatchLength.isSelected();
		}
		
		public boolean getPower() {
			return mPower.isSelected();
		}

		/**
		 * Empty text gives 0. Parsed text is converted from user units to database units by the
		 * view's unit; without a view the double is truncated, so 2.7 becomes 2.
		 */
		public long getDbVal( JTextField tf ) {
			String s = tf.getText();
			if( s == null || s.isEmpty() ) return 0;
			double d = 0d;
			try {
				d = Double.parseDouble(s);
			}
			catch( NumberFormatException  e ) {
				assert( false );
				return 0;
			}
			if( mView == null ) {
				assert( false );
				return (long)d;
			}
			return mView.getUnit().fromUser( d );
		}

		public void setUserVal( JTextField tf, long l ) {
			tf.setText( mView.getUnit().toUserStr( l ) );
		}

		protected void init(Personality personality) {
			mView = OrbitIO.getCurView();
			mPersonality = personality;
			setTitle( "Net Personalities" );
			setModal( true );

			GridBagManager l = new GridBagManager( getContentPane() );
			l.add( "Name:" );
			mTxtName = new JTextField( 10 );
			l.add( mTxtName, GridBagManager.FILLX );
			l.newline();
			l.add( "Color:" );
			mIconColor = new AColorIcon( 16, 16, getBackground() );
			mBtnColor = new JButton( mIconColor );
			mBtnColor.addActionListener( mChangeColor );
			l.add( mBtnColor, GridBagManager.LEFT );

			l.newline();
			mMatchLength = new JCheckBox( "Diff Pair" );
			l.add( mMatchLength, GridBagManager.LEFT );
			
			l.newline();
			mPower = new JCheckBox( "Power Net" );
			l.add( mPower, GridBagManager.LEFT );
			
			l.newline();
			l.push( new JPanel(), GridBagManager.RIGHT_REMAINX );
			JButton btnOk = l.add( new JButton( "OK" ), GridBagManager.RIGHT );
			btnOk.addActionListener( mOk );
			JButton btnClose = l.add( new JButton( "Cancel" ), GridBagManager.RIGHT );
			l.pop();

			// Enable ESC for close and set OK as the default
			UIUtil.enableEscCloseDefaultMinSize( this, btnClose, btnOk );
			pack();
			this.setMinimumSize( this.getPreferredSize() );
			UIUtil.center(this);

			updateUI();
		}

		/**
		 * A missing NET_MATCHLENGTH or IS_POWER constraint unticks its box.
		 */
		protected void updateUI() {
			if( mPersonality == null ) return;
			mTxtName.setText( mPersonality.getName() );
			mIconColor.setColor( mPersonality.getColor() );
			mBtnColor.repaint();
			Db db = mPersonality.getDb();
			Boolean matchLength = Constraint.getValue( db, mPersonality, Constraint.NET_MATCHLENGTH );
			mMatchLength.setSelected( matchLength != null && matchLength );
			
			Boolean power = Constraint.getValue( db, mPersonality, Constraint.IS_POWER );
			mPower.setSelected( power != null && power );
		}

		protected ActionListener mChangeColor = e -> {
			AColorChooserDlg ccd = AColorChooserDlg.createDialog( this, "Select Color", mIconColor.getColor() );
			ccd.setShowOpacity( true );
			Color c = ccd.doModal();
			if( c != null ) {
				mIconColor.setColor( c );
			}
		};
		
		/**
		 * Accepts once the name passes the text validator; the caller then reads the fields.
		 */
		protected ActionListener mOk = e -> {
			try {
				AFieldValidator.validateText( mTxtName );
			} catch( AFieldValidator.AFieldValidationException ve ) {
				return;
			}
			mAccepted = true;
			UIUtil.closeWindow( this );
		};
	}
	
	//=========================================================================
	//              Device Personality Dlgs
	//=========================================================================
	
	@SuppressWarnings("serial")
	public static class DevicePersonalityEditDlg extends AbstractPersonalityEditDlg {

		/**
		 * Edit dialog for DEVICE personalities, with placement grid and placement area panels.
		 * Those panels and the listeners are field initialisers, which run after super() returns
		 * but before the constructor body calls init, so they exist when init lays them out.
		 */
		@Deprecated
		public DevicePersonalityEditDlg( Window owner, String title, Substrate s, Personality edit ) {
			super( owner, title, Personality.Type.DEVICE, s, edit );
			init(edit);
		}
		
		public DevicePersonalityEditDlg( Window owner, String title, DeviceTemplate dt, Personality edit ) {
			super( owner, title, Personality.Type.DEVICE, dt, edit );
			init(edit);
		}

		public boolean getAccepted() {
			return mAccepted;
		}

		public String getPersonalityName() {
			return mTxtName.getText();
		}

		public Color getPersonalityColor() {
			return mIconColor.getColor();
		}

		public AGrid getGrid() {
			return mGridPanel.getGrid();
		}

		public ARect getPlacementArea() {
			return mAreaPanel.getPlacementArea();
		}
		
		public boolean getPlacementAreaExclusive() {
			return mAreaPanel.getAreaExclusive();
		}

		protected void init(Personality personality) {
			mView = OrbitIO.getCurView();
			mPersonality = personality;
			setTitle( "Device Personalities" );
			setModal( true );

			GridBagManager l = new GridBagManager( getContentPane() );
			l.add( "Name:" );
			mTxtName = new JTextField( 10 );
			l.add( mTxtName, GridBagManager.FILLX );
			l.newline();
			l.add( "Color:" );
			mIconColor = new AColorIcon( 16, 16, getBackground() );
			mBtnColor = new JButton( mIconColor );
			mBtnColor.addActionListener( mChangeColor );
			l.add( mBtnColor, GridBagManager.LEFT );

			l.newline();
			l.add( mGridPanel, GridBagManager.FILLALL_REMAINX );
			l.newline();
			l.add( mAreaPanel, GridBagManager.FILLALL_REMAINX );
			l.newline();
			l.push( new JPanel(), GridBagManager.RIGHT_REMAINX );
			JButton btnOk = l.add( new JButton( "OK" ), GridBagManager.RIGHT );
			btnOk.addActionListener( mOk );
			JButton btnClose = l.add( new JButton( "Cancel" ), GridBagManager.RIGHT );
			l.pop();

			// Enable ESC for close and set OK as the default
			UIUtil.enableEscCloseDefaultMinSize( this, btnClose, btnOk );
			pack();
			this.setMinimumSize( this.getPreferredSize() );
			UIUtil.center(this);

			updateUI();
		}

		protected void updateUI() {
			if( mPersonality == null ) return;
			mTxtName.setText( mPersonality.getName() );
			mIconColor.setColor( mPersonality.getColor() );
			mBtnColor.repaint();
			Db db = mPersonality.getDb();
			// Order matters: setArea selects the user-defined area when a rectangle exists, then
			// setDeviceManaged, called last, sets the radio choice again from DEVICE_MANAGED
			// alone.
			mGridPanel.setGrid( Constraint.getValue( db, mPersonality, Constraint.PLACE_GRID ) );
			mAreaPanel.setArea( Constraint.getValue( db, mPersonality, Constraint.PLACE_AREA ) );
			mAreaPanel.setExclusive( Constraint.getValue( db, mPersonality, Constraint.PLACE_AREA_EXCLUSIVE ) );
			mAreaPanel.setDeviceManaged( Constraint.getValue( db, mPersonality, Constraint.DEVICE_MANAGED ) );
		}

		protected ActionListener mChangeColor = e -> {
			AColorChooserDlg ccd = AColorChooserDlg.createDialog( this, "Select Color", mIconColor.getColor() );
			ccd.setShowOpacity( true );
			Color c = ccd.doModal();
			if( c != null ) {
				mIconColor.setColor( c );
			}
		};

		/**
		 * The name, then the grid fields, then the area fields must each validate before the
		 * dialog is accepted.
		 */
		protected ActionListener mOk = e -> {
			try {
				AFieldValidator.validateText( mTxtName );
			} catch( AFieldValidator.AFieldValidationException ve ) {
				return;
			}
			if( !this.mGridPanel.validateFields() )
				return;
			if( !this.mAreaPanel.validateFields() )
				return;
			mAccepted = true;
			UIUtil.closeWindow( this );
		};

		/**
		 * Parses with the default locale's NumberFormat, so the decimal separator follows the
		 * locale; unparsable text gives 0. Without a view the value is truncated, so 2.7 becomes
		 * 2.
		 */
		public long getDbVal( JTextField tf ) {
			String s = tf.getText();
			double d = 0d;
			try {
				d = NumberFormat.getInstance().parse(s).doubleValue();
			}
			catch( ParseException  e ) {
				assert( false );
				return 0;
			}
			if( mView == null ) {
				assert( false );
				return (long)d;
			}
			return mView.getUnit().fromUser( d );
		}

		public void setUserVal( JTextField tf, long l ) {
			tf.setText( mView.getUnit().toUserStr( l ) );
		}

		protected GridPanel mGridPanel = new GridPanel();
		/**
		 * Panel for the optional placement grid; the checkbox sits in the titled border and
		 * switches the four fields on and off.
		 */
		protected class GridPanel extends JPanel {

			protected JCheckBox mCbUseGrid = new JCheckBox( "Placement Grid" );
			protected JTextField mTxtOriginX = new JTextField( 10 );
			protected JTextField mTxtOriginY = new JTextField( 10 );
			protected JTextField mTxtDeltaX = new JTextField( 10 );
			protected JTextField mTxtDeltaY = new JTextField( 10 );

			public GridPanel() {
				AComponentTitledBorder border = new AComponentTitledBorder( mCbUseGrid, this );
				setBorder( border );
				GridBagManager l = new GridBagManager( this );
				l.add( "Origin X:" );
				l.add( mTxtOriginX, GridBagManager.FILLX );
				l.add( "Y:" );
				l.add( mTxtOriginY, GridBagManager.FILLX );
				l.newline();
				l.add( "Space X:" );
				l.add( mTxtDeltaX, GridBagManager.FILLX );
				l.add( "Y:" );
				l.add( mTxtDeltaY, GridBagManager.FILLX );
				mCbUseGrid.addActionListener( e -> { enableControls(); } );
				enableControls();
			}
			/**
			 * When the grid is off, the fields are not checked at all.
			 */
			public boolean validateFields() {
				if( !useGrid() ) return true;

				try {
					AFieldValidator.validateDouble( mTxtOriginX );
					AFieldValidator.validateDouble( mTxtOriginY );
					AFieldValidator.validateDouble( mTxtDeltaX );
					AFieldValidator.validateDouble( mTxtDeltaY );
				} catch( AFieldValidator.AFieldValidationException e ) {
					return false;
				}
				return true;
			}
			public boolean useGrid() {
				return mCbUseGrid.isSelected();
			}
			/**
			 * The whole panel is enabled or disabled with the checkbox state, then the checkbox
			 * itself is re-enabled so the grid can be switched back on.
			 */
			public void enableControls() {
				UIUtil.setEnabled( this, useGrid() );
				mCbUseGrid.setEnabled( true );
			}
			public AGrid getGrid() {
				if( !useGrid() ) return null;
				// AGrid takes the spacings before the origin, each converted from user units with
				// getDbVal.
				return new AGrid( getDbVal( mTxtDeltaX ), getDbVal( mTxtDeltaY ), getDbVal( mTxtOriginX ), getDbVal( mTxtOriginY ) );
			}
			/**
			 * A null grid unticks the box and leaves the old text in the fields.
			 */
			public void setGrid( AGrid grid ) {
				mCbUseGrid.setSelected( grid != null );
				if( grid != null ) {
					setUserVal( mTxtOriginX, grid.getOrignX() );
					setUserVal( mTxtOriginY, grid.getOrignY() );
					setUserVal( mTxtDeltaX, grid.getDeltaX() );
					setUserVal( mTxtDeltaY, grid.getDeltaY() );
				}
				enableControls();
			}
		}

		//
		// Area Panel
		//
		protected PlacementAreaPanel mAreaPanel = new PlacementAreaPanel();
		/**
		 * Panel choosing between a synthesized placement area and a user-defined rectangle, plus
		 * an option to exclude other devices.
		 */
		protected class PlacementAreaPanel extends JPanel {

			protected JRadioButton mSynType = new JRadioButton( "Synthesize Area" );
			protected JRadioButton mHardType = new JRadioButton( "User Defined Area" );
			protected JButton mCalcAreaNow = new JButton( "Calculate" );
			protected JButton mCreateParent = new JButton( "Create" );

			protected JTextField mTxtX0 = new JTextField( 10 );
			protected JTextField mTxtY0 = new JTextField( 10 );
			protected JTextField mTxtX1 = new JTextField( 10 );
			protected JTextField mTxtY1 = new JTextField( 10 );
			
			protected JCheckBox mCbExclusive = new JCheckBox( "Exclude other devices" );
			
			public PlacementAreaPanel() {

				GridBagManager l = new GridBagManager( this );
				l.pushRemainX( "Placement Area" );
				l.add( mSynType, GridBagManager.LEFT );
				l.newline();
				l.add( "Calculate area based on currently assigned devices" );
				l.newline();
				l.add( mCalcAreaNow, GridBagManager.LEFT_REMAINX );
				l.newline();
				l.add( mHardType, GridBagManager.LEFT );
				l.newline();

				ButtonGroup synGroup = new ButtonGroup();
				synGroup.add( mSynType );
				synGroup.add( mHardType );

				l.add( "Lower-left X:" );
				l.add( mTxtX0, GridBagManager.FILLX );
				l.add( "Y:" );
				l.add( mTxtY0, GridBagManager.FILLX );
				l.newline();
				l.add( "Uper-right X:" );
				l.add( mTxtX1, GridBagManager.FILLX );
				l.add( "Y:" );
				l.add( mTxtY1, GridBagManager.FILLX );
				l.newline();
				l.add( mCbExclusive, GridBagManager.LEFT_REMAINX );

				mHardType.addActionListener( e -> { enableControls(); } );
				mSynType.addActionListener( e -> { enableControls(); } );
				// Calculate runs doSynthesizeAreaCommands through Cp.exec with the personality's
				// name and its owner's key string, then refreshes the controls.
				mCalcAreaNow.addActionListener( e -> {
					Cp.exec( () -> PersonalityUI.doSynthesizeAreaCommands( OrbitIO.getCurDb(), mPersonality.getName(), mPersonality.getOwner().getKeyStr() ),
						"com.velvevik.orbit.ui.PersonalityUI.doSynthesizeAreaCommands(curDb(),\"%s\", \"%s\")", mPersonality.getName(), mPersonality.getOwner().getKeyStr() );
					enableControls();
				});
				// Calls createParent directly on the personality, then refreshes the controls.
				mCreateParent.addActionListener( e -> {
					mPersonality.createParent( null );
					enableControls();
				});

				// Synthesized area is the starting choice; setDeviceManaged later chooses again
				// from the stored constraint.
				mSynType.setSelected( true ); // default is use auto-generated area
				enableControls();
			}
			public boolean validateFields() {
				if( !mHardType.isSelected() ) return true;

				try {
					AFieldValidator.validateDouble( mTxtX0 );
					AFieldValidator.validateDouble( mTxtY0 );
					AFieldValidator.validateDouble( mTxtX1 );
					AFieldValidator.validateDouble( mTxtY1 );
				} catch( AFieldValidator.AFieldValidationException e ) {
					return false;
				}
				return true;
			}
			public boolean useArea() {
				return mHardType.isSelected();
			}
			/**
			 * User-defined mode enables the four coordinate fields and disables Calculate;
			 * synthesized mode does the reverse.
			 */
			public void enableControls() {
				if( mHardType.isSelected() ) {
					mCalcAreaNow.setEnabled( false );
					mTxtX0.setEnabled( true );
					mTxtY0.setEnabled( true );
					mTxtX1.setEnabled( true );
					mTxtY1.setEnabled( true );
				} else {
					mCalcAreaNow.setEnabled( true );
					mTxtX0.setEnabled( false );
					mTxtY0.setEnabled( false );
					mTxtX1.setEnabled( false );
					mTxtY1.setEnabled( false );
				}
			}
			/**
			 * Null unless the user-defined area is chosen; the rectangle is built from the
			 * lower-left and upper-right fields in database units.
			 */
			public ARect getPlacementArea() {
				if( !useArea() ) return null;
				return new ARect( getDbVal( mTxtX0 ), getDbVal( mTxtY0 ), getDbVal( mTxtX1 ), getDbVal( mTxtY1 ) );
			}
			public boolean getAreaExclusive() {
				return mCbExclusive.isSelected();
			}
			/**
			 * The rectangle's left and bottom fill the lower-left fields, and its right and top
			 * fill the upper-right fields.
			 */
			public void setArea( ARect rect ) {
				mHardType.setSelected( rect != null );
				if( rect != null ) {
					setUserVal( mTxtX0, rect.left() );
					setUserVal( mTxtY0, rect.bottom() );
					setUserVal( mTxtX1, rect.right() );
					setUserVal( mTxtY1, rect.top() );
				}
			}
			/**
			 * A null value leaves the checkbox as it is.
			 */
			public void setExclusive( Boolean exclusive ) {
				if( exclusive != null )
					mCbExclusive.setSelected( exclusive );
				enableControls();
			}
			/**
			 * User-defined is the fallback; only a DEVICE_MANAGED value of true selects the
			 * synthesized area, so null and false both end in user-defined mode.
			 */
			public void setDeviceManaged( Boolean deviceManaged ) {
				mHardType.setSelected( true ); // default
				mSynType.setSelected( false ); 
				
				if( deviceManaged != null && deviceManaged ) {
					mSynType.setSelected( true ); 
					mHardType.setSelected( false ); 
				}
				
				enableControls();
			}
		}
	}
	
	/**
	 * Convenience method for loading a custom icon for orbit.
	 */
	public static Icon getIcon( String name ) {
		// Loads the resource relative to the PersonalityUI class through UIUtil.
		return UIUtil.getIcon( PersonalityUI.class, name );
	}
	
	/**
	 * return the corresponding Icon of the Personality type
	 */
	public static Icon getIconForPersonalityType( Personality.Type t) {
		// DEVICE, PORT and NET each have an icon; any other type returns null.
		switch (t) {
		case DEVICE:
			return ICON_PERSONALITYDEVICE;
		case PORT:
			return ICON_PERSONALITYPORT;
		case NET:
			return ICON_PERSONALITYNET;
		}
		return null;
	}
	
	/**
	 * Rename a personality of the device template with the given key string.
	 * @param templateName key string of the owning device template
	 * @param personalityType name of the Personality.Type
	 * @param oldName
	 * @param newName
	 * @return always true
	 */
	public static boolean updatePersonalityNameByDevTemp(String templateName, String personalityType, String oldName, String newName) {
		// valueOf throws IllegalArgumentException for an unknown type name. The method returns
		// true even when no personality matches and nothing is renamed.
		Personality.Type ptype = Personality.Type.valueOf(personalityType);
		Optional<Personality> personality = getPersonalityOpt( ptype, templateName, oldName );
		personality.ifPresent( p -> p.setName(newName) );
		return true;
	}
	
	/**
	 * Rename a personality of the substrate with the given name.
	 * @param templateName substrate name
	 * @param personalityType name of the Personality.Type
	 * @param oldName
	 * @param newName
	 * @return false if the personality cannot be found
	 */
	@Deprecated
	public static boolean updatePersonalityName(String templateName, String personalityType, String oldName, String newName) {
		// Looks the personality up through the deprecated substrate-name search and logs a warning
		// and returns false when it is absent.
		Personality.Type ptype = Personality.Type.valueOf(personalityType);
		Personality p = findPersonality(oldName, ptype, templateName);
		if (p == null) {
			ALog.logWarn( "Can not update personality name as it can not be found in template '%s'", templateName );
			return false;
		}
		p.setName( newName );
		return true;
	}
	

	/**
	 * Removes all personalities from the currently selected objects
	 */
	public static void removePersonalitiesFromSelected( Db db, Class<?> types[] ) {
		// For each requested class, deletes every personality map related to each selected object
		// of that class in the current selection.
		Selection curSelected = Selection.getCurrentSelectionForDb( db );
		for( Class<?> theClass : types ) {
			DbClass dbClass = db.getDbClass( theClass );
			for( DbObject dbo : curSelected.get( dbClass ) ) {
				PersonalityMap.deleteAllPersonalityMapsRelatedTo( dbo );
			}
		}
	}
	
	/**
	* Returns the number of objects of that class that have a personality mapping
	*/
	public static int countSelectedObjectsWithPersonalities( Db db, Class<?> type ) {
		// Counts objects with at least one map, not maps: a pin in three personalities adds 1.
		int ans = 0;
		Selection curSelected = Selection.getCurrentSelectionForDb( db );
		DbClass dbClass = db.getDbClass( type );
		for( DbObject dbo : curSelected.get( dbClass ) ) {
			if( PersonalityMap.getPersonalityMaps(dbo).findAny().isPresent()) {
				ans++;
			}
		}
		return ans;
	}
	
	/**
	 * Create a default color for the personality
	 * 
	 */
	@Deprecated
	public static Color defaultPersonalityColor( Personality p ) {
		return Personalities.getDefaultPersonalityColor( p );
	}
	
	/**
	 * Create a default name for the personality
	 * 
	 * @param dbPortName
	 *            The port name from the user database
	 */
	@Deprecated
	public static String defaultPersonalityName( String dbPortName ) {
		return Personalities.getDefaultPersonalityName( dbPortName );
	}
	
	/**
	 * The three helpers filter pins by pad type: BUMPPAD, BALLPAD, or no filter (null) for all
	 * pins.
	 */
	public static void assignBumpsToPersonalities( String devicePathString ) {
		assignPinsToPersonalities( devicePathString, PinTemplate.Type.BUMPPAD );
	}
	public static void assignBallsToPersonalities( String devicePathString ) {
		assignPinsToPersonalities( devicePathString, PinTemplate.Type.BALLPAD );
	}
	public static void assignPCBPinsToPersonalities( String devicePathString ) {
		assignPinsToPersonalities( devicePathString, null );
	}
		
	/**
	 * Walks to the substrate of the path and returns its template only when it is in the given
	 * list; a path with no substrate, or a template outside the list, gives an empty result.
	 */
	private static Optional<DeviceTemplate> getLowestSubstrateInstance(DevicePath dp, List<DeviceTemplate> templates) {

		DevicePath path = dp.pathToSubstrate();
		if(path == null) {
			return Optional.empty();
		}
		DeviceTemplate substrateInstance = path.getLast().getTemplate();		
		return templates.stream().filter( t -> t.equals(substrateInstance) ).findAny();

	}
	/**
	 * @param devicePathString
	 *            A device path representing what is under test. Pins on that
	 *            device are used, as well as pins on all sub devices on the
	 *            same substrate.
	 * @param type
	 *            optional type for filtering pins.
	 */
	public static void assignPinsToPersonalities( String devicePathString, PinTemplate.Type type ) {

		// Get the user database.
		Db db = OrbitIO.getCurDb();

		// Get device path from string
		DevicePath devicePath = DevicePath.fromString( db, devicePathString );
		// An unknown path logs a warning and changes nothing.
		if( devicePath == null ) {
			ALog.logWarn( "DevicePath '%s' does not exist", devicePathString );
			return;
		}
		
		// Get settings
		final boolean assignToUnconn = (Boolean)Settings.get( Personalities.SETTING_SECTION, "AssignPersonalitiesToUnconnected", true );
		final String methodName;
		final boolean useParentNet;
		// When a script method "defaultPersonalityName" exists, names come from the package net's
		// name; otherwise the parent-net naming method is used, and each net is first swapped for
		// its parent net.
		if( Personalities.existMethodByName( "defaultPersonalityName" ) ) {
			methodName = "defaultPersonalityName";
			useParentNet = false;
		} else {
			methodName = "getDefaultPersonalityNameByParentNet";
			useParentNet = true;
		}
		
		// Get our top device, and top level substrate for various checks / mappings later.
		Device packageDevice = devicePath.getLast();
		// The substrate of the path's last device decides which substrate templates may own the
		// personalities created below.
		Substrate s = packageDevice.getSubstrate();
		MutableInteger pinCount = MutableInteger.create( 0 );
		
		List<DeviceTemplate> substrateInstances = (List<DeviceTemplate>) s.getSubstrateTemplates().collect( Collectors.toList() );

		// Every assignment happens inside one named history transaction, which try-with-resources
		// closes even when a lambda throws.
		try( DbHistory.DbTransaction trans = DbHistory.newDbTransaction( db, "Assign Pin Personalities" ) ) {
			// Setup a consumer for each device.
			devicePath.getDescendantsOnSubstrate( true ).stream().forEach( child -> {

				// Which substrate is this under?
				Optional<DeviceTemplate> _substrateInstance = getLowestSubstrateInstance(child, substrateInstances);
				
				// Devices that are not under one of the listed substrate templates are skipped.
				if (!_substrateInstance.isPresent()) {
					return;
				}
				
				DeviceTemplate substrateInstance = _substrateInstance.get();

				// Get the pins for this device and assign properties
				child.getLast().getPins().stream().forEach( pi -> {

					// With a type set, only pins of that pad type are processed; null lets every
					// pin through.
					if( type == null || pi.getType().equals( type ) ) {
						// Get the top net
						Net topNet = NetMap.getSubstrateNet( pi.getNet(), child );
						// Pins whose net does not map to a substrate net are skipped.
						if( topNet == null ) return;

						if( useParentNet ) {
							// Apply the assign logic to the parent of the net, if it has one
							Optional<Net> parentNet = NetMap.getParentMappings( topNet )
							.stream().map( NetMap::getParentNet )
							.filter( Objects::nonNull )
							.findAny();
							
							if( parentNet.isPresent() )
								topNet = parentNet.get();
						}
						
						Net pkgNet = topNet;
						// Without parent-net naming, a net owned by another template is either
						// skipped (when assigning unconnected pins is off) or named from the
						// package template's unused net.
						if( !useParentNet && topNet.getDeviceTemplate() != packageDevice.getTemplate() ) {
							if( !assignToUnconn ) {
								return;
							} else {
								pkgNet = packageDevice.getTemplate().getNetUnused();
							}
						}
						
						// Get the name associated with this net
						String name = pkgNet.getName();
						
						// Start processing with user code
						try {
							// The user code sees the net as the interpreter variable _topNet; it
							// is unset in the finally block even if naming fails, and a failed
							// name lookup skips that pin.
							Cp.getCp().getInterpreter().set( "_topNet", topNet );
						} catch( Exception ex ) {
							ALog.logWarn( ex, "Error setting interpreter variable." );
						}
						String personalityName = null;
						try {
							personalityName = Personalities.getDefaultPersonalityNameByMethod( methodName, name );
							// End processing with user code
						} catch( Exception t ) {
							ALog.logError( t, "Error getting defautl personality name." );
							return;
						} finally {
							try {
								// Try to remove variable.
								Cp.getCp().getInterpreter().unset( "_topNet" );
							} catch( Exception t ) {
								ALog.logDebug( t, "Error removing interpreter variable." );
							}
						}
						// Get or make a personality.
						Personality p = getOrMakePersonality( Personality.Type.PORT, substrateInstance, personalityName );
						// Assign pins
						if( p != null ) {
							// Only successful assignments are counted; the count drives the log
							// message and the view refresh.
							pi.assignToPersonality( p );
							pinCount.increment();
						} else {
							ALog.logWarn( "Failed to create personality '%s'", personalityName );
						}
					}
				} );
			} );
		}
		ALog.logInfo( "%d pins assigned to personalities", pinCount.get() );
		// The view is refreshed only when at least one pin was assigned.
		if( pinCount.get() > 0 ) {
			OrbitIO.getApp().refreshCurrentView( false );
		}
	}

	@Deprecated
	public static Personality getOrMakePersonality(String sKey, String name, Personality.Type t) {
		// Gets or creates the personality on every template of the substrate and returns the one
		// from the last template.
		Substrate s = OrbitIO.getCurDb().getByKeyStr(Substrate.class, sKey);
		Personality p = null;
		for(DeviceTemplate devTemp : s.getDeviceTemplates() )
			p = getOrMakePersonality( t, devTemp, name );
		return p;
	}
	
	/**
	 * The callback given to getOrCreate applies the default personality color when one is
	 * available.
	 */
	public static Personality getOrMakePersonality( Personality.Type t, DeviceTemplate devTemp, String name ) {
		return Personality.getOrCreate( devTemp, t, name, p -> { 
			Color c = defaultPersonalityColor( p );
			if( c != null )
				p.setColor( c );
		});
	}
	
	/**
	 * Resolves the template by key string in the current database and delegates.
	 */
	public static Personality getOrMakePersonality( Personality.Type t, String devTempKey, String name ) {
		DeviceTemplate devTemp = OrbitIO.getCurDb().getByKeyStr( DeviceTemplate.class, devTempKey );
		return getOrMakePersonality( t, devTemp, name );
	}
	
	/**
	 * A missing key logs an error and a wrong type logs an info message; both return empty.
	 */
	public static Optional<Personality> getPersonalityByKey( Db db, String key, Personality.Type expectedType ) {
		Personality p = Personality.getByKeyStr( db, key );
		if( p == null ) {
			ALog.logError( "Personality with key '%s' not found.", key );
			return Optional.empty();
		}
		if( p.getType() != expectedType ) {
			ALog.logInfo( "Specified Personality '%s' not of type '%s'.", key, expectedType );
			return Optional.empty();
		}
		return Optional.of( p );
	}
	
	/**
	 * @param name
	 *            Add selected ports to the named personality. This will search
	 *            for existing personalities that have the same name on the 
	 *            correct substrate.
	 * @param moveTo
	 *            True if the pins should be moved to the new personality.
	 */
	@Deprecated
	public static void addSelectedPortsToPersonality( String name, boolean moveTo ) {
		// For each selected pin, the selected paths are used; a substrate pin with none gets the
		// root path of its own template. Each path is matched to the substrate personality of that
		// name, existing PORT assignments are cleared first when moving, and the personality is
		// applied at the path relative to its owner.
		Design design = OrbitIO.getCurDesign();
		Selection s = design.getCurSelection();
		
		MutableInteger num = new MutableInteger( 0 );
		s.get( PinInstance.class ).stream().forEach( pin -> {

			List<DevicePath> paths = s.getSelectedPaths( pin ).stream().collect( Collectors.toList() );
			if( paths.isEmpty() && pin.getDeviceTemplate().amIASubstrate() ) {
				paths = List.of( new DevicePath( pin.getDeviceTemplate() ) );
			}
			if( paths.isEmpty() ) {
				ALog.logWarn( "The selection does not specifiy any paths for pin '%s', it is not"
						+ "being assinged a personality.", pin.getKeyStr() );
			} else {
				paths.stream().forEach( path -> {
	
					Optional<Personality> op = Personality.getSubstratePersonality( path, Personality.Type.PORT, name );
					if( op.isPresent() ) {
						
						Personality pers = op.get();
						
						if( moveTo ) {
							Personality.removeAll( Personality.Type.PORT, pin );
						}
						DevicePath relPath = path.getRelativePath( pers.getOwner() );
						pers.apply( relPath, pin );
						
						num.increment();
					} else {
						
						String pinDesc = String.format( "%s/%s", pin.getName(), path.escapedString() );
						ALog.logWarn( "There is no personality '%s' associated with the substrate DeviceTemplate for pin '%s', the pin is not being assinged a new personality.",
								name, pinDesc );
					}
				} );
			}

		} );
		if( moveTo ) {			
			ALog.logInfo( num + " pins moved to " + name );
		} else { 			
			ALog.logInfo( num + " pins added to " + name );
		}
	}
	
	public static void addSelectedPortsToPersonalityOfKeyStr( String keyStr, boolean moveTo ) {
		Design design = OrbitIO.getCurDesign();
		
		// An unknown key returns silently.
		Personality personality = Personality.getByKeyStr( design.getDb(), keyStr );
		if( personality == null ) return;
		
		Selection s = design.getCurSelection();
		
		MutableInteger numMissing = new MutableInteger( 0 );
		MutableInteger num = new MutableInteger( 0 );
		s.get( PinInstance.class ).stream().forEach( pin -> {

			List<DevicePath> paths = s.getSelectedPaths( pin ).stream().collect( Collectors.toList() );
			if( paths.isEmpty() && pin.getDeviceTemplate().amIASubstrate() ) {
				paths = List.of( new DevicePath( pin.getDeviceTemplate() ) );
			}
			
			if( paths.isEmpty() ) {
				ALog.logWarn( "The selection does not specifiy any paths for pin '%s', it is not"
						+ "being assinged a personality.", pin.getKeyStr() );
			} else {
				paths.stream().forEach( path -> {

					// When moving, the pin's PORT assignments are cleared for each path before its
					// relative path is checked.
					if( moveTo ) {
						Personality.removeAll( Personality.Type.PORT, pin );
					}
					
					// The relative path is null when the selected path does not pass through the
					// personality's owner; such paths are counted as missing instead of mapped.
					DevicePath relPath = path.getRelativePathFromAnchor( personality.getOwner() );
					if( relPath != null ) {
						personality.apply( relPath, pin );						
						num.increment();
					} else {
						numMissing.increment();
					}
					
				} );
			}			
		} );
		if( moveTo ) {			
			ALog.logInfo( num + " pins moved to '" + personality.getName() + "'" );
		} else { 			
			ALog.logInfo( num + " pins added to '" + personality.getName() + "'" );
		}
		// A second message reports the paths that could not be related to the owner template.
		if( numMissing.getValue() > 0)
			if( moveTo ) 
				ALog.logInfo( numMissing + " pins not moved to '" + personality.getName() + "' because they are not related to Device Template '" + personality.getOwner().getQualifiedName() + "'" );
			else 
				ALog.logInfo( numMissing + " pins not added to '" + personality.getName() + "' because they are not related to Device Template '" + personality.getOwner().getQualifiedName() + "'" );
	}
	
	public static void addSelectedPortsToPersonalityOfKeyStr( String name ) {
		addSelectedPortsToPersonalityOfKeyStr( name, false );
	}
	
	public static void moveSelectedPortsToPersonalityOfKeyStr( String name ) {
		addSelectedPortsToPersonalityOfKeyStr( name, true );
	}
	
	@Deprecated
	public static void addSelectedPortsToPersonality( String name ) {
		addSelectedPortsToPersonality( name, false );
	}
	
	@Deprecated
	public static void moveSelectedPortsToPersonality( String name ) {
		addSelectedPortsToPersonality( name, true );
	}
	
	
	/**
	 * The inverse of addSelectedPortsToPersonality, remove pins in the current
	 * selection from the personality.
	 */
	public static void removeSelectedPortsFromPersonality( String keyStr ) {
		// Only selected pins that really map to this personality are unassigned and counted.
		Db db = OrbitIO.getCurDb();
		Personality p = Personality.getByKeyStr( db, keyStr );
		if( p == null ) {
			ALog.logWarn( "Cannot find personality '%s'", keyStr );
			return;
		}
		int num = 0;
		Selection s = Design.getSelection( db );
		for (PinInstance dp : s.get( PinInstance.class ) ) {
			boolean has = dp.getPersonalityMaps().stream().anyMatch( pm -> pm.getPersonality() == p );
			if (has) {
				dp.unAssignFromPersonality(p);
				num++;
			}
		}
		ALog.logInfo( num + " pins removed from " + p.getName() );
	}
	
	/**
	 * Remove all Net-to-Personality mappings from the Personality
	 */
	public static void removeNetsFromPersonality( String persKey ) {
		getPersonalityByKey( OrbitIO.getCurDb(), persKey, Personality.Type.NET ).ifPresent( p -> {
			// The maps are copied into a list first, so deleting them does not change the
			// collection being iterated.
			for (Iterator<PersonalityMap> iterator = AUtil.arrayList( p.getPersonalityMaps() ).iterator(); iterator.hasNext();)
				iterator.next().deleteFromDb();
		} );
	}
	
	/**
	 * Removes the object's maps to the personality whose path is rooted at the given device template.
	 */
	public static void removeDbObjectFromPersonality( String devTempKeyStr, String personalityKeyStr, String objTypeStr, String objectKeyStr) {
		
		// The object class comes from its database class name; only the object's maps to this
		// personality whose stored path is rooted at the given template are deleted.
		DbClass dbc = OrbitIO.getCurDb().getDbClass( objTypeStr );
		DeviceTemplate tmp = OrbitIO.getCurDb().getByKeyStr( DeviceTemplate.class, devTempKeyStr );
		DbObject obj = OrbitIO.getCurDb().getByKeyStr( dbc.getJavaClass(), objectKeyStr );
		Personality personality = OrbitIO.getCurDb().getByKeyStr( Personality.class, personalityKeyStr );

		// Get object's personality maps
		List<PersonalityMap> delList = PersonalityMap.getPersonalityMaps( obj, personality )
							.filter( pm1 -> pm1.getPath().getRootTemplate() == tmp )
							.collect( Collectors.toList() );
		for( PersonalityMap pm : delList ) {
			pm.deleteFromDb();
		}
	}
	
	/**
	 * Removes the selected nets from the net personality with the given key string.
	 */
	public static void removeSelectedNetsFromPersonality( String keyStr ) {
		// For each net of the personality that is in the current selection, the map at that net's
		// own path is deleted.
		Optional<Personality> op = getPersonalityByKey( OrbitIO.getCurDb(), keyStr, Personality.Type.NET );
		if( !op.isPresent() )
			return;
		// Process
		Selection sel = Selection.getCurrentSelectionForDb( OrbitIO.getCurDb() );
		Personality pers = op.get();
		pers.getObjects( Net.class ).forEach( hnet -> {
			if( sel.contains( hnet.getDbObject() ) ) {
				PersonalityMap.get( pers, hnet.getPath(), hnet.getDbObject() ).ifPresent( DbObject::deleteFromDb );
			}
				
		});
	}
	
	protected static Personality getPersonalityConvertingOldKeys( Db db, String persKey ) {
		Personality p = Personality.getByKeyStr( db, persKey );
		if( p == null ) {
			// Fall back to the old "substrate:name:type" key format
			int sep = persKey.indexOf( ':' );
			// Example: "SUB:VDD:PORT" gives substrate "SUB", then name "VDD" and type "PORT"; the
			// personality is then looked up on the substrate's first device template.
			String subStr = persKey.substring( 0, sep );
			String perStr = persKey.substring( sep + 1 );
			int sep2 = perStr.indexOf( ':' );
			String typeStr = perStr.substring( sep2 + 1 );
			String perNameStr = perStr.substring( 0, sep2 );
			// Get personality by absolute template
			Substrate substrate = db.getByKeyStr( Substrate.class, subStr );
			DeviceTemplate devTemp = substrate.getDeviceTemplates().next();
			p = Personality.getPersonality( devTemp, Personality.Type.valueOf( typeStr ), perNameStr ).orElse( null );
			assert( p != null );
		}
		return p;
	}
	
	/**
	 * Adds the object with the given class name and key string to the personality.
	 */
	public static void addDbObjectToPersonality( String objClassName, String objKeyStr, String perKeyString ) {
		// Resolves the object by class name and key string, and accepts keys in either format
		// through getPersonalityConvertingOldKeys.
		Design design = OrbitIO.getCurDesign();
		Db db = design.getDb();
		DbObject obj = db.get( objClassName , objKeyStr );
		Personality p = getPersonalityConvertingOldKeys( db, perKeyString );

		addDbObjectToPersonality( obj, p );
	}
	
	public static void addDbObjectToPersonality( DbObject obj, Personality p ) {
		if( p == null )
			return;
		// The target template is the one that holds the object; for a Device it is the parent
		// template. A map is created at every descendant path of the owner whose template equals
		// the target, so a target used twice under the owner gets two maps.
		DeviceTemplate persOwner = p.getOwner();
		
		// Get target object's DeviceTemplate
		DeviceTemplate targetDevT = 
				obj instanceof Floorplan ? ((Floorplan)obj).getDeviceTemplate() :
				obj instanceof Net ? ((Net)obj).getDeviceTemplate() :
				obj instanceof PinInstance ? ((PinInstance)obj).getDeviceTemplate() :
				obj instanceof PinTemplate ? ((PinTemplate)obj).getDeviceTemplate() :
				obj instanceof Device ? ((Device)obj).getParent() : null;
		// Object types other than those listed log a warning and add nothing.
		if( targetDevT == null ) {
			ALog.logWarn("Unable to add DbObject '%s' to Personality '%s', unable to determine target DeviceTemplate from the DbObject.", obj.getKeyStr(), p.getKeyStr());
			return;
		}
		
		// Find all subs under p's owner
		persOwner.getDescendants()
			.filter( path -> path.getDeviceTemplate() == targetDevT )
			.map( path -> path.getRelativePathFromAnchor( persOwner ) )
			.forEach( path -> PersonalityMap.create( p, path, obj ) );	
	}
	
	public static void addFloorplanToPersonality( String objClassName, String objKeyStr, String perKeyString, boolean includeDecendents ) {
		Design design = OrbitIO.getCurDesign();
		Db db = design.getDb();
		DbObject obj = db.get( objClassName , objKeyStr );
		// Get Personality
		Personality p = Personality.getByKeyStr( db, perKeyString );
		// Same key fallback as getPersonalityConvertingOldKeys, written out inline.
		if( p == null ) {
			// Fall back to the old "substrate:name:type" key format
			int sep = perKeyString.indexOf( ':' );
			String subStr = perKeyString.substring( 0, sep );
			String perStr = perKeyString.substring( sep + 1 );
			int sep2 = perStr.indexOf( ':' );
			String typeStr = perStr.substring( sep2 + 1 );
			String perNameStr = perStr.substring( 0, sep2 );
			// Get personality by absolute template
			Substrate substrate = db.getByKeyStr( Substrate.class, subStr );
			DeviceTemplate devTemp = substrate.getDeviceTemplates().next();
			p = Personality.getPersonality( devTemp, Personality.Type.valueOf( typeStr ), perNameStr ).orElse( null );
			assert( p != null );
		}

		addFloorplanToPersonality( obj, p, includeDecendents );
	}
	
	public static void addFloorplanToPersonality( DbObject obj, Personality p, boolean includeDecendents) {
		// With descendants, the floorplan and its children are gathered; each floorplan is then
		// mapped once per hierarchical instance of its template, using the path relative to that
		// template. Non-floorplan objects only trip the assertion.
		if (obj instanceof Floorplan) {
			List<Floorplan> floorplans = new LinkedList<>();
			if( includeDecendents ) {
				floorplans = Floorplan.selfAndChildren( ((Floorplan)obj).getMyInterface(), null, ((Floorplan)obj).getDeviceTemplate() );
			} else {
				floorplans.add( (Floorplan)obj );
			}
			for( Floorplan floorplan : floorplans ) {
				for( DevicePath devPath : floorplan.getDeviceTemplate().getHierarchicalInstances() ) {
					PersonalityMap.create( p, devPath.getRelativePathFromAnchor( floorplan.getDeviceTemplate() ), floorplan );
				}
			}
		} else
			assert(false);
	}
	
	/**
	 * Removes the object with the given class name and key string from the personality,
	 * optionally including floorplan descendants.
	 */
	public static void removeDbObjectFromPersonality( String objClassName, String objKeyStr, String perKeyString, Boolean includeDecendents ) {
		Design design = OrbitIO.getCurDesign();
		Db db = design.getDb();
		DbObject obj = db.get( objClassName , objKeyStr );
		// Get Personality
		Personality p = Personality.getByKeyStr( db, perKeyString );

		// Descendants are honoured only for floorplans; Boolean.TRUE.equals treats a null flag as
		// false.
		if( obj instanceof Floorplan && Boolean.TRUE.equals( includeDecendents ) ) {
			for( Floorplan floorplan : Floorplan.selfAndChildren( ((Floorplan)obj).getMyInterface(), null, ((Floorplan)obj).getDeviceTemplate() ) ) {
				PersonalityMap.removePersonalityMaps( floorplan, p );
			}
		} else {
			PersonalityMap.removePersonalityMaps(obj, p);
		}
	}	
	
	public static void removeDbObjectFromPersonality( String objClassName, String objKeyStr, String perKeyString ) {
		removeDbObjectFromPersonality(objClassName, objKeyStr, perKeyString, false );
	}
	

	/**
	 * Adds the selected nets to the net personality with the given key string. A net
	 * that is not on the personality's owner is first mapped onto the owner's substrate
	 * template; nets that do not map there are skipped.
	 */
	public static void addSelectedNetsToPersonality(String keyStr) {
		// A missing substrate instance ends the whole loop, while a net that does not map onto the
		// substrate template only skips that net.
		Design design = OrbitIO.getCurDesign();
		Db db = design.getDb();
		Selection s = design.getCurSelection();
		Personality p = Personality.getByKeyStr(db, keyStr);
		if (p == null) {
			ALog.logError("Net Personality '%s' not found", keyStr);
			return;
		}
		for( Net n : s.get( Net.class ) ) {
			// Get the device 
			if( n.getDeviceTemplate() == null || n.getDeviceTemplate() != p.getOwner() ) {
				Substrate substrate = p.getOwner().getSubstrate();
				DevicePath dp = substrate.getADevicePathUsing();
				if (dp == null){
					ALog.logInfo("There does not seem to be an instantiated device on this substrate");
					return;
				}
				dp = dp.pathToParent( substrate );
				Device sInstance = dp.getLast();
				DeviceTemplate sTemplate = sInstance.getTemplate();
				// Map the net onto the substrate template
				DeviceTemplate dt = n.getDeviceTemplate();
				Device d = dt.getAnInstance();
				dp = d.getADevicePath();
				Net eqNet = NetMap.getNetAt( n, dp, sTemplate );
				if( eqNet == null || eqNet.getDeviceTemplate() != sTemplate ) {
					ALog.logWarn( "net " + n.getName() + " does not exist on the substrate for this personality, nor does it map there." );
					continue ;
				}
				n = eqNet;
			}
			// Make a PM for this net
			Net net = n;
			// Maps are created at every descendant path of the owner, itself included, whose
			// template holds the net.
			p.getOwner().getDescendants( true )
				.filter( path -> path.getDeviceTemplate() == net.getDeviceTemplate() )
				.forEach( path -> PersonalityMap.create( p, path, net ) );
		}
	}

	/**
	 * Adds the selected devices to the personality with the given key string.
	 * @return the number of new maps
	 */
	public static long addSelectedDevices( Db db, String persKey ) {
		// Only new maps are counted: a device selected at two paths, one already mapped, adds 1.
		// Paths that do not pass through the owner are skipped.
		Personality pers = db.getByKeyStr( Personality.class, persKey );
		if( pers == null ) {
			ALog.logError( "Personality with key '%s' does not exist, selected devices are not being added.", persKey );
			Stream.empty();
			return 0;
		}
		DeviceTemplate persOwner = pers.getOwner();
		// Get the devices in the selection
		Selection s = Design.getSelection( db );
		long mapped = 0;
		for( Device device : s.get( Device.class ) ) {
			for( DevicePath path : s.getSelectedPaths( device ) ) {
				DevicePath relPath = path.getRelativePathFromAnchor( persOwner );
				if( relPath != null && !PersonalityMap.get( pers, relPath, device ).isPresent() ) {
					PersonalityMap.create( pers, relPath, device );
					mapped++;
				}
			}
		}
		return mapped;
	}
	
	/**
	 * Add currently selected Devices to Device's personality.
	 * 
	 * @param name
	 *            Personality name to add devices to.
	 */
	@Deprecated
	public static void addSelectedDevicesToPersonality( String name ) {

		// Each selected device gets a DEVICE personality of that name on its own template, mapped
		// at the template's root path, unless it already has that personality.
		Design design = OrbitIO.getCurDesign();
		Selection s = design.getCurSelection();
		for( Device d : s.get( Device.class ) ) {
			Personality p = Personality.getOrCreate( d.getTemplate(), Personality.Type.DEVICE, name );
			Personality oldPersonality = d.getPersonality();
			if (p != oldPersonality) { PersonalityMap.create( p, new DevicePath( d.getTemplate() ), d ); }
		}
	}
	
	/**
	 * Gets or creates the personality; an unparsable color logs a warning and leaves the color
	 * unset.
	 */
	public static Personality addPersonality( String name, Personality.Type type, DeviceTemplate devTemp, String color ) {
		return Personality.getOrCreate( devTemp, type, name, p -> {
			Color c = AUtil.colorFromString( color );
			if( c != null )
				p.setColor( c );
			else
				ALog.logWarn( "Invalid color '%s' specified, using default color for personality '%s'.", color, name );
		} );
	}
	
	/**
	 * Create the new personality on the device template with this key string.
	 */
	public static Personality addPersonality( String name, Personality.Type type, String devTempKeyStr, String color ) {
		// Get current db
		Db db = OrbitIO.getCurDb();
		// Checks the database, the template and name uniqueness in turn, returning null at the
		// first failure; only a new name reaches getOrCreate.
		if( db == null ) {
			ALog.logError( "Cannot add personality, no current database." );
			return null;
		}
		// Lookup template
		DeviceTemplate devTemp = db.getByKeyStr( DeviceTemplate.class, devTempKeyStr );
		if( devTemp == null ) {
			ALog.logError( "Cannot add personality, no DeviceTemplate with key string '%s'.", devTempKeyStr );
			return null;
		}
		// Check uniqueness
		if( Personality.getPersonality( devTemp, type, name ).isPresent() ) {
			ALog.logError( "Cannot add '%s', a personality by that name already exists.", name );
			return null;
		}
		// Arguments validated: add personality
		return addPersonality( name, type, devTemp, color );
	}
	
	/**
	 * Create a new Personality on every device template of the named substrate.
	 */
	@Deprecated
	public static Personality addPersonality( String substrateName, String name, Personality.Type type, String deviceTemplateName, String color ) {
		// Get current db
		Db db = OrbitIO.getCurDb();
		// Creates the personality on every template of the substrate and returns the one made
		// last.
		if( db == null ) {
			ALog.logError( "Cannot add personality, no current database." );
			return null;
		}
		Substrate s = Substrate.getSubstrate( db, substrateName );
		if( s == null ) {
			ALog.logError("Cannot add personality, no substrate named '%s'.", substrateName );
			return null;
		}
		Personality personality = null;
		for( DeviceTemplate devTemp : s.getDeviceTemplates() )
			personality = addPersonality( name, type, devTemp, color );
		return personality;
	}

	/**
	 * Alias of the template key string overload of addPersonality.
	 */
	public static Personality addPersonalityByDevTemp( String name, Personality.Type type, String deviceTemplateKeyStr, String color ) {
		return addPersonality( name, type, deviceTemplateKeyStr, color );
	}
	
	/**
	 * Highlights the geometry mapped to the personality in the currently loaded design view
	 */
	public static void highlight( Personality personality ) {
		
		// Only a DesignView2D is highlighted, and only PORT and NET personalities; DEVICE
		// personalities leave the view unchanged.
		Db db = personality.getDb();
		AAppView view = OrbitIO.getApp().getWorkspace().getView( db );
		if( !(view instanceof DesignView2D ) )
			return;
		final DesignView2D v2d = (DesignView2D)view;
		if (personality.getType() == Personality.Type.PORT) {
			highlightPortPersonality( v2d, personality );
		} 
		else if (personality.getType() == Personality.Type.NET) {
			highlightNetPersonality( v2d, personality );
		}

	}
	
	/**
	 * Copy a pin personality from one substrate to another (if it doesn't already exist)
	 */
	@Deprecated
	public static boolean copyPinPersonality(Db db, String fromSubstrateName, String toSubstrateName, String personalityName ) {
		// Get current db
		if( db == null ) {
			ALog.logError( "Cannot find personality, no current database." );
			return false;
		}
		// Each substrate is reduced to its first device template, and the copy then runs between
		// those two templates.
		Substrate fromSubstrate = Substrate.getSubstrate( db, fromSubstrateName );
		if( fromSubstrate == null ) {
			ALog.logError( "Cannot copy personality, no from substrate named '%s'.", fromSubstrateName );
			return false;
		}
		DeviceTemplate fromDevTemp = fromSubstrate.getDeviceTemplates().next();
		//
		Substrate toSubstrate = Substrate.getSubstrate( db, toSubstrateName );
		if( toSubstrate == null ) {
			ALog.logError( "Cannot copy personality, no to substrate named '%s'.", toSubstrateName );
			return false;
		}
		DeviceTemplate toDevTemp = toSubstrate.getDeviceTemplates().next();
		//
		return copyPinPersonalityFromDevTemp( fromDevTemp, toDevTemp, personalityName );
	}
	
	/**
	 * Copy a pin personality from one device template to another (if it doesn't already exist)
	 */
	public static boolean copyPinPersonalityFromDevTemp(Db db, String fromDevTempKeyStr, String toDevTempKeyStr, String personalityName ) {
		// Get current db
		if( db == null ) {
			ALog.logError( "Cannot find personality, no current database." );
			return false;
		}
		// Both templates are resolved by key string in the given database before the copy.
		DeviceTemplate fromDevTemp = db.getByKeyStr( DeviceTemplate.class, fromDevTempKeyStr );
		if( fromDevTemp == null ) {
			ALog.logError( "Cannot copy personality, no from Device Template with key string '%s'.", fromDevTempKeyStr );
			return false;
		}
		//
		DeviceTemplate toDevTemp = db.getByKeyStr( DeviceTemplate.class, toDevTempKeyStr );
		if( toDevTemp == null ) {
			ALog.logError( "Cannot copy personality, no Device Template with key string '%s'.", toDevTempKeyStr );
			return false;
		}
		// Proceed with copy
		return copyPinPersonalityFromDevTemp( fromDevTemp, toDevTemp, personalityName );
	}
	
	/**
	 * Copy a pin personality from one device template to another (if it doesn't already exist)
	 */
	public static boolean copyPinPersonalityFromDevTemp( DeviceTemplate fromDevTemp, DeviceTemplate toDevTemp, String personalityName ) {

		// Fails when the source is missing or the target already has that name. A new target
		// personality gets the source color and constraints; the source's pin maps are not copied.
		Personality p = Personality.getPersonality( fromDevTemp, Personality.Type.PORT, personalityName ).orElse( null );

		if( p == null ) {
			ALog.logWarn( "Can not copy pin personality '%s' from '%s' as it does not exist!", personalityName, fromDevTemp );
			return false;
		}
		
		Personality personality = Personality.getPersonality( toDevTemp, Personality.Type.PORT, personalityName ).orElse( null );
		if( personality == null ) {
			personality = Personality.getOrCreate( toDevTemp, Personality.Type.PORT, personalityName, per -> { 
				per.setColor( p.getColor() );
			});
			Personality.copyConstraints( p, personality );
			return true;
		} else {
			ALog.logWarn( "Cannot copy '%s', a personality by that name already exists.", personalityName );
			return false;
		}
	}

	/**
	 * Copy pin personalities from one substrate to another
	 */
	@Deprecated
	public static boolean copyPinPersonality( String fromSubstrateName, String toSubstrateName ) {
		// Get current db
		Db db = OrbitIO.getCurDb();
		if( db == null ) {
			ALog.logError( "Cannot find personality, no current database." );
			return false;
		}
		Substrate fromSubstrate = Substrate.getSubstrate( db, fromSubstrateName );
		if( fromSubstrate == null ) {
			ALog.logError( "Cannot copy personality, no from substrate named '%s'.", fromSubstrateName );
			return false;
		}
		Substrate toSubstrate = Substrate.getSubstrate( db, toSubstrateName );
		if( toSubstrate == null ) {
			ALog.logError( "Cannot copy personality, no to substrate named '%s'.", toSubstrateName );
			return false;
		}
		// Every PORT personality of every source template is created or reused on every target
		// template, and its constraints are copied again each time; the result is true once both
		// substrates exist.
		for( DeviceTemplate fromDevTemp : fromSubstrate.getDeviceTemplates() ) {
			Personality.getPersonalities( fromDevTemp, Personality.Type.PORT ).forEach( p -> {
				Personality.Type pType = p.getType();
				for( DeviceTemplate toDevTemp : toSubstrate.getDeviceTemplates() ) {
					Personality personality = Personality.getOrCreate( toDevTemp, Personality.Type.PORT, p.getName(), per -> { 
						per.setType( pType );
						per.setColor( p.getColor() );
					});
					Personality.copyConstraints( p, personality );
				}
			});
		}
		
		return true;
	}
	
	/**
	 * Copy pin personalities from one device template to another
	 */
	public static boolean copyPinPersonalityByDevTemp( String fromDevTempKeyStr, String toDevTempKeyStr ) {
		
		Db db = OrbitIO.getCurDb();
		if( db == null ) {
			ALog.logError( "Cannot find personality, no current database." );
			return false;
		}
		DeviceTemplate fromDevTemp = db.getByKeyStr( DeviceTemplate.class, fromDevTempKeyStr );
		if( fromDevTemp == null ) {
			ALog.logError( "Cannot copy personality, no from device template with keyStr '%s'.", fromDevTempKeyStr );
			return false;
		}
		DeviceTemplate toDevTemp = db.getByKeyStr( DeviceTemplate.class, toDevTempKeyStr );
		if( toDevTemp == null ) {
			ALog.logError( "Cannot copy personality, no to device template with keyStr '%s'.", toDevTempKeyStr );
			return false;
		}
		// Same as the substrate copy but between two templates: existing personalities are reused
		// and get the constraints copied again.
		Personality.getPersonalities( fromDevTemp, Personality.Type.PORT ).forEach( p -> {
			Personality.Type pType = p.getType();
			Personality personality = Personality.getOrCreate( toDevTemp, Personality.Type.PORT, p.getName(), per -> { 
				per.setType( pType );
				per.setColor( p.getColor() );
			});
			Personality.copyConstraints( p, personality );
		});
		
		return true;
	}

	
	/**
	 * Update the color of a personality and refresh the views
	 */
	public static boolean updatePersonalityColor(Personality personality, String color) {

		// An unparsable color logs an error and returns false; a valid one is set and the views of
		// the current database are refreshed.
		Color c = AUtil.colorFromString( color );

		if( c == null ) {
			ALog.logError( "Invalid color '%s' specified, not updating color for personality '%s'.", color, personality.getName() );
			return false;
		}		
		personality.setColor( c );
		OrbitIO.refreshViewsOf( OrbitIO.getCurDb() );
		return true;
	}
	
	/**
	 * Update the color of the personality with the given key string
	 */
	public static boolean updatePersonalityColor(Db db, String personalityKeyStr, String colorStr) {
		
		// Returns false only when no personality has the key; the parsed color is set and no view
		// is refreshed.
		Personality p = db.getByKeyStr( Personality.class, personalityKeyStr );
		if(p == null) {
			return false;
		}
		
		Color c = AUtil.colorFromString( colorStr );
		p.setColor( c );
		return true;
	}
	
	/**
	 * Update the color of a personality found by substrate name
	 */
	public static boolean updatePersonalityColor(String name, Personality.Type type, String templateName, String color) {
		// Check args
		Personality personality = findPersonality(name, type, templateName);
		// Found through the deprecated substrate-name search; a missing personality returns false.
		if (personality == null) {
			return false;
		}
		return updatePersonalityColor(personality,color);
	}
	
	/**
	 * Looks up a personality by type, device template key string and name.
	 */
	private static Optional<Personality> getPersonalityOpt( Personality.Type type, String templateKeyStr, String name  ) {
		// A missing current database gives empty; the template is then found by key string in it.
		Db db = OrbitIO.getCurDb();
		if( db == null ) {
			ALog.logError( "Cannot find personality, no current database." );
			return Optional.empty();
		}
		DeviceTemplate devTemp = db.getByKeyStr( DeviceTemplate.class, templateKeyStr );
		return Personality.getPersonality( devTemp, type, name );
	}
	
	
	/**
	 * Update the color of a personality, by specifying its template key String, rather than substrate.
	 */
	public static boolean updatePersonalityColor(Personality.Type type, String name, String templateKeyStr, String color) {
		// Resolves the personality by template key string and delegates to the color overload,
		// which refreshes the views.
		Optional<Personality> personality = getPersonalityOpt( type, templateKeyStr, name );
		if (!personality.isPresent())
			return false;
		return updatePersonalityColor(personality.get(),color);
	}

	public static boolean setPersonalityNetConstraints( Personality personality, boolean matchLength, boolean  starTopology, boolean power, boolean keepGap, long gapDistance  ) {
		Net.setPersonalityConstraints( personality, matchLength, power );
		return true;
	}
	
	@Deprecated
	public static boolean setPersonalityNetConstraints( String name, String templateName, boolean matchLength, boolean  starTopology, boolean power, boolean keepGap, long gapDistance ) {
		Personality personality = findPersonality( name, Personality.Type.NET, templateName );
		if( personality == null ) {
			return false;
		}
		return setPersonalityNetConstraints( personality, matchLength, starTopology, power, keepGap, gapDistance  );
	}
	
	/**
	 * Update the net constraints for the given personality name on the device template with the given key string
	 */
	public static boolean setPersonalityNetByDevTempConstraints( String name, String templateName, boolean matchLength, boolean  starTopology, boolean power, boolean keepGap, long gapDistance ) {
		Personality personality = findPersonalityOfDevTemp( name, Personality.Type.NET, templateName );
		if( personality == null ) {
			return false;
		}
		return setPersonalityNetConstraints( personality, matchLength, starTopology, power, keepGap, gapDistance  );
	}	
	
	/**
	 * Update the net constraints for the given personality name
	 */
	public static boolean setPersonalityNetConstraints( String name, String templateName, boolean matchLength, boolean  starTopology, boolean power ) {
		// Forwards with keepGap false and a gap of 0, and returns true whatever the call returns.
		setPersonalityNetConstraints( name, templateName, matchLength, starTopology, power, false, 0 );
		return true;
	}
	
	
	public static boolean setPersonalityPortConstraints( Personality personality, long ratio, boolean allowSwap ) {
		// Delegates to PinInstance, which stores the ratio and swap constraints and gives the
		// result.
		return PinInstance.setPersonalityConstraints( personality, ratio, allowSwap );
	}
	
	@Deprecated
	public static boolean setPersonalityPortConstraints( String name, String templateName, long ratio, boolean allowSwap ) {
		Personality personality = findPersonality( name, Personality.Type.PORT, templateName );
		if( personality == null ) {
			return false;
		}
		return setPersonalityPortConstraints( personality, ratio, allowSwap );
	}	
	
	/**
	 * Update the port constraints for the given personality name on the device template with the given key string
	 */
	public static boolean setPersonalityByDevTempPortConstraints( String name, String templateName, long ratio, boolean allowSwap ) {
		Personality personality = findPersonalityOfDevTemp( name, Personality.Type.PORT, templateName );
		if( personality == null ) {
			return false;
		}
		return setPersonalityPortConstraints( personality, ratio, allowSwap );
	}
	
	/**
	 * Update the grid for the given personality. You must pass in the parameters
	 * in the database's coordinates. A zero delta removes the grid.
	 */
	public static boolean setPersonalityPlacementGrid( Personality personality, long ox, long oy, long dx, long dy ) {
		// A spacing of 0 in both directions deletes the grid constraint, or returns true when
		// there is none; dx 0 with dy 100 keeps it. Otherwise the constraint is found or created
		// and the grid object it holds is updated in place.
		Db db = personality.getDb();
		// Constraint operations
		Constraint<AGrid> constraint = Constraint.getConstraint( db, personality, Constraint.PLACE_GRID );
		if( dx == 0 && dy == 0 ) {
			if( constraint != null )
				return constraint.deleteFromDb();
			else
				return true;
		}
		// Modify
		AGrid grid = null;
		if( constraint == null ) {
			constraint = Constraint.getConstraint( db, personality, Constraint.PLACE_GRID, true );
		} else {
			grid = (AGrid)constraint.getValue();
		}
		// Generate a grid if none was found
		if( grid == null ) {
			grid = new AGrid();
			constraint.setValue( grid );
		}
		// Encode in the constraint
		grid.setOrigin( ox, oy );
		grid.setDelta( dx, dy );
		return true;
	}
	
	/**
	 * Update the grid for the given personality. You must pass in the parameters
	 * in the database's coordinates.
	 */
	@Deprecated
	public static boolean setPersonalityPlacementGrid( String name, String templateName, long ox, long oy, long dx, long dy ) {
		Personality personality = findPersonality( name, Personality.Type.DEVICE, templateName );
		if( personality == null ) {
			return false;
		}
		return setPersonalityPlacementGrid( personality, ox, oy, dx, dy );
	}
	
	/**
	 * Update the grid for the given personality. You must pass in the parameters
	 * in the database's coordinates.
	 */
	public static boolean setPersonalityPlacementGridByDevTemp( String name, String templateKeyStr, long ox, long oy, long dx, long dy ) {
		Optional<Personality> personality = getPersonalityOpt( Personality.Type.DEVICE, templateKeyStr, name );
		if( !personality.isPresent() )
			return false;
		return setPersonalityPlacementGrid( personality.get(), ox, oy, dx, dy );
	}	
	
	/**
	 * Update the placement area for the given personality. You must pass in the
	 * parameters in the database's coordinates. An empty area removes it.
	 */
	public static boolean setPersonalityPlacementArea( Personality personality, long x0, long y0, long x1, long y1 ) {
		// An area whose two corners are equal, such as (5,5,5,5), deletes the constraint;
		// (0,0,10,0) is kept. Otherwise the stored rectangle is updated in place, or created
		// first.
		Db db = personality.getDb();
		// Constraint operations
		Constraint<ARect> constraint = Constraint.getConstraint( db, personality, Constraint.PLACE_AREA );
		if( x0 == x1 && y0 == y1 ) {
			if( constraint != null )
				return constraint.deleteFromDb();
			else
				return true;
		}
		// Modify
		ARect area = null;
		if( constraint == null ) {
			constraint = Constraint.getConstraint( db, personality, Constraint.PLACE_AREA, true );
		} else {
			area = (ARect)constraint.getValue();
		}
		// Generate an area if none was found
		if( area == null ) {
			area = new ARect();
			constraint.setValue( area );
		}
		// Encode in the constraint
		area.setBounds( x0, y0, x1, y1 );
		return true;
	}
	
	/**
	 * Update the placement area for the given personality. You must pass in the
	 * parameters in the database's coordinates.
	 */
	@Deprecated
	public static boolean setPersonalityPlacementArea( String name, String templateName, long x0, long y0, long x1, long y1 ) {
		Personality personality = findPersonality( name, Personality.Type.DEVICE, templateName );
		if( personality == null ) {
			return false;
		}
		return setPersonalityPlacementArea( personality, x0, y0, x1, y1 );
	}
	
	/**
	 * Update the placement area for the given personality. You must pass in the
	 * parameters in the database's coordinates.
	 */
	public static boolean setPersonalityPlacementAreaByDevTemp( String name, String templateKeyStr, long x0, long y0, long x1, long y1 ) {
		Optional<Personality> personality = getPersonalityOpt( Personality.Type.DEVICE, templateKeyStr, name );
		if( !personality.isPresent() )
			return false;
		return setPersonalityPlacementArea( personality.get(), x0, y0, x1, y1 );
	}
	
	/**
	 * Update the placement area exclusive for the given personality.
	 */
	public static boolean setPersonalityPlacementAreaExclusive( Personality personality, boolean exclusive ) {
		// Sets the exclusive flag through Constraint.getOrCreate and returns true.
		Constraint.getOrCreate( personality, Constraint.PLACE_AREA_EXCLUSIVE, exclusive );
		return true;
	}
	
	/**
	 * Update the placement area exclusive for the given personality. 
	 */
	public static boolean setPersonalityPlacementAreaExclusive( String name, String templateName, boolean exclusive ) {
		Personality personality = findPersonality( name, Personality.Type.DEVICE, templateName );
		if( personality == null ) {
			return false;
		}
		return PersonalityUI.setPersonalityPlacementAreaExclusive( personality, exclusive );
	}
	
	/**
	 * Update the placement area exclusive for the given personality. 
	 */
	@Deprecated
	public static boolean setPersonalityPlacementAreaExclusiveByDevTemp( String name, String templateKeyStr, boolean exclusive ) {
		Optional<Personality> personality = getPersonalityOpt( Personality.Type.DEVICE, templateKeyStr, name );
		if( !personality.isPresent() )
			return false;
		return setPersonalityPlacementAreaExclusive( personality.get(), exclusive );
	}

	/**
	 * Assign the devices with the given key strings to the given device personality.
	 */
	@Deprecated
	public static boolean setDevicePersonalities( String[] devices, String personalityName, String templateName ) {

		// Unknown device keys are logged and skipped; the result is true once the personality is
		// found.
		Personality p = findPersonality( personalityName, Personality.Type.DEVICE, templateName );
		if( p == null )
			return false;

		Db db = p.getDb();
		for( String dname : devices ) {
			Device d = db.getByKeyStr( Device.class, dname );
			if( d == null ) {
				ALog.logError( "No device '%s', it is being ignored.", dname );
			} else {
				d.assignToPersonality( p );
			}
		}

		return true;
	}
	
	/**
	 * Assign the devices with the given key strings to the given device personality
	 * of the device template with the given key string.
	 */
	
	public static boolean setDevicePersonalities( Db db, String[] devices, String personalityName, String templateKeyStr ) {
		
		// The template is found by key string; devices that do not exist are logged and skipped,
		// and the result is still true.
		Optional<Personality> p = 
				Personality.getPersonality( 
						db.getByKeyStr( DeviceTemplate.class, templateKeyStr ), 
						Personality.Type.DEVICE, 
						personalityName );

		if( !p.isPresent() )
			return false;

		for( String dname : devices ) {
			Device d = db.getByKeyStr( Device.class, dname );
			if( d == null ) {
				ALog.logError( "No device '%s', it is being ignored.", dname );
			} else {
				d.assignToPersonality( p.get() );
			}
		}

		return true;
	}

	/**
	 * Delete a Personality
	 * @param templateName key string of the owning device template
	 */
	public static boolean deletePersonalityOfDevTemp( String name, Personality.Type type, String templateName ) {
		// Returns false when the personality is missing or its deletion reports failure, logging a
		// warning in the second case.
		Personality p = findPersonalityOfDevTemp( name, type, templateName );
		if( p == null )
			return false;
		boolean status = p.deleteFromDb();
		if( !status ) {
			ALog.logWarn( "Removing device personaility '%s' for template '%s' failed.", name, templateName );
			return false;
		}
		return true;
	}
	
	/**
	 * Delete a Personality found by substrate name
	 */
	@Deprecated
	public static boolean deletePersonality( String name, Personality.Type type, String templateName ) {

		Personality p = findPersonality( name, type, templateName );
		if( p == null )
			return false;
		boolean status = p.deleteFromDb();
		if( !status ) {
			ALog.logWarn( "Removing device personaility '%s' for template '%s' failed.", name, templateName );
			return false;
		}
		return true;
	}
	
	/**
	 * Select the devices belonging to the given device personality.
	 */
	@Deprecated
	public static boolean selectDevicesInPersonality( String name, String templateName ) {
		// Adds every mapped object to the design selection without device paths, then refreshes
		// the view.
		Personality p = findPersonality( name, Personality.Type.DEVICE, templateName );
		if( p == null ) return false;

		Selection s = Design.getSelection( p.getDb() );
		p.getPersonalityMaps().forEach( pm -> s.add(pm.getObject()) );
		OrbitIO.getApp().refreshCurrentView( false );
		return true;
	}
	
	/**
	 * Select devices belonging to the device personality, under the device path chosen in the
	 * Personality Editor if there is one.
	 */
	public static boolean selectDevicesInPersonalityByDevTemp( String name, String templateKeyStr ) {
		Optional<Personality> personality = getPersonalityOpt( Personality.Type.DEVICE, templateKeyStr, name );
		if( !personality.isPresent() )
			return false;

		Selection s = Design.getSelection( personality.get().getDb() );
		// When the open dialog has a chosen path, each device is added at that path extended by
		// the device; the cast treats every mapped object of a DEVICE personality as a Device.
		if( PersonalitiesDialog.dialog != null && PersonalitiesDialog.dialog.mSelectedDevicePath != null ) {
			personality.get().getPersonalityMaps().forEach( pm ->  { 
				DevicePath dp = new DevicePath( PersonalitiesDialog.dialog.mSelectedDevicePath,(Device)pm.getObject() );
				s.add( dp, pm.getObject() );
			});
		}
		else 
			personality.get().getPersonalityMaps().forEach( pm -> s.add(pm.getObject()) );
		
		OrbitIO.getApp().refreshCurrentView( false );
		return true;
	}		
	
	public static boolean selectNetsInPersonalityByDevTemp( String name, String templateKeyStr ) {
		// Each mapped net is toggled, so a net already selected becomes unselected.
		Optional<Personality> personality = getPersonalityOpt( Personality.Type.NET, templateKeyStr, name );
		if( !personality.isPresent() )
			return false;
		// Operation
		personality.get().getPersonalityMaps().forEach( pm -> NetCmd.selectNetToggle(((Net)pm.getObject()).getKeyStr()) );
		OrbitIO.getApp().refreshCurrentView( false );
		return true;
	}
	
	/**
	 * Select all nets belonging to the personality
	 */
	@Deprecated
	public static boolean selectNetsInPersonality( String name, String substrateName ) {
		// Toggles every mapped net, as the template-key version does.
		Personality p = findPersonality( name, Personality.Type.NET, substrateName );
		if( p == null ) return false;

		p.getPersonalityMaps().forEach( pm -> NetCmd.selectNetToggle(((Net)pm.getObject()).getKeyStr()) );
		OrbitIO.getApp().refreshCurrentView( false );
		return true;
	}

	/**
	 * Select ports belonging to the port personality.
	 */
	@Deprecated
	public static boolean selectPortsInPersonality( String name, String templateName ) {
		Personality p = findPersonality( name, Personality.Type.PORT, templateName );
		if( p == null ) return false;

		Db db = p.getDb();
		Design design = Design.getDesign( db );
		Selection s = design.getCurSelection();
		Substrate substrate = p.getOwner().getSubstrate();
		DevicePath devicePath = null;
		// Scans the design's descendant devices on the owner's substrate and adds each pin whose
		// personality list contains this personality.
		for( DevicePath path : OrbitIO.getCurDesign().getDescendantDevices() ) {
			if( path.getSubstrate() == substrate ) {
				for( PinInstance pi : path.getLast().getPins() ) {
					List<Personality> list = PersonalityMap.getPersonalityList(pi);
					if (list.contains(p)) {
						s.add( devicePath, pi );
					}
				}
			}
		}
		OrbitIO.getApp().refreshCurrentView( false );
		return true;
	}

	/**
	 * Replace the current selection with the Devices, PinInstances or Nets of the
	 * personality, for every instance of the personality's owner.
	 */
	public static void selectObjectsOfPersonality( Db db, String personalityKey ) {
		// An unknown key logs an error and leaves the selection as it is.
		Personality p = db.getByKeyStr( Personality.class, personalityKey );
		if( p == null ) {
			ALog.logError( "There is no Personality with key '%s', nothing is being selected.", personalityKey );
			return;
		}
		Selection sel = Selection.getCurrentSelectionForDb( p.getDb() );
		// The selection is cleared first, then filled once for every hierarchical instance of the
		// owner by prefixing each object's path with that instance. Devices are added only when
		// the device at the full path is the object, pins only when their device is there, and
		// nets go through NetCmd.selectNet. The return in the default case leaves only the lambda
		// for that object.
		sel.clear();
		p.getOwner().getHierarchicalInstances().stream()
		.forEach( ownerInst -> {
			p.getObjects().forEach( hierObj -> {
				DevicePath fullPath = ownerInst.addPath( hierObj.getPath() );
				DbObject dbo = hierObj.getDbObject();
				switch( p.getType() ) {
				case DEVICE:
					if( dbo == fullPath.getDevice() ) {
						sel.add( fullPath, hierObj.getDbObject() );
					}
					break;
				case PORT:
					if( dbo instanceof PinInstance && ((PinInstance)dbo).getDevice() == fullPath.getDevice()) {
						sel.add( fullPath, hierObj.getDbObject() );
					}
					break;
				case NET:
					NetCmd.selectNet( (HierInst<Net>)HierInst.create( fullPath, (Net)hierObj.getDbObject() ), true, sel );
					break;
				default:
					assert(false);
					ALog.logError( "%s.selectObjectsOfPersonality does not support Personalities of type %s.", PersonalityUI.class, p.getType().name() );
					return;
				}
			});
		});
		OrbitIO.getApp().refreshCurrentView( false );		
	}
	
	/**
	 * Find Personality named "name", of type "type", on the device templates of a substrate
	 * @param substrateName name of the substrate
	 */
	@Deprecated
	public static Personality findPersonality( String name, Personality.Type type, String substrateName ) {
		// Returns the first match found over the substrate's templates, or logs a warning and
		// returns null.
		Db db = OrbitIO.getCurDb();
		if( db == null ) {
			ALog.logError( "Cannot find personality, no current database." );
			return null;
		}
		Substrate s = Substrate.getSubstrate( db, substrateName );
		for( DeviceTemplate devTemp : s.getDeviceTemplates() ) {
			Optional<Personality> p = Personality.getPersonality( devTemp, type, name );
			if( p.isPresent() )
				return p.get();
		}
		ALog.logWarn( "Unable to find personality '%s' for substrate '%s'.", name, substrateName );
		return null;
	}
	
	/**
	 * Find Personality named 'name', belonging to a DeviceTemplate
	 * @param name
	 * @param type one of Personality.Type.[PORT, NET, DEVICE]
	 * @param devTempKeyStr key string of the device template
	 * @return The personality, if it can be found, otherwise null.
	 */
	public static Personality findPersonalityOfDevTemp( String name, Personality.Type type, String devTempKeyStr ) {
		// Returns null, with a warning, when the template owns no personality of that name and
		// type.
		Db db = OrbitIO.getCurDb();
		if( db == null ) {
			ALog.logError( "Cannot find personality, no current database." );
			return null;
		}
		DeviceTemplate devTemp = db.getByKeyStr( DeviceTemplate.class, devTempKeyStr );
		Personality p = Personality.getPersonality( devTemp, type, name ).orElse( null );
		if( p == null )
			ALog.logWarn( "Unable to find personality '%s' for device template '%s'.", name, devTemp.getName() );
		return p;
	}
	
	/**
	 * Add the given object to a personality, optionally removing its existing assignments
	 */
	public static boolean addObjectToPersonality( Db db, String objectTypeKey, String devPortKey, String pinPersKey, boolean removeExisting ) {
		
		// The object's class comes from its database class name; an unknown personality or object
		// logs an error and returns false, otherwise the object is assigned and the view
		// refreshed.
		DbClass dbClass = db.getDbClass( objectTypeKey );
		
		// Get Personality
		Personality pers = Personality.getByKeyStr( db, pinPersKey );
		if (pers == null) {
			ALog.logError( "Invalid personality key '%s'.", pinPersKey );
			return false;
		}
		// Get Object
		DbObject object = (DbObject)db.getByKeyStr( dbClass.getJavaClass(), devPortKey );
		if (object == null) {
			ALog.logError( "Invalid %s key '%s'.", dbClass.getName(), devPortKey );
			return false;
		}
		
		PersonalityMap.assignToPersonality( object, pers, removeExisting );
		OrbitIO.getApp().refreshCurrentView( false );
		return true;
	}
	
	
	/**
	 * Add given pin to a port personality, optionally removing existing assignments
	 */
	public static boolean addPinToPersonality( Db db, String devPortKey, String pinPersKey, boolean removeExisting ) {
		// Pins go through the generic object path with the class name "PinInstance".
		return addObjectToPersonality( db, "PinInstance", devPortKey, pinPersKey, removeExisting );
	}
	
	/**
	 * Add given pin to a port personality and remove existing assignments
	 */
	public static boolean addPinToPersonality( Db db, String devPortKey, String pinPersKey ) {
		// This overload removes existing assignments, so the pin ends up only in the given
		// personality.
		return addPinToPersonality( db, devPortKey, pinPersKey, true );	
	}
	
	/**
	 * Remove given object from all personalities
	 */	
	public static boolean removeObjectFromPersonality( Db db, String objectTypeKey, String devPortKey ) {
		// The empty key means the object is removed from all personalities.
		return removeObjectFromPersonality( db, objectTypeKey, devPortKey, "" );	
	}

	
	
	/**
	 * Remove given object from a specific personality, or from all of them if the key is empty
	 */
	public static boolean removeObjectFromPersonality( Db db, String objectTypeKey, String objectKey, String personalityStrKey ) {
		
		DbClass dbClass = db.getDbClass( objectTypeKey );

		// Get Personality
		Personality personality = null;
		
		// An empty key leaves personality null; a non-empty key that matches nothing also leaves
		// it null, and both cases remove the object from all personalities.
		if( personalityStrKey.length() != 0 ) {
			personality = db.getByKeyStr( Personality.class, personalityStrKey );
		}
		// Get Object
		DbObject object = (DbObject)db.getByKeyStr( dbClass.getJavaClass(), objectKey );
		if (object == null) {
			ALog.logError( "Invalid %s key '%s'.", dbClass.getName(), objectKey );
			return false;
		}
		
		if (personality == null) {
			PersonalityMap.unAssignFromPersonality(object);
		} else {
			PersonalityMap.unAssignFromPersonality(personality,object);
		}
		
		OrbitIO.getApp().refreshCurrentView( false );
		return true;
	}
	
	
	/**
	 * Remove given pin from all port personalities 
	 */	
	public static boolean removePinFromPersonality( Db db, String devPortKey ) {
		// An empty key removes the pin from all personalities.
		return removePinFromPersonality( db, devPortKey, "" );	
	}
	
	/**
	 * Remove given pin from a specific port personality, or from all of them if the key is empty
	 */	
	public static boolean removePinFromPersonality( Db db, String devPortKey, String personalityStrKey ) {
		return removeObjectFromPersonality( db, "PinInstance", devPortKey, personalityStrKey );	
	}
	
	
	/**
	 * Copy all personalities of one pin to another, for every instance path of the pin's device template.
	 */
	public static boolean copyPersonalities( Db db, String objectTypeKey, String fromObjectKey, String toObjectKey, boolean overwrite ) {
		
		// Only pins are copied: for each instance of the source pin's template and each
		// hierarchical path of that instance, the source's personalities are copied to the target
		// at the same path. A template with 2 instances each reached by 3 paths gives 6 copies;
		// other object types return true with nothing copied.
		DbClass dbClass = db.getDbClass( objectTypeKey );

		DbObject fromObject = db.getByKeyStr( dbClass.getJavaClass(), fromObjectKey );
		DbObject toObject = db.getByKeyStr( dbClass.getJavaClass(), toObjectKey );

		// Check objects for null
		if( fromObject == null ) {
			ALog.logError( "Invalid object key '%s'.", fromObjectKey );
			return false;
		}
		
		if( toObject == null ) {
			ALog.logError( "Invalid object key '%s'.", toObjectKey );
			return false;
		}
		
		if( fromObject instanceof PinInstance ) {
			
			DeviceTemplate devTemp = ((PinInstance)fromObject).getDeviceTemplate();
			
			for( Device device : devTemp.getDeviceInstances() ) {
				for( DevicePath devPath : device.getHierarchicalInstances() ) {
					PersonalityMap.copyPersonalities( fromObject, devPath, toObject, devPath, overwrite );
				}
			}
			
			
		}

		return true;
	}

	
	/**
	 * Copy the personalities of one pin at a device path to another pin at a device path.
	 */
	public static boolean copyPersonalities( Db db, String objectTypeKey, String fromObjectKey, String fromDevicePathString, String toObjectKey, String toDevicePathString, boolean overwrite ) {
		
		// Both paths are read from escaped strings; only pins are copied, from one path to the
		// other.
		DbClass dbClass = db.getDbClass( objectTypeKey );
		
		DevicePath fromDevicePath = DevicePath.fromEscapedString( db, fromDevicePathString );
		DevicePath toDevicePath = DevicePath.fromEscapedString( db, toDevicePathString );
		
		DbObject fromObject = (DbObject) db.getByKeyStr( dbClass.getJavaClass(), fromObjectKey );
		DbObject toObject = (DbObject) db.getByKeyStr( dbClass.getJavaClass(), toObjectKey );

		// Check objects for null
		if( fromObject == null ) {
			ALog.logError( "Invalid object key '%s'.", fromObjectKey );
			return false;
		}
		
		if( toObject == null ) {
			ALog.logError( "Invalid object key '%s'.", toObjectKey );
			return false;
		}
		
		if( fromObject instanceof PinInstance ) {
			PersonalityMap.copyPersonalities( fromObject, fromDevicePath, toObject, toDevicePath, overwrite );
		}

		return true;
	}

	
	/**
	 * Synthesize the placement area from the personality's devices, arrange them in it
	 * and re-bin all devices of the design.
	 */
	@Deprecated
	public static void doSynthesizeAreaCommands( String personalityName, String templateName ) {
		
		// The steps run in order: the area is synthesized from the devices, the devices arranged
		// in it, a parent created, then every device of the design is re-binned.
		Personality p = findPersonality( personalityName,  Personality.Type.DEVICE, templateName );
		if( p != null ) {

			p.synthesizeAreaFromDevices();
			p.arrangeDevicesInArea();
			p.createParent( null );
			
			Db db = p.getDb();
			Design design = Design.getDesign( db );
			design.binAllDevices();
			

		}
	}
	
	/**
	 * Same sequence as the substrate version, with the personality found by template key string in
	 * the given database; a missing personality does nothing.
	 */
	public static void doSynthesizeAreaCommands( Db db, String personalityName, String templateKeyStr ) {
		
		DeviceTemplate devTemp = db.getByKeyStr( DeviceTemplate.class, templateKeyStr );

		Optional<Personality> p = Personality.getPersonality( devTemp, Personality.Type.DEVICE, personalityName );
		if(p.isPresent() ) {

			p.get().synthesizeAreaFromDevices();
			p.get().arrangeDevicesInArea();
			p.get().createParent( null );
			
			Design design = Design.getDesign( db );
			design.binAllDevices();
			
		}
	}

	/**
	 * Implementation of highlight for port personalities
	 */
	protected static void highlightPortPersonality( final DesignView2D v, final Personality portPersonality ) {
		// Each mapped pin is added at every hierarchical instance of its device into a temporary
		// selection, which is highlighted only when non-empty.
		final Db db = portPersonality.getDb();
		Selection sel = new Selection( db );
		portPersonality.getPersonalityMaps()
			.filter( pm -> pm.getObject() instanceof PinInstance )
			.forEach( pm -> {
				final PinInstance dport = (PinInstance)pm.getObject();
				for( final DevicePath path : dport.getDevice().getHierarchicalInstances() )
					sel.add( path, dport );
			});
		if( sel.getCountTotal() > 0 )
			v.highlight( sel, false );
	}

	/**
	 * Implementation of highlight for net personalities
	 */
	protected static void highlightNetPersonality( final DesignView2D v, final Personality netPersonality ) {
		// Each mapped object is treated as a Net and selected into a temporary selection through
		// NetCmd.selectNet; an empty result highlights nothing.
		final Db db = netPersonality.getDb();
		final Selection sel = new Selection( db );
		netPersonality.getPersonalityMaps()
			.forEach( pm -> {
				final Net net = (Net)pm.getObject();
				NetCmd.selectNet( net, true, sel );
			});
		if( sel.getCountTotal() > 0 )
			v.highlight( sel, false );
	}
	
	/**
	 * Removes a pin from a particular personality, or from all of them.
	 */
	public static class ActionRemovePortPersonality extends AbstractAction {
		
		/**
		 * The pin and an optional personality; a null personality means every personality of the
		 * pin.
		 */
		PinInstance p;
		Personality personality;
		
		public ActionRemovePortPersonality( PinInstance p, Personality pers ) {
			this.p = p;
			this.personality = pers;
		}
		public ActionRemovePortPersonality( PinInstance p ) {
			this.p = p;
			this.personality = null;
		}

		@Override
		public void actionPerformed( ActionEvent e ) {
			
			// Runs through Cp.exec so the removal also produces its script line; a null
			// personality is passed as the empty key, which removes the pin from all
			// personalities.
			Cp.exec( ()-> PersonalityUI.removePinFromPersonality( 
					OrbitIO.getCurDb(), 
					p.getKeyStr(), 
					personality == null ? "" : personality.getKeyStr() ), 
					"com.velvevik.orbit.ui.PersonalityUI.removePinFromPersonality(curDb(),  \"%s\",  \"%s\")", 
					p.getKeyStr(), personality == null ? "" : personality.getKeyStr() );
		}
	}
	
	
	/**
	 * Lets the user choose the personalities to which the given pins are added.
	 */
	public static class ActionAddPortsToPersonalityFromDialog extends AbstractAction {
		
		protected List<Personality> mPersonalities;
		protected List<HierInst<PinInstance>> mHierPins;
		protected Db mDb;
		
		/**
		 * The given list is sorted in place with AAlphaNumComp; the database comes from the first
		 * personality, or from the first pin when the list is empty.
		 */
		public ActionAddPortsToPersonalityFromDialog( final String name, List<Personality> personalities, List<HierInst<PinInstance>> hPins ) {
			super( name );
			mPersonalities = personalities;
			mPersonalities.sort( AAlphaNumComp.get() );
			mHierPins = hPins;
			mDb = !personalities.isEmpty() ? personalities.get(0).getDb() : mHierPins.get(0).getDb();
		}

		@Override
		public void actionPerformed( ActionEvent e ) {
			// Opens the chooser with the adaptor below, which supplies the list, labels, checkbox
			// and done command.
			GetAnObjectChooserDlg.createDialog( OrbitIO.getMainWindow(), new GetDbObjectChooserAdaptor(), false );
		}
		
		class GetDbObjectChooserAdaptor implements GetAnObjectChooserDlg.GetAnObjectChooserHelper {
			
			/**
			 * True by default, so existing personalities are removed before the picked ones are
			 * added.
			 */
			private boolean removeExisting = true;
			
			@Override
			public Db getDb() {
				return mDb;
			}

			@Override
			public String getTitle() {
				return "" + (String)ActionAddPortsToPersonalityFromDialog.this.getValue( Action.NAME );
			}

			@Override
			public String getUserObjectName() {
				return "Personality";
			}

			@Override
			public void doDoneCommand( List<Object> personalities ) {
				// All changes run in one history transaction. For each pin, existing personalities
				// may be removed first; the pin is then mapped into each picked personality at its
				// path relative to that personality's owner.
				try( DbHistory.DbTransaction trans = DbHistory.newDbTransaction( mDb, "Assign Personalities" ) ) {
					for( HierInst<PinInstance> hPin : mHierPins ) {
						// First, remove pin
						if( removeExisting ) {
							Cp.exec( () -> PersonalityUI.removePinFromPersonality( OrbitIO.getCurDb(), hPin.second.getKeyStr() ),
									"com.velvevik.orbit.ui.PersonalityUI.removePinFromPersonality(curDb(), \"%s\")", hPin.second.getKeyStr() );
						}
						// Then add
						int numSkipped = 0; // counts # pins that don't share the same substrate as the personality
						// Picks whose owner is not on the pin's path give a null relative path and
						// are counted in numSkipped, which restarts at 0 for each pin.
						for( Object obj : personalities ) {
							Personality pers = (Personality)obj;
							DevicePath relPath = hPin.first.getRelativePathFromAnchor( pers.getOwner() );
							if( relPath == null ) {
								numSkipped++;
								continue;
							}
							Cp.exec( () -> PersonalityMap.create( OrbitIO.getCurDb(),
									pers.getKeyStr(), relPath.escapedString(), hPin.second.getClass(), hPin.second.getKeyStr() ),
									"PersonalityMap.create(curDb(), \"%s\", \"%s\", %s.class, \"%s\")",
									pers.getKeyStr(), relPath.escapedString(), hPin.second.getClass().getName(), hPin.second.getKeyStr() );
						}
						// Warning for # pins skipped
						if( numSkipped > 0 ) {
							if( numSkipped > 1 ) {
								ALog.logWarn( "" + numSkipped + " pins were skipped because they are not on the appropriate substrate." );
							} else {
								ALog.logWarn( "One pin was skipped because it was not on the appropriate substrate." );							
							}
						}
					}
				}
			}

			@Override
			public void doClosingCommand() {
			}

			@Override
			public String getObjectString( Object obj ) {
				// HTML label with the personality name in bold and the owner name in italics, or
				// "unknown" when there is no owner.
				Personality p = (Personality)obj;
				DeviceTemplate owner = p.getOwner();
				return String.format("<html><b>%s</b> <i>(%s)</i>", p.getName(), owner == null ? "unknown" : owner.getName() );
			}
			
			@Override
			public String getObjectTip( Object obj ) {
				Personality p = (Personality)obj;
				DeviceTemplate owner = p.getOwner();
				if( owner == null )
					return null;
				if( owner.getSubstrate() == null )
					return null;
				return String.format( "<html><b>Owner:</b> Substrate '%s', template '%s'", owner.getSubstrate().getName(), owner.getName() );
			}

			@Override
			public Color getObjectColor( Object pers ) {
				return ((Personality)pers).getColor();
			}

			@Override
			public List<Object> getSortedObjectList() {
				// A new list built from the already sorted personalities.
				return mPersonalities.stream().collect( Collectors.toList() );
			}

			@Override
			public int getNumCheckboxes() {
				return 1;
			}

			@Override
			public String getCheckboxTitle( int index ) {
				return "Add to existing personalities";
			}

			@Override
			public String getCheckboxTooltip( int index ) {
				return "Keep the personalites already assigned before adding the ones picked?";
			}

			@Override
			public boolean getDefaultCheckboxValue( int index ) {
				// The checkbox means "keep existing", so its default is the inverse of
				// removeExisting: unticked.
				return !this.removeExisting; // default is remove them
			}

			@Override
			public void notifyCheckboxChanged( String title, boolean newValue ) {
				// Ticking the box keeps existing personalities; unticking removes them before
				// adding.
				removeExisting = !newValue; // true means leave em
			}
		}
	}
	
	
	/**
	 * Moves pins to another personality, or removes them from all personalities if none is given
	 */
	public static class ActionAddPortsToPersonality extends AbstractAction {

		/**
		 * Personality to assign, or null to remove the pins from all personalities, and the pins
		 * to process.
		 */
		protected Personality p;
		protected List<PinInstance> dpps;

		public ActionAddPortsToPersonality( Personality p, List<PinInstance> dpps ) {
			this.p = p;
			this.dpps = dpps;
		}

		@Override
		public void actionPerformed( ActionEvent e ) {

			// Each pin gets its own Cp.exec call; the add path uses the overload that removes
			// existing assignments, so the pin is moved rather than added.
			for( PinInstance dpp : dpps ) {
				if( p == null ) {
					// Remove it
					Cp.exec( () -> PersonalityUI.removePinFromPersonality( OrbitIO.getCurDb(), dpp.getKeyStr() ),
							"com.velvevik.orbit.ui.PersonalityUI.removePinFromPersonality(curDb(), \"%s\")", dpp.getKeyStr() );
				} else {
					// Add it to personality
					Cp.exec( () -> PersonalityUI.addPinToPersonality( OrbitIO.getCurDb(), dpp.getKeyStr(), p.getKeyStr() ),
							"com.velvevik.orbit.ui.PersonalityUI.addPinToPersonality(curDb(), \"%s\", \"%s\")", dpp.getKeyStr(), p.getKeyStr() );
				}
			}
		}
	}
	
	/**
	 * Removes every personality map of the selected devices through Cp.exec.
	 */
	public static class ActionRemovePersonalitiesFromSelectedDevices extends AbstractAction {
		
		public void actionPerformed( ActionEvent e ) {
			
			Cp.exec( () -> PersonalityUI.removePersonalitiesFromSelected( OrbitIO.getCurDb(), new Class<?>[]{Device.class} ),
					"com.velvevik.orbit.ui.PersonalityUI.removePersonalitiesFromSelected(curDb(), new Class[]{Device.class})" );
			
		}
	}
	
	/**
	 * Removes every personality map of the selected pins through Cp.exec.
	 */
	public static class ActionRemovePersonalitiesFromSelectedPins extends AbstractAction {
		
		public void actionPerformed( ActionEvent e ) {
			
			Cp.exec( () -> PersonalityUI.removePersonalitiesFromSelected( OrbitIO.getCurDb(), new Class<?>[]{PinInstance.class} ),
					"com.velvevik.orbit.ui.PersonalityUI.removePersonalitiesFromSelected(curDb(), new Class[]{PinInstance.class})" );
			
		}
	}
	
	/**
	 * Removes every personality map of the selected devices, nets and pins in one command.
	 */
	public static class ActionRemovePersonalitiesFromSelectedObjects extends AbstractAction {
		
		public void actionPerformed( ActionEvent e ) {
			
			Cp.exec( () -> PersonalityUI.removePersonalitiesFromSelected( OrbitIO.getCurDb(), new Class<?>[]{Device.class, Net.class, PinInstance.class} ),
					"com.velvevik.orbit.ui.PersonalityUI.removePersonalitiesFromSelected(curDb(), new Class[]{Device.class, Net.class, PinInstance.class})" );
		}
	}
	
	/**
	 * Removes every personality map of the selected nets through Cp.exec.
	 */
	public static class ActionRemovePersonalitiesFromSelectedNets extends AbstractAction {
		
		public void actionPerformed( ActionEvent e ) {
			
			Cp.exec( () -> PersonalityUI.removePersonalitiesFromSelected( OrbitIO.getCurDb(), new Class<?>[]{Net.class} ),
					"com.velvevik.orbit.ui.PersonalityUI.removePersonalitiesFromSelected(curDb(), new Class[]{Net.class})" );
			
		}
	}
}
