package com.velvevik.acl.ui;

import java.awt.Color;
import java.awt.Component;

import javax.swing.UIManager;
import javax.swing.border.TitledBorder;

/**
 * Create a titled border with the title in the disabled color if the given component is disabled. <br>
 * Use it instead of the standard TitledBorder which shows the border title in the normal color. <br>
 */
public class ATitledBorder extends TitledBorder {

    protected Component mOwner;

    /**
     * owner may be null; the title then always uses the normal color.
     */
    public ATitledBorder(String title, Component owner) {
        super(title);
        mOwner = owner;
    }

    @Override
    public Color getTitleColor() {
        // An explicitly set title color wins, even when the owner is disabled.
        if (titleColor != null) {
            return titleColor;
        }

        // If mOwner is disabled, change text to "Button.disabledText" color.
        if (mOwner != null && !mOwner.isEnabled()) {
            return UIManager.getColor("Button.disabledText");
        }

        // Owner enabled or absent.
        return super.getTitleColor();
    }
}
