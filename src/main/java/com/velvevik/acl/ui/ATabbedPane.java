package com.velvevik.acl.ui;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * ATabbedPane adds tab closure capability to JTabbedPane. It has the capabilities of JTabbedPane <br>
 * with a few additional abilities <br>
 * - setTabClosable(Component comp, boolean closable) - Sets the closable flag of a specific tab and gives <br>
 *   the tab a tab component with a close button. <br>
 * - setDefaultToClosable(boolean closable) - Calls ATabbedPane.setTabClosable for every new tab that is added. <br>
 *   By default, new tabs are not closable. <br>
 * - closeTab(Component) - Closes a specific tab. <br>
 * - closeTab(int index) - Closes the tab at the given index. <br>
 */
public class ATabbedPane extends JTabbedPane {

    /** Whether new tabs are made closable */
    protected boolean mTabsClosable = false ;

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Closable Tab Info
    ///////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Keeps track of tab info. In particular, keeps track of the closable setting of the tab.
     */
    public class TabInfo {

        //////////////////////////////////////////
        // Closable
        //////////////////////////////////////////

        /** Stores information on whether or not the component is closable */
        protected boolean mClosable = false ;

        /**
         * @param closable sets closable value to given setting
         */
        protected void setClosable(boolean closable) {
            mClosable = closable;
        }

        /**
         * @return whether or not the component may be closed
         */
        public boolean getClosable() {
            return mClosable;
        }

    }

    /** Associates a component with the tab info of its tab */
    protected BiMap<Component,TabInfo> mTabInfoMap = HashBiMap.create();

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // JTabbedPane Parent function calls
    ///////////////////////////////////////////////////////////////////////////////////////////////

    public  ATabbedPane()                                            { super()                 ; }
    public  ATabbedPane( int tabPlacement)                           { super( tabPlacement)    ; }
    public  ATabbedPane( int tabPlacement, int tabLayoutPolicy)      { super( tabPlacement, tabLayoutPolicy) ; }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Closable Tab Adjustment and Observation
    ///////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Inserts a component as a new tab in this ATabbedPane and registers its tab info. <br>
     * If new tabs default to closable, the new tab is made closable.
     * @param title The title to be displayed in this tab
     * @param icon The icon to be displayed in this tab
     * @param component The component to be displayed when this tab is clicked
     * @param tip The tooltip to be displayed for this tab
     * @param index The position to insert this new tab
     */
    @Override
    public void insertTab(String title, Icon icon, Component component, String tip, int index) {

        // Order matters: the tab must exist before setTabClosable, which looks up its index, and
        // the map entry must exist before setTabClosable reads it.
        super.insertTab(title, icon, component, tip, index);
        // A fresh TabInfo per insert. TabInfo keeps identity equality, so the BiMap's rule against
        // duplicate values never trips. Re-inserting a component resets it to not closable.
        mTabInfoMap.put(component, new TabInfo());
        // The default is read only at insertion, so changing it later leaves existing tabs as they
        // are.
        if ( mTabsClosable) setTabClosable(component, true);

    }

    @Override
    public void removeTabAt(int tabIndex) {
        // Look up the component before super removes the tab, while the index still points at it.
        // remove(Component) also ends up here, so closed tabs leave the map too.
        Component c = getComponentAt(tabIndex);
        if ( c != null ) mTabInfoMap.remove(c);
        super.removeTabAt(tabIndex);
    }

    /**
     * Marks all tabs added in the future as either closable or not. <br>
     * ATabbedPane.setTabClosable may still be called on each tab afterwards.
     */
    public void setDefaultToClosable(boolean closable) {
        // Affects only tabs inserted after this call.
        mTabsClosable = closable;
    }

    /**
     * Sets whether the tab of the given component is closable and installs a TabComponent for it. <br>
     * The component must be a tab of this ATabbedPane.
     *
     * @param c The component of the tab. The component need not be selected.
     * @param closable Whether or not to allow for removal; the default for all components is 'false'.
     */
    public void setTabClosable(Component c, boolean closable) {
        // Precondition: c was added through insertTab. With assertions disabled, an unknown
        // component fails with a NullPointerException on the next line.
        TabInfo ti = mTabInfoMap.get(c);
        assert ti != null;
        ti.setClosable(closable);
        // The TabComponent, with its close button, is installed for both values of closable. The
        // flag is consulted only by mActionCloseTab.
        setTabComponentFor(c);
    }

    /**
     * Closes the given tab.
     * @param c The component of the tab. This tab need not be selected.
     * @return False if the object is not in this ATabbedPane. True otherwise.
     */
    public boolean closeTab(Component c) {
        // A component that is not a tab here leaves the pane unchanged.
        if ( indexOfComponent(c) < 0 ) return false;
        remove(c);
        return true;
    }

    /**
     * Closes the tab at the given index.
     * @param index The index of the target tab.
     * @return True if closing the tab was successful, false for failure.
     */
    public boolean closeTab(int index) {
        // Out-of-range indices return false instead of throwing.
        if ( index < 0 || index >= getTabCount() ) return false;
        return closeTab( getComponentAt(index));
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Actions -- for reuse in parent's UI
    ///////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Close the currently selected tab (unless it's not closable)
     */
    protected Action mActionCloseTab = new AbstractAction() {
        public void actionPerformed(ActionEvent e) {

            // Remove if closable
            Component c = getSelectedComponent();
            // No tab is selected, for example when the pane is empty.
            if ( c == null ) return;
            TabInfo ti = mTabInfoMap.get(c);
            assert ti != null;
            // Tabs that are not closable are silently left open.
            if ( !ti.getClosable() ) return;
            closeTab(c);
        }
    };

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Tab Components
    ///////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Assigns a TabComponent for the tab associated with the given component; <br>
     * the resultant object performs the tab rendering. <br>
     *
     * @param c The component of the tab. The component need not be selected.
     */
    public void setTabComponentFor(Component c) {

        final int index = indexOfComponent(c);
        // A component that is not a tab here is ignored.
        if ( index < 0 ) return;
        // Title and icon are copied now. setTitleAt forwards later titles, but icons set later
        // through setIconAt do not reach the label.
        String title = getTitleAt(index);
        Icon iconTab = getIconAt(index);
        TabComponent tc = new TabComponent(c, title, iconTab); // Includes the close button
        // Replaces any existing tab component, so repeated calls build a new one each time.
        setTabComponentAt(index, tc);

    }

    /** Also updates the title of a TabComponent */
    @Override
    public void setTitleAt(int index, String title) {
        // Only a TabComponent receives the new text. Other custom tab components are left alone.
        super.setTitleAt(index, title);
        Component c = getTabComponentAt(index);
        if (c instanceof TabComponent) ((TabComponent) c).setTitle(title);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Custom Tab Components
    ///////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Tab component showing the title and icon of a tab together with a close button. <br>
     * Generally, this class should not be used directly; instead, use 'setTabComponentFor(...)'. <br>
     */
    public class TabComponent extends JPanel {

        ///////////////////////////////////////////////////////////////////////////////////////////
        // Fields
        ///////////////////////////////////////////////////////////////////////////////////////////

        /** Displays the text of the tab */
        protected JLabel mLabel;

        ///////////////////////////////////////////////////////////////////////////////////////////
        // Construction
        ///////////////////////////////////////////////////////////////////////////////////////////

        /**
         * Constructs a custom panel which should look the same as the label that it replaces.
         * @param forComponent The component whose tab is closed by the close button
         * @param title        The title of the respective tab
         * @param iconTab      The icon of the respective tab (possibly null)
         */
        public TabComponent(final Component forComponent, String title, Icon iconTab) {

            // Initialize the custom panel
            setOpaque(false);
            // Fully transparent, together with setOpaque(false), so the tab's own background shows
            // through.
            setBackground( new Color(0, 0, 0, 0));

            // Construct a GridBag manager
            GridBagManager gbm = new GridBagManager(this);

            // Create the render component of the tab
            mLabel = new JLabel(title, iconTab, JLabel.LEADING);
            // The label takes the extra width, which keeps the button pinned at the right.
            gbm.add(mLabel, GridBagManager.FILLX.noInsets());

            // Add the close button
            Icon icon = AFloatWindow.ICON_CLOSE;
            // The button is 4 px larger than the icon each way, e.g. a 12x12 icon gives a 16x16
            // button. Min, preferred and max are all this size, so layout never stretches it.
            Dimension size = new Dimension(icon.getIconWidth()+4, icon.getIconHeight()+4);
            final JButton btn = new JButton(icon);
            btn.setMinimumSize(size);
            btn.setPreferredSize(size);
            btn.setMaximumSize(size);
            btn.setBorder(null);
            btn.setOpaque(false);
            // Visible only while the button is opaque, which is while the mouse is over it.
            btn.setBackground(new Color(0xEEBBBB));
            gbm.add(btn, GridBagManager.RIGHT.insets(2, 4, 0, 0));

            // Close the tab on click
            btn.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    // Closes by component rather than by index, so it still targets the right tab
                    // after other tabs move.
                    closeTab(forComponent);
                }

            });

            // Add some basic mouse over behavior
            btn.addMouseListener(new MouseAdapter() {

                @Override
                public void mouseEntered(MouseEvent e) {
                    btn.setOpaque(true);
                }

                @Override
                public void mouseExited(MouseEvent e) {
                    btn.setOpaque(false);
                }

            });

        }

        /**
         * Sets the title of the tab.
         * @param title The tab's new name
         */
        protected void setTitle(String title) {
            mLabel.setText(title);
        }

        /**
         * Sets the icon of the tab.
         * @param icon The tab's new icon
         */
        protected void setTabIcon(Icon icon) {
            mLabel.setIcon(icon);
        }

    }

}
