package com.velvevik.acl.ui;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.UIManager;

/**
 * Check box with a third, indeterminate state. <br>
 * Use setState(Boolean) and getState() to set and get the value of this button; <br>
 * null stands for the indeterminate state. <br>
 */
@SuppressWarnings("serial")
public class ATristateCheckBox extends JCheckBox {

    //////////////////////////////////////////////////////////////////////////
    // Construction
    //////////////////////////////////////////////////////////////////////////

    public ATristateCheckBox () {
        super();
        // Click cycle: from deselected and not indeterminate, a select request keeps the box
        // deselected and marks it indeterminate. The next click selects it, and the one after
        // deselects it. Setting the SELECTED bit (2) of DefaultButtonModel first makes
        // super.setSelected(false) see a change and fire its events, so listeners hear about the
        // move to indeterminate.
        setModel(new JToggleButton.ToggleButtonModel() {
            @Override // Cycles deselected -> indeterminate -> selected -> deselected
            public void setSelected (boolean b) {
                if ( !isSelected() && b && !mIndeterminate ) { b = false; stateMask |= 2; mIndeterminate = true; }
                else { mIndeterminate = false; }
                super.setSelected(b);
            }
        });
        // The bounds cache is filled by the first indeterminate paint and kept after that.
        mEmptyCbBounds = null;
    }

    /////

    public ATristateCheckBox (Action a) {
        super(a);
        // Same cycling model as the no-argument constructor.
        setModel(new JToggleButton.ToggleButtonModel() {
            @Override // Cycles deselected -> indeterminate -> selected -> deselected
            public void setSelected (boolean b) {
                if ( !isSelected() && b && !mIndeterminate ) { b = false; stateMask |= 2; mIndeterminate = true; }
                else { mIndeterminate = false; }
                super.setSelected(b);
            }
        });
        mEmptyCbBounds = null;
    }

    public ATristateCheckBox (Icon icon, boolean selected) {
        super(icon, selected);
        // Same cycling model as the no-argument constructor.
        setModel(new JToggleButton.ToggleButtonModel() {
            @Override // Cycles deselected -> indeterminate -> selected -> deselected
            public void setSelected (boolean b) {
                if ( !isSelected() && b && !mIndeterminate ) { b = false; stateMask |= 2; mIndeterminate = true; }
                else { mIndeterminate = false; }
                super.setSelected(b);
            }
        });
        mEmptyCbBounds = null;
    }

    public ATristateCheckBox (Icon icon) {
        super(icon);
        // Same cycling model as the no-argument constructor.
        setModel(new JToggleButton.ToggleButtonModel() {
            @Override // Cycles deselected -> indeterminate -> selected -> deselected
            public void setSelected (boolean b) {
                if ( !isSelected() && b && !mIndeterminate ) { b = false; stateMask |= 2; mIndeterminate = true; }
                else { mIndeterminate = false; }
                super.setSelected(b);
            }
        });
        mEmptyCbBounds = null;
    }

    public ATristateCheckBox (String text, boolean selected) {
        super(text, selected);
        // Same cycling model as the no-argument constructor.
        setModel(new JToggleButton.ToggleButtonModel() {
            @Override // Cycles deselected -> indeterminate -> selected -> deselected
            public void setSelected (boolean b) {
                if ( !isSelected() && b && !mIndeterminate ) { b = false; stateMask |= 2; mIndeterminate = true; }
                else { mIndeterminate = false; }
                super.setSelected(b);
            }
        });
        mEmptyCbBounds = null;
    }

    public ATristateCheckBox (String text, Icon icon, boolean selected) {
        super(text, icon, selected);
        // Same cycling model as the no-argument constructor.
        setModel(new JToggleButton.ToggleButtonModel() {
            @Override // Cycles deselected -> indeterminate -> selected -> deselected
            public void setSelected (boolean b) {
                if ( !isSelected() && b && !mIndeterminate ) { b = false; stateMask |= 2; mIndeterminate = true; }
                else { mIndeterminate = false; }
                super.setSelected(b);
            }
        });
        mEmptyCbBounds = null;
    }

    /////

    public ATristateCheckBox (String text, Icon icon) {
        super(text, icon);
        // Same cycling model as the no-argument constructor.
        setModel(new JToggleButton.ToggleButtonModel() {
            @Override // Cycles deselected -> indeterminate -> selected -> deselected
            public void setSelected (boolean b) {
                if ( !isSelected() && b && !mIndeterminate ) { b = false; stateMask |= 2; mIndeterminate = true; }
                else { mIndeterminate = false; }
                super.setSelected(b);
            }
        });
        mEmptyCbBounds = null;
    }

    public ATristateCheckBox (String text) {
        super(text);
        // Same cycling model as the no-argument constructor.
        setModel(new JToggleButton.ToggleButtonModel() {
            @Override // Cycles deselected -> indeterminate -> selected -> deselected
            public void setSelected (boolean b) {
                if ( !isSelected() && b && !mIndeterminate ) { b = false; stateMask |= 2; mIndeterminate = true; }
                else { mIndeterminate = false; }
                super.setSelected(b);
            }
        });
        mEmptyCbBounds = null;
    }

    //////////////////////////////////////////////////////////////////////////
    // Fields
    //////////////////////////////////////////////////////////////////////////

    /**
     * If true, the value is indeterminate and the indeterminate box is displayed. <br>
     * isSelected() returns 'false' in this state. <br>
     */
    protected boolean mIndeterminate = false;

    /** State change flag */
    protected boolean mInStateChange = false;

    /** Cached bounds of the check box without its text */
    Rectangle mEmptyCbBounds;

    //////////////////////////////////////////////////////////////////////////
    // Special Get/Set
    //////////////////////////////////////////////////////////////////////////

    /** Marks this button as indeterminate. */
    public void setIndeterminate() {
        // Neither repaints nor changes the selected flag. The next click leaves the indeterminate
        // state.
        mIndeterminate = true;
    }

    /** Returns the state, null if indeterminate; use this b/c isSelected cannot be relied on if the button is indeterminate. */
    public Boolean getState() {
        // Indeterminate takes precedence over the selected flag.
        return (mIndeterminate) ? null : isSelected();
    }

    /** Sets the state, null for indeterminate; use this b/c isSelected cannot be relied on if the button is indeterminate. */
    public void setState(Boolean state) {
        super.setSelected( (state == null) ? false : state);
        // Assigned after super.setSelected, because the model override rewrites mIndeterminate
        // during that call.
        mIndeterminate = (state == null);
        repaint();
    }

    //////////////////////////////////////////////////////////////////////////
    // Painting
    //////////////////////////////////////////////////////////////////////////

    /** Draw the indeterminate checkbox if mIndeterminate == true, otherwise draw normally. */
    @Override
    protected void paintComponent(Graphics g) {
        if (!mIndeterminate) {
            super.paintComponent(g);
        } else {
            // Draw normal button
            super.paintComponent(g);
            // Draw dash on checkbox
            Icon icon = getIcon();
            if ( icon == null ) {
                // This key may be missing for a look and feel; the null case is handled below.
                icon = UIManager.getIcon("CheckBoxMenuItem.dashIcon");
            }
            if ( mEmptyCbBounds == null ) {
                // Calculate the bounding area of where icon will go
                String txt = getText();
                // The preferred size with empty text gives the box alone. The text is restored
                // right after measuring.
                setText("");
                Dimension d = getPreferredSize();
                mEmptyCbBounds = new Rectangle(0, 0, d.width, d.height);
                setText(txt);
            }
            Rectangle compRect = new Rectangle(getSize());
            // Shifts the box to the vertical centre; +0.5 rounds. E.g. component height 30 and box
            // height 20 give dy = 15 - 10 = 5.
            int dy = (int)(compRect.getCenterY() - mEmptyCbBounds.getCenterY() + 0.5);
            if (UIManager.getLookAndFeel().getID().equals("Aqua")) {
                // Mac button renders with an offset.
                dy++;
            }
            if (icon != null) {
                // Horizontal position is measured from the component's left edge.
                icon.paintIcon(this, g, mEmptyCbBounds.x + (mEmptyCbBounds.width  - icon.getIconWidth() )/2,
                        mEmptyCbBounds.y + dy       + (mEmptyCbBounds.height - icon.getIconHeight())/2);
            } else {
                // Dash icon may not exist for some look and feels; draw a square instead.
                int s = 6;
                // A 6 px square centred in the box, e.g. x = (20 - 6) / 2 = 7 for a 20 px wide
                // box.
                g.fillRect(mEmptyCbBounds.x + (mEmptyCbBounds.width  - s)/2,
                        mEmptyCbBounds.y + dy       + (mEmptyCbBounds.height - s)/2,
                        s,s);
            }
        }
    }

    //////////////////////////////////////////////////////////////////////////
    // Test Harness
    //////////////////////////////////////////////////////////////////////////

    /** Main for testing the tri-state checkbox on all installed swing look-and-feels */
    public static void main(String args[]) throws Exception {

        JFrame frame = new JFrame("TristateCheckBoxTest");
        frame.setLayout(new GridLayout(0, 1, 15, 15));

        UIManager.LookAndFeelInfo[] lfs = UIManager.getInstalledLookAndFeels();
        for (UIManager.LookAndFeelInfo lf : lfs) {
            // Set before building the panel, so each panel's components take that look and feel.
            // Earlier panels keep theirs.
            UIManager.setLookAndFeel(lf.getClassName());
            frame.add(makeTestPanel(lf));
        }

        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.pack();
        frame.setVisible(true);
    }

    /** Build up a panel with a tristate checkbox, a regular one and a checkbox to exercise setEnabled */
    protected static JPanel makeTestPanel(UIManager.LookAndFeelInfo lf) {
        final ATristateCheckBox tristateBox = new ATristateCheckBox("Tristate checkbox");
        tristateBox.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                Boolean b = tristateBox.getState();
                if (b == null)                     { System.out.println("itemStateChanged: Indeterminate"); }
                else if (b.booleanValue() == true) { System.out.println("itemStateChanged: Selected");      }
                else                               { System.out.println("itemStateChanged: Deselected");    }
            }
        });

        final JCheckBox normalBox = new JCheckBox("Normal checkbox");

        final JCheckBox enabledBox = new JCheckBox("Enable", true);
        enabledBox.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                tristateBox.setEnabled(enabledBox.isSelected());
                normalBox.setEnabled(enabledBox.isSelected());
            }
        });

        JPanel panel = new JPanel(new GridLayout(0, 1, 5, 5));
        panel.add(new JLabel(UIManager.getLookAndFeel().getName()));
        panel.add(tristateBox);
        panel.add(normalBox);
        panel.add(enabledBox);

        return panel;
    }

}
