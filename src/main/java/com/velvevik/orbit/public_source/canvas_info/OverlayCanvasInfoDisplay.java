/*
 * Shows information about the design item under the pointer as an HTML box laid over a 2D design
 * view. The factory holds one MyConfig, which loadConfig fills from XML, and passes that same
 * object to every implementation it installs. Each implementation reads the background color once,
 * when it is built, but reads the CSS each time new text arrives, so a later loadConfig changes
 * only the styling of overlays that are already installed. Item lookup and the text come from
 * CanvasInfoUtil, and displayItemInfo hands each new text to the event thread.
 */
package com.velvevik.orbit.public_source.canvas_info;

import com.velvevik.acl.ABrowserControl;
import com.velvevik.acl.ALog;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.xml.AXDomUtil;
import com.velvevik.orbit.HierInst;
import com.velvevik.orbit.ui.DesignCanvasInfoDisplay;
import com.velvevik.orbit.ui.core.DesignView2D;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;

import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLEditorKit;

import org.w3c.dom.Element;

public class OverlayCanvasInfoDisplay implements DesignCanvasInfoDisplay.Factory, DesignCanvasInfoDisplay.XmlConfig {

	/**
	 * Extends the base config with a CSS block, which is put in front of every displayed text, and
	 * a background color for the box; both stay null unless the XML supplies them.
	 */
	public static class MyConfig extends CanvasInfoUtil.Config {
		protected Color mBackgroundColor = null;
		protected String mCssStyle = null;

		public Color getBackgroundColor() {
			return mBackgroundColor;
		}
		public void setBackgroundColor(Color color) {
			mBackgroundColor = color;
		}
		
		public String getCssStyle() {
			return mCssStyle;
		}
		public void setCssStyle(String cssStyle) {
			mCssStyle = cssStyle;
		}
		
		@Override
		public void load(Element elCfg) {
			// The base settings load first, and then the Style and Background children are read
			// from the same element.
			super.load(elCfg);
			
			Element elStyle = AXDomUtil.getNamedElement(elCfg, "Style");
			if (elStyle != null) {
				setCssStyle(elStyle.getTextContent());
			}

			Element elBackground = AXDomUtil.getNamedElement(elCfg, "Background");
			if (elBackground != null) {
				String strColor = elBackground.getAttribute("color");
				String strOpacity = elBackground.getAttribute("opacity");
				if (strColor != null) {
					Integer color = null;
					try {
						// Integer.decode accepts decimal, 0x, # and leading-zero octal forms; on
						// failure color stays null, so no background is set and the opacity is
						// never parsed.
						color = Integer.decode(strColor);
					} catch (NumberFormatException nfe) {
						ALog.logWarn("The string '%s' could not be parsed as an integer to set the background color for a CanvasOverlay while parsing the config file.", new Object[]{strColor});
					}
					Float opacity = null;
					if (color != null && color != Integer.MIN_VALUE && strOpacity != null) {
						try {
							opacity = Float.parseFloat(strOpacity);
							if (opacity >= 0.0f && opacity <= 1.0f) {
								// The opacity becomes the alpha byte: color 0x336699 with opacity
								// 0.5 gives (int)127.5 = 127 = 0x7F, so color becomes 0x7F336699.
								color += ((int) (255.0 * opacity)) << 24;
							} else {
								ALog.logWarn("The background opacity '%s' for a CanvasOverlay in the config file is invalid, it must be in the range 0.0 to 1.0.", new Object[]{strOpacity});
								// With opacity cleared, the color below is built fully opaque
								// instead of partly transparent.
								opacity = null;
							}
						} catch (NumberFormatException nfe) {
							ALog.logWarn("The string '%s' could not be parsed as a floating point number to set the background opacity for a CanvasOverlay while parsing the config file.", new Object[]{strOpacity});
						}
					}
					
					if (color != null) {
						// The boolean tells Color whether to use the top byte as alpha, so without
						// a valid opacity that byte is ignored and the box is opaque.
						setBackgroundColor(new Color(color, opacity != null));
					}
				}
			}
		}
	}

	/**
	 * One instance per factory, shared by reference with every installed implementation.
	 */
	protected MyConfig mConfig = new MyConfig();

	@Override
	public DesignCanvasInfoDisplay.Implementation install(DesignView2D view) {
		return new CanvasOverlayImplmentation(view, mConfig);
	}

	@Override
	public String getName() {
		return "Canvas Overlay";
	}

	@Override
	public void loadConfig(Element elCfg) {
		mConfig.load(elCfg);
	}

	public class CanvasOverlayImplmentation extends DesignCanvasInfoDisplay.AbstractImplementation {

		/**
		 * Fallback used only when the constructor receives a null config.
		 */
		protected MyConfig mConfig = new MyConfig();
		protected JPanel mOverlay;
		protected JTextPane mTxtPane;
		/**
		 * Last requested text; repeated calls are compared against it, and the queued update reads
		 * it when it runs.
		 */
		protected String mText;
		protected Object mTextUpdateLock = new Object();
		
		public CanvasOverlayImplmentation(DesignView2D view, MyConfig config) {
			super(view);
			
			if (config != null) {
				mConfig = config;
			}
				
			
			mOverlay = new JPanel();
			mOverlay.setOpaque(false);
			mOverlay.setDoubleBuffered(true);

			// Because the pane is non-opaque, Swing does not fill its rectangle, so this override
			// paints the background as a rounded box with corner arc 8 and then draws the HTML on
			// top.
			mTxtPane = new JTextPane() {
				@Override
				protected void paintComponent(Graphics g) {
					Color bg = getBackground();
					if (bg != null) {
						Rectangle b = getBounds();
						final int arc = 8;
						Graphics2D g2d = (Graphics2D) g;
						
						Color oldColor = g2d.getColor();
						Object oldAntiAlias = g2d.getRenderingHint(RenderingHints.KEY_ANTIALIASING);

						g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
						g2d.setColor(bg);
						g2d.fillRoundRect(0, 0, b.width, b.height, arc, arc);
						// Antialiasing and color are restored because the rest of the painting
						// uses the same Graphics.
						g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldAntiAlias);
						g2d.setColor(oldColor);
					}
					super.paintComponent(g);
				}
			};
			HTMLEditorKit ek=new HTMLEditorKit();
			mTxtPane.setEditorKit(ek);
			mTxtPane.setEditable(false);
			Color bgColor = mConfig.getBackgroundColor();
			mTxtPane.setBackground(bgColor);
			mTxtPane.setOpaque(false);
			mTxtPane.setSelectedTextColor(Color.black);
			mTxtPane.setSelectionColor(Color.lightGray);
			mTxtPane.addHyperlinkListener(new HyperlinkListener() {
				@Override
	            public void hyperlinkUpdate(HyperlinkEvent e) {
	                // Only a click (ACTIVATED) opens a link; entering and leaving a link do
	                // nothing. The description holds the href text as written.
	                if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
	                	ABrowserControl.displayURL(e.getDescription());
	                }
	            }
			});
			
			GridBagManager l = GridBagManager.layout(mOverlay);
			l.addFillY();
			l.addFillX();
			l.add(mTxtPane, GridBagManager.RIGHT);
			// Hidden until displayItemInfo receives non-empty text.
			mTxtPane.setVisible(false);
			
			// The overlay is attached here at construction, so uninstall has to remove it again.
			mView.addOverlay(mOverlay);
		}

		@Override
		public DesignCanvasInfoDisplay.Factory getFactory() {
			return OverlayCanvasInfoDisplay.this;
		}
		
		@Override
		public void displayItemInfo(String s) {
			// Unchanged text, including null after null, queues no update.
			if (AUtil.equals(s, mText)) {
				return;
			}
			mText = s;
			
			// The Swing components are changed only on the event thread. The task reads mText when
			// it runs, not when it is queued, so quick successive calls all show the latest text.
			EventQueue.invokeLater(new Runnable() {
				@Override
				public void run() {
					String css = mConfig.getCssStyle();
					css = css == null ? "" : String.format("<style TYPE=\"text/css\">%s</style>", css);
					// Null or empty text gives null, which clears and hides the pane; otherwise
					// the style block comes first, e.g. CSS p{color:red} and text <p>A</p> give
					// <style TYPE="text/css">p{color:red}</style><p>A</p>.
					String text = mText == null || mText.length() == 0 ? null : String.format("%s%s", css, mText);
					mTxtPane.setText(text);
					mTxtPane.setVisible(text != null);
					// The layout is validated again because showing, hiding or changing the text
					// changes the pane's preferred size.
					mOverlay.validate();
				}
			});
		}
		
		@Override
		public void uninstall() {
			if (mView != null) {
				mView.removeOverlay(mOverlay);
				// Repainting stops the removed box from being drawn on the canvas.
				mView.repaint();
			}
			super.uninstall();
		}
		
		@Override
		protected HierInst<DbObject> getItemAt(Design design, APoint2D worldPt) {
			return CanvasInfoUtil.getItemAt(design, worldPt, mView.getColorizer());
		}

		@Override
		protected String getTextForItem(HierInst<DbObject> hdbo) {
			return CanvasInfoUtil.getText(mView, hdbo.getPath(), hdbo.getDbObject());
		}


	}

}
