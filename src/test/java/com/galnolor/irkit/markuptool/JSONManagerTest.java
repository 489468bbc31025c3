/*
 * Checks JSONManager's commit list: construction creates the file, added numbers are kept without
 * duplicates, and a second instance on the same file reads back what saveJSONToFile wrote.
 */
package com.galnolor.irkit.markuptool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JSONManagerTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void theCommitListHasNoRepeatsAndIsReadBack() throws Exception {
        File dir = tmp.getRoot();
        JSONManager commits = new JSONManager(dir, "commit.json");
        // The file exists right after construction, before any save.
        assertTrue(new File(dir, "commit.json").exists());
        commits.addElement(3);
        commits.addElement(1);
        // Adding 3 again doesn't grow the list, so the size stays 2.
        commits.addElement(3);
        assertEquals(2, commits.getSize());
        commits.saveJSONToFile();

        JSONManager read = new JSONManager(dir, "commit.json");
        assertEquals(Set.of(1, 3), read.getElementSet());
        // The first element is 3, the first one added, not the smallest.
        assertEquals(Integer.valueOf(3), read.getFirstElement());
        // removeElement reports whether the value was present.
        assertFalse(read.removeElement(7));
        assertTrue(read.removeElement(1));
        read.removeFirstElement();
        assertEquals(0, read.getSize());
        // An empty list gives null for its first element instead of throwing.
        assertEquals(null, read.getFirstElement());
    }
}
