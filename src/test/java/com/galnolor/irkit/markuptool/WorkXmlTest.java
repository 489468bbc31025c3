package com.galnolor.irkit.markuptool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WorkXmlTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private File xml(String text) throws Exception {
        File file = tmp.newFile();
        Files.writeString(file.toPath(), text);
        return file;
    }

    @Test
    public void previewReadsBoxesAndCountsImagesPerClass() throws Exception {
        PreviewImageView.EMPTY = "empty";
        Map<String, PreviewImageView.ObjectVisible> classes = new HashMap<>();
        for (String name : new String[]{"car", "bus", "empty"}) classes.put(name, new PreviewImageView.ObjectVisible());
        WorkXml boxes = new WorkXml(xml(FtpTestServer.voc("a.jpg", 200, 100,
                new Object[]{"car", 1, 2, 30, 40}, new Object[]{"car", 5, 6, 7, 8}, new Object[]{"bus", 9, 9, 19, 19})));
        List<Rect> rects = boxes.addObject(classes, 4);
        assertEquals(List.of(new Rect(1, 2, 30, 40), new Rect(5, 6, 7, 8), new Rect(9, 9, 19, 19)), rects);
        assertEquals(3, boxes.getObjectSize());
        assertEquals(200, boxes.getWidth());
        assertEquals(100, boxes.getHeight());
        new WorkXml(xml(FtpTestServer.voc("b.jpg", 10, 10))).addObject(classes, 5);
        assertEquals(Integer.valueOf(2), classes.get("car").allObject);
        assertEquals(Set.of(4), classes.get("car").setImages);
        assertEquals(Set.of(4), classes.get("bus").setImages);
        assertEquals(Set.of(5), classes.get("empty").setImages);
        assertTrue(classes.get("car").visible == android.view.View.VISIBLE);
    }
}
