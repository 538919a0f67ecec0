// Stand-in for GeckoLib's Molang math library: only what the mod calls.
package com.eliotlash.mclib.math;

/** A value that can be evaluated: a number or a Molang expression. */
public interface IValue {
    double get();
}
