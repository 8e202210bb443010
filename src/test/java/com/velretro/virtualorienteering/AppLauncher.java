/*
 * Walks the app from its launcher screen to the last screen in its chain of hand-offs, saves a
 * drawing of that screen as PNG and prints its visible texts. launcherActivity picks the starting
 * class from the manifest, start follows the intents of screens that finish during setup, and
 * printTexts walks the view tree depth first. Both file paths are relative to the working
 * directory.
 */
package com.velretro.virtualorienteering;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import javax.xml.parsers.DocumentBuilderFactory;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import standin.server.TrackServices;

/**
 * Starts the app as a user would (README): the stand-in services come up, Robolectric launches
 * the activity that the manifest names as launcher and follows it to the screen it hands on to,
 * then that screen is written to target/screens/ as a PNG and its texts are printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        // Comes before any screen is built, so requests made while screens start have services to
        // reach.
        TrackServices.startOnce();
        Activity activity = Robolectric.buildActivity(Class.forName(launcherActivity())
                .asSubclass(Activity.class)).setup().get();
        // A screen that finished during setup has handed on; the loop stops at a screen still
        // open, or at a finishing one that started nothing, which is then drawn as it is.
        while (activity.isFinishing()) {
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next == null) {
                break;
            }
            // Building from the intent itself gives the next screen its extras.
            activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get();
        }
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView().getRootView();
        // The decor view must be laid out by now: createBitmap throws when the width or height is
        // zero.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        File png = new File("target/screens/" + activity.getClass().getSimpleName() + ".png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen " + activity.getClass().getName() + " written to " + png.getAbsolutePath());
        printTexts(root);
    }

    private static String launcherActivity() throws Exception {
        Element manifest = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File("src/main/AndroidManifest.xml")).getDocumentElement();
        NodeList activities = manifest.getElementsByTagName("activity");
        for (int i = 0; i < activities.getLength(); i++) {
            Element activity = (Element) activities.item(i);
            // Names of every element inside the activity, each followed by a space, so the
            // trailing space in the checks below keeps android.intent.action.MAIN from matching a
            // longer name that starts with it.
            String filters = "";
            NodeList children = activity.getElementsByTagName("*");
            for (int j = 0; j < children.getLength(); j++) {
                filters += ((Element) children.item(j)).getAttribute("android:name") + " ";
            }
            if (filters.contains("android.intent.action.MAIN ") && filters.contains("android.intent.category.LAUNCHER ")) {
                String name = activity.getAttribute("android:name");
                // A leading dot marks a name relative to the manifest package: .MainActivity in
                // package com.velretro.virtualorienteering becomes
                // com.velretro.virtualorienteering.MainActivity.
                return name.startsWith(".") ? manifest.getAttribute("package") + name : name;
            }
        }
        throw new IllegalStateException("The manifest names no launcher activity");
    }

    private static void printTexts(View view) {
        // A hidden or gone view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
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
