/*
 * Immutable rectangle made of an origin Point and a Size, with edge getters derived from them and
 * value equality over both parts.
 */
package com.lorrirel.utils.math;

public class Rect {
    public static final Rect ZERO = new Rect(Point.ZERO, Size.ZERO);

    public final Point origin;
    public final Size size;

    public Rect(Point origin, Size size) {
        this.origin = origin;
        this.size = size;
    }

    public Rect(double x, double y, double width, double height) {
        this(new Point(x, y), new Size(width, height));
    }

    public double getLeft() {
        return this.origin.x;
    }

    public double getTop() {
        return this.origin.y;
    }

    /**
     * Right and bottom are origin plus extent, so a negative width or height places them left of
     * or above the origin.
     */
    public double getRight() {
        return this.origin.x + this.size.width;
    }

    public double getBottom() {
        return this.origin.y + this.size.height;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof Rect)) {
            return false;
        }

        Rect otherRect = (Rect)other;

        // Equality relies on Point.equals and Size.equals; null parts would throw here and in
        // hashCode.
        if (!otherRect.origin.equals(this.origin)) return false;
        if (!otherRect.size.equals(this.size)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        // Hashes the same two parts that equals compares, so equal rects hash alike.
        hash = 17 * hash + this.origin.hashCode();
        hash = 31 * hash + this.size.hashCode();
        return hash;
    }

    @Override
    public String toString() {
        return "( origin=" + this.origin + " size=" + this.size + " )";
    }
}
