/*
 * Builds the app's modal dialogs and anchored popups: a progress dialog with an optional cancel
 * button, and PopupWindows that list project objects or plain strings beside an anchor view. Each
 * show method inflates the shared list layout, attaches one of the adapters below, works out a
 * size in pixels from display metrics and off-screen row measurement, wires click and dismiss
 * callbacks, and only then shows the window. Heights are capped at a fraction of screen height,
 * and positionPopup keeps the popup inside the screen vertically. The adapters color each object
 * row from a per-row visibility value, a selected position, or an optional visibility map, and
 * repaint after their state setters call notifyDataSetChanged.
 */
package com.galnolor.irkit.markuptool;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galnolor.irkit.markuptool.LabelingView.ObjectVisible;
import com.galnolor.irkit.markuptool.ProjectsInfo.ObjectItem;

import java.io.File;
import java.text.MessageFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

public class Dialogs {
    /**
     * Both ratios are fractions of the screen height in pixels: 0.7 caps object lists and 0.4 caps
     * the string chooser, so on a 2000px-tall screen the caps are 1400px and 800px.
     */
    private static final float MAX_HEIGHT_RATIO = 0.7f; // Максимальная высота popup
    private static final float MAX_HEIGHT_RATIO_IMG = 0.4f; // Максимальная высота popup
    /**
     * Popup widths in dp, converted by dpToPx: 500 for object lists, 400 for the list with
     * show-all and hide-all buttons, and 200 for the string chooser.
     */
    private static final int POPUP_WIDTH_DP = 500;
    private static final int POPUP_WIDTH_DP_CHN = 400;
    private static final int POPUP_WIDTH_DP_IMG = 200;
    /**
     * VERTICAL_PADDING_DP is added once to a measured list height, the two LIST_ values pad the
     * list container in setupListPadding, and ANCHOR_OFFSET_DP is the gap between the anchor's
     * right edge and the popup.
     */
    private static final int VERTICAL_PADDING_DP = 20;
    private static final int LIST_PADDING_DP = 4;
    private static final int LIST_VERTICAL_PADDING_DP = 6;
    private static final int ANCHOR_OFFSET_DP = 20;

    /**
     * GRAY has a partial alpha and is used for text and color squares of hidden rows; SELECT_COL
     * is the selected row's background and SELECT_COL2 the link text color for the selected link
     * group.
     */
    private static final int GRAY = 0x66B3B3B3;
    private static final int SELECT_COL = 0xFFECECEC;
    private static final int SELECT_COL2 = 0xFF082552;

    /**
     * Receives the index of the picked string, and only when it differs from the position the
     * chooser was opened with.
     */
    public interface OnDialogChangeImage {
        void onItemSelected(int position);
    }

    /**
     * Progress dialog on a transparent window with the screen behind dimmed to 0.65; the layout's
     * own background is what shows, and callers drive it through setMessage, setProgress and
     * setCancelListener.
     */
    public static class LoadProgressDialog extends Dialog {
        private TextView tvMessage;
        private ProgressBar progressBar;
        private Button btnCancel;

        public LoadProgressDialog(Context context) {
            super(context, R.style.DataLoader_Dialog);
            setContentView(R.layout.dialog_progress_load);

            initViews();

            Window window = getWindow();
            if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                window.setDimAmount(0.65f);
            }
        }

        private void initViews() {
            tvMessage = findViewById(R.id.tvMessage);
            progressBar = findViewById(R.id.progressBar);
            btnCancel = findViewById(R.id.btnCancel);
            // With a maximum of 100, setProgress takes a percentage; ProgressBar clamps values
            // outside 0..100.
            progressBar.setMax(100);
        }

        public void setMessage(String message) {
            tvMessage.setText(message);
        }

        public void setProgress(int progress) {
            progressBar.setProgress(progress);
        }

        /**
         * Makes the cancel button visible and attaches the callback; passing null still shows the
         * button, but a click then does nothing, and the dialog itself is not dismissed here.
         */
        public void setCancelListener(Runnable cancelListener) {
            btnCancel.setVisibility(View.VISIBLE);
            btnCancel.setOnClickListener(v -> {
                if (cancelListener != null) {
                    cancelListener.run();
                }
            });
        }
    }

    /**
     * Shows a string chooser beside the anchor with the current item scrolled into view; picking
     * another item reports it and closes the popup.
     */
    public static void showDialogChangeObj(Context context, View anchorView, int currentPosition,
                                           OnDialogChangeImage listener, List<String> items) {
        PopupDimensions dimensions = calculatePopupDimensions(context, items);
        // An empty list yields null dimensions, so nothing is shown and the listener is never
        // called.
        if (dimensions == null || dimensions.width <= 0) return;

        // The popup width is passed down so every row is measured and laid out at the same width
        // used for the height calculation.
        View popupView = createPopupView(context, items, currentPosition, dimensions.width);
        PopupWindow popupWindow = createPopupWindow(popupView, dimensions);

        // Callbacks are attached before the window is shown, so no click can reach the list before
        // they exist.
        setupDismissLogic(popupWindow, listener, currentPosition);
        positionPopup(context, anchorView, popupWindow, dimensions);
    }

    /**
     * onItemSelected returns true when it has handled the pick, which suppresses the onDismiss
     * call that would otherwise follow when the popup closes.
     */
    public interface OnDialogObjects {
        void onHideAllObjects();
        void onShowAllObjects();
        boolean onItemSelected(BorderView borderView, int position);
        void onDismiss(BorderView borderView);
    }

    /**
     * Lists objects for a BorderView: dimensions come from measuring every row, an item click goes
     * to onItemSelected, and closing without a handled pick goes to onDismiss.
     */
    public static void showDialogObjects(Context context, BorderView borderView, ObjectAdapterDialog dialogAdapter, OnDialogObjects listener) {
        View popupView = createPopupView(context, dialogAdapter);
        PopupDimensions dimensions = calculatePopupDimensions(context, dialogAdapter, popupView);
        // An empty adapter gives null dimensions and the popup is not shown.
        if (dimensions == null) return;

        PopupWindow popupWindow = createPopupWindow(popupView, dimensions);
        setupDismissLogic(popupWindow, borderView, listener);
        positionPopup(context, borderView, popupWindow, dimensions);
    }

    /**
     * Read-only variant: the popup is 500dp wide and wraps its content height with no measurement,
     * and no item-click or dismiss callbacks are attached.
     */
    public static void showDialogObjects(Context context, View anchorView, ObjectAdapterDialog dialogAdapter) {
        View popupView = createPopupView(context, dialogAdapter);
        PopupWindow popupWindow = new PopupWindow(
                popupView,
                dpToPx(context, POPUP_WIDTH_DP),
                WindowManager.LayoutParams.WRAP_CONTENT,
                true
        );
        configureBasicPopup(popupWindow);
        popupWindow.showAsDropDown(anchorView, anchorView.getWidth(), -anchorView.getWidth());
    }

    /**
     * Lists objects with counts plus show-all and hide-all buttons; item clicks are reported while
     * the popup stays open, so the caller can toggle rows through the adapter's setTouch.
     */
    public static void showDialogObjectsChanged(Context context, View anchorView,
                                                ObjectAdapterDialogChanged dialogAdapter, OnDialogObjects listener) {
        View popupView = createPopupView(context, dialogAdapter);
        // Only this variant pads the list container.
        setupListPadding(context, popupView);

        LinearLayout llFastBtn = popupView.findViewById(R.id.llFastBtn);

        TextView btnShowAll = popupView.findViewById(R.id.btnShowAll);
        TextView btnHideAll = popupView.findViewById(R.id.btnHideAll);

        // The quick-action row is made visible only for this variant.
        llFastBtn.setVisibility(View.VISIBLE);

        btnShowAll.setOnClickListener(new OnAtomicClickListener() {
            @Override
            public void onSafeClick(View v) { listener.onShowAllObjects(); }
        });

        btnHideAll.setOnClickListener(new OnAtomicClickListener() {
            @Override
            public void onSafeClick(View v) { listener.onHideAllObjects(); }
        });

        // Height is WRAP_CONTENT rather than measured, so this list is not capped by
        // MAX_HEIGHT_RATIO.
        PopupDimensions dimensions = new PopupDimensions(
                dpToPx(context, POPUP_WIDTH_DP_CHN),
                WindowManager.LayoutParams.WRAP_CONTENT,
                getScreenHeight(context)
        );

        PopupWindow popupWindow = createPopupWindow(popupView, dimensions);
        // Item clicks do not dismiss here; only a touch outside or the back key closes the popup.
        setupListeners(popupWindow, listener);
        showPopup(popupWindow, anchorView);
    }

    /**
     * Rows are pairs of object and count, and touchList holds a per-row visibility value at the
     * same index, so both lists must stay the same length.
     */
    public static class ObjectAdapterDialogChanged extends ArrayAdapter<Pair<ObjectItem, Integer>> {
        private final Context context;
        private final List<Pair<ObjectItem, Integer>> objectList;
        private final List<Integer> touchList;

        public ObjectAdapterDialogChanged(@NonNull Context context,
                                          @NonNull List<Pair<ObjectItem, Integer>> objectList,
                                          List<Integer> touchList) {
            super(context, 0, objectList);
            this.context = context;
            this.objectList = objectList;
            this.touchList = touchList;
        }

        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {

            if (convertView == null) {
                convertView = LayoutInflater.from(context)
                        .inflate(R.layout.view_item_object_sample, parent, false);
            }
            Pair<ObjectItem,Integer> object = objectList.get(position);

            TextView objectName = convertView.findViewById(R.id.objectName);
            View colorSquare = convertView.findViewById(R.id.colorSquare);
            TextView textViewCount = convertView.findViewById(R.id.textViewCount);
            // The pair's second value is shown as the row's count.
            textViewCount.setText(String.valueOf(object.second));
            TextView objextId = convertView.findViewById(R.id.objextId);
            // With a description, the description is the title and the name appears as a smaller
            // second line; without one, the name is the title and the second line is removed.
            if (object.first.getDescription() != null) {
                objectName.setText(object.first.getDescription());
                objextId.setVisibility(View.VISIBLE);
                objextId.setText(object.first.getName());
            } else {
                objextId.setVisibility(View.GONE);
                objectName.setText(object.first.getName());
            }
            if (touchList.get(position) == View.VISIBLE) {
                int color = BorderView.parseColorWithAlpha(BorderView.NORMAL_ALPHA, object.first.getColor());
                colorSquare.setBackgroundColor(color);
                textViewCount.setTextColor(Color.BLACK);
                objectName.setTextColor(Color.BLACK);
                // Row styling keys on the touch value: View.VISIBLE draws the normal half-alpha
                // color with dark text, View.INVISIBLE grays the whole row, and any other value
                // keeps whatever colors the recycled view already had.
                objextId.setTextColor(0xFF404040);
            } else if (touchList.get(position) == View.INVISIBLE) {
                colorSquare.setBackgroundColor(GRAY);
                textViewCount.setTextColor(GRAY);
                objectName.setTextColor(GRAY);
                objextId.setTextColor(GRAY);
            }
            return convertView;
        }

        /**
         * Stores the new visibility value for a row and redraws the list; the position must be a
         * valid index of touchList.
         */
        public void setTouch(int position, int visible) {
            touchList.set(position, visible);
            notifyDataSetChanged();
        }

    }

    /**
     * Rows for BorderView items with a link badge, at most one selected row, and colors chosen by
     * selection and each item's visibility.
     */
    public static class ObjectAdapterBar extends ArrayAdapter<BorderView> {
        private final Context context;
        private final List<BorderView> objectList;
        /**
         * -1 means no row is selected.
         */
        private int selectPosition = -1;

        public ObjectAdapterBar(@NonNull Context context, @NonNull List<BorderView> objectList) {
            super(context, 0, objectList);
            this.context = context;
            this.objectList = objectList;
        }

        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {

            if (convertView == null) {
                convertView = LayoutInflater.from(context)
                        .inflate(R.layout.view_item_object, parent, false);
            }
            BorderView item = objectList.get(position);

            LinearLayout linkGroup = convertView.findViewById(R.id.btnLinkGroup);
            TextView link = convertView.findViewById(R.id.tvLink);
            ImageView linkImage = convertView.findViewById(R.id.ivLink);
            // The link group and icon are made non-clickable so they do not take the press and the
            // whole row still acts as a list item.
            linkGroup.setClickable(false);
            linkGroup.setEnabled(false);

            linkImage.setClickable(false);
            linkImage.setEnabled(false);

            if (item.getLink() != null) {
                linkGroup.setVisibility(View.VISIBLE);
                link.setText(MessageFormat.format("{0}", (item.getLink().getNumber())));
            } else {
                linkGroup.setVisibility(View.GONE);
            }
            TextView objectName = convertView.findViewById(R.id.objectName);
            objectName.setTextSize(16);
            TextView objextId = convertView.findViewById(R.id.objextId);
            if (item.getObjectItem().getDescription() != null) {
                objectName.setText(Global.trimString(item.getObjectItem().getDescription(),20));
                objextId.setVisibility(View.VISIBLE);
                objextId.setText(item.getObjectItem().getName());
            } else {
                objextId.setVisibility(View.GONE);
                objectName.setText(Global.trimString(item.getObjectItem().getName(),20));
            }
            View colorSquare = convertView.findViewById(R.id.colorSquare);

            // The selected row gets the highlight background and full colors whatever its
            // visibility value, and its link badge is drawn in the selected style.
            if(position==selectPosition) {
                convertView.setBackgroundColor(SELECT_COL);
                int color = BorderView.parseColorWithAlpha(BorderView.NORMAL_ALPHA, item.getObjectItem().getColor());
                colorSquare.setBackgroundColor(color);
                objectName.setTextColor(Color.BLACK);
                objextId.setTextColor(0xFF404040);
                if (item.getLink() != null) {
                    linkImage.setImageResource(R.drawable.ic_link_24_select);
                    link.setTextColor(SELECT_COL2);
                }
            } else {
                convertView.setBackgroundColor(Color.WHITE);
                // Unselected rows are styled by visibility: VISIBLE gets normal colors, INVISIBLE
                // is grayed, and any other value keeps the colors the recycled view already had.
                if(item.getVisibility()==View.VISIBLE) {
                    int color = BorderView.parseColorWithAlpha(BorderView.NORMAL_ALPHA, item.getObjectItem().getColor());
                    colorSquare.setBackgroundColor(color);
                    objectName.setTextColor(Color.BLACK);
                    objextId.setTextColor(0xFF404040);
                    if (item.getLink() != null) {
                        // Rows that share a link id with the selected row get the selected link
                        // style, so with rows 2 and 5 both linked to the same group and row 2
                        // selected, row 5's badge is highlighted too.
                        if(selectPosition!=-1 && objectList.get(selectPosition).getLink()!=null && objectList.get(selectPosition).getLink().getId().equals(item.getLink().getId())) {
                            linkImage.setImageResource(R.drawable.ic_link_24_select);
                            link.setTextColor(SELECT_COL2);
                        } else {
                            linkImage.setImageResource(R.drawable.ic_link_24_visible);
                            link.setTextColor(0xCB575757);
                        }
                    }
                } else if(item.getVisibility()==View.INVISIBLE) {
                    colorSquare.setBackgroundColor(GRAY);
                    objectName.setTextColor(GRAY);
                    objextId.setTextColor(GRAY);
                    if (item.getLink() != null) {
                        linkImage.setImageResource(R.drawable.ic_link_24_invisible);
                        link.setTextColor(GRAY);
                    }
                }
            }
            return convertView;
        }

        /**
         * Selection only moves to a row whose item is VISIBLE; a request for a hidden row is
         * ignored and the previous selection stays. The position must be a valid index.
         */
        public void setSelectedPosition(int position) {
            if(objectList.get(position).getVisibility()==View.VISIBLE) {
                selectPosition = position;
                notifyDataSetChanged(); // Обновляем адаптер для отображения изменений
            }
        }

        // Метод для сброса выделения
        public void clearSelection() {
            selectPosition = -1;
            notifyDataSetChanged();
        }

    }

    /**
     * Rows for project objects with a color square, an optional button that opens the object's
     * image full screen, and optional graying from a visibility map.
     */
    public static class ObjectAdapterDialog extends ArrayAdapter<ObjectItem> {
        private final Context context;
        private final List<ObjectItem> objectList;
        private final @Nullable Map<String, ObjectVisible> mapView;
        private final String projectName;

        public ObjectAdapterDialog(@NonNull Context context, @NonNull List<ObjectItem> objectList, String projectName) {
            super(context, 0, objectList);
            this.context = context;
            this.objectList = objectList;
            // Without a map no row is grayed.
            this.mapView = null;
            this.projectName = projectName;
        }

        public ObjectAdapterDialog(@NonNull Context context, @NonNull List<ObjectItem> objectList,
                                   @Nullable Map<String, ObjectVisible> mapView, String projectName) {
            super(context, 0, objectList);
            this.context = context;
            this.objectList = objectList;
            this.mapView = mapView;
            this.projectName = projectName;
        }

        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {

            if (convertView == null) {
                convertView = LayoutInflater.from(context)
                        .inflate(R.layout.view_item_object, parent, false);
            }
            ObjectItem objectItem = objectList.get(position);
            TextView objectName = convertView.findViewById(R.id.objectName);
            TextView objextId = convertView.findViewById(R.id.objextId);
            // Colors are reset on every bind because recycled views may still carry the gray set
            // for a hidden object.
            objectName.setTextColor(Color.BLACK);
            objextId.setTextColor(0xFF404040);
            if (objectItem.getDescription() != null) {
                objectName.setText(objectItem.getDescription());
                objextId.setVisibility(View.VISIBLE);
                objextId.setText(objectItem.getName());
            } else {
                objextId.setVisibility(View.GONE);
                objectName.setText(objectItem.getName());
            }
            LinearLayout showImage = convertView.findViewById(R.id.btnShowImage);
            // The image button appears only when both the object's image and the project name are
            // set; the file is resolved as root dir, then project name, then image path.
            if(objectItem.getImage()!=null && projectName!=null) {
                File projectDir = new File(Global.getRootDir(this.context), projectName);
                File img = new File(projectDir, objectItem.getImage());
                showImage.setVisibility(View.VISIBLE);
                showImage.setOnClickListener(v -> showCustomDialog(img));
            } else {
                showImage.setVisibility(View.GONE);
            }
            View colorSquare = convertView.findViewById(R.id.colorSquare);
            int color = BorderView.parseColorWithAlpha(BorderView.NORMAL_ALPHA,objectItem.getColor());
            colorSquare.setBackgroundColor(color);
            if (mapView!=null) {
                // When a map is given, every object name must have an entry in it, otherwise
                // requireNonNull throws while the row is drawn.
                if (Objects.requireNonNull(mapView.get(objectItem.getName())).visible == View.INVISIBLE) {
                    objectName.setTextColor(GRAY);
                    objextId.setTextColor(GRAY);
                    colorSquare.setBackgroundColor(GRAY);
                }
            }
            return convertView;
        }

        /**
         * Opens the image file in a full-screen dialog; a tap anywhere on its root view closes it.
         */
        private void showCustomDialog(File file) {
            Dialog dialog = new Dialog(context, R.style.CustomDialogTheme);
            dialog.setContentView(R.layout.dialog_full_screen_image);

            Window window = dialog.getWindow();
            if (window != null) {
                window.setLayout(MATCH_PARENT, MATCH_PARENT);
            }

            ImageView imageView = dialog.findViewById(R.id.fullScreenImageView);
            imageView.setImageURI(Uri.fromFile(file));
            View root = dialog.findViewById(R.id.dialogRootView);
            root.setOnClickListener(v -> dialog.dismiss());
            dialog.show();
        }

    }

    /**
     * Popup size in pixels plus the screen height that positionPopup uses to keep the popup on
     * screen.
     */
    private static class PopupDimensions {
        final int width;
        final int height;
        final int screenHeight;

        PopupDimensions(int width, int height, int screenHeight) {
            this.width = width;
            this.height = height;
            this.screenHeight = screenHeight;
        }
    }

    /**
     * Inflated with a null parent, so the popup size comes from the PopupWindow rather than the
     * layout root's own parameters.
     */
    private static View createPopupView(@NonNull Context context, ObjectAdapterDialog dialogAdapter) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View popupView = inflater.inflate(R.layout.dialog_list_object, null);

        ListView listView = popupView.findViewById(R.id.objectListView);
        listView.setAdapter(dialogAdapter);

        return popupView;
    }

    private static View createPopupView(@NonNull Context context, ObjectAdapterDialogChanged dialogAdapter) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View popupView = inflater.inflate(R.layout.dialog_list_object, null);

        ListView listView = popupView.findViewById(R.id.objectListView);
        listView.setAdapter(dialogAdapter);

        return popupView;
    }

    private static View createPopupView(@NonNull Context context,
                                        List<String> items,
                                        int currentPosition,
                                        int listItemWidth) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View popupView = inflater.inflate(R.layout.dialog_list_object, null);

        ListView listView = popupView.findViewById(R.id.objectListView);
        listView.setAdapter(createCustomAdapter(context, items, listItemWidth));
        // Scrolls the list so the current item is visible when the popup opens.
        listView.setSelection(currentPosition);

        return popupView;
    }

    /**
     * Returns null for an empty adapter; otherwise width is 500dp and height is the measured list
     * height capped at 0.7 of the screen.
     */
    private static @Nullable PopupDimensions calculatePopupDimensions(@NonNull Context context,
                                                                     ObjectAdapterDialog dialogAdapter,
                                                                     View popupView) {
        if (dialogAdapter.isEmpty()) return null;

        ListView listView = popupView.findViewById(R.id.objectListView);
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int screenHeight = metrics.heightPixels;
        int maxHeight = (int) (screenHeight * MAX_HEIGHT_RATIO);
        // Расчет ширины
        int width = dpToPx(context, POPUP_WIDTH_DP);
        // Расчет высоты
        int totalHeight = calculateListHeight(context, dialogAdapter, listView, width, maxHeight);

        return new PopupDimensions(
                width,
                Math.min(totalHeight, maxHeight),
                screenHeight
        );
    }

    /**
     * Example at density 2 on a 2000px screen: width 400px, cap 800px; three 96px rows with no
     * dividers give 288 plus 40px padding, so height is 328px.
     */
    private static @Nullable PopupDimensions calculatePopupDimensions(@NonNull Context context, List<String> items) {
        if (items.isEmpty()) return null;

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int screenHeight = metrics.heightPixels;
        int maxHeight = (int) (screenHeight * MAX_HEIGHT_RATIO_IMG);
        // Расчет ширины
        int width = dpToPx(context, POPUP_WIDTH_DP_IMG);
        // Расчет высоты
        int totalHeight = calculateListHeight(context, items, width, maxHeight) + dpToPx(context, VERTICAL_PADDING_DP);

        return new PopupDimensions(
                width,
                Math.min(totalHeight, maxHeight),
                screenHeight
        );
    }

    /**
     * A throwaway ListView serves as the rows' parent and supplies the divider height, and the
     * rows come from the same adapter factory the popup uses, so the measured heights match the
     * shown ones.
     */
    private static int calculateListHeight(Context context, List<String> items, int width, int maxHeight) {
        ListView tempListView = new ListView(context);
        ArrayAdapter<String> tempAdapter = createCustomAdapter(context, items, width);
        int totalHeight = 0;
        for (int i = 0; i < tempAdapter.getCount(); i++) {
            View itemView = tempAdapter.getView(i, null, tempListView);
            measureListItem(itemView, width);
            totalHeight += itemView.getMeasuredHeight();
            // Stops measuring once the cap is passed, so long lists cost no more than a screenful
            // of rows.
            if (totalHeight > maxHeight) {
                totalHeight = maxHeight;
                break;
            }
        }
        // Dividers are added after the cap, so the result can exceed maxHeight; the caller's
        // Math.min brings it back down.
        return totalHeight + tempListView.getDividerHeight() * (tempAdapter.getCount() - 1);
    }

    private static int calculateListHeight(@NonNull Context context,
                                           @NonNull ObjectAdapterDialog dialogAdapter,
                                           ListView listView,
                                           int width,
                                           int maxHeight) {
        // Unlike the string variant, the vertical padding is counted here, before any row, so it
        // also counts toward the cap.
        int totalHeight = dpToPx(context, VERTICAL_PADDING_DP);
        int dividerHeight = listView.getDividerHeight();

        for (int i = 0; i < dialogAdapter.getCount(); i++) {
            // Passing null as the recycled view makes the adapter inflate a fresh row for each
            // measurement.
            View itemView = dialogAdapter.getView(i, null, listView);
            measureListItem(itemView, width);
            totalHeight += itemView.getMeasuredHeight();
            if (totalHeight > maxHeight) {
                totalHeight = maxHeight;
                break;
            }
        }
        return totalHeight + dividerHeight * (dialogAdapter.getCount() - 1);
    }

    /**
     * Plain text rows that are full width, centered, and pre-measured at the popup width.
     */
    private static ArrayAdapter<String> createCustomAdapter(@NonNull Context context,
                                                            List<String> items,
                                                            int width) {
        return new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, items) {
            @Override
            public @NonNull View getView(int position, View convertView, @NonNull ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                configureTextView(view);
                measureListItem(view, width);
                return view;
            }
        };
    }

    private static void setupListPadding(@NonNull Context context, View popupView) {
        LinearLayout list = popupView.findViewById(R.id.linearLayoutObjectListView);
        int paddingH = dpToPx(context, LIST_PADDING_DP);
        int paddingV = dpToPx(context, LIST_VERTICAL_PADDING_DP);
        list.setPadding(paddingH, paddingV, paddingH, paddingV);
    }

    /**
     * Focusable, with a transparent background and outside touches enabled, so a touch outside the
     * popup or the back key dismisses it.
     */
    private static PopupWindow createPopupWindow(View popupView, PopupDimensions dimensions) {
        PopupWindow popupWindow = new PopupWindow(
                popupView,
                dimensions.width,
                dimensions.height,
                true
        );
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOutsideTouchable(true);
        return popupWindow;
    }

    private static void configureBasicPopup(PopupWindow popupWindow) {
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOutsideTouchable(true);
    }

    /**
     * The flag starts true so closing by an outside touch or the back key reports onDismiss; an
     * item click stores the inverse of onItemSelected's result before dismissing, so a handled
     * pick suppresses onDismiss.
     */
    private static void setupDismissLogic(PopupWindow popupWindow,
                                          BorderView borderView,
                                          OnDialogObjects listener) {
        AtomicBoolean notifyDismiss = new AtomicBoolean(true);
        ListView listView = popupWindow.getContentView().findViewById(R.id.objectListView);
        listView.setOnItemClickListener((parent, view, pos, id) -> {
            // The flag must be written before dismiss(), which triggers the dismiss listener that
            // reads it.
            notifyDismiss.set(!listener.onItemSelected(borderView, pos));
            popupWindow.dismiss();
        });
        popupWindow.setOnDismissListener(() -> {
            if (notifyDismiss.get()) {
                listener.onDismiss(borderView);
            }
        });
    }

    private static void setupListeners(PopupWindow popupWindow, OnDialogObjects listener) {
        ListView listView = popupWindow.getContentView().findViewById(R.id.objectListView);
        // Item clicks are reported with a null BorderView and leave the popup open.
        listView.setOnItemClickListener((parent, view, pos, id) -> listener.onItemSelected(null, pos));
        // Replaces any dismiss listener, so onDismiss is never called for this popup.
        popupWindow.setOnDismissListener(() -> {});
    }

    private static void setupDismissLogic(PopupWindow popupWindow,
                                          OnDialogChangeImage listener,
                                          int currentPosition) {
        ListView listView = popupWindow.getContentView().findViewById(R.id.objectListView);
        listView.setOnItemClickListener((parent, view, pos, id) -> {
            // Picking the current item closes the popup without a callback.
            if (pos != currentPosition) listener.onItemSelected(pos);
            popupWindow.dismiss();
        });
        // Touches that reach the content view rather than a list row close the popup on release;
        // returning true consumes them.
        popupWindow.getContentView().setOnTouchListener((v, ev) -> {
            if (ev.getAction() == MotionEvent.ACTION_UP) popupWindow.dismiss();
            return true;
        });
    }

    /**
     * Example: anchor at (100, 1500) with width 80 at density 2, popup 800px tall on a 2000px
     * screen: x = 100 + 80 + 40 = 220, y = min(1500, 1200) = 1200; a popup taller than the screen
     * gives a negative bound, which max(0, …) lifts to 0.
     */
    private static void positionPopup(@NonNull Context context,
                                      View anchorView,
                                      PopupWindow popupWindow,
                                      PopupDimensions dimensions) {
        int[] location = new int[2];
        anchorView.getLocationOnScreen(location);

        int xPos = location[0] + anchorView.getWidth() + dpToPx(context, ANCHOR_OFFSET_DP);
        int yPos = Math.max(0, Math.min(location[1], dimensions.screenHeight - dimensions.height));

        popupWindow.showAtLocation(anchorView, Gravity.NO_GRAVITY, xPos, yPos);
    }

    /**
     * The offsets move the popup from the anchor's bottom-left corner to its top-right corner, so
     * the popup's top aligns with the anchor's top.
     */
    private static void showPopup(PopupWindow popupWindow, View anchorView) {
        popupWindow.showAsDropDown(anchorView, anchorView.getWidth(), -anchorView.getHeight());
    }

    // region Utility Methods
    private static void measureListItem(View view, int width) {
        // Exact width with unspecified height makes getMeasuredHeight return the row's natural
        // height at that width.
        view.measure(
                View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        );
    }

    /**
     * The fraction is truncated, e.g. 500dp at density 2.625 is 1312.5, giving 1312px.
     */
    private static int dpToPx(@NonNull Context context, int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density);
    }

    /**
     * Full-width layout params let the centered gravity center the text across the popup width.
     */
    private static void configureTextView(TextView textView) {
        textView.setLayoutParams(new ListView.LayoutParams(
                ListView.LayoutParams.MATCH_PARENT,
                ListView.LayoutParams.WRAP_CONTENT
        ));
        textView.setGravity(Gravity.CENTER);
    }

    private static int getScreenHeight(@NonNull Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }
    // endregion
}
