package com.velvevik.orbit;

/**
 * Plain data structure that is converted into JSON by passing it into Gson().
 */
class IRDropInput {
    /**
     * Grid resolution of the plane along x and y.
     */
    public int Nx;
    public int Ny;
    public double sig;
    public double Lz;
    public double[] outline;
    public double[][] holes;
    public double[][] sources;
    public double[][] sinks;
    public double[] sinkCurrents;
}
