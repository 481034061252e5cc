package com.velvevik.orbit;

/**
 * Plain data structure holding the input for the IR drop server.
 */
class IRDropServerInput {
    public int Nx;
    public int Ny;

    /**
     * Indices into pinShapes. sinkPinShapeCurrent runs parallel to sinkPinShapeIndx.
     */
    public int[] srcPinShapeIndx;
    public int[] sinkPinShapeIndx;
    public double[] sinkPinShapeCurrent;

    // external load between pin shapes
    public int[] pinShapeConnRowId;
    public int[] pinShapeConnColId;
    public double[] pinShapeConnVal;

    public int[] metalLayers; // keep track of the corresponding layer for each metal shape
    public double[] layerSigLz; // i-th index is the product of layer i conductivity and thickness

    public double[][] metals;
    public double[][] metalCutouts;
    public int[] metalNumCutouts;

    public double[][] pinShapes;
    public int[][] metalPinShapes; // index of contacting pin shapes on each metal
    public String[] pinShapeNames;
}
