/*
 * Shows the projects in ProjectsInfo as a grid of cards and runs each card's actions: open,
 * commit, delete and the class list. Each project's image total and downloaded count are kept in
 * SharedPreferences named after its directory. A project opens at once only when both counts are
 * equal and nonzero. Otherwise its photos are loaded on a background thread behind a progress
 * dialog, and the open check runs again afterwards. Commits also run on a worker thread and post
 * their progress back to this view. Results go out through OnCustomGridListener, which must be set
 * before any button is pressed because its methods are called without a null check.
 */
package com.galnolor.irkit.markuptool;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;

public class ProjectsView extends LinearLayout {
    /**
     * Receives open, quit, restart and reboot requests; it is used from button handlers and from
     * code posted back from worker threads.
     */
    private OnCustomGridListener onCustomGridListener;
    /**
     * Commit progress dialog. handleCommit creates a new one for each commit, and
     * dismissLoadingDialogCommit closes it.
     */
    private Dialogs.LoadProgressDialog progressDialogCommit;
    private ProjectsInfo projectsInfo;
    /**
     * Download progress dialog. A new one is created each time handleOpenProject has to download,
     * and the cancel listener is attached to it.
     */
    private Dialogs.LoadProgressDialog progressDialog;
    /**
     * Volatile because the cancel listener writes it on the UI thread while updateProgress reads
     * it on the loading thread.
     */
    private volatile boolean isOperationCancelled;
    /**
     * The most recent download thread, kept so that the cancel listener can interrupt it.
     */
    private Thread loadingThread;
    private Context context;

    public ProjectsView(Context context, ProjectsInfo projectsInfo) {
        super(context);
        init(context, projectsInfo);
    }

    public void setOnCustomGridListener(OnCustomGridListener onCustomGridListener) {
        this.onCustomGridListener = onCustomGridListener;
    }

    /**
     * Lets the host react to this view; onRestart follows a delete because the adapter's
     * per-project lists are built only once.
     */
    public interface OnCustomGridListener {
        void onOpenProject(ProjectsInfo proj);

        void onQuit();

        void onRestart();

        void onReboot();
    }

    /**
     * The adapter is built here, and its constructor reads the preferences of every project and
     * computes commit sizes on the calling thread before the grid is shown.
     */
    private void init(Context context, ProjectsInfo projectsInfo) {
        LayoutInflater.from(context).inflate(R.layout.view_projects, this, true);
        this.projectsInfo = projectsInfo;
        this.context = context;
        CustomAdapter customAdapter = new CustomAdapter(context);
        GridView gridView = findViewById(R.id.gridView);
        gridView.setAdapter(customAdapter);
        ((TextView) findViewById(R.id.textViewSizePrj)).setText(String.valueOf(projectsInfo.getSize()));


        // Quit first asks for confirmation, while reboot goes straight to the listener.
        findViewById(R.id.btnQuit).setOnClickListener(new OnAtomicClickListener() {
            @Override
            public void onSafeClick(View button) {
                showDialogQuit(context);
            }
        });
        findViewById(R.id.btnReboot).setOnClickListener(new OnAtomicClickListener() {
            @Override
            public void onSafeClick(View v) {
                onCustomGridListener.onReboot();
            }
        });
    }

    /**
     * Exit clears the stored connection info before notifying the listener, so the host sees a
     * cleared state; Cancel only closes the dialog.
     */
    private void showDialogQuit(Context context) {
        Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.dialog_quit);
        Button btnCancel = dialog.findViewById(R.id.cancelButton);
        Button btnExit = dialog.findViewById(R.id.exitButton);
        btnCancel.setOnClickListener(v -> {
            dialog.dismiss();
        });
        btnExit.setOnClickListener(v -> {
            ProjectsManager.clearConnectionInfo(context);
            onCustomGridListener.onQuit();
            dialog.dismiss();
        });
        dialog.show();
    }

    private void showLoadingDialog() {
        progressDialog = new Dialogs.LoadProgressDialog(context);
        progressDialog.setMessage(context.getString(R.string.download_start));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Runs on the view's message queue after the loading thread finishes. When no cancel occurred,
     * it re-reads the counts that updateProgress saved and opens the project only if the download
     * is complete.
     */
    private void dismissLoadingDialog(String directoryName) {
        if (progressDialog != null) {
            this.post(() -> {
                        progressDialog.dismiss();
                        if (isOperationCancelled) {
                            return;
                        }
                        SharedPreferences sharedPreferences = context.getSharedPreferences(directoryName,
                                Context.MODE_PRIVATE);
                        // For example, 40 of 40 opens the project, 40 of 38 shows the download
                        // error, and 0 of 0 also shows the error because an empty project is never
                        // treated as complete.
                        if (sharedPreferences.getInt(ProjectsManager.COUNT_IMAGES, 0) != 0 && sharedPreferences.getInt(ProjectsManager.COUNT_IMAGES, 0) == sharedPreferences.getInt(ProjectsManager.COUNT_IMAGES_DOWNLOAD, 0)) {
                            Global.saveSelectProject(context, directoryName);
                            projectsInfo.setSelectProject(directoryName);
                            onCustomGridListener.onOpenProject(projectsInfo);
                        } else {
                            Toast.makeText(context, context.getString(R.string.download_error), Toast.LENGTH_SHORT).show();
                        }
                    }
            );
        }
    }

    /**
     * Called on the loading thread through the callback given to loadProjectPhoto. It persists the
     * downloaded count so that a later open or grid rebuild sees partial progress.
     */
    private void updateProgress(String directoryName, int countImageDl, int countImage) {
        if (isOperationCancelled) {
            return;
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences(directoryName,
                Context.MODE_PRIVATE);

        sharedPreferences.edit().putInt(ProjectsManager.COUNT_IMAGES_DOWNLOAD, countImageDl).apply();
        // The float division keeps the fraction before scaling. For example, 15 of 60 gives 0.25
        // and then 25. A total of 0 with 0 downloaded gives NaN, which the int cast turns into 0.
        int progress = (int) ((countImageDl / (float) countImage) * 100);
        String     message = context.getString(R.string.download_progress, countImageDl, countImage, progress);
        // Posted because this method runs off the UI thread; progress and message are captured as
        // final values first.
        this.post(() -> {
            progressDialog.setProgress(progress);
            progressDialog.setMessage(message);
        });
    }

    private void showLoadingDialogCommit(String message) {
        progressDialogCommit = new Dialogs.LoadProgressDialog(context);
        progressDialogCommit.setMessage(message);
        progressDialogCommit.setCancelable(false);
        progressDialogCommit.show();
    }

    /**
     * Used as the progress callback for commitAllXml. The percentage is computed like the download
     * one; for example, commit 3 of 12 gives 25.
     */
    private void updateProgressCommit(int currentCommit, int totalCommit) {
        int progress = (int) ((currentCommit / (float) totalCommit) * 100);
        String message = context.getString(R.string.commit_progress, currentCommit, totalCommit, progress);
        this.post(() -> {
            progressDialogCommit.setProgress(progress);
            progressDialogCommit.setMessage(message);
        });
    }

    /**
     * Posting queues the dismiss behind any progress updates already posted, so none of them
     * touches the dialog after it is closed.
     */
    private void dismissLoadingDialogCommit() {
        if (progressDialogCommit != null) {
            this.post(() -> progressDialogCommit.dismiss());
        }
    }

    /**
     * Keeps two lists indexed by grid position, one entry per project at construction time, in the
     * same order as projectsInfo.
     */
    public class CustomAdapter extends BaseAdapter {
        private final Context context;
        /**
         * Number of pending commits per project, or 0 for a project whose download is not
         * complete; handleCommit subtracts what it committed.
         */
        private final List<Integer> commitSize;
        /**
         * The directories that calculateCommitSize collected for each project, and an empty list
         * for incomplete projects; processCommit walks them.
         */
        private final List<List<File>> allDirs;

        public CustomAdapter(Context context) {
            this.context = context;
            this.allDirs = new ArrayList<>();
            commitSize = new ArrayList<>();
            initializeData();
        }

        @Override
        public int getCount() {
            return projectsInfo.getSize();
        }

        @Override
        public Object getItem(int position) {
            return projectsInfo.getProjectsInfo(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Recycles rows through the ViewHolder tag. setupViewHolder rebinds every listener on each
         * call, so a reused row acts for its current position.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.view_item_project, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            ProjectsInfo.ProjectItem item = projectsInfo.getProjectsInfo(position);
            setupViewHolder(holder, item, position);
            return convertView;
        }

        private class ViewHolder {
            TextView textViewCountClasses, textViewName, textViewCountImages, textViewCountImagesDL, textViewCommit;
            LinearLayout btnOpen, btnCommit, btnInformation, linearLayoutCommit, btnDelete;
            ImageView imageViewLocked;

            ViewHolder(View root) {
                textViewCountClasses = root.findViewById(R.id.tvClasses);
                textViewName = root.findViewById(R.id.tvName);
                textViewCountImages = root.findViewById(R.id.textViewCountImages);
                textViewCountImagesDL = root.findViewById(R.id.textViewCountImagesDL);
                btnOpen = root.findViewById(R.id.btnOpen);
                btnCommit = root.findViewById(R.id.btnCommit);
                btnInformation = root.findViewById(R.id.btnClasses);
                textViewCommit = root.findViewById(R.id.tvCommit);
                linearLayoutCommit = root.findViewById(R.id.gvCommit);
                btnDelete = root.findViewById(R.id.btnDelete);
                imageViewLocked = root.findViewById(R.id.ivLocked);
            }
        }

        /**
         * Uses the same completeness test as handleOpenProject. calculateCommitSize fills listDir
         * as an output list and returns the commit count.
         */
        private void initializeData() {
            for (int i = 0; i < projectsInfo.getSize(); i++) {
                SharedPreferences sharedPreferences = context.getSharedPreferences(
                        projectsInfo.getProjectsInfo(i).getDirectoryName(),
                        Context.MODE_PRIVATE);
                int countImage = sharedPreferences.getInt(ProjectsManager.COUNT_IMAGES, 0);
                int countImageDl = sharedPreferences.getInt(ProjectsManager.COUNT_IMAGES_DOWNLOAD, 0);
                if (countImage == 0 || (countImage != countImageDl)) {
                    this.commitSize.add(0);
                    this.allDirs.add(new ArrayList<>());
                } else {
                    List<File> listDir = new ArrayList<>();
                    int commitSizeValue = ProjectsManager.calculateCommitSize(context,
                            projectsInfo.getProjectsInfo(i).getDirectoryName(),
                            listDir);
                    this.allDirs.add(listDir);
                    this.commitSize.add(commitSizeValue);
                }
            }
        }

        /**
         * getProjectStatus true hides the lock icon and Delete and enables Commit, Open and
         * Classes. When it is false, only Delete is usable and the lock icon shows.
         */
        private void setupViewHolder(ViewHolder holder, ProjectsInfo.ProjectItem item, int position) {
            holder.textViewName.setText(item.getProjectName());
            holder.textViewCountClasses.setText(String.valueOf(item.getSizeClasses()));
            SharedPreferences sharedPreferences = context.getSharedPreferences(
                    item.getDirectoryName(), Context.MODE_PRIVATE);
            holder.textViewCountImages.setText(String.valueOf(sharedPreferences.getInt(ProjectsManager.COUNT_IMAGES, 0)));
            holder.textViewCountImagesDL.setText(String.valueOf(sharedPreferences.getInt(ProjectsManager.COUNT_IMAGES_DOWNLOAD, 0)));

            holder.btnCommit.setOnClickListener(view -> handleCommit(holder, position));
            holder.btnOpen.setOnClickListener(view -> handleOpenProject(item, holder));
            holder.btnDelete.setOnClickListener(view -> {
                showDialogDelete(context, item);
            });
            // A new class dialog adapter is built on every bind, so it reflects the item currently
            // shown in this row.
            Dialogs.ObjectAdapterDialog objectAdapterDialog = new Dialogs.ObjectAdapterDialog(context, item.getClassesList(), item.getDirectoryName());
            holder.btnInformation.setOnClickListener(view -> {
                Dialogs.showDialogObjects(context, holder.btnInformation, objectAdapterDialog);
            });
            updateCommitLayout(holder, position);
            boolean projectStatus = Global.getProjectStatus(context, item.getDirectoryName());
            int viewVisibility = projectStatus ? View.GONE : View.VISIBLE;
            holder.imageViewLocked.setVisibility(viewVisibility);
            holder.btnDelete.setVisibility(viewVisibility);
            holder.btnCommit.setEnabled(projectStatus);
            holder.btnOpen.setEnabled(projectStatus);
            holder.btnInformation.setEnabled(projectStatus);
            holder.btnDelete.setEnabled(!projectStatus);
        }

        /**
         * The delete layout reuses the quit dialog's button ids; the one with id exitButton
         * confirms the deletion.
         */
        private void showDialogDelete(Context context, ProjectsInfo.ProjectItem item) {
            Dialog dialog = new Dialog(context);
            dialog.setContentView(R.layout.dialog_delete);
            Button btnClear = dialog.findViewById(R.id.cancelButton);
            Button btnDelete = dialog.findViewById(R.id.exitButton);
            btnClear.setOnClickListener(v -> {
                dialog.dismiss();
            });
            btnDelete.setOnClickListener(v -> {
                handleDelete(item);
                dialog.dismiss();
            });
            dialog.show();
        }

        /**
         * Removes the project's directory under the root dir, then clears the preferences file
         * with the same name, so its counts no longer suggest a download. Any exception is only
         * logged, and in that case onRestart is skipped.
         */
        private void handleDelete(ProjectsInfo.ProjectItem item) {
            try{
                File dir = new File(Global.getRootDir(context), item.getDirectoryName());
                Global.deleteRecursively(dir);
                context.getSharedPreferences(dir.getName(), Context.MODE_PRIVATE).edit().clear().apply();
                onCustomGridListener.onRestart();
            }catch (Exception e){
                Log.e(Global.TAG,e.toString());
            }
        }

        /**
         * The dialog starts at 0 of the pending total. Whatever processCommit reports is then
         * subtracted on the UI thread, including partial work. For example, with 12 pending, a
         * first directory of 5 that succeeds and a failure after it leave 7.
         */
        private void handleCommit(ViewHolder holder, int position) {
            String message = context.getString(R.string.commit_progress, 0, commitSize.get(position), 0);
            showLoadingDialogCommit(message);
            Thread commitThread = new Thread(() -> {
                int commitSizeTemp = processCommit(position);
                ((Activity) context).runOnUiThread(() -> {
                    commitSize.set(position, commitSize.get(position) - commitSizeTemp);
                    updateCommitLayout(holder, position);
                    dismissLoadingDialogCommit();
                });
            });
            commitThread.start();
        }

        /**
         * Handles each collected directory in turn: its commit JSON file and the .jpg or .png
         * files in its image folder. Directories without an image folder are skipped. It stops at
         * the first failure and returns the count committed so far.
         */
        private int processCommit(int position) {
            int commitSizeTemp = 0;
            for (File file : allDirs.get(position)) {
                try {
                    JSONManager jsonManager = new JSONManager(file, Global.COMMIT_FILE);
                    File imagesDir = new File(file, Global.DIR_IMAGE);
                    if (!imagesDir.exists() || !imagesDir.isDirectory()) {
                        continue;
                    }
                    File[] filesArray = imagesDir.listFiles((dir, name) ->
                            name.toLowerCase().endsWith(".jpg") || name.toLowerCase().endsWith(".png")
                    );
                    // On success, the amount added to the running total is the JSON size read
                    // here, before the commit runs.
                    int tmpCommitSize = jsonManager.getSize();
                    // The running total and the overall pending count are passed in with the
                    // callback. A null listing from listFiles is handled like a failed commit.
                    if (filesArray == null || !new ProjectsManager(context).commitAllXml(
                            Arrays.asList(filesArray),
                            commitSizeTemp,
                            commitSize.get(position),
                            ProjectsView.this::updateProgressCommit,
                            jsonManager)) {
                        showToast(context.getString(R.string.commit_error));
                        return commitSizeTemp;
                    }
                    commitSizeTemp += tmpCommitSize;
                } catch (IOException | JSONException e) {
                    showToast(context.getString(R.string.commit_error));
                    return commitSizeTemp;
                }
            }
            return commitSizeTemp;
        }

        /**
         * Complete projects open immediately. Any other project triggers a download, and the
         * cancel flag is reset first so that an earlier cancel does not block this attempt.
         */
        private void handleOpenProject(ProjectsInfo.ProjectItem item, ViewHolder holder) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(item.getDirectoryName(), Context.MODE_PRIVATE);
            int countImage = sharedPreferences.getInt(ProjectsManager.COUNT_IMAGES, 0);
            int countImageDl = sharedPreferences.getInt(ProjectsManager.COUNT_IMAGES_DOWNLOAD, 0);
            ProjectsManager projectsManager = new ProjectsManager(context);
            isOperationCancelled = false;
            if (countImage == 0 || (countImage != countImageDl)) {
                showLoadingDialog();
            } else {
                Global.saveSelectProject(context, item.getDirectoryName());
                projectsInfo.setSelectProject(item.getDirectoryName());
                onCustomGridListener.onOpenProject(projectsInfo);
                return;
            }
            // The flag is set before the interrupt so that any later updateProgress and the
            // success-path dismiss both skip their work.
            progressDialog.setCancelListener(() -> {
                isOperationCancelled = true;
                if (loadingThread != null && loadingThread.isAlive()) {
                    loadingThread.interrupt();
                }
                Toast.makeText(context, context.getString(R.string.interrupt_error), Toast.LENGTH_SHORT).show();
            });

            // On success the card's counts are refreshed first, then dismissLoadingDialog decides
            // whether to open the project.
            loadingThread = new Thread(() -> {
                try {
                    projectsManager.loadProjectPhoto(item.getDirectoryName(), ProjectsView.this::updateProgress);
                    ((Activity) context).runOnUiThread(
                            () -> {
                                updateCountImages(sharedPreferences, holder);
                                dismissLoadingDialog(item.getDirectoryName());
                            });
                } catch (Exception e) {
                    ((Activity) context).runOnUiThread(() -> {
                        updateCountImages(sharedPreferences, holder);
                        // On failure the dialog is closed directly, without the open check, so the
                        // project never opens after an error; a cancel has shown its own message.
                        progressDialog.dismiss();
                        if (!isOperationCancelled) {
                            Toast.makeText(context, context.getString(R.string.download_error), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            });
            loadingThread.start();
        }

        /**
         * INVISIBLE rather than GONE keeps the commit badge's space, so rows keep the same layout
         * whether or not commits are pending.
         */
        private void updateCommitLayout(ViewHolder holder, int position) {
            if (commitSize.get(position) == 0) {
                holder.linearLayoutCommit.setVisibility(INVISIBLE);
            } else {
                holder.linearLayoutCommit.setVisibility(VISIBLE);
                holder.textViewCommit.setText(String.valueOf(commitSize.get(position)));
            }
        }

        /**
         * Switches to the UI thread, so processCommit can call it from the commit thread.
         */
        private void showToast(String message) {
            ((Activity) context).runOnUiThread(() ->
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
            );
        }

        /**
         * Labels change only when the total is positive, so a download that failed before any
         * total was saved leaves them as they were.
         */
        private void updateCountImages(SharedPreferences sharedPreferences, ViewHolder holder) {
            int countImage = sharedPreferences.getInt(ProjectsManager.COUNT_IMAGES, 0);
            int countImageDl = sharedPreferences.getInt(ProjectsManager.COUNT_IMAGES_DOWNLOAD, 0);
            if (countImage > 0) {
                holder.textViewCountImages.setText(String.valueOf(countImage));
                holder.textViewCountImagesDL.setText(String.valueOf(countImageDl));
            }
        }
    }
}
