/*
 * Searches orderings of a list by random swaps, keeping the lowest score the Goodness object gives
 * and each element's index in that best ordering.
 */
package com.velvevik.acl.optimizer;

import java.util.AbstractList;
import java.util.HashMap;

/**
 * User subclasses Goodness and passes it to this
 * class to extract the best score and ordering of this
 *
 */
public abstract class GoodnessFinder<E> {
  public static abstract class Goodness<E> {
    public abstract boolean hasNext();
    // inefficient if only partial list is changing
    public void reOrder(AbstractList<E> list) {
      int cnt = list.size();
      if (cnt <= 1) {
        return;
      }
      int index1 = 0;
      int index2 = 0;
      while (index1 == index2) {
        index1 = (int) Math.round(Math.random() * cnt);
        index2 = (int) Math.round(Math.random() * cnt);
        // get rid of floating point errors where will Rand to cnt
        if (index1 == cnt) {
          index1 = cnt - 1;
        }
        if (index2 == cnt) {
          index2 = cnt - 1;
        }
      }
      E e1 = list.get(index1);
      E e2 = list.get(index2);
      list.set(index2, e1);
      list.set(index1, e2);
    }

    public abstract double getGoodness(AbstractList<E> list);
  }

  public abstract void updateResult(double score);

  public GoodnessFinder(AbstractList<E> list, Goodness<E> f) {
    mList = list;
    mSorter = f;
  }
  public boolean go() {
    assert((mList != null) && (mSorter != null));
    if (mList.isEmpty()) {
      return false;
    }
    boolean foundSolution = false;
    // Swaps build on the current order, not the best one. A score of -1 marks an invalid ordering,
    // lower scores win, and updateResult sees the new score before mBestListScore changes.
    while (mSorter.hasNext()) {
      mSorter.reOrder(mList);
      double score = mSorter.getGoodness(mList);
      // todo: options to choose between collisions
      if (score == -1) {
        continue;
      }
      if (!foundSolution || (score < mBestListScore)) {
        updateResult(score);
        foundSolution = true;
        mBestListScore = score;
        mBestOrderList.clear();
        for (int i = 0, size = mList.size(); i < size; i++) {
          mBestOrderList.put(mList.get(i), i);
        }
      }
    }
    return foundSolution;
  }

  public void getBestOrderedList(AbstractList<E> bestOrderedList) {
    // Needs a recorded best order, since an element missing from mBestOrderList unboxes null and
    // throws. Each element at i is swapped to its recorded index within mList.
    for (int i = 0, size = mList.size(); i < size; i++) {
      E e1 = mList.get(i);
      int j = mBestOrderList.get(e1);
      if (i != j) {
        E e2 = mList.get(j);
        mList.set(j, e1);
        mList.set(i, e2);
      }
    }
  }

  public double getBestListScore(){
    return mBestListScore;
  }

  AbstractList<E> mList;
  Goodness<E> mSorter;

  /**
   * Equal elements share one key, so elements must be distinct for their positions to be kept.
   */
  HashMap<E, Integer> mBestOrderList = new HashMap<>();
  double mBestListScore = -1;
}
