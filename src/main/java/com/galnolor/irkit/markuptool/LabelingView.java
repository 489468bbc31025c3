/*
 * Runs the image annotation screen: it shows one image from a project folder at a time, draws that
 * image's stored bounding boxes over it as BorderView children, and lets the user pan, zoom, draw,
 * copy, rename, delete, hide and link boxes. Every edit is written to the image's WorkXml record
 * at the box's position in listView, so listView order and the XML object order are kept in step.
 * saveChangedImage then saves the XML and marks the image in the commit JSON. setStartImage resets
 * all per-image state and rebuilds the views, and its posted block finishes the setup that needs
 * the container's measured size. A timer counts the seconds the view is visible with the screen on
 * and stores them in the current image's XML, and the commit button sends that XML through
 * MainLoader.
 */
package com.galnolor.irkit.markuptool;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.SystemClock;
import android.util.Log;
import android.util.Pair;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;

/*
    Класс, лежащий в основе активности, где происходит аннотация изображений
 */
public class LabelingView extends RelativeLayout {
    /**
     * Zoom limits used by the pinch handler and the double-tap fit. Both are static and not final,
     * and setStartImage overwrites them from the fit scale of every image it lays out, so these
     * starting values only hold until the first layout.
     */
    private static float MAX_SCALE = 3f;
    private static float MIN_SCALE = 0.25f;

    /**
     * Values of mode: NONE between gestures, DRAG after one finger goes down, and ZOOM once a
     * second finger lands more than 10 px from the first.
     */
    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;

    /**
     * Set while a new box is being drawn; boxMode is the flag the image's touch listener actually
     * checks.
     */
    private static final int BOX_MODE = 3;

    /**
     * Class list of the main project; positions returned by the rename and add dialogs index into
     * this list.
     */
    private List<ProjectsInfo.ObjectItem> objectList;

    /**
     * Every box on the current image, in the same order as the object records in the XML file. Its
     * indexes are passed straight to the WorkXml ...ByIndex calls and to the object list adapter,
     * so every add and remove must keep the two in the same order.
     */
    private List<BorderView> listView;
    /**
     * Preset buttons as (container, icon) pairs; circleViewsResources holds the matching (normal,
     * selected) icon ids at the same indexes.
     */
    private List<Pair<LinearLayout, ImageView>> circleViews;
    private List<Pair<Integer, Integer>> circleViewsResources;
    private WorkXml workXml = null;

    // менеджер номеров групп связей
    GroupManager groupManager;
    /**
     * Index into imageFiles, which may be a filtered list; listFilePos converts it to the image
     * number in the full folder listing.
     */
    private int filePosition;

    private Context context;
    /**
     * matrix is the image's live transform; savedMatrix is a snapshot taken when a gesture starts,
     * so each move is applied to the snapshot rather than stacked on the previous move.
     */
    private Matrix matrix;
    private Matrix savedMatrix;

    private int mode;
    private float[] matrixValues;
    private float oldDist;
    private PointF start;
    private PointF mid;

    /**
     * linkMode is armed by the link button and cleared by most other actions, including any touch
     * on the image outside box drawing.
     */
    private boolean linkMode;
    private boolean boxMode;
    /**
     * When true, boxes receive touches and the image's listener passes events on; when false, the
     * image pans and zooms instead.
     */
    private boolean touchEnabled;

    private FrameLayout imageContainer;
    private ImageView imageView;
    private Dialogs.ObjectAdapterDialogChanged adapter;
    private List<Pair<ProjectsInfo.ObjectItem, Integer>> sampleList;
    private Map<String, ProjectsInfo.ObjectItem> objectMap;
    private ImageView imageViewScale;
    private TextView textViewImageNum;
    private TextView textViewImageName;
    private TextView textViewObjectCount;
    private ProjectsInfo projectsInfo;

    private OnLabelImg onLabelImg;
    /**
     * Box being drawn between press and release in box mode; null when the press began outside the
     * image.
     */
    private BorderView currentBox;
    /**
     * Pixel size of the original image, delivered by WorkXml.downloadSize; on-screen sizes are
     * divided by these to get back to image scale.
     */
    private int imageStartWidth;
    private int imageStartHeight;
    private BorderView selectedObject;

    private BroadcastReceiver screenReceiver;

    /**
     * elapsedRealtime when the current timing period began; 0 means no period is running, which
     * stopTimerAndSave checks before saving.
     */
    private long timerStartTime = 0;
    private boolean timerFlag = false;
    /**
     * Cleared on screen off and set again on unlock, so the timer does not restart while the
     * device is locked.
     */
    private boolean isScreenOn = true;
    /**
     * Index into circleViews; -1 means no preset has been chosen yet.
     */
    private int selectedCircleIndex;

    /*
        Словарь Объект - видимость объекта
     */
    private Map<String, ObjectVisible> mapView;

    /**
     * On-screen bounds of the displayed image, refreshed by updateImageCoordinates; box drawing
     * clamps against it.
     */
    private Rect rect;

    private List<File> imageFiles; // список изображений
    /**
     * One-based image numbers shown to the user, parallel to imageFiles. With a filter they are
     * positions in the full folder listing, so parseInt(...) - 1 gives the index used by the
     * commit JSON and the saved selection.
     */
    private List<String> listFilePos; // список номеров изображений
    private boolean flagFilePos; // создан ли список номеров изображений
    private LinearLayout btnLeft;
    private LinearLayout btnRight;
    private LinearLayout btnCommit;
    private LinearLayout btnLink;

    private GestureDetector gestureDetector;
    private Dialogs.ObjectAdapterBar objectAdapterBar;
    private ListView objectListBox;
    private JSONManager jsonManager;
    /**
     * True while the current image is recorded in the commit JSON as changed and not yet
     * committed; updateCommit reads it to colour the name and show the commit button.
     */
    private boolean jsonManagerFlag;

    /**
     * Press point of a new box, shifted up-left by indentation, the new box's circle radius.
     */
    float startX;
    float startY;
    float indentation;
    /**
     * Becomes true on the first real move of a box drag; release opens the class dialog only when
     * it is set.
     */
    private boolean normalObj;

    /*
        Карта, где значениям ключа (string) соответствуют определенные объекты
     */
    private Map<String, List<BorderView>> linkObject;


    /**
     * Everything is built in init, which needs the ProjectsInfo for the folder, image position and
     * class list.
     */
    public LabelingView(Context context, ProjectsInfo projectsInfo) {
        super(context);
        init(context, projectsInfo);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        registerScreenReceiver();
        startTimerIfNeeded();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopTimerAndSave();
        unregisterScreenReceiver();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility == VISIBLE && isScreenOn) {
            startTimerIfNeeded();
        } else {
            stopTimerAndSave();
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // Сохраняем время и состояние таймера
        Bundle bundle = new Bundle();
        bundle.putParcelable("superState", super.onSaveInstanceState());
        bundle.putLong("timerStartTime", timerStartTime);
        bundle.putBoolean("timerFlag", timerFlag);
        return bundle;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Восстанавливаем время и состояние таймера
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            timerStartTime = bundle.getLong("timerStartTime");
            timerFlag = bundle.getBoolean("timerFlag");
            super.onRestoreInstanceState(bundle.getParcelable("superState"));
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    /*
        Установка лисенера на внешние действия из данной активности
     */
    public void setOnLabelImgListener(OnLabelImg onLabelImg) {
        // The listener receives SuccessQuit when the quit button is pressed, so it must be set
        // before that button can be used.
        this.onLabelImg = onLabelImg;
    }

    public void changeObjectCoordinates(BorderView boxRect) {
        // Called with a box whose geometry changed. Its index in listView picks the XML record,
        // and getRect turns the on-screen frame back into image coordinates using the current
        // image bounds and the original size.
        workXml.updateObjectCoordinatesByIndex(listView.indexOf(boxRect),
                boxRect.getRect(getImagePosition(), imageStartHeight, imageStartWidth));
        saveChangedImage();
    }


    public Rect getImagePosition() {
        // Refreshes rect from the current image matrix before returning it; the returned object is
        // the shared field itself, so callers see later refreshes too.
        updateImageCoordinates();
        return rect;
    }

    public BorderView getSelectedObject() {
        return selectedObject;
    }

    public void setLinkMode(boolean linkMode) {
        this.linkMode = linkMode;
    }

    /*
        Присваиваем выбранный объект, отображая его в панели объектов в центре экрана
     */
    public void setSelectedObject(BorderView selectedObject) {
        // The highlight is cleared first, so passing null leaves no row highlighted; otherwise the
        // list scrolls to the box's listView index and highlights it.
        objectAdapterBar.clearSelection();
        this.selectedObject = selectedObject;
        if (selectedObject == null) return;
        objectListBox.smoothScrollToPosition(listView.indexOf(selectedObject));
        objectAdapterBar.setSelectedPosition(listView.indexOf(this.selectedObject));
    }

    /*
        Выдаёт номер для новой группы связей
        return - номер группы
     */
    public int numLinkObject() {
        // Group numbers come from GroupManager, which reuses the lowest freed number before going
        // past the current maximum.
        return groupManager.createGroup();
    }

    /*
        Применяем consumer ко всем объектам, связанным по ключу связи
     */
    public void updateLinkedViews(BorderView.LinkItem link, SimpleConsumer<BorderView> consumer) {
        // A null link, or an id with no registered members, calls the consumer on nothing.
        if (link == null) return;
        final List<BorderView> objects = linkObject.get(link.getId());
        if (objects != null) {
            for (BorderView object : objects) {
                consumer.accept(object);
            }
        }
    }

    // Если была добавлена связь
    public void addLinkObject(BorderView object) {
        // The object must already be in listView and already carry its link. It joins the member
        // list for that link id, creating the list for the first member, and the id and number are
        // written to the XML record at its listView index before saving.
        String uid = object.getLink().getId();
        int number = object.getLink().getNumber();
        List<BorderView> objects = linkObject.get(uid);
        if (objects == null) {
            objects = new ArrayList<>();
            linkObject.put(uid, objects);
        }
        objects.add(object);
        object.setLinkCircleColor();
        workXml.updateObjectLinkGuidByIndex(listView.indexOf(object), uid, number);
        workXml.saveXML();
        saveChangedImage();
        objectAdapterBar.notifyDataSetChanged();
    }

    //Если была удалена связь
    public void removeLinkObject(BorderView object) {
        // Takes the object out of its group and deletes its XML link. A group is never left with
        // one member: for a group {A, B}, removing A also returns the number to GroupManager,
        // deletes B's XML link, resets B's circle, sets B's link to null and drops the id. The
        // removed object's own link field is left for the caller to clear.
        if (object == null || object.getLink() == null) return;
        String uid = object.getLink().getId();
        List<BorderView> objects = linkObject.get(uid);
        if (objects != null) {
            object.setBaseCircleColor();
            objects.remove(object);
            workXml.deleteLinkByIndex(listView.indexOf(object));
            if (objects.size() == 1) {
                groupManager.removeGroup(objects.get(0).getLink().getNumber());
                workXml.deleteLinkByIndex(listView.indexOf(objects.get(0)));
                objects.get(0).setBaseCircleColor();
                objects.get(0).setLink(null);
                linkObject.remove(uid);
            }
            workXml.saveXML();
            saveChangedImage();
        }
        objectAdapterBar.notifyDataSetChanged();
    }

    /*
        Проверка на нажатие кнопки создания связи
     */
    public boolean isLinkMode() {
        return linkMode;
    }

    /**
     * Hands out positive link group numbers. activeGroups holds the numbers in use,
     * availableNumbers holds freed or skipped numbers as a min-heap, and maxNumber is the highest
     * number handed out or registered.
     */
    private static class GroupManager {
        private final PriorityQueue<Integer> availableNumbers = new PriorityQueue<>();
        private final Set<Integer> activeGroups = new HashSet<>();
        private int maxNumber = 0;

        public void add(int number) {
            // Registers a number read from the XML; non-positive and already active numbers are
            // ignored. A number above maxNumber queues the skipped ones as free: on an empty
            // manager add(4) queues 1, 2 and 3 and sets maxNumber to 4, and a later add(2) takes 2
            // out of the queue.
            if (number > 0 && !activeGroups.contains(number)) {
                activeGroups.add(number);

                if (number > maxNumber) {
                    // При добавлении большого числа - заполняем дыры и обновляем maxNumber
                    for (int i = maxNumber + 1; i < number; i++) {
                        availableNumbers.offer(i);
                    }
                    maxNumber = number;
                } else {
                    // Удаляем число из доступных, так как оно уже используется
                    availableNumbers.remove(number);
                }
            }
        }

        public int createGroup() {
            // Takes the smallest queued number when there is one, otherwise goes one past
            // maxNumber. After add(4) alone this returns 1; with an empty queue and maxNumber 4 it
            // returns 5.
            if (availableNumbers.isEmpty()) {
                return createNewGroup();
            } else {
                Integer nextNumber = availableNumbers.poll();
                if (nextNumber == null) return createNewGroup();
                activeGroups.add(nextNumber);

                if (nextNumber > maxNumber) {
                    maxNumber = nextNumber;
                }
                return nextNumber;
            }
        }

        private int createNewGroup() {
            maxNumber++;
            activeGroups.add(maxNumber);
            return maxNumber;
        }

        public void removeGroup(int number) {
            // Numbers that are not active are ignored. A freed number is queued for reuse, and if
            // it was the highest, maxNumber falls to the highest remaining active number, or 0.
            // Example: active {1, 2}, removeGroup(2) leaves maxNumber 1 and queues 2, so the next
            // createGroup returns 2.
            if (activeGroups.remove(number)) {
                availableNumbers.offer(number);
                if (number == maxNumber) {
                    updateMaxNumber();
                }
            }
        }

        private void updateMaxNumber() {
            int newMax = 0;
            for (int num : activeGroups) {
                if (num > newMax) newMax = num;
            }
            maxNumber = newMax;
        }
    }

    /**
     * Boxes of one class on the current image together with a shared visibility flag for that
     * class, View.VISIBLE or View.INVISIBLE.
     */
    public static class ObjectVisible {
        public List<BorderView> list;
        public int visible;

        public ObjectVisible(List<BorderView> l, int v) {
            list = l;
            visible = v;
        }
    }

    private void init(Context context, ProjectsInfo projectsInfo) {
        // Order matters: views are looked up first, then project data, the folder scan and the
        // listeners. objectAdapterBar is created in setupListeners, and the final onCircleClick
        // reaches setStartImage, which calls clearSelection on it.
        LayoutInflater.from(context).inflate(R.layout.view_labelimg, this, true);

        this.projectsInfo = projectsInfo;
        this.context = context;
        initViewComponents();
        initProjectData();
        setupImageData();
        setupListeners();

        // Passing false means the stored preset does not short-circuit, so the first image is
        // always loaded; an unset preset (-1) falls back to the first one.
        onCircleClick(selectedCircleIndex == -1 ? 0 : selectedCircleIndex, false);
    }

    private void initViewComponents() {
        imageContainer = findViewById(R.id.imageContainer);
        textViewImageNum = findViewById(R.id.textViewImageNum);
        textViewImageName = findViewById(R.id.imageName);
        textViewObjectCount = findViewById(R.id.textViewObjectCount);

        imageViewScale = findViewById(R.id.setScaleImage);

        objectListBox = findViewById(R.id.objectListBox);
        btnLeft = findViewById(R.id.btnLeft);
        btnRight = findViewById(R.id.btnRight);
        btnCommit = findViewById(R.id.btnCommit);
        btnLink = findViewById(R.id.btnLink);

        // заполнение списков с ссылками на radiobutton
        circleViews = new ArrayList<>();
        circleViewsResources = new ArrayList<>();
        listView = new ArrayList<>();// все нарисованные объекты

        circleViews.add(new Pair<>(findViewById(R.id.llCircle2x), findViewById(R.id.ivCircle2x)));
        circleViews.add(new Pair<>(findViewById(R.id.llCircle1x), findViewById(R.id.ivCircle1x)));
        circleViews.add(new Pair<>(findViewById(R.id.llCircle0_5x), findViewById(R.id.ivCircle0_5x)));
        circleViews.add(new Pair<>(findViewById(R.id.llCircle0_2x), findViewById(R.id.ivCircle0_2x)));
        circleViewsResources.add(new Pair<>(R.drawable.ic_2x_24, R.drawable.ic_2x_24_select));
        circleViewsResources.add(new Pair<>(R.drawable.ic_1x_24, R.drawable.ic_1x_24_select));
        circleViewsResources.add(new Pair<>(R.drawable.ic_0_5x_24, R.drawable.ic_0_5x_24_select));
        circleViewsResources.add(new Pair<>(R.drawable.ic_0_2x_24, R.drawable.ic_0_2x_24_select));

    }

    private void initProjectData() {
        filePosition = projectsInfo.getSelectFile();
        objectList = projectsInfo.getMainProject().getClassesList();
        objectMap = projectsInfo.getMainProject().getClassesMap();
        selectedCircleIndex = projectsInfo.getSelectedCircleIndex();
    }

    private void setupImageData() {
        // The link button and its separator are shown only for projects that use links.
        btnLink.setVisibility(projectsInfo.getMainProject().isLink() ? VISIBLE : GONE);
        findViewById(R.id.v_hdelimiter1fLink).setVisibility(projectsInfo.getMainProject().isLink() ? VISIBLE : GONE);

        File mainDir = new File(Global.getRootDir(context), projectsInfo.getMainDir());
        // Image folders are numbered from 1, so the stored 0-based directory index is shifted by
        // one.
        File selectDirectory = new File(mainDir, (projectsInfo.getSelectDirectory() + 1) + "");
        File imageDir = new File(selectDirectory, Global.DIR_IMAGE);

        try {
            // If the commit JSON cannot be opened, the error is logged and jsonManager stays null.
            jsonManager = new JSONManager(selectDirectory, Global.COMMIT_FILE);
        } catch (JSONException | IOException e) {
            Log.e(Global.TAG, e.toString());
        }

        imageFiles = new ArrayList<>(); // Cписок настоящих изображений
        List<File> imagesList = new ArrayList<>(); // Список всех изображений
        if (imageDir.exists() && imageDir.isDirectory()) {
            // Accepts .jpg and .png names in any letter case.
            File[] files = imageDir.listFiles((dir, name) -> (name.toLowerCase().endsWith(".jpg") || name.toLowerCase().endsWith(".png")));
            if (files != null) imagesList.addAll(Arrays.asList(files));
        }

        // The filter holds 0-based positions in the full listing. With five images and filter {1,
        // 3}, imageFiles gets the second and fourth files and listFilePos gets "2" and "4";
        // without a filter, listFilePos is "1" to "5" and flagFilePos stays false.
        Set<Integer> filterSet = projectsInfo.getObjectFilters();
        listFilePos = new ArrayList<>();
        if (filterSet == null) {// создание массива с номерами изображений 1 2 3 и т.д.
            flagFilePos = false;
            imageFiles = imagesList;
            for (int i = 1; i <= imagesList.size(); i++) {
                listFilePos.add(String.valueOf(i));
            }
        } else { // Filter image
            flagFilePos = true;
            for (int i = 0; i < imagesList.size(); i++) {
                if (filterSet.contains(i)) {
                    imageFiles.add(imagesList.get(i));
                    listFilePos.add(String.valueOf(i + 1));
                }
            }
        }
    }

    private void setupListeners() {
        for (int i = 0; i < circleViews.size(); i++) {
            // A copy of the loop index is taken so each listener keeps its own preset number.
            int finalI = i;
            circleViews.get(i).first.setOnClickListener(e -> onCircleClick(finalI, true));
        }

        // A double tap fits and centres the image; the detector only receives events when
        // touchEnabled is false.
        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent event) {
                handleGestureDetectorClick();
                return true;
            }
        });

        // При нажатии кнопки назад
        btnLeft.setOnClickListener(new OnAtomicClickListener() {
            @Override
            public void onSafeClick(View v) {
                showPreviousImage();
            }
        });

        // При нажатии кнопки вперед
        btnRight.setOnClickListener(new OnAtomicClickListener() {
            @Override
            public void onSafeClick(View v) {
                showNextImage();
            }
        });

        // При нажатии кнопки линка
        btnLink.setOnClickListener(new OnAtomicClickListener() {
            @Override
            public void onSafeClick(View v) {
                // Link mode arms only when a box is selected and boxes are in touch mode; the next
                // row tap in the object list completes the link.
                if (selectedObject != null && touchEnabled) linkMode = true;
            }
        });

        // При нажатии кнопки commit
        btnCommit.setOnClickListener(new OnAtomicClickListener() {
            @Override
            public void onSafeClick(View view) {
                // The timer is flushed into the current XML and restarted, so the elapsed seconds
                // are in the file before it is sent.
                if (workXml != null && timerFlag) {
                    stopTimerAndSave();
                    startTimerIfNeeded();
                }
                (new MainLoader(LabelingView.this, context)).execute();
            }
        });

        //Кнопка для фильтра
        LinearLayout btnFilter = findViewById(R.id.btnFilter);
        btnFilter.setOnClickListener(new OnAtomicClickListener() {
            @Override
            public void onSafeClick(View v) {
                handleFilterClick(btnFilter);
            }
        });


        // Кнопка Quit - выход из активности
        findViewById(R.id.btnQuit).setOnClickListener(new OnAtomicClickListener() {
            @Override
            public void onSafeClick(View v) {
                // The timer is flushed into the current XML before the listener is told to quit.
                if (workXml != null && timerFlag) {
                    stopTimerAndSave();
                }
                onLabelImg.SuccessQuit(projectsInfo);
            }
        });

        // Кнпка смены изображения
        findViewById(R.id.btnThreeDocs).setOnClickListener(new OnAtomicClickListener() {
            @Override
            public void onSafeClick(View v) {
                // The dialog lists the image numbers; the position the user picks comes back to
                // ChangeImage as an index into imageFiles.
                Dialogs.showDialogChangeObj(context, v, filePosition, new ChangeImage(), listFilePos);
            }
        });

        // Кнопка добавления боксика
        findViewById(R.id.btnAddBox).setOnClickListener(new OnAtomicClickListener() {
            @Override
            public void onSafeClick(View v) {
                handleAddBoxClick();
            }
        });

        // Кнопка удаления боксика, удаление происходит в трёх списках
        findViewById(R.id.btnDeleteBox).setOnClickListener(new OnAtomicClickListener() {
            @Override
            public void onSafeClick(View v) {
                handleDeleteBoxClick();
            }
        });

        //При нажатии кнопки смены названия открывается диалоговое окно
        findViewById(R.id.btnRenameBox).setOnClickListener(new OnAtomicClickListener() {
            @Override
            public void onSafeClick(View v) {
                handleRenameBoxClick();
            }
        });

        //При нажатии кнопки копирования бокса
        findViewById(R.id.btnCopyBox).setOnClickListener(new OnAtomicClickListener() {
            @Override
            public void onSafeClick(View v) {
                handleCopyBoxClick();
            }
        });

        // Меняем режим перемещения
        findViewById(R.id.setScaleButton).setOnClickListener(new OnAtomicClickListener() {
            @Override
            public void onSafeClick(View v) {
                handleScaleClick();
            }
        });

        // The adapter is built over listView, so edits to listView are followed by
        // notifyDataSetChanged.
        objectAdapterBar = new Dialogs.ObjectAdapterBar(context, listView);
        objectListBox.setAdapter(objectAdapterBar);
        objectListBox.setOnItemClickListener((parent, view, position, id) -> {
            // Rows of hidden boxes ignore taps.
            if (listView.get(position).getVisibility() != VISIBLE) return;
            BorderView selectedBox = listView.get(position);

            // In link mode the tapped row decides the outcome: the selected box itself is
            // unlinked; another box joins the selected box's group, leaving its own group first;
            // or, when the selected box has no link, a new group is created for both.
            if (linkMode && selectedObject != null) {
                if (listView.indexOf(selectedObject) == position) {
                    if (selectedObject.getLink() != null) { // Удаление слинкованного элемента
                        updateLinkedViews(selectedObject.getLink(), BorderView::setBaseCircleColor);
                        removeLinkObject(selectedObject);
                        selectedObject.setLink(null);
                    }
                } else {
                    if (selectedObject.getLink() != null) {// Добавление в линк
                        if (selectedBox.getLink() == null || !selectedBox.getLink().getId().equals(selectedObject.getLink().getId())) {
                            if (selectedBox.getLink() != null) {
                                removeLinkObject(selectedBox);
                            }
                            selectedBox.setLink(selectedObject.getLink());
                            addLinkObject(selectedBox);
                        }
                    } else { // Создание нового линка
                        if (selectedBox.getLink() != null) {
                            removeLinkObject(selectedBox);
                        }
                        // A new group gets a random UUID as id and the lowest free number; the
                        // selected box takes the same LinkItem, and both are registered and
                        // written to the XML.
                        selectedBox.setLink(new BorderView.LinkItem(UUID.randomUUID().toString(), numLinkObject()));
                        selectedObject.setLink(selectedBox.getLink());
                        addLinkObject(selectedBox);
                        addLinkObject(selectedObject);
                    }

                }
                linkMode = false;
            } else {
                // Outside link mode a tap toggles selection.
                objectAdapterBar.clearSelection();
                // Сброс цвета предыдущего линка(если был)
                if (selectedObject != null) {
                    // The old group's circles are reset only when the tapped box is not in the
                    // same group, so moving between members of one group keeps it highlighted.
                    if (selectedObject.getLink() != null && selectedBox.getLink() == null ||
                            selectedObject.getLink() != null && selectedBox.getLink() != null && !selectedObject.getLink().getId().equals(selectedBox.getLink().getId())) {
                        updateLinkedViews(selectedObject.getLink(), BorderView::setBaseCircleColor);
                    }
                    selectedObject.setIsSelected(false);
                }
                // Tapping the already selected row deselects it and resets its group's circles;
                // any other row becomes the selection, is brought to the front and has its group
                // highlighted.
                if (selectedObject != null && listView.indexOf(selectedObject) == position) {
                    updateLinkedViews(selectedObject.getLink(), BorderView::setBaseCircleColor);
                    selectedObject = null;
                } else {
                    updateLinkedViews(selectedBox.getLink(), BorderView::setLinkCircleColor);
                    objectListBox.smoothScrollToPosition(position);
                    objectAdapterBar.setSelectedPosition(position);
                    selectedObject = listView.get(position);
                    selectedObject.bringToFront();
                    selectedObject.setIsSelected(true);
                }
            }
        });
    }

    private void handleFilterClick(LinearLayout btnFilter) {
        // sampleList keeps only the classes with at least one box on this image, with their box
        // counts, and listVisible holds their flags in the same order. Dialog positions later
        // index into sampleList, and the order follows the HashMap iteration.
        List<Integer> listVisible = new ArrayList<>();
        sampleList = new ArrayList<>();
        linkMode = false;

        for (Map.Entry<String, ObjectVisible> entry : mapView.entrySet()) {
            if (entry.getValue().list.size() > 0) {
                sampleList.add(new Pair<>(objectMap.get(entry.getKey()), entry.getValue().list.size()));
                listVisible.add(entry.getValue().visible);
            }
        }
        adapter = new Dialogs.ObjectAdapterDialogChanged(context, sampleList, listVisible);
        Dialogs.showDialogObjectsChanged(context, btnFilter, adapter, new OnDialogObjectsChanged());
    }

    private void handleAddBoxClick() {
        // Posted so it runs after pending layout. Box touch is turned off so presses reach the
        // image, whose listener sends them to handleBoxDrawing while boxMode is set.
        linkMode = false;
        imageView.post(() -> {
            if (touchEnabled && !listView.isEmpty()) {
                for (BorderView view : listView) {
                    view.setTouchEnabled(false);
                }
            }
            updateImageCoordinates();
            boxMode = true;
            mode = BOX_MODE;
        });
    }

    private void handleDeleteBoxClick() {
        linkMode = false;
        if (selectedObject != null && selectedObject.getVisibility() == VISIBLE) {
            // The index is taken before the box leaves listView, since the XML deletion needs it.
            int saveIndex = listView.indexOf(selectedObject);
            // Links are removed while the XML records still match listView's positions.
            removeLinkObject(selectedObject);
            workXml.deleteObjectByIndex(saveIndex);
            saveChangedImage();
            objectAdapterBar.clearSelection();
            Objects.requireNonNull(mapView.get(selectedObject.getObjectItem().getName())).list.remove(selectedObject);
            listView.remove(selectedObject);
            imageContainer.removeView(selectedObject);
            objectAdapterBar.notifyDataSetChanged();

            // After a delete the next visible box at the same index, the one that moved into the
            // gap, is selected; failing that, the nearest visible box before it. Example: boxes
            // [A, B, C], deleting B selects C, or A when C is hidden.
            int cntObj = listView.size();
            selectedObject = null;
            if (cntObj != 0) {
                for (int i = saveIndex; i < cntObj; i++) {
                    if (listView.get(i).getVisibility() == VISIBLE) {
                        selectedObject = listView.get(i);
                        selectedObject.setIsSelected(true);
                        setSelectedObject(selectedObject);
                        break;
                    }
                }
                if (selectedObject == null) {
                    for (int i = saveIndex - 1; i >= 0; i--) {
                        if (listView.get(i).getVisibility() == VISIBLE) {
                            selectedObject = listView.get(i);
                            selectedObject.setIsSelected(true);
                            setSelectedObject(selectedObject);
                            break;
                        }
                    }
                }
            }
            textViewObjectCount.setText(context.getString(R.string.object_count, listView.size()));
        }
    }

    private void handleRenameBoxClick() {
        linkMode = false;
        if (selectedObject != null && selectedObject.getVisibility() == VISIBLE) {
            Dialogs.showDialogObjects(context, selectedObject,
                    new Dialogs.ObjectAdapterDialog(context, objectList, mapView, projectsInfo.getMainProject().getDirectoryName()),
                    new OnDialogObjectsRename());
        }
    }

    private void handleCopyBoxClick() {
        // Copies the selected box and its class. scale is displayed image height over original
        // height; 810 px on screen for a 3000 px image gives 0.27.
        linkMode = false;
        if (selectedObject != null && selectedObject.getVisibility() == VISIBLE) {
            Rect rectNow = getImagePosition();
            float scale = (float) (rectNow.bottom - rectNow.top) / imageStartHeight;
            BorderView copyView = new BorderView(context, scale, LabelingView.this);
            copyView.setLayoutParams(new FrameLayout.LayoutParams(selectedObject.getWidth(), selectedObject.getHeight()));
            // The copy is placed COPY_INDENT * scale up and left of the original, but no further
            // than the image's left or top edge minus the circle radius.
            copyView.setX(Math.max(selectedObject.getX() - BorderView.COPY_INDENT * scale,
                    rectNow.left - selectedObject.getCircleRadius()));
            copyView.setY(Math.max(selectedObject.getY() - BorderView.COPY_INDENT * scale,
                    rectNow.top - selectedObject.getCircleRadius()));
            copyView.setId(View.generateViewId());
            copyView.setTouchEnabled(touchEnabled);
            copyView.setObjectItem(selectedObject.getObjectItem());
            Objects.requireNonNull(mapView.get(copyView.getObjectItem().getName())).list.add(copyView);
            listView.add(copyView);
            imageContainer.addView(copyView);
            objectAdapterBar.notifyDataSetChanged();
            textViewObjectCount.setText(context.getString(R.string.object_count, listView.size()));
            // The XML record is appended only after the copy has gone through layout; it lands
            // last, matching the copy's position at the end of listView.
            copyView.post(() -> {
                workXml.addObject(copyView.getObjectItem().getName(), copyView.getRect(rectNow, imageStartHeight, imageStartWidth),
                        copyView.getGuid());
                saveChangedImage();
            });
        }
    }

    // Срабатывает при двойном (не путать с двумя быстрыми) тапе - центрирует и масштабирует изображение
    private void handleGestureDetectorClick() {
        // Fits and centres the image and rescales every box to match.
        Matrix m = new Matrix();
        Rect rectTmp = getImagePosition();

        // The fit scale is the smaller of the height and width ratios, clamped to [MIN_SCALE,
        // MAX_SCALE], and the image is centred with the leftover space split evenly.
        float scale = Math.min(imageContainer.getHeight() / (float) imageStartHeight, imageContainer.getWidth() / (float) imageStartWidth);
        scale = Math.min(Math.max(MIN_SCALE, scale), MAX_SCALE);
        int top = Math.round((imageContainer.getHeight() - scale * imageStartHeight) / 2);
        int left = Math.round((imageContainer.getWidth() - scale * imageStartWidth) / 2);
        // Below Android M the matrix gets an extra 1.5 factor, the same as in setStartImage.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            m.postScale(scale * 1.5f, scale * 1.5f, 0, 0);
        } else {
            m.postScale(scale, scale, 0, 0);
        }
        m.postTranslate(left, top);

        // zoom is the new displayed size over the current one. An image shown 540 px wide with a
        // fit width of 1080 gives zoom 2, and a box 100 px right of the image's left edge moves to
        // 200 + left.
        float zoom = Math.min((scale * imageStartWidth) / rectTmp.width(), (scale * imageStartHeight) / rectTmp.height());
        imageView.setImageMatrix(m);
        if (!listView.isEmpty()) {
            for (BorderView view : listView) {
                // Offsets are taken from the old image corner before the box is resized, then
                // scaled and added to the new corner.
                float oldLeft = view.getX() - rectTmp.left;
                float oldTop = view.getY() - rectTmp.top;
                view.scaleAttribute(zoom);
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) view.getLayoutParams();
                lp.width = Math.round(view.getWidth() * zoom);
                lp.height = Math.round(view.getHeight() * zoom);
                view.requestLayout();
                view.setX((int) (oldLeft * zoom + left));
                view.setY((int) (oldTop * zoom + top));
            }
        }
        matrix.set(m);
    }

    // Меняем состояние перемещения элементов
    private void handleScaleClick() {
        // Switches between moving boxes (touchEnabled true) and panning or zooming the image
        // (false), updating the scale button icon and every box's touch flag.
        linkMode = false;
        touchEnabled = !touchEnabled;
        if (touchEnabled) {
            imageViewScale.setImageResource(R.drawable.ic_zoom_press_24);
            if (!listView.isEmpty()) {
                for (BorderView view : listView) {
                    view.setTouchEnabled(true);
                }
            }
        } else {
            imageViewScale.setImageResource(R.drawable.ic_zoom_up_24);
            if (!listView.isEmpty()) {
                for (BorderView view : listView) {
                    view.setTouchEnabled(false);
                }
            }
        }
    }

    // Действие при взаимодействии пальца с экраном
    private void touchEvent(MotionEvent event) {
        // Masking removes the pointer index, so ACTION_POINTER_DOWN and ACTION_POINTER_UP match
        // whichever finger caused them.
        int action = event.getAction() & MotionEvent.ACTION_MASK;
        switch (action) {
            // Each gesture starts by calling updateStack on every box and snapshotting the matrix
            // and the press point.
            case MotionEvent.ACTION_DOWN:
                if (!listView.isEmpty()) {
                    for (BorderView view : listView) {
                        view.updateStack();
                    }
                }
                savedMatrix.set(matrix);
                start.set(event.getX(), event.getY());
                mode = DRAG;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger closer than 10 px to the first is ignored, which keeps oldDist
                // from being tiny; mode then stays DRAG.
                oldDist = spacing(event);
                if (oldDist > 10f) {
                    savedMatrix.set(matrix);
                    midPoint(mid, event);
                    if (!listView.isEmpty()) {
                        for (BorderView view : listView) {
                            view.updateStack();
                        }
                    }
                    mode = ZOOM;
                }
                break;
            case MotionEvent.ACTION_UP:
            // Lifting any finger ends the gesture; the remaining finger does nothing until a new
            // ACTION_DOWN.
            case MotionEvent.ACTION_POINTER_UP:
                mode = NONE;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mode == DRAG) {
                    // The offset is measured from the press point and applied to the snapshot, so
                    // it is the total movement since the press; boxes get the same offset through
                    // postTranslate.
                    matrix.set(savedMatrix);
                    matrix.postTranslate(event.getX() - start.x, event.getY() - start.y);
                    if (!listView.isEmpty()) {
                        for (BorderView view : listView) {
                            view.postTranslate(event.getX() - start.x, event.getY() - start.y);
                        }
                    }
                } else if (mode == ZOOM) {
                    float newDist = spacing(event);
                    if (newDist > 10f) {
                        // The ratio is taken against the spacing at the second finger's press and
                        // applied to the snapshot about the midpoint; 200 px growing to 300 px
                        // gives 1.5. When the current scale is already past MAX_SCALE and growing,
                        // or below MIN_SCALE and shrinking, the move is dropped and the return
                        // skips setImageMatrix.
                        float scale = newDist / oldDist;
                        matrix.getValues(matrixValues);
                        float currentScale = matrixValues[Matrix.MSCALE_X];
                        if (scale > 1.0f && currentScale > MAX_SCALE || scale < 1.0f && currentScale < MIN_SCALE) {
                            return;
                        }
                        matrix.set(savedMatrix);
                        matrix.postScale(scale, scale, mid.x, mid.y);
                        if (!listView.isEmpty()) {
                            for (BorderView view : listView) {
                                view.postScale(scale, mid.x, mid.y);
                            }
                        }
                    }
                }
                imageView.setImageMatrix(matrix);
                break;
        }
    }

    /*
        Нажатие при добавлении боксика
     */
    private void handleBoxDrawing(Context context, MotionEvent event) {
        // Press, drag and release draw a new box; release opens the class dialog.
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                Rect imageBorders = getImagePosition();

                // A press outside the displayed image creates no box, so the later move and
                // release only leave box mode.
                if (x > imageBorders.right || x < imageBorders.left || y > imageBorders.bottom || y < imageBorders.top) {
                    currentBox = null;
                    normalObj = false;
                    break;
                }

                normalObj = false;

                // Display-to-original ratio, used by BorderView for its size.
                float scaleRect = (float) (imageBorders.bottom - imageBorders.top) / imageStartHeight;

                currentBox = new BorderView(context, scaleRect, LabelingView.this);
                indentation = currentBox.getCircleRadius();
                // The start point is shifted up-left by the circle radius, the padding every box
                // has around its frame.
                startX = x - indentation;
                startY = y - indentation;
                currentBox.setTouchEnabled(touchEnabled);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(0, 0);
                imageContainer.addView(currentBox, lp);
                break;
            case MotionEvent.ACTION_MOVE:
                // Moves are skipped until the finger leaves the press point, so a tap without a
                // drag leaves normalObj false and no dialog opens.
                if (currentBox == null || (!normalObj && startX == x - indentation && startY == y - indentation)) {
                    break;
                }
                Log.e(Global.TAG, startX + " " + startY + " " + x + " " + y);
                normalObj = true;
                // The box is at least two radii on each side and is clamped to the image bounds
                // widened by one radius. With radius 10 and a press at (100, 100), start is (90,
                // 90); moving to (95, 300) gives left 90, right 110, top 90, bottom 300.
                float left = Math.min(startX, x);
                float top = Math.min(startY, y);
                float right = Math.max(startX + indentation * 2, x);
                float bottom = Math.max(startY + indentation * 2, y);
                left = Math.max(left, rect.left - indentation);
                top = Math.max(top, rect.top - indentation);
                right = Math.min(right, rect.right + indentation);
                bottom = Math.min(bottom, rect.bottom + indentation);
                FrameLayout.LayoutParams lp1 = new FrameLayout.LayoutParams(Math.round(right - left), Math.round(bottom - top));
                currentBox.setLayoutParams(lp1);
                currentBox.setX(left);
                currentBox.setY(top);
                break;

            case MotionEvent.ACTION_UP:
                if (currentBox != null && normalObj) {
                    // On release the box grows to at least four radii per side, and a box reaching
                    // within three radii of the right or bottom image edge is shifted back inside
                    // before the class dialog opens.
                    FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams(
                            Math.max(currentBox.getWidth(), currentBox.getCircleRadius() * 4),
                            Math.max(currentBox.getHeight(), currentBox.getCircleRadius() * 4));

                    if (currentBox.getX() + currentBox.getCircleRadius() * 3 > rect.right) {
                        currentBox.setX(rect.right - currentBox.getCircleRadius() * 3);
                    }
                    if (currentBox.getY() + currentBox.getCircleRadius() * 3 > rect.bottom) {
                        currentBox.setY(rect.bottom - currentBox.getCircleRadius() * 3);
                    }
                    currentBox.setLayoutParams(lp2);

                    Dialogs.ObjectAdapterDialog adapter = new Dialogs.ObjectAdapterDialog(context, objectList, mapView, projectsInfo.getMainProject().getDirectoryName());
                    Dialogs.showDialogObjects(context, currentBox, adapter, new OnDialogObjectsAdd());
                    currentBox = null;
                }
                // Box touch is restored and box mode is left whether or not a box was made.
                if (touchEnabled && !listView.isEmpty()) {
                    for (BorderView view : listView) {
                        view.setTouchEnabled(true);
                    }
                }
                boxMode = false;
                break;
        }
    }

    private void onCircleClick(int i, boolean saveCircleColor) {
        // Repeating the current preset from a button does nothing; otherwise the old icon is
        // reset, the new one highlighted, the choice stored in ProjectsInfo and the image reloaded
        // so box dimensions follow the preset.
        if (selectedCircleIndex == i && saveCircleColor) return;

        if (selectedCircleIndex != -1) {
            circleViews.get(selectedCircleIndex).second.setImageResource(circleViewsResources.get(selectedCircleIndex).first);
        }
        circleViews.get(i).second.setImageResource(circleViewsResources.get(i).second);

        selectedCircleIndex = i;
        projectsInfo.setSelectedCircleIndex(selectedCircleIndex);
        setStartImage();
    }

    private void showPreviousImage() {
        // Stays on the first image instead of moving past it.
        if (filePosition > 0) {
            filePosition--;
            setStartImage();
        }
    }

    private void showNextImage() {
        // Stays on the last image instead of moving past it.
        if (filePosition < imageFiles.size() - 1) {
            filePosition++;
            setStartImage();
        }
    }

    private void setStartImage() {
    /*
        Установка новых параметров
     */
        imageContainer.removeAllViews();
        listView.clear();

        objectAdapterBar.clearSelection();
        selectedObject = null;

        matrix = new Matrix();
        savedMatrix = new Matrix();
        start = new PointF();
        mid = new PointF();
        rect = new Rect();
        mapView = new HashMap<>();
        linkObject = new HashMap<>();
        groupManager = new GroupManager();
        matrixValues = new float[9];
        touchEnabled = true;
        boxMode = false;
        linkMode = false;
        mode = NONE;
        oldDist = 1f;
        imageViewScale.setImageResource(R.drawable.ic_zoom_press_24);

        File imageFile = imageFiles.get(filePosition);
        // The XML lives in the DIR_ANNOTATION folder beside the image folder, named after the
        // image's base name.
        File outFile = new File(new File(Objects.requireNonNull(imageFile.getParent())).getParent(), Global.DIR_ANNOTATION);
        File xmlConnectFile = new File(outFile, Global.getBaseFileName(imageFile) + ".xml");

        // The timer is flushed before workXml is replaced, so elapsed seconds go to the previous
        // image's file.
        if (workXml != null && timerFlag) {
            stopTimerAndSave();
            startTimerIfNeeded();
        }

        workXml = new WorkXml(xmlConnectFile);

        // The commit JSON is keyed by the position in the full folder listing, so a filtered
        // position is converted through listFilePos.
        jsonManagerFlag = jsonManager.contains(flagFilePos ? Integer.parseInt(listFilePos.get(filePosition)) - 1 : filePosition);
        updateCommit();
        Global.saveSelectFile(context, Integer.parseInt(listFilePos.get(filePosition)) - 1);
        // Every class starts with an empty box list and a visibility of 0, which is View.VISIBLE.
        for (ProjectsInfo.ObjectItem object : objectList) {
            mapView.put(object.getName(), new ObjectVisible(new ArrayList<>(), 0));
        }

        imageView = new ImageView(this.context);
        imageView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // FIT_CENTER serves only the first layout; the posted block below switches to MATRIX with
        // its own fit.
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setImageURI(Uri.fromFile(imageFile));
        if (imageView.getDrawable() != null) {
            // With no loadable image no listener is set. The listener sends touches to box drawing
            // in box mode, passes them on when boxes are in touch mode, and otherwise runs the
            // double-tap detector and pan/zoom.
            imageView.setOnTouchListener((v, event) -> {
                if (!boxMode) {
                    if (linkMode) {
                        linkMode = false;
                    }
                    if (touchEnabled) {
                        return false;
                    } else {
                        gestureDetector.onTouchEvent(event);
                        touchEvent(event);
                    }
                } else {
                    handleBoxDrawing(context, event);
                }
                return true;
            });
        }
        imageContainer.addView(imageView);

        // Runs after the container has been laid out, so its width and height are known.
        imageContainer.post(() -> {
            Matrix m = new Matrix();
            imageContainer.removeAllViews();
            imageView.setScaleType(ImageView.ScaleType.MATRIX);
            imageContainer.addView(imageView);
            // The size callback sets imageStartWidth and imageStartHeight, which the following
            // lines read.
            workXml.downloadSize(new downloadXmlInformation());

            BorderView.calculateBoxDimensions(imageStartWidth, imageStartHeight, selectedCircleIndex);

            // Fit example: a 1080 x 1600 container and a 4000 x 3000 image give scale min(0.533,
            // 0.27) = 0.27, top 395 and left 0.
            float scale = Math.min(imageContainer.getHeight() / (float) imageStartHeight, imageContainer.getWidth() / (float) imageStartWidth);
            int top = Math.round((imageContainer.getHeight() - scale * imageStartHeight) / 2);
            int left = Math.round((imageContainer.getWidth() - scale * imageStartWidth) / 2);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                m.postScale(scale * 1.5f, scale * 1.5f, 0, 0);
            } else {
                m.postScale(scale, scale, 0, 0);
            }
            m.postTranslate(left, top);
            imageView.setImageMatrix(m);
            matrix.set(m);

            // Stored boxes are created through onSuccessDownloadObject with this offset and scale.
            workXml.downloadObject(new downloadXmlInformation(), top, left, scale);

            // With scale 0.27 the limits become 4.27 and 0.27; with scale 1.0 the minimum is
            // max(0.4, 0.5) = 0.5.
            MAX_SCALE = 4 + scale;
            if (scale < 0.5f) {
                MIN_SCALE = scale;
            } else {
                MIN_SCALE = Math.max(scale - 0.6f, 0.5f);
            }
            textViewObjectCount.setText(context.getString(R.string.object_count, listView.size()));
        });

        updateButtonVisibility();
        textViewImageNum.setText(listFilePos.get(filePosition));
        textViewImageName.setText(Global.trimString(imageFile.getName(), 34));
        projectsInfo.setSelectFile(filePosition);
    }

    /**
     * Receives the image size and each stored object from WorkXml and builds the matching
     * BorderView.
     */
    private class downloadXmlInformation implements WorkXml.OnDownloadObject {
        @Override
        public void onSuccessDownloadObject(String name, Rect rect, String guid, BorderView.LinkItem link, int topIndent, int leftIndent, float scale) {
            BorderView view = new BorderView(context, scale, LabelingView.this, guid);
            view.setLayoutParams(new FrameLayout.LayoutParams(Math.round((rect.right - rect.left) * scale) + view.getCircleRadius() * 2,
                    Math.round((rect.bottom - rect.top) * scale) + view.getCircleRadius() * 2));

            view.setX(Math.max(Math.round(rect.left * scale) - view.getCircleRadius() + leftIndent,
                    -view.getCircleRadius() + leftIndent));
            view.setY(Math.max(Math.round(rect.top * scale) - view.getCircleRadius() + topIndent,
                    -view.getCircleRadius() + topIndent));

            view.setId(View.generateViewId());
            view.setTouchEnabled(touchEnabled);
            // Each loaded box gets its own ObjectItem copied from the class of that name, so the
            // name must exist in objectMap.
            ProjectsInfo.ObjectItem copyObj = new ProjectsInfo.ObjectItem(name, Objects.requireNonNull(objectMap.get(name)).getColor());
            copyObj.setDescription(Objects.requireNonNull(objectMap.get(name)).getDescription());
            copyObj.setImage(Objects.requireNonNull(objectMap.get(name)).getImage());
            view.setObjectItem(copyObj);
            // A stored link adds the box to its group list and registers the number, so new groups
            // do not reuse it.
            if (link != null) {
                view.setLink(link);
                String uid = view.getLink().getId();
                int number = view.getLink().getNumber();
                List<BorderView> objects = linkObject.get(uid);
                if (objects == null) {
                    objects = new ArrayList<>();
                    linkObject.put(uid, objects);
                }
                objects.add(view);
                groupManager.add(number);
            }
            Objects.requireNonNull(mapView.get(name)).list.add(view);
            listView.add(view);
            imageContainer.addView(view);
            objectAdapterBar.notifyDataSetChanged();
        }

        @Override
        public void onSuccessDownloadImgInformation(int width, int height) {
            imageStartWidth = width;
            imageStartHeight = height;
        }
    }

    private void updateButtonVisibility() {
        // The back button hides on the first image and the forward button on the last.
        btnLeft.setVisibility(filePosition == 0 ? INVISIBLE : VISIBLE);
        btnRight.setVisibility(filePosition != (imageFiles.size() - 1) ? VISIBLE : INVISIBLE);
    }

    // Обновляет border картинки
    private void updateImageCoordinates() {
        // Corners 0 and 1 are the top-left x and y and 4 and 5 the bottom-right; with no image
        // rect keeps its previous value.
        float[] coordinates = getImageCorners();
        if (coordinates != null) {
            rect.right = (int) coordinates[4];
            rect.left = (int) coordinates[0];
            rect.top = (int) coordinates[1];
            rect.bottom = (int) coordinates[5];
        }
    }

    // Определение Растояния между двумя пальцами
    private float spacing(MotionEvent event) {
        // Distance between the first two pointers, used to turn pinch spacing into a scale ratio.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    // Расчёт средней точки между двумя пальцами на экране
    private void midPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    // Метод определения угловых точек изображения
    private float[] getImageCorners() {
        // Returns the four image corners mapped through the current image matrix as x, y pairs in
        // the order top-left, top-right, bottom-right, bottom-left, or null when no image is
        // loaded.
        if (imageView.getDrawable() == null) return null;

        int drawableWidth = imageView.getDrawable().getIntrinsicWidth();
        int drawableHeight = imageView.getDrawable().getIntrinsicHeight();

        float[] imageCorners = new float[]{
                0, 0,
                drawableWidth, 0,
                drawableWidth, drawableHeight,
                0, drawableHeight
        };


        float[] transformedCorners = new float[8];
        imageView.getImageMatrix().mapPoints(transformedCorners, imageCorners);

        return transformedCorners;
    }

    // Изменение цвета имени файла и видимости кнопки commit
    private void updateCommit() {
        // A changed, uncommitted image gets the accent name colour and the commit button;
        // otherwise the name is grey and the button hidden.
        if (jsonManagerFlag) {
            textViewImageName.setTextColor(0xFF6674C1);
            btnCommit.setVisibility(VISIBLE);
        } else {
            textViewImageName.setTextColor(0xFF333333);
            btnCommit.setVisibility(INVISIBLE);
        }
    }

    // Происходит при удалении/создании объекта/связи
    private void saveChangedImage() {
        // Only when WorkXml reports changes: the annotation is stamped with the stored username
        // (empty if none) and saved, and the first change marks the image in the commit JSON.
        if (workXml != null && workXml.isChanged()) {
            SharedPreferences shared = ProjectsManager.getConnection(context);
            workXml.updateAnnotation(shared.getString(ProjectsManager.CONNECTION_USERNAME, ""));
            workXml.saveXML();
            if (!jsonManagerFlag) {
                try {
                    jsonManager.addElement(flagFilePos ? Integer.parseInt(listFilePos.get(filePosition)) - 1 : filePosition);
                    jsonManager.saveJSONToFile();
                    jsonManagerFlag = true;
                    updateCommit();
                } catch (JSONException e) {
                    Log.e(Global.TAG, e.toString());
                }
            }
        }
    }

    // Событие после изменения состояния(видимость) чекбоксика объекта
    private class OnDialogObjectsChanged implements Dialogs.OnDialogObjects {
        @Override
        public boolean onItemSelected(BorderView view, int position) {
            setVisible(position, null);
            if (selectedObject != null && selectedObject.getVisibility() == INVISIBLE) {
                updateLinkedViews(selectedObject.getLink(), BorderView::setBaseCircleColor);
                selectedObject.setIsSelected(false);
                setSelectedObject(null);
            }
            objectAdapterBar.notifyDataSetChanged();
            return true;
        }

        @Override
        public void onHideAllObjects() {
            setListVisible(INVISIBLE);
            if (selectedObject != null) {
                updateLinkedViews(selectedObject.getLink(), BorderView::setBaseCircleColor);
                selectedObject.setIsSelected(false);
                setSelectedObject(null);
            }
            objectAdapterBar.notifyDataSetChanged();
        }

        @Override
        public void onShowAllObjects() {
            setListVisible(VISIBLE);
            objectAdapterBar.notifyDataSetChanged();
        }

        /**
         * Applies one visibility to every class in sampleList.
         */
        private void setListVisible(Integer isVisible) {
            for (int i = 0; i < sampleList.size(); i++) {
                setVisible(i, isVisible);
            }
        }

        /**
         * A null value toggles the stored flag; the result goes to the boxes, the dialog's adapter
         * and mapView.
         */
        private void setVisible(int position, Integer isVisible) {
            String objectName = sampleList.get(position).first.getName();
            if (isVisible == null) {
                isVisible = Objects.requireNonNull(mapView.get(objectName)).visible == VISIBLE ? INVISIBLE : VISIBLE;
            }
            for (BorderView view : Objects.requireNonNull(mapView.get(objectName)).list) {
                view.setVisibility(isVisible);
            }
            adapter.setTouch(position, isVisible);
            Objects.requireNonNull(mapView.get(objectName)).visible = isVisible;
        }

        @Override
        public void onDismiss(BorderView view) {
        }
    }

    // событие нажатия на пункт меню списка объектов из окна переименования
    private class OnDialogObjectsRename implements Dialogs.OnDialogObjects {
        @Override
        public boolean onItemSelected(BorderView view, int position) {
            ProjectsInfo.ObjectItem newItem = objectList.get(position);

            if (Objects.requireNonNull(mapView.get(newItem.getName())).visible == VISIBLE) {
                int saveIndex = listView.indexOf(view);
                workXml.updateObjectNameByIndex(saveIndex, newItem.getName());
                saveChangedImage();
                Objects.requireNonNull(mapView.get(view.getObjectItem().getName())).list.remove(view);
                Objects.requireNonNull(mapView.get(newItem.getName())).list.add(view);
                view.setObjectItem(newItem);
                objectAdapterBar.notifyDataSetChanged();
                return true;
            } else if (Objects.requireNonNull(mapView.get(newItem.getName())).visible == INVISIBLE) {
                Toast.makeText(context, context.getString(R.string.invisible_object_error), Toast.LENGTH_SHORT).show();
            }
            return false;
        }

        @Override
        public void onDismiss(BorderView view) {
        }

        @Override
        public void onHideAllObjects() {
        }

        @Override
        public void onShowAllObjects() {
        }
    }

    // событие нажатия на пункт меню списка объектов из окна создания боксика
    private class OnDialogObjectsAdd implements Dialogs.OnDialogObjects {
        @Override
        public boolean onItemSelected(BorderView view, int position) {
            ProjectsInfo.ObjectItem newItem = objectList.get(position);

            if (Objects.requireNonNull(mapView.get(newItem.getName())).visible == VISIBLE) {
                workXml.addObject(newItem.getName(), view.getRect(getImagePosition(), imageStartHeight, imageStartWidth), view.getGuid());
                saveChangedImage();
                view.setObjectItem(newItem);
                Objects.requireNonNull(mapView.get(newItem.getName())).list.add(view);
                listView.add(view);
                objectAdapterBar.notifyDataSetChanged();
                textViewObjectCount.setText(context.getString(R.string.object_count, listView.size()));
                return true;
            } else if (Objects.requireNonNull(mapView.get(newItem.getName())).visible == INVISIBLE) {
                Toast.makeText(context, context.getString(R.string.create_object_error), Toast.LENGTH_SHORT).show();
            }
            return false;
        }

        @Override
        public void onDismiss(BorderView view) {
            imageContainer.removeView(view);
        }

        @Override
        public void onHideAllObjects() {
        }

        @Override
        public void onShowAllObjects() {
        }
    }

    private class ChangeImage implements Dialogs.OnDialogChangeImage {
        /**
         * pos is an index into imageFiles, as shown in the change dialog.
         */
        @Override
        public void onItemSelected(int pos) {
            filePosition = pos;
            setStartImage();
        }
    }

    /**
     * Holds the view through a WeakReference so the loader does not keep it alive; if the view is
     * gone, doInBackground returns null and onPostExecute skips it.
     */
    private static class MainLoader extends DataLoader<Boolean> {
        private final WeakReference<LabelingView> ref;

        private MainLoader(LabelingView ref, Context context) {
            super(context);
            this.ref = new WeakReference<>(ref);
        }

        @Override
        protected Boolean doInBackground() {
            LabelingView activity = ref.get();
            return activity != null ? activity.execute() : null;
        }

        @Override
        protected void onPostExecute(Boolean data) {
            LabelingView activity = ref.get();
            if (activity != null) activity.afterExecute(data);
            super.onPostExecute(data);
        }
    }

    private void afterExecute(Boolean data) {
        // A successful commit clears the changed flag and hides the commit button; a failure shows
        // a toast and leaves the image marked.
        if (data) {
            jsonManagerFlag = false;
            updateCommit();
        } else {
            Toast.makeText(context, context.getString(R.string.commit_file_error), Toast.LENGTH_SHORT).show();
        }
    }

    private Boolean execute() {
        // Commits the current image's XML under its full-listing index together with the commit
        // JSON.
        String fileName = Global.getBaseFileName(imageFiles.get(filePosition)) + ".xml";
        return (new ProjectsManager(context)).commitXml(flagFilePos ? Integer.parseInt(listFilePos.get(filePosition)) - 1 : filePosition, fileName, jsonManager);
    }

    // Коллбэк выхода из разметки
    public interface OnLabelImg {
        void SuccessQuit(ProjectsInfo projectsInfo);
    }

    public interface SimpleConsumer<T> {
        void accept(T t);
    }

    /*
        Отслеживание выключения и разблокировки экрана для работы таймера
     */
    private void registerScreenReceiver() {
        // Screen off stops and saves the timer; unlock restarts it only while the window is
        // visible.
        screenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                switch (Objects.requireNonNull(intent.getAction())) {
                    case Intent.ACTION_SCREEN_OFF:
                        handleScreenOff();
                        break;
                    case Intent.ACTION_USER_PRESENT:
                        handleScreenOn();
                        break;
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        context.registerReceiver(screenReceiver, filter);
    }

    private void handleScreenOff() {
        isScreenOn = false;
        stopTimerAndSave();
    }

    private void handleScreenOn() {
        isScreenOn = true;
        if (getWindowVisibility() == VISIBLE) {
            startTimerIfNeeded();
        }
    }

    private void unregisterScreenReceiver() {
        // An IllegalArgumentException from unregistering is caught and logged, so detaching a view
        // whose receiver was not registered does not fail.
        try {
            context.unregisterReceiver(screenReceiver);
        } catch (IllegalArgumentException e) {
            Log.e("ScreenReceiver", "Receiver not registered");
        }
    }

    private void startTimerIfNeeded() {
        // A running period is never restarted, which keeps its start time; the view's own
        // visibility must also be VISIBLE.
        if (!timerFlag && isScreenOn && getVisibility() == VISIBLE) {
            startTimer();
        }
    }

    private void startTimer() {
        Log.e("Timer", "Starting timer");
        timerFlag = true;
        timerStartTime = SystemClock.elapsedRealtime();
    }

    private void stopTimerAndSave() {
        // Saves whole seconds under the stored username when both are non-empty and positive, then
        // resets either way. 2500 ms saves 2 seconds; 900 ms saves nothing but still resets the
        // timer.
        if (timerStartTime != 0) {
            Log.e("Timer", "Saving timer data");
            long elapsedTime = SystemClock.elapsedRealtime() - timerStartTime;
            int secondsElapsed = (int) (elapsedTime / 1000);

            SharedPreferences shared = ProjectsManager.getConnection(context);
            String username = shared.getString(ProjectsManager.CONNECTION_USERNAME, "");

            if (!username.isEmpty() && secondsElapsed > 0) {
                workXml.updateLastOpen(username, secondsElapsed);
                workXml.saveXML();
            }

            // Сброс таймера
            timerStartTime = 0;
            timerFlag = false;
        }
    }
}
