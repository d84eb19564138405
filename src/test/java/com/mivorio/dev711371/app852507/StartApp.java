/*
 * Resolves the launcher activity from the package manager and opens it with both services bindable
 * and the host serving. Then it clicks each row of the home screen's pages list in turn and opens
 * the page that row starts. Before each page is shown, it waits for the page's episode list to
 * fill. show prints the visible texts of every screen and renders each one at 1080 x 1920.
 */
package com.mivorio.dev711371.app852507;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app the way Android does, in Robolectric: launches the activity that the manifest
 * names as the launcher, with the podcast host stand-in serving the feeds, prints what its screen
 * and each page opened from it show, and saves their screenshots to target/screenshots/. Not a
 * test: the normal test run leaves it out; the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The launcher class comes from the package manager, so it follows whatever the manifest
        // declares.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // No actions are passed, so the driver records no broadcasts here.
        ServiceDriver driver = new ServiceDriver().bindable().servingPodcastHost();
        Activity home = Robolectric.buildActivity(launcher, launch).setup().visible().get();
        // Runs posted work so the home screen is filled before its texts are printed.
        shadowOf(Looper.getMainLooper()).idle();
        show(home, "home");

        // Each page, opened from the home screen once its episodes are in.
        ListView pages = home.findViewById(R.id.pages);
        for (int i = 0; i < pages.getCount(); i++) {
            // Each click's intent is taken with getNextStartedActivity before the next row is
            // clicked.
            shadowOf(pages).performItemClick(i);
            Intent intent = shadowOf(home).getNextStartedActivity();
            Activity page = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                    .setup().visible().get();
            RecyclerView episodes = page.findViewById(R.id.recycler);
            // Pages without a recycler are shown at once; the others wait for at least one
            // episode, and runUntil fails after 20 s if none arrives.
            driver.runUntil(() -> episodes == null || (episodes.getAdapter() != null && episodes.getAdapter().getItemCount() > 0));
            show(page, page.getClass().getSimpleName());
        }
        driver.destroyAll();
    }

    static void show(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // Uses the toolbar's title when there is a toolbar, else the activity title; printTexts
        // skips the toolbar so the title is not printed twice.
        System.out.println("== " + activity.getClass().getSimpleName() + ": " + (toolbar != null ? toolbar.getTitle() : activity.getTitle()));
        printTexts(root, toolbar);

        // Exact specs force the full screen size, whatever the views would ask for.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        // NATIVE graphics mode makes this draw real pixels into the bitmap.
        root.draw(new Canvas(bitmap));
        File file = new File("target/screenshots/" + name + ".png");
        // Creates target/screenshots, relative to the working directory, if it is missing.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: " + file.getAbsolutePath());
    }

    private static void printTexts(View view, View skip) {
        // An invisible or gone view hides its whole subtree, and the skipped view's children are
        // not printed either.
        if (view == skip || view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are not printed.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i), skip);
            }
        }
    }
}
