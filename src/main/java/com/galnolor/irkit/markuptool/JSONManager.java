/*
 * Keeps a set of distinct integers in a JSON file under rootDir, shaped as {"size": n, "elements":
 * [...]}. The JSONObject holds the ordered array and elementSet mirrors it for fast membership
 * checks. Every mutator updates both and rewrites size to the array length. Changes stay in memory
 * until saveJSONToFile is called. The array keeps insertion order, so getFirstElement and
 * removeFirstElement use it as a first-in, first-out queue.
 */
package com.galnolor.irkit.markuptool;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONManager {

    private static final String ELEMENTS = "elements";
    private static final String SIZE = "size";
    private static final int SPACE = 4;

    private final File jsonFile;
    private final File rootDir;
    private JSONObject jsonObject;
    /**
     * Mirror of the elements array; duplicates in a loaded file appear once here but stay in the
     * array.
     */
    private Set<Integer> elementSet;

    public JSONManager(File rootDir, String fileName) throws IOException, JSONException {
        this.rootDir = rootDir;
        this.jsonFile = new File(rootDir, fileName);

        // A new file is written at once, so a later load finds a valid structure. A file that
        // cannot be read or parsed is taken as empty, and the next save replaces it.
        if (!jsonFile.exists()) {
            createStructure();
            saveJSONToFile();
        } else {
            try {
                loadJSON();
            } catch (IOException | JSONException e) {
                Log.e(Global.TAG, e.toString());
                createStructure();
            }
        }
    }

    public File getRootDir() {
        return rootDir;
    }

    /**
     * Lines are joined without newlines, which JSON parsing tolerates. Throws if the file lacks an
     * elements array; the constructor then falls back to an empty structure.
     */
    public void loadJSON() throws IOException, JSONException {
        FileInputStream fis = new FileInputStream(jsonFile);
        BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
        StringBuilder jsonBuilder = new StringBuilder();
        String line;

        while ((line = reader.readLine()) != null) {
            jsonBuilder.append(line);
        }
        reader.close();

        jsonObject = new JSONObject(jsonBuilder.toString());

        elementSet = new HashSet<>();
        JSONArray elementArray = jsonObject.getJSONArray(ELEMENTS);
        for (int i = 0; i < elementArray.length(); i++) {
            elementSet.add(elementArray.getInt(i));
        }
        Log.e(Global.TAG, "JSON загружен!");
    }

    /**
     * Returns a copy, so callers cannot change the internal set.
     */
    public Set<Integer> getElementSet() {
        return new HashSet<>(elementSet);
    }

    /**
     * Duplicates are ignored through the set, so the array never gains a repeated value by this
     * path.
     */
    public void addElement(int element) throws JSONException {
        if (elementSet.contains(element)) return;

        JSONArray elementArray = jsonObject.getJSONArray(ELEMENTS);
        elementArray.put(element);
        elementSet.add(element);
        jsonObject.put(SIZE, elementArray.length());
    }

    public boolean contains(int element) {
        return elementSet.contains(element);
    }

    /**
     * Reads the stored size rather than the array length; a missing or non-integer size yields 0.
     */
    public int getSize() {
        try {
            return jsonObject.getInt(SIZE);
        } catch (JSONException e) {
            Log.e(Global.TAG, e.toString());
            return 0;
        }
    }

    /**
     * Peeks at the oldest element without removing it; null means the array is empty.
     */
    public Integer getFirstElement() throws JSONException {
        JSONArray elementArray = jsonObject.getJSONArray(ELEMENTS);
        if (elementArray.length() > 0) {
            return elementArray.getInt(0);
        }
        return null;
    }

    /**
     * Does nothing on an empty array.
     */
    public void removeFirstElement() throws JSONException {
        JSONArray elementArray = jsonObject.getJSONArray(ELEMENTS);
        if (elementArray.length() > 0) {
            int removedElement = elementArray.getInt(0);
            elementArray.remove(0);
            elementSet.remove(removedElement);
            jsonObject.put(SIZE, elementArray.length());
        }
    }

    /**
     * The set check skips the array scan for absent values. Only the first matching entry is
     * removed, and JSON errors are logged and reported as false.
     */
    public boolean removeElement(int elementToRemove) {
        try {
            JSONArray elementArray = jsonObject.getJSONArray(ELEMENTS);

            if(!elementSet.contains(elementToRemove)){
                return false;
            }

            for (int i = 0; i < elementArray.length(); i++) {
                if (elementArray.getInt(i) == elementToRemove) {
                    elementArray.remove(i);
                    elementSet.remove(elementToRemove);
                    jsonObject.put(SIZE, elementArray.length());
                    return true;
                }
            }
        } catch (JSONException e) {
            Log.e(Global.TAG, e.toString());
        }
        return false;
    }

    /**
     * Overwrites the whole file with JSON indented by 4 spaces. Errors are only logged, so callers
     * cannot tell whether the write happened.
     */
    public void saveJSONToFile() {
        try (FileWriter fileWriter = new FileWriter(jsonFile)) {
            fileWriter.write(jsonObject.toString(SPACE));
        } catch (IOException | JSONException e) {
            Log.e(Global.TAG, e.toString());
        }
    }


    /**
     * Resets both the object and the set so the two stay in step.
     */
    private void createStructure() throws JSONException {
        jsonObject = new JSONObject();

        jsonObject.put(SIZE, 0);
        jsonObject.put(ELEMENTS, new JSONArray());

        elementSet = new HashSet<>();
    }

}
