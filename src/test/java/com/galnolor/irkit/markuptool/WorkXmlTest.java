/*
 * Tests how WorkXml reads, builds, edits and writes annotation XML, using files kept in a
 * temporary folder. Annotation text comes from FtpTestServer.voc and pictures from
 * FtpTestServer.jpeg. Each test builds a WorkXml on a file, calls its read or edit methods, then
 * checks either the saved text or what a fresh WorkXml reports back. Reports go through the
 * Objects listener, which turns every callback into one string so that assertions can compare
 * whole lines.
 */
package com.galnolor.irkit.markuptool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Rect is an Android class, so the Robolectric runner supplies the working equals and toString
 * that these assertions compare.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkXmlTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Each call writes the text to a new, uniquely named temp file, so every WorkXml here reads
     * its own file.
     */
    private File xml(String text) throws Exception {
        File file = tmp.newFile();
        Files.writeString(file.toPath(), text);
        return file;
    }

    @Test
    public void previewReadsBoxesAndCountsImagesPerClass() throws Exception {
        // EMPTY is a static, so it is set before counting; image 5 below has no boxes and is
        // expected under this class name.
        PreviewImageView.EMPTY = "empty";
        Map<String, PreviewImageView.ObjectVisible> classes = new HashMap<>();
        for (String name : new String[]{"car", "bus", "empty"}) classes.put(name, new PreviewImageView.ObjectVisible());
        WorkXml boxes = new WorkXml(xml(FtpTestServer.voc("a.jpg", 200, 100,
                new Object[]{"car", 1, 2, 30, 40}, new Object[]{"car", 5, 6, 7, 8}, new Object[]{"bus", 9, 9, 19, 19})));
        // The 4 is the image index; every box is returned in file order and its class records
        // image 4.
        List<Rect> rects = boxes.addObject(classes, 4);
        assertEquals(List.of(new Rect(1, 2, 30, 40), new Rect(5, 6, 7, 8), new Rect(9, 9, 19, 19)), rects);
        assertEquals(3, boxes.getObjectSize());
        assertEquals(200, boxes.getWidth());
        assertEquals(100, boxes.getHeight());
        // An annotation with no objects, counted as image 5; the assertions show it lands only in
        // the "empty" class.
        new WorkXml(xml(FtpTestServer.voc("b.jpg", 10, 10))).addObject(classes, 5);
        // car has two boxes in image 4, so allObject is 2, while setImages is a set and holds 4
        // once.
        assertEquals(Integer.valueOf(2), classes.get("car").allObject);
        assertEquals(Set.of(4), classes.get("car").setImages);
        assertEquals(Set.of(4), classes.get("bus").setImages);
        assertEquals(Set.of(5), classes.get("empty").setImages);
        assertTrue(classes.get("car").visible == android.view.View.VISIBLE);
    }

    @Test
    public void aNewAnnotationIsMadeFromThePicture() throws Exception {
        File image = tmp.newFile("p.jpg");
        FtpTestServer.jpeg(image, 64, 48);
        // The file does not exist yet, so createXmlSample has to make it from scratch.
        File file = new File(tmp.getRoot(), "p.xml");
        WorkXml made = new WorkXml(file);
        // The path is built as the given path, then the folder, then the file name:
        // "/labeling/x/1" + "/images/" + "p.jpg".
        assertTrue(made.createXmlSample(image, "images", "/labeling/x/1"));
        made.saveXML();
        String xml = Files.readString(file.toPath());
        for (String part : new String[]{"<folder>images</folder>", "<filename>p.jpg</filename>", "<path>/labeling/x/1/images/p.jpg</path>",
                "<width>64</width>", "<height>48</height>", "<depth>4</depth>", "<segmented>0</segmented>"}) {
            assertTrue(part, xml.contains(part));
        }
        // A fresh WorkXml on the file just written finds nothing that differs, so modifyXmlFile
        // returns false.
        assertFalse(new WorkXml(file).modifyXmlFile(image, "images", "/labeling/x/1"));
        // An empty annotation file paired with an empty picture gives false.
        assertFalse(new WorkXml(tmp.newFile("empty.xml")).createXmlSample(tmp.newFile("broken.jpg"), "images", "/x"));
    }

    @Test
    public void anExistingAnnotationIsCorrectedWhereItDiffers() throws Exception {
        File image = tmp.newFile("q.jpg");
        FtpTestServer.jpeg(image, 64, 48);
        // The replace inserts a path element, so filename, path and size all differ from the
        // picture and each must be rewritten.
        File file = xml(FtpTestServer.voc("old.jpg", 10, 10, new Object[]{"car", 1, 1, 5, 5}).replace("<size>", "<path>old</path><size>"));
        WorkXml annotation = new WorkXml(file);
        assertTrue(annotation.modifyXmlFile(image, "images", "/labeling/x/2"));
        annotation.saveXML();
        String xml = Files.readString(file.toPath());
        // The box's xmax of 5 survives the rewrite, and the object gains an id attribute.
        for (String part : new String[]{"<filename>q.jpg</filename>", "<path>/labeling/x/2/images/q.jpg</path>", "<width>64</width>",
                "<height>48</height>", "<depth>4</depth>", "<object id=\"", "<xmax>5</xmax>"}) {
            assertTrue(part, xml.contains(part));
        }
        assertFalse(new WorkXml(file).modifyXmlFile(image, "images", "/labeling/x/2"));
    }

    @Test
    public void objectsAreEditedByTheirIndex() throws Exception {
        File file = xml(FtpTestServer.voc("a.jpg", 100, 100, new Object[]{"car", 1, 2, 3, 4}, new Object[]{"bus", 5, 6, 7, 8}));
        WorkXml annotation = new WorkXml(file);
        // Index 5 is beyond the two objects and -1 is below zero; both calls change nothing, as
        // isChanged confirms.
        annotation.updateObjectNameByIndex(5, "none");
        annotation.deleteObjectByIndex(-1);
        assertFalse(annotation.isChanged());
        annotation.updateObjectNameByIndex(1, "van");
        annotation.updateObjectCoordinatesByIndex(0, new Rect(10, 20, 30, 40));
        // Deleting index 1 drops the renamed object, so read-back gives the moved car, then the
        // bus added next with id n1.
        annotation.deleteObjectByIndex(1);
        annotation.addObject("bus", new Rect(50, 60, 70, 80), "n1");
        assertTrue(annotation.isChanged());
        annotation.saveXML();
        List<String> read = new ArrayList<>();
        new WorkXml(file).downloadObject(new Objects(read), 0, 0, 1f);
        assertEquals(2, read.size());
        // The car's id is generated on read, so only the part before it is checked.
        assertTrue(read.get(0).startsWith("car Rect(10, 20 - 30, 40) "));
        assertEquals("bus Rect(50, 60 - 70, 80) n1 at 0 0 1.0", read.get(1));
    }

    @Test
    public void downloadObjectGivesIdsLinksIndentsAndScale() throws Exception {
        // The first object has no id, and the second has a link whose num is not a number.
        File file = xml("<annotation><size><width>40</width><height>30</height></size>"
                + "<object><name>car</name><link id=\"g\" num=\"2\"/><bndbox><xmin>1</xmin><ymin>2</ymin><xmax>3</xmax><ymax>4</ymax></bndbox></object>"
                + "<object id=\"k\"><name>bus</name><link id=\"h\" num=\"x\"/><bndbox><xmin>5</xmin><ymin>6</ymin><xmax>7</xmax><ymax>8</ymax></bndbox></object>"
                + "</annotation>");
        List<String> read = new ArrayList<>();
        WorkXml annotation = new WorkXml(file);
        annotation.downloadSize(new Objects(read));
        annotation.downloadObject(new Objects(read), 7, 9, 0.5f);
        assertEquals("size 40 30", read.get(0));
        // A missing id gets a 36-character hex-and-dash id; link num "2" is reported; top 7, left
        // 9 and scale 0.5 pass through unchanged.
        assertTrue(read.get(1), read.get(1).matches("car Rect\\(1, 2 - 3, 4\\) [0-9a-f-]{36} link g 2 at 7 9 0.5"));
        // A link whose num "x" is not a number is reported as null, so no link text appears.
        assertEquals("bus Rect(5, 6 - 7, 8) k at 7 9 0.5", read.get(2));
        String id = read.get(1).split(" ")[6];
        // The generated id is written back into the file, so later reads see the same id.
        assertTrue(Files.readString(file.toPath()).contains("id=\"" + id + "\""));
    }

    /** Writes what WorkXml reports, one line each. */
    private static class Objects implements WorkXml.OnDownloadObject {
        private final List<String> out;

        Objects(List<String> out) {
            this.out = out;
        }

        /**
         * Records the size callback as "size width height".
         */
        @Override
        public void onSuccessDownloadImgInformation(int width, int height) {
            out.add("size " + width + " " + height);
        }

        @Override
        public void onSuccessDownloadObject(String name, Rect rect, String id, BorderView.LinkItem link, int top, int left, float scale) {
            out.add(name + " " + rect + " " + id + (link == null ? "" : " link " + link.getId() + " " + link.getNumber())
                    + " at " + top + " " + left + " " + scale);
        }
    }

    @Test
    public void linksAndUserCountsAreWrittenPerObjectAndUser() throws Exception {
        File file = xml(FtpTestServer.voc("a.jpg", 100, 100, new Object[]{"car", 1, 2, 3, 4}, new Object[]{"bus", 5, 6, 7, 8}));
        WorkXml annotation = new WorkXml(file);
        // Object 1 first links to g and then to h, which replaces g. Object 0 is linked to h and
        // then unlinked, so exactly one link remains: h 2 on the bus.
        annotation.updateObjectLinkGuidByIndex(1, "g", 1);
        annotation.updateObjectLinkGuidByIndex(1, "h", 2);
        annotation.updateObjectLinkGuidByIndex(0, "h", 2);
        annotation.deleteLinkByIndex(0);
        // updateAnnotation counts calls per user, so ann gets 2 and bob gets 1.
        annotation.updateAnnotation("ann");
        annotation.updateAnnotation("ann");
        annotation.updateAnnotation("bob");
        // updateLastOpen adds up seconds per user: 5 + 7 = 12.
        annotation.updateLastOpen("ann", 5);
        annotation.updateLastOpen("ann", 7);
        annotation.saveXML();
        // Runs of whitespace are collapsed, so the checks do not depend on how the XML is
        // indented.
        String xml = Files.readString(file.toPath()).replaceAll("\\s+", " ");
        assertTrue(xml, xml.contains("<object> <name>bus</name> <link id=\"h\" num=\"2\"/> <bndbox>"));
        assertEquals(1, xml.split("<link ").length - 1);
        assertTrue(xml, xml.matches(".*<changesCount last=\"[^\"]+\" user=\"ann\">2</changesCount>.*"));
        assertTrue(xml, xml.matches(".*<changesCount last=\"[^\"]+\" user=\"bob\">1</changesCount>.*"));
        assertTrue(xml, xml.matches(".*<lastOpenSecs last=\"[^\"]+\" user=\"ann\">12</lastOpenSecs>.*"));
    }
}
