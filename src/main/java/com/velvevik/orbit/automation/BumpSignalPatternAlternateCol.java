/*
 * Places queued bumps onto free grid points column by column, visiting every other column on each
 * pass. Callers fill the queue and point sets through the setters, call go(), and then read
 * getPlaced and getFieldPlaced. Column order comes from the distinct sorted x values of the full
 * field, but only points in the available field are used, and each one is removed once filled. The
 * setters add to the existing collections, so init must clear them between runs. The two
 * subclasses only fix the starting column before delegating to go.
 */
package com.velvevik.orbit.automation;

import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.orbit.automation.placement.PlaceableItem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class BumpSignalPatternAlternateCol implements BumpRatioOptimizer.SignalPatternSynthesis {
    /**
     * The head of this queue is always placed next, so list order decides which bump gets which
     * point.
     */
    LinkedList<PlaceableItem<DbObject>> toBePlaced = new LinkedList<>();
    ArrayList<PlaceableItem<DbObject>> placed = new ArrayList<>();
    HashSet<APoint2D> field = new HashSet<>();
    HashSet<APoint2D> fullField = new HashSet<>();
    HashSet<APoint2D> usedField = new HashSet<>();
    int startCol;
    protected void setStartCol(int col) {
        startCol = col;
    }
    @Override
    public void init() {
        toBePlaced.clear();
        placed.clear();
        field.clear();
        fullField.clear();
        usedField.clear();
    }

    @Override
    public void go() {
        // Columns are indexed by their position in this sorted list, not by x value; for example,
        // x values 0, 10, 20 and 30 give indexes 0 to 3.
        List<Long> xCoords = fullField.stream().map(APoint2D::getX).distinct().sorted().collect(Collectors.toList());
        int iteration = 0;

        while (!toBePlaced.isEmpty()){
            // The counter reaches 3 on the third loop, so at most two passes run; bumps still
            // queued after that stay unplaced.
            if(++iteration==3){
                break;
            }
           int sCol;
            // With four columns and startCol 0, pass 1 visits indexes 0 and 2 and pass 2 visits 1
            // and 3. With startCol 1 the passes visit 1 and 3, then 2, so index 0 is not visited.
            if(iteration % 2 == 1){      //odd iteration: start at startCol
                sCol = startCol;
            }else{      //even iteration: start at the column after startCol
                sCol = startCol+1;
            }

            for (int col = sCol; col < xCoords.size(); col+=2) {
                long x = xCoords.get(col);
                boolean foundOneOnThisCol=true;
                // Each scan places the queue head on every available point with this x, in HashSet
                // iteration order rather than by y. After a scan that placed anything, one more
                // scan runs, finds no points left on this column, and the loop ends.
                while (foundOneOnThisCol && !toBePlaced.isEmpty()) {
                    foundOneOnThisCol=false;
                    HashSet<APoint2D> toBeRemoved = new HashSet<>();
                    for (APoint2D p : field) {
                        if (toBePlaced.isEmpty()) {
                            break;
                        }
                        if (p.getX() == x) {
                            PlaceableItem<DbObject> bump = toBePlaced.get(0);
                            bump.place(p);
                            placed.add(bump);
                            toBePlaced.remove(bump);
                            foundOneOnThisCol =true;
                            toBeRemoved.add(p);
                            usedField.add(p);
                        }
                    }

                    // Points are removed after the scan because removing them from field inside
                    // its for-each loop would throw ConcurrentModificationException.
                    field.removeAll(toBeRemoved);

                }

            }
        }
    }

    @Override
    public String name() {
        return "Every Other Col 1";
    }

    @Override
    public String description() {
        return null;
    }

    @Override
    public void setFullField(Set<APoint2D> field) {
        fullField.addAll(field);
    }

    @Override
    public void setAvailField(Set<APoint2D> field) {
        this.field.addAll(field);
    }

    @Override
    public void setToBePlaced(List<PlaceableItem<DbObject>> toBePlaced) {
        this.toBePlaced.addAll(toBePlaced);
    }

    @Override
    public ArrayList<PlaceableItem<DbObject>> getPlaced() {
        return placed;
    }

    @Override
    public HashSet<APoint2D> getFieldPlaced() {
        return usedField;
    }

    /**
     * Sets the start column to index 0 on every go, so it does not depend on any earlier
     * setStartCol call.
     */
    public static class BumpSignalPatternAlternateCol0 extends BumpSignalPatternAlternateCol{
        @Override
        public String description() {
            return "Alternate rows starting at column 0";
        }

        @Override
        public String name() {
            return "Alternate Col 0";
        }

        @Override
        public void go() {
            setStartCol(0);
            super.go();
        }
    }
    /**
     * Sets the start column to index 1 on every go, so the first pass takes indexes 1, 3 and so
     * on.
     */
    public static class BumpSignalPatternAlternateCol1 extends BumpSignalPatternAlternateCol{
        @Override
        public String description() {
            return "Alternate rows starting at column 1";
        }
        @Override
        public String name() {
            return "Alternate Col 1";
        }
        @Override
        public void go() {
            setStartCol(1);
            super.go();
        }
    }
}
