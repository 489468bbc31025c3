/*
 * Exercises the preview screen of a project already on the device. The setup writes four images
 * into folder 1 of a local "cars" project: alpha with one box, a long-named image with two, blank
 * with an annotation but no boxes, and unlabelled with no annotation at all. alpha and blank go
 * into the folder's commit list as pending. It then saves the server connection and starts
 * MainActivity. The tests open the project and check the image grid, folder browsing, the class
 * filter, committing and quitting. The text and folder helpers read the activity field, which one
 * test replaces with a new activity.
 */
package com.galnolor.irkit.markuptool;

import static com.galnolor.irkit.markuptool.FtpTestServer.voc;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PreviewTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private FtpTestServer server;
    private final Context app = RuntimeEnvironment.getApplication();
    private MainActivity activity;

    @Before
    public void layOut() throws Exception {
        server = new FtpTestServer(tmp.newFolder("ftp"));
        server.project("cars", false, new String[]{"car", "FF0000", "Машина", ""}, new String[]{"bus", "00AA00", "", ""});
        // Uploads go into this folder; ProjectsTest shows a commit failing when a folder's
        // annotations folder is missing on the server.
        server.file("cars/1/annotations").mkdirs();
        // The box is class car from (10,10) to (100,60); the commit test later finds xmax 100 in
        // the uploaded XML.
        Ui.image(app, "cars", 1, "alpha.jpg", 200, 100, voc("alpha.jpg", 200, 100, new Object[]{"car", 10, 10, 100, 60}));
        Ui.image(app, "cars", 1, "a_rather_long_name.jpg", 200, 100,
                voc("a_rather_long_name.jpg", 200, 100, new Object[]{"bus", 0, 0, 50, 50}, new Object[]{"car", 60, 0, 90, 50}));
        Ui.image(app, "cars", 1, "blank.jpg", 120, 80, voc("blank.jpg", 120, 80));
        // With no annotation, this image is left out of the grid, which lists three of the four.
        Ui.image(app, "cars", 1, "unlabelled.jpg", 120, 80, null);
        // The commit list stores image indices from Ui.index, not file names.
        JSONManager commits = new JSONManager(new File(app.getFilesDir(), "cars/1"), Global.COMMIT_FILE);
        commits.addElement(Ui.index(app, "cars", 1, "alpha.jpg"));
        commits.addElement(Ui.index(app, "cars", 1, "blank.jpg"));
        commits.saveJSONToFile();
        // Records four images as downloaded, one for each image written above.
        Ui.downloaded(app, "cars", 4);
        // A saved connection makes the activity start on the project list.
        server.saveConnection(app);
        activity = Robolectric.setupActivity(MainActivity.class);
    }

    @After
    public void stop() {
        server.stop();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Switching folders finishes after the click returns, so this waits for the folder number to
     * show before waiting for the preview.
     */
    private void folder(String number) {
        Ui.waitUntil(() -> text(R.id.textViewImageNum).equals(number));
        Ui.preview(activity);
    }

    @Test
    public void openShowsTheFirstFolderWithItsBoxesAndPendingImages() {
        GridView grid = Ui.openProject(activity, "cars project");
        assertEquals("1", text(R.id.textViewImageNum));
        assertEquals("3", text(R.id.textViewImageCount));
        assertEquals(3, grid.getChildCount());
        // Grid file names read as the image's index plus one, a dot, then the name.
        View alpha = Ui.cell(grid, R.id.textViewFileName, (Ui.index(app, "cars", 1, "alpha.jpg") + 1) + ". alpha.jpg");
        // Object-count label for alpha's single box.
        assertEquals("Объектов: 1", Ui.texts(alpha, R.id.textViewCountObject).get(0));
        assertEquals("200 x 100 px", Ui.texts(alpha, R.id.textViewDimensions).get(0));
        long size = new File(app.getFilesDir(), "cars/1/images/alpha.jpg").length();
        assertEquals(Global.formatFileSize(size), Ui.texts(alpha, R.id.textViewFileSize).get(0));
        // alpha is pending, so its name takes this colour; the long-named image, which is not
        // pending, shows 0xFF707070.
        assertEquals(0xFF6674C1, ((TextView) alpha.findViewById(R.id.textViewFileName)).getCurrentTextColor());
        Bitmap preview = ((BitmapDrawable) ((ImageView) alpha.findViewById(R.id.imageView)).getDrawable()).getBitmap();
        // the box's left edge, drawn in red over the picture's blue (0x3366AA)
        assertTrue(Color.red(preview.getPixel(5, 15)) > 0x80);
        // x 2 lies left of the edge, still the picture's blue, so red stays low.
        assertTrue(Color.red(preview.getPixel(2, 15)) < 0x50);
        View longName = Ui.cell(grid, R.id.textViewCountObject, "Объектов: 2");
        // Trace: a_rather_long_name.jpg keeps its first nine characters, "a_rather_", then "...",
        // then ".jpg".
        assertTrue(Ui.texts(longName, R.id.textViewFileName).get(0).endsWith(". a_rather_....jpg"));
        assertEquals(0xFF707070, ((TextView) longName.findViewById(R.id.textViewFileName)).getCurrentTextColor());
        // Two pending images in folder 1: alpha and blank.
        assertEquals("2", text(R.id.tvCommit));
    }

    @Test
    public void foldersAreBrowsedWithTheArrowsAndThePicker() throws Exception {
        // Adds one image each to folders 2 and 3, giving three folders.
        for (int n = 2; n <= 3; n++) Ui.image(app, "cars", n, "x" + n + ".jpg", 100, 100, voc("x.jpg", 100, 100));
        // Folder 2's commit list is cut off mid-key, so it cannot be parsed.
        Files.writeString(new File(app.getFilesDir(), "cars/2/" + Global.COMMIT_FILE).toPath(), "{\"size\": 1, \"elem");
        Ui.openProject(activity, "cars project");
        // The left arrow hides on the first folder and the right arrow on the last.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.btnLeft).getVisibility());
        Ui.click(activity.findViewById(R.id.btnRight));
        folder("2");
        // folder 1's pending images are not counted for a folder whose commit list cannot be read
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.gvCommit).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnLeft).getVisibility());
        Ui.click(activity.findViewById(R.id.btnRight));
        folder("3");
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.btnRight).getVisibility());
        Ui.click(activity.findViewById(R.id.btnLeft));
        folder("2");
        // The folder picker button appears once the project has more than one folder.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnThreeDocs).getVisibility());
        Ui.click(activity.findViewById(R.id.btnThreeDocs));
        // The picker lists the folder names as strings, in order from "1".
        ListView folders = Ui.popupList();
        assertEquals(3, folders.getAdapter().getCount());
        assertEquals("1", folders.getAdapter().getItem(0));
        // Picking row 0 jumps straight back to folder 1.
        folders.performItemClick(null, 0, 0);
        folder("1");
        // Folder 1 shows its three annotated images again.
        assertEquals("3", text(R.id.textViewImageCount));
        // a remembered folder that is gone opens the first one
        Ui.click(activity.findViewById(R.id.btnRight));
        Ui.click(activity.findViewById(R.id.btnRight));
        folder("3");
        Global.deleteRecursively(new File(app.getFilesDir(), "cars/3"));
        // The new activity opens the preview without an open click, since the project stays
        // selected.
        activity = Robolectric.setupActivity(MainActivity.class);
        Ui.preview(activity);
        assertEquals("1", text(R.id.textViewImageNum));
    }

    /**
     * Filter rows show a class's display name when it has one, else its id, plus a row for images
     * with no boxes. Counts: bus in the long-named image only, car in alpha and the long-named
     * image, and the no-box row in blank.
     */
    @Test
    public void theFilterHidesAndShowsImagesByClass() {
        GridView grid = Ui.openProject(activity, "cars project");
        Ui.click(activity.findViewById(R.id.btnFilter));
        ListView filter = Ui.popupList();
        String empty = app.getString(R.string.empty);
        int bus = -1, emptyRow = -1;
        for (int i = 0; i < filter.getAdapter().getCount(); i++) {
            View row = filter.getAdapter().getView(i, null, filter);
            String name = Ui.texts(row, R.id.objectName).get(0);
            String count = Ui.texts(row, R.id.textViewCount).get(0);
            if (name.equals("bus")) { bus = i; assertEquals("1", count); }
            if (name.equals("Машина")) assertEquals("2", count);
            if (name.equals(empty)) { emptyRow = i; assertEquals("1", count); }
        }
        // The no-box row comes after the two class rows.
        assertEquals(2, emptyRow);
        // Clicking a row toggles it off, hiding blank and leaving two images.
        filter.performItemClick(null, emptyRow, 0);
        // The count is read only after the main looper has run the update.
        Ui.idle();
        assertEquals("2", text(R.id.textViewImageCount));
        GridView labelled = activity.findViewById(R.id.imageGridView);
        Ui.waitUntil(() -> labelled.getChildCount() == 2);
        assertFalse(String.join(" ", Ui.texts(labelled, R.id.textViewFileName)).contains("blank"));
        // The adapter is asked for the row again so it reflects the hidden state.
        View grey = filter.getAdapter().getView(emptyRow, null, filter);
        // Hidden rows are drawn in this grey.
        assertEquals(0x66B3B3B3, ((TextView) grey.findViewById(R.id.objectName)).getCurrentTextColor());
        // Hiding every row leaves nothing in the grid.
        Ui.click(filter.getRootView().findViewById(R.id.btnHideAll));
        assertEquals("0", text(R.id.textViewImageCount));
        // Turning bus back on shows just the long-named image, the only one with a bus box.
        filter.performItemClick(null, bus, 0);
        Ui.idle();
        GridView shown = activity.findViewById(R.id.imageGridView);
        assertEquals(1, shown.getAdapter().getCount());
        // Showing every row brings back all three.
        Ui.click(filter.getRootView().findViewById(R.id.btnShowAll));
        assertEquals("3", text(R.id.textViewImageCount));
        assertEquals(3, ((GridView) activity.findViewById(R.id.imageGridView)).getAdapter().getCount());
    }

    @Test
    public void commitUploadsThePendingAnnotationsOrKeepsThemOnFailure() throws Exception {
        Ui.openProject(activity, "cars project");
        // With the server stopped, the commit fails, the toast says so, and both pending entries
        // stay in the list.
        server.stop();
        Ui.click(activity.findViewById(R.id.btnCommit));
        Ui.waitUntil(() -> app.getString(R.string.commit_error).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.gvCommit).getVisibility());
        assertEquals(2, new JSONManager(new File(app.getFilesDir(), "cars/1"), Global.COMMIT_FILE).getSize());

        // A new server over the same files; saving the connection again makes the stored
        // connection match it.
        server = new FtpTestServer(server.home);
        server.saveConnection(app);
        Ui.click(activity.findViewById(R.id.btnCommit));
        // The commit runs behind a progress dialog.
        assertTrue(ShadowDialog.getLatestDialog() instanceof Dialogs.LoadProgressDialog);
        Ui.waitUntil(() -> activity.findViewById(R.id.gvCommit).getVisibility() == View.INVISIBLE);
        // A successful upload empties the commit list.
        assertEquals(0, new JSONManager(new File(app.getFilesDir(), "cars/1"), Global.COMMIT_FILE).getSize());
        File uploaded = server.file("cars/1/annotations/alpha.xml");
        assertTrue(Files.readString(uploaded.toPath()).contains("<xmax>100</xmax>"));
        // blank had no boxes but was pending, so it is uploaded; the long-named image was not
        // pending and is not.
        assertTrue(server.file("cars/1/annotations/blank.xml").exists());
        assertFalse(server.file("cars/1/annotations/a_rather_long_name.xml").exists());
    }

    @Test
    public void quitGoesBackToTheProjectsAndForgetsTheSelection() {
        Ui.openProject(activity, "cars project");
        // Opening a project stores its folder id as the selected project.
        assertEquals("cars", Global.getUserPreferences(app).getString(Global.USER_PROJECT, null));
        Ui.click(activity.findViewById(R.id.btnQuit));
        List<String> names = Ui.texts(Ui.projects(activity), R.id.tvName);
        // birds is not on this server, so cars is all that is listed.
        assertEquals(List.of("cars project"), names);
        assertNull(Global.getUserPreferences(app).getString(Global.USER_PROJECT, null));
    }
}
