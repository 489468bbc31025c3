/*
 * Checks three Global helpers: numeric ordering of folders, shortening long file names while
 * keeping their extension, and readable file sizes.
 */
package com.galnolor.irkit.markuptool;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GlobalTest {
    @Test
    public void foldersSortByNumberNotByName() {
        // Text order would give "1", "10", "9", so only a numeric sort passes.
        List<File> folders = new ArrayList<>(List.of(new File("10"), new File("9"), new File("1")));
        Global.sortFoldersNumerically(folders);
        assertEquals(List.of("1", "9", "10"), Global.convertFoldersToStringList(folders));
    }

    @Test
    public void longFileNamesKeepTheirExtension() {
        assertEquals("short.jpg", Global.truncateFileName("short.jpg", 16));
        // Here 12 characters hold four of the stem, "..." and ".jpeg". Without an extension the
        // stem keeps 7 characters before the dots. At a limit of 6 the stem vanishes, yet the
        // extension is still kept, giving 8 characters.
        assertEquals("phot....jpeg", Global.truncateFileName("photograph.jpeg", 12));
        assertEquals("abcdefg...", Global.truncateFileName("abcdefghijklm", 10));
        assertEquals("....jpeg", Global.truncateFileName("photograph.jpeg", 6));
    }

    @Test
    public void fileSizesAreInBytesKilobytesOrMegabytes() {
        assertEquals("1023 B", Global.formatFileSize(1023));
        // 1536 / 1024 = 1.5, and a whole result such as 2 MB prints without decimals.
        assertEquals("1.5 KB", Global.formatFileSize(1536));
        assertEquals("2 MB", Global.formatFileSize(2 * 1024 * 1024));
    }
}
