/*
 * Single activity that swaps full-screen views inside one LinearLayout: an authorization screen, a
 * project grid, an image preview and a labeling screen. At creation, stored connection preferences
 * decide the path. If authorized, MainLoader calls ProjectsManager.ftpLogon and builds a
 * ProjectsInfo, then afterExecute restores the saved selection and opens the matching screen;
 * otherwise the authorization screen is shown. Each screen reports through a listener, whose
 * handler calls the next screen method; that method removes the current view and adds the new one.
 * The same ProjectsInfo object travels between screens, carrying the selection.
 */
package com.galnolor.irkit.markuptool;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashSet;

public class MainActivity extends Activity {

    /**
     * Root container; every screen change clears it and adds one child.
     */
    private LinearLayout baseLayout = null;
    /**
     * Starting at 0 makes the first back press look far from any earlier one, so it shows the
     * toast.
     */
    private long prevBackPress = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        baseLayout = new LinearLayout(this);
        baseLayout.setBackgroundColor( getResources().getColor(R.color.baseBackgroundColor) );

        if ( ProjectsManager.getConnection(this).getBoolean(ProjectsManager.CONNECTION_AUTHORIZED, false) ) {
            new MainLoader(this).execute();
        } else {
            authView();
        }
        setContentView(baseLayout);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        long currentTime = System.currentTimeMillis();
        // Integer division truncates to whole seconds, so presses up to 2999 ms apart count as
        // within 2. For example, a second press after 2.9 s gives 2 and finishes the activity.
        long elapsedTime = (currentTime - prevBackPress) / 1000;

        if (elapsedTime <= 2) {
            finish();
        } else {
            Toast.makeText(this, R.string.onbackpressed, Toast.LENGTH_SHORT).show();
        }
        // Updated on every press, so each press starts a new window.
        prevBackPress = currentTime;
    }


    private void authView(){
        AuthView avLayout = new AuthView(this);
        // Successful authorization passes its ProjectsInfo straight to the project grid.
        avLayout.setOnAuthorizationListener(this::projView);
        baseLayout.removeAllViews();
        baseLayout.addView(avLayout, new RelativeLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    }

    private void projView(final ProjectsInfo pi) {
        ProjectsView pwLayout = new ProjectsView(this, pi);
        pwLayout.setOnCustomGridListener(new ProjectsView.OnCustomGridListener() {
            @Override
            public void onQuit() {
                authView();
            }

            @Override
            public void onOpenProject(final ProjectsInfo pi) {
                previewImageView(pi);
            }

            // Reruns the full startup load, including the FTP logon and selection restore.
            @Override
            public void onReboot() {
                new MainLoader(MainActivity.this).execute();
            }

            // Rebuilds the list from local folders only, without the loader. Each entry under the
            // root dir is tried with its main.json, and addProjectsInfo logs and leaves out
            // entries that fail to parse. The new object has no saved selection.
            @Override
            public void onRestart() {
                File rootDir = Global.getRootDir(MainActivity.this);
                String[] listFolder = rootDir.list();
                final ProjectsInfo pi = new ProjectsInfo();
                if(listFolder != null){
                    for (String mainDir : listFolder) {
                        pi.addProjectsInfo(mainDir, new File(new File(rootDir, mainDir), Global.MAIN_JSON));
                    }
                }
                projView(pi);
            }

        } );
        baseLayout.removeAllViews();
        baseLayout.addView(pwLayout, new LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    }

    private void previewImageView(final ProjectsInfo pi) {
        PreviewImageView piLayout = new PreviewImageView(this, pi);
        piLayout.setOnFolderNavigationView(new PreviewImageView.OnCustomFolderNavigationView() {
            @Override
            public void onOpenImage(ProjectsInfo pi) {
                labelingView(pi);
            }
            @Override
            public void onQuit(ProjectsInfo pi) {
                projView(pi);
            }
        });
        baseLayout.removeAllViews();
        baseLayout.addView(piLayout, new RelativeLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    }

    private void labelingView(final ProjectsInfo pi) {
        LabelingView liLayout = new LabelingView(this, pi);
        // Leaving the labeling screen returns to the preview with the same ProjectsInfo.
        liLayout.setOnLabelImgListener(this::previewImageView);
        baseLayout.removeAllViews();
        baseLayout.addView(liLayout, new RelativeLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    }

    /**
     * Copies the saved selection into pi, then picks the screen. No saved project opens the grid;
     * a project with both a directory and a file index (neither -1) opens labeling; anything else
     * opens the preview. Example: project set, directory 3 and file -1 opens the preview.
     */
    private void afterExecute(final ProjectsInfo pi){
        SharedPreferences sharedPreferences = Global.getUserPreferences(this);
        String mainDir = sharedPreferences.getString(Global.USER_PROJECT, null);
        int directory = sharedPreferences.getInt(Global.USER_DIRECTORY, -1);
        int file = sharedPreferences.getInt(Global.USER_FILE, -1);

        pi.setSelectProject(mainDir);
        pi.setSelectDirectory(directory);
        pi.setSelectFile(file);

        if (mainDir == null) {
            projView(pi);
        } else {
            if (directory != -1 && file != -1) {
                labelingView(pi);
            } else {
                previewImageView(pi);
            }
        }

    }

    /**
     * A successful FTP logon fills ftpProjectNames for projectsInfo(Set); otherwise projectsInfo() is
     * used.
     */
    private ProjectsInfo execute(ProjectsManager pm) {
        HashSet<String> ftpProjectNames = new HashSet<>();
        boolean value = pm.ftpLogon( ftpProjectNames );
        ProjectsInfo pi;
        if( value ){ pi = pm.projectsInfo( ftpProjectNames ); }else{ pi = pm.projectsInfo(); }
        return pi;
    }

    /**
     * Holds the activity only weakly and checks it in both steps, so nothing runs on an activity
     * that has been collected.
     */
    private static class MainLoader extends DataLoader<ProjectsInfo> {
        final private ProjectsManager pm;
        final private WeakReference<MainActivity> ref;

        private MainLoader(MainActivity activity){
            super(activity);
            pm = new ProjectsManager(activity);
            ref = new WeakReference<>(activity);
        }

        @Override
        protected ProjectsInfo doInBackground(){
            MainActivity activity = ref.get();
            return ( activity != null) ? activity.execute(pm) : null;
        }

        @Override
        protected void onPostExecute(ProjectsInfo pi) {
            MainActivity activity = ref.get();
            if(activity != null){
                activity.afterExecute(pi);
            }
            super.onPostExecute(pi);
        }
    }
}
