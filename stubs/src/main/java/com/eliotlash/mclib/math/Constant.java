// Stand-in for GeckoLib's Molang math library: only what the mod calls.
package com.eliotlash.mclib.math;

/** A fixed number. */
public class Constant implements IValue {
    private final double value;

    public Constant(double value) {
        this.value = value;
    }

    @Override
    public double get() {
        return this.value;
    }

    @Override
    public String toString() {
        return String.valueOf(this.value);
    }
}
