/*
 * start launches the app, optionally clicks one home-page entry, and hands the resulting screen to
 * show. show prints the screen's title and, through the recursive printTexts, its visible texts,
 * then renders the decor view into a PNG. One AndroidHost drives every step: launch and follow
 * settle the loopers, and runFor lets delayed work run before the capture.
 */
package com.mivorio.dev137436.app238949;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app from its launcher, as Android does, with the radio server stand-in running; with
 * -Dpage=<page class name> it then opens that page from the home page. It prints the texts on the
 * screen and saves a picture of it as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Test
    public void start() throws IOException {
        AndroidHost host = new AndroidHost();
        Activity activity = host.launch().get();
        RecyclerView pages = (RecyclerView) activity.findViewById(R.id.recycler);
        // The home page's adapter must list exactly five entries, so adding or removing a page
        // breaks this test.
        assertEquals(5, pages.getAdapter().getItemCount());

        // Without -Dpage the test stops at the launcher screen.
        String page = System.getProperty("page", "");
        if (!page.isEmpty()) {
            String[] names = activity.getResources().getStringArray(R.array.activity_000_classes);
            for (int i = 0; i < names.length; i++) {
                // Entries are full class names, so "Radio87614" matches
                // "com.mivorio.dev137436.app238949.Radio87614"; each matching entry is clicked.
                if (names[i].endsWith("." + page)) {
                    pages.findViewHolderForAdapterPosition(i).itemView.performClick();
                }
            }
            // Peeking leaves the intent queued for follow(). An intent with no component is
            // resolved outside the app, so it is only taken off the queue and printed.
            Intent started = shadowOf(host.app).peekNextStartedActivity();
            if (started != null && started.getComponent() == null) {
                System.out.println("Started outside the app: " + shadowOf(host.app).getNextStartedActivity());
            } else {
                activity = host.follow().get();
                // -Dwait sets how many ms delayed work may run before the capture; the default is
                // 3000.
                host.runFor(Long.getLong("wait", 3000));
            }
        }
        show(activity);
    }

    static void show(Activity activity) throws IOException {
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getSimpleName() + ": "
                + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // -Dscreen overrides the output path.
        try (FileOutputStream out = new FileOutputStream(System.getProperty("screen", "target/screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void printTexts(View view) {
        // A view that is not visible is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof WebView) {
            // A web view shows no TextView, so its last loaded url is printed in place of its
            // content.
            System.out.println("[web page " + shadowOf((WebView) view).getLastLoadedUrl() + "]");
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
