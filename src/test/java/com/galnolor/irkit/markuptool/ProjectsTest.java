/*
 * Covers the project list and its per-project buttons against a test server holding a "cars"
 * project with two folders. Folder 1 has a.jpg without an annotation, b.jpg whose annotation
 * carries a wrong size and path, and c.jpg with a complete one; folder 2 has d.jpg and an empty
 * annotations folder. Each test calls start, which creates a new activity and returns the grid
 * cell of the named project, then presses buttons and checks files both on the device, through
 * local, and on the server. progress finds the download or commit progress dialog among the
 * dialogs shown so far.
 */
package com.galnolor.irkit.markuptool;

import static com.galnolor.irkit.markuptool.FtpTestServer.voc;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;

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
public class ProjectsTest {
    /**
     * An annotation that already matches c.jpg (300 x 200, depth 4, path under
     * /labeling/cars/1/images); the open test expects the server copy to stay byte for byte the
     * same.
     */
    private static final String CORRECT = "<annotation><folder>images</folder><filename>c.jpg</filename>"
            + "<path>/labeling/cars/1/images/c.jpg</path><size><width>300</width><height>200</height><depth>4</depth></size>"
            + "<segmented>0</segmented><object id=\"c1\"><name>car</name><bndbox><xmin>1</xmin><ymin>2</ymin>"
            + "<xmax>30</xmax><ymax>40</ymax></bndbox></object></annotation>";
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private FtpTestServer server;
    private final Context app = RuntimeEnvironment.getApplication();
    private MainActivity activity;

    @Before
    public void serve() throws Exception {
        server = new FtpTestServer(tmp.newFolder("ftp"));
        server.project("cars", false, new String[]{"car", "FF0000", "Машина", "car.jpg"}, new String[]{"bus", "00AA00", "", ""});
        server.jpeg("cars/1/images/a.jpg", 800, 600);
        server.jpeg("cars/1/images/b.jpg", 200, 100);
        // b.xml claims 100 x 100 for a 200 x 100 image and gains a path of old/b.jpg, so opening
        // has two fields to correct.
        server.write("cars/1/annotations/b.xml", voc("b.jpg", 100, 100, new Object[]{"bus", 1, 1, 9, 9}).replace("<size>", "<path>old/b.jpg</path><size>"));
        server.jpeg("cars/1/images/c.jpg", 300, 200);
        server.write("cars/1/annotations/c.xml", CORRECT);
        server.jpeg("cars/2/images/d.jpg", 100, 100);
        server.file("cars/2/annotations").mkdirs();
        server.saveConnection(app);
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Replaces the activity field each time it is called; the later lookups use the newest
     * activity.
     */
    private View start(String project) {
        activity = Robolectric.setupActivity(MainActivity.class);
        return Ui.cell(Ui.projects(activity), R.id.tvName, project);
    }

    /**
     * Searches every dialog shown so far, not only the latest, and fails the test if none is a
     * progress dialog.
     */
    private Dialogs.LoadProgressDialog progress() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof Dialogs.LoadProgressDialog) return (Dialogs.LoadProgressDialog) dialog;
        }
        throw new AssertionError("no progress dialog");
    }

    /**
     * Paths are relative to the cars folder in the app's files directory.
     */
    private String local(String path) throws Exception {
        return Files.readString(new File(app.getFilesDir(), "cars/" + path).toPath());
    }

    @Test
    public void openingAProjectDownloadsItsFoldersThenShowsThePreview() throws Exception {
        View cell = start("cars project");
        Ui.click(cell.findViewById(R.id.btnOpen));
        Ui.preview(activity);
        // At the end the progress text reports four of four images at 100%.
        assertEquals("Загружено 4 из 4 (100%)", ((TextView) progress().findViewById(R.id.tvMessage)).getText().toString());
        // Both the image count and the downloaded count reach 4.
        assertEquals(List.of("4", "4"), List.of(Ui.texts(cell, R.id.textViewCountImages).get(0), Ui.texts(cell, R.id.textViewCountImagesDL).get(0)));
        for (String image : new String[]{"1/images/a.jpg", "1/images/b.jpg", "1/images/c.jpg", "2/images/d.jpg"}) {
            assertEquals(server.file("cars/" + image).length(), new File(app.getFilesDir(), "cars/" + image).length());
        }
        // a.xml did not exist, so one is built with these fields and also uploaded unchanged to
        // the server.
        String made = local("1/annotations/a.xml");
        for (String part : new String[]{"<folder>images</folder>", "<filename>a.jpg</filename>", "<path>/labeling/cars/1/images/a.jpg</path>",
                "<width>800</width>", "<height>600</height>", "<depth>4</depth>", "<segmented>0</segmented>"}) {
            assertTrue(part, made.contains(part));
        }
        assertEquals(made, Files.readString(server.file("cars/1/annotations/a.xml").toPath()));
        // b.xml gets the right path and width, and its object gains an id attribute; the corrected
        // copy replaces the server's.
        String corrected = local("1/annotations/b.xml");
        assertTrue(corrected.contains("<path>/labeling/cars/1/images/b.jpg</path>") && corrected.contains("<width>200</width>"));
        assertTrue(corrected.contains("<object id=\""));
        assertEquals(corrected, Files.readString(server.file("cars/1/annotations/b.xml").toPath()));
        assertEquals(CORRECT, Files.readString(server.file("cars/1/annotations/c.xml").toPath()));
        // Folder 2's empty annotations folder now holds an annotation for d.jpg.
        assertTrue(server.file("cars/2/annotations/d.xml").exists());
        BitmapFactory.Options size = new BitmapFactory.Options();
        // Only the header is read, which fills outWidth and outHeight without decoding pixels.
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(new File(app.getFilesDir(), "cars/1/images-preview/a.png").getPath(), size);
        // Previews go to images-preview as PNG: 800 x 600 comes out as 400 x 300, while 200 x 100
        // keeps its size.
        assertEquals(List.of(400, 300), List.of(size.outWidth, size.outHeight));
        BitmapFactory.decodeFile(new File(app.getFilesDir(), "cars/1/images-preview/b.png").getPath(), size);
        assertEquals(List.of(200, 100), List.of(size.outWidth, size.outHeight));
        // The preview opens on folder 1.
        assertEquals("1", ((TextView) activity.findViewById(R.id.textViewImageNum)).getText().toString());
    }

    @Test
    public void aCancelledDownloadStopsAndKeepsWhatItFetched() {
        // With hold set for d.jpg, the download can reach three images and stalls until the latch
        // is counted down.
        server.holdName = "d.jpg";
        server.hold = new CountDownLatch(1);
        View cell = start("cars project");
        Ui.click(cell.findViewById(R.id.btnOpen));
        SharedPreferences counters = app.getSharedPreferences("cars", Context.MODE_PRIVATE);
        Ui.waitUntil(() -> counters.getInt(ProjectsManager.COUNT_IMAGES_DOWNLOAD, 0) == 3);
        Dialogs.LoadProgressDialog dialog = progress();
        // Cancel answers at once with the interrupt toast, while the stalled transfer is still
        // open.
        dialog.findViewById(R.id.btnCancel).performClick();
        assertEquals(app.getString(R.string.interrupt_error), ShadowToast.getTextOfLatestToast());
        // Releasing the server lets the stalled transfer end and the dialog close.
        server.hold.countDown();
        Ui.waitUntil(() -> !dialog.isShowing());
        // A cancelled download never reaches the preview.
        assertNull(activity.findViewById(R.id.imageGridView));
        // Counters keep three downloaded out of four, and the cell shows the same.
        assertEquals(3, counters.getInt(ProjectsManager.COUNT_IMAGES_DOWNLOAD, 0));
        assertEquals(4, counters.getInt(ProjectsManager.COUNT_IMAGES, 0));
        assertEquals("3", Ui.texts(cell, R.id.textViewCountImagesDL).get(0));
    }

    @Test
    public void commitUploadsEveryFolderAndCountsDownWhatIsLeft() throws Exception {
        // One pending image in each folder, each at index 0 in its commit list.
        Ui.image(app, "cars", 1, "alpha.jpg", 100, 100, voc("alpha.jpg", 100, 100, new Object[]{"car", 1, 1, 50, 50}));
        Ui.image(app, "cars", 2, "beta.jpg", 100, 100, voc("beta.jpg", 100, 100));
        for (int folder = 1; folder <= 2; folder++) {
            JSONManager commits = new JSONManager(new File(app.getFilesDir(), "cars/" + folder), Global.COMMIT_FILE);
            commits.addElement(0);
            commits.saveJSONToFile();
        }
        Ui.downloaded(app, "cars", 2);
        // Without folder 2's annotations folder on the server, that folder's upload fails while
        // folder 1's goes through.
        Global.deleteRecursively(server.file("cars/2/annotations"));
        View cell = start("cars project");
        // The pending count sums both folders.
        assertEquals("2", Ui.texts(cell, R.id.tvCommit).get(0));
        Ui.click(cell.findViewById(R.id.btnCommit));
        progress();
        // A partial failure still shows the error toast; the count drops to the one entry left and
        // the commit marker stays.
        Ui.waitUntil(() -> app.getString(R.string.commit_error).equals(ShadowToast.getTextOfLatestToast()));
        Ui.waitUntil(() -> Ui.texts(cell, R.id.tvCommit).get(0).equals("1"));
        assertEquals(View.VISIBLE, cell.findViewById(R.id.gvCommit).getVisibility());
        // Folder 1's annotation reached the server unchanged.
        assertEquals(local("1/annotations/alpha.xml"), Files.readString(server.file("cars/1/annotations/alpha.xml").toPath()));

        // With the folder back, a second commit uploads what is left and hides the marker.
        server.file("cars/2/annotations").mkdirs();
        Ui.click(cell.findViewById(R.id.btnCommit));
        Ui.waitUntil(() -> cell.findViewById(R.id.gvCommit).getVisibility() == View.INVISIBLE);
        assertTrue(server.file("cars/2/annotations/beta.xml").exists());
    }

    @Test
    public void theClassesPopupListsClassesAndShowsASample() {
        View cell = start("cars project");
        Ui.click(cell.findViewById(R.id.btnClasses));
        ListView classes = Ui.popupList();
        // cars has two classes, listed in the order the server gave them.
        assertEquals(2, classes.getAdapter().getCount());
        View car = classes.getAdapter().getView(0, null, classes);
        // car shows its display name, and its id in a second line.
        assertEquals(List.of("Машина"), Ui.texts(car, R.id.objectName));
        assertEquals(List.of("car"), Ui.texts(car, R.id.objextId));
        // The FF0000 colour is drawn at alpha 0x80.
        assertEquals(0x80FF0000, ((ColorDrawable) car.findViewById(R.id.colorSquare).getBackground()).getColor());
        View bus = classes.getAdapter().getView(1, null, classes);
        assertEquals(List.of("bus"), Ui.texts(bus, R.id.objectName));
        // bus has no display name or sample image, so the id line and the sample button are
        // hidden.
        assertEquals(View.GONE, bus.findViewById(R.id.objextId).getVisibility());
        assertEquals(View.GONE, bus.findViewById(R.id.btnShowImage).getVisibility());
        // The sample opens full screen; a tap anywhere on the dialog closes it.
        car.findViewById(R.id.btnShowImage).performClick();
        Dialog sample = ShadowDialog.getLatestDialog();
        assertNotNull(((ImageView) sample.findViewById(R.id.fullScreenImageView)).getDrawable());
        sample.findViewById(R.id.dialogRootView).performClick();
        assertFalse(sample.isShowing());
    }

    @Test
    public void aLockedProjectIsDeletedOnlyOnConfirmation() throws Exception {
        // A local-only project with a pending commit, so it is locked but can still be deleted.
        Ui.image(app, "old", 1, "x.jpg", 10, 10, voc("x.jpg", 10, 10));
        Files.writeString(new File(app.getFilesDir(), "old/main.json").toPath(), "{\"name\": \"old\", \"classes\": []}");
        Files.writeString(new File(app.getFilesDir(), "old/1/commit.json").toPath(), "{\"size\": 1, \"elements\": [0]}");
        Ui.downloaded(app, "old", 1);
        View cell = start("old");
        cell.findViewById(R.id.btnDelete).performClick();
        // Cancelling the confirmation leaves the files in place.
        ShadowDialog.getLatestDialog().findViewById(R.id.cancelButton).performClick();
        assertTrue(new File(app.getFilesDir(), "old/1/images/x.jpg").exists());
        cell.findViewById(R.id.btnDelete).performClick();
        // Confirming removes the folder and the project's counter preferences.
        ShadowDialog.getLatestDialog().findViewById(R.id.exitButton).performClick();
        assertFalse(new File(app.getFilesDir(), "old").exists());
        assertFalse(app.getSharedPreferences("old", Context.MODE_PRIVATE).contains(ProjectsManager.COUNT_IMAGES));
        assertEquals(List.of("cars project"), Ui.texts(Ui.projects(activity), R.id.tvName));
    }

    @Test
    public void logOutAsksFirstThenClearsTheConnection() {
        start("cars project");
        // Logging out asks first; cancelling keeps the project grid.
        Ui.click(activity.findViewById(R.id.btnQuit));
        ShadowDialog.getLatestDialog().findViewById(R.id.cancelButton).performClick();
        assertNotNull(activity.findViewById(R.id.gridView));
        Ui.click(activity.findViewById(R.id.btnQuit));
        // Confirming drops the authorized flag and returns to the login form.
        ShadowDialog.getLatestDialog().findViewById(R.id.exitButton).performClick();
        assertFalse(ProjectsManager.getConnection(app).getBoolean(ProjectsManager.CONNECTION_AUTHORIZED, false));
        assertNotNull(activity.findViewById(R.id.etHost));
        assertNull(activity.findViewById(R.id.gridView));
    }

    @Test
    public void reloadSyncsWithTheServerAgain() throws Exception {
        start("cars project");
        // A second project added on the server after the list was built; reload has to pick it up.
        server.project("birds", false, new String[]{"crow", "000000", "", ""});
        Ui.click(activity.findViewById(R.id.btnReboot));
        Ui.waitUntil(() -> Ui.texts(activity.findViewById(R.id.gridView), R.id.tvName).size() == 2);
        assertTrue(new File(app.getFilesDir(), "birds/main.json").exists());
        // a server with no projects left lists nothing
        Global.deleteRecursively(server.file("cars"));
        // With cars gone from the server too, reload clears the list and removes the local cars
        // folder, which has no pending commits.
        Global.deleteRecursively(server.file("birds"));
        Ui.click(activity.findViewById(R.id.btnReboot));
        Ui.waitUntil(() -> Ui.texts(activity.findViewById(R.id.gridView), R.id.tvName).isEmpty());
        assertFalse(new File(app.getFilesDir(), "cars").exists());
    }

    @Test
    public void namesThatLeaveTheAppsFolderAreSkipped() {
        // extraNames adds ".." and "../evil.jpg" to the names the server reports.
        server.extraNames.addAll(List.of("..", "../evil.jpg"));
        View cell = start("cars project");
        // ".." is not taken as a project, so only cars is listed.
        assertEquals(1, ((GridView) activity.findViewById(R.id.gridView)).getChildCount());
        Ui.click(cell.findViewById(R.id.btnOpen));
        Ui.preview(activity);
        File files = app.getFilesDir();
        // None of these paths may be written: the directory above the files directory, the files
        // directory itself, and the folder and annotation spots inside cars/1.
        for (File outside : new File[]{new File(files.getParentFile(), "main.json"), new File(files.getParentFile(), "evil.jpg"),
                new File(files, "evil.jpg"), new File(files, "cars/1/evil.jpg"), new File(files, "cars/1/evil.xml")}) {
            assertFalse(outside.getPath(), outside.exists());
        }
        // Ordinary images still download.
        assertTrue(new File(files, "cars/1/images/a.jpg").exists());
    }

    @Test
    public void theCommitSizeSumsTheNumberedFoldersOnly() throws Exception {
        // Three folders with two pending entries each; only the numbered ones count, so the sum is
        // 2 + 2 = 4 and "extra" is skipped.
        for (String folder : new String[]{"10", "2", "extra"}) {
            new File(app.getFilesDir(), "p/" + folder).mkdirs();
            Files.writeString(new File(app.getFilesDir(), "p/" + folder + "/commit.json").toPath(), "{\"size\": 2, \"elements\": [0, 1]}");
        }
        List<File> folders = new java.util.ArrayList<>();
        assertEquals(4, ProjectsManager.calculateCommitSize(app, "p", folders));
        // The folder list is filled in numeric order, 2 before 10, not string order.
        assertEquals(List.of("2", "10"), Global.convertFoldersToStringList(folders));
        // A project with no folder gives 0.
        assertEquals(0, ProjectsManager.calculateCommitSize(app, "missing", folders));
    }
}
