/*
 * Static helpers used across the app: shared names for project folders and files, small wrappers
 * around two kinds of SharedPreferences stores, file-system utilities, and string and number
 * formatting. Each project gets its own store, named by the project's directory, which keeps a
 * single boolean status. A second store, USER_PREFERENCES_NAME, keeps the user's selected project,
 * directory index and file index. MainActivity.afterExecute reads these back at startup to reopen
 * the last screen. The folder helpers expect numeric folder names: isNumericFolder filters them
 * and sortFoldersNumerically orders them by value. The class keeps no state of its own.
 */
package com.galnolor.irkit.markuptool;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Global {
    public static final String TAG = "GALNOLOR";
    public static final String DIR_IMAGE = "images";
    public static final String DIR_IMAGE_PREVIEW = "images-preview";
    public static final String DIR_ANNOTATION = "annotations";
    public static final String MAIN_JSON = "main.json";
    public static final String COMMIT_FILE = "commit.json";
    public static final String USER_PREFERENCES_NAME = "UserSelect";
    public static final String USER_PROJECT = "project";
    public static final String USER_DIRECTORY = "directory";
    public static final String USER_FILE = "file";
    public static final String STATUS = "status";

    /**
     * The store's name is the project directory string itself, so each project gets a separate
     * preferences file; apply() writes asynchronously. status must not be null, since putBoolean
     * takes a primitive and unboxing null throws.
     */
    public static void setProjectStatus(Context context, String mainDir, Boolean status){
        SharedPreferences sharedPreferences = context.getSharedPreferences(mainDir, Context.MODE_PRIVATE);
        sharedPreferences.edit().putBoolean(STATUS, status).apply();
    }

    /**
     * Returns false for a project whose status was never set.
     */
    public static Boolean getProjectStatus(Context context, String mainDir){
        SharedPreferences sharedPreferences = context.getSharedPreferences(mainDir, Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(STATUS, false);
    }

    /**
     * Paired with saveSelectDirectory and saveSelectFile. MainActivity.afterExecute reads these
     * keys with defaults null and -1, so an unset value means no selection.
     */
    public static void saveSelectProject(Context context, String mainDir){
        SharedPreferences sharedPreferences = context.getSharedPreferences(USER_PREFERENCES_NAME, Context.MODE_PRIVATE);
        sharedPreferences.edit().putString(USER_PROJECT, mainDir).apply();
    }

    public static void saveSelectDirectory(Context context, int pos){
        SharedPreferences sharedPreferences = context.getSharedPreferences(USER_PREFERENCES_NAME, Context.MODE_PRIVATE);
        sharedPreferences.edit().putInt(USER_DIRECTORY, pos).apply();
    }

    public static void saveSelectFile(Context context, int pos){
        SharedPreferences sharedPreferences = context.getSharedPreferences(USER_PREFERENCES_NAME, Context.MODE_PRIVATE);
        sharedPreferences.edit().putInt(USER_FILE, pos).apply();
    }

    public static SharedPreferences getUserPreferences(Context context) {
        return context.getSharedPreferences(USER_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * On API 24 (N) and later the whole preferences file is deleted; earlier versions clear every
     * key instead. Either way, later reads return their defaults.
     */
    public static void clearUserPreferences(Context context) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            context.deleteSharedPreferences(USER_PREFERENCES_NAME);
        } else {
            SharedPreferences sharedPreferences = context.getSharedPreferences(USER_PREFERENCES_NAME, Context.MODE_PRIVATE);
            sharedPreferences.edit().clear().apply();
        }
    }

    /**
     * MainActivity lists this directory and treats each entry as a project folder holding
     * MAIN_JSON.
     */
    public static File getRootDir(Context context) {
        return context.getFilesDir();
    }

    /**
     * Children are deleted depth-first because File.delete fails on a non-empty directory. The
     * first failure stops the walk and returns false, so part of the tree may already be gone. If
     * listFiles returns null, the children are skipped and only the final delete is tried.
     */
    public static boolean deleteRecursively(File file){
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File child : files) {
                    if (!deleteRecursively(child)) {
                        return false;
                    }
                }
            }
        }
        return file.delete();
    }

    /**
     * mkdir creates one level only, so the parent must already exist; a failure is logged, not
     * thrown.
     */
    public static void createDirectoryIfNotExists(File directory) {
        if (!directory.exists()) {
            if (!directory.mkdir()) {
                Log.e(TAG, "Failed to create directory: " + directory.getAbsolutePath());
            }
        }
    }

    public static boolean isValidDirectory(File directory) {
        return directory.exists() && directory.isDirectory();
    }

    /**
     * The pattern needs at least one digit and nothing else, so "007" matches while "" and "1a" do
     * not.
     */
    public static boolean isNumericFolder(File file) {
        String name = file.getName();
        return name.matches("\\d+");
    }

    /**
     * Sorts in place by integer value, so "2" comes before "10", unlike a string sort. Every name
     * must pass isNumericFolder and fit in an int, otherwise parseInt throws NumberFormatException
     * from inside the sort.
     */
    public static void sortFoldersNumerically(List<File> folders) {
        Collections.sort(folders, (f1, f2) -> {
            int num1 = Integer.parseInt(f1.getName());
            int num2 = Integer.parseInt(f2.getName());
            return Integer.compare(num1, num2);
        });
    }

    public static List<String> convertFoldersToStringList(List<File> folders) {
        List<String> folderNames = new ArrayList<>();
        for (File folder : folders) {
            folderNames.add(folder.getName());
        }
        return folderNames;
    }

    /**
     * Keeps the text before the first dot: "a.b.png" gives "a" and ".hidden" gives an empty
     * string. split always yields at least one element, so index 0 always exists.
     */
    public static String getBaseFileName(File file) {
        String fileName = file.getName();
        String[] splitFileName = fileName.split("\\.", -1);
        return splitFileName[0];
    }

    public static String getBaseFileName(String name) {
        return name.split("\\.", -1)[0];
    }

    public static boolean isEmptyString(final String str){
        if (str == null){
            return true;
        }
        else if (str.isEmpty()){
            return true;
        }
        return false;
    }

    /**
     * Returns 0 for null, empty or unparsable input. For example, "12a" yields 0 with the
     * exception logged, which looks the same as a real "0".
     */
    public static int strtoi(final String str){
        int i = 0;
        if( str != null ){
            try{
                if( str.length()>0 ){
                    i = Integer.parseInt(str);
                }
            }catch(Exception e){
                Log.e(TAG, String.format("strtoi: %1$s",e));
            }
        }
        return i;
    }

    /**
     * Keeps the extension and replaces the tail of the base with "...". Example: "photograph.jpeg"
     * with maxLength 12 has ext ".jpeg" (5 chars), so availableLength is 12 - 5 - 3 = 4 and the
     * result is "phot....jpeg", 12 chars. With no dot, maxLength must be at least 3 for substring.
     */
    public static String truncateFileName(String fileName, int maxLength) {
        if (fileName.length() <= maxLength) {
            return fileName;
        }

        int extIndex = fileName.lastIndexOf(".");
        if (extIndex == -1) {
            return fileName.substring(0, maxLength - 3) + "...";
        } else {
            String base = fileName.substring(0, extIndex);
            String ext = fileName.substring(extIndex);

            int availableLength = maxLength - ext.length() - 3;
            // When the extension alone nearly fills the limit, only "..." plus the extension is
            // returned, which can be longer than maxLength.
            if (availableLength <= 0) {
                return "..." + ext;
            }

            String truncatedBase = base.substring(0, availableLength);
            return truncatedBase + "..." + ext;
        }
    }

    /**
     * Cuts the middle and keeps both ends; an odd kept length gives the extra char to the front.
     * Example: "abcdefghij" with maxLength 8 keeps 5, so start is 3 and end is 2, giving
     * "abc...ij". maxLength must be at least 3.
     */
    public static String trimString(String string, int maxLength) {
        if (string.length() <= maxLength) {
            return string;
        }
        int keepLength = maxLength - 3;
        int start = keepLength / 2 + keepLength % 2;
        int end = keepLength / 2;
        return string.substring(0, start) + "..." + string.substring(string.length() - end);
    }


    /**
     * An empty string returns true here, unlike isNumericFolder, and Character.isDigit also
     * accepts non-ASCII digits.
     */
    public static boolean isNum(String s){
        for(int i = 0; i < s.length(); i++){
            if ( !Character.isDigit(s.charAt(i)) ) {
                return false;
            }
        }
        return true;
    }

    /**
     * Uses 1024-based units with up to two decimals and no trailing zeros. For example, 1023 gives
     * "1023 B" and 1536 gives "1.5 KB"; sizes of 1 GB and more stay in MB.
     */
    public static String formatFileSize(long bytes) {
        DecimalFormat df = new DecimalFormat("#.##");

        if (bytes < 1024) {
            return bytes + " B";
        } else if (bytes < 1024 * 1024) {
            double kb = (double) bytes / 1024;
            return df.format(kb) + " KB";
        } else {
            double mb = (double) bytes / (1024 * 1024);
            return df.format(mb) + " MB";
        }
    }

}
