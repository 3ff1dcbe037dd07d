/*
 * Records finger strokes as a list of Path objects drawn in red, undoes the last stroke and clears
 * them all. onTouchEvent starts a new Path on ACTION_DOWN and adds it to paths at once, so a
 * stroke in progress is drawn and counted by hasPaths. ACTION_MOVE extends that stroke, and
 * ACTION_UP or ACTION_CANCEL ends it. Ending a stroke, undo and clear all go through changed,
 * which redraws and notifies the callback. Redraws while a stroke is in progress do not notify.
 */
package com.lanvifen.scansheet.view.correctionpicview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 批改画板：背景是学生作答图片，手指在上面画红色批注笔迹，可撤销、清空。
 */
public class MyChildrenView extends View {

    /** 画板行为回调 */
    public interface ChildrenCallback {
        /** 笔迹增加、撤销或清空 */
        void onPathChanged();
    }

    /**
     * Strokes, oldest first. onDraw paints them in this order, and undo removes the last one.
     */
    private final List<Path> paths = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The stroke under the finger, also held as the last element of paths. It is null between
     * strokes, so MOVE or UP events with no DOWN before them do nothing.
     */
    private Path currentPath;
    private ChildrenCallback callback;

    public MyChildrenView(Context context) {
        this(context, null);
    }

    public MyChildrenView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.RED);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // Stroke width is 2 dp converted to pixels, e.g. 6 px at a density of 3.
        paint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2,
                getResources().getDisplayMetrics()));
    }

    public void setCallback(ChildrenCallback callback) {
        this.callback = callback;
    }

    public boolean hasPaths() {
        return !paths.isEmpty();
    }

    /** 撤销最后一笔 */
    public void undo() {
        // With an empty list nothing happens and the callback is not fired.
        if (!paths.isEmpty()) {
            paths.remove(paths.size() - 1);
            changed();
        }
    }

    /** 清空所有笔迹 */
    public void clear() {
        // changed runs even when there were no strokes, so the callback fires on every clear.
        paths.clear();
        // Resetting currentPath makes the later MOVE or UP events of an interrupted stroke get
        // ignored, instead of extending a path that is no longer in the list.
        currentPath = null;
        changed();
    }

    private void changed() {
        invalidate();
        if (callback != null) {
            callback.onPathChanged();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                currentPath = new Path();
                currentPath.moveTo(x, y);
                // Added at the start of the stroke, so the stroke is already drawn while the
                // finger moves.
                paths.add(currentPath);
                invalidate();
                // Returning true claims the gesture, so the MOVE and UP events that follow reach
                // this view.
                return true;
            case MotionEvent.ACTION_MOVE:
                if (currentPath != null) {
                    currentPath.lineTo(x, y);
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (currentPath != null) {
                    // The final position is joined too, so it is kept even when no MOVE came after
                    // the last one.
                    currentPath.lineTo(x, y);
                    currentPath = null;
                    changed();
                }
                return true;
        }
        // Other actions, such as additional pointers, go to the default View handling.
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Path path : paths) {
            canvas.drawPath(path, paint);
        }
    }
}
