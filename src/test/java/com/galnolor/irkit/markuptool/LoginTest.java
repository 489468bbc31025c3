/*
 * Drives MainActivity's login through Robolectric against a test server that each test builds
 * fresh in a temporary folder, holding a "cars" project with two classes and a "birds" project
 * with one. The tests check which projects the grid lists, what is copied into the app's files
 * directory, and what the connection preferences from ProjectsManager.getConnection hold after
 * success or refusal. A saved connection lets a new activity skip the form and sync at start. The
 * last test also checks how local projects missing from the server are pruned or kept.
 */
package com.galnolor.irkit.markuptool;

import static com.galnolor.irkit.markuptool.FtpTestServer.PASSWORD;
import static com.galnolor.irkit.markuptool.FtpTestServer.USER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import java.io.File;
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

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * Gives each test an empty root for the server's files, removed after the test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private FtpTestServer server;
    /**
     * The assertions read this context's files directory and shared preferences directly, since
     * that is where projects, counters and the connection are stored.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void serve() throws Exception {
        server = new FtpTestServer(tmp.newFolder("ftp"));
        // Each class row holds an id, a hex colour, a display name and a sample image name, with
        // empty strings for none; only car has a sample, car.jpg, which the first test expects to
        // find next to main.json.
        server.project("cars", false, new String[]{"car", "FF0000", "Машина", "car.jpg"}, new String[]{"bus", "00AA00", "", ""});
        server.project("birds", true, new String[]{"crow", "000000", "", ""});
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void loginListsTheServersProjectsAndSavesTheConnection() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // The host field takes host and port in one string; the port is whatever the running
        // server was given.
        Ui.login(activity, "127.0.0.1:" + server.port, USER, PASSWORD);
        GridView grid = Ui.projects(activity);
        List<String> names = Ui.texts(grid, R.id.tvName);
        assertEquals(2, names.size());
        // The grid shows the name field of each project's main.json rather than its folder id, as
        // the local "pending" project in the last test shows under its own name.
        assertTrue(names.contains("cars project") && names.contains("birds project"));
        // cars was built with two class rows, car and bus.
        assertEquals("2", Ui.texts(grid, R.id.tvClasses).get(names.indexOf("cars project")));
        // This counter totals the listed projects.
        assertEquals("2", ((TextView) activity.findViewById(R.id.textViewSizePrj)).getText().toString());
        // Each project is stored under its folder id in the files directory, with its main.json
        // and sample image.
        assertTrue(new File(app.getFilesDir(), "cars/main.json").length() > 0);
        assertTrue(new File(app.getFilesDir(), "cars/car.jpg").length() > 0);
        assertTrue(ProjectsManager.getConnection(app).getBoolean("authorized", false));
        assertEquals(USER, ProjectsManager.getConnection(app).getString("username", null));
    }

    /**
     * Both failures, a bad password and a stopped server, end in the same auth_unavailable text,
     * and neither saves anything.
     */
    @Test
    public void aWrongPasswordOrADeadPortIsRefusedAndNothingSaved() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        TextView alert = activity.findViewById(R.id.tvAlert);
        String unavailable = app.getString(R.string.auth_unavailable);
        Ui.login(activity, "127.0.0.1:" + server.port, USER, "wrong");
        // The refusal comes back after a round trip to the server, so the test polls for it
        // instead of asserting right after the click.
        Ui.waitUntil(() -> unavailable.equals(alert.getText().toString()));
        // Clearing the alert makes sure the second wait can only pass on the second refusal's
        // text.
        alert.setText("");
        // Once stopped, the same port has no listener, which gives the dead-port case.
        server.stop();
        Ui.login(activity, "127.0.0.1:" + server.port, USER, PASSWORD);
        Ui.waitUntil(() -> unavailable.equals(alert.getText().toString()));
        // Neither attempt wrote the authorized key at all, not even as false.
        assertFalse(ProjectsManager.getConnection(app).contains("authorized"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.etHost).getVisibility());
    }

    @Test
    public void aSavedConnectionSyncsAtStartAndFallsBackToTheDevice() {
        // With a connection already saved, the activity starts on the project list and syncs with
        // the server during setup, so no login step is needed.
        server.saveConnection(app);
        assertEquals(2, Ui.projects(Robolectric.setupActivity(MainActivity.class)).getChildCount());
        assertTrue(new File(app.getFilesDir(), "birds/main.json").exists());
        // With the server down, the second activity must build its list from the copies already on
        // the device.
        server.stop();
        GridView grid = Ui.projects(Robolectric.setupActivity(MainActivity.class));
        assertEquals(2, Ui.texts(grid, R.id.tvName).size());
    }

    @Test
    public void aProjectGoneFromTheServerIsDeletedUnlessItHasPendingCommits() throws Exception {
        // Three local-only projects, each with one folder, a one-class main.json and counters of
        // one image with one downloaded; the server knows none of them.
        File root = app.getFilesDir();
        for (String name : new String[]{"gone", "pending", "half"}) {
            new File(root, name + "/1").mkdirs();
            java.nio.file.Files.writeString(new File(root, name + "/main.json").toPath(),
                    "{\"name\": \"" + name + "\", \"classes\": [{\"name\": \"a\", \"color\": \"123456\"}]}");
            app.getSharedPreferences(name, Context.MODE_PRIVATE).edit()
                    .putInt(ProjectsManager.COUNT_IMAGES, 1).putInt(ProjectsManager.COUNT_IMAGES_DOWNLOAD, 1).commit();
        }
        // pending gets one pending element in its folder's commit list.
        java.nio.file.Files.writeString(new File(root, "pending/1/commit.json").toPath(), "{\"size\": 1, \"elements\": [0]}");
        // an unfinished download keeps its edits too
        java.nio.file.Files.writeString(new File(root, "half/1/commit.json").toPath(), "{\"size\": 1, \"elements\": [0]}");
        // A total of 2 against 1 downloaded is what leaves half's download unfinished.
        app.getSharedPreferences("half", Context.MODE_PRIVATE).edit().putInt(ProjectsManager.COUNT_IMAGES, 2).commit();
        server.saveConnection(app);

        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        GridView grid = Ui.projects(activity);
        // gone had no commits, so both its folder and its counter preferences are cleared.
        assertFalse(new File(root, "gone").exists());
        assertEquals(0, app.getSharedPreferences("gone", Context.MODE_PRIVATE).getInt(ProjectsManager.COUNT_IMAGES, 0));
        List<String> names = Ui.texts(grid, R.id.tvName);
        // Four names: the two server projects plus pending and half, which keep their edits.
        assertEquals(4, names.size());
        assertTrue(new File(root, "half/1/commit.json").exists());
        // A project kept only for its pending commits is locked: every action but delete is
        // disabled.
        View cell = grid.getChildAt(names.indexOf("pending"));
        assertEquals(View.VISIBLE, cell.findViewById(R.id.ivLocked).getVisibility());
        assertFalse(cell.findViewById(R.id.btnOpen).isEnabled());
        assertFalse(cell.findViewById(R.id.btnCommit).isEnabled());
        assertFalse(cell.findViewById(R.id.btnClasses).isEnabled());
        assertTrue(cell.findViewById(R.id.btnDelete).isEnabled());
        // A project that is still on the server stays unlocked.
        View open = grid.getChildAt(names.indexOf("cars project"));
        assertEquals(View.GONE, open.findViewById(R.id.ivLocked).getVisibility());
        assertTrue(open.findViewById(R.id.btnOpen).isEnabled());
        assertNotNull(open);
    }
}
