/*
 * Geometry helpers that resize a Size against a target and position the result inside a container.
 * sizeScaled picks a resizing rule from ScaleMode, rectAligned computes an origin from Alignment,
 * and rectScaled chains the two; the other methods inset and round rectangles. Nothing guards zero
 * sizes, so a zero width or height gives infinite or NaN ratios.
 */
package com.lorrirel.utils.math;

public class MathUtils {

    public static Size sizeAspectFit(Size size, Size fittingIn)
    {
        double width = size.width;
        double height = size.height;

        double wRatio = fittingIn.width / size.width;
        double hRatio = fittingIn.height / size.height;

        // The smaller ratio keeps both sides inside the target: 200x100 fit into 100x100 gives
        // ratios 0.5 and 1, so the result is 100x50.
        if (wRatio < hRatio)
        {
            width *= wRatio;
            height *= wRatio;
        }
        else
        {
            width *= hRatio;
            height *= hRatio;
        }
        return new Size(width, height);
    }

    public static Size sizeAspectFill(Size size, Size fillingIn)
    {
        double width = size.width;
        double height = size.height;

        double wRatio = fillingIn.width / size.width;
        double hRatio = fillingIn.height / size.height;

        // The larger ratio makes both sides cover the target: 200x100 filling 100x100 gives ratios
        // 0.5 and 1, so the result stays 200x100 and overhangs horizontally.
        if (wRatio > hRatio)
        {
            width *= wRatio;
            height *= wRatio;
        }
        else
        {
            width *= hRatio;
            height *= hRatio;
        }
        return new Size(width, height);
    }

    public static Size sizeAspectScaleToWidth(Size size, double width)
    {
        double ratio = width / size.width;

        double height = size.height * ratio;

        return new Size(width, height);
    }

    public static Size sizeAspectScaleToHeight(Size size, double height)
    {
        double ratio = height / size.height;

        double width = size.width * ratio;

        return new Size(width, height);
    }

    public static Size sizeScaled(Size size, Size to, ScaleMode scaleMode)
    {
        Size result;
        switch (scaleMode)
        {
        case NONE:
            // NONE returns the input instance and FILL returns the target instance, ignoring
            // aspect ratio.
            result = size;
            break;
        case ASPECT_FILL:
            result = sizeAspectFill(size, to);
            break;
        case ASPECT_FIT:
            result = sizeAspectFit(size, to);
            break;
        case FILL:
            result = to;
            break;
        default:
            throw new RuntimeException("invalid scaleMode=" + scaleMode + " / not implemented.");
        }
        return result;
    }

    public static Rect rectAligned(Size size, Size container, Alignment alignment) {
        double x = 0;
        double y = 0;

        // Horizontal and vertical offsets are chosen independently: a 100x50 size in a 100x100
        // container gets origin (0, 25) at CENTER and (0, 50) at BOTTOM_RIGHT.
        switch (alignment) {
        case CENTER:
        case TOP:
        case BOTTOM:
            // The offset goes negative when the size exceeds the container, as after ASPECT_FILL,
            // so a centered box overhangs both sides equally.
            x = 0.5 * (container.width - size.width);
            break;
        case TOP_RIGHT:
        case RIGHT:
        case BOTTOM_RIGHT:
            x = container.width - size.width;
            break;
        case TOP_LEFT:
        case LEFT:
        case BOTTOM_LEFT:
            break;
        }

        switch (alignment) {
        case CENTER:
        case LEFT:
        case RIGHT:
            y = 0.5 * (container.height - size.height);
            break;
        case BOTTOM_LEFT:
        case BOTTOM:
        case BOTTOM_RIGHT:
            y = container.height - size.height;
            break;
        case TOP:
        case TOP_LEFT:
        case TOP_RIGHT:
            break;
        }

        return new Rect(new Point(x, y), size);
    }

    public static Rect rectScaled(Size rectSize, Size container, ScaleMode scaleMode, Alignment alignment) {
        Size size = sizeScaled(rectSize, container, scaleMode);
        return rectAligned(size, container, alignment);
    }

    public static Rect rectScaledSpec(Size container, SizeSpec spec)
    {
        // The container argument is the size that gets scaled, and spec.size is the box it is
        // scaled into and aligned within.
        return rectScaled(container, spec.size, spec.scaleMode, spec.alignment);
    }

    Rect rectExpandToSize(Rect rect, Size size)
    {
        // Half the size difference is trimmed from each side, so the center stays put: a 100-wide
        // rect and width 60 give an inset of 20 per side; a larger size gives a negative inset and
        // grows the rect.
        double xInset = (rect.size.width - size.width) / 2;
        double yInset = (rect.size.height - size.height) / 2;
        return rectInset(rect, xInset, yInset);
    }

    public static Rect rectInset(Rect rect, double x2, double y2)
    {
        // Positive insets shrink the rect on both sides, moving the origin in by the same amount.
        return new Rect(rect.origin.x + x2, rect.origin.y + y2,
                        rect.size.width - x2 - x2, rect.size.height - y2 - y2);
    }

    public static Rect rectRound(Rect rect)
    {
        // Floors the origin and ceils the size, so (0.5, 0.5, 10.2, 10.2) becomes (0, 0, 11, 11).
        return new Rect(Math.floor(rect.origin.x),
                        Math.floor(rect.origin.y),
                        Math.ceil(rect.size.width),
                        Math.ceil(rect.size.height));
    }

    public static Size sizeRound(Size size)
    {
        return new Size(Math.ceil(size.width),
                        Math.ceil(size.height));
    }

}
