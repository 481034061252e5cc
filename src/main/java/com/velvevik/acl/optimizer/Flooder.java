/*
 * Keeps a best-first frontier for a path search over caller-defined FloodSpace nodes. add stamps
 * cost, heuristic and a back link on the target and inserts it so the stack stays ordered by
 * descending cost + heuristic, letting pop return the lowest estimate. A hash of the same nodes
 * rejects re-adds that do not lower the cost.
 */
package com.velvevik.acl.optimizer;

import com.velvevik.acl.ALog;
import com.velvevik.acl.IterableIterator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Stack;

public class Flooder {
  public abstract static class FloodSpace {
    /**
     * Steps from the start; set only when a node is added with a non-null from.
     */
    public int nth;
    public FloodSpace prevNode;
    public double cost;
    public double heuristic;
  }

  public Flooder() {
    mFrontierStack = new Stack<>();
    mFrontierHash = new HashMap<>();
  }

  Stack<FloodSpace> mFrontierStack;
  /**
   * Keyed by the node's own equals and hashCode. pop leaves entries here, so a popped node can
   * come back only at a strictly lower cost.
   */
  HashMap<FloodSpace, FloodSpace> mFrontierHash;

  public Double add(FloodSpace from, FloodSpace to, double deltaCost, double heuristic) {
    if (to == null) {
      return null;
    }
    // not too sure what to do about weird cases where prevLoc has been floored already...
    // Given the discrete nature of this algorithm it would be odd
    double costToHere = 0;
    if (from != null) {
      costToHere = from.cost;
      to.nth = from.nth + 1;
    }
    double cost = costToHere + deltaCost;
    FloodSpace fs = mFrontierHash.get(to);
    if (fs != null) {
      if (!(fs.cost > cost)) {
        return null;
      }
      // Only the hash entry is replaced; the stack is not searched for the older node.
      mFrontierHash.remove(to);
    }
    mFrontierHash.put(to, to);

    to.prevNode = from;
    to.cost = cost;
    to.heuristic = heuristic;
    int size = mFrontierStack.size();
    int i;
    // TODO: use huristic and size calculation as a decision maker as to how far along to put this
    for (i = 0; i < size; ++i) {
      FloodSpace afs = mFrontierStack.get(i);
      if (afs.cost + afs.heuristic < cost + heuristic) {
        break;
      }
    }
    mFrontierStack.add(i, to);
    return cost;
  }

  public FloodSpace pop() {
    if (mFrontierStack.size() == 0) {
      return null;
    }
    FloodSpace fs = mFrontierStack.pop();
    return fs;
  }

  protected boolean validate() {
    for (int i = 1; i < mFrontierStack.size(); ++i) {
      if (mFrontierStack.get(i-1).cost < mFrontierStack.get(i).cost) {
        ALog.logError("Invalid Frontier");
        return false;
      }
    }
    return true;
  }


  public static class PathIterator implements IterableIterator<FloodSpace> {
    public PathIterator(FloodSpace from) {
      setFrom(from);
    }

    /**
     * Copies the chain from from back to the node with no prevNode, so iteration yields the
     * reached node first and the start last; later link changes do not affect it.
     */
    public void setFrom(FloodSpace from) {
      mResultsList = new ArrayList<>();
      FloodSpace n = from;
      while (n != null) {
        mResultsList.add(n);
        n = n.prevNode;
      }
      mNumResults = mResultsList.size();
      mCurResults = 0;
    }

    @Override
    public boolean hasNext() {
      return (mCurResults < mNumResults);
    }
    @Override
    public void remove() {
      throw new UnsupportedOperationException();
    }

    @Override
    public FloodSpace next() {
      if (!hasNext()) {
        throw new NoSuchElementException();
      }
      if (mCurResults < mNumResults) {
        FloodSpace e = mResultsList.get(mCurResults);
        mCurResults++;
        return e;
      }
      return null;
    }

    @Override
    public Iterator<FloodSpace> iterator() {
      // Returns itself, so it can be iterated only once.
      return this;
    }
    private int mNumResults;
    private int mCurResults;
    private ArrayList<FloodSpace> mResultsList;


  }

  public IterableIterator<FloodSpace> getBestPath(FloodSpace e) {
    return new PathIterator(e);

  }

  public static String toString(int x, int y) {
    return (x + "," + y);
  }

}
