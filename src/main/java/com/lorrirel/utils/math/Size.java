/*
 * Immutable width and height pair in doubles, compared by exact bit pattern.
 */
package com.lorrirel.utils.math;

public class Size {
    public static final Size ZERO = new Size(0, 0);

    public final double width;
    public final double height;

    public Size(double width, double height) {
        this.width  = width;
        this.height = height;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof Size)) {
            return false;
        }

        Size otherSize = (Size)other;

        // Comparing doubleToLongBits makes NaN equal to NaN and 0.0 differ from -0.0, matching
        // Double.equals, so a Size can serve as a hash key.
        return (Double.doubleToLongBits(this.width)   == Double.doubleToLongBits(otherSize.width))
            && (Double.doubleToLongBits(this.height)  == Double.doubleToLongBits(otherSize.height));
    }

    @Override
    public int hashCode() {
        int hash = 7;
        long v1;
        long v2;
        v1 = Double.doubleToLongBits(this.width);
        v2 = Double.doubleToLongBits(this.height);
        // Folds each 64-bit pattern into an int the way Double.hashCode does, so sizes equal under
        // equals hash alike.
        hash = 17 * hash + (int)(v1 ^ (v1 >>> 32));
        hash = 31 * hash + (int)(v2 ^ (v2 >>> 32));
        return hash;
    }

    @Override
    public String toString() {
        return "( width=" + this.width + " height=" + this.height + " )";
    }
}
