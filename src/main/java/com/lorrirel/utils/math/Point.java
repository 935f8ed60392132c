/*
 * Immutable 2D point of doubles whose equality and hash both work on the raw bit patterns of x and
 * y, so the two stay consistent.
 */
package com.lorrirel.utils.math;

public class Point {
    public static final Point ZERO = new Point(0, 0);

    public final double x;
    public final double y;

    public Point(double x, double y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof Point)) {
            return false;
        }

        Point otherPoint = (Point)other;

        // Comparing bits rather than values makes NaN equal to NaN and keeps 0.0 apart from -0.0,
        // unlike ==.
        return (Double.doubleToLongBits(this.x) == Double.doubleToLongBits(otherPoint.x))
            && (Double.doubleToLongBits(this.y) == Double.doubleToLongBits(otherPoint.y));
    }

    @Override
    public int hashCode() {
        int hash = 7;
        long v1;
        long v2;
        v1 = Double.doubleToLongBits(this.x);
        v2 = Double.doubleToLongBits(this.y);
        // For ZERO both bit patterns are 0, so hash becomes 17*7 = 119 and then 31*119 = 3689.
        hash = 17 * hash + (int)(v1 ^ (v1 >>> 32));
        hash = 31 * hash + (int)(v2 ^ (v2 >>> 32));
        return hash;
    }

    @Override
    public String toString() {
        return "( x=" + this.x + " y=" + this.y + " )";
    }
}
