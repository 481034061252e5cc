package com.velvevik.acl.ui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JSlider;

/**
 * Slider that has two values.
 */
public class ADoubleSlider extends JSlider {
    /**
     * Whether we are adjusting the second value
     */
    protected boolean mAdjustingSecond = false;

    /**
     * Primary value when adjusting the second value
     */
    protected int mAdjustingSecondPrimaryVal;

    /**
     * Secondary value for this slider
     */
    protected int mSecondVal;

    /**
     * Constructor
     *
     * @param min minimum
     * @param max maximum
     */
    public ADoubleSlider(int min, int max) {
        super(min, max);
    }

    /**
     * Adds notify and mouse listener
     */
    public void addNotify() {
        super.addNotify();
        // The listener is added here and removed in removeNotify, so it is only active while the
        // slider is displayable. It is not added twice when the slider is shown again.
        addMouseListener(mMouseHandler);
    }

    /**
     * Removes notify and mouse listener
     */
    public void removeNotify() {
        removeMouseListener(mMouseHandler);
        super.removeNotify();
    }

    /**
     * Returns the secondary value
     *
     * @return the secondary value
     */
    public int getSecondValue() {
        return mSecondVal;
    }

    /**
     * Sets the secondary value
     *
     * @param value Secondary value
     */
    public void setSecondValue(int value) {
        // No range check and no change event; only a repaint.
        mSecondVal = value;
        repaint();
    }

    /**
     * Returns whether we are adjusting the second value
     *
     * @return whether we are adjusting the second value
     */
    public boolean getAdjustingSecond() {
        return mAdjustingSecond;
    }

    // Mouse listening to adjust second value (right button or alt+click)
    protected MouseAdapter mMouseHandler = new MouseAdapter() {
        public void mousePressed(MouseEvent e) {
            if (e.getButton() == MouseEvent.BUTTON3 || e.isAltDown()) {
                mAdjustingSecond = true;
                // The thumb now drags the second value, so the primary value is saved to restore
                // on release.
                mAdjustingSecondPrimaryVal = getValue();
            }
        }

        public void mouseReleased(MouseEvent e) {
            if (mAdjustingSecond) {
                mAdjustingSecond = false;
                // The flag is cleared before setValue so the change event this fires does not copy
                // the restored primary value into the second value.
                setValue(mAdjustingSecondPrimaryVal);
            }
        }
    };

    // Produce events when the second value is adjusted
    protected void fireStateChanged() {
        // While the second value is being adjusted, the slider's own value follows the thumb and
        // is mirrored into mSecondVal.
        if (mAdjustingSecond) {
            mSecondVal = getValue();
            repaint();
        }
        super.fireStateChanged();
    }
}
