/*
 * A Swing panel that plots a list of float scores as a line from left to right. paintComponent
 * works out the lowest and highest score once per paint and then draws, in order, eleven labelled
 * horizontal grid lines, the two axes, the segments between consecutive scores and, for at most
 * 200 scores, a dot at each score. toX and toY map a step index and a score into the panel's
 * padded plot area. draw() puts the panel in a frame of its own.
 */
package com.velvevik.orbit.automation.experimental;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * A line graph of the scores of an optimisation, one point per step, with the score axis scaled to
 * the lowest and highest score.
 */
public class DrawGraph extends JPanel {
	private static final long serialVersionUID = 1L;

	protected static final int PAD = 40;
	protected static final int LABEL_PAD = 25;
	protected static final int Y_DIVISIONS = 10;
	protected static final Color LINE_COLOR = new Color(44, 102, 230);
	protected static final Color POINT_COLOR = new Color(100, 100, 100);
	protected static final Color GRID_COLOR = new Color(200, 200, 200);

	protected final List<Float> mScores;

	public DrawGraph(List<Float> scores) {
		// The scores are copied, so later changes to the caller's list do not show in the graph.
		mScores = new ArrayList<>(scores);
		setBackground(Color.WHITE);
	}

	public float getMinScore() {
		float min = Float.MAX_VALUE;
		for (Float s : mScores)
			min = Math.min(min, s);
		// An empty list gives 0 here and 1 from getMaxScore, so the empty graph's axis is labelled
		// 0 to 1 and not with the float limits.
		return mScores.isEmpty() ? 0 : min;
	}

	public float getMaxScore() {
		float max = -Float.MAX_VALUE;
		for (Float s : mScores)
			max = Math.max(max, s);
		return mScores.isEmpty() ? 1 : max;
	}

	//! x of point i and y of score s inside a w x h panel
	protected int toX(int i, int w) {
		int n = Math.max(1, mScores.size() - 1);
		// The plot width is w less both pads and the label pad, split into size-1 steps; the long
		// cast keeps i times width from overflowing int. Example: w=800 and 5 scores give n=4 and
		// width 695, so i=2 maps to 65+347=412.
		return PAD + LABEL_PAD + (int) ((long) i * (w - 2 * PAD - LABEL_PAD) / n);
	}

	protected int toY(float s, int h, float min, float max) {
		// When all scores are equal the range is taken as 1, which puts every point on the bottom
		// line instead of dividing by zero. Example: h=600, min 10, max 20 and s=15 give
		// 600-40-260=300.
		float range = max - min == 0 ? 1 : max - min;
		return h - PAD - (int) ((s - min) / range * (h - 2 * PAD));
	}

	@Override
	protected void paintComponent(Graphics g0) {
		super.paintComponent(g0);
		Graphics2D g = (Graphics2D) g0;
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		int w = getWidth(), h = getHeight();
		float min = getMinScore(), max = getMaxScore();
		FontMetrics fm = g.getFontMetrics();

		// horizontal grid lines with the score
		for (int i = 0; i <= Y_DIVISIONS; i++) {
			// This uses the same height fraction as toY, so the grid line for step i sits at the
			// score its label shows.
			int y = h - PAD - i * (h - 2 * PAD) / Y_DIVISIONS;
			g.setColor(GRID_COLOR);
			g.drawLine(PAD + LABEL_PAD + 1, y, w - PAD, y);
			g.setColor(Color.BLACK);
			// Labels are rounded to whole numbers, so with a range below 10 several lines can show
			// the same label.
			String label = String.format("%.0f", min + (max - min) * i / Y_DIVISIONS);
			// The label is right-aligned 5 px left of the y axis and lowered by half the ascent to
			// centre it on the line.
			g.drawString(label, PAD + LABEL_PAD - fm.stringWidth(label) - 5, y + fm.getAscent() / 2);
		}
		// axes
		g.setColor(Color.BLACK);
		g.drawLine(PAD + LABEL_PAD, h - PAD, PAD + LABEL_PAD, PAD);
		g.drawLine(PAD + LABEL_PAD, h - PAD, w - PAD, h - PAD);

		// This return comes after the grid and axes, so an empty graph still shows them.
		if (mScores.isEmpty())
			return;
		g.setColor(LINE_COLOR);
		g.setStroke(new BasicStroke(2f));
		for (int i = 1; i < mScores.size(); i++)
			g.drawLine(toX(i - 1, w), toY(mScores.get(i - 1), h, min, max), toX(i, w), toY(mScores.get(i), h, min, max));
		g.setColor(POINT_COLOR);
		if (mScores.size() <= 200)
			for (int i = 0; i < mScores.size(); i++)
				g.fillOval(toX(i, w) - 2, toY(mScores.get(i), h, min, max) - 2, 4, 4);
	}

	@Override
	public Dimension getPreferredSize() {
		return new Dimension(800, 600);
	}

	//! shows the graph in a window of its own
	public void draw() {
		// The frame is built on the Swing event thread. A component has only one parent, so
		// calling draw again moves this panel into the newest frame.
		SwingUtilities.invokeLater(() -> {
			JFrame frame = new JFrame("Scores");
			frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
			frame.getContentPane().add(this);
			frame.pack();
			frame.setLocationByPlatform(true);
			frame.setVisible(true);
		});
	}
}
