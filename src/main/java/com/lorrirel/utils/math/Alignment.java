/*
 * Names nine placements of a box inside a container, read by MathUtils.rectAligned.
 */
package com.lorrirel.utils.math;

public enum Alignment {
    CENTER, TOP, BOTTOM, LEFT, RIGHT, TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT
}
