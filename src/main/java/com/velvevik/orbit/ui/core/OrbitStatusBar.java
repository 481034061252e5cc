/*
 * Builds the application's bottom toolbar as a row of fixed-size holders, each with a left
 * separator line. From left to right these are status text with an optional progress bar, then
 * after flexible glue the canvas info and location supplied by the active view, a selection widget
 * and a memory widget. The selection and memory widgets start hidden. Colors are picked once at
 * class load from the toolbar colors of the current look and feel, varying with the theme
 * environment.
 */
package com.velvevik.orbit.ui.core;

import com.velvevik.acl.AColor;
import com.velvevik.acl.app.AApp;
import com.velvevik.acl.app.AAppEnv;
import com.velvevik.acl.app.AAppView;
import com.velvevik.acl.ui.AMemStatusComponent;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JToolBar;
import javax.swing.UIManager;
import javax.swing.border.Border;

/**
 * Status bar for the Orbit design app.
 */
public class OrbitStatusBar extends JToolBar
{
  /** Status widget displaying text and percentage progress. */
  public static class StatusDisplay extends JPanel
  {
    protected JLabel mLabel;
    protected JProgressBar mProgress;
    protected Color mStatusColor;
    /**
     * Holds the last accepted fraction, or -1 when no progress is shown.
     */
    protected float mPercent;

    /** Constructs the status display. */
    public StatusDisplay()
    {
      mStatusColor = AColor.withAlpha(Color.WHITE, 64);
      mPercent = -1;

      // Construct sub-components
      GridBagManager layout = new GridBagManager(this);
      mLabel = new JLabel();
      mProgress = new JProgressBar();

      // Add them
      layout.add(mLabel, GridBagManager.FILLALL_REMAINX.noInsets());
      layout.addFillX();
      layout.add(mProgress, GridBagManager.RIGHT.noInsets());

      // Configure sub-components
      mProgress.setPreferredSize(new Dimension(50, 18));
      // The bar stays hidden until setStatusPercent receives a value above zero.
      mProgress.setVisible(false);
      mProgress.setStringPainted(true);
      setOpaque(false);
      setFocusable(false);
      setStatusLook(mLabel);
    }

    /** Gets the status label. */
    public String getText()
    {
      return mLabel.getText();
    }

    /** Sets the status label. */
    public void setText(String text)
    {
      mLabel.setText(text);
      validate();
      // On the EDT the label is painted right away, so the new text appears before the current
      // event handler returns; off the EDT it waits for normal painting.
      if (EventQueue.isDispatchThread())
        task();
    }

    /** Sets the 0 to 1 percent, -1 indicates no progress. */
    public void setStatusPercent(float percent)
    {
      // Example: 0.42 shows 42 on the bar, while 1.5 or -0.2 become -1 and hide it; exactly 0 is
      // valid but also hides it, since only values above zero are shown.
      mPercent = isValidPercent(percent) ? percent : -1;
      if (mPercent > 0)
      {
        mProgress.setVisible(true);
        mProgress.setValue((int) (mPercent * 100));
      }
      else
        mProgress.setVisible(false);

      validate();
      if (EventQueue.isDispatchThread())
        task();
    }

    /** Returns true if the percent is between or equal to 0 and 1. */
    protected boolean isValidPercent(float f)
    {
      return f >= 0 && f <= 1;
    }

    /** Repaints immediately when possible, otherwise later on the EDT. */
    protected void task()
    {
      // On the EDT this paints directly unless a paint of this component is already in progress,
      // in which case it is posted to avoid painting inside a paint; off the EDT it is always
      // posted.
      Runnable r = () -> paintImmediately(getVisibleRect());
      if (EventQueue.isDispatchThread())
      {
        boolean isPainting = UIUtil.isPainting(this);
        if (isPainting == false)
          r.run();
        else
          EventQueue.invokeLater(r);
      }
      else
        EventQueue.invokeLater(r);
    }
  }

    /**
     * Initialization follows declaration order, which matters because getBackgroundColor reads
     * sStatusForeground in the default theme and STATUS_BORDER reads it too. Both values are fixed
     * at class load and do not follow later look-and-feel changes.
     */
    static final Color sStatusForeground = getForegroundColor();
    static final Color sStatusBackground = getBackgroundColor();

    private static Color getForegroundColor()
    {
        if (AApp.getApp() != null && AApp.getApp().hasEnv(AAppEnv.UI_THEME_INNOVUS)) {
            return UIManager.getColor("ToolBar.foreground");
        } else {
            // Outside that theme the foreground takes the toolbar background color, and the
            // background becomes its complementary color, giving a contrasting strip.
            return UIManager.getColor("ToolBar.background");
        }
    }
  
    private static Color getBackgroundColor()
    {
        if (AApp.getApp() != null && AApp.getApp().hasEnv(AAppEnv.UI_THEME_INNOVUS)) {
            return UIManager.getColor("ToolBar.background");
        } else {
            return AColor.getComplementary(sStatusForeground);
        }
    }
      
  /**
   * A one-pixel line on the left edge of each holder separates it from its neighbour.
   */
  static final Border STATUS_BORDER = BorderFactory.createMatteBorder(0, 1, 0, 0,
            sStatusForeground.darker());

  protected StatusDisplay mStatusDisplay;
  protected SelectionStatusWidget mSelStatWidget;
  protected AMemStatusComponent mMemStatus;

  protected JPanel mStatusHolder;
  protected JPanel mViewStatusHolder;
  protected JPanel mViewLocationHolder;
  protected JPanel mSelStatusHolder;
  protected JPanel mMemStatusHolder;

  /** Constructor. */
  public OrbitStatusBar()
  {
    setFloatable(false);
    setRollover(true);
    setBackground(sStatusBackground);
    setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

    mStatusDisplay = new StatusDisplay();
    // Holder widths are 300 for status, 120 for view info, 120 for location, 50 for selection and
    // 100 for memory, each 18 pixels high.
    mStatusHolder = createHolder(300);
    mStatusHolder.setLayout(new BorderLayout());
    mStatusHolder.add(mStatusDisplay, BorderLayout.CENTER);
    add(mStatusHolder);

    // The glue takes up spare width, keeping the status holder at the left and the other holders
    // at the right.
    add(Box.createHorizontalGlue());

    // create working area for hosting the canvas cursor
    // and position display once the canvas/view becomes
    // active
    mViewStatusHolder = createHolder(120);
    // An empty placeholder label fills the holder until a view supplies its component through
    // setViewStatusComponent.
    mViewStatusHolder.add(new JLabel(""));
    mViewStatusHolder.setToolTipText("Canvas information");
    add(mViewStatusHolder);

    mViewLocationHolder = createHolder(120);
    mViewLocationHolder.add(new JLabel(""));
    mViewLocationHolder.setToolTipText("Canvas location");
    add(mViewLocationHolder);

    // show selected objects
    mSelStatusHolder = createHolder(50);
    mSelStatWidget = new SelectionStatusWidget();
    GridBagManager selLayout = new GridBagManager(mSelStatusHolder);
    mSelStatusHolder.setToolTipText("Show the number of selected objects");
    selLayout.add(mSelStatWidget, GridBagManager.FILLALL.noInsets());
    selLayout.addFillX();
    add(mSelStatusHolder);
    // Only the widget is hidden here, so the holder and its separator line still take up space
    // until setSelStatWidgetVisible is called.
    mSelStatWidget.setVisible(false);

    // memory visual
    mMemStatusHolder = createHolder(100);
    mMemStatus = new AMemStatusComponent();
    setStatusLook(mMemStatus);
    GridBagManager memLayout = new GridBagManager(mMemStatusHolder);
    memLayout.add(mMemStatus, GridBagManager.FILLALL.noInsets());
    add(mMemStatusHolder);
    mMemStatus.setVisible(false);
  }

  /** Creates the empty status holder panel. */
  private JPanel createHolder(int width)
  {
    JPanel panel = new JPanel();
    panel.setLayout(new GridBagLayout());
    panel.setOpaque(false);
    panel.setBorder(STATUS_BORDER);

    Dimension statDim = new Dimension(width, 18);
    // Preferred and minimum sizes are set to the same value, so the box layout is not asked to
    // shrink a holder below its width.
    panel.setPreferredSize(statDim);
    panel.setMinimumSize(statDim);

    return panel;
  }

  /** Sets the status text, ignoring null and unchanged text. */
  public void setStatusText(String text)
  {
    // Skipping unchanged text avoids the immediate repaint that StatusDisplay.setText triggers on
    // the EDT.
    if ((text != null) && !text.equals(mStatusDisplay.getText()))
    {
      mStatusDisplay.setText(text);
    }
  }

  /** Gets the status text. */
  public String getStatusText()
  {
    return mStatusDisplay.getText();
  }

  /** Sets the 0 to 1 percent, -1 indicates no progress. */
  public void setStatusPercent(float percent)
  {
    mStatusDisplay.setStatusPercent(percent);
  }

  /**
   * The view has a status, hosts the View's mouse coord location component
   */
  public void setViewStatusComponent(AAppView.ViewStatus viewStat)
  {
    // Both view components are restyled in the status colors with no border and transparency, then
    // set to fill their holders.
    JComponent viewComp = viewStat.getViewComponent();

    viewComp.setForeground(sStatusForeground);
    viewComp.setOpaque(false);
    viewComp.setBorder(BorderFactory.createEmptyBorder());
    mViewStatusHolder.setLayout(new BorderLayout());
    mViewStatusHolder.add(viewComp, BorderLayout.CENTER);

    JComponent locComp = viewStat.getLocationComponent();
    locComp.setForeground(sStatusForeground);
    locComp.setOpaque(false);
    locComp.setBorder(BorderFactory.createEmptyBorder());
    mViewLocationHolder.setLayout(new BorderLayout());
    mViewLocationHolder.add(locComp, BorderLayout.CENTER);

    validate();
    repaint();
  }

  /** There is no longer a view. */
  public void removeViewStatusComponent()
  {
    // This also removes the placeholder labels added by the constructor; the holders keep the
    // BorderLayout set by setViewStatusComponent.
    mViewStatusHolder.removeAll();
    mViewLocationHolder.removeAll();

    validate();
    repaint();
  }

  public void setSelStatWidgetVisible(boolean visible)
  {
    mSelStatWidget.setVisible(visible);
    mSelStatusHolder.setVisible(visible);
    // Lays out the holder right away, before the toolbar is validated below.
    mSelStatusHolder.doLayout();

    validate();
    repaint();
  }

  public boolean getSelStatWidgetVisible()
  {
    return mSelStatWidget.isVisible();
  }

  public void setMemStatusVisible(boolean visible)
  {
    // Unlike the selection widget, this does not validate or repaint afterwards.
    mMemStatus.setVisible(visible);
    mMemStatusHolder.setVisible(visible);
  }

  public boolean getMemStatusVisible()
  {
    // Reports the widget's visibility, which the constructor sets to false.
    return mMemStatus.isVisible();
  }

  /** Sets the status background and foreground color. */
  public static void setStatusLook(JComponent c)
  {
    c.setBackground(sStatusBackground);
    c.setForeground(sStatusForeground);
    // The border is drawn in the background color, so it adds one pixel of padding without a
    // visible line.
    c.setBorder(BorderFactory.createLineBorder(sStatusBackground, 1));
  }
}
