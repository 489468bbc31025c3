/*
 * Holds the state passed between the app's screens: the projects read from each project's
 * main.json, each with its ordered classes, plus the current selection and object filters.
 * addProjectsInfo parses one file into a ProjectItem of ObjectItem entries and appends it only
 * when parsing succeeds, so sizeProject always equals the list length. Selection fields start at
 * -1 or null, meaning nothing is selected, and getMainProject finds the selected project by its
 * directory name. ProjectItem is filled only through its private setters from here, while any
 * caller can build an ObjectItem.
 */
package com.galnolor.irkit.markuptool;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProjectsInfo {
    /**
     * Null until setObjectFilters is called, so callers must handle a null getter result.
     */
    private Set<Integer> objectFilters = null;
    /**
     * The getter returns this live set: the add and remove helpers change it, and the setter
     * replaces it with the caller's own set.
     */
    private Set<String> objectFiltersFlag = new HashSet<>();
    private int sizeProject = 0;
    private final List<ProjectItem> projectsInfoList = new ArrayList<>();
    private int selectedCircleIndex = -1;
    /**
     * Selection defaults: -1 for the indexes and null for the project mean nothing is chosen.
     * MainActivity.afterExecute fills them from saved preferences.
     */
    private int selectFile = -1;
    private int selectDirectory = -1;
    private String selectProject = null;

    public int getSelectedCircleIndex() {
        return selectedCircleIndex;
    }

    public Set<Integer> getObjectFilters() {
        return objectFilters;
    }

    public int getSelectDirectory(){
        return selectDirectory;
    }

    public int getSelectFile(){
        return selectFile;
    }

    public String getMainDir(){
        return selectProject;
    }

    public int getSize() {
        return sizeProject;
    }

    /**
     * index must be in 0..getSize()-1, otherwise List.get throws IndexOutOfBoundsException.
     */
    public ProjectItem getProjectsInfo(int index) {
        return projectsInfoList.get(index);
    }

    public Set<String> getObjectFiltersFlag() {
        return objectFiltersFlag;
    }

    /**
     * Linear search by directory name; returns null when no project is selected or none matches.
     */
    public ProjectItem getMainProject() {
        for (ProjectItem projectItem : this.projectsInfoList) {
            if (projectItem.getDirectoryName().equals(selectProject)) {
                return projectItem;
            }
        }
        return null;
    }

    public void setObjectFilters(Set<Integer> objectFilters) {
        this.objectFilters = objectFilters;
    }

    public void setObjectFiltersFlag(Set<String> objectFiltersFlag) {
        this.objectFiltersFlag = objectFiltersFlag;
    }

    public void setSelectedCircleIndex(int newIndex) {
        this.selectedCircleIndex = newIndex;
    }

    public void setSelectDirectory(int pos){
        this.selectDirectory = pos;
    }

    public void setSelectFile(int pos){
        this.selectFile = pos;
    }

    public void setSelectProject(String mainDir){
        this.selectProject = mainDir;
    }

    public void addObjectFiltersFlag(String name){
        this.objectFiltersFlag.add(name);
    }

    /**
     * Expects a JSON object with a string "name", an optional boolean "link" (default false) and a
     * "classes" array. Each class item needs string "name" and "color" and may have "description"
     * and "image". Example: {"name":"Cars","classes":[{"name":"car","color":"#ff0000"}]} adds one
     * project with one class. Any read error or missing required key drops the whole project and
     * only logs it.
     */
    public void addProjectsInfo(String directory, File jsonFile){
        try {
            ProjectItem pi = new ProjectItem();

            pi.setDirectoryName(directory);
            FileInputStream fis = new FileInputStream(jsonFile);
            BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
            StringBuilder jsonBuilder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                jsonBuilder.append(line);
            }
            reader.close();

            JSONObject json = new JSONObject( jsonBuilder.toString() );
            pi.setProjectName( json.getString("name") );
            pi.setLink( json.optBoolean("link", false) );
            JSONArray array = json.getJSONArray("classes");
            for( int i=0; i < array.length(); i++) {
                JSONObject objectItem = array.getJSONObject(i);
                String name = objectItem.getString("name");
                String color = objectItem.getString("color");
                String description;
                // A missing key and an empty string both become null, so entries read here never
                // hold "" for these two fields.
                try{ description = objectItem.getString("description"); if( description.equals("") ){description = null;} }catch(JSONException o){description = null;}
                String image;
                try{ image = objectItem.getString("image"); if( image.equals("") ){image = null;} }catch(JSONException o){image = null;}
                ObjectItem value = new ObjectItem(name, color);
                value.setDescription( description );
                value.setImage( image );
                // A repeated class name stays twice in the list and counts twice, but the map
                // keeps only the last item.
                pi.addClassItem(name, value);
            }
            // Reached only after the whole file parsed, so a failed project leaves no partial
            // entry.
            this.sizeProject++;
            this.projectsInfoList.add(pi);
        }catch (IOException | JSONException e) {
            Log.e(Global.TAG, e.toString());
        }
    }

    public void removeObjectFiltersFlag(String name){
        this.objectFiltersFlag.remove(name);
    }

    /**
     * One project's data; the constructor and setters are private, so only ProjectsInfo fills it.
     * The getters return the live list and map.
     */
    static public class ProjectItem {
        private String directoryName;
        private String projectName;
        private final List<ObjectItem> classesList = new ArrayList<>();
        private final Map<String, ObjectItem> classesMap = new HashMap<>();
        private int sizeClasses = 0;
        private boolean link = false;

        private ProjectItem(){
            super();
        }

        public void setLink(final boolean link){
            this.link = link;
        }

        public boolean isLink(){
            return this.link;
        }

        public String getDirectoryName( ){
            return directoryName;
        }

        public String getProjectName( ){
            return projectName;
        }

        public Map<String, ObjectItem> getClassesMap(){
            return this.classesMap;
        }

        public List<ObjectItem> getClassesList(){
            return this.classesList;
        }

        public int getSizeClasses(){
            return this.sizeClasses;
        }

        private void setProjectName( String projectName ){
            this.projectName = projectName;
        }

        private void setDirectoryName( String directoryName ){
            this.directoryName = directoryName;
        }

        /**
         * Keeps the list in file order and the name-keyed map in step with the count.
         */
        private void addClassItem(String name, ObjectItem classItem){
            this.classesList.add(classItem);
            this.classesMap.put(name, classItem);
            this.sizeClasses++;
        }
    }

    /**
     * One class of a project; name and color are fixed at construction, while description and
     * image are null when absent.
     */
    static public class ObjectItem {
        private final String name;
        private final String color;
        private String description;
        private String image;

        public ObjectItem(String name, String color){
            super();
            this.name = name;
            this.color = color;
            this.description = null;
            this.image = null;
        }

        public String getName( ){
            return this.name;
        }

        public String getColor( ){
            return this.color;
        }

        public String getDescription( ){
            return this.description;
        }

        public String getImage( ){
            return this.image;
        }

        public void setDescription(String description){
            this.description = description;
        }

        public void setImage(String image){
            this.image = image;
        }
    }

}
