/*
 * Starts MainActivity, walks its window's view tree to print texts, then renders the same tree
 * into a bitmap. The decor view is measured and laid out with EXACTLY specs at the display's full
 * size before drawing, so the bitmap and the drawn tree have the same size. Native graphics mode
 * makes Robolectric render real pixels, so the PNG shows the screen rather than a blank image.
 */
package com.example.pantrygo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The README's start command: the stand-in server (started by AppTest) and then the launcher screen
 * under Robolectric; prints the screen's texts and saves a picture of it as target/launcher.png.
 * The normal test run leaves it out.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {

    @Test
    public void start() throws Exception {
        System.out.println("Stand-in server: " + server.url());
        View root = start(MainActivity.class).getWindow().getDecorView();
        waitFor(() -> true);
        printTexts(root);

        int width = root.getResources().getDisplayMetrics().widthPixels;
        int height = root.getResources().getDisplayMetrics().heightPixels;
        // EXACTLY forces the root to the display's width and height instead of letting it size
        // itself, matching the bitmap created below.
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/launcher.png");
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture of the screen: " + file.getAbsolutePath());
    }

    /**
     * Depth first, in child order, prints each TextView that has text (button labels included)
     * indented by two spaces. A view that is not VISIBLE is skipped together with its whole
     * subtree, so text inside hidden or GONE groups never prints.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
