/*
 * Paints dimension annotations over the design canvas for the column view's die template, but only
 * when the "ColView.showDimensions" user preference is on. paintComponent reads the shared
 * ColView.TheColView and marks each column's inset with a coloured vertical line and a dimension
 * from the die edge. It then dimensions the space left below each column's stack of devices and,
 * along the die's left side, the gap of each row. drawDimensionLine maps design points to screen
 * points through the current view's transform, rotates the graphics to the segment's angle, and
 * draws arrows and a micron caption, using selectFitFont to shrink a caption that does not fit.
 */
package com.velvevik.orbit.colView;

import com.velvevik.acl.app.Settings;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.geom.AGeomUtil;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.ui.DeviceDimensionUI;
import com.velvevik.orbit.ui.core.DesignCanvas2D;
import com.velvevik.orbit.ui.core.DesignView2D;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;

import javax.swing.JComponent;

public class ColViewOverlay extends JComponent
  {
    DeviceTemplate die = null;


    @Override
    public void addNotify()
      {
      super.addNotify();
      }


    @Override
    public void removeNotify()
      {
      super.removeNotify();
      }

    /**
     * Sets a smaller font on g so that string fits bounds, and returns the font it replaced so the
     * caller can restore it. Returns null and leaves g unchanged when the fitted size is under 6
     * points. The fitted size is capped at the current size, so the font never grows. Example:
     * current 12 pt and fit 8.5 sets 8.5 pt, while fit 20 keeps 12 pt but still returns the old
     * font.
     */
    protected Font selectFitFont(Graphics2D g, Rectangle bounds, String string)
      {
      //
      // Optimal font size to fit inside box.
      //
      int ptoriginal = g.getFont().getSize();
      
      float ptFit = UIUtil.getFontSizeToFitText(g, string, bounds);
      
      //
      // Minimum legable size.
      //
      Font origFont = null;
      if(ptFit >= 6)
        {
        ptFit = Math.min(ptoriginal, ptFit);
        
        Font fontFit = g.getFont();
        fontFit = fontFit.deriveFont(ptFit);
        
        origFont = g.getFont();
        g.setFont(fontFit);
        }
      
      return origFont;
      }
    
    /**
     * Arrow and spacing lengths, in internal design units converted from user units. Each
     * MIN_/MAX_ pair is the lower and upper bound handed to DeviceDimensionUI.microToPixel with
     * its length.
     */
    protected static final long ARROWWIDTH = Design.getDefaultUnitDist().fromUser(400.0);
    protected static final int MIN_ARROWWIDTH = 1;
    protected static final int MAX_ARROWWIDTH = 4;    
    protected static final long LINESPACING = Design.getDefaultUnitDist().fromUser(200);
    protected static final int MIN_LINESPACING = 0;
    protected static final int MAX_LINESPACING = 10;
    protected static final long ARROWHEIGHT = Design.getDefaultUnitDist().fromUser(1200);
    protected static final int MIN_ARROWHEIGHT = 1;
    protected static final int MAX_ARROWHEIGHT = 8;
    protected static final long ARROWLINELEN = Design.getDefaultUnitDist().fromUser(2000);
    protected static final int MIN_ARROWLINELEN = 0;
    protected static final int MAX_ARROWLINELEN = 12;

    /**
     * Draws a dimension between two design points, with an arrow at each end and the true distance
     * in microns as caption. The caption value comes from the design coordinates, while the layout
     * uses screen coordinates. The transform and font of g are restored before returning.
     */
    protected void drawDimensionLine(Graphics2D g, APoint2D ptIn1, APoint2D ptIn2)
      {
      DesignView2D view = (DesignView2D) OrbitIO.getCurView();
      AffineTransform oldTransform = g.getTransform();
            
      //
      // Sort so pt1.x is less than pt2.x;
      //
      DesignCanvas2D.XForm x2s = view.getCanvas().getXForm();
      Point pt1 = x2s.getScreenPt(ptIn1);
      Point pt2 = x2s.getScreenPt(ptIn2);
      // Putting the leftmost point first keeps the atan angle below within -PI/2..PI/2, so after
      // rotation the segment always runs in +x from pt1. The micron length uses the unswapped
      // inputs, which is fine because distance is symmetric.
      if(pt1.x > pt2.x)
        {
        Point upt = (Point) pt1.clone();
        pt1.setLocation(pt2);
        pt2.setLocation(upt);
        }

      //
      // Get dimension in microns.
      //
      long dx = ptIn2.getX() - ptIn1.getX();
      long dy = ptIn2.getY() - ptIn1.getY();
      Design design = Design.getDesign(OrbitIO.getCurDb());
      // Euclidean length divided by internal units per micron, to two decimals. Example: dx 3000
      // and dy 4000 at 1000 per micron gives 5000 / 1000, which is "5.00".
      String microLen = String.format("%.02f", Math.sqrt((double)dx * dx + (double)dy * dy) / (int) design.getInternalPerMicron());

      
      //
      // Rotate line drawing to match angle of two points.
      //
      dx = (int) (pt2.getX() - pt1.getX());
      dy = (int) (pt2.getY() - pt1.getY());
      int pixelLen = (int) Math.sqrt((double)dx * dx + (double)dy * dy);
      // A vertical segment (dx == 0) gets +PI/2 or -PI/2 directly, which avoids dividing by zero.
      // Example: screen points (10,10) and (10,50) give dy 40, so the angle is PI/2.
      double at = (dx != 0) ? Math.atan((double)dy / dx) : (dy < 0) ? -Math.PI / 2 : Math.PI / 2;
      g.rotate(at, (int) pt1.getX(), (int) pt1.getY());

      //
      // Always across the X-Axis (due to G2D translation).
      //
      pt2 = new Point((int) pt1.getX() + pixelLen, (int) pt1.getY());

      //
      // Caption width and height.
      //
      FontMetrics fm = g.getFontMetrics();
      int capHeight = fm.getHeight();
      int capWidth = fm.charsWidth(microLen.toCharArray(), 0, microLen.length());

      
      //
      // Will arrows fit?
      //
      int lenAH = DeviceDimensionUI.microToPixel(view, ARROWHEIGHT, MIN_ARROWHEIGHT, MAX_ARROWHEIGHT);
      int lenALine = DeviceDimensionUI.microToPixel(view, ARROWLINELEN, MIN_ARROWLINELEN, MAX_ARROWLINELEN);
      // When the caption, both arrowheads and 2 px don't fit inside the segment, the arrows point
      // inward from outside, no extension lines are drawn, and the font is shrunk to the segment's
      // width. Example: capWidth 40 and lenAH 6 against pixelLen 50 gives 54 > 50, so changeDirec
      // is true.
      boolean changeDirec = capWidth + (lenAH * 2) + 2 > pixelLen;
      // A null result means either the caption fitted or the fitted size fell under 6 points; in
      // the second case the caption is skipped below.
      Font oldFont = changeDirec ? selectFitFont(g, new Rectangle(0, 0, pixelLen, capHeight), microLen) : null;
      if(null != oldFont)
        {
        fm = g.getFontMetrics();
        capHeight = fm.getHeight();
        capWidth = fm.charsWidth(microLen.toCharArray(), 0, microLen.length());
        }
      
      //
      // Caption position.
      //
      int xCaption = (int) pt1.getX() + ((pixelLen - capWidth) / 2);
      int yCaption = (int) pt1.getY();
      // Raising the line by half a caption height makes it pass through the middle of the text
      // rather than its baseline.
      int yLine = yCaption - (capHeight / 2);

            
      //
      // Draw lines.
      //
      if(!changeDirec)
          {
          // Each line starts past the arrowhead, the arrow's line and one pixel, and stops at the
          // caption, leaving a gap from xCaption to xCaption + capWidth for the text.
          int l = changeDirec ? 1 : (lenAH + lenALine + 1);
          g.drawLine(pt1.x + l, yLine, xCaption, yLine);
          g.drawLine(xCaption + capWidth, yLine, pt2.x - l, yLine);
          }
      

      //
      // Draw caption after lines.
      //
      if(!changeDirec || (changeDirec && null != oldFont))
        {
        AffineTransform t = g.getTransform();
        g.setTransform(oldTransform);
        if(at == 0)
          {
          g.rotate(0, (int) pt1.getX(), (int) pt1.getY());
          g.drawString(microLen, xCaption, yCaption);
          }
        else
          {
          g.translate(pt1.getX() - (capWidth / 2.0), yCaption + (dy / 2.0));
          g.drawString(microLen, 0, 0);
          }
        // Going back to the rotated transform makes the arrows below line up with the segment.
        g.setTransform(t);
        }
      
      
      //
      // Draw arrows after lines & caption.
      //
      Point ptArrow1 = new Point(pt1.x, yLine);
      Point ptArrow2 = new Point(pt2.x, yLine);
      DesignCanvas2D.drawArrow(view, g, ptArrow1, changeDirec ? AGeomUtil.Orient.E : AGeomUtil.Orient.W);
      DesignCanvas2D.drawArrow(view, g, ptArrow2, changeDirec ? AGeomUtil.Orient.W : AGeomUtil.Orient.E);
      
      //
      // Restore graphics object.
      //
      g.setTransform(oldTransform);
      if(null != oldFont)
        g.setFont(oldFont);
      }


    /**
     * Graphics of the most recent paint, assigned at the start of paintComponent.
     */
    Graphics2D g;


    /**
     * Draws nothing if a paint is already in progress, there is no current view, no ColView
     * exists, or the preference is off. mDrawing is set only after these checks, so an early
     * return leaves it false.
     */
    @Override
    protected void paintComponent(Graphics ig)
      {
      if(mDrawing)
        return;

      this.g = (Graphics2D) ig;

      DesignView2D view = (DesignView2D) OrbitIO.getCurView();
      if(view == null)
        return;

      ColView cv = ColView.TheColView;
      if(cv == null)
        return;

      
      Settings userPrefs = Settings.getSettings("UserPreferences");
      Boolean showDimensions = (Boolean) userPrefs.getSetting("ColView.showDimensions", false);
      if(!showDimensions)
        return;

      mDrawing = true;
      
      
      DeviceTemplate dt = cv.dieTemplate;


      // Dimensions are drawn for one instance of the die template; transformPt maps the template's
      // local coordinates into that instance's design coordinates.
      DevicePath dp = dt.getAnInstance().getADevicePath();



      // Each counter tracks the dimensions already drawn on its side. Each new dimension on that
      // side sits 400 user units further in +y from the die's top edge, so dimensions on the same
      // side don't overlap.
      int colLeft = 0, colRight = 0;
      for(ColData cd : cv.columns)
        {
        // A left-aligned column's inset counts from the left edge and any other from the right,
        // but dx is always an offset from the left edge. Example: die width 10000 with a
        // right-aligned inset of 1500 gives dx 8500.
        long dx = cd.inset;
        if(!cd.alignLeft)
          dx = dt.getBB().width() - cd.inset;

        APoint2D top = dp.transformPt(new APoint2D(dt.getBB().left() + dx, dt.getBB().top()));
        APoint2D bot = dp.transformPt(new APoint2D(dt.getBB().left() + dx, dt.getBB().bottom()));

        DesignCanvas2D.XForm w2s = view.getCanvas().getXForm();

        Point p0 = w2s.getScreenPt(top);
        Point p1 = w2s.getScreenPt(bot);

        if(cd.alignLeft)
          {
          long y = dt.getBB().top() + colLeft * Design.getDefaultUnitDist().fromUser(100 * 4);
          g.setStroke(new BasicStroke(3, 0, 1));
          g.setColor(Color.green);
          g.drawLine(p0.x, p0.y, p1.x, p1.y);

          APoint2D left = dp.transformPt(new APoint2D(dt.getBB().left(), y));
          APoint2D right = dp.transformPt(new APoint2D(dt.getBB().left() + dx, y));
          // A column whose dimension would be under 10000 internal units keeps its marker line but
          // gets no dimension, and continue skips the counter increment.
          if (left.distance(right) < 10000) continue;
          g.setStroke(new BasicStroke(1, 0, 1));
          g.setColor(Color.black);
          drawDimensionLine(g, left, right);
          colLeft++;
          }
        else
          {
          long y = dt.getBB().top() + colRight * Design.getDefaultUnitDist().fromUser(100 * 4);
          g.setStroke(new BasicStroke(3, 0, 1));
          g.setColor(Color.cyan);
          g.drawLine(p0.x, p0.y, p1.x, p1.y);
          APoint2D right = dp.transformPt(new APoint2D(dt.getBB().right(), y));
          APoint2D left = dp.transformPt(new APoint2D(dt.getBB().left() + dx, y));
          if (left.distance(right) < 10000) continue;
          g.setStroke(new BasicStroke(1, 0, 1));
          g.setColor(Color.black);
          drawDimensionLine(g, left, right);
          colRight++;
          }
        }

      //
      // Find longest column.
      // Find tallest cell.
      //
      int maxRow = 0;
      long maxHeight = 0;
      for(ColData cd : cv.columns)
        {
        maxRow = Math.max(maxRow, cd.size());

        for(Device d : cd)
          {
          maxHeight = Math.max(maxHeight, d.getBB().height());
          }
        }


      //
      // Draw gap from bottom of column to bottom of die.
      //
      g.setStroke(new BasicStroke(1, 0, 1));
      g.setColor(Color.black);

      // Walking down from the die top, each row subtracts its gap and its device height, so y ends
      // at the bottom of the column's last device. Example: top 100000 with two rows, each gap
      // 2000 and height 10000, gives 76000. x moves half the first device's width into the column.
      for(ColData cd : cv.columns)
        {
        long y = dt.getBB().top();
        int row = 0;

        long x = cd.getInset();
        if(!cd.alignLeft)
          x = dt.getBB().right() - x;

        boolean first = true;
        for(Device d : cd)
          {
          y -= cv.getGap(row);
          y -= d.getBB().height();

          if(first)
            {
            if(cd.alignLeft)
              {
              x += d.getBB().width() / 2;
              }
            else
              {
              x -= d.getBB().width() / 2;
              }
            first = false;
            }
          row++;
          }

        long bot = dt.getBB().bottom();
        g.setColor(Color.black);

        // Drawn only when the column ends above the die bottom; a column that reaches or passes
        // the bottom gets no dimension.
        if((y - bot) > 0)
        drawDimensionLine(g, new APoint2D(x, y), new APoint2D(x, bot));
        }

      //
      // Draw top-to-bottom for each row of gaps.
      //
      long dy = 0;
      for(int r = 0; r < maxRow; r++)
        {
        long gap = cv.getGap(r);

        // Rows with a zero or negative gap get no dimension but still advance dy.
        if(gap > 0)
          {
          APoint2D top = dp.transformPt(new APoint2D(dt.getBB().left() - 20000, dt.getBB().top() - dy));
          APoint2D bot = dp.transformPt(new APoint2D(dt.getBB().left() - 20000, dt.getBB().top() - (dy + gap)));

          g.setStroke(new BasicStroke(1, 0, 1));
          g.setColor(Color.black);
          drawDimensionLine(g, bot, top);
          }

        dy += gap + maxHeight;
        }

      mDrawing = false;
      }

    /**
     * Blocks a paint from starting while this one is still drawing.
     */
    boolean mDrawing = false;
  }
