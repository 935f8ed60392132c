/*
 * Immutable bundle of a target size, a ScaleMode and an Alignment, which MathUtils.rectScaledSpec
 * consumes in one call; equality covers all three fields.
 */
package com.lorrirel.utils.math;

public class SizeSpec {
    public final Size size;
    public final ScaleMode scaleMode;
    public final Alignment alignment;

    public SizeSpec(Size size, ScaleMode scaleMode, Alignment alignment) {
        this.size = size;
        this.scaleMode = scaleMode;
        this.alignment = alignment;
    }

    public SizeSpec(double width, double height, ScaleMode scaleMode, Alignment alignment) {
        this(new Size(width, height), scaleMode, alignment);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other)
            return true;

        if (!(other instanceof SizeSpec)) {
            return false;
        }

        SizeSpec otherSizeSpec = (SizeSpec) other;

        // Enum constants are singletons, so identity comparison is enough for alignment and
        // scaleMode.
        if (otherSizeSpec.alignment != this.alignment) {
            return false;
        }

        if (otherSizeSpec.scaleMode != this.scaleMode) {
            return false;
        }

        if (!otherSizeSpec.size.equals(this.size)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int hash = 31;
        hash = 7 * hash + this.size.hashCode();
        // Enum hashCode is identity-based, so this hash is stable within one run but can differ
        // between runs.
        hash = 19 * hash + this.scaleMode.hashCode();
        hash = 17 * hash + this.alignment.hashCode();
        return hash;
    }

    @Override
    public String toString() {
        return "( size=" + this.size + " scaleMode=" + this.scaleMode + " alignment=" + this.alignment + " )";
    }
}
