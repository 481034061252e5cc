/*
 * Places components inside a parent rectangle by running a genetic optimizer over the order in
 * which free components are placed. Callers add fixed and free components and set the parent
 * bounds; go() then sorts free components by pin count, seeds one chromosome with fixed components
 * first, loads optional rules from a CSV into AutoPlace, evolves for a fixed time and writes the
 * best layout back to the devices. Each chromosome's fitness greedily places its components in
 * list order, trying candidate centres beside every earlier component and keeping the one that
 * grows the weighted net bounding boxes least. Then it scores the result as the total
 * half-perimeter of all net boxes. Static placement mode, animation flag, obstacle list and debug
 * overlay are shared by every instance, and each fitness result is appended to a synchronized
 * score list.
 */
package com.velvevik.orbit.automation.experimental;

import com.velvevik.acl.ACsvReader;
import com.velvevik.acl.ALog;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.Obstacle;
import com.velvevik.acl.geom.AGeom;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.ARect;
import com.velvevik.acl.optimizer.genetic.AGeneticOptimizer;
import com.velvevik.acl.optimizer.genetic.Chromosome;
import com.velvevik.acl.topology.Binner;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.ui.core.DesignCanvas2D;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

public class GreedyCluster {
	// list of devices to be placed.
	protected LinkedList<Component> mFreePlaceList = new LinkedList<Component>();
	/**
	 * Fixed components go into the chromosome before free ones, forming the leading block that
	 * mutate and mate never reorder.
	 */
	protected LinkedList<Component> mFixedPlaceList = new LinkedList<Component>();
	protected LinkedList<ARect> mKeepouts = new LinkedList<ARect>();
	/**
	 * Parent rectangle; must be set before go, because ImageGeneration and every fitness
	 * evaluation read it.
	 */
	protected ARect mKeepIn;
	protected Db db = OrbitIO.getCurDb();
	/**
	 * Evaluated once at construction from the current database, so devices fixed later are not
	 * included.
	 */
	protected List<Device> list = db.getObjects(Device.class).stream().filter(x -> x.getIsFixed())
			.collect(Collectors.toList());
	/**
	 * Started in go when animation is on and refreshed by updateMinScore each time a better
	 * candidate is found.
	 */
	static APDebugOverlay test2 = new APDebugOverlay();
	/**
	 * Static, so go appends every obstacle to the same list on each call; withInBoundsComplex
	 * queries the database directly instead of this list.
	 */
	protected static List<Obstacle> obsList = new ArrayList<>();
	protected int mNumberOfObs = db.getObjectCount(Obstacle.class);
	protected static boolean mAnimation = false;
	/**
	 * Chooses the candidate strategy in fitness: 1 edge-aligned, 2 pin-aligned, 3 edge-aligned
	 * only when both components have more than three pins, 4 switched by the optimizer's switch
	 * timer.
	 */
	protected static long mPlacementMode = 1;
	protected static boolean mSwitchMode = false;
	/**
	 * Assigned only in go; fitness, updateMinScore, endOfEpoch and getBestScores all dereference
	 * it.
	 */
	public AGeneticOptimizer mGeneticOptimizer;
	/**
	 * Every fitness call appends its total here; all access is synchronized on the list itself.
	 */
	ArrayList<Long> mScores = new ArrayList<Long>();
	/**
	 * Created in go only when the mode is not "heuristic".
	 */
	ImageGeneration mIG;
	String mLearnDirName = "";
	String mExperimentName = "";
	String mMode = "";
	/**
	 * Running picture counter for endOfEpoch; it advances once per chromosome, not once per epoch.
	 */
	long mEpoch = 0;
	protected boolean mVerboseMode = true;
	
	/**
	 * Renders net bounding boxes into a 1024x1024 image, with world coordinates scaled uniformly
	 * and centred.
	 */
	static class ImageGeneration{
		protected DesignCanvas2D.XForm toImageFromWorld;
		protected int screenDimX = 1024;
		protected int screenDimY = 1024;
		protected Rectangle screenRect = new Rectangle();
		BufferedImage myImage;
		Graphics2D graphics;
		long generation;
		double mM;
		double mAX;
		double mAY;
		
		public ImageGeneration(ARect worldRect) {
			myImage = new BufferedImage(screenDimX,screenDimY,BufferedImage.TYPE_INT_ARGB);
			double sx = (double) screenDimX / worldRect.width();
			double sy = (double) screenDimY / worldRect.height();
			// The smaller scale lets both axes fit; a 2048x1024 world gives sx 0.5 and sy 1, so mM
			// is 0.5 and the image is 512 pixels tall.
			mM = (Math.abs(sx) < Math.abs(sy)) ? sx : sy; // ensure the smallest
			// The offsets move the world centre onto the image centre (512, 512).
			mAX = screenDimX / 2.0 - worldRect.centerX() * mM;
			mAY = screenDimY / 2.0 - worldRect.centerY() * mM;
			generation = 0;
			graphics = myImage.createGraphics();
		}
		
		protected Point toScreen(long xW, long yW) {
			// The y axis is not flipped, so larger world y maps to lower rows.
			int x = (int)Math.floor(xW * mM + mAX);
			int y = (int)Math.floor(yW * mM + mAY);
			Point p = new Point(x,y);
			return p;
		}
		
		/**
		 * Clears to black and draws each net as a white diagonal from its minimum corner to its
		 * maximum corner. It writes the image to name-generation.png; a write failure is only
		 * logged and the counter still advances.
		 */
		public void update(String name, double score, long[][] netBoundsTable) {
			Color back = new Color(0,0,0);
			graphics.setPaint(back);
			Stroke stroke = new BasicStroke(1f);
			graphics.setStroke(stroke);
			graphics.fillRect(0,0,screenDimX,screenDimY);
			Color cL= new Color(255,255,255);
			graphics.setPaint(cL);
			// Each row holds minX, maxX, minY, maxY, the layout newScore and totalScore use.
			for (long[] bounds : netBoundsTable) {
				Point startPoint = toScreen(bounds[0], bounds[2]);
				Point endPoint = toScreen(bounds[1], bounds[3]);
				graphics.drawLine(startPoint.x, startPoint.y, endPoint.x, endPoint.y);
			}
			File outputfile = new File(name+"-"+generation+".png");
			try {
				ImageIO.write(myImage,"png", outputfile);
			}catch(IOException e){
				ALog.logError(e);
			}
			generation++;
		}
	}
	
	public void addFree(Component c) {
		mFreePlaceList.add(c);
	}
	
	public void addFixed(Component c) {
		mFixedPlaceList.add(c);
	}
	
	public void setParentBounds(ARect r) {
		mKeepIn = r;
	}
	
	/**
	 * A mode of "heuristic" makes go skip image generation.
	 */
	public void setLearnParams(String dirName, String experimentName, String mode) {
		mLearnDirName = dirName;
		mExperimentName = experimentName;
		mMode = mode;
	}
	
	/**
	 * Builds a chromosome from fixed then free components in their current order, with gaps 1400
	 * and 800. It hands a copy to a local optimizer that is not kept, and it returns nothing.
	 */
	public void getScore() {
		GreedyComponentListChromosome starter = new GreedyComponentListChromosome();
		AGeneticOptimizer GeneticOptimizer = new AGeneticOptimizer(true, true);
		AutoPlace.setGaps(1400, 800);
		mFixedPlaceList.stream().forEach(c -> starter.add(c));
		mFreePlaceList.stream().forEach(c -> starter.add(c));
		GeneticOptimizer.addChromosome(starter.deepCopy(), null);
	}


	/**
	 * Valid only after go has assigned mGeneticOptimizer.
	 */
	public LinkedList<Double> getBestScores(){
		return mGeneticOptimizer.getBestScores();
	}
	
	public void setVerboseMode(boolean verbose) {
		mVerboseMode = verbose;
	}
	
	/**
	 * time goes to evolveForTime, the two spacings to AutoPlace.setGaps, and rulesCsvPath may be
	 * null or empty to skip the rules. The best individual is applied to the devices before the
	 * optimizer is returned.
	 */
	public AGeneticOptimizer go(int time, long deviceSpacing, long parentSpacing, boolean anim, String rulesCsvPath, long placementMode) 
	{
		GreedyComponentListChromosome starter = new GreedyComponentListChromosome();
		mAnimation = anim;
		mNumberOfObs=db.getObjectCount(Obstacle.class);
		mGeneticOptimizer = new AGeneticOptimizer(true, true);
		mPlacementMode = placementMode;
		
		// ImageGeneration reads mKeepIn, so setParentBounds must be called first unless the mode
		// is heuristic.
		if(!mMode.equals("heuristic"))
			mIG = new ImageGeneration(mKeepIn);
		
		db.getObjects(Obstacle.class).forEachRemaining(x -> obsList.add(x));
		AutoPlace.setGaps(deviceSpacing, parentSpacing);

		// Fixed components must be added first: analyze counts them, and mutate and mate treat
		// that count as the length of a leading prefix.
		mFixedPlaceList.stream().forEach(c -> starter.add(c));
		
		// free components with more pins are placed first
		mFreePlaceList.sort(new Comparator<Component>() {

			// Negating the comparison sorts in descending order, so pin counts 2, 8, 5 become 8,
			// 5, 2 and the most connected parts are placed earliest.
			@Override
			public int compare(Component c1, Component c2) {
				double area1 = c1.getPinCount();
				double area2 = c2.getPinCount();
				return -((Double) area1).compareTo((Double) area2);
			}

		});
		mFreePlaceList.stream().forEach(c -> starter.add(c));
		// Must run after every add so that mNumFixedItems reflects the final list.
		starter.analyze();
		
		// Overlay start and view refresh are posted to the AWT event thread.
		EventQueue.invokeLater(() -> {
			if (anim == true) {
				test2.start(starter);
			}
			OrbitIO.getApp().refreshCurrentView(true);
		});

		// Weights from an earlier run are cleared before the new rules load.
		AutoPlace.clearNetWeights();
		if(!((rulesCsvPath == null) || rulesCsvPath.isEmpty())) {
		ACsvReader csvReader = new ACsvReader();
		// A failed open is logged; the code then goes on to read rows.
		if (!csvReader.openFile(rulesCsvPath)) {
			csvReader.close();
			ALog.logError("csv reading error");

		}
		// Each recognised row sets mode from its own first column, so mode always names the
		// current row's kind.
		int mode = -1;
		HashMap<String, ArrayList<Component>> Groups = new HashMap<>();

		// The first column, case-insensitive, selects the row kind. "net weight, net, weight" sets
		// a weight. "component class, group, regex" collects components whose toString fully
		// matches the regex. "clearance, group1, group2, gap" sets gaps between groups. Other rows
		// are ignored.
		for (String[] row : csvReader.getRows()) {
			boolean validRow = false;
			if (row[0].toLowerCase().equals("component class")) {
				mode = 1;
				validRow = true;
			} else if (row[0].toLowerCase().equals("clearance")) {
				mode = 2;
				validRow = true;

			} else if (row[0].toLowerCase().equals("net weight")) {
				mode = 0;
				validRow = true;

			} else {
				validRow = false;
			}
			if (validRow) {
				switch (mode) {// 0 is for net weight, 1 is for component class, 2 is for clearance requirement
				case 0: {
					if (row.length >= 3) {
						AutoPlace.setNetWeight(row[1], Double.parseDouble(row[2]));

					}
					break;
				}
				case 1: {
					if (row.length >= 3) {
						Pattern pattern = Pattern.compile(row[2]);
						ArrayList<Component> matchingComponents = new ArrayList<>();
						for (int j = 0; j < starter.size(); j++) {
							String s = starter.get(j).toString();
							if (pattern.matcher(s).matches()) {
								matchingComponents.add(starter.get(j));
							}

						}
						// A later class row with the same group name replaces the earlier group.
						Groups.put(row[1], matchingComponents);
					}
					break;
				}
				// Both groups must come from earlier rows. A group of 2 and a group of 3
				// components produce 6 setGapsTable calls, one per pair.
				case 2:
					// clearance - clearance
					if (Groups.size() != 0 && row.length >= 4) { // this allows the clearance to be executed only after
																	// the previous groups are created
						if (Groups.get(row[1].trim()) != null && Groups.get(row[2].trim()) != null) {
							ArrayList<Component> group1 = Groups.get(row[1].trim());
							ArrayList<Component> group2 = Groups.get(row[2].trim());
							for (int x = 0; x < group1.size(); x++) {
								for (int y = 0; y < group2.size(); y++) {

									AutoPlace.setGapsTable(group1.get(x).toString(), group2.get(y).toString(),
											Double.parseDouble(row[3].trim()));
								}
							}

						} else {
							ALog.logInfo("error when setting spacings");
						}

					}
				default:
					break;
				}
			}
		}
		csvReader.close();
		}

		// The optimizer gets a deep copy, so fitness moves copies rather than the starter's
		// components.
		mGeneticOptimizer.addChromosome(starter.deepCopy(), null);
		AGeneticOptimizer.addLoadListener(new AutoPlace.myUpdateListener());
		mGeneticOptimizer.evolveForTime(time);

		GreedyComponentListChromosome best = (GreedyComponentListChromosome) mGeneticOptimizer.getBestIndividual();
		
		// Scores are copied to floats while holding the lock, because fitness appends to the same
		// list.
		List<Float> intscores = new ArrayList<>();
		synchronized(mScores) {
			for(Long score : mScores) {
				float test = score;
				intscores.add(test);
			}
		}
		
		if (anim == true) {
			 DrawGraph graph = new DrawGraph(intscores);
			 graph.draw();
		}
		 
		// Only the best individual's positions reach the devices; no other chromosome writes to
		// the database.
		realizeBest(best);
		EventQueue.invokeLater(() -> {
			if (anim == true)
				test2.remove();
			OrbitIO.getApp().refreshCurrentView(true);
		});

		return mGeneticOptimizer;
	}

	/**
	 * Fixed devices are skipped. Each free device receives its component's mirror, rotation and
	 * anchor point and is marked placed.
	 */
	public static void realizeBest(GreedyComponentListChromosome best) {
		for (Component c : best) {
			Device d = (Device) c.getObject();
			if (d.getIsFixed())
				continue;
			d.setMirror(c.getMirror());
			d.setRotate(c.getRotate());
			d.setIsPlaced(true);
			d.setLoc(new APoint2D(c.getXAnchorPoint(), c.getYAnchorPoint()));
		}
	}

	/**
	 * List order is the placement order that fitness follows, with fixed components in the first
	 * mNumFixedItems slots.
	 */
	public class GreedyComponentListChromosome extends ArrayList<Component> implements Chromosome {
		protected int mNumFixedItems; // number of leading fixed components
		/**
		 * Count candidate locations that updateMinScore accepts (inbound) and rejects (outbound).
		 */
		protected int inbound = 0;
		protected int outbound = 0;
		/**
		 * When set, the placement loop in fitness stops before the remaining components.
		 */
		public boolean mCancel = false;

		protected void analyze() {
			mNumFixedItems = 0;
			for (int i = 0; i < size(); i++) {
				if (get(i).isFixed)
					mNumFixedItems++;
			}
			ALog.logDebug("%s", mNumFixedItems);
		}

		@Override
		public Chromosome mutate() {
			// Works on a deep copy, so this chromosome is left unchanged.
			GreedyComponentListChromosome mutant = (GreedyComponentListChromosome) deepCopy();
			int p1 = 0;
			int p2 = 0;
			int nonFixedSize = mutant.length() - mNumFixedItems;
			// With fewer than two free components there is nothing to swap and the copy is
			// returned as is. Otherwise two distinct free indices are drawn; with 2 fixed and
			// length 6, both come from 2..5.
			if (nonFixedSize > 1) {
				while (p1 == p2) {
					p1 = mNumFixedItems + (int) Math.floor(Math.random() * nonFixedSize);
					p2 = mNumFixedItems + (int) Math.floor(Math.random() * nonFixedSize);
					
				}
				//Swapping p1 with p2
				Component temp = mutant.get(p1);
				mutant.set(p1,mutant.get(p2));
				mutant.set(p2, temp);
			}
			return mutant;
		}

		@Override
		public Chromosome mate(Chromosome c) {
			// Order crossover. The parent1 slice from min to max (inclusive) keeps its positions,
			// and the other slots take parent2's components in order, skipping any found in the
			// slice. With no fixed items, parent1 ABCDE, parent2 EDCBA, min 1 and max 2, the child
			// is E B C D A.
			GreedyComponentListChromosome parent1 = this;
			GreedyComponentListChromosome parent2 = (GreedyComponentListChromosome)c;
			int nonFixedSize = parent1.length() - mNumFixedItems;
			
			int int1 = mNumFixedItems + (int)(Math.random() * nonFixedSize);
			int int2 = mNumFixedItems + (int)(Math.random() * nonFixedSize);
			int min = Math.min(int1,  int2);
			int max = Math.max(int1,  int2);
			
			GreedyComponentListChromosome child = new GreedyComponentListChromosome();
			
			int k = 0;
			for(int i =0;i<min;i++) {
				// belong compares by reference, so both parents must hold the same Component
				// objects for the slice check to skip duplicates.
				while(belong(parent2.get(k), parent1, min, max)) {
					k++;
				}
				child.add(parent2.get(k));
				k++;
			}
			for(int i = min; i<= max;i++) {
				child.add(parent1.get(i));
			}
			for(int i = max+1;i<length();i++) {
				while(belong(parent2.get(k), parent1, min, max)) {
					k++;
				}
				child.add(parent2.get(k));
				k++;
			}
			
			return child;
		}

		@Override
		public Chromosome deepCopy() {
			// Copies each component and the fixed count, so the clone can be moved and mutated on
			// its own.
			GreedyComponentListChromosome clone = new GreedyComponentListChromosome();
			int i = 0;
			for (Component c : this)
				clone.add(i++, c.deepCopy());
			clone.mNumFixedItems = this.mNumFixedItems;
			return clone;
		}
		
		@Override
		public double fitness() {
			long fitScore = 0;
			Component first = get(0);
			// The net count is read from the first pin of the first component and sizes the table
			// for every pin index.
			int numberOfNets = first.getPins()[0].getNumberOfNets();
			long[][] netBoundsTable = new long[numberOfNets][4];
			
			// A stopped optimizer gets the worst possible fitness rather than a full placement.
			if(mGeneticOptimizer.getIsStoped()==true) {
				return Double.MAX_VALUE;
			}
			Binner<Component> binner = new Binner<Component>();
			
			long spacing = AutoPlace.getCToEdgeGap(get(0));
			// The binner world is the parent rectangle shrunk by the component-to-edge gap.
			ARect world = new ARect(mKeepIn.left() + spacing, mKeepIn.bottom() + spacing,
					 mKeepIn.right() - spacing, mKeepIn.height() - spacing);
			binner.setWorld(world);
			
			// Fixed components keep their positions; they only seed the net boxes and the binner.
			for(int i = 0; i < mNumFixedItems; i++) {
				Component c = get(i);
				binner.insert(c, c.getBounds());
				fitScore = newScore(c,fitScore,netBoundsTable, true);
			}
			
			double totalScore = 0;
			for(int i = mNumFixedItems; i< length() && !mCancel; i++) {
				Component theComponentBeingPlaced = get(i);
				long cHeight = theComponentBeingPlaced.getHeight();
				long cWidth = theComponentBeingPlaced.getWidth();

				Pin[] pinOfBeingPlaced = theComponentBeingPlaced.getPins();
				ComponentLocation minLoc = new ComponentLocation();
				
				// Index 0 is reached here only when there are no fixed components; that first
				// component is centred in the parent.
				if(i == 0) {
					theComponentBeingPlaced.setCenter(first.getParentWidth()/2, first.getParentHeight()/2);
					fitScore = newScore(theComponentBeingPlaced,fitScore,netBoundsTable, true);			
				}
				
				else {
					// Candidates are generated beside every earlier component, and updateMinScore
					// keeps the best across all of them.
					for(int j = 0; j < i; j++) {
						Component theAlreadyPlacedComponent = get(j);
						
						long placedX = theAlreadyPlacedComponent.getLeft();
						long placedY = theAlreadyPlacedComponent.getBottom();
						long placedHeight = theAlreadyPlacedComponent.getHeight();
						long placedWidth = theAlreadyPlacedComponent.getWidth();
						
						Pin[] pinOfPlaced = theAlreadyPlacedComponent.getPins();
						
						long gap = AutoPlace.getCCGap(theAlreadyPlacedComponent, theComponentBeingPlaced);
						// Edge-aligned candidates are used in mode 1, in mode 3 when both parts
						// have more than three pins, and in mode 4 while the switch timer is
						// false.
						if(mPlacementMode == 1 || 
								(mPlacementMode == 3) && (theAlreadyPlacedComponent.getPinCount() > 3 && 
								theComponentBeingPlaced.getPinCount() > 3) ||
								(mPlacementMode == 4) && (mGeneticOptimizer.getSwitchTimer() == false)) {
							
							// Three positions per side: aligned left, centred and aligned right.
							// With placedX 0, placedWidth 100 and cWidth 40, k = 0, 1, 2 give
							// centres x 20, 50 and 80, each tried below and then above the placed
							// part.
							int numOfPos = 3;
							if (cWidth != placedWidth) { // stacking horizontally
								for (int k = 0;  k < numOfPos; k++) {
									theComponentBeingPlaced.setCenter(placedX + cWidth / 2 +
											k * (placedWidth - cWidth) / 2, placedY - cHeight/2- gap);
									updateMinScore(theComponentBeingPlaced, gap, binner, fitScore, netBoundsTable, minLoc, 0);
									theComponentBeingPlaced.setCenter(placedX + cWidth / 2 + 
											k * (placedWidth - cWidth) / 2, placedY + placedHeight + cHeight/2+ gap);
									updateMinScore(theComponentBeingPlaced, gap, binner, fitScore, netBoundsTable, minLoc, 1);
								} 
							} else { // In case of same width
								// Equal widths make the three positions coincide, so only the
								// centred one is tried below and above.
								theComponentBeingPlaced.setCenter(placedX + placedWidth/2, placedY - 
										cHeight/2- gap);
								updateMinScore(theComponentBeingPlaced, gap, binner, fitScore, netBoundsTable, minLoc, 2);
								theComponentBeingPlaced.setCenter(placedX + placedWidth/2, placedY + placedHeight+ cHeight/2+ gap);
								updateMinScore(theComponentBeingPlaced, gap, binner, fitScore, netBoundsTable, minLoc, 3);
							} if (cHeight != placedHeight) { // aligning vertically.
								for (int k = 0; k < numOfPos; k++) {
									theComponentBeingPlaced.setCenter(placedX + placedWidth + cWidth/2+ gap,
											placedY + cHeight/2 + k * (placedHeight - cHeight) / 2);
									updateMinScore(theComponentBeingPlaced, gap, binner, fitScore, netBoundsTable, minLoc, 4);
									theComponentBeingPlaced.setCenter(placedX - cWidth/2- gap, 
											placedY + cHeight/2 + k * (placedHeight - cHeight) / 2);
									updateMinScore(theComponentBeingPlaced, gap, binner, fitScore, netBoundsTable, minLoc, 5);
								}
							} else { // alighing heights
								theComponentBeingPlaced.setCenter(placedX + placedWidth +cWidth/2+ gap , placedY + placedHeight/2);
								updateMinScore(theComponentBeingPlaced, gap, binner, fitScore, netBoundsTable, minLoc, 6);
								theComponentBeingPlaced.setCenter(placedX - cWidth/2- gap, placedY + placedHeight/2);
								updateMinScore(theComponentBeingPlaced, gap, binner, fitScore, netBoundsTable, minLoc, 7);
							}
						} else if((mPlacementMode == 2)
							|| (mPlacementMode == 3) && (theAlreadyPlacedComponent.getPinCount() <= 3) && (theComponentBeingPlaced.getPinCount() <= 3)
							|| (mPlacementMode == 4) && (mGeneticOptimizer.getSwitchTimer() == true)) {
							
							// Pin-aligned candidates: for each pin of the placed part and each pin
							// of the moving part, the moving part is shifted so that its pin's
							// offset from getCenterLeft or getCenterBottom lines up with the
							// placed pin on one axis.
							int numOfPos = 1;
							for(Pin p: pinOfPlaced) {
								long pinX = p.getX();
								long pinY = p.getY();
								if (cWidth != placedWidth) { // stacking horizontally
									for (int k = 0;  k < numOfPos; k++){
										for(Pin pBeingPlaced :pinOfBeingPlaced ) {
											long x = pBeingPlaced.getX() - theComponentBeingPlaced.getCenterLeft();
											theComponentBeingPlaced.setCenter(pinX-x, placedY - cHeight/2- 
													gap - k*cHeight);
											updateMinScore(theComponentBeingPlaced, gap, binner, fitScore, netBoundsTable, minLoc, 8);
										}
										for(Pin pBeingPlaced :pinOfBeingPlaced ) {
											long x = pBeingPlaced.getX() - theComponentBeingPlaced.getCenterLeft();
											theComponentBeingPlaced.setCenter(pinX-x, placedY - cHeight/2- 
													gap - k*cHeight);
											updateMinScore(theComponentBeingPlaced, gap, binner, fitScore, netBoundsTable, minLoc, 8);
										}
									}
								} else { // In case of same width
									for(Pin pBeingPlaced :pinOfBeingPlaced ) {
										long x = pBeingPlaced.getX() - theComponentBeingPlaced.getCenterLeft();
										theComponentBeingPlaced.setCenter(pinX-x, placedY - cHeight/2- gap);
										updateMinScore(theComponentBeingPlaced, gap, binner, fitScore, netBoundsTable, minLoc, 10);
									}
									for(Pin pBeingPlaced :pinOfBeingPlaced ) {
										long x = theComponentBeingPlaced.getCenterLeft() - pBeingPlaced.getX();
										theComponentBeingPlaced.setCenter(pinX+x, placedY + placedHeight + cHeight/2+ gap);
										updateMinScore(theComponentBeingPlaced, gap, binner, fitScore, netBoundsTable, minLoc, 11);
									}
								} if (cHeight != placedHeight) { // aligning vertically.
									for (int k = 0; k < numOfPos; k++) {
										for(Pin pBeingPlaced :pinOfBeingPlaced ) {
											
											long y = theComponentBeingPlaced.getCenterBottom() - pBeingPlaced.getY();
											theComponentBeingPlaced.setCenter(placedX + placedWidth + cWidth/2+ 
													gap + k*cWidth, pinY+y );
											updateMinScore(theComponentBeingPlaced, gap, binner, fitScore, netBoundsTable, minLoc, 12);
										}
									}
									for (int k = 0; k < numOfPos; k++) {
										for(Pin pBeingPlaced :pinOfBeingPlaced ) {
											long y = theComponentBeingPlaced.getCenterBottom() - pBeingPlaced.getY();
											theComponentBeingPlaced.setCenter(placedX - cWidth/2- gap- k*cWidth, 
													pinY+y);
											updateMinScore(theComponentBeingPlaced, gap, binner, fitScore, netBoundsTable, minLoc, 13);
										}	
									}
								} else { // aligning heights
									for(Pin pBeingPlaced :pinOfBeingPlaced ) {
										long y = theComponentBeingPlaced.getCenterBottom() - pBeingPlaced.getY();
										theComponentBeingPlaced.setCenter(placedX + placedWidth + cWidth/2+ gap, pinY+y);
										updateMinScore(theComponentBeingPlaced, gap, binner, fitScore, netBoundsTable, minLoc, 14);
									}
									for(Pin pBeingPlaced :pinOfBeingPlaced ) {
										long y = theComponentBeingPlaced.getCenterBottom() - pBeingPlaced.getY();
										theComponentBeingPlaced.setCenter(placedX - cWidth/2- gap, pinY+y);
										updateMinScore(theComponentBeingPlaced, gap, binner, fitScore, netBoundsTable, minLoc, 15);
									}
								}
							}
							// Rotating after each placed component makes the candidates beside the
							// next one use a new orientation.
							theComponentBeingPlaced.rotateClock();
						}
					}
						// Moves the component to the lowest-scoring accepted location and then
						// adds its pins to the net table.
						theComponentBeingPlaced.setMirrorRotateLL(minLoc);
						fitScore = newScore(theComponentBeingPlaced, fitScore, netBoundsTable, true);
						
				}
				binner.insert(theComponentBeingPlaced, theComponentBeingPlaced.getBounds());

			}
			// The incremental fitScore only guides the choice of location; the returned fitness is
			// recomputed from scratch by totalScore.
			totalScore = totalScore(this, netBoundsTable);
			
			synchronized(mScores) {
				mScores.add((long) totalScore);
			}
			return totalScore;
		}
		
		
		/**
		 * A candidate is rejected if it overlaps an earlier component, breaks the parent bounds
		 * with gap, or fails withInBoundsComplex. Accepted candidates are scored without touching
		 * the table, and only a strictly lower score replaces minLoc, so ties keep the first
		 * found.
		 */
		public boolean updateMinScore(Component c, long gap, Binner<Component> binner,  
				long fitScore,long[][] netBoundsTable, ComponentLocation minLoc, int debug) {
			if(mGeneticOptimizer.getIsStoped()==true)
				return false;
			if(overlaps(c,gap,binner) || !c.withinBoundsWithGap() || !withInBoundsComplex(c))
			{
				outbound++;
				return false;
			}
			else{
				long score = newScore(c,fitScore,netBoundsTable, false);
				inbound++;
				if(score<minLoc.getScore()) {
					minLoc.updateLocation(c,score);
					if(mAnimation==true)
						test2.update(this);
				}
				return true;
			}
		}
		
		// true if the expanded component avoids every obstacle and lies within the parent shape.
		public boolean withInBoundsComplex(Component toBePlaced) {
			
				// The component's extent, grown by the edge gap on every side, must miss every
				// obstacle. For a non-rectangular parent, all four corners of the grown rectangle
				// must also lie inside the parent's transformed shape; a rectangular parent passes
				// here.
				APoint2D UR = new APoint2D(toBePlaced.getRight(),toBePlaced.getTop());
				APoint2D BL = new APoint2D(toBePlaced.getLeft(), toBePlaced.getBottom());
				long spacing = AutoPlace.getCToEdgeGap(null);
				ARect toBePlacedShape = new ARect(BL,UR);
				toBePlacedShape = toBePlacedShape.expandBy(spacing ,spacing);
				
				for(Obstacle o : db.getObjects(Obstacle.class)) {
					AGeom obs = o.getShape(0).getGeom();
					if(obs.intersects(toBePlacedShape)) {
						return false;
					}}
				Device parent = ((Device) toBePlaced.getObject()).getAParentDevice();
				AGeom shape = parent.getTransformedShape();
				if(shape instanceof ARect)
					return true;
				APoint2D[] increasedDevicePoints = toBePlacedShape.getPoints();
				for(APoint2D point : increasedDevicePoints) {
					if(!shape.intersects(point))
						return false;
				}

			return true;
		}
		

		/**
		 * Returns curScore plus the weighted growth of each net box caused by this component's
		 * pins. Pins with a negative index and nets weighted 0 are skipped, and unlisted nets
		 * weigh 1.0. With box x from 10 to 50, a pin at x 70 and weight 2, the score rises by 40
		 * and maxX becomes 70.
		 */
		public long newScore(Component c,long curScore, long[][] netBoundsTable, boolean updateTable) {
			Pin[] pins = c.getPins();
			Pin p;
			long[] start = new long[4];
			for(int i = 0; i<pins.length ; i++) {
				p=pins[i];
				if(p.index < 0)
					continue;
				long pinX = p.getX();
				long pinY = p.getY();
				long[] netBounds = new long[4];
				for(int k = 0;k<4;k++) {
					netBounds[k]=netBoundsTable[p.getIndex()][k];
				}
				Double weight = AutoPlace.net2Weight.get(p.net);
				if(weight == null)
					weight=1.0;
		
				if(weight == 0) {
					continue;
				}
				// An all-zero entry counts as an empty net, so the first pin only opens the box at
				// its own point at no cost.
				if(!Arrays.equals(netBounds, start)) {
				    if(pinX < netBounds[0]) {
				    	curScore = (long) (curScore + (netBounds[0] - pinX) * weight);
				    	netBounds[0] = pinX;
				    }else if(pinX > netBounds[1]) {
				    	curScore = (long) (curScore + (pinX - netBounds[1]) * weight);
				    	netBounds[1] = pinX;
				    }
				    
				    if(pinY < netBounds[2]) {
				    	curScore = (long) (curScore + (netBounds[2] - pinY) * weight);
				    	netBounds[2] = pinY;
				    }else if(pinY > netBounds[3]) {
				    	curScore = (long) (curScore + (pinY - netBounds[3]) * weight);
				    	netBounds[3] = pinY;
				    }			    
				}else {
					netBounds = new long[] {pinX,pinX,pinY,pinY};
				}
				// The table is written only when updateTable is true; trial candidates leave it
				// unchanged.
				if(updateTable)
					netBoundsTable[p.getIndex()] = netBounds;
			}
			return curScore;	
		}
		
		/**
		 * The table is zeroed and rebuilt from every pin of every component. Then each net's width
		 * plus height is summed without weights, so net weights affect where parts go but not this
		 * total.
		 */
		protected double totalScore(GreedyComponentListChromosome chrome, long[][] netBoundsTable) {
			double total = 0;

			for (long[] netTable : netBoundsTable) {
				netTable[0]=0;
				netTable[1]=0;
				netTable[2]=0;
				netTable[3]=0;
			}
			
			for (Component c : chrome) {
				for (Pin p : c.getPins()) {
					int netIndex = p.getIndex();
					// An entry whose minX and maxX are both zero is treated as not yet seen.
					if (netBoundsTable[netIndex][0] == 0 && netBoundsTable[netIndex][1] == 0) {
						netBoundsTable[netIndex][0] = p.getX();
						netBoundsTable[netIndex][1] = p.getX();
						netBoundsTable[netIndex][2] = p.getY();
						netBoundsTable[netIndex][3] = p.getY();
					} else {
						netBoundsTable[netIndex][0] = Math.min(p.getX(), netBoundsTable[netIndex][0]);
						netBoundsTable[netIndex][1] = Math.max(p.getX(), netBoundsTable[netIndex][1]);
						netBoundsTable[netIndex][2] = Math.min(p.getY(), netBoundsTable[netIndex][2]);
						netBoundsTable[netIndex][3] = Math.max(p.getY(), netBoundsTable[netIndex][3]);
					}
				}
			}
			
			long minY = Long.MAX_VALUE;
	        long maxY = Long.MIN_VALUE;

	        
			for (long[] netTable : netBoundsTable) {
				
				long x0 = netTable[0];
				long x1 = netTable[1];
				long y0 = netTable[2];
				long y1 = netTable[3];
				
				minY = Math.min(minY, y0);
				minY = Math.min(minY, y1);
				maxY = Math.max(maxY, y0);
				maxY = Math.max(maxY, y1);
				total += Math.abs(x1 - x0) + Math.abs(y1 - y0);
			}
			
			if (total == 300000000) {
		        if (maxY != minY) {
		        	ALog.logInfo("");
		        }
			}
			
			return total;
			
		}

		/**
		 * Builds the same min/max table as newScore from the components' current positions, with
		 * no placement and no cost.
		 */
		public long[][] findNetBounds() {
			int numberOfNets = get(0).getPins()[0].getNumberOfNets();

			long[][] netBoundsTable = new long[numberOfNets][4];

			Pin p;
			Pin[] pins;
			Component c;
			long[] start;
			long pinX;
			long pinY;
			for (int i = 0; i < size(); i++) {
				c = get(i);
				pins = c.getPins();
				// An all-zero array used to detect a net that has no pin yet.
				start = new long[4];

				for (int j = 0; j < pins.length; j++) {
					p = pins[j];

					if (p.index < 0)
						continue;
					pinX = p.getX();
					pinY = p.getY();
					long[] netBounds = new long[4];

					for (int k = 0; k < 4; k++) {
						netBounds[k] = netBoundsTable[p.getIndex()][k];
					}

					if (!Arrays.equals(netBounds, start)) {
						if (pinX < netBounds[0]) {
							netBounds[0] = pinX;
						} else if (pinX > netBounds[1]) {
							netBounds[1] = pinX;
						}

						if (pinY < netBounds[2]) {
							netBounds[2] = pinY;
						} else if (pinY > netBounds[3]) {
							netBounds[3] = pinY;
						}
					} else {
						netBounds = new long[] { pinX, pinX, pinY, pinY };
					}

					netBoundsTable[p.getIndex()] = netBounds;
				}
			}
			return netBoundsTable;
		}

		/**
		 * Scores the layout as it stands, without running the greedy placement that fitness
		 * performs.
		 */
		public double curFitness() {
			long[][] netBoundsTable = findNetBounds();
			return totalScore(this, netBoundsTable);
		}

		@Override
		public int length() {
			return this.size();
		}
		@Override
		public void updateCondition(String owner, long time) {
	
		}
		@Override
		public void endOfEpoch() {
			// Saves a picture of every chromosome when verbose, and the counter advances even when
			// no picture is written.
			for(AGeneticOptimizer.Individual i : mGeneticOptimizer.getChromosomes()) {
				if(mVerboseMode) {
					APUtils.makePicture((GreedyComponentListChromosome)i.getChromosome(), 
							mLearnDirName,  mEpoch, i.getCalculatedFitness(), 0);
				}
				mEpoch++;
			}
		}
		/**
		 * Uses reference identity over the inclusive range min..max.
		 */
		public boolean belong(Component elmt,GreedyComponentListChromosome chromosome, int min, int max) {
			for(int i = min; i<=max;i++) {
				if(chromosome.get(i)==elmt) {
					return true;
				}
			}
			return false;
		}
		
		public int minIndex(long[] array) {
			// Starting from 0 makes this return the index of the most negative value, or 0 when no
			// value is negative.
			long minVal = 0;
			int minIndx = 0;
			for(int k = 0; k<array.length;k++) {
				if(minVal>array[k]) {
					minVal = array[k];
					minIndx = k;
				}
			}
			return minIndx;
		}

		
	
		public boolean overlaps(Component toBePlaced, long gap, Binner<Component> binner) {
			// The binner branch is off, so overlap is always found by the linear scan.
			boolean useBinner = false;
			
	
			if(useBinner) {
				ARect r = new ARect(toBePlaced.left-gap/2,toBePlaced.bottom-gap/2, 
						toBePlaced.left+toBePlaced.width + gap/2,toBePlaced.bottom+toBePlaced.height+ gap/2);
				
				if( (binner.findAnyIntersect(r))!= null ) {
					return true;
				}
		
				else 
					return false;
			}
			// Only components before toBePlaced in list order are checked, which match those
			// already placed. toBePlaced must be an element of this list.
			int i = 0;
			Component placed = get(i);

			while (placed!= toBePlaced) {
				if (toBePlaced.intersectsWithGap(placed))
					return true;
				placed = get(++i);
			}
			return false;
		}
	}

	
	}
