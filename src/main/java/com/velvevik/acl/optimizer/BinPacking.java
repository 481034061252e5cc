/*
 * Picks blocks whose sizes fill a 1D space exactly and returns their owners. Blocks are registered
 * with add1DBlock and the space with set1DSpace before solve1D runs.
 */
package com.velvevik.acl.optimizer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;

/*
 * 1D -space and blocks
 * 2D -rectangles
 * 3D? -nah
 */
public class BinPacking {

  protected static class MyBlock {
    Object owner;
    long size;
    public MyBlock(Object owner, long size) {
      this.owner = owner;
      this.size = size;
    }
  }

  LinkedList<MyBlock> available;
  LinkedList<MyBlock> solution;
  long space;

  public BinPacking() {
    available = new LinkedList<>();
    solution = new LinkedList<>();
    space = 0;
  }

  public void set1DSpace(long space) {
    this.space = space;
  }
  public void add1DBlock(Object owner, long size) {
    MyBlock b = new MyBlock(owner, size);
    available.add(b);
  }

  /** 1st fit approximation */
  public ArrayList<Object> solve1D() {
    // Returns null when no positive space is set, when no blocks were added, or when no start
    // index yields an exact fill.
    if (space <= 0) {
      return null;
    }
    else if (available.size() == 0) {
      return null;
    }
    Collections.sort(available, new AvailbleSorter());

    long spaceLeft = -1;
    // For each start index, blocks are taken largest first, and a block is taken again while it
    // still fits. With space 27 and blocks 25 and 3, start 0 leaves 2 and fails, while start 1
    // takes the 3 nine times and returns nine owners.
    for (int start = 0; start < available.size(); ++start) {
      solution.clear();
      spaceLeft = space;
      int i = start;
      MyBlock next = available.get(i);
      while (spaceLeft >= next.size) {
        spaceLeft -= next.size;
        solution.add(next);
        while ((spaceLeft < next.size) && (i < available.size() - 1)) {
          i++;
          next = available.get(i);
        }
      }
      if (spaceLeft == 0) {
        break;
      }
    }
    if (spaceLeft != 0) {
      return null;
    }
    ArrayList<Object> ret = new ArrayList<>();
    for (MyBlock b : solution) {
      ret.add(b.owner);
    }
    return ret;
  }

  protected static class AvailbleSorter implements Comparator<MyBlock> {
    @Override
    public int compare(MyBlock b0, MyBlock b1) {
      //high to low
      return Long.compare(b1.size, b0.size);
    }
  }

  public static void test() {
    BinPacking bp = new BinPacking();
    bp.set1DSpace(27);
    Long l0 = (long)25;
    Long l1 = (long)3;
    bp.add1DBlock(l0, l0);
    bp.add1DBlock(l1, l1);
  }
}
