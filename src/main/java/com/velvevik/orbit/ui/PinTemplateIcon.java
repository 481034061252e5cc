/*
 * A Swing Icon that draws a pad template's layer shapes as rectangle outlines, scaled into a
 * fixed-size box. paintIcon fills a white interior, draws an optional border, and collects the
 * bounds of each layer shape. It then fits the enlarged template bounds to the icon through
 * setXForm and strokes each rectangle in the colour the current colorizer gives its layer on a
 * device path that uses the substrate. The existing clip is saved before drawing and restored on
 * both return paths. Width and height are fixed at construction.
 */
package com.velvevik.orbit.ui;

import com.velvevik.acl.APair;
import com.velvevik.acl.APatternColor;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.LayerShape;
import com.velvevik.acl.db.std.PadTemplate;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.geom.ARect;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.ui.core.ViewColorizer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.util.LinkedList;

import javax.swing.Icon;

public class PinTemplateIcon implements Icon
{
    protected static final Color[] SampleColors = {
        Color.RED, Color.GREEN, Color.BLUE, Color.BLACK,
    };

    /**
     * The icon size reported to Swing, which also defines the clipped drawing area.
     */
    protected int mWidth, mHeight;
    protected PadTemplate mPadTemplate;
    protected Color mBorderColor;
    /**
     * The fitting target at the origin with the icon's size; the local variable of the same name
     * inside the paint loop shadows it.
     */
    protected Rectangle screenRect ;
    /**
     * This transform is replaced on every call to setXForm.
     */
    protected AffineTransform xForm = new AffineTransform();
    protected Substrate mSubstrate;

    public PinTemplateIcon(Substrate s,PadTemplate padTemplate, int width, int height)
    {


        mSubstrate = s;
        mWidth = width;
        mHeight = height;
        mPadTemplate = padTemplate;
        screenRect = new Rectangle(0,0,width,height);
    }

    public void paintIcon(Component c, Graphics g, int x, int y)
    {
        // set drawing area
        Shape oldClip = g.getClip();
        // The clip is the intersection of the existing clip with the icon area.
        g.clipRect(x, y, mWidth, mHeight);

        // draw border and fill in white
        g.setColor(Color.WHITE);
        // The white fill is inset by one pixel on each side so the border rectangle sits on the
        // edge; for a 20x10 icon, the fill is 18x8 at (x+1, y+1), and drawRect with 19x9 outlines
        // pixels x..x+19 and y..y+9.
        g.fillRect(x + 1, y + 1, mWidth - 2, mHeight - 2);
        if (mBorderColor != null) {
            g.setColor(mBorderColor);
            g.drawRect(x, y, mWidth - 1, mHeight - 1);
        }

        // draw pin
        ARect bounds = mPadTemplate.getBounds(null);

        LinkedList<APair<Layer, ARect>> layerShapes = new LinkedList<APair<Layer, ARect>>();
        for (LayerShape ls : mPadTemplate.getLayerShapes()) {
            ARect r = ls.getGeom().getBounds();
            layerShapes.add(new APair<Layer, ARect>(ls.getLayer(),r));
        }

        // When the template has no bounds, only the background and border are drawn.
        if (bounds == null){
            g.setClip(oldClip);
            return;
        }
        // The bounds are enlarged before fitting so the outermost shapes do not land exactly on
        // the icon edge.
        bounds.expand(0.10);
        setXForm(bounds);

        ViewColorizer colorizer = OrbitIO.getCurColorizer();
        DevicePath path = mSubstrate.getADevicePathUsing();
        for(APair<Layer, ARect> ls : layerShapes)
        {
            APatternColor colorT = colorizer.getColor(path, ls.first);
            // A layer with no colour keeps whatever colour is current: the previous layer's, the
            // border colour, or white.
            if (colorT != null) {
                g.setColor(colorT.getColor());
            }
            ARect screenRect = ls.second;
            // The transformed rectangle's bounds are cast to int, which truncates toward zero.
            screenRect= screenRect.transform(xForm).getBounds();
            Rectangle r = new Rectangle ((int)screenRect.getLL().getX(),
                            (int)screenRect.getLL().getY(),
                            (int)screenRect.width(),(int)screenRect.height());
            g.drawRect(r.x,r.y,r.width, r.height);
        }

        // Restoring the clip keeps the narrowed area from leaking into later painting by the
        // caller.
        g.setClip(oldClip);
    }
    // scale bounds to fit the icon area, centered
    public void setXForm(ARect bounds){
        // The smaller-magnitude scale is chosen so the whole bounds fit, and the bounds centre
        // maps to the icon centre; for a 40x20 icon and bounds 8x2 centred at (4,1), sx=5 and
        // sy=10, so m=5, aX=20-20=0 and aY=10-5=5, and (4,1) maps to (20,10).
        double sx = (double)screenRect.width/bounds.width();
        double sy = (double)screenRect.height/bounds.height();

        double m = (Math.abs(sx) < Math.abs(sy))?sx:sy;
        double aX = screenRect.x +screenRect.width/2.0 - bounds.centerX()*m;
        double aY = screenRect.y +screenRect.height/2.0 - bounds.centerY()*m;
        xForm = AffineTransform.getScaleInstance(m,m);
        // preConcatenate applies the translation after the scale, giving p' = m*p + (aX, aY).
        xForm.preConcatenate(AffineTransform.getTranslateInstance(aX,aY));

    }
    public int getIconWidth()
    {
        return mWidth;
    }

    public int getIconHeight()
    {
        return mHeight;
    }

    // Set the border color of the icon to be 'c'
    public void setBorderColor(Color c)
    {
        // Passing null turns the border off; the change shows on the next paint.
        this.mBorderColor = c;
    }
}
