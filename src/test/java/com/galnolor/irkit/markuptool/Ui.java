package com.galnolor.irkit.markuptool;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.robolectric.RuntimeEnvironment;

/** Drives the app's screens the way a user does, waiting for its background loaders. */
public class Ui {
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits up to 30 s; this class is instrumented, so it counts steps rather than reading a clock. */
    public static void waitUntil(BooleanSupplier done) {
        // 1500 steps with a 20 ms sleep each give the 30 s. Time spent idling and checking is
        // extra, so the real wait is longer.
        for (int step = 0; ; step++) {
            idle();
            if (done.getAsBoolean()) return;
            // The check comes before the limit, so a condition that turns true on step 1500 still
            // passes.
            assertTrue("timed out", step < 1500);
            try {
                // Idling runs only main-looper work, and the sleep gives the loaders' own threads
                // time to finish.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** OnAtomicClickListener lets one click through every 500 ms. */
    public static void click(View view) {
        // Advancing the main looper's clock 500 ms gets this click past the limit left by the
        // previous one. performClick is true only when a click listener ran, so a view without one
        // fails here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(view.performClick());
        idle();
    }

    public static void login(Activity activity, String host, String user, String password) {
        ((EditText) activity.findViewById(R.id.etHost)).setText(host);
        ((EditText) activity.findViewById(R.id.etUsername)).setText(user);
        ((EditText) activity.findViewById(R.id.etPassword)).setText(password);
        click(activity.findViewById(R.id.btnLogon));
    }

    /** The shown texts of the views with this id under root, in layout order. */
    public static List<String> texts(View root, int id) {
        List<String> out = new ArrayList<>();
        collect(root, id, out);
        return out;
    }

    private static void collect(View view, int id, List<String> out) {
        // The root itself is checked too, and a matching view that is not a TextView is skipped.
        if (view.getId() == id && view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), id, out);
        }
    }

    /** The projects screen once its grid shows every project. */
    public static GridView projects(Activity activity) {
        waitUntil(() -> activity.findViewById(R.id.gridView) != null);
        GridView grid = activity.findViewById(R.id.gridView);
        // This is true only once every item has a child view, so all projects must fit on the
        // screen or this times out.
        waitUntil(() -> grid.getChildCount() == grid.getAdapter().getCount());
        return grid;
    }

    /** The child of a grid or list whose view with this id shows this text. */
    public static View cell(ViewGroup grid, int id, String text) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (texts(grid.getChildAt(i), id).contains(text)) return grid.getChildAt(i);
        }
        throw new AssertionError("no cell " + text);
    }

    /** Opens a project from the projects screen and waits for the preview's grid. */
    public static GridView openProject(Activity activity, String title) {
        click(cell(projects(activity), R.id.tvName, title).findViewById(R.id.btnOpen));
        return preview(activity);
    }

    public static GridView preview(Activity activity) {
        waitUntil(() -> activity.findViewById(R.id.imageGridView) != null);
        GridView grid = activity.findViewById(R.id.imageGridView);
        // The adapter is null until the loader sets it, so it is tested first.
        waitUntil(() -> grid.getAdapter() != null && grid.getChildCount() == grid.getAdapter().getCount());
        return grid;
    }

    /** The list of the popup shown last. */
    public static ListView popupList() {
        idle();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return popup.getContentView().findViewById(R.id.objectListView);
    }

    /** An image of a task folder as a finished download leaves it: picture, annotation, half-size preview. */
    public static void image(Context app, String project, int folder, String name, int width, int height, String voc) throws IOException {
        File dir = new File(app.getFilesDir(), project + "/" + folder);
        File image = new File(dir, "images/" + name);
        FtpTestServer.jpeg(image, width, height);
        // name must contain a dot, or substring throws. The base ends at the first dot, so
        // "a.b.jpg" gives "a".
        String base = name.substring(0, name.indexOf('.'));
        // Without an annotation only the picture is written, with no preview.
        if (voc == null) return;
        new File(dir, "annotations").mkdirs();
        Files.writeString(new File(dir, "annotations/" + base + ".xml").toPath(), voc);
        // Sides are halved as integers: 200 x 100 gives a 100 x 50 preview. A side below 2 gives
        // 0, and BufferedImage throws.
        BufferedImage preview = new BufferedImage(width / 2, height / 2, BufferedImage.TYPE_INT_RGB);
        preview.createGraphics().drawImage(ImageIO.read(image), 0, 0, width / 2, height / 2, null);
        new File(dir, "images-preview").mkdirs();
        ImageIO.write(preview, "png", new File(dir, "images-preview/" + base + ".png"));
    }

    /** Marks a project as wholly downloaded. */
    public static void downloaded(Context app, String project, int count) {
        // commit writes before returning, so the app reads both counts at once.
        app.getSharedPreferences(project, Context.MODE_PRIVATE).edit()
                .putInt(ProjectsManager.COUNT_IMAGES, count).putInt(ProjectsManager.COUNT_IMAGES_DOWNLOAD, count).commit();
    }

    /** An image's position in its folder, as the app lists it. */
    public static int index(Context app, String project, int folder, String name) {
        // listFiles is null for a missing folder, which fails here, and gives no set order. The
        // result is -1 when the name is absent.
        File[] files = new File(app.getFilesDir(), project + "/" + folder + "/images").listFiles();
        return Arrays.asList(files).indexOf(new File(app.getFilesDir(), project + "/" + folder + "/images/" + name));
    }
}
