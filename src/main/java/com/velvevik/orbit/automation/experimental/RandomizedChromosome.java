package com.velvevik.orbit.automation.experimental;

//This class is like the "class" of collections of locations you would use in an optimization method
/*Some key features of the algorithm:
mutation: randomly change a certain percentage of the placement locations of components (to get out of a local optimum)
crossing-over: combining parts of two collections of component locations to form a better collection of component locations
fitness: how "good" a collection of component locations is
*/
public interface RandomizedChromosome {

    //returns a chromosome with randomly changed x y rotate mirror properties
    public RandomizedChromosome mutate(double rate,int mutationInterval);

    //mate function: takes in two objects and combine the good chunks of placements of each chromosome into one
    public RandomizedChromosome mate(RandomizedChromosome r);

    //deep copy function
    public RandomizedChromosome deepCopy();

    //fitness
    public double fitness();

    //length function
    public int length();

    /**
     * Passes a named condition with a long value to the implementation. This interface fixes no
     * set of condition names.
     */
    public void updateCondition(String condition, long value);
}
