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

@SuppressWarnings("serial")
public class BumpSignalPatternCheckerBoard implements BumpRatioOptimizer.SignalPatternSynthesis {

    LinkedList<PlaceableItem<DbObject>> toBePlaced = new LinkedList<PlaceableItem<DbObject>>();
    ArrayList<PlaceableItem<DbObject>> placed = new ArrayList<PlaceableItem<DbObject>>();
    HashSet<APoint2D> field = new HashSet<APoint2D>();
    HashSet<APoint2D> fullField = new HashSet<APoint2D>();
    HashSet<APoint2D> usedField = new HashSet<APoint2D>();
    List<Long> ys = new LinkedList<Long>();
    List<Long> xs = new LinkedList<Long>();
    /**
     * This is an index into xs. A value of 1 skips the first column entirely rather than shifting
     * parity, since startRow is still col % 2.
     */
    int startCol = 0;

    protected void setStartCol(int col) {
        this.startCol = col;
    }

    @Override
    public void init() {
        toBePlaced.clear();
        placed.clear();
        field.clear();
        fullField.clear();
        usedField.clear();
        xs.clear();
        ys.clear();
    }

    @Override
    public void go() {

        //generate a list of unique x/y col/row
        // the x and y values are sorted low -> high
        ys = fullField.stream().map(APoint2D::getY).distinct().sorted().collect(Collectors.toList());
        // Columns and rows come from the full field, so a point's parity depends on the whole
        // grid, not only on which points are still available.
        xs = fullField.stream().map(APoint2D::getX).distinct().sorted().collect(Collectors.toList());
        // When staggered, rows advance by 4 instead of 2. For example, with 8 rows, column 0 uses
        // row indices 0 and 4 and column 1 uses 1 and 5.
        boolean stagger = isStagger();

        //If the xs and ys are staggered (there are odd even missing points
        // then we need to account for that in the row incr.
        int rowIncr = stagger ? 4 : 2;

        //iterate over the columns
        for (int col = startCol; col < xs.size(); col++) {
            //get the current x value from the xs
            long x = xs.get(col);

            // checkerboard by starting at the first row of the column.
            // if this a col = 0 -> the startRow is 0
            // if this is a col = 1 -> the start row is 1
            // if startCol is set to 1 then, if col = 0
            // xs.get(0) would be skipped hence pattern changes.
            int startRow = col % 2;

            //iterate over rows skipping rowIncr if available.
            for (int row = startRow; row < ys.size() && !toBePlaced.isEmpty(); row += rowIncr) {
                //get the y value from the ys
                long y = ys.get(row);
                //search for this point
                //if the p.y == y && p.x == x
                for (APoint2D p : field) {
                    // if this is the point then place the next bump
                    // and remove the point from the field.
                    // if this is not the point we will try the next value
                    // looking for the point.
                    if (p.getY() == y && p.getX() == x) {
                        // Bumps are consumed from the head of the list, so placement order follows
                        // the list order given to setToBePlaced.
                        PlaceableItem<DbObject> bump = toBePlaced.get(0);
                        bump.place(p);
                        placed.add(bump);
                        toBePlaced.remove(bump);
                        //removing from the field is not strictly necessary
                        // but to avoid double placing, remove it and also
                        // keep track of the "field" as seen by this module.
                        field.remove(p);
                        // Only positions present in the available field are placed. Grid slots
                        // missing from it are passed over without using up a bump.
                        usedField.add(p);
                        break;
                    }
                }
            }
        }
    }

    protected boolean isStagger() {
        // test for the staggered pattern
        // if there are fewer than two rows there cannot be a stagger
        if (ys.size() < 2) {
            return false;
        }
        // Only the first two rows are checked. One column missing either of them makes the whole
        // field count as staggered.
        for (Long x : xs) {
            //iterate over 0 and 1
            for (int i = 0; i < 2; i++) {
                long y = ys.get(i);
                APoint2D p = new APoint2D(x.longValue(), y);
                // If either of the first two rows is missing here there is a stagger.
                if (!fullField.contains(p)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public String name() {
        return "Checker Board";
    }

    @Override
    public String description() {
        return null;
    }

    @Override
    public void setFullField(Set<APoint2D> field) {
        // The setters add to the existing contents, so init() must run before reuse or old points
        // and bumps remain.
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
        // This returns the live internal list, so a later init() also empties what the caller
        // holds.
        return this.placed;
    }

    @Override
    public HashSet<APoint2D> getFieldPlaced() {
        return this.usedField;
    }

    @SuppressWarnings("serial")
    public static class BumpSignalPatternCheckerBoard0 extends BumpSignalPatternCheckerBoard {

        @Override
        public String description() {
            return "Alternate rows and columns starting at row 0";

        }

        @Override
        public String name() {
            return "Checker Board 0";
        }

        @Override
        public void go() {
            // This must be set before super.go(), which reads startCol.
            setStartCol(0);
            super.go();
        }

    }

    @SuppressWarnings("serial")
    public static class BumpSignalPatternCheckerBoard1 extends BumpSignalPatternCheckerBoard {

        @Override
        public String description() {
            return "Alternate rows and columns starting at row 1";

        }

        @Override
        public String name() {
            return "Checker Board 1";
        }

        @Override
        public void go() {
            setStartCol(1);
            super.go();

        }

    }
}
