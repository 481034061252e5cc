package com.velvevik.acl.ui;

import java.awt.CardLayout;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Utility class to manage a panel that has a visibility that depend in a number on tabs within a ATabbedPane
 */
public class ADefaultTabbedPane extends JPanel {

    private ATabbedPane mTabPane;
    private CardLayout mCard = new CardLayout();

    /**
     * Constructor
     *
     * @param tabPane     tabPane component to listen for
     * @param defaultPane to show when tabPane has no subtab
     */
    public ADefaultTabbedPane(ATabbedPane tabPane, JComponent defaultPane) {
        // The card names "Tab" and "Default" must match the ones used in adjust().
        setLayout(mCard);
        add(tabPane, "Tab");
        add(defaultPane, "Default");

        mTabPane = tabPane;
        // Both change and component events re-check the tab count, so the shown card follows tabs
        // being added or removed.
        tabPane.addChangeListener(e -> adjust());
        tabPane.addComponentListener(new ComponentListener() {
            public void componentHidden(ComponentEvent e) {
                adjust();
            }

            public void componentMoved(ComponentEvent e) {
                adjust();
            }

            public void componentResized(ComponentEvent e) {
                adjust();
            }

            public void componentShown(ComponentEvent e) {
                adjust();
            }
        });
        // Picks the initial card, since no event has fired yet.
        adjust();
    }

    //Tab visibility adjustment
    private void adjust() {
        if (mTabPane.getTabCount() == 0) {
            mCard.show(this, "Default");
        } else {
            mCard.show(this, "Tab");
        }
    }

}
