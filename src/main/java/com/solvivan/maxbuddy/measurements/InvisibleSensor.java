package com.solvivan.maxbuddy.measurements;

/**
 * This identifies a virtual sensor that should be invisible in the cube.
 */
public interface InvisibleSensor
{
}
