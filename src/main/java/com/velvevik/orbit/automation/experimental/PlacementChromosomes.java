/*
 * Generates and scores component placements on a rectangular board for a genetic optimizer, and
 * writes PNG snapshots of net bounding boxes. Two chromosome types hold the same kind of component
 * list but encode different things. RandomizedComponentListChromosome treats each component's own
 * coordinates as the genome. It keeps a coarse grid of cells so that crossover can take a
 * rectangular region from one parent. GreedyComponentListChromosome treats the list order as the
 * genome: its fitness places each non-fixed component, in turn, next to the components placed
 * before it. Both score a placement as the sum, over all nets, of the width plus height of the box
 * around that net's pins.
 */
package com.velvevik.orbit.automation.experimental;

import com.velvevik.acl.ALog;
import com.velvevik.acl.Stopwatch;
import com.velvevik.acl.geom.ARect;
import com.velvevik.acl.optimizer.genetic.Chromosome;
import com.velvevik.orbit.ui.core.DesignCanvas2D;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import javax.imageio.ImageIO;

public class PlacementChromosomes {
    
    /**
     * Renders one layout per call into a reused 1024x1024 ARGB image and saves it as a PNG.
     */
    static class ImageGeneration {
        protected DesignCanvas2D.XForm toImageFromWorld;
        protected int screenDimX = 1024;
        protected int screenDimY = 1024;
        protected Rectangle screenRect = new Rectangle();
        /**
         * Built in a field initializer, so it relies on screenDimX and screenDimY being declared
         * above it and already holding 1024.
         */
        BufferedImage myImage = new BufferedImage(screenDimX, screenDimY, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics;
        long experiment;
        
        public ImageGeneration(ARect worldRect) {
            // The screen rectangle covers the whole image, starting at the origin.
            screenRect = new Rectangle(0,0,screenDimX,screenDimY);
            toImageFromWorld.setWorld(worldRect);
            toImageFromWorld.setScreen(screenRect);
            experiment = 0;
        }
        
        /**
         * Clears the image to black, then draws one white line per net and writes the file. Each
         * line runs from (x0,y0) to (x1,y1), which is the diagonal of that net's bounding box.
         * Table rows use the layout x0, x1, y0, y1, which is why indices 2 and 1 are swapped in
         * when reading. IO failures are logged and not rethrown, so scoring continues even when
         * the PNG cannot be written.
         */
        public void update(String name, double score, long[][] netBoundsTable) {
            graphics = myImage.createGraphics();
            Color background = new Color(0,0,0);
            graphics.setPaint(background);
            Stroke stroke = new BasicStroke(1);
            graphics.setStroke(stroke);
            graphics.fillRect(0, 0, screenDimX, screenDimY);
            Color lineColor = new Color(255, 255,255);
            graphics.setPaint(lineColor);
            for (long[] bounds : netBoundsTable) {
                // Board coordinates are cast straight to pixel ints, so a 1-unit move on the board
                // is a 1-pixel move in the image.
                int x0 = (int) bounds[0];
                int y0 = (int) bounds[2];
                int x1 = (int) bounds[1];
                int y1 = (int) bounds[3];
                graphics.drawLine(x0, y0, x1, y1);
            }
            
            // For example, name "test" with experiment 0 writes test-0.png in the working
            // directory.
            File outputfile = new File(name+"-"+experiment+".png");
            try {
                ImageIO.write(myImage, "png", outputfile);
            }
            catch(IOException e) {
                ALog.logError(e);
            }

        }
        
        
        
    }
    
    /**
     * Benchmarks Java2D line drawing: 10 rounds of 1000 random white lines on a black 1024x1024
     * image, then saves it as saved.png.
     */
    public static void testImageSpeed() {
        int xDim= 1024;
        int yDim= 1024;
        BufferedImage myImage = new BufferedImage(xDim, yDim, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = myImage.createGraphics();
        Color background = new Color(0,0,0);
        graphics.setPaint(background);
        Stroke stroke = new BasicStroke(1);
        graphics.setStroke(stroke);
        graphics.fillRect(0, 0, 1024, 1024);
        Color lineColor = new Color(255, 255,255);
        graphics.setPaint(lineColor);
        long numExperiments = 10;
        long numWires = 1000;
        // Only the drawing loops are timed; the PNG encoding and write come after timer.stop().
        Stopwatch timer = Stopwatch.startTiming();
        for (int experiment = 0; experiment < numExperiments; experiment++) {
            for (int wire = 0; wire < numWires; wire++) {
                int x0 = (int) Math.floor(Math.random()*xDim);
                int y0 = (int) Math.floor(Math.random()*yDim);
                int x1 = (int) Math.floor(Math.random()*yDim);
                int y1 = (int) Math.floor(Math.random()*yDim);
                graphics.drawLine(x0, y0, x1, y1);
            }
        }
        
        timer.stop();
        ALog.logInfo("Image write time, elapsed time %s.", timer.elapsedStr());
       
        File outputfile = new File("saved.png");
        try {
        ImageIO.write(myImage, "png", outputfile);
        }
        catch(IOException e) {
            ALog.logError(e);
        }
    }
    
    /**
     * Genome is the components' own positions and rotations. The grid records which cells each
     * component covers, so mate can copy a whole board region from one parent. The grid must be
     * rebuilt with initializeGridOccupation after a bulk change, and kept current with
     * updateGridOccupation after a single move.
     */
    static class RandomizedComponentListChromosome extends ArrayList<Component> implements RandomizedChromosome{
        
        protected long boardHeight;
        protected long boardWidth;
        protected long gridVerticalSize;
        protected long gridHorizontalSize;
        /**
         * Indexed [column][row]. Each cell lists every component whose bounding box touches it, so
         * one component appears in several cells.
         */
        protected ArrayList<Component>[][] grid;
        protected ImageGeneration ig;
        
        /**
         * Board and cell sizes are in board units. Column count is boardWidth/gridHorizontalSize
         * with integer division, so a 1000-wide board with 300-wide cells has 3 columns and the
         * last 100 units fall outside the grid.
         */
        public RandomizedComponentListChromosome(long parentHeight, long parentWidth, long gridVerticalDimension, long gridHorizontalDimension) {
            boardHeight = parentHeight;
            boardWidth = parentWidth;
            gridVerticalSize = gridVerticalDimension;
            gridHorizontalSize = gridHorizontalDimension;
            ig = new ImageGeneration(new ARect(0,0,parentWidth,parentHeight));
            @SuppressWarnings("unchecked")
            ArrayList<Component>[][] newGrid = new ArrayList[(int) (boardWidth/gridHorizontalSize)][(int) (boardHeight/gridVerticalSize)];
            grid = newGrid;
            for (int i = 0; i < (int) (boardWidth/gridHorizontalSize); i++) {
                for (int j = 0; j < (int) (boardHeight/gridVerticalSize); j++) {
                    grid[i][j] = new ArrayList<Component>();
                }
            }
        }
        
        
        public String toString() {
            String buffer = "";
            for (Component c : this) {
                buffer = buffer + " " + c.getName();
            }
            return buffer;
        }
        
        public long getBoardHeight() {
            return boardHeight;
        }
        
        public long getBoardWidth() {
            return boardWidth;
        }
        
        public long getGridVerticalSize() {
            return gridVerticalSize;
        }
        
        public long getGridHorizontalSize() {
            return gridHorizontalSize;
        }
        
        public ArrayList<Component>[][] getGrid() {
            return grid;
        }
        
        /**
         * Moves mutationSize randomly chosen components, in place, each within a window around its
         * current spot. The same index may be picked more than once. Returns this object itself
         * rather than a copy.
         */
        public RandomizedChromosome mutate(double boxProportion, int mutationSize) {
            int sizeOfMutation = mutationSize;
            for (int i = 0; i < sizeOfMutation; i++) {
                // Uniform index in [0, length()); throws if the list is empty.
                int index = (int) Math.floor(Math.random()*this.length());
                Component c = this.get(index);
                singleRandomizedPlacement(boxProportion, c);
            }
            return this;
        }
        
        /**
         * Region crossover. Components of the first parent whose grid cells fall inside a random
         * rectangle of cells keep their exact positions in the child. Every other component takes
         * the coordinates its same-named counterpart has in the second parent, and is re-placed at
         * random if that spot collides. Both parents are expected to hold the same set of names.
         */
        public RandomizedChromosome mate(RandomizedChromosome chrom) {
            RandomizedComponentListChromosome parent1 = this;
            RandomizedComponentListChromosome parent2 = (RandomizedComponentListChromosome) chrom;
            // Dividing a random board coordinate by the cell size gives a column index in [0,
            // columns). For example, 0.47*1000/100 gives column 4.
            int gridX1 = (int) ((Math.random()*(this.boardWidth))/this.gridHorizontalSize);
            int gridX2 = (int) ((Math.random()*(this.boardWidth))/this.gridHorizontalSize);
            int gridY1 = (int) ((Math.random()*(this.boardHeight))/this.gridVerticalSize);
            int gridY2 = (int) ((Math.random()*(this.boardHeight))/this.gridVerticalSize);
            int minX = Math.min(gridX1, gridX2);
            int maxX = Math.max(gridX1, gridX2);
            int minY = Math.min(gridY1, gridY2);
            int maxY = Math.max(gridY1, gridY2);
            // Fresh child with empty grid cells; its cells are filled only by the
            // initializeGridOccupation call at the end.
            RandomizedComponentListChromosome child = new RandomizedComponentListChromosome(this.boardHeight, this.boardWidth, this.gridVerticalSize, this.gridHorizontalSize);
            // Starts as every component of the first parent; components copied from the rectangle
            // are removed, leaving those that still need a position.
            ArrayList<Component> tempComponentList = new ArrayList<Component>();
            for (Component c : parent1) {
                tempComponentList.add(c);
            }
            // Inclusive bounds, so the rectangle is at least one cell wide and tall.
            for (int i = minX; i <= maxX; i++) {
                for (int j = minY; j <= maxY; j++) {
                     for (Component c : parent1.getGrid()[i][j]) {
                         ALog.logDebug(c.getName());
                         child.add(c.deepCopy());
                         // Removal uses equals on the parent's component, not on the deep copy
                         // just added to the child.
                         tempComponentList.remove(c);
                    }
                }
            }
            
            // Orders by height minus width, ascending: c1 comes first when c1.h + c2.w < c2.h +
            // c1.w. For example, a 10-high, 40-wide part (-30) sorts before a 30 by 30 part (0).
            Collections.sort(tempComponentList, new Comparator<Component>() {
                public int compare(Component c1, Component c2) {
                    return Long.valueOf(c1.getHeight()+c2.getWidth()).compareTo(Long.valueOf(c2.getHeight()+c1.getWidth()));
                }
            });
            
            for (Component c : tempComponentList) {
                Component compCopy = c.deepCopy();
                Component next;
                // Linear search of the second parent by name. If no name matches, the loop stops
                // on the last component, whose coordinates are then used.
                Iterator<Component> iter = parent2.iterator();
                next =  iter.next();
                while (iter.hasNext() && !c.getName().equals(next.getName())) {
                    next =  iter.next();
                }
                // Copies position, rotation and mirror state from the matching component of the
                // second parent.
                compCopy.setCoordinates(next.getLeft(),next.getBottom(),next.getRotate(),next.getMirror());
                child.add(compCopy);
                // The copy is added before this test; overlaps skips it by identity, so it is only
                // compared against the other components.
                if (child.overlaps(compCopy)) {
                    child.singleRandomizedPlacement(compCopy);
                }
            }
         
            // The grid is filled only once all components are final, because the fallback
            // placement above does not update grid cells.
            child.initializeGridOccupation();
            return child;
        }

        /**
         * Copies every component in list order into a new chromosome with the same board and cell
         * sizes, then builds its grid from the copied positions.
         */
        public RandomizedChromosome deepCopy() {
            RandomizedComponentListChromosome clone = new RandomizedComponentListChromosome(this.boardHeight, this.boardWidth, this.gridVerticalSize, this.gridHorizontalSize);
            int i = 0;
            for (Component c : this) {
                clone.add(i++, c.deepCopy());
            }
            clone.initializeGridOccupation();
            return clone;
        }

        /**
         * Half-perimeter wirelength of the current layout. For each net, a box is grown around all
         * its pins, and the box's width plus height is added to the total. The net count is read
         * from the first pin of the first component. If that component has no pins the table is
         * empty and fitness is 0. Each call also writes a snapshot image through ig.
         */
        public double fitness() {
            long fitness = 0;
            int numberOfNets = 0;
            if (!Arrays.equals(this.get(0).getPins(), new Pin[0])) {
                numberOfNets = this.get(0).getPins()[0].getNumberOfNets();
            }
            long[][] netBoundsTable = new long[numberOfNets][4]; //first coordinate is the net index, second holds the bounding rect of the net: x0, x1, y0, y1
            for (Component c : this) {
                Pin[] pins = c.getPins();   
                long[] start = new long[4];
                for (Pin p : pins) {
                    // Pins with a negative index belong to no net and are skipped.
                    if (!(p.index < 0)) { 
                        long pinX = p.getX();
                        long pinY = p.getY();
                        long[] netBounds = new long[4];
                        for (int i = 0; i < 4; i++) {
                            netBounds[i] = netBoundsTable[p.getIndex()][i];  
                        }

                        // An all-zero row counts as a net not yet seen, so the first pin of a net
                        // sets the box to that single point.
                        if (!Arrays.equals(netBounds, start)) {
                            if (pinX < netBounds[0]) {
                                netBounds[0] = pinX;
                            } 
                            else if (pinX > netBounds[1]) {
                                netBounds[1] = pinX;
                            }
                            if (pinY < netBounds[2]) {
                                netBounds[2] = pinY;
                            } 
                            else if (pinY > netBounds[3]) {
                                netBounds[3] = pinY;
                            }
                        } else {
                            // initialize bounds
                            netBounds = new long[] {pinX,pinX,pinY,pinY};
                        }
                        // The row is replaced by the local copy, so the table only changes here.
                        netBoundsTable[p.getIndex()] = netBounds;
                    }
                }
                
               
            }
            // For example, a net with pins at (10,5) and (40,25) has bounds [10,40,5,25] and adds
            // 30 + 20 = 50.
            for (long[] bounds : netBoundsTable) {
                fitness = fitness + (bounds[1]-bounds[0])+(bounds[3]-bounds[2]);
            }
            // Renders the boxes just measured; the file name is fixed at "test".
            ig.update("test", fitness, netBoundsTable);
            return fitness;
        }

        public int length() {
            return this.size();
        }

        public void updateCondition(String owner, long time) {
            
        }
        
        /**
         * Places every component from scratch. The list is first sorted by the same
         * height-minus-width order used in mate. Each component gets a random quarter-turn
         * rotation and a random lower-left corner that keeps it on the board. A position is
         * redrawn until it no longer overlaps anything, for at most 1000 tries. After the last try
         * an error is logged and the last position is kept even if it overlaps. The grid is not
         * updated here.
         */
        public void randomizePlacement() {
            int maxTrial = 1000;
            Collections.sort(this, new Comparator<Component>() {
                public int compare(Component c1, Component c2) {
                    return Long.valueOf(c1.getHeight()+c2.getWidth()).compareTo(Long.valueOf(c2.getHeight()+c1.getWidth()));
                }
            });
            long parentHeight = this.boardHeight;
            long parentWidth = this.boardWidth;
            for (Component c : this) {
                // floor(random*4) is 0 to 3, so rotation is 0, 90, 180 or 270 degrees.
                float rotation = (float) Math.floor(Math.random()*(4))*90;
                c.setRotate(rotation);
                int count = 0;
                do {
                    // Range is [0, boardWidth - width), so the right edge stays inside the board.
                    long x = (long) ((Math.random()*(parentWidth-c.getWidth())));
                    long y = (long) ((Math.random()*(parentHeight-c.getHeight())));
                    c.setLL(x, y);
                    count++;
                    if (count >= maxTrial) {
                        ALog.logError("Could not generate a random placement.");
                        break;
                    }
                } while (this.overlaps(c));
            }
        }
        
        
        
        /**
         * Moves c to a random spot inside a window centered on its current lower-left corner,
         * after a random rotation. The window's sides are boxProportion times the board's width
         * and height. Each axis is redrawn until the part lies strictly inside the board; the
         * whole position is redrawn while it overlaps, up to 1000 times. Afterwards c's grid cells
         * are refreshed.
         */
        public void singleRandomizedPlacement(double boxProportion, Component c) {
            int maxTrial = 1000;
            // Board size comes from the first component's parent dimensions, not from the
            // boardWidth and boardHeight fields.
            long parentHeight = this.get(0).getParentHeight();
            long parentWidth = this.get(0).getParentWidth();
            float rotation = (float) Math.floor(Math.random()*(4))*90;
            c.setRotate(rotation);
            int count = 0;
            long x = 0;
            long y = 0;
            do {
                do {
                    long xInBox = (long) ((Math.random()*(boxProportion*parentWidth)));
                    // Window offset: with parentWidth 1000 and boxProportion 0.2, the window is
                    // 200 wide, so x = left - 100 + [0,200), giving left-100 to left+99.
                    x = xInBox + c.getLeft() - (long) (boxProportion*parentWidth)/2;
                    } while (!((x > 0) && (x+c.getWidth() < parentWidth)));
                do {
                    long yInBox = (long) ((Math.random()*(boxProportion*parentHeight)));
                    y = yInBox + c.getBottom() - (long) (boxProportion*parentHeight)/2;
                    } while (!((y > 0) && (y+c.getHeight() < parentHeight)));
                // The inner loops have no try limit, so a window that never fits inside the board
                // keeps them redrawing.
                c.setLL(x, y);
                count++;
                if (count >= maxTrial) {
                    ALog.logError("Could not generate a random placement.");
                    break;
                }
            } while (this.overlaps(c));
            // Runs even after the 1000-try limit, so the grid matches wherever c was left.
            updateGridOccupation(c);
        }
        
        /**
         * Moves c to a uniformly random spot anywhere on the board, after a random rotation. If
         * 1000 tries all overlap, the starting corner is restored, but the new rotation is kept.
         * The grid is not updated, so callers must rebuild it, as mate does.
         */
        public void singleRandomizedPlacement(Component c) {
            int maxTrial = 1000;
            long parentHeight = this.get(0).getParentHeight();
            long parentWidth = this.get(0).getParentWidth();
            long initialX = c.getLeft();
            long initialY = c.getBottom();
            float rotation = (float) Math.floor(Math.random()*(4))*90;
            c.setRotate(rotation);
            int count = 0;
            long x = 0;
            long y = 0;
            do {
                // Same range as in randomizePlacement: [0, board size minus part size) on each
                // axis.
                x = (long) (Math.floor(Math.random()*(parentWidth-c.getWidth())));
                y = (long) (Math.floor(Math.random()*(parentHeight-c.getHeight())));
                c.setLL(x, y);
                count++;
                if (count >= maxTrial) {
                    ALog.logError("Could not generate a random placement.");
                    // The original corner came from the pre-rotation position, so after a rotation
                    // it may still overlap.
                    c.setLL(initialX, initialY);
                    break;
                }
            } while (this.overlaps(c));
        }
            
        
        /**
         * True if c intersects any list member other than itself. The identity check means c may
         * already be in the list, as it is when called from mate.
         */
        public boolean overlaps(Component toBePlaced) {
            for (int i = 0; i < this.length(); i++) {
                Component placed = this.get(i);
                if (toBePlaced.intersects(placed) && (toBePlaced != placed)) {
                    return true;
                }
            }
            return false;
        }
        
        /**
         * Moves c's entries in the grid to match its current box. The old cells are taken from the
         * occupation lists stored on c, and c is removed from each of them. The new column range
         * is left/cell to right/cell, inclusive. For example, left 150 and right 320 with 100-wide
         * cells gives columns 1, 2 and 3. The new indices must fall inside the grid, so c must lie
         * within the board area the grid covers.
         */
        public void updateGridOccupation(Component c) {
            ArrayList<Integer> horizontalOccupation = c.getHorizontalOccupation();
            ArrayList<Integer> verticalOccupation = c.getVerticalOccupation();
            long left = c.getLeft();
            long bottom = c.getBottom();
            long right = c.getRight();
            long top = c.getTop();
            // Relies on c's stored occupation lists being the ones last recorded in this same
            // grid.
            for (int i : horizontalOccupation) {
                for (int j : verticalOccupation) {
                    grid[i][j].remove(c);
                }
            }
            // drop the old cells before recording the new ones
            horizontalOccupation.clear();
            verticalOccupation.clear();
            // Integer division maps a coordinate to the cell that contains it; a box edge exactly
            // on a cell boundary also counts the next cell.
            for (long i = left/gridHorizontalSize; i <= right/gridHorizontalSize; i++) {
                horizontalOccupation.add((int)i);
            }
            
            for (long i = bottom/gridVerticalSize; i <= top/gridVerticalSize; i++) {
                verticalOccupation.add((int)i);
            }
            // The same list objects were cleared and refilled; storing them back keeps c's record
            // in step even if the getters return copies.
            c.setHorizontalOccupation(horizontalOccupation);
            c.setVerticalOccupation(verticalOccupation);
            // c is added once to every cell in the column-by-row rectangle it covers.
            for (int i : horizontalOccupation) {
                for (int j : verticalOccupation) {
                    grid[i][j].add(c);
                }
            }
        }

        /**
         * Records every component in the grid from its current box, using new occupation lists.
         * Cells are only added to and never cleared, so this must run on a chromosome whose grid
         * is still empty, as in deepCopy and mate.
         */
        public void initializeGridOccupation() {
            for (Component c : this) {
                ArrayList<Integer> horizontalOccupation = new ArrayList<Integer>();
                ArrayList<Integer> verticalOccupation = new ArrayList<Integer>();
                long left = c.getLeft();
                long right = c.getRight();
                long bottom = c.getBottom();
                long top = c.getTop();
                // Same inclusive cell range as in updateGridOccupation.
                for (long i = left/gridHorizontalSize; i <= right/gridHorizontalSize; i++) {
                    horizontalOccupation.add((int)i);
                }
                
                for (long i = bottom/gridVerticalSize; i <= top/gridVerticalSize; i++) {
                    verticalOccupation.add((int)i);
                }
                c.setHorizontalOccupation(horizontalOccupation);
                c.setVerticalOccupation(verticalOccupation);
                for (int i : horizontalOccupation) {
                    for (int j : verticalOccupation) {
                        grid[i][j].add(c);
                    }
                }
            }
        }
        
       
      
    }
    
    
    /**
     * Genome is the list order. The first fixedElements entries keep their positions. fitness lays
     * out each later component next to those already placed, choosing among candidate spots and
     * rotations, and then scores the whole layout. mutate and mate only reorder entries at or
     * after fixedElements.
     */
    static class GreedyComponentListChromosome extends ArrayList<Component> implements Chromosome {
        /**
         * Drawing target used only by newScoreByImage.
         */
        BufferedImage myImage = new BufferedImage(1024, 1024, BufferedImage.TYPE_INT_ARGB);
        
        /**
         * Number of leading list entries with fixed positions; mutate and mate leave them in
         * place.
         */
        protected int fixedElements;
        
        public int getNbFixedElements() {
            return fixedElements;
        }
        
        public void setFixedElements(int nb) {
            this.fixedElements = nb;
        }

        @Override
        public void endOfEpoch() {
        }

        /**
         * Swaps two distinct non-fixed positions in a deep copy, so this chromosome is unchanged.
         * For example, with 2 fixed and 6 in total, both positions come from 2 to 5. If there are
         * fewer than two non-fixed entries, the copy is returned unswapped.
         */
        @Override
        public Chromosome mutate() {
            GreedyComponentListChromosome mutant = (GreedyComponentListChromosome) this.deepCopy();
            int p1 = 0;
            int p2 = 0;
            int nonFixedSize = mutant.length() - this.fixedElements;
            // only do the following if non fixed elements is big enough to do meaningful shuffling
            if (nonFixedSize > 1) {
                // Redraws until the two positions differ. Both start at 0, and 0 is never drawn
                // when fixedElements is at least 1, which guarantees at least one draw.
                while (p1 == p2) {
                    p1 = fixedElements + (int) (Math.floor(Math.random()*(nonFixedSize)));
                    p2 = fixedElements + (int) (Math.floor(Math.random()*(nonFixedSize)));
                }
                Component temp = mutant.get(p1);
                mutant.set(p1, mutant.get(p2));
                mutant.set(p2, temp);
            }
            return mutant;
        }

        /**
         * Order crossover. The child takes the first parent's entries between two random cut
         * points, at the same positions. All other positions are filled, in order, with the second
         * parent's entries that are not in that slice. Membership is by object identity, and the
         * child shares component objects with both parents rather than copying them.
         */
        @Override
        public Chromosome mate(Chromosome c) {
            GreedyComponentListChromosome parent1 = this;
            GreedyComponentListChromosome parent2 = (GreedyComponentListChromosome) c;
            int nonFixedSize = parent1.length() - this.fixedElements;
            // Cuts fall in [fixedElements, length); the slice between them is inclusive at both
            // ends.
            int cut1 = fixedElements + (int) (Math.random()*(nonFixedSize));
            int cut2 = fixedElements + (int) (Math.random()*(nonFixedSize));
            int min = Math.min(cut1, cut2);
            int max = Math.max(cut1, cut2);
            // Built with the no-argument constructor, so nothing is copied from either parent
            // except the list entries.
            GreedyComponentListChromosome child = new GreedyComponentListChromosome();
            int k = 0;
            // Index k walks the second parent, skipping entries already taken from the first
            // parent's slice.
            for (int i=0; i < min ;i++) {
                while (belong(parent2.get(k), parent1, min, max)) {
                    k++;
                }
                child.add(parent2.get(k));
                k++;
            }
            // Slice entries keep their index, so the child's slice lines up with the first
            // parent's.
            for (int i=min; i <= max;i++) {
                child.add(parent1.get(i));
            }
            // Fills the tail from where k stopped, continuing the second parent's order after the
            // head positions.
            for (int i=max+1;i < this.length();i++) {
                while (belong(parent2.get(k), parent1, min, max)) {
                    k++;
                }
                child.add(parent2.get(k));
                k++;
            }
            return child;
        }

        /**
         * Deep-copies each component in order and carries over the fixed-element count.
         */
        @Override
        public Chromosome deepCopy() {
            GreedyComponentListChromosome clone = new GreedyComponentListChromosome();
            int i = 0;
            for (Component c : this) {
                clone.add(i++, c.deepCopy());
                clone.setFixedElements(this.fixedElements);
            }
            return clone;
        }

        /**
         * Greedy layout and score. Fixed components seed the net bounding boxes. Each later
         * component, in list order, tries every candidate spot next to every earlier component in
         * each of four rotations. It keeps the best legal candidate recorded in minLoc and adds
         * its pins to the boxes. The return value is totalScore, recomputed over the final
         * positions. The call moves components, so it changes this chromosome's layout.
         */
        @Override
        public double fitness() {
            long fitScore = 0;
            
            Component first = this.get(0);
            // Net count comes from the first pin of the first component, so that component must
            // have at least one pin.
            int numberOfNets = first.getPins()[0].getNumberOfNets();
            long[][] netBoundsTable = new long[numberOfNets][4]; //first coordinate is the net number, second four coordinates are location of bounding rect~ so x0, x1, y0, y1
            // Fixed components are not moved; newScore only grows the boxes around their pins.
            for (int i = 0; i < this.fixedElements; i++) {
                Component c = this.get(i);
                fitScore = newScore(c, fitScore, netBoundsTable, true);
            } 
            double totalScore = 0;
            for (int i = this.fixedElements; i < this.length(); i++) {
                Component theComponentBeingPlaced = this.get(i);
                // Reached only when fixedElements is 0: the first component has nothing to sit
                // next to, so it is centered on the board.
                if (i == 0) {
                    theComponentBeingPlaced.setCenter(first.getParentWidth()/2, first.getParentHeight()/2);
                    fitScore = newScore(theComponentBeingPlaced, fitScore, netBoundsTable, true);
                } else {
                    // Keeps the best candidate across all earlier components and rotations for
                    // this one component.
                    ComponentLocation minLoc = new ComponentLocation();
                    
                    for (int j = 0; j < i; j++) {
                        Component theAlreadyPlacedComponent = this.get(j); 
                        long placedX = theAlreadyPlacedComponent.getLeft();
                        long placedY = theAlreadyPlacedComponent.getBottom();
                        long placedHeight = theAlreadyPlacedComponent.getHeight();
                        long placedWidth = theAlreadyPlacedComponent.getWidth();
                        // Clearance required between this pair of components, used as the spacing
                        // in every candidate spot.
                        long gap = AutoPlace.getCCGap(theAlreadyPlacedComponent, theComponentBeingPlaced);
                        // try every side of the placed component in each of the four rotations
                        for (int h = 0; h < 4; h++) {
                            // Read again on each of the four turns, because a quarter turn can
                            // change width and height.
                            long cHeight = theComponentBeingPlaced.getHeight();
                            long cWidth = theComponentBeingPlaced.getWidth();
                            // When widths differ, three alignments are tried along each horizontal
                            // edge; with equal widths they would all be the same spot, so only one
                            // is tried.
                            if (cWidth != placedWidth) {
                                // place top
                                for (int k = 0; k < 3; k++) {
                                    // k = 0, 1, 2 aligns left edges, centers midway, then aligns
                                    // right edges. For example, a 60-wide part at x = 100 and a
                                    // 20-wide candidate give centers 110, 130 and 150. These spans
                                    // are 100-120, 120-140 and 140-160. The y value sits the
                                    // candidate just past the placed part's bottom edge (placedY),
                                    // with gap between them.
                                    theComponentBeingPlaced.setCenter(placedX+cWidth/2+k*(placedWidth-cWidth)/2, placedY-cHeight/2-gap);
                                    updateMinScore(theComponentBeingPlaced, fitScore, netBoundsTable, minLoc);
                                }
                                for (int k = 0; k < 3; k++) {
                                    // Same three alignments, past the placed part's top edge at
                                    // placedY + placedHeight.
                                    theComponentBeingPlaced.setCenter(placedX+cWidth/2+k*(placedWidth-cWidth)/2, placedY+placedHeight+cHeight/2+gap);
                                    updateMinScore(theComponentBeingPlaced, fitScore, netBoundsTable, minLoc);
                                }
                            } else {
                                // place top
                                theComponentBeingPlaced.setCenter(placedX+placedWidth/2, placedY-cHeight/2-gap);
                                updateMinScore(theComponentBeingPlaced, fitScore, netBoundsTable, minLoc);
                                // place bottom
                                theComponentBeingPlaced.setCenter(placedX+placedWidth/2, placedY+placedHeight+cHeight/2+gap);
                                updateMinScore(theComponentBeingPlaced, fitScore, netBoundsTable, minLoc);
                            } 
                            // Same idea on the vertical edges: three alignments when heights
                            // differ, else one centered spot per side.
                            if (cHeight != placedHeight) {
                                // place right
                                for (int k = 0; k < 3; k++) {
                                    // k = 0, 1, 2 aligns bottoms, centers midway, or aligns tops.
                                    // The x value sits the candidate past the right edge with gap
                                    // between them; the next loop uses the left edge.
                                    theComponentBeingPlaced.setCenter(placedX+placedWidth+cWidth/2+gap, placedY+cHeight/2+k*(placedHeight-cHeight)/2);
                                    updateMinScore(theComponentBeingPlaced, fitScore, netBoundsTable, minLoc);
                                }
                                
                                for (int k = 0; k < 3; k++) {
                                    theComponentBeingPlaced.setCenter(placedX-cWidth/2-gap, placedY+cHeight/2+k*(placedHeight-cHeight)/2);
                                    updateMinScore(theComponentBeingPlaced, fitScore, netBoundsTable, minLoc);
                                }
                            } else {
                                theComponentBeingPlaced.setCenter(placedX+placedWidth+cWidth/2+gap, placedY+placedHeight/2);
                                updateMinScore(theComponentBeingPlaced, fitScore, netBoundsTable, minLoc);
                                theComponentBeingPlaced.setCenter(placedX-cWidth/2-gap, placedY+placedHeight/2);
                                updateMinScore(theComponentBeingPlaced, fitScore, netBoundsTable, minLoc);
                            }
                           
                            // Four clockwise turns over the loop bring the part back to its
                            // starting rotation before the next placed component is tried.
                            theComponentBeingPlaced.rotateClock();
                        }
                    }
                    // Applies the chosen position, rotation and mirror; newScore then adds its
                    // pins to the net boxes so later components see them.
                    theComponentBeingPlaced.setMirrorRotateLL(minLoc);
                    fitScore = newScore(theComponentBeingPlaced, fitScore, netBoundsTable, true);
                }
            }
            // Rebuilds every box from all final pin positions; the running fitScore is not what is
            // returned.
            totalScore = this.totalScore(this, netBoundsTable);
            return totalScore;
        }
        
        /**
         * A candidate counts only if it stays inside the board with its gap and clears every
         * component earlier in the list. The score used for the comparison is the constant 1, so
         * whether the candidate replaces minLoc depends only on the score minLoc already holds.
         */
        public void updateMinScore(Component c, long fitScore, long[][] netBoundsTable, ComponentLocation minLoc) {
            if (c.withinBoundsWithGap() && !this.overlaps(c)) {
                long score = 1;
                if (score < minLoc.getScore()) {
                    minLoc.updateLocation(c, score);
                }
            } 
        }
        
        /**
         * Paints a fixed gray 100 by 10 rectangle at the image origin and returns 1; c and the
         * table are not read.
         */
        public long newScoreByImage(Component c, long[][] netBoundsTable) {
            Graphics2D graphics = myImage.createGraphics();
            Color color = new Color(50, 50,50);
            Stroke stroke = new BasicStroke(1);
            graphics.setStroke(stroke);
            graphics.setPaint(color);
            graphics.fill(new Rectangle(0,0,100,10));
            return 1;
        }
        
        /**
         * Incremental wirelength: returns curScore plus how far c's pins push out each net's
         * bounding box. For example, a box [10,40,5,25] and a pin at (50,0) add 10 in x and 5 in
         * y, giving 15 and a new box [10,50,0,25]. The first pin of a net adds nothing and only
         * starts the box. With updateTable false the table is left as it was, so the result is
         * only an estimate.
         */
        public long newScore(Component c, long curScore, long[][] netBoundsTable, boolean updateTable) {
             Pin[] pins = c.getPins();
            long[] start = new long[4];
            for (Pin p : pins) {
                if (!(p.index  < 0 )) {            
                    long pinX = p.getX();
                    long pinY = p.getY();
                    long[] netBounds = new long[4];
                    for (int i = 0; i < 4; i++) {
                        netBounds[i] = netBoundsTable[p.getIndex()][i];  
                    }
                    // The weight is only checked for zero: a zero-weight net is left out
                    // completely, and any other weight counts the same as 1. Nets missing from the
                    // map are treated as weight 1.
                    Double weight = AutoPlace.net2Weight.get(p.net);
                    if (weight == null) {
                        weight = 1.0;
                    }
                    if (weight.doubleValue() != 0) {
                        // An all-zero row marks a net not yet seen, as in findNetBounds.
                        if (!Arrays.equals(netBounds, start)) {
                            if (pinX < netBounds[0]) {
                                curScore = curScore + netBounds[0] - pinX; 
                                netBounds[0] = pinX;
                            } 
                            else if (pinX > netBounds[1]) {
                                curScore = curScore + pinX - netBounds[1]; 
                                netBounds[1] = pinX;
                            }
                            if (pinY < netBounds[2]) {
                                curScore = curScore + netBounds[2] - pinY; 
                                netBounds[2] = pinY;
                            } 
                            else if (pinY > netBounds[3]) {
                                curScore = curScore + pinY - netBounds[3]; 
                                netBounds[3] = pinY;
                            }
                        } else {
                            // initialize bounds
                            netBounds = new long[] {pinX,pinX,pinY,pinY};
                        }
                        // netBounds is a copy or a new array, so skipping this assignment leaves
                        // the caller's table unchanged.
                        if (updateTable) {
                            netBoundsTable[p.getIndex()] = netBounds;
                        }
                    }
                }
            }
            return curScore;
        }
        
       
        /**
         * Rebuilds every net box from scratch over all pins of chrome and returns the sum of box
         * width plus height. The passed table is zeroed and overwritten, so its previous contents
         * are lost.
         */
        protected static double totalScore(GreedyComponentListChromosome chrome, long[][] netBoundsTable){
            double total = 0;
            // Zeroing is needed because the pass below treats x0 and x1 both 0 as a net not yet
            // seen.
            for (long[] netTable : netBoundsTable) {
                netTable[0] = 0;
                netTable[1] = 0;
                netTable[2] = 0;
                netTable[3] = 0;                
            }
            for (Component c : chrome) {
                for (Pin p : c.getPins()) {
                    int netIndex = p.getIndex();
                    // Unlike newScore, this pass does not skip pins by index sign or by net
                    // weight.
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
                // Math.abs keeps each term non-negative whatever order the values were stored in.
                total = total + (Math.abs(x1-x0) + Math.abs(y1-y0));
            }
            if (total == 3e8) {
                if (!(maxY == minY)) {
                    ALog.logInfo("");
                }
            }
            return total;
        }
        
        /**
         * Builds a table of net bounding boxes from current pin positions without moving anything.
         * It uses the same seen and unseen rule and the same row layout as
         * RandomizedComponentListChromosome.fitness.
         */
        public long[][] findNetBounds() {
            int numberOfNets = this.get(0).getPins()[0].getNumberOfNets();
            long[][] netBoundsTable = new long[numberOfNets][4]; //first coordinate is the net index, second holds the bounding rect of the net: x0, x1, y0, y1
            for (Component c : this) {
                Pin[] pins = c.getPins();   
                long[] start = new long[4];
                for (Pin p : pins) {
                    if (!(p.index < 0)) { 
                        long pinX = p.getX();
                        long pinY = p.getY();
                        long[] netBounds = new long[4];
                        for (int i = 0; i < 4; i++) {
                            netBounds[i] = netBoundsTable[p.getIndex()][i];  
                        }

                        if (!Arrays.equals(netBounds, start)) {
                            if (pinX < netBounds[0]) {
                                netBounds[0] = pinX;
                            } 
                            else if (pinX > netBounds[1]) {
                                netBounds[1] = pinX;
                            }
                            if (pinY < netBounds[2]) {
                                netBounds[2] = pinY;
                            } 
                            else if (pinY > netBounds[3]) {
                                netBounds[3] = pinY;
                            }
                        } else {
                            // initialize bounds
                            netBounds = new long[] {pinX,pinX,pinY,pinY};
                        }
                        netBoundsTable[p.getIndex()] = netBounds;
                    }
                }
            }
            return netBoundsTable;
        }
    
        /**
         * Score of the layout as it stands, with no greedy placement: the boxes are measured and
         * then summed by totalScore.
         */
        public double curFitness() {
            long[][] netBoundsTable = findNetBounds();
            return totalScore(this, netBoundsTable);
        } 
            
        public int length() {
            return this.size();
        }

        public void updateCondition(String owner, long time) {
            
        }
        
        /**
         * Identity check for whether elmt sits in chromosome between indices min and max
         * inclusive; mate relies on it so no component object is used twice.
         */
        public static boolean belong(Component elmt, GreedyComponentListChromosome chromosome, int min, int max) {
            for (int i=min;i<=max;i++) {
                if (chromosome.get(i) == elmt) {  
                    return true;
                }
            }
            return false;
        }
        
        /**
         * Scans from a starting minimum of 0, so only a negative entry can be selected. Returns
         * the index of the smallest such entry, or 0 if none is negative.
         */
        public int minIndex(long[] array) {
            long minVal = 0;
            int minIndx = 0;
            for (int k=0; k < array.length; k++) {
                if (minVal > array[k]) {
                    minVal = array[k];
                    minIndx = k;
                }
            }
            return minIndx;
        }
        
        /**
         * Tests c against the components that come before it in the list, meaning those already
         * placed in greedy order, using the gap-aware intersection. Index 0 is checked twice
         * because of the post-increment. c must be in the list, since the scan stops only on
         * reaching it.
         */
        public boolean overlaps(Component toBePlaced) {
            int i = 0;
            Component placed = get(i);
            // Stops on identity, so components after c in the list, which are not yet placed, are
            // never compared.
            while (placed != toBePlaced) {
                if (toBePlaced.intersectsWithGap(placed)) {
                    return true;
                }
                placed = get(i++);
            }
            return false;
        }
        
    }
    
    
   
}
