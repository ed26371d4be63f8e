/*
 * Runs as a test so that Robolectric can start the activity and render it. It prints the toolbar
 * title and the visible text under content_frame. It then draws the decor view into a bitmap and
 * writes it as a PNG under target/. Native graphics mode makes the draw call paint real pixels.
 */
package ixvilor.movil.muestreo2;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as its launcher would, prints what the first screen shows and saves a
 * screenshot of it under target/. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        main activity = Host.start();
        System.out.println("Title: " + activity.getSupportActionBar().getTitle());
        View root = activity.findViewById(R.id.content_frame);
        print(root);
        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size. createBitmap throws if either side is
        // zero, so layout must have run during setup.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new android.graphics.Canvas(bitmap));
        File png = new File("target/screenshot-main.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    private void print(View view) {
        // Hidden and gone views are skipped together with their children. A spinner without a
        // selection falls through to its child views, and an empty TextView prints nothing.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof Spinner && ((Spinner) view).getSelectedItem() != null) {
            System.out.println("[" + ((Spinner) view).getSelectedItem() + "]");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
