/*
 * Draws a movable, resizable box over a displayed image: a border inset by circleRadius, a
 * translucent fill while selected, and four corner circles. Touches go both to a GestureDetector
 * and to handleTouchEvent. Double taps select the box or link it through LabelingView. ACTION_DOWN
 * chooses between a corner resize and a whole-box drag, ACTION_MOVE applies bounds clamped to the
 * image, and ACTION_UP enforces a minimum size and reports changed coordinates. The static sizes
 * come from calculateBoxDimensions and are read at construction, so that call must come first for
 * new sizes to apply.
 */
package com.galnolor.irkit.markuptool;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

@SuppressLint("AppCompatCustomView")
public class BorderView extends View {
    /**
     * Two hex alpha digits that parseColorWithAlpha puts in front of a six-digit RGB string.
     */
    public static final String DEFAULT_ALPHA = "CC";
    private static final String DEFAULT_COLOR = "3DF813";
    private static final String DEFAULT_OBJECT_NAME = "None";
    /**
     * Base stroke width, overwritten by calculateBoxDimensions and multiplied by the constructor's
     * interval in initDimensions.
     */
    private static int STROKE = 6;
    public static final String NORMAL_ALPHA = "80";
    private static final String LINK_COLOR = "0D8A7A";
    public static int COPY_INDENT = 20;
    /**
     * Base corner radius, chosen from CIRCLE_LIST by calculateBoxDimensions.
     */
    private static int CIRCLE = 20;
    /**
     * Corner radii for the reference sizes 30, 20, 12 and 8, in that order; null until
     * calculateBoxDimensions runs.
     */
    public static List<Integer> CIRCLE_LIST;
    private final LabelingView activity;
    private final String guid;
    /**
     * Link group of this box; boxes count as linked when their LinkItem ids are equal, and null
     * means unlinked.
     */
    private LinkItem link;
    private Paint borderPaint;
    private Paint circlePaint;
    private Paint fillPaint;
    private int baseColor;
    private int linkColor;
    private int strokeWidth;
    private int circleRadius;
    /**
     * Stroke and radius snapshotted by updateStack, so postScale scales from fixed values instead
     * of compounding.
     */
    private int strokeBVWidth;
    private int circleBVRadius;
    private ProjectsInfo.ObjectItem objectItem;
    private boolean touchEnabled;
    private boolean isSelected;
    private boolean isResizing;
    /**
     * NONE at ACTION_DOWN means the gesture is a drag rather than a resize.
     */
    private Corner selectedCorner;
    private PointF start;
    private GestureDetector gestureDetector;
    /**
     * During a resize, the touch's offset from the moving edges; reset to zero for a drag.
     */
    private float lastX, lastY;
    /**
     * For a drag, the view position at touch down; for a resize, replaced by the fixed corner
     * opposite the one held.
     */
    private float startX, startY;
    /**
     * Geometry snapshot from updateStack that postTranslate and postScale offset from.
     */
    private float startBVX, startBVY;
    private float startBVWidth, startBVHeight;
    /**
     * Position and size at ACTION_DOWN, compared at ACTION_UP to tell whether the box changed.
     */
    private float initialX, initialY;
    private int initialWidth, initialHeight;
    /**
     * Offsets added to the fixed corner that keep the resized box at least 2 * circleRadius wide
     * and tall.
     */
    private Rect param;

    /**
     * interval multiplies the static STROKE and CIRCLE into this view's own stroke and radius, and
     * a random UUID identifies the box.
     */
    public BorderView(Context context, float interval, LabelingView activity) {
        super(context);
        this.activity = activity;
        this.guid = UUID.randomUUID().toString();
        this.link = null;
        init(interval);
    }

    /**
     * Same setup, but keeps the given guid instead of generating one.
     */
    public BorderView(Context context, float interval, LabelingView activity, String guid) {
        super(context);
        this.activity = activity;
        this.guid = guid;
        this.link = null;
        init(interval);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        // The box is inset by circleRadius on every side so the corner circles, centred on its
        // corners, stay inside the view.
        RectF rectF = new RectF(circleRadius, circleRadius, width - circleRadius, height - circleRadius);

        // The fill is drawn first so the border paints over it.
        if (isSelected) drawSelectedBackground(canvas, rectF);
        setupBorderPaint();
        canvas.drawRect(rectF, borderPaint);

        drawCornerCircles(canvas, width, height);
    }

    public static int parseColorWithAlpha(String alpha, String color) {
        // Color.parseColor throws IllegalArgumentException when the joined string is not a valid
        // #AARRGGBB colour.
        return Color.parseColor("#" + alpha + color);
    }

    /**
     * Example: a 576 x 576 screen scales every reference size by 0.5, giving stroke 3, indent 10
     * and radii 15, 10, 6, 6, where 4 is raised to 6. With lengthObjectItem 5 the index clamps to
     * 3, so CIRCLE becomes 6.
     */
    public static void calculateBoxDimensions(int screenWidth, int screenHeight, int lengthObjectItem) {
        final float ORIGINAL_WIDTH = 1152f;
        List<Float> scales = Arrays.asList(30f, 20f, 12f, 8f);

        // The stroke never drops below 1 pixel, even on tiny screens.
        int baseStroke = Math.max(Math.round(calculateScaledDimension(6f, ORIGINAL_WIDTH, screenWidth, screenHeight)), 1);
        int indent = Math.round(calculateScaledDimension(20f, ORIGINAL_WIDTH, screenWidth, screenHeight));
        List<Integer> listCircles = new ArrayList<>();
        for (float scale : scales) {
            float size = calculateScaledDimension(scale, ORIGINAL_WIDTH, screenWidth, screenHeight);
            listCircles.add(calculateVisualCornerRadius(size));
        }
        
        COPY_INDENT = indent;
        STROKE = baseStroke;
        // lengthObjectItem picks an entry in the list; values past the end fall back to the
        // smallest radius.
        CIRCLE = getSafeSelectedRadius(listCircles, lengthObjectItem);
        CIRCLE_LIST = listCircles;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // Returning false while disabled lets the event reach views underneath.
        if (!touchEnabled) return false;
        // Every event goes to both handlers, so a double tap also runs the down and up logic.
        gestureDetector.onTouchEvent(motionEvent);
        handleTouchEvent(motionEvent);
        // Consuming ACTION_DOWN is what keeps MOVE and UP events coming to this view.
        return true;
    }

    public LinkItem getLink() { return link; }
    public String getGuid() { return guid; }

    public int getStrokeWidth() { return strokeWidth; }

    public int getCircleRadius() { return circleRadius; }
    public ProjectsInfo.ObjectItem getObjectItem() { return objectItem; }

    public Rect getRect(Rect displayedImage, int oldHeight, int oldWidth) {
        // Maps screen pixels to image pixels using the height ratio only, which assumes the image
        // is scaled the same on both axes.
        float scaleFactor = (float) oldHeight / displayedImage.height();
        // The view's handle radius is in screen pixels, so it is scaled like the bounds.
        int indent = Math.round(circleRadius * scaleFactor);

        // Example: image shown 540 tall at top 100 with oldHeight 1080 gives factor 2; a view at y
        // 150 with radius 10 gives top (150 - 100) * 2 + 20 = 120.
        int left = Math.round(getX());
        int top = Math.round(getY());
        int right = Math.round(getX() + getWidth());
        int bottom = Math.round(getY() + getHeight());

        int scaledLeft = Math.round((left - displayedImage.left) * scaleFactor);
        int scaledTop = Math.round((top - displayedImage.top) * scaleFactor);
        int scaledRight = Math.round((right - displayedImage.left) * scaleFactor);
        int scaledBottom = Math.round((bottom - displayedImage.top) * scaleFactor);

        // The view extends past the box by the corner-circle inset on every side, so the inset is
        // added back on the left and top and subtracted on the right and bottom, then clamped to
        // the image.
        int correctedLeft = Math.max(scaledLeft + indent, 0);
        int correctedTop = Math.max(scaledTop + indent, 0);
        int correctedRight = Math.min(scaledRight - indent, oldWidth);
        int correctedBottom = Math.min(scaledBottom - indent, oldHeight);

        // Keeps the rectangle at least twice the inset wide and tall even after clamping, which can
        // push right past oldWidth or bottom past oldHeight.
        correctedRight = Math.max(correctedRight, correctedLeft + 2 * indent);
        correctedBottom = Math.max(correctedBottom, correctedTop + 2 * indent);

        return new Rect(correctedLeft,correctedTop,correctedRight,correctedBottom);
    }

    public void setLink(LinkItem link) { this.link = link; }

    /**
     * Passed as callbacks to updateLinkedViews to recolour every box in a link group.
     */
    public void setBaseCircleColor() { circlePaint.setColor(baseColor); invalidate(); }
    public void setLinkCircleColor() { circlePaint.setColor(linkColor); invalidate(); }

    public void setStrokeWidth(int width) {
        this.strokeWidth = width;
        borderPaint.setStrokeWidth(width);
        invalidate();
    }

    public void setCircleRadius(int radius) {
        this.circleRadius = radius;
        invalidate();
    }

    /**
     * Tags the view with the item's name; item must be non-null because getName is called on it.
     */
    public void setObjectItem(ProjectsInfo.ObjectItem item) { 
        objectItem = item; 
        setTag(objectItem.getName());
        invalidate(); 
    }

    public void setTouchEnabled(boolean enabled) { this.touchEnabled = enabled; }

    public void setIsSelected(boolean selected) {
        this.isSelected = selected;
        invalidate();
    }

    /**
     * dx and dy are totals measured from the updateStack snapshot, not steps, so updateStack must
     * run when the gesture starts.
     */
    public void postTranslate(float dx, float dy) {
        setX(startBVX + dx);
        setY(startBVY + dy);
    }

    /**
     * Scales about the pivot (dx, dy) in parent coordinates. Example: start x 100, width 200, so
     * centre 200; with pivot 0 and scale 2 the width becomes 400 and x = 0 - 200 + 200 * 2 = 200,
     * putting the new centre at 400.
     */
    public void postScale(float scale, float dx, float dy) {
        float centerX = startBVX + (startBVWidth * 0.5f);
        float centerY = startBVY + (startBVHeight * 0.5f);
        setCircleRadius(Math.round(circleBVRadius * scale));
        setStrokeWidth(Math.max(Math.round(strokeBVWidth * scale), 1));
        int w = Math.round(startBVWidth * scale);
        int h = Math.round(startBVHeight * scale);
        // The cast needs this view to sit directly in a FrameLayout.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) getLayoutParams();
        layoutParams.width = w;
        layoutParams.height = h;
        requestLayout();
        setX(dx - (w * 0.5f) + (centerX - dx) * scale);
        setY(dy - (h * 0.5f) + (centerY - dy) * scale);
    }

    /**
     * Unlike postScale, this multiplies the current values, so repeated calls compound.
     */
    public void scaleAttribute(float scale) {
        int radius = Math.round(circleRadius * scale);
        int stroke = Math.max(Math.round(strokeWidth * scale), 1);
        setCircleRadius(radius);
        setStrokeWidth(stroke);
    }

    public void updateStack() {
        startBVX = getX();
        startBVY = getY();
        startBVWidth = getWidth();
        startBVHeight = getHeight();
        strokeBVWidth = getStrokeWidth();
        circleBVRadius = getCircleRadius();
    }

    /**
     * Dimensions come first because initPaints builds the border paint from strokeWidth.
     */
    private void init(float screenInterval) {
        initDimensions(screenInterval);
        initObjectItem();
        initGestureDetector();
        initTouchState();
        initPaints();
    }

    private void initDimensions(float scale) {
        this.strokeWidth = Math.round(STROKE * scale);
        this.circleRadius = Math.round(CIRCLE * scale);
    }

    private void initObjectItem() {
        // A new view starts with a default item named None and the default colour until
        // setObjectItem replaces it.
        if (objectItem == null) {
            objectItem = new ProjectsInfo.ObjectItem(DEFAULT_OBJECT_NAME, DEFAULT_COLOR);
        }
    }

    private void initGestureDetector() {
        if (gestureDetector == null) 
            gestureDetector = new GestureDetector(getContext(), new DoubleTapListener());
    }

    private void initTouchState() {
        if (start == null) start = new PointF();
        isResizing = false;
        touchEnabled = true;
        isSelected = false;
        selectedCorner = Corner.NONE;
    }

    private void initPaints() {
        baseColor = parseColorWithAlpha(DEFAULT_ALPHA, DEFAULT_COLOR);
        linkColor = parseColorWithAlpha(DEFAULT_ALPHA, LINK_COLOR);
        if (borderPaint == null) borderPaint = createPaint(Paint.Style.STROKE, baseColor, strokeWidth);
        // The circle paint is filled, so its stroke width is never set.
        if (circlePaint == null) circlePaint = createPaint(Paint.Style.FILL, baseColor, 0);
        else circlePaint.setColor(baseColor);
        // The fill colour is set at each draw from the current object item.
        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
    }

    private Paint createPaint(Paint.Style style, int color, float strokeWidth) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(style);
        paint.setColor(color);
        if (style == Paint.Style.STROKE) {
            paint.setStrokeWidth(strokeWidth);
        }
        return paint;
    }

    /**
     * Maps rounded sizes of 1 or less to 2, 2 to 3, 3 to 4, and 4 or 5 to 6; 6 and above are
     * unchanged.
     */
    private static int calculateVisualCornerRadius(float scaledSize) {
        int requestedRadius = Math.round(scaledSize);
        if (requestedRadius <= 1) return 2;
        if (requestedRadius == 2) return 3;
        if (requestedRadius == 3) return 4;
        return Math.max(requestedRadius, 6);
    }

    private static int getSafeSelectedRadius(List<Integer> listRadius, int size) {
        // A negative size would throw IndexOutOfBoundsException.
        return listRadius.get(Math.min(size, listRadius.size() - 1));
    }

    /**
     * Scales against the average of width and height. Example: 6 on a 1080 x 1920 screen gives 6 /
     * 1152 * 1500 = 7.8125.
     */
    private static float calculateScaledDimension(float originalDimension, float originalWidth, int actualWidth, int actualHeight) {
        float scaleX = originalDimension / originalWidth;
        return (scaleX * actualWidth + scaleX * actualHeight) / 2.0f;
    }

    private void drawSelectedBackground(Canvas canvas, RectF rectF) {
        fillPaint.setColor(parseColorWithAlpha(NORMAL_ALPHA, objectItem.getColor()));
        canvas.drawRect(rectF, fillPaint);
    }

    private void setupBorderPaint() {
        // A selected box gets a half-transparent white border over its coloured fill; otherwise
        // the border uses the item colour at alpha CC.
        borderPaint.setColor(isSelected ? 0x80ffffff : parseColorWithAlpha(DEFAULT_ALPHA, objectItem.getColor()));
        borderPaint.setStyle(Paint.Style.STROKE);
    }

    private void drawCornerCircles(Canvas canvas, int width, int height) {
        // Each circle is centred on a corner of the inset rectangle, so it touches two view edges.
        int[] points = {
                circleRadius, circleRadius,
                width - circleRadius, circleRadius,
                circleRadius, height - circleRadius,
                width - circleRadius, height - circleRadius
        };
        
        for (int i = 0; i < points.length; i += 2)
            canvas.drawCircle(points[i], points[i + 1], circleRadius, circlePaint);
    }

    private void handleTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        // The image position is read on every event, so clamping follows the image's current
        // layout.
        Rect position = activity.getImagePosition();
        View parent = (View) getParent();

        switch (action) {
            case MotionEvent.ACTION_DOWN: handleActionDown(event, parent); break;
            case MotionEvent.ACTION_MOVE: handleActionMove(event, parent, position); break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: handleActionUp(position); break;
        }
    }

    private void handleActionDown(MotionEvent event, View parent) {
        // Decided once per gesture; moving over a corner later does not turn a drag into a resize.
        selectedCorner = detectCorner(event.getX(), event.getY());

        startX = getX();
        startY = getY();
        lastX = 0f;
        lastY = 0f;

        // Snapshot for the dirty check in handleActionUp.
        initialX = getX();
        initialY = getY();
        initialWidth = getWidth();
        initialHeight = getHeight();

        if (selectedCorner != Corner.NONE) {
            isResizing = true;
            initResizeParameters(event);
        } else {
            updateDragStartPosition(event, parent);
        }
    }

    /**
     * Example for TOP_RIGHT on a view 200 wide touched at x 190: lastX is -10, so when the finger
     * is at parent x 400 the right edge lands at 410, keeping the finger's offset from the edge.
     */
    private void initResizeParameters(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        int radius = circleRadius * 2;

        switch (selectedCorner) {
            case TOP_LEFT:
                configureResizeParams(
                    x, y,
                        getX() + getWidth(), getY() + getHeight(),
                    new Rect(-radius, -radius, 0, 0)
                );
                break;
            case TOP_RIGHT:
                configureResizeParams(
                    -(getWidth() - x), y,
                        getX(), getY() + getHeight(),
                    new Rect(0, -radius, radius, 0)
                );
                break;
            case BOTTOM_LEFT:
                configureResizeParams(
                    x, -(getHeight() - y),
                        getX() + getWidth(), getY(),
                    new Rect(-radius, 0, 0, radius)
                );
                break;
            case BOTTOM_RIGHT:
                configureResizeParams(
                    -(getWidth() - x), -(getHeight() - y),
                        getX(), getY(),
                    new Rect(0, 0, radius, radius)
                );
                break;
        }
    }

    private void configureResizeParams(float lastX, float lastY, float startX, float startY, Rect param) {
        this.lastX = lastX;
        this.lastY = lastY;
        this.startX = startX;
        this.startY = startY;
        this.param = param;
    }

    /**
     * Raw screen coordinates are used because the view moves under the finger, which would shift
     * event.getX.
     */
    private void updateDragStartPosition(MotionEvent event, View parent) {
        int[] thisLocation = new int[2];
        parent.getLocationOnScreen(thisLocation);
        start.set(event.getRawX(), event.getRawY());
    }

    private void handleActionMove(MotionEvent event, View parent, Rect imagePos) {
        if (isResizing) handleResize(event, parent, imagePos);
        else handleDrag(event, imagePos);
    }

    private void handleResize(MotionEvent event, View parent, Rect imagePos) {
        int[] parentLocation = new int[2];
        parent.getLocationOnScreen(parentLocation);

        // Raw coordinates are made parent-local so they compare directly with getX and getY.
        float clampedX = event.getRawX() - parentLocation[0];
        float clampedY = event.getRawY() - parentLocation[1];
        applyNewBounds(calculateNewBounds(clampedX, clampedY, imagePos));
    }

    /**
     * Example for TOP_LEFT with the fixed corner at (300, 300) and radius 10: param.left is -20,
     * so left = min(280, x - lastX) and the edge stops 20 short of the fixed corner.
     */
    private RectF calculateNewBounds(float x, float y, Rect imagePos) {
        return constrainBounds(
            Math.min(startX + param.left, x - lastX),
            Math.min(startY + param.top, y - lastY),
            Math.max(startX + param.right, x - lastX),
            Math.max(startY + param.bottom, y - lastY),
            imagePos
        );
    }

    private RectF constrainBounds(float left, float top, float right, float bottom, Rect imagePos) {
        // The view may extend circleRadius past the image because the drawn box is inset by that
        // amount.
        left = Math.max(left, imagePos.left - circleRadius);
        top = Math.max(top, imagePos.top - circleRadius);
        right = Math.min(right, imagePos.right + circleRadius);
        bottom = Math.min(bottom, imagePos.bottom + circleRadius);

        return new RectF(left, top, right, bottom);
    }

    private void applyNewBounds(RectF bounds) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) getLayoutParams();
        params.width = Math.round(bounds.width());
        params.height = Math.round(bounds.height());
        // The size goes through layout params while the position is set directly with setX and
        // setY.
        setLayoutParams(params);

        setX(bounds.left);
        setY(bounds.top);
    }

    private void handleDrag(MotionEvent event, Rect imagePos) {
        float dx = event.getRawX() - start.x;
        float dy = event.getRawY() - start.y;

        // Example: image left 0 and radius 10 let x go down to -10, which keeps the drawn border
        // on the image.
        float newX = constrainCoordinate(startX + dx,
            imagePos.left - circleRadius,
            imagePos.right - getWidth() + circleRadius
        );

        float newY = constrainCoordinate(startY + dy,
                imagePos.top - circleRadius,
            imagePos.bottom - getHeight() + circleRadius
        );

        setX(newX);
        setY(newY);
    }

    private float constrainCoordinate(float value, float min, float max) {
        // If min exceeds max, max wins.
        return Math.min(max, Math.max(value, min));
    }

    private void handleActionUp(Rect imagePos) {
        boolean dirty = getX() != initialX || getY() != initialY ||
                getWidth() != initialWidth || getHeight() != initialHeight;

        // A tap with no movement or resize does not report coordinates to the activity.
        if (!dirty) {
            isResizing = false;
            selectedCorner = Corner.NONE;
            return;
        }

        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) getLayoutParams();
        // Enforces a minimum size of four radii on each side before the new bounds are reported.
        params.width = Math.max(circleRadius * 4, params.width);
        params.height = Math.max(circleRadius * 4, params.height);
        constrainFinalPosition(imagePos);

        setLayoutParams(params);
        activity.changeObjectCoordinates(this);
        isResizing = false;
        selectedCorner = Corner.NONE;
    }

    private void constrainFinalPosition(Rect imagePos) {
        // Keeps at least three radii of the view inside the image on the right and bottom.
        float maxX = imagePos.right - circleRadius * 3;
        float maxY = imagePos.bottom - circleRadius * 3;

        if (getX() + circleRadius * 3 > imagePos.right) {
            setX(maxX);
        }
        if (getY() + circleRadius * 3 > imagePos.bottom) {
            setY(maxY);
        }
    }

    private Corner detectCorner(float x, float y) {
        // Each corner zone is a square two radii wide. On a small view the zones overlap, and the
        // first match wins, starting with TOP_LEFT.
        float threshold = circleRadius * 2f;
        int w = getWidth();
        int h = getHeight();

        boolean top = y <= threshold;
        boolean bottom = y >= h - threshold;
        boolean left = x <= threshold;
        boolean right = x >= w - threshold;

        if (left && top) return Corner.TOP_LEFT;
        if (right && top) return Corner.TOP_RIGHT;
        if (left && bottom) return Corner.BOTTOM_LEFT;
        if (right && bottom) return Corner.BOTTOM_RIGHT;
        return Corner.NONE;
    }

    /**
     * The id identifies the link group, and the number comes from the activity when the link is
     * created.
     */
    public static class LinkItem {
        private final String id;
        private final int num;

        public LinkItem(String id, int num) {
            this.id = id;
            this.num = num;
        }

        public String getId() { return id; }
        public int getNumber() { return num; }
    }

    private enum Corner { NONE, TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT }

    private class DoubleTapListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent event) {
            // In link mode, a double tap on the selected box unlinks it. On another box, it joins
            // the selected box's link, or starts a new link shared by both boxes.
            if (activity.isLinkMode()) {
                if (isSelected) {
                    if (link != null) {
                        activity.updateLinkedViews(getLink(), BorderView::setBaseCircleColor);
                        activity.removeLinkObject(BorderView.this);
                        link = null;
                    }
                } else {
                    BorderView selectedObject = activity.getSelectedObject();

                    if (selectedObject.getLink() != null) {
                        // A box already in another group is removed from it before joining the new
                        // one.
                        if (link == null || !link.getId().equals(selectedObject.getLink().getId())) {
                            if (link != null) activity.removeLinkObject(BorderView.this);
                            link = selectedObject.getLink();
                            activity.addLinkObject(BorderView.this);
                        }
                    } else {
                        if (link != null) activity.removeLinkObject(BorderView.this);
                        link = new LinkItem(UUID.randomUUID().toString(),activity.numLinkObject());
                        selectedObject.setLink(link);
                        activity.addLinkObject(BorderView.this);
                        activity.addLinkObject(selectedObject);
                    }
                }
                // Link mode ends after a single double tap.
                activity.setLinkMode(false);
            } else {
                handleSelectionToggle();
            }
            return true;
        }

        /**
         * Only one box is selected at a time. The previous selection is cleared, its group's
         * circles are reset when it belongs to another group, and this box's group is highlighted.
         */
        private void handleSelectionToggle() {
            isSelected = !isSelected;
            BorderView selectedObject = activity.getSelectedObject();

            if (isSelected) {
                if (selectedObject != null) {
                    if ((selectedObject.getLink() != null && link == null) || (selectedObject.getLink() != null && link != null && !selectedObject.getLink().getId().equals(link.getId())))
                        activity.updateLinkedViews(selectedObject.getLink(), BorderView::setBaseCircleColor);
                    selectedObject.setIsSelected(false);
                }
                activity.updateLinkedViews(link, BorderView::setLinkCircleColor);
                activity.setSelectedObject(BorderView.this);
                // Raises this box above overlapping ones, both for drawing and for touches.
                bringToFront();
            } else {
                // When deselecting, selectedObject is expected to be this view, so it must not be null here.
                activity.updateLinkedViews(selectedObject.getLink(), BorderView::setBaseCircleColor);
                activity.setSelectedObject(null);
            }
            invalidate();
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            // A confirmed single tap cancels a pending link mode.
            if (activity.isLinkMode()) activity.setLinkMode(false);
            return true;
        }
    }
}
