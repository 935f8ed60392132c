/*
 * Selects how MathUtils.sizeScaled resizes a size relative to a target size.
 */
package com.lorrirel.utils.math;

public enum ScaleMode {
    NONE, FILL, ASPECT_FIT, ASPECT_FILL
}
