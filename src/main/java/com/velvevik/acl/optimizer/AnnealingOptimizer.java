/*
 * Runs one simulated-annealing step per optimize call over a pluggable personality. A lower cost
 * is always kept, a worse one with probability exp(-increase/temperature), and the temperature is
 * then multiplied by mDTemp.
 */
package com.velvevik.acl.optimizer;

public class AnnealingOptimizer {

  protected IterativeOptimizerPersonality mOpt;
  protected double mTemp;
  protected double mDTemp;

  public void setPersonality(IterativeOptimizerPersonality o) {
    mOpt = o;
  }
  protected void optimize() {
    double currentScore = mOpt.cost();
    mOpt.permute();
    double trialScore = mOpt.cost();

    double cost = trialScore - currentScore;
    if (cost < 0) {
      mOpt.accept();
    }
    else {
      double r = Math.random();
      double m = Math.exp(-cost / mTemp);
      if (r < m) {
        mOpt.accept();
      }
      else {
        mOpt.goback();
      }
    }
    mTemp = mTemp * mDTemp;
  }
}
