/*
 * Drives the labeling screen end to end under Robolectric. Each test starts a local FTP server and
 * project cars with classes car and bus. Folder 1 in the app's files holds one.jpg with two boxes
 * and two.jpg with none, and folder 2 is marked downloaded. The test then saves the connection and
 * starts MainActivity. open() picks one.jpg from the preview grid; helpers draw, touch and tap
 * through popups, and the assertions read the saved VOC annotation, the commit list and the views.
 * Positions are converted between picture pixels and the container through the image matrix's
 * scale and translation.
 */
package com.galnolor.irkit.markuptool;

import static com.galnolor.irkit.markuptool.FtpTestServer.voc;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

@RunWith(RobolectricTestRunner.class)
public class LabelingTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private FtpTestServer server;
    private final Context app = RuntimeEnvironment.getApplication();
    private MainActivity activity;
    /**
     * Zero-based position of one.jpg in folder 1 as the app orders it. Grid labels and the image
     * number are one more, and it decides which arrow leads on to two.jpg.
     */
    private int one;

    @Before
    public void layOut() throws Exception {
        server = new FtpTestServer(tmp.newFolder("ftp"));
        // Link groups are on; car has a description and no sample image, and bus has neither.
        server.project("cars", true, new String[]{"car", "FF0000", "Машина", ""}, new String[]{"bus", "00AA00", "", ""});
        server.file("cars/1/annotations").mkdirs();
        // The replace gives both objects the id b1, then replaceFirst strips it from the first.
        // Only the bus box carries a guid from the file, and the car box must get one from the
        // app.
        Ui.image(app, "cars", 1, "one.jpg", 400, 300, voc("one.jpg", 400, 300, new Object[]{"car", 40, 30, 200, 150},
                new Object[]{"bus", 220, 100, 380, 280}).replace("<object>", "<object id=\"b1\">").replaceFirst("<object id=\"b1\">", "<object>"));
        Ui.image(app, "cars", 1, "two.jpg", 400, 300, voc("two.jpg", 400, 300));
        // Folder 2 exists only as downloaded, with no images written.
        Ui.downloaded(app, "cars", 2);
        one = Ui.index(app, "cars", 1, "one.jpg");
        // The connection is saved before the activity starts, so MainActivity finds it on start.
        server.saveConnection(app);
        activity = Robolectric.setupActivity(MainActivity.class);
    }

    @After
    public void stop() {
        server.stop();
    }

    /** Opens one.jpg from the preview grid and waits until its boxes are placed. */
    private LabelingView open() {
        GridView grid = Ui.openProject(activity, "cars project");
        // Grid labels count from 1, so position 0 shows "1. one.jpg".
        View cell = Ui.cell(grid, R.id.textViewFileName, (one + 1) + ". one.jpg");
        grid.performItemClick(cell, grid.indexOfChild(cell), 0);
        return shown();
    }

    private LabelingView shown() {
        // Waits for the container to exist and for the picture to switch to matrix scaling, which
        // these tests take as the sign that fitting is done.
        Ui.waitUntil(() -> activity.findViewById(R.id.imageContainer) != null && picture().getScaleType() == ImageView.ScaleType.MATRIX);
        View view = activity.findViewById(R.id.imageContainer);
        while (!(view instanceof LabelingView)) view = (View) view.getParent();
        return (LabelingView) view;
    }

    private ViewGroup container() {
        return activity.findViewById(R.id.imageContainer);
    }

    private ImageView picture() {
        // The picture is the container's first child; box views come after it.
        return (ImageView) container().getChildAt(0);
    }

    private List<BorderView> boxes() {
        List<BorderView> boxes = new ArrayList<>();
        for (int i = 0; i < container().getChildCount(); i++) {
            if (container().getChildAt(i) instanceof BorderView) boxes.add((BorderView) container().getChildAt(i));
        }
        return boxes;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static NodeList objects(File xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml).getElementsByTagName("object");
    }

    /** The annotation's objects as "name xmin ymin xmax ymax", in file order. */
    private List<String> annotation(String image) throws Exception {
        NodeList objects = objects(new File(app.getFilesDir(), "cars/1/annotations/" + image + ".xml"));
        List<String> out = new ArrayList<>();
        for (int i = 0; i < objects.getLength(); i++) {
            Element o = (Element) objects.item(i);
            // Reads the first name and bndbox children of each object, giving strings such as "car
            // 40 30 200 150".
            StringBuilder s = new StringBuilder(o.getElementsByTagName("name").item(0).getTextContent());
            for (String tag : new String[]{"xmin", "ymin", "xmax", "ymax"}) s.append(' ').append(o.getElementsByTagName(tag).item(0).getTextContent());
            out.add(s.toString());
        }
        return out;
    }

    private static int[] coordinates(String object) {
        String[] parts = object.split(" ");
        return new int[]{Integer.parseInt(parts[1]), Integer.parseInt(parts[2]), Integer.parseInt(parts[3]), Integer.parseInt(parts[4])};
    }

    private static void near(int expected, int actual) {
        // Two pixels of slack absorb rounding when container positions are converted back to
        // picture pixels.
        assertTrue(expected + " ~ " + actual, Math.abs(expected - actual) <= 2);
    }

    /** A touch at x, y of the view, with raw coordinates on the screen as a device gives them. */
    static void touch(View view, int action, float x, float y) {
        touch(view, action, x, y, 0);
    }

    /**
     * The event is built with screen coordinates so that raw positions look as they do on a
     * device, then offset back so getX and getY are view-local. time sets both the down time and
     * the event time, so tests can space taps apart for tap detection.
     */
    static void touch(View view, int action, float x, float y, long time) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        MotionEvent event = MotionEvent.obtain(time, time, action, at[0] + x, at[1] + y, 0);
        event.offsetLocation(-at[0], -at[1]);
        view.dispatchTouchEvent(event);
        // Runs posted work so that the view's reaction is finished before the next step.
        Ui.idle();
    }

    /** Draws a new box from one corner to the other, in container coordinates. */
    private void draw(float x1, float y1, float x2, float y2) {
        // Add-box mode is switched on first, so the drag on the picture draws a box.
        Ui.click(activity.findViewById(R.id.btnAddBox));
        touch(picture(), MotionEvent.ACTION_DOWN, x1, y1);
        touch(picture(), MotionEvent.ACTION_MOVE, x2, y2);
        touch(picture(), MotionEvent.ACTION_UP, x2, y2);
    }

    private float scale() {
        float[] values = new float[9];
        picture().getImageMatrix().getValues(values);
        // MSCALE_X is the fit scale; at 0.5, each picture pixel spans half a container pixel.
        return values[Matrix.MSCALE_X];
    }

    /** Hides or shows a class through the filter popup. */
    private void toggle(String row) {
        Ui.click(activity.findViewById(R.id.btnFilter));
        ListView filter = Ui.popupList();
        // The row is found by its shown text, since the test doesn't fix the popup's row order.
        filter.performItemClick(null, row(filter, row), 0);
        Ui.idle();
    }

    /** The position of the popup row that shows this name. */
    static int row(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built with getView, so rows that aren't on screen are searched too.
            if (Ui.texts(list.getAdapter().getView(i, null, list), R.id.objectName).contains(name)) return i;
        }
        throw new AssertionError("no row " + name);
    }

    @Test
    public void openShowsThePictureFittedWithItsBoxes() throws Exception {
        open();
        // The whole picture fits: the smaller of the two ratios, so an 800-wide, 900-high
        // container gives min(900 / 300, 800 / 400) = 2.
        float fit = Math.min(container().getHeight() / 300f, container().getWidth() / 400f);
        assertEquals(fit, scale(), 0.001);
        assertEquals(2, boxes().size());
        BorderView bus = boxes().get(1);
        // The bus box kept the id b1 it was given in the file.
        assertEquals("b1", bus.getGuid());
        float[] values = new float[9];
        picture().getImageMatrix().getValues(values);
        // A box view starts one handle radius above and left of its frame, so translation + 220 *
        // fit equals getX plus the radius; for example, translation 10 and fit 2 give 450.
        assertEquals(values[Matrix.MTRANS_X] + 220 * fit, bus.getX() + bus.getCircleRadius(), 1.5);
        assertEquals(values[Matrix.MTRANS_Y] + 100 * fit, bus.getY() + bus.getCircleRadius(), 1.5);
        // The car had no id in the file, so the one the app wrote back matches the view's guid.
        assertEquals(boxes().get(0).getGuid(), ((Element) objects(new File(app.getFilesDir(), "cars/1/annotations/one.xml")).item(0)).getAttribute("id"));
        ListView list = activity.findViewById(R.id.objectListBox);
        // Rows show a class's description when it has one, and its name otherwise.
        assertEquals(List.of("Машина", "bus"), Ui.texts(list, R.id.objectName));
        // The square uses the class colour FF0000 with alpha 0x80.
        assertEquals(0x80FF0000, ((ColorDrawable) list.getChildAt(0).findViewById(R.id.colorSquare).getBackground()).getColor());
        assertEquals(String.valueOf(one + 1), text(R.id.textViewImageNum));
        assertEquals("one.jpg", text(R.id.imageName));
        assertEquals("Объектов: 2", text(R.id.textViewObjectCount));
        ImageView circle = activity.findViewById(R.id.ivCircle2x);
        // The 2x handle size is the one selected when the screen opens.
        assertEquals(R.drawable.ic_2x_24_select, shadowOf(circle.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aDrawnBoxGetsAClassAndIsSavedInPicturePixels() throws Exception {
        // a commit list that cannot be read is started afresh
        java.nio.file.Files.writeString(new File(app.getFilesDir(), "cars/1/" + Global.COMMIT_FILE).toPath(), "{\"size\": 1, \"elem");
        open();
        float fit = scale();
        float[] values = new float[9];
        picture().getImageMatrix().getValues(values);
        // The drag runs from (300, 400) to (500, 600) in container coordinates, which become
        // picture pixels through (x - translation) / fit.
        draw(300, 400, 500, 600);
        ListView classes = Ui.popupList();
        // Position 1 in the class popup is bus.
        classes.performItemClick(null, 1, 1);
        Ui.idle();
        List<String> objects = annotation("one");
        // The two boxes from the file come first, and the new one is appended last.
        assertEquals(3, objects.size());
        assertTrue(objects.get(2).startsWith("bus "));
        int[] box = coordinates(objects.get(2));
        // For example, translation 100 and fit 2 give (300 - 100) / 2 = 100.
        near(Math.round((300 - values[Matrix.MTRANS_X]) / fit), box[0]);
        near(Math.round((400 - values[Matrix.MTRANS_Y]) / fit), box[1]);
        // the view ends under the finger, so the frame inside its handles ends one radius before it
        int radius = boxes().get(2).getCircleRadius();
        // For example, a radius of 20 moves the right edge from 500 to 480 before the conversion.
        near(Math.round((500 - radius - values[Matrix.MTRANS_X]) / fit), box[2]);
        near(Math.round((600 - radius - values[Matrix.MTRANS_Y]) / fit), box[3]);
        assertEquals("Объектов: 3", text(R.id.textViewObjectCount));
        assertEquals(3, boxes().size());
        // The image name takes the unsaved colour, and the commit button appears.
        assertEquals(0xFF6674C1, ((TextView) activity.findViewById(R.id.imageName)).getCurrentTextColor());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnCommit).getVisibility());
        // Saving a box puts this image's index into the commit list, which was started afresh
        // after the broken file.
        assertTrue(new JSONManager(new File(app.getFilesDir(), "cars/1"), Global.COMMIT_FILE).contains(one));
    }

    @Test
    public void aBoxIsNotMadeForAHiddenClassOrWithoutAPick() throws Exception {
        open();
        // Hiding car, whose row shows its description, makes that class refuse new boxes.
        toggle("Машина");
        draw(300, 400, 500, 600);
        // The drawn box stays on screen while the class popup is open, making three views until a
        // choice is made.
        assertEquals(3, boxes().size());
        // Picking the hidden car class is refused with a toast, and the drawn box is removed.
        Ui.popupList().performItemClick(null, 0, 0);
        Ui.idle();
        assertEquals(app.getString(R.string.create_object_error), ShadowToast.getTextOfLatestToast());
        assertEquals(2, boxes().size());
        draw(300, 400, 500, 600);
        // Dismissing the popup without a pick also discards the box.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().dismiss();
        Ui.idle();
        assertEquals(2, boxes().size());
        assertEquals(2, annotation("one").size());
        // Nothing was saved, so this image doesn't enter the commit list.
        assertFalse(new JSONManager(new File(app.getFilesDir(), "cars/1"), Global.COMMIT_FILE).contains(one));
    }

    @Test
    public void aSelectedBoxIsRenamedCopiedAndDeleted() throws Exception {
        LabelingView labeling = open();
        BorderView car = boxes().get(0), bus = boxes().get(1);
        ListView list = activity.findViewById(R.id.objectListBox);
        // Tapping the first row selects the car box.
        list.performItemClick(null, 0, 0);
        assertEquals(car, labeling.getSelectedObject());
        // With bus hidden, renaming to bus at popup position 1 is refused, and the file still says
        // car.
        toggle("bus");
        Ui.click(activity.findViewById(R.id.btnRenameBox));
        Ui.popupList().performItemClick(null, 1, 1);
        assertEquals(app.getString(R.string.invisible_object_error), ShadowToast.getTextOfLatestToast());
        assertTrue(annotation("one").get(0).startsWith("car "));
        // Once bus is shown again the rename goes through and the coordinates stay the same.
        toggle("bus");
        Ui.click(activity.findViewById(R.id.btnRenameBox));
        Ui.popupList().performItemClick(null, 1, 1);
        Ui.idle();
        assertEquals("bus 40 30 200 150", annotation("one").get(0));
        assertEquals(List.of("bus", "bus"), Ui.texts(list, R.id.objectName));

        Ui.click(activity.findViewById(R.id.btnCopyBox));
        List<String> objects = annotation("one");
        assertEquals(3, objects.size());
        // The copy is shifted up and left by COPY_INDENT on every edge, so xmin 40 becomes 40 -
        // COPY_INDENT.
        int shift = BorderView.COPY_INDENT;
        int[] copy = coordinates(objects.get(2));
        near(40 - shift, copy[0]);
        near(30 - shift, copy[1]);
        near(200 - shift, copy[2]);
        near(150 - shift, copy[3]);
        assertEquals("Объектов: 3", text(R.id.textViewObjectCount));

        // Delete removes the renamed box rather than the copy. The file's first object is then the
        // original bus, and that box becomes selected.
        Ui.click(activity.findViewById(R.id.btnDeleteBox));
        assertEquals(List.of("bus 220 100 380 280"), annotation("one").subList(0, 1));
        assertEquals(2, annotation("one").size());
        assertEquals(bus, labeling.getSelectedObject());
        assertEquals("Объектов: 2", text(R.id.textViewObjectCount));
    }

    @Test
    public void aBoxIsMovedAndResizedByTouch() throws Exception {
        open();
        float fit = scale();
        BorderView bus = boxes().get(1);
        // Dragging from the centre moves the whole box. A container shift of -40, -20 becomes -40
        // / fit and -20 / fit on every edge, so at fit 2 xmin 220 goes to 200.
        touch(bus, MotionEvent.ACTION_DOWN, bus.getWidth() / 2f, bus.getHeight() / 2f);
        touch(bus, MotionEvent.ACTION_MOVE, bus.getWidth() / 2f - 40, bus.getHeight() / 2f - 20);
        touch(bus, MotionEvent.ACTION_UP, bus.getWidth() / 2f - 40, bus.getHeight() / 2f - 20);
        int[] moved = coordinates(annotation("one").get(1));
        near(Math.round(220 - 40 / fit), moved[0]);
        near(Math.round(100 - 20 / fit), moved[1]);
        near(Math.round(380 - 40 / fit), moved[2]);

        BorderView car = boxes().get(0);
        float corner = car.getCircleRadius();
        // Grabbing one radius in from the bottom-right corner hits the handle and resizes instead:
        // xmin and ymin stay, while xmax and ymax shrink by 60 / fit and 30 / fit.
        touch(car, MotionEvent.ACTION_DOWN, car.getWidth() - corner, car.getHeight() - corner);
        touch(car, MotionEvent.ACTION_MOVE, car.getWidth() - corner - 60, car.getHeight() - corner - 30);
        touch(car, MotionEvent.ACTION_UP, car.getWidth() - corner - 60, car.getHeight() - corner - 30);
        int[] resized = coordinates(annotation("one").get(0));
        near(40, resized[0]);
        near(30, resized[1]);
        near(Math.round(200 - 60 / fit), resized[2]);
        near(Math.round(150 - 30 / fit), resized[3]);
        assertTrue(new JSONManager(new File(app.getFilesDir(), "cars/1"), Global.COMMIT_FILE).contains(one));
    }

    @Test
    public void commitUploadsThisImageOrKeepsItPending() throws Exception {
        open();
        draw(300, 400, 500, 600);
        Ui.popupList().performItemClick(null, 0, 0);
        // With the server stopped, the commit fails with a toast and the button stays up for
        // another try.
        server.stop();
        Ui.click(activity.findViewById(R.id.btnCommit));
        Ui.waitUntil(() -> app.getString(R.string.commit_file_error).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnCommit).getVisibility());

        // A new server on the same home folder binds a new port, so the connection has to be saved
        // again.
        server = new FtpTestServer(server.home);
        server.saveConnection(app);
        Ui.click(activity.findViewById(R.id.btnCommit));
        // Success hides the button, resets the name colour and drops the image from the commit
        // list, and the server's copy of the annotation has all three objects.
        Ui.waitUntil(() -> activity.findViewById(R.id.btnCommit).getVisibility() == View.INVISIBLE);
        assertEquals(0xFF333333, ((TextView) activity.findViewById(R.id.imageName)).getCurrentTextColor());
        assertFalse(new JSONManager(new File(app.getFilesDir(), "cars/1"), Global.COMMIT_FILE).contains(one));
        assertEquals(3, objects(server.file("cars/1/annotations/one.xml")).getLength());
    }

    @Test
    public void imagesAreBrowsedWithTheArrowsAndThePicker() {
        open();
        String first = text(R.id.textViewImageNum);
        // When one.jpg comes first (one == 0), right goes forward and left is hidden; otherwise
        // the two arrows swap roles.
        View forward = activity.findViewById(one == 0 ? R.id.btnRight : R.id.btnLeft);
        assertEquals(View.INVISIBLE, activity.findViewById(one == 0 ? R.id.btnLeft : R.id.btnRight).getVisibility());
        Ui.click(forward);
        shown();
        assertEquals("two.jpg", text(R.id.imageName));
        // two.jpg's number is 2 - one: 2 when one.jpg comes first, 1 when it comes second.
        assertEquals(String.valueOf(2 - one), text(R.id.textViewImageNum));
        assertEquals("Объектов: 0", text(R.id.textViewObjectCount));
        Ui.click(activity.findViewById(R.id.btnThreeDocs));
        ListView images = Ui.popupList();
        // The picker lists the numbers 1 and 2, and tapping position one reopens one.jpg with both
        // its boxes.
        assertEquals(List.of("1", "2"), List.of(images.getAdapter().getItem(0), images.getAdapter().getItem(1)));
        images.performItemClick(null, one, 0);
        shown();
        assertEquals("one.jpg", text(R.id.imageName));
        assertEquals(first, text(R.id.textViewImageNum));
        assertEquals(2, boxes().size());
    }

    @Test
    public void quitGoesBackToThePreviewOfTheFolder() {
        open();
        Ui.click(activity.findViewById(R.id.btnQuit));
        // Quitting shows folder 1's preview with its two images, and the labeling container is
        // gone.
        GridView grid = Ui.preview(activity);
        assertEquals("1", text(R.id.textViewImageNum));
        assertEquals(2, grid.getChildCount());
        assertNull(activity.findViewById(R.id.imageContainer));
    }

    @Test
    public void aRestartReopensTheImageOrThePreviewItWasLeftOn() {
        open();
        // A new activity reopens one.jpg; after quitting to the preview, a further restart lands
        // on the preview.
        activity = Robolectric.setupActivity(MainActivity.class);
        shown();
        assertEquals("one.jpg", text(R.id.imageName));
        Ui.click(activity.findViewById(R.id.btnQuit));
        Ui.preview(activity);
        activity = Robolectric.setupActivity(MainActivity.class);
        assertNotNull(Ui.preview(activity));
        assertNull(activity.findViewById(R.id.imageContainer));
    }

    /** Each object's link number in the annotation, "-" where it has none. */
    private List<String> links() throws Exception {
        NodeList objects = objects(new File(app.getFilesDir(), "cars/1/annotations/one.xml"));
        List<String> out = new ArrayList<>();
        for (int i = 0; i < objects.getLength(); i++) {
            NodeList link = ((Element) objects.item(i)).getElementsByTagName("link");
            // A missing link element becomes "-", and otherwise its num attribute is used.
            out.add(link.getLength() == 0 ? "-" : ((Element) link.item(0)).getAttribute("num"));
        }
        return out;
    }

    /** Selects a box in the objects list unless it is selected already (a second tap deselects it). */
    private void select(int position) {
        ListView list = activity.findViewById(R.id.objectListBox);
        // The adapter's items are compared with the selected box by reference.
        if (shown().getSelectedObject() != list.getAdapter().getItem(position)) list.performItemClick(null, position, 0);
    }

    /** Selects a box, presses link and taps another box in the objects list (or the same one). */
    private void link(int selected, int tapped) {
        ListView list = activity.findViewById(R.id.objectListBox);
        select(selected);
        Ui.click(activity.findViewById(R.id.btnLink));
        // After link is pressed, the next row tap names the partner box instead of changing the
        // selection.
        list.performItemClick(null, tapped, 0);
        Ui.idle();
    }

    private String shownLink(int position) {
        ListView list = activity.findViewById(R.id.objectListBox);
        View row = list.getAdapter().getView(position, null, list);
        // The link number is read only while the row's group button is visible.
        return row.findViewById(R.id.btnLinkGroup).getVisibility() == View.VISIBLE ? Ui.texts(row, R.id.tvLink).get(0) : "-";
    }

    @Test
    public void boxesAreLinkedIntoNumberedGroups() throws Exception {
        String link = "<link id=\"g3\" num=\"3\"/>";
        // Objects 3 and 4 (counted from 0) get a link element with num 3 after their name, matched
        // by their unique name-and-corner text.
        java.nio.file.Files.writeString(new File(app.getFilesDir(), "cars/1/annotations/one.xml").toPath(), voc("one.jpg", 400, 300,
                new Object[]{"car", 10, 10, 60, 60}, new Object[]{"bus", 100, 10, 150, 60}, new Object[]{"car", 200, 10, 250, 60},
                new Object[]{"bus", 10, 100, 60, 150}, new Object[]{"car", 100, 100, 150, 150}).replace("</name><bndbox><xmin>10</xmin><ymin>100", "</name>" + link + "<bndbox><xmin>10</xmin><ymin>100")
                .replace("</name><bndbox><xmin>100</xmin><ymin>100", "</name>" + link + "<bndbox><xmin>100</xmin><ymin>100"));
        open();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnLink).getVisibility());
        assertEquals(List.of("-", "-", "-", "3", "3"), links());
        assertEquals("3", shownLink(4));
        // Linking two free boxes makes a group with the smallest free number, which is 1 because 3
        // is taken.
        link(0, 1);
        assertEquals(List.of("1", "1", "-", "3", "3"), links());
        assertEquals("1", shownLink(1));
        // Linking box 3 of group 3 to box 1 moves box 1 into group 3, and group 1, left with box 0
        // alone, disappears.
        link(3, 1);
        assertEquals(List.of("-", "3", "-", "3", "3"), links());
        // Tapping the selected box itself takes it out of its group, while group 3 keeps its other
        // two members.
        link(1, 1);
        assertEquals(List.of("-", "-", "-", "3", "3"), links());
        // 1 is free again, so the new group of boxes 1 and 2 reuses it.
        link(1, 2);
        assertEquals(List.of("-", "1", "1", "3", "3"), links());
        select(1);
        // Deleting box 1 leaves box 2 alone in group 1, so that group is dropped and the later
        // boxes shift down one place.
        Ui.click(activity.findViewById(R.id.btnDeleteBox));
        assertEquals(List.of("-", "-", "3", "3"), links());
        assertEquals("-", shownLink(1));
    }

    @Test
    public void withoutLinksInTheProjectTheLinkButtonIsGone() throws Exception {
        // main.json is rewritten with links off, and the activity is restarted so it reads the
        // file again.
        server.project("cars", false, new String[]{"car", "FF0000", "Машина", ""}, new String[]{"bus", "00AA00", "", ""});
        activity = Robolectric.setupActivity(MainActivity.class);
        open();
        assertEquals(View.GONE, activity.findViewById(R.id.btnLink).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.v_hdelimiter1fLink).getVisibility());
    }

    @Test
    public void theClassFilterHidesAndShowsBoxes() {
        LabelingView labeling = open();
        BorderView car = boxes().get(0), bus = boxes().get(1);
        ListView list = activity.findViewById(R.id.objectListBox);
        // Selecting car first shows that hiding its class also clears the selection.
        list.performItemClick(null, 0, 0);
        Ui.click(activity.findViewById(R.id.btnFilter));
        ListView filter = Ui.popupList();
        assertEquals(2, filter.getAdapter().getCount());
        // The filter row reports one box of class car.
        assertEquals(List.of("1"), Ui.texts(filter.getAdapter().getView(row(filter, "Машина"), null, filter), R.id.textViewCount));
        filter.performItemClick(null, row(filter, "Машина"), 0);
        Ui.idle();
        assertEquals(View.INVISIBLE, car.getVisibility());
        assertEquals(View.VISIBLE, bus.getVisibility());
        assertNull(labeling.getSelectedObject());
        // A hidden class's row changes its text colour, and it returns to opaque black once the
        // class is shown again.
        assertEquals(0x66B3B3B3, ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.objectName)).getCurrentTextColor());
        // The hide-all and show-all buttons live in the popup's root view.
        Ui.click(filter.getRootView().findViewById(R.id.btnHideAll));
        assertEquals(View.INVISIBLE, bus.getVisibility());
        Ui.click(filter.getRootView().findViewById(R.id.btnShowAll));
        assertEquals(View.VISIBLE, car.getVisibility());
        assertEquals(View.VISIBLE, bus.getVisibility());
        assertEquals(0xFF000000, ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.objectName)).getCurrentTextColor());
    }

    @Test
    public void sizeCirclesAndTheMoveButtonChangeTheControls() {
        open();
        int large = boxes().get(0).getCircleRadius();
        // Choosing the 1x circle lays the boxes out again with smaller handles and swaps the
        // selected states of the two icons.
        Ui.click(activity.findViewById(R.id.llCircle1x));
        shown();
        assertTrue(boxes().get(0).getCircleRadius() < large);
        assertEquals(R.drawable.ic_1x_24_select, shadowOf(((ImageView) activity.findViewById(R.id.ivCircle1x)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.ic_2x_24, shadowOf(((ImageView) activity.findViewById(R.id.ivCircle2x)).getDrawable()).getCreatedFromResId());

        float[] fitted = new float[9], moved = new float[9];
        picture().getImageMatrix().getValues(fitted);
        BorderView car = boxes().get(0);
        float carX = car.getX();
        // In move mode the icon changes, and a drag pans the picture and the boxes together by the
        // same container offset, 60 and 30 here.
        Ui.click(activity.findViewById(R.id.setScaleButton));
        assertEquals(R.drawable.ic_zoom_up_24, shadowOf(((ImageView) activity.findViewById(R.id.setScaleImage)).getDrawable()).getCreatedFromResId());
        // The event times keep this drag apart from the taps below.
        touch(picture(), MotionEvent.ACTION_DOWN, 500, 400, 1000);
        touch(picture(), MotionEvent.ACTION_MOVE, 560, 430, 1100);
        touch(picture(), MotionEvent.ACTION_UP, 560, 430, 1200);
        picture().getImageMatrix().getValues(moved);
        assertEquals(fitted[Matrix.MTRANS_X] + 60, moved[Matrix.MTRANS_X], 0.5);
        assertEquals(fitted[Matrix.MTRANS_Y] + 30, moved[Matrix.MTRANS_Y], 0.5);
        assertEquals(carX + 60, car.getX(), 0.5);
        // Two taps 100 ms apart, taken as a double tap, bring the picture back to its fitted
        // place, and the boxes follow within 1.5 pixels.
        for (long t : new long[]{2000, 2100}) {
            touch(picture(), MotionEvent.ACTION_DOWN, 300, 300, t);
            touch(picture(), MotionEvent.ACTION_UP, 300, 300, t + 50);
        }
        picture().getImageMatrix().getValues(moved);
        assertEquals(fitted[Matrix.MTRANS_X], moved[Matrix.MTRANS_X], 0.5);
        assertEquals(fitted[Matrix.MTRANS_Y], moved[Matrix.MTRANS_Y], 0.5);
        assertEquals(carX, car.getX(), 1.5);
        // Pressing again leaves move mode.
        Ui.click(activity.findViewById(R.id.setScaleButton));
        assertEquals(R.drawable.ic_zoom_press_24, shadowOf(((ImageView) activity.findViewById(R.id.setScaleImage)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void changesAndSecondsAreCountedForTheUser() throws Exception {
        open();
        // The clock is Robolectric's and only moves when advanced, so the elapsed seconds are
        // exact.
        long start = SystemClock.elapsedRealtime();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        // One new box and one copy make two changes.
        draw(300, 400, 500, 600);
        Ui.popupList().performItemClick(null, 0, 0);
        ((ListView) activity.findViewById(R.id.objectListBox)).performItemClick(null, 2, 0);
        Ui.click(activity.findViewById(R.id.btnCopyBox));
        // Leaving one.jpg for two.jpg saves its counters: changesCount 2 and the seconds since the
        // test read the clock, both tagged with user "user".
        Ui.click(activity.findViewById(one == 0 ? R.id.btnRight : R.id.btnLeft));
        // Integer division drops any part-second from the 5 seconds advanced plus whatever the
        // steps took.
        long seconds = (SystemClock.elapsedRealtime() - start) / 1000;
        start = SystemClock.elapsedRealtime();
        shown();
        String xml = java.nio.file.Files.readString(new File(app.getFilesDir(), "cars/1/annotations/one.xml").toPath());
        assertTrue(xml, xml.matches("(?s).*<changesCount last=\"[^\"]+\" user=\"user\">2</changesCount>.*"));
        assertTrue(xml, xml.matches("(?s).*<lastOpenSecs last=\"[^\"]+\" user=\"user\">" + seconds + "</lastOpenSecs>.*"));
        // the screen goes off and the phone is unlocked in another app: no time counts until the app is back
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        View window = activity.getWindow().getDecorView();
        window.setVisibility(View.INVISIBLE);
        Ui.idle();
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        Ui.idle();
        // These 7 seconds pass while the window is hidden and must not be counted.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(7));
        window.setVisibility(View.VISIBLE);
        Ui.idle();
        // Counting starts again here, so only the 3 seconds before quitting reach two.xml.
        start = SystemClock.elapsedRealtime();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        Ui.click(activity.findViewById(R.id.btnQuit));
        seconds = (SystemClock.elapsedRealtime() - start) / 1000;
        assertEquals(3, seconds);
        xml = java.nio.file.Files.readString(new File(app.getFilesDir(), "cars/1/annotations/two.xml").toPath());
        assertTrue(xml, xml.matches("(?s).*<lastOpenSecs last=\"[^\"]+\" user=\"user\">3</lastOpenSecs>.*"));
        // two.jpg had no edits, so no changesCount element is written.
        assertFalse(xml.contains("changesCount"));
    }
}
