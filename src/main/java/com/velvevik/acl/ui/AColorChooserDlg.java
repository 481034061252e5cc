/*
 * Shows a modal color dialog built on JColorChooser, with an opacity slider and old and new
 * preview swatches. A chooser change or a released slider runs userChangedColor, which merges the
 * chooser's RGB with the slider's opacity into the new swatch; ignoreColorChangeEvent mutes this
 * while setInitialColor loads the chooser. Callers build the dialog with createDialog, which also
 * sets the title and initial color, then call doModal, which blocks until the window closes and
 * returns the color taken on OK, or null.
 */
package com.velvevik.acl.ui;

import com.velvevik.acl.APatternColor;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.swing.colorchooser.AbstractColorChooserPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Similar to javax.swing.JColorChooser, with an additional opacity slider.
 */
@SuppressWarnings("serial")
public class AColorChooserDlg extends ADialog
{
	/**
	 * @param owner Parent component for the dialog
	 * @param title The title of the dialog
	 * @param initialColor The initial color of the dialog
	 * @return Created <code>AColorChooserDlg</code>
	 */
	public static AColorChooserDlg createDialog(Component owner, String title, Color initialColor)
	{
		// The dialog is owned by the window holding owner when that is a Dialog or Frame, and has
		// no owner otherwise.
		AColorChooserDlg d = null;

		Window w = UIUtil.getParentWindow(owner);
		if (w instanceof Dialog)
			d = new AColorChooserDlg((Dialog) w);
		else if (w instanceof Frame)
			d = new AColorChooserDlg((Frame) w);
		else
			d = new AColorChooserDlg();

		d.setTitle(title);
		d.setInitialColor(initialColor);

		return d;
	}
	
	/**
	 * @param owner Parent component for the dialog
	 * @param title The title of the dialog
	 * @param initialColor The initial color of the dialog
	 * @return Created <code>AColorChooserDlg</code>
	 */
	public static AColorChooserDlg createDialog(Component owner, String title, APatternColor initialColor)
	{
		// A null pattern color is passed on as null rather than dereferenced.
		return createDialog(owner, title, (initialColor==null)?null:initialColor.getColor());
	}
	
	/**
	 * Result of doModal; only OK and Remove Color set it, so it is null unless OK was pressed.
	 */
	protected Color mReturnColor = null;
	protected boolean mShowOpacity = true;
	
	// GUI
	// Palette
	protected JColorChooser mColorPanel;
	// Opacity
	protected JPanel mOpacityPanel;
	protected JSlider mSlideOpacity;
	// Common
	protected ColorPreviewArea mOldColor;
	protected ColorPreviewArea mNewColor;
	protected JButton mBtnEmpty;
	protected JButton mBtnReset;
	protected JButton mBtnOK;
	protected JButton mBtnCancel;
	/**
	 * Set while the chooser is loaded from code, so userChangedColor does not run for that change.
	 */
	protected boolean ignoreColorChangeEvent = false;
	protected AColorChooserDlg(Dialog owner)
	{
		super(owner);
		init();
	}

	protected AColorChooserDlg(Frame owner)
	{
		super(owner);
		init();
	}

	protected AColorChooserDlg()
	{
		init();
	}
	
	private void init()
	{
		GridBagManager l = new GridBagManager(getContentPane());

		// Color Panel
		mColorPanel = new JColorChooser();
		
		// Don't use default preview Panel
		mColorPanel.setPreviewPanel(new JPanel());
		
		// Listen to Color Change Event
		mColorPanel.getSelectionModel().addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e)
			{
				userChangedColor();
			}
		});
		
		// Remove the third sub-panel and the one before it from the first chooser panel
		AbstractColorChooserPanel panels[] = mColorPanel.getChooserPanels();
		// Each step checks counts and types, so a chooser laid out differently is left untouched.
		// Index 2 is removed before 1 so the first removal does not shift the second target.
		if( panels.length>0 &&
				panels[0].getComponentCount()>0 &&
				panels[0].getComponent(0) instanceof JPanel)
		{
			JPanel p = (JPanel) panels[0].getComponent(0);
			if( p.getComponentCount() > 2 &&
					p.getComponent(2) instanceof JPanel)
			{
				p.remove(2);
				p.remove(1);
			}
		}
		l.add(mColorPanel, GridBagManager.FILLX_REMAINX);
		l.newline();
		{
			// Opacity Panel
			mOpacityPanel = new JPanel();
			l.push(mOpacityPanel, GridBagManager.FILLX_REMAINX);
			{
				l.add("Opacity:");
				mSlideOpacity = new JSlider(0, 100);
				mSlideOpacity.setMajorTickSpacing(10);
				mSlideOpacity.setMinorTickSpacing(1);
				mSlideOpacity.setPaintTicks(true);
				mSlideOpacity.setPaintLabels(true);
				mSlideOpacity.addChangeListener(new ChangeListener() {
					@Override
					public void stateChanged(ChangeEvent e)
					{
						// Must check getValueIsAdjusting() to ignore user sliding event.
						if( mSlideOpacity.getValueIsAdjusting() )
							return;
						userChangedColor();
					}
				});
				l.add(mSlideOpacity, GridBagManager.FILLX);
			}
			l.pop();

			l.newline();
			{
				// Color Preview
				l.push(new JPanel(), GridBagManager.FILLX_REMAINX);
				l.add("Old:");
				mOldColor = new ColorPreviewArea();
				l.add(mOldColor, GridBagManager.FILLX);
				l.add("New:");
				mNewColor = new ColorPreviewArea();
				l.add(mNewColor, GridBagManager.FILLX);
				l.pop();
			}
			l.newline();
			l.addFillY();
			l.newline();
			{
				// common buttons
				l.push(new JPanel(), GridBagManager.FILLX_REMAINX);
				mBtnEmpty = new JButton("Remove Color");
				l.add(mBtnEmpty, GridBagManager.LEFT);
				mBtnEmpty.addActionListener(new ActionListener() {

					@Override
					public void actionPerformed(ActionEvent e)
					{
						mReturnColor = null;
						UIUtil.closeWindow(AColorChooserDlg.this);
					}
				});

				l.addFillX();
				mBtnReset = new JButton("Reset");
				l.add(mBtnReset, GridBagManager.RIGHT);
				mBtnReset.addActionListener(new ActionListener() {
					
					@Override
					public void actionPerformed(ActionEvent e)
					{
						// Restores the chooser to the old color; any change event that follows
						// recomputes the new swatch with the slider's current opacity, since the
						// slider is not reset.
						mColorPanel.setColor(mOldColor.getColor());
					}
				});
				
				mBtnOK = new JButton("OK");
				l.add(mBtnOK, GridBagManager.RIGHT);
				mBtnOK.addActionListener(new ActionListener() {

					@Override
					public void actionPerformed(ActionEvent e)
					{
						// The result is the swatch color, which already combines chooser RGB and
						// slider opacity.
						mReturnColor = mNewColor.getColor();
						UIUtil.closeWindow(AColorChooserDlg.this);
					}
				});

				mBtnCancel = new JButton("Cancel");
				l.add(mBtnCancel, GridBagManager.RIGHT);
				l.pop();
			}
		}
		
		UIUtil.enableEscCloseDefaultMinSize(this, mBtnCancel, mBtnOK);

		pack();
		setMinimumSize(getPreferredSize());
		UIUtil.center(this);
	}

	public void setInitialColor(Color c)
	{
		// Set initial value of colorPanel
		ignoreColorChangeEvent = true;
		mColorPanel.setColor(c);
		ignoreColorChangeEvent = false;

		mOldColor.setColor(c);
		mNewColor.setColor(c);
		
		// Adjust opacity slide bar range to 0~100
		if( c != null )
		{
			// Maps alpha 0..255 onto the 0..100 slider and truncates, e.g. alpha 128 gives 50.2,
			// so 50; if this moves the slider, the change event recomputes the new swatch.
			double sliderValue = (100.0*c.getAlpha())/255 ;
			mSlideOpacity.setValue((int) sliderValue) ;
		}
		else
			mSlideOpacity.setValue(50);
	}

	public void setShowOpacity(boolean show)
	{
		mShowOpacity = show;
		mOpacityPanel.setVisible(show);
		// Re-packing is needed because hiding the opacity row changes the preferred size.
		pack();
		setMinimumSize(getPreferredSize());
	}

	public Color doModal()
	{
		// setVisible on a modal dialog blocks until it is hidden, so the result is read only after
		// the user closes it.
		setModal(true);
		setVisible(true);

		return mReturnColor;
	}
	
	
	/**
	 * Response to user's changing on color and opacity
	 */
	protected void userChangedColor()
	{
		if( ignoreColorChangeEvent ) return ;
		
		Color c = mColorPanel.getColor();
		// Slider percent back to alpha, truncated: 75 gives 191.25, so 191. The chooser's own
		// alpha is not used.
		double opacity = (mSlideOpacity.getValue()/100.0)*255 ;
		Color c2 = new Color(c.getRed(), c.getGreen(), c.getBlue(), (int)opacity);
		mNewColor.setColor( c2 );
	}


	public static class ColorPreviewArea extends JPanel
	{
		/**
		 * Drawn behind the preview so a translucent color visibly blends with them.
		 */
		protected Color SampleColors[] = new Color[]{
				Color.RED,
				Color.GREEN,
				Color.BLUE,
				Color.BLACK
		};
		
		protected Color mColor;
		
		public ColorPreviewArea()
		{
			super();
			setPreferredSize(new Dimension(26, 26));
			setOpaque(true);
			setBackground(Color.WHITE);
			setBorder(BorderFactory.createLineBorder(Color.BLACK));
		}
		
		public ColorPreviewArea(Color color)
		{
			this();
			mColor = color;
		}
		
		public void setColor(Color color)
		{
			mColor = color;
			repaint();
		}
		
		public Color getColor()
		{
			return mColor;
		}
		
		/* (non-Javadoc)
		 * @see javax.swing.JComponent#paintComponent(java.awt.Graphics)
		 */
		@Override
		protected void paintComponent(Graphics graphics)
		{
			super.paintComponent(graphics);

			Graphics2D g = (Graphics2D) graphics;

			Shape oldClip = g.getClip();
			// Painting is clipped to the area inside the border, converted from the parent's
			// coordinate space into this panel's.
			Rectangle b = UIUtil.getBoundsMinusInsets(this);
			{
				b = SwingUtilities.convertRectangle(getParent(), b, this);
				g.setClip(b);
			}
			
			// The +1 makes the strips cover the width despite integer division, e.g. width 26
			// gives 26/4+1 = 7, so four strips span 28 and the clip trims the rest; the strips
			// take the top third of the height.
			int dx = b.width / SampleColors.length + 1,
					dy = b.height / 3;
			for(int i=0; i<SampleColors.length; i++)
			{
				g.setColor(SampleColors[i]);
				int x = b.x + dx * i,
						y = b.y;
				g.fillRect(x, y, dx, dy);
			}
			
			g.setColor(mColor);
			g.fillRect(b.x, b.y, b.width, b.height);

			// The strips are then redrawn unblended over a shorter top band, e.g. height 24 gives
			// dy 8, then 3, so raw samples sit above blended ones for comparison.
			dy = dy / 2 - 1;
			for(int i=0; i<SampleColors.length; i++)
			{
				g.setColor(SampleColors[i]);
				int x = b.x + dx * i,
						y = b.y;
				g.fillRect(x, y, dx, dy);
			}
			// Restoring the caller's clip keeps later painting, such as the border, from being
			// limited to the inset area.
			g.setClip(oldClip);
		}
	}
}
