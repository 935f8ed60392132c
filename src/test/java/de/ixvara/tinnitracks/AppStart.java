/*
 * Launches the app from its launcher activity through AppHost with the backend running. It then
 * prints the class on top and the text of every visible, non-empty TextView in its window, and
 * renders the decor view into a PNG. Native graphics mode and the fixed screen qualifiers make the
 * drawing real and its size repeatable.
 */
package de.ixvara.tinnitracks;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import backend.BackendServer;

/**
 * The start: `mvn -q test -Dtest=AppStart` (see README). It starts the backend stand-in, launches
 * the app from its launcher activity, prints the screen it ends on and writes target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        BackendServer.ensureStarted();
        Activity activity = new AppHost().launch();
        System.out.println("On top: " + activity.getClass().getName());
        View screen = activity.getWindow().getDecorView();
        printTexts(screen);

        // The bitmap takes the decor view's laid-out size, which comes from the fixed qualifiers.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument has no effect here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // A hidden view stops the walk, so the texts of its children are not printed either.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are skipped so the output lists only what the screen shows.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
