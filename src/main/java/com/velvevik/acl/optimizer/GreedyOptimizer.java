package com.velvevik.acl.optimizer;

/**
 * TODO: dumb, call to optimize finishes after single completed greedy
 * SIMULATED ANNEALING with out the Annealing part
 */
public class GreedyOptimizer {
  public void setPersonality(IterativeOptimizerPersonality o) {
    mOpt = o;
  }
  /**
   * Keeps each permutation that beats the initial cost c0 until permute returns false. Returns
   * final minus initial cost, so a negative value means improvement.
   */
  public double optimize() {
    mOpt.initialize();
    double c0 = mOpt.cost();
    while (mOpt.permute()) {
      if (mOpt.cost() < c0) {
        mOpt.accept();
      }
      else {
        mOpt.goback();
      }
    }
    double c1 = mOpt.cost();
    return (c1 - c0);
  }

  protected IterativeOptimizerPersonality mOpt;

}
