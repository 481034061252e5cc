/*
 * A modal dialog for choosing a color and a fill pattern. The static show builds, titles and
 * displays it; because the dialog is modal, setVisible blocks until the dialog closes, after which
 * the caller checks isOK and reads getPatternColor. Toggle buttons in two ButtonGroups write their
 * value into mReturnColor or mReturnPattern when selected, and the custom button opens a separate
 * color chooser. Only the OK button sets the accepted flag.
 */
package com.velvevik.acl.ui;

import com.velvevik.acl.ADrawPatterns;
import com.velvevik.acl.APatternColor;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.Window;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

@SuppressWarnings("serial")
public class APatternColorChooser extends ADialog
{
    private Color mReturnColor;
    private ADrawPatterns.PATTERN mReturnPattern;

    public static APatternColorChooser show(Component w, String title, APatternColor pColor)
    {
        APatternColorChooser d = null;
        // The owner is used only when the component is a Window; otherwise the dialog has no
        // owner.
        d = new APatternColorChooser(w instanceof Window ? (Window) w : null, pColor);
        d.setTitle(title);
        d.setVisible(true);
        return d;
    }

    private ButtonGroup mColorGroup = new ButtonGroup();
    private ButtonGroup mPatternGroup = new ButtonGroup();

   
    
    private boolean mOK = false;

    public APatternColorChooser(Window w, APatternColor pColor)
    {
        super(w);

        // A null input starts the dialog at white with a solid pattern.
        mReturnColor = pColor == null ? Color.WHITE : pColor.getColor();
        mReturnPattern = pColor == null ? ADrawPatterns.PATTERN.SOLID : pColor.getPattern();

        GridBagManager l = GridBagManager.layout(this);

        l.addFillX();
        l.addFillX();

        {
            l.add("Custom", GridBagManager.LEFT);
            l.newline();

            JPanel colorPanel = new JPanel();
            colorPanel.setLayout(new GridLayout(1, 10));
            Color[] cList = new Color[]
            {
                Color.WHITE, Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, Color.PINK, Color.CYAN, Color.ORANGE, Color.MAGENTA
            };

            // When the incoming color matches no preset, the custom button is selected instead, so
            // exactly one color toggle starts selected.
            boolean match = false;
            for (Color c : cList)
            {
                JToggleButton btn = new JToggleButton(new AColorIcon(20, 20, c));
                mColorGroup.add(btn);
                UIUtil.makeToolBarButton(btn);

                if (c.equals(mReturnColor))
                {
                    btn.setSelected(true);
                    match = true;
                }
                // This listener is added after setSelected, so the initial selection does not fire
                // it; mReturnColor already holds that color.
                btn.addItemListener((e) ->
                {
                    if (btn.isSelected())
                    {
                        mReturnColor = c;
                    }
                });
                colorPanel.add(btn);
            }

            // The custom button's icon starts out showing the incoming color.
            JToggleButton custom = new JToggleButton(new AColorIcon(20, 20, mReturnColor));
            custom.setToolTipText("Custom");
            mColorGroup.add(custom);
            if (!match)
            {
                custom.setSelected(true);
            }
            UIUtil.makeToolBarButton(custom);
            // An action listener fires on every click, so the chooser reopens even when custom is
            // already selected. Cancelling (null) keeps the previous color, which may be a preset.
            custom.addActionListener((e) ->
            {
                AColorChooserDlg dlg = AColorChooserDlg.createDialog(this, "Choose Custom Color", mReturnColor);
                Color c = dlg.doModal();
                if (c != null)
                {
                    mReturnColor = c;
                    custom.setIcon(new AColorIcon(20, 20, c));
                }
            });

            l.add("Color:");
            l.add(colorPanel);
            l.add(custom, GridBagManager.CENTER);

            JPanel patternPanel = new JPanel();
            patternPanel.setLayout(new GridLayout(3, 10));
            for (final ADrawPatterns.PATTERN p : ADrawPatterns.PATTERN.values())
            {
                // Pattern icons are drawn in black whatever color is chosen.
                APatternColor pc = APatternColor.create(Color.BLACK, p);
                JToggleButton btn = new JToggleButton(UIUtil.getScaledIcon(pc.getIcon(), 20, 20));
                btn.addItemListener((e) ->
                {
                    if (btn.isSelected())
                        mReturnPattern = p;
                });
                btn.setToolTipText(p.name());
                mPatternGroup.add(btn);
                UIUtil.makeToolBarButton(btn);

                // Here the listener already exists, so the initial selection fires it and
                // reassigns the same pattern.
                if (p == mReturnPattern) {
                    btn.setSelected(true);
                }
                patternPanel.add(btn);
            }

            l.newline();
            l.add("Pattern:");
            l.add(patternPanel);

        }

        l.newline();

        // Create buttons panel on the bottom of panel.
        l.push(GridBagManager.RIGHT_REMAINX);
        JButton mBtnOK = new JButton("OK");
        l.add(mBtnOK, GridBagManager.RIGHT);

        mBtnOK.addActionListener((e) ->
        {
            // Every other way of closing leaves mOK false.
            mOK = true;
            UIUtil.closeWindow(this);
        });

        JButton mBtnCancel = new JButton("Cancel");
        l.add(mBtnCancel, GridBagManager.RIGHT);
        l.pop();

        setResizable(false);
        setModal(true);
        UIUtil.enableEscCloseDefaultMinSize(this, mBtnCancel, mBtnOK);
        pack();
        // The minimum size is pinned to the packed size.
        setMinimumSize(getPreferredSize());
        UIUtil.center(this);
    }

    public boolean isOK()
    {
        return mOK;
    }

    public APatternColor getPatternColor()
    {
        // Builds a new value from the current selections on each call, whether or not OK was
        // pressed.
        return APatternColor.create(mReturnColor, mReturnPattern);
    }
}
