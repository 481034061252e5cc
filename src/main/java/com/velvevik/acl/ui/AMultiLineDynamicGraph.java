/*
 * A time-series graph of named values. Callers may register series with addConstraintDef, append
 * samples with setConstraintValue, set a nonzero limit through setMaxTime, and then repaint or
 * call updateGraph. drawGraph puts all series on a shared time axis, scales each series to its own
 * value range, and stacks "name = last value" labels down the left side. Once the latest sample
 * time passes 20, it also draws a circular inset zooming into the last 20 seconds, joined by two
 * tangent lines to a small circle at the bottom-right corner. Automatic colors come from a static
 * cycling index that all instances share and that clear resets.
 */
package com.velvevik.acl.ui;

import com.velvevik.acl.geom.ALine;
import com.velvevik.acl.geom.APoint2D;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.GeneralPath;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;

import javax.swing.JComponent;

public class AMultiLineDynamicGraph extends JComponent
{
    protected final int graphBorder = 0;

    /**
     * Recomputed in each drawGraph as one tenth of the width, so 40 applies only before the first
     * paint.
     */
    protected int pipRadius = 40;

    /**
     * Static, so every graph instance advances the same index and clear on any instance resets it.
     */
    static int colorIndex = 0;

    /**
     * Cycles through five colors, so the sixth call returns RED again.
     */
    public static Color nextColor()
    {
        Color[] stdTable = { Color.RED, Color.GREEN, Color.BLUE, Color.CYAN, Color.BLACK };

        Color retColor = stdTable[colorIndex];

        ++colorIndex;
        if (colorIndex >= stdTable.length)
        {
            colorIndex = 0;
        }

        return retColor;
    }

    public static AMultiLineDynamicGraph theGeneticOptGraph = null;

    public AMultiLineDynamicGraph()
    {
    }

    /**
     * Per-series state. Minimum and maximum values and times are kept up to date on each add, so
     * drawing needs no extra scan for scaling.
     */
    static class ConstraintDescriptor
    {
        String name;
        /**
         * Must be assigned before add is called; both creation paths in the graph assign it.
         */
        ConstraintValues valuesOverTime;
        Double minVal = null;
        Double maxVal = null;
        Long minTime = null;
        Long maxTime = null;
        Color color;
        /**
         * Primary sort key in ConstraintSorter. Lower values draw first and take the higher label
         * rows.
         */
        int order = 0;
        boolean drawLine = true;

        public ConstraintDescriptor(String name)
        {
            this.name = name;
        }

        public void add(Long time, double val)
        {
            // Each bound takes the first sample and then narrows. For example, values 5, 2, 9
            // leave minVal at 2 and maxVal at 9.
            if (minVal == null)
            {
                minVal = val;
            }
            else
            {
                minVal = Math.min(minVal, val);
            }
            
            
            if (maxVal == null)
            {
                maxVal = val;
            }
            else
            {
                maxVal = Math.max(maxVal, val);
            }
            
            if (minTime == null)
            {
                minTime = time;
            }
            else
            {
                minTime = Math.min(minTime, time);
            }
            
            if (maxTime == null)
            {
                maxTime = time;
            }
            else
            {
                maxTime = Math.max(maxTime, time);
            }
            
            // Samples are kept in call order, not sorted by time, and the path joins them in that
            // order.
            valuesOverTime.add(time, val);
            
        }
    }

    static class ConstraintValue
    {
        Long time;
        double value;

        public ConstraintValue(Long time, double value)
        {
            this.time = time;
            this.value = value;
        }
    }

    static class ConstraintValues extends LinkedList<ConstraintValue>
    {
        public void add(Long time, double val)
        {
            ConstraintValue cv = new ConstraintValue(time, val);
            add(cv);
        }
    }

    // name -> constraint
    protected HashMap<String, ConstraintDescriptor> nameToDescriptor = new HashMap<>();

    /**
     * This initializer captures the bounds at construction time; drawGraph overwrites the field
     * before using it.
     */
    Rectangle graphArea = this.getBounds();
    /**
     * A value of zero suppresses everything but the background and border; the value plays no
     * other part in scaling.
     */
    long maxSeconds;
    String statusMessage = null;

    public void setMaxTime(long seconds)
    {
        maxSeconds = seconds;
    }

    /**
     * Only the first definition for a name takes effect. A later call, including one after
     * setConstraintValue has auto-created the series, changes neither its color, order nor
     * drawLine.
     */
    public void addConstraintDef(String constraintName, Color c, boolean drawLine, int order)
    {
        ConstraintDescriptor cd = nameToDescriptor.get(constraintName);
        if (cd == null)
        {
            cd = new ConstraintDescriptor(constraintName);
            nameToDescriptor.put(constraintName, cd);
            cd.color = c;
            cd.valuesOverTime = new ConstraintValues();
            cd.drawLine = drawLine;
            cd.order = order;
        }

    }

    public void setConstraintValue(Long time, String constraintName, double val)
    {
        ConstraintDescriptor cd = nameToDescriptor.get(constraintName);
        if (cd == null)
        {
            // An auto-created series gets the next cycling color, order 0 and drawLine true.
            cd = new ConstraintDescriptor(constraintName);
            nameToDescriptor.put(constraintName, cd);
            cd.valuesOverTime = new ConstraintValues();
            cd.color = nextColor();
        }
        cd.add(time, val);
    }

    public void setStatus(String status)
    {
        statusMessage = status;
    }

    public void updateGraph(String status)
    {
        statusMessage = status;
        // Draws at once through getGraphics instead of queuing a repaint.
        paintComponent(getGraphics());
    }

    public void clear()
    {
        // maxSeconds is left as it is and nothing is repainted here.
        statusMessage = "Not Active";
        nameToDescriptor.clear();
        colorIndex = 0;
    }

    @Override
    protected void paintComponent(Graphics graphics)
    {
        super.paintComponent(graphics);

        if (!(graphics instanceof Graphics2D))
        {
            // With assertions enabled this throws; otherwise nothing is drawn.
            assert false;
            return;
        }
        Graphics2D g = (Graphics2D) graphics;

        this.drawGraph(g);
    }

    @Override
    public Dimension getPreferredSize()
    {
        return new Dimension(200, 200); // some smallish size
    }

    protected void drawGraph(final Graphics2D g)
    {
        graphArea = new Rectangle(0, 0, this.getSize().width, this.getSize().height);

        Rectangle gba = graphArea;
        Rectangle r = new Rectangle(gba);

        // A pip is a zoom of the last pipSeconds of the graph time with just the lines at approximate size.

        final int pipSeconds = 20;

        // For example, a width of 300 gives a radius of 30.
        pipRadius = r.width / 10;

        g.setColor(Color.WHITE);
        g.fillRect(gba.x, gba.y, gba.width, gba.height);

        // Translucent green painted over white gives a pale tint.
        g.setColor(new Color(0, 255, 0, 32));
        g.fillRect(gba.x, gba.y, gba.width, gba.height);

        g.setColor(Color.BLACK);
        g.drawRect(gba.x, gba.y, gba.width, gba.height);
        
        
        
        

        // The plot area shrinks by the pip radius plus 5 pixels in height and by 5 pixels in
        // width.
        r.height -= (pipRadius);
        r.width -= 5;
        r.height -= 5;

        // Quick check input status for initialization
        if (maxSeconds == 0)
        {
            // Until setMaxTime receives a nonzero value, only the background and border appear.
            return;
        }

        if (statusMessage != null && !statusMessage.isEmpty())
        {
            int w = (int)UIUtil.getTextBounds(g, statusMessage).getWidth();
            int h = (int)UIUtil.getTextBounds(g, statusMessage).getHeight() + 2;
            // The status line is centred horizontally, with its baseline one text height plus 2
            // pixels below the top.
            int x = r.x + r.width / 2 - w/2;
            int y = r.y + h;
            g.setColor(Color.black);
            g.drawString(statusMessage,x,y);
        }
        
        // The row counter is incremented before each series, so the first label lands on row 2 and
        // clears the status line.
        int ith = 1;

        // Determine the max time first
        long maxTime = 10;
        // The time axis runs from 0 to the largest sample time of any series, but at least 10. For
        // example, a width of 295 and a latest time of 59 give 5 pixels per second.
        for (String constraintName : nameToDescriptor.keySet())
        {
            ConstraintDescriptor cd = nameToDescriptor.get(constraintName);
            if (cd != null && cd.maxTime != null)
            {
                maxTime = Math.max(maxTime, cd.maxTime);
            }
        }
        double pixelsWPerSecond = (double) r.width / (double) maxTime;

        ArrayList<ConstraintDescriptor> sortedConstraints = new ArrayList<>();
        for (ConstraintDescriptor cd : nameToDescriptor.values())
        {
            sortedConstraints.add(cd);
        }
        // Sorted order fixes both the drawing order and the label rows.
        Collections.sort(sortedConstraints, new ConstraintSorter());

        // lastTime ends as the latest time across all series, while lastVal holds the final sample
        // of the series just drawn.
        long lastTime = 0;
        double lastVal = 0;
        double pixelsHPerUnit = 0;
        int pipBottom = r.y + r.height;
        int pipTop = r.y; 
        for (ConstraintDescriptor cd : sortedConstraints)
        {
            ++ith;
            if (cd.maxVal != null && cd.minVal != null)
            {
                double spread = (cd.maxVal - cd.minVal);
                // For a constant series the spread becomes 10, which avoids dividing by zero;
                // every point then lies on the bottom edge because value − minVal is 0.
                if (spread == 0)
                {
                    spread = 10;
                }
                pixelsHPerUnit = (r.height / spread);

                g.setColor(cd.color.darker());

                boolean first = true;
                GeneralPath screenPath = new GeneralPath();
                for (ConstraintValue cv : cd.valuesOverTime)
                {
                    // For example, at 5 pixels per second a sample at time 12 lands at r.x + 60.
                    // minVal maps to the bottom edge and maxVal to r.y.
                    int x = (int) (cv.time * pixelsWPerSecond);
                    x = r.x + x;
                    int y = (int) ((cv.value - cd.minVal) * pixelsHPerUnit);
                    y = (r.y + r.height) - y;
                    if (cv.time > 20)
                    {
                        pipBottom = Math.max(pipBottom, y);
                        pipTop = Math.min(pipTop, y);
                    }
                    
                    if (first)
                    {
                        screenPath.moveTo(x, y);
                    }
                    else
                    {
                        screenPath.lineTo(x, y);
                    }
                    first = false;
                    lastVal = cv.value;
                    lastTime = Math.max(lastTime, cv.time);
                }
                if (cd.drawLine)
                {
                    g.draw(screenPath);
                }

                // The label shows the series' last sample, formatted with no decimals.
                String s = String.format("%s = %2.0f", cd.name, lastVal);
                String test = "X";
                int x = r.x;
                // Label rows are spaced one text height plus 5 pixels apart.
                int y = r.y + (ith) * (int)(UIUtil.getTextBounds(g, test).getHeight() + 5);
                g.drawString(s, x, y);
            }
        }

        // The inset covers the 20 seconds before the latest time and is drawn only when that time
        // exceeds 20.
        long beginningTime = lastTime - 20;
        if (beginningTime <= 0)
        {
            return;
        }
        
        long smallRadius = 4;
        // The pip centre sits pipRadius + height/5 left of the right edge and height/3 above the
        // bottom.
        Point pipCenter = new Point(r.x + r.width - pipRadius - r.height / 5, r.y + r.height - r.height / 3);
        
        g.setStroke(new BasicStroke(1));
        

        // Get last location
        APoint2D e = new APoint2D(r.x + r.width - smallRadius, r.y + r.height);

        // Draw pip (round)
        g.setColor(new Color(255, 255, 255, 250));
        // The nearly opaque white fill hides the main plot behind the circle.
        g.fillOval(pipCenter.x - pipRadius, pipCenter.y - pipRadius, pipRadius * 2, pipRadius * 2);
        g.setColor(new Color(0, 0, 0));
        g.drawOval(pipCenter.x - pipRadius, pipCenter.y - pipRadius, pipRadius * 2, pipRadius * 2);

        // Draw last point
        g.setColor(new Color(255, 255, 255, 16));
        g.fillOval((int) (e.getX() - smallRadius), (int) (e.getY() - smallRadius), (int) smallRadius * 2, (int) smallRadius * 2);
        g.setColor(new Color(0, 0, 0));
        g.drawOval((int) (e.getX() - smallRadius), (int) (e.getY() - smallRadius), (int) smallRadius * 2, (int) smallRadius * 2);

        // Draw the tangent lines.
        

        ALine v = new ALine(e.getX(), e.getY(), (long) pipCenter.getX(), (long) pipCenter.getY());
        // The angle is treated as degrees, converted with toRadians; subtracting 90 gives the
        // direction perpendicular to the line joining the two circles.
        double aV = v.getAngle();
        double a1 = aV - 90;
        double aR = Math.toRadians(a1);

        // go 90 degrees
        double dxLarge = Math.cos(aR) * pipRadius;
        double dyLarge = Math.sin(aR) * pipRadius;
        double dxSmall = Math.cos(aR) * smallRadius;
        double dySmall = Math.sin(aR) * smallRadius;

        // Each tangent line is offset to either side of that centre line, by pipRadius at one end
        // and smallRadius at the other, so the two lines join the sides of both circles.
        ALine v1 = new ALine((int) (v.getP1().getX() + dxLarge), (int) (v.getP1().getY() + dyLarge), (int) (v.getP0().getX() + dxSmall),
                (int) (v.getP0().getY() + dySmall));
        ALine v2 = new ALine((int) (v.getP1().getX() - dxLarge), (int) (v.getP1().getY() - dyLarge), (int) (v.getP0().getX() - dxSmall),
                (int) (v.getP0().getY() - dySmall));

        GeneralPath sp = new GeneralPath();
        sp.moveTo(v1.getP0().getX(), v1.getP0().getY());
        sp.lineTo(v1.getP1().getX(), v1.getP1().getY());
        sp.moveTo(v2.getP0().getX(), v2.getP0().getY());
        sp.lineTo(v2.getP1().getX(), v2.getP1().getY());

        g.draw(sp);

        // Draw pip lines.
        
        double maxVal;
        double minVal;

        // Graph the data in the pip.
        for (ConstraintDescriptor cd : sortedConstraints)
        {
            if (!cd.drawLine)
            {
                continue;
            }
            
            // Max and min value within the pip time range only (pipSeconds)
            boolean first = true;
            // The range is taken only from samples inside the 20-second window, so the inset zooms
            // vertically as well.
            maxVal = 0;
            minVal = 0;
            first = true;
            for (ConstraintValue cv : cd.valuesOverTime)
            {
                if (cv.time >= beginningTime)
                {
                    if (first)
                    {
                        maxVal = cv.value;
                        minVal = cv.value;
                        first = false;
                    }
                    else
                    {
                        maxVal = Math.max(cv.value, maxVal);
                        minVal = Math.min(cv.value, minVal);
                    }
                }
            }
            

            // Graph. PIP in upper right
            GeneralPath screenPath = new GeneralPath();
            
            // Horizontal scale spreads 20 seconds across the diameter; a radius of 30 gives 59 /
            // 20 = 2.95 pixels per second. Vertical scale maps the window's value range onto
            // radius/2 − 1 pixels; with radius 30 and a range of 0 to 10, that is 1.4 pixels per
            // unit.
            double pps = (pipRadius * 2 - 1) / (double) pipSeconds;
            double ppv = ((double) pipRadius / 2 - 1) / (double) (maxVal - minVal);

            // Could be improved by searching to beginningTime rather than brute force
            g.setColor(cd.color);

            first = true;
            for (ConstraintValue cv : cd.valuesOverTime)
            {
                // clip it to within the pip bounds
                if (cv.time >= beginningTime)
                {
                    // x is measured from the circle's left edge, so the window start lands there.
                    int x = (int) ((cv.time - beginningTime) * pps);
                    x = pipCenter.x + x - pipRadius;
                    int y = (int) ((cv.value - minVal) * ppv);

                    y = pipCenter.y - y;

                    // Points outside the circle are dropped; the next point inside continues with
                    // lineTo, so a straight segment bridges the gap.
                    int dist = (int) Math.sqrt(Math.pow(x - pipCenter.x, 2) + Math.pow(y - pipCenter.y, 2));
                    if (dist <= pipRadius)
                    {
                        if (first)
                        {
                            screenPath.moveTo(x, y);
                        }
                        else
                        {
                            screenPath.lineTo(x, y);
                        }
                        first = false;
                    }
                }
            }
            // Inset lines use a 2-pixel stroke, against the 1-pixel stroke set for the tangents.
            g.setStroke(new BasicStroke(2));
            g.draw(screenPath);
        }
        
        

    }
    
    
    // Sorts constraints by order, then by name
    public static class ConstraintSorter implements Comparator<ConstraintDescriptor>
    {
      @Override
      public int compare(ConstraintDescriptor o1, ConstraintDescriptor o2)
      {
          // Map keys are unique, so two distinct series never compare equal, and the order is
          // fully determined.
          int d = Integer.compare(o1.order, o2.order);
          if (d != 0)
          {
              return d;
          }
          else
          {
              return o1.name.compareTo(o2.name);
          }
      }
    }

}
