/*
 * Starts the app from its launch intent with CloudServer running, replays a comma-separated list
 * of UI steps from the launch.click property, then reports the final screen. The report goes to
 * standard output as text and to target/screenshots as a PNG. The screens list works as a stack:
 * follow pushes each activity the app starts and pops finished ones from the top. Each step acts
 * on the top screen, or on the dialog showing over it. follow runs after every step, so screens a
 * click opens are built before the next step.
 */
package com.dorsavik.p2pclient;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import cloudstub.CloudServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Not a test (its name doesn't match surefire's patterns): starts the app for a person, with the
 * cloud stand-in on 127.0.0.1 and the camera stand-in. See README "Start".
 * mvn -q test -Dtest=AppLauncher [-Dlaunch.click=id,id=text,id#row,tabN,allow,...]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    /**
     * Activities in start order; steps act on the last one, and the first is never removed.
     */
    private final List<Activity> screens = new ArrayList<>();

    @Test
    public void launch() throws Exception {
        CloudServer.start();
        Context app = RuntimeEnvironment.getApplication();
        System.out.println("Application: " + app.getClass().getName());
        follow(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));

        // Step forms, with ids taken from R.id: "allow", "id#row", "tabN", "id=text", or a bare id
        // to click; "camera_id_et=X" sets a field's text and "dev_listview#2" taps row 2. An empty
        // property gives one empty step, which is skipped.
        for (String step : System.getProperty("launch.click", "").split(",")) {
            if (step.isEmpty()) {
                continue;
            }
            Activity top = screens.get(screens.size() - 1);
            Dialog dialog = ShadowDialog.getLatestDialog();
            // A showing dialog is searched first for the view to click, since its views are not in
            // the activity's window.
            View root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : top.getWindow().getDecorView();
            // The limit of 2 keeps any later "=" or "#" in the typed text; for "allow" or "tab2"
            // the array has one element and the id looked up is not used.
            String[] idText = step.split("[=#]", 2);
            int id = app.getResources().getIdentifier(idText[0], "id", app.getPackageName());
            if (step.equals("allow")) {
                shadowOf((Application) app).grantPermissions(app.getPackageManager()
                        .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
            } else if (step.contains("#")) {
                // The row number serves as both position and id of the item click.
                int row = Integer.parseInt(idText[1]);
                ((AdapterView<?>) top.findViewById(id)).performItemClick(null, row, row);
            } else if (step.matches("tab\\d+")) {
                ((TabHost) top.findViewById(android.R.id.tabhost)).setCurrentTab(Integer.parseInt(step.substring(3)));
            } else if (idText.length == 2) {
                ((TextView) top.findViewById(id)).setText(idText[1]);
            } else {
                (root.findViewById(id) != null ? root.findViewById(id) : top.findViewById(id)).performClick();
            }
            System.out.println("Step: " + step);
            // follow(null) starts nothing itself; it lets the app react and picks up any screen
            // the step started.
            follow(null);
        }

        Activity top = screens.get(screens.size() - 1);
        System.out.println("Screen: " + top.getClass().getName());
        View decor = top.getWindow().getDecorView();
        // Tab buttons are moved before printing and drawing, so both show the rearranged bar.
        tabsIntoTheirBar(top);
        printTexts(decor);
        // The bitmap takes the decor's laid-out size; createBitmap throws for a width or height of
        // zero.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View box = dialog.getWindow().getDecorView();
            System.out.println("Dialog:");
            printTexts(box);
            // Centres the dialog: for a 480 × 800 decor and a 400 × 300 dialog, the canvas moves
            // by (40, 250) before the dialog is drawn.
            canvas.translate((decor.getWidth() - box.getWidth()) / 2f, (decor.getHeight() - box.getHeight()) / 2f);
            box.draw(canvas);
        }
        // The path is relative to the working directory; mkdirs creates target/screenshots if it
        // is absent.
        File out = new File("target/screenshots/launch.png");
        out.getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        System.out.println("Screenshot: " + out.getAbsolutePath());
        CloudServer.stop();
    }

    /** Lets the stand-ins answer, then shows each screen the app starts and drops each it finishes. */
    private void follow(Intent intent) throws Exception {
        while (true) {
            // An intent with no component is only printed, never turned into an activity.
            if (intent != null && intent.getComponent() == null) {
                System.out.println("Not shown: " + intent);
            } else if (intent != null) {
                Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                screens.add(Robolectric.buildActivity(cls, intent).setup().visible().get());
                System.out.println("Started: " + cls.getName());
            }
            // 30 rounds, each of 50 ms real sleep and 50 ms of looper time, give background
            // threads and the main looper about 1.5 s each per pass.
            for (int i = 0; i < 30; i++) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            }
            // Only finished screens on top are dropped, and the size check keeps the first screen
            // even if it finishes.
            while (screens.size() > 1 && screens.get(screens.size() - 1).isFinishing()) {
                System.out.println("Finished: " + screens.remove(screens.size() - 1).getClass().getName());
            }
            // Each started intent is taken off the queue, so it is built once; the loop ends when
            // none is left.
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (intent == null) {
                return;
            }
        }
    }

    /** Robolectric's TabHost puts the tab buttons over the page: draw them in the tab bar. */
    private static void tabsIntoTheirBar(Activity screen) throws InterruptedException {
        TabHost host = (TabHost) screen.findViewById(android.R.id.tabhost);
        if (host != null) {
            // Every child after index 0 is moved into the tab widget with weight 1, so the buttons
            // share the bar's width equally.
            while (host.getChildCount() > 1) {
                View button = host.getChildAt(1);
                host.removeViewAt(1);
                host.getTabWidget().addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            }
            // Re-selecting the current tab updates the selected state for the buttons that were
            // moved.
            host.getTabWidget().setCurrentTab(host.getCurrentTab());
            screen.getWindow().getDecorView().requestLayout();
            ShadowLooper.idleMainLooper();
        }
    }

    private static void printTexts(View v) {
        // Depth-first walk that prints only shown TextViews with non-empty text, Button and
        // EditText included, with the id's entry name after "#" when the view has one.
        if (v instanceof TextView && v.isShown()) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) {
                String id = v.getId() == View.NO_ID ? "" : v.getResources().getResourceEntryName(v.getId());
                System.out.println("  " + v.getClass().getSimpleName() + (id.isEmpty() ? "" : " #" + id) + ": " + t);
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                printTexts(g.getChildAt(i));
            }
        }
    }
}
