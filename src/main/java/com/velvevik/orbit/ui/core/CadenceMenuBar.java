package com.velvevik.orbit.ui.core;

import com.velvevik.acl.ALog;
import com.velvevik.acl.app.AApp;
import com.velvevik.acl.app.Settings;
import com.velvevik.acl.ui.AImageIcon;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.File;
import java.io.FileNotFoundException;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

/**
 * Menu bar with Cadence logo.
 */
public class CadenceMenuBar extends JMenuBar
{

  /** Logo. */
  protected JLabel  mLogo = null;

  /** Horizontal glue. */
  protected Component mFillX = Box.createHorizontalGlue();

  /** In addImpl() guard. */
  protected boolean mInAddImpl = false;

  /** Constructor. */
  public CadenceMenuBar() {
    // The logo is loaded before the resize listener and the addImpl() override first matter. If
    // loading fails, mLogo stays null and components are added with no logo or glue.
    updateLogo();
    Color red = new Color(0xcc, 0x00, 0x00);
    // Draws a red bar 4 px high along the bottom, inside the existing border.
    setBorder(new CompoundBorder(getBorder(), new AColorBorder(red, 0, 0, 4, 0)));
    addComponentListener(new ComponentAdapter() {
      @Override
      public void componentResized(ComponentEvent e) {
        if (mLogo == null) {
          return;
        }
        // The glue's width is the slack left in the bar after the menus and the logo.
        int curExtraSpace = mFillX.getWidth();
        if (!mLogo.isVisible()) {
          // Hidden logo still needs its width taken off the extra space
          curExtraSpace -= mLogo.getPreferredSize().width;
        }
        // The logo is shown only while the slack covers it. For example, 50 px of glue with an 80
        // px hidden logo gives -30, so the logo stays hidden.
        mLogo.setVisible(curExtraSpace > 0);
      }
    });
  }

  /** Update logo. */
  public void updateLogo() {
    // A relative path from the setting is resolved against the install directory.
    File imagePath = new File(
        (String) Settings.get("GUI", "MainMenuBarLogo", "res/img/iconCadenceMenuBar.png")
    );
    try {
      if (!imagePath.isAbsolute()) {
        imagePath = new File(AApp.getInstallDir(), imagePath.getPath());
      }
      ImageIcon imageIcon = new AImageIcon(imagePath.toURI().toURL());
      // ImageIcon reports -1 when the image did not load. Throwing here sends a bad path to the
      // warning below.
      if (imageIcon.getIconWidth() < 0) {
        // Ensure we only use it if we have a logo to show.
        throw new FileNotFoundException(imagePath.getAbsolutePath());
      }
      // Reusing the existing label keeps its place at the end of the bar when the logo is
      // reloaded.
      if (mLogo == null) {
        mLogo = new JLabel(imageIcon);
      } else {
        mLogo.setIcon(imageIcon);
      }
      mLogo.setBorder(new EmptyBorder(0, 0, 0, 6));
    } catch (Exception e) {
      // On any failure mLogo keeps its previous value, so there is no logo on the first load.
      ALog.logWarn(e, "Error loading logo.");
    }
  }

  /** Keep logo at end of menu bar. */
  @Override
  protected void addImpl(Component comp, Object constraints, int index)
  {
    // The remove() and add() calls below re-enter addImpl(). The guard lets those calls through
    // without moving the logo again.
    if (mInAddImpl) {
      // Already in our addImpl()
      super.addImpl(comp, constraints, index);
      return;
    }
    mInAddImpl = true;
    // Glue and logo come out first, so the caller's index counts only the other components.
    if (mLogo != null) {
      // Remove our magical logo
      remove(mLogo);
      remove(mFillX);
    }
    super.addImpl(comp, constraints, index);
    if (mLogo != null) {
      // Re-add our magical logo
      add(mFillX);
      add(mLogo, -1);
    }
    mInAddImpl = false;
  }

  /**
   * A border with rectangles in colors around.
   */
  public static class AColorBorder extends EmptyBorder
  {

    /** Color. */
    protected Color  mColor;

    /** Create border with top, left, bottom, right thickness. */
    public AColorBorder(Color color, int top, int left, int bottom, int right)
    {
      super(top, left, bottom, right);
      mColor = color;
    }

    /** @see javax.swing.border.Border#paintBorder(java.awt.Component,
     *   java.awt.Graphics, int, int, int, int)  */
    @Override
    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
    {
      // The old color is restored so later painting with this Graphics keeps its color.
      Color oldColor = g.getColor();
      g.setColor(mColor);
      if (top > 0) {
        // Top edge
        g.fillRect(x, y, width, top);
      }
      if (left > 0) {
        // Left edge
        g.fillRect(x, y, left, height);
      }
      if (bottom > 0) {
        // Bottom edge
        g.fillRect(x, y + height - bottom, width, bottom);
      }
      if (right > 0) {
        // Right edge
        g.fillRect(x + width - right, y, right, height);
      }
      g.setColor(oldColor);
    }

  }

}
