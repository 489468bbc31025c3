/*
 * Shows the images of one numbered subfolder of the project's main directory as a grid of
 * annotated previews, and lets the user switch folders, filter images by object class, commit,
 * open an image or quit. Construction lists the numeric subfolders and starts a MainLoader. The
 * loader runs execute(), which builds mapObjAll, the image lists and a new ImageAdapter;
 * afterExecute then binds them to the grid. currentFolderIndex, mapObjAll, the two image lists and
 * jsonManager are shared by loading, the filter dialog callbacks and the commit thread. The
 * selected folder, file and filters are written back into ProjectsInfo and Global preferences so
 * that a later load can restore them.
 */
package com.galnolor.irkit.markuptool;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galnolor.irkit.markuptool.ProjectsInfo.ObjectItem;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONException;

public class PreviewImageView extends LinearLayout {

    private Context context;
    /**
     * Static, so every instance shares it, and each construction reloads it from the string
     * resource. It keys the extra mapObjAll entry and filter flag that stand apart from the
     * project's classes.
     */
    public static String EMPTY;
    /**
     * Every image in the folder that has both a preview and an annotation file, in imageFiles
     * order. The filter rebuilds imageDataListFiltered from this list without rescanning the disk.
     */
    private List<ImageData> imageDataListMain;
    /**
     * The subset the grid shows. Grid positions index into this list, not into imageFiles.
     */
    private List<ImageData> imageDataListFiltered;
    private ImageAdapter adapter;
    private JSONManager jsonManager;
    /**
     * Cached jsonManager.getSize(). updateCommit shows it on the commit badge, and
     * showLoadingDialog uses it as the progress total.
     */
    private int jsonManagerSize;
    private GridView imageGridView;

    private TextView textViewDirNum, textViewImageCount, textViewCommit;
    private LinearLayout btnLeft, btnRight, btnThreeDocs, linearLayoutCommit;

    private OnCustomFolderNavigationView onCustomGridListener;

    private Dialogs.LoadProgressDialog progressDialogCommit;
    private ProjectsInfo projectsInfo;

    /**
     * Keyed by class name plus EMPTY. It is rebuilt on every folder load and changed in place by
     * the filter dialog callbacks.
     */
    private Map<String, ObjectVisible> mapObjAll;

    public PreviewImageView(Context context, ProjectsInfo projectsInfo) {
        super(context);
        this.init(context, projectsInfo);
    }

    /**
     * Order matters here. Views must be found before listeners are attached, and initializeData
     * must set currentFolderIndex before setRootFolder starts the first load.
     */
    private void init(Context context, ProjectsInfo projectsInfo) {
        LayoutInflater.from(context).inflate(R.layout.view_preview_images, this, true);
        this.projectsInfo = projectsInfo;
        this.context = context;
        EMPTY = context.getString(R.string.empty);

        initViewComponents(); // Ініціалізуємо компоненти інтерфейсу
        initializeData(); // Ініціалізуємо початкові дані
        setupListeners(); // Налаштовуємо обробники подій
        configureGridView(); // Налаштовуємо GridView для відображення зображень

        // The main project directory sits under the app's root directory, and its numeric
        // subfolders are the pages the arrows move through.
        File dirN = new File(Global.getRootDir(context), this.projectsInfo.getMainDir());
        setRootFolder(dirN);

        // The remembered grid position is used and then cleared to -1, both in projectsInfo and in
        // preferences, so a later construction starts at the top.
        restoreLastSelection();
    }

    private void initViewComponents() {
        imageGridView = findViewById(R.id.imageGridView);

        textViewDirNum = findViewById(R.id.textViewImageNum);
        textViewImageCount = findViewById(R.id.textViewImageCount);

        btnLeft = findViewById(R.id.btnLeft);
        btnRight = findViewById(R.id.btnRight);
        btnThreeDocs = findViewById(R.id.btnThreeDocs);

        textViewCommit = findViewById(R.id.tvCommit);
        linearLayoutCommit = findViewById(R.id.gvCommit);
    }

    private void initializeData() {
        // Попередньо ініціалізуємо дані
        folderList = new ArrayList<>();
        // A value of 0 keeps the commit badge hidden until a folder's JSONManager reports its
        // size.
        jsonManagerSize = 0;
        // -1 means no remembered folder, in which case the first folder is used. A remembered
        // index past the folders found is reset to the first in updateFolderUIComponents.
        currentFolderIndex = projectsInfo.getSelectDirectory() != -1 ? projectsInfo.getSelectDirectory() : 0;
    }

    /**
     * Each button is wrapped in OnAtomicClickListener, and the handlers run through its
     * onSafeClick.
     */
    private void setupListeners() {
        // Обробники для кліків на кнопки
        btnLeft.setOnClickListener(new OnAtomicClickListener() {
            @Override
            public void onSafeClick(View v) {
                showPreviousFolder();
            }
        });
        btnRight.setOnClickListener(new OnAtomicClickListener() {
            @Override
            public void onSafeClick(View v) {
                showNextFolder();
            }
        });
        btnThreeDocs.setOnClickListener(new OnAtomicClickListener() {
            @Override
            public void onSafeClick(View v) {
                handleThreeDocsClick(v);
            }
        });
        findViewById(R.id.btnCommit).setOnClickListener(new OnAtomicClickListener() {
            @Override
            public void onSafeClick(View v) {
                handleCommitClick();
            }
        });
        findViewById(R.id.btnQuit).setOnClickListener(new OnAtomicClickListener() {
            @Override
            public void onSafeClick(View v) {
                handleQuitClick();
            }
        });
        findViewById(R.id.btnFilter).setOnClickListener(new OnAtomicClickListener() {
            @Override
            public void onSafeClick(View v) {
                handleFilterClick();
            }
        });

    }

    /**
     * Must be set before a grid item is tapped or quit is pressed, because both paths call the
     * listener without a null check.
     */
    public void setOnFolderNavigationView(OnCustomFolderNavigationView customListener) {
        this.onCustomGridListener = customListener;
    }

    private void configureGridView() {
        imageGridView.setOnItemClickListener((parent, view, position, id) -> handleGridItemClick(position));
    }

    /**
     * Passes the current index and the folder names built in processFolderList. The chosen
     * position comes back through ChangeFolder.
     */
    private void handleThreeDocsClick(View v) {
        Dialogs.showDialogChangeObj(context, v, currentFolderIndex, new ChangeFolder(), folderListStr);
    }

    private void restoreLastSelection() {
        // Відновлюємо останній вибір з кешу
        int lastPosition = projectsInfo.getSelectFile() == -1 ? 0 : projectsInfo.getSelectFile();
        // The remembered value is a grid position, and -1 (none) falls back to the first item.
        imageGridView.setSelection(lastPosition);
        projectsInfo.setSelectFile(-1);
        Global.saveSelectFile(context, -1);
    }

    /**
     * The commit runs on a plain thread so the UI is not blocked. The toast and the refresh are
     * sent back with runOnUiThread, and updateProgressCommit and dismissLoadingDialog use post,
     * because views may only be touched on the main thread.
     */
    private void handleCommitClick() {
        // Обробляємо натискання кнопки коміту
        showLoadingDialog();
        new Thread(() -> {
            // Commits with the imageFiles and jsonManager of the currently loaded folder. A false
            // result only shows a toast, and the refresh below runs in either case.
            if (!new ProjectsManager(context).commitAllXml(imageFiles, this::updateProgressCommit, jsonManager)) {
                ((Activity) context).runOnUiThread(() -> Toast.makeText(context, context.getString(R.string.commit_error), Toast.LENGTH_SHORT).show());
            }
            ((Activity) context).runOnUiThread(() -> {
                // Count and element set are reread from jsonManager so the badge and the item
                // colors match the new state. notifyDataSetChanged is enough here because the
                // shown list itself was not replaced.
                jsonManagerSize = jsonManager.getSize();
                updateCommit();
                adapter.updateElementSet();
                adapter.notifyDataSetChanged();
            });
            // Called from the worker thread, so dismissLoadingDialog posts the dismissal through
            // the view instead of closing the dialog here.
            dismissLoadingDialog();
        }).start();
    }

    private void updateProgressCommit(int count, int max) {
        // Gives the percentage of files processed. For example, 3 of 12 gives (3 / 12.0) × 100 =
        // 25. If max is 0, the float division gives NaN or infinity and the cast does not throw.
        int progress = (int) (((float) count / max) * 100);
        String message = context.getString(R.string.commit_progress, count, max, progress);
        post(() -> {
            progressDialogCommit.setProgress(progress);
            progressDialogCommit.setMessage(message);
        });
    }

    /**
     * Clears everything that would restore this view (project, file, folder, filters and stored
     * preferences) before handing control back to the listener.
     */
    private void handleQuitClick() {
        projectsInfo.setSelectProject(null);
        projectsInfo.setSelectFile(-1);
        projectsInfo.setSelectDirectory(-1);
        projectsInfo.setObjectFilters(null);
        projectsInfo.setObjectFiltersFlag(new HashSet<>());
        Global.clearUserPreferences(context);
        onCustomGridListener.onQuit(projectsInfo);
    }

    private Dialogs.ObjectAdapterDialogChanged adapterFilter;

    /**
     * The sample lists are rebuilt on every open so counts and flags reflect the current
     * mapObjAll. adapterFilter is kept in a field so the callbacks can redraw its rows.
     */
    private void handleFilterClick() {
        prepareFilterData();
        adapterFilter = new Dialogs.ObjectAdapterDialogChanged(context, sampleList, sampleListFlag);
        Dialogs.showDialogObjectsChanged(context, findViewById(R.id.btnFilter), adapterFilter, new OnDialogObjectsChanged());
    }

    /**
     * Parallel lists: index i in sampleList, in sampleListFlag and in the dialog's rows refers to
     * the same entry. OnDialogObjectsChanged relies on this to map a row back to a key.
     */
    private List<Pair<ObjectItem, Integer>> sampleList;
    private List<Integer> sampleListFlag;

    private void prepareFilterData() {
        sampleList = new ArrayList<>();
        sampleListFlag = new ArrayList<>();
        Map<String, ObjectItem> mapList = projectsInfo.getMainProject().getClassesMap();
        // HashMap iteration order decides the row order of the class entries. EMPTY is skipped
        // here so it is always appended as the last row.
        for (Map.Entry<String, ObjectVisible> obj : mapObjAll.entrySet()) {
            if (!obj.getKey().equals(EMPTY)) {
                // Each row pairs the class item with the number of images listed under it in
                // setImages.
                sampleList.add(new Pair<>(mapList.get(obj.getKey()), obj.getValue().setImages.size()));
                sampleListFlag.add(obj.getValue().visible);
            }
        }
        // initializeObjectVisibility creates the EMPTY entry on every load, so it is expected to
        // exist here. It gets a white placeholder item because it is not one of the project's
        // classes.
        ObjectVisible obj = Objects.requireNonNull(mapObjAll.get(EMPTY));
        sampleList.add(new Pair<>(new ObjectItem(EMPTY, "FFFFFF"), obj.setImages.size()));
        sampleListFlag.add(obj.visible);
    }


    /**
     * position indexes imageDataListFiltered. projectsInfo stores it as given, while the
     * preference stores the image's index in imageFiles. Example: if the filter shows only images
     * 2 and 5, tapping the second cell stores 1 in projectsInfo and 5 in preferences.
     */
    private void handleGridItemClick(int position) {
        projectsInfo.setSelectFile(position);
        projectsInfo.setSelectDirectory(currentFolderIndex);
        Global.saveSelectFile(context, imageDataListFiltered.get(position).position);
        Global.saveSelectDirectory(context, currentFolderIndex);
        onCustomGridListener.onOpenImage(projectsInfo);
    }

    /**
     * The badge appears only for a nonzero count. INVISIBLE keeps its space in the layout.
     */
    private void updateCommit() {
        if (jsonManagerSize == 0) {
            linearLayoutCommit.setVisibility(INVISIBLE);
        } else {
            linearLayoutCommit.setVisibility(VISIBLE);
            textViewCommit.setText(MessageFormat.format("{0}", jsonManagerSize));
        }
    }

    /**
     * Starts at 0 of jsonManagerSize. The dialog is made non-cancelable so back presses and
     * outside taps cannot dismiss it while the commit runs.
     */
    private void showLoadingDialog() {
        String message = context.getString(R.string.commit_progress, 0, jsonManagerSize, 0);
        progressDialogCommit = new Dialogs.LoadProgressDialog(context);
        progressDialogCommit.setMessage(message);
        progressDialogCommit.setCancelable(false);
        progressDialogCommit.show();
    }

    /**
     * Uses View.post because this is called from the commit thread.
     */
    private void dismissLoadingDialog() {
        if (progressDialogCommit != null) {
            post(() -> progressDialogCommit.dismiss());
        }
    }

    //  переход на предыдущую папку
    private void showPreviousFolder() {
        // Filters are cleared on every folder change because the stored image indices belong to
        // the folder being left. The hidden-class flags are reset along with them.
        if (currentFolderIndex > 0) {
            projectsInfo.setObjectFilters(null);
            projectsInfo.setObjectFiltersFlag(new HashSet<>());
            currentFolderIndex--;
            new MainLoader(this, context).execute();
        }
    }

    // переход на следующую папку
    private void showNextFolder() {
        // Stops at the last folder. For example, with 4 folders the index reaches at most 3.
        if (currentFolderIndex < folderList.size() - 1) {
            projectsInfo.setObjectFilters(null);
            projectsInfo.setObjectFiltersFlag(new HashSet<>());
            currentFolderIndex++;
            new MainLoader(this, context).execute();
        }
    }

    // обновление видимости кнопок на основе текущего индекса
    private void updateButtonVisibility() {
        // With a single folder both arrows are hidden, since index 0 is also the last index.
        btnLeft.setVisibility(currentFolderIndex == 0 ? View.INVISIBLE : View.VISIBLE);
        btnRight.setVisibility(currentFolderIndex == folderList.size() - 1 ? View.INVISIBLE : View.VISIBLE);
    }

    /////////////////////////////////////////////////////////
    private int currentFolderIndex;
    private List<File> folderList;
    private List<String> folderListStr;

    // метод для загрузки папок для переключения между ними
    private void setRootFolder(File rootFolder) {
        // An invalid root leaves folderList empty, as initializeData created it. No load starts,
        // and the grid gets no adapter.
        if (!Global.isValidDirectory(rootFolder)) {
            return;
        }

        List<File> numericFolders = getNumericSubdirectories(rootFolder);
        processFolderList(numericFolders);
    }

    // метод получения числовых подпапок
    private List<File> getNumericSubdirectories(File rootFolder) {
        List<File> folders = new ArrayList<>();
        // listFiles returns null when the directory cannot be read, and that case gives an empty
        // list.
        File[] subdirs = rootFolder.listFiles(File::isDirectory);

        if (subdirs != null) {
            for (File folder : subdirs) {
                if (Global.isNumericFolder(folder)) {
                    folders.add(folder);
                }
            }
            // The sorted order fixes which folder each currentFolderIndex refers to and the number
            // shown as index + 1.
            Global.sortFoldersNumerically(folders);
        }

        return folders;
    }

    // метод обработки списка папок и обновления UI
    private void processFolderList(List<File> folders) {
        // Stored as a copy, so later changes to the caller's list cannot shift the folder indices.
        this.folderList = new ArrayList<>(folders);
        this.folderListStr = Global.convertFoldersToStringList(folders);

        updateFolderUIComponents();
        handleEmptyFolderCase();
    }

    // метод обновления UI элементов
    private void updateFolderUIComponents() {
        if (folderList.isEmpty()) {
            return;
        }
        // A remembered index from an earlier session may exceed the current folder count. For
        // example, a saved 5 with 3 folders falls back to 0.
        if (currentFolderIndex >= folderList.size()) {
            currentFolderIndex = 0;
        }

        textViewDirNum.setText(String.valueOf(currentFolderIndex + 1));
        // Shows 0 until afterExecute fills in the filtered count.
        textViewImageCount.setText("0");
        updateButtonVisibility();
        handleDocumentLimit();
        executeMainLoader();
    }

    // обработка ограничения на количество документов
    private void handleDocumentLimit() {
        // The folder chooser is offered only with three or more folders. With one or two folders
        // the arrows already reach every folder in one step.
        btnThreeDocs.setVisibility((folderList.size() < 3) ? INVISIBLE : VISIBLE);
    }

    // выполнение основного загрузчика
    private void executeMainLoader() {
        // Only the initial load goes through here. Arrow and chooser navigation start a MainLoader
        // directly.
        new MainLoader(this, context).execute();
    }

    // обработка случая пустого списка папок
    private void handleEmptyFolderCase() {
        // Covers the early return in updateFolderUIComponents, where handleDocumentLimit never
        // ran, so the chooser button is still hidden.
        if (folderList.isEmpty()) {
            btnThreeDocs.setVisibility(INVISIBLE);
        }
    }

    /////////////////////////////////////////////////////////
    private void loadImagesFromFolder(int folderPosition) {
        // Steps are ordered. mapObjAll must exist before WorkXml.addObject receives it, folder
        // must be set before its subfolders are resolved, and imageFiles must be scanned before
        // the lists and the adapter are built.
        initializeObjectVisibility();
        setupFolder(folderPosition);
        loadDependencies();
        scanImageFiles();
        populateImageDataLists();
        createAdapter();
    }

    private void initializeObjectVisibility() {
        List<ObjectItem> classList = projectsInfo.getMainProject().getClassesList();
        Set<String> objectFiltersFlag = projectsInfo.getObjectFiltersFlag();
        // первоначальная инициализация mapObjAll
        mapObjAll = new HashMap<>();
        for (ObjectItem obj : classList) {
            ObjectVisible objVisible = new ObjectVisible();
            objVisible.visible = objectFiltersFlag.contains(obj.getName()) ? View.INVISIBLE : View.VISIBLE;
            mapObjAll.put(obj.getName(), objVisible);
        }
        ObjectVisible objVisible = new ObjectVisible();
        objVisible.visible = objectFiltersFlag.contains(EMPTY) ? View.INVISIBLE : View.VISIBLE;
        mapObjAll.put(EMPTY, objVisible);
    }

    private File folder;

    /**
     * Also persists the folder as the current selection.
     */
    private void setupFolder(int position) {
        // Keeps currentFolderIndex in step with the folder actually loaded.
        currentFolderIndex = position;
        this.folder = folderList.get(position);
        // кеш
        projectsInfo.setSelectDirectory(position);
        Global.saveSelectDirectory(context, position);
        // On failure the error is only logged, and jsonManager and jsonManagerSize keep whatever
        // they held before.
        try {
            this.jsonManager = new JSONManager(folder, Global.COMMIT_FILE);
            this.jsonManagerSize = this.jsonManager.getSize();
        } catch (IOException | JSONException e) {
            Log.e(Global.TAG, "JSON init error: " + e);
        }
    }

    File imagesFolder;
    File xmlFolder;
    File imagesPreviewFolder;

    private void loadDependencies() {
        this.imagesFolder = new File(folder, Global.DIR_IMAGE);
        this.xmlFolder = new File(folder, Global.DIR_ANNOTATION);
        this.imagesPreviewFolder = new File(folder, Global.DIR_IMAGE_PREVIEW);
    }

    private List<File> imageFiles;

    private void scanImageFiles() {
        imageFiles = new ArrayList<>();
        // A missing images folder leaves imageFiles empty, so the grid shows no items.
        if (!imagesFolder.exists() || !imagesFolder.isDirectory()) return;

        // The extension match is case-insensitive, so IMG.JPG is accepted. The list is not sorted
        // here, and each file's index in imageFiles becomes that image's position.
        File[] files = imagesFolder.listFiles((dir, name) -> {
            String lowerCaseName = name.toLowerCase();
            return lowerCaseName.endsWith(".jpg") || lowerCaseName.endsWith(".png");
        });

        if (files != null) {
            imageFiles.addAll(Arrays.asList(files));
        }
    }

    private void populateImageDataLists() {
        // null means no filter is active and every image is shown. A non-null set holds the
        // allowed imageFiles indices, so an empty set shows nothing.
        Set<Integer> imageFilters = projectsInfo.getObjectFilters();
        imageDataListMain = new ArrayList<>();
        imageDataListFiltered = new ArrayList<>();

        for (int i = 0; i < imageFiles.size(); i++) {
            // i is the index in imageFiles even when earlier files were skipped, so positions can
            // have gaps. For example, with three files where the second lacks an annotation, the
            // main list holds positions 0 and 2.
            ImageData data = createImageDataWithXML(imageFiles.get(i), imagesPreviewFolder, xmlFolder, i);
            if (data != null) {
                imageDataListMain.add(data);
                if (imageFilters != null && imageFilters.contains(i)) {
                    imageDataListFiltered.add(data);
                }
            }
        }

        if (imageFilters == null)
            imageDataListFiltered = new ArrayList<>(imageDataListMain);
    }

    private void createAdapter() {
        // ImageAdapter reads the element set from jsonManager in its constructor.
        adapter = new ImageAdapter(getContext(), imageDataListFiltered, jsonManager);
    }

    // Builds ImageData only when both the preview and the XML annotation exist
    private ImageData createImageDataWithXML(File imageFile, File previewFolder, File xmlFolder, int position) {
        // For a base name b, the preview must be b.png in the preview folder and the annotation
        // b.xml in the annotation folder, whatever the source image's extension.
        String baseFileName = Global.getBaseFileName(imageFile);
        File previewFile = new File(previewFolder, baseFileName + ".png");
        File xmlFile = new File(xmlFolder, baseFileName + ".xml");

        if (previewFile.exists() && xmlFile.exists()) {
            WorkXml workXml = new WorkXml(xmlFile);

            // Hands mapObjAll and this image's position to WorkXml. The rectangles it returns are
            // what the adapter later draws on the preview.
            List<Rect> rectList = workXml.addObject(mapObjAll, position);

            return new ImageData(
                    previewFile.getAbsolutePath(),
                    imageFile.getName(),
                    imageFile.getAbsolutePath(),
                    workXml.getWidth(),
                    workXml.getHeight(),
                    imageFile.length(),
                    workXml.getObjectSize(),
                    position,
                    rectList
            );
        }
        return null;
    }

    // afterExecute() - метод для обновления UI после выполнения загрузки
    private void afterExecute() {
        // The folder number is shown as index + 1, and the count is that of the filtered list, not
        // of all images.
        this.textViewDirNum.setText(String.valueOf(currentFolderIndex + 1));
        this.textViewImageCount.setText(String.valueOf(imageDataListFiltered.size()));

        this.imageGridView.setAdapter(adapter);

        updateButtonVisibility();
        updateCommit();
    }

    // execute() - метод для выполнения загрузки данных
    private Void execute() {
        // Returns Void to fit DataLoader<Void>. MainLoader calls it from doInBackground.
        loadImagesFromFolder(currentFolderIndex);
        return null;
    }

    /////////////////////////////////////////////////////////
    // ImageData - класс для хранения данных о изображении
    private static class ImageData {
        private final String filename;        // Імя файлу
        private final String path;            // Абсолютный путь к оригинальному изображению
        private final String pathPreview;     // Абсолютный путь к превью изображения
        private final int width;              // Ширина изображения
        private final int height;             // Высота изображения
        private final long size;              // Размер файла изображения в байтах
        private final int objectCount;        // Количество объектов на изображении
        private final int position;           // Позиція зображення в повному списку зображень
        private final List<Rect> rect;        // Прямокутники, що представляють зони з об'єктами на зображенні

        /**
         * Argument order differs from field order: the preview path comes first, and index is
         * stored as position.
         */
        public ImageData(String pathPreview, String filename, String path,
                         int width, int height, long fileSize, int objectSize,
                         int index, List<Rect> rect) {
            this.pathPreview = pathPreview;
            this.filename = filename;
            this.path = path;
            this.width = width;
            this.height = height;
            this.size = fileSize;
            this.objectCount = objectSize;
            this.position = index;
            this.rect = rect;
        }

        public String getFilename() {
            return this.filename;
        }

        public String getPath() {
            return path;
        }

        public String getPathPreview() {
            return pathPreview;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public long getSize() {
            return this.size;
        }

        public int getObjectCount() {
            return objectCount;
        }

    }

    /////////////////////////////////////////////////////////
    // ImageAdapter - адаптер, который управляет отображением изображений в сетке
    private static class ImageAdapter extends BaseAdapter {
        /**
         * Element set read from jsonManager. Rows whose image position is in it get the
         * highlighted colors. It is read only in the constructor and in updateElementSet.
         */
        private Set<Integer> elementSet;
        private final List<ImageData> imageDataList;
        private final LayoutInflater inflater;
        private final JSONManager jsonManager;

        /**
         * jsonManager must be non-null here because the constructor reads its element set right
         * away.
         */
        public ImageAdapter(Context context, List<ImageData> imageDataList, JSONManager jsonManager) {
            this.imageDataList = imageDataList; // список данных о изображениях
            this.inflater = LayoutInflater.from(context); // LayoutInflater для создания view из XML
            this.jsonManager = jsonManager;
            this.elementSet = jsonManager.getElementSet();
        }

        @Override
        public int getCount() {
            return imageDataList.size();
        }

        @Override
        public Object getItem(int position) {
            return imageDataList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Получение данных об одном изображении по позиции
            ImageData data = imageDataList.get(position);
            // Standard view recycling. A row is inflated only when convertView is null, and its
            // child views are kept in the tag so reused rows skip findViewById.
            ViewHolder holder;
            View view;

            if (convertView == null) {
                // Создаем новый ViewHolder и view для каждого элемента
                holder = new ViewHolder();
                view = inflater.inflate(R.layout.view_item_prew_image, parent, false);
                initializeViews(holder, view);
                view.setTag(holder);
            } else {
                // Используем существующий ViewHolder для переиспользования view
                holder = (ViewHolder) convertView.getTag();
                view = convertView;
            }

            // Passes the image's index in imageFiles, so numbering follows the full folder. For
            // example, image index 4 is labeled "5." even when it is the first cell after
            // filtering.
            setupViewContent(holder, data, data.position);

            return view;
        }

        /**
         * Rereads the set after a commit so the colors reflect jsonManager's new state. The caller
         * follows this with notifyDataSetChanged.
         */
        public void updateElementSet() {
            this.elementSet = jsonManager.getElementSet();
        }

        private void initializeViews(ViewHolder holder, View view) {
            holder.fileName = view.findViewById(R.id.textViewFileName);
            holder.imageView = view.findViewById(R.id.imageView);
            holder.dimensions = view.findViewById(R.id.textViewDimensions);
            holder.fileSize = view.findViewById(R.id.textViewFileSize);
            holder.countObject = view.findViewById(R.id.textViewCountObject);
        }

        private void setupViewContent(ViewHolder holder, ImageData data, int position) {
            // Настройка текста имени файла
            holder.fileName.setText(formatFileName(position, data));

            // Настройка количества объектов
            holder.countObject.setText(formatObjectCount(data));

            // Настройка размеров изображения
            holder.dimensions.setText(formatDimensions(data));

            // Настройка размера файла
            holder.fileSize.setText(Global.formatFileSize(data.getSize()));

            // Загрузка изображения
            loadImage(holder.imageView, data);

            boolean isSelected = isItemSelected(data.position);
            setTextColors(holder, isSelected);
        }

        private String formatFileName(int position, ImageData data) {
            // Форматирование имени файла с номером и сокращением

            return String.format("%d. %s", position + 1, Global.truncateFileName(data.getFilename(), 16));
        }

        private String formatObjectCount(ImageData data) {
            // Форматирование количества объектов

            return String.format("Объектов: %d", data.getObjectCount());
        }

        private String formatDimensions(ImageData data) {
            // Форматирование размеров изображения

            return String.format("%d x %d px", data.getWidth(), data.getHeight());
        }

        /**
         * Prefers the preview with rectangles drawn on it. Any failure there returns null, and the
         * plain preview file is shown instead.
         */
        private void loadImage(ImageView imageView, ImageData data) {
            // Попытка отрисовать изображение с помощью целевой логики
            Bitmap bitmap = drawRectOnPreview(data);
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
            } else {
                // Загружаем превью напрямую из файла
                loadImageFromFile(imageView, data.getPathPreview());
            }
        }

        private void loadImageFromFile(ImageView imageView, String imagePath) {
            File imageFile = new File(imagePath);
            Uri uri = Uri.fromFile(imageFile);
            imageView.setImageURI(uri);
        }

        /**
         * Checks the image's index in imageFiles, not its grid position.
         */
        private boolean isItemSelected(int position) {
            return this.elementSet.contains(position);
        }

        /**
         * Highlighted rows use blue shades and the others grays. The name, the counts and the size
         * each get a different shade of the chosen family.
         */
        private void setTextColors(ViewHolder holder, boolean isSelected) {
            int textColor = isSelected ? 0xFF6674C1 : 0xFF707070;
            int textColorS = isSelected ? 0xFF8B98E1 : 0xFF555555;
            int textColorN = isSelected ? 0xFFA6B1ED : 0xFF777777;

            holder.fileName.setTextColor(textColor);
            holder.countObject.setTextColor(textColorS);
            holder.dimensions.setTextColor(textColorS);
            holder.fileSize.setTextColor(textColorN);
        }

        // Приватный класс ViewHolder для хранения ссылок на элементы UI
        private static class ViewHolder {
            TextView fileName, dimensions, fileSize, countObject;
            ImageView imageView;
        }

        /**
         * A missing rectangle list, an unreadable preview or a failed copy each return null, so
         * loadImage falls back to the plain file.
         */
        private Bitmap drawRectOnPreview(ImageData data) {
            if (data == null || data.rect == null) return null;

            try {
                Bitmap originalBitmap = BitmapFactory.decodeFile(data.getPathPreview());
                if (originalBitmap == null) return null;

                // Canvas can only draw into a mutable bitmap, hence the copy.
                Bitmap overlayBitmap = createMutableBitmap(originalBitmap);
                if (overlayBitmap == null) return null;

                // Коэффициенты масштабирования
                float scaleX = (float) originalBitmap.getWidth() / data.getWidth();
                // Annotation coordinates use the annotation's width and height, so each axis is
                // scaled by preview size over annotation size. For example, a 400 px wide preview
                // of a 4000 px annotation gives 0.1, moving a box edge at x = 1200 to 120.
                float scaleY = (float) originalBitmap.getHeight() / data.getHeight();

                Canvas canvas = new Canvas(overlayBitmap);
                // Stroke width depends only on the x scale and the preview width.
                Paint paint = createRectPaint(originalBitmap, scaleX);

                // Рисуем прямоугольники, с учетом масштабирования
                for (Rect rect : data.rect) {
                    canvas.drawRect(scaleRect(rect, scaleX, scaleY), paint);
                }

                return overlayBitmap;
            } catch (IllegalArgumentException e) {
                return null;
            }
        }

        /**
         * An out-of-memory copy returns null instead of failing the row, which leads to the
         * plain-preview fallback.
         */
        private Bitmap createMutableBitmap(Bitmap original) {
            try {
                return original.copy(Bitmap.Config.ARGB_8888, true);
            } catch (OutOfMemoryError e) {
                return null;
            }
        }

        private Paint createRectPaint(Bitmap bitmap, float scale) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.RED);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(calculateStrokeWidth(bitmap, scale));
            return paint;
        }

        /**
         * Strongly reduced previews get a thicker base, which is then scaled by preview width per
         * 1000 px and clamped to 1..10. For example, scale 0.1 on a 400 px preview gives 5 × 0.4 =
         * 2, and scale 1.0 on a 300 px preview gives 2 × 0.3 = 0.6, raised to 1.
         */
        private float calculateStrokeWidth(Bitmap bitmap, float scale) {
            float baseWidth = scale >= 0.7f ? 2 : 5;
            float scaleFactor = bitmap.getWidth() / 1000.0f;

            return Math.min(10, Math.max(1, baseWidth * scaleFactor));
        }

        // Масштабируем координаты прямоугольника
        private Rect scaleRect(Rect original, float scaleX, float scaleY) {
            // Each edge is scaled and rounded on its own. For example, at scale 0.1 an edge pair
            // at 12 and 27 becomes 1 and 3.
            return new Rect(Math.round(original.left * scaleX),
                    Math.round(original.top * scaleY),
                    Math.round(original.right * scaleX),
                    Math.round(original.bottom * scaleY));
        }

    }

    public interface OnCustomFolderNavigationView {
        void onOpenImage(ProjectsInfo projectsInfo);

        void onQuit(ProjectsInfo projectsInfo);
    }

    /**
     * Holds the view only weakly so a pending load does not keep a discarded view alive. If the
     * view is gone, both steps do nothing.
     */
    private static class MainLoader extends DataLoader<Void> {
        private final WeakReference<PreviewImageView> ref;

        private MainLoader(PreviewImageView view, Context context) {
            super(context);
            this.ref = new WeakReference<>(view);
        }

        @Override
        protected Void doInBackground() {
            PreviewImageView view = this.ref.get();
            return view != null ? view.execute() : null;
        }

        /**
         * Applies the loaded lists and adapter to the views, then lets DataLoader finish its own
         * post-step.
         */
        @Override
        protected void onPostExecute(Void unused) {
            PreviewImageView view = this.ref.get();
            if (view != null) {
                view.afterExecute();
            }
            super.onPostExecute(unused);
        }
    }


    /**
     * Row positions received here are indices into sampleList, which is rebuilt each time the
     * filter dialog opens.
     */
    private class OnDialogObjectsChanged implements Dialogs.OnDialogObjects {
        @Override
        public boolean onItemSelected(BorderView v, int position) {
            // Обновляем UI и объекты, в зависимости от выбранной позиции
            String key = getObjectName(position);
            // null asks for a flip, so a single tap always counts as a change and the grid is
            // rebuilt.
            toggleObjectVisibility(key, null);
            updateFilterState(position, key);
            refreshImageDataSet();
            updateImageCounter();
            rebindAdapter();
            return true;
        }

        @Override
        public void onDismiss(BorderView v) {
            // no-op
        }

        @Override
        public void onHideAllObjects() {
            // Скрываем все объекты
            setListVisible(View.INVISIBLE);
        }

        @Override
        public void onShowAllObjects() {
            // Показываем все объекты
            setListVisible(View.VISIBLE);
        }

        // Изменяет видимость объектов в списке
        private void setListVisible(Integer visible) {
            // Tracks whether any row changed, so the data set and adapter are rebuilt once at the
            // end instead of once per row.
            boolean flagTouch = false;

            // Проходим по всем элементам в списке
            for (int i = 0; i < sampleList.size(); i++) {
                String key = getObjectName(i);
                // Only rows whose state actually changes are redrawn in the dialog and saved as
                // flags.
                if (toggleObjectVisibility(key, visible)) {
                    updateFilterState(i, key);
                    flagTouch = true;
                }
            }

            // Если были изменения, обновляем UI и данные
            if (flagTouch) {
                refreshImageDataSet();
                updateImageCounter();
                rebindAdapter();
            }
        }

        private String getObjectName(int position) {
            return sampleList.get(position).first.getName();
        }

        // Переключает видимость объекта
        private boolean toggleObjectVisibility(String key, Integer newVisibility) {
            // Works in two modes. With null the state flips, and any value other than VISIBLE or
            // INVISIBLE becomes VISIBLE. With a value the state is set directly, and the result is
            // true only if it differed: INVISIBLE with VISIBLE requested reports true, VISIBLE
            // with VISIBLE requested reports false.
            ObjectVisible obj = Objects.requireNonNull(mapObjAll.get(key));
            int initialVisibility = obj.visible;
            int flippedVisibility = switch (initialVisibility) {
                case View.INVISIBLE -> View.VISIBLE;
                case View.VISIBLE -> View.INVISIBLE;
                default -> View.VISIBLE;
            };

            boolean hasChanged = false;
            if (newVisibility == null || !newVisibility.equals(obj.visible)) {
                hasChanged = true;
            }
            obj.visible = newVisibility == null ? flippedVisibility : newVisibility;
            return hasChanged;
        }

        // Обновляет состояние фильтра для выбранного объекта
        private void updateFilterState(int position, String key) {
            // position must be the dialog row of key so the correct row is redrawn.
            adapterFilter.setTouch(position, Objects.requireNonNull(mapObjAll.get(key)).visible);
            updateProjectFilters(key);
        }

        // Обновляет фильтры проекта
        private void updateProjectFilters(String key) {
            // Hidden object names are stored as filter flags, and initializeObjectVisibility reads
            // them back as INVISIBLE on the next load.
            boolean isHidden = Objects.requireNonNull(mapObjAll.get(key)).visible == View.INVISIBLE;
            if (isHidden) {
                projectsInfo.addObjectFiltersFlag(key);
            } else {
                projectsInfo.removeObjectFiltersFlag(key);
            }
        }

        // Обновляет набор данных для изображений
        private void refreshImageDataSet() {
            // The set is also stored in projectsInfo. A reload of the same folder reapplies it
            // through populateImageDataLists until a folder change clears it.
            Set<Integer> visibleImages = calculateVisibleIndices();
            updateFilteredImageList(visibleImages);
            projectsInfo.setObjectFilters(visibleImages);
        }

        // Получает индексы видимых объектов
        private Set<Integer> calculateVisibleIndices() {
            // Takes the union over visible entries. An image listed under a hidden class and also
            // under a visible one still shows, and it disappears only when every entry listing it
            // is hidden.
            Set<Integer> visibleImages = new HashSet<>();
            for (ObjectVisible obj : mapObjAll.values()) {
                if (obj.visible == View.VISIBLE) {
                    visibleImages.addAll(obj.setImages);
                }
            }
            return visibleImages;
        }

        // Обновляет список отображаемых изображений на основе индексов
        private void updateFilteredImageList(Set<Integer> visibleImages) {
            // Indices are image positions in imageFiles, as populateImageDataLists checks them.
            imageDataListFiltered = new ArrayList<>();
            for (int i = 0; i < imageDataListMain.size(); i++) {
                if (visibleImages.contains(imageDataListMain.get(i).position)) {
                    imageDataListFiltered.add(imageDataListMain.get(i));
                }
            }
        }

        // Обновляет счётчик изображений
        private void updateImageCounter() {
            textViewImageCount.setText(String.valueOf(imageDataListFiltered.size()));
        }

        // Привязывает новый адаптер с отфильтрованными изображениями
        private void rebindAdapter() {
            // A new adapter is needed because the old one keeps a reference to the previous
            // filtered list, which was replaced rather than changed.
            adapter = new ImageAdapter(getContext(), imageDataListFiltered, jsonManager);
            imageGridView.setAdapter(adapter);
        }
    }


    /**
     * visible holds View.VISIBLE or View.INVISIBLE. setImages holds the imageFiles indices that
     * the filter row counts and calculateVisibleIndices read.
     */
    public static class ObjectVisible {
        public Integer visible = View.VISIBLE;
        public Set<Integer> setImages = new HashSet<>();
        public Integer allObject = 0;
    }

    /**
     * Handles a position chosen in the folder dialog. Like the arrows, it drops the filters before
     * reloading, and setupFolder then persists the new index.
     */
    private class ChangeFolder implements Dialogs.OnDialogChangeImage {
        @Override
        public void onItemSelected(int position) {
            currentFolderIndex = position;

            projectsInfo.setObjectFilters(null);
            projectsInfo.setObjectFiltersFlag(new HashSet<>());

            new MainLoader(PreviewImageView.this, context).execute();
        }
    }
}
