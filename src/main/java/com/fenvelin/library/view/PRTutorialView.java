/*
 * Shows a step-by-step overlay that dims a parent ViewGroup, cuts a clear oval around one target
 * view at a time and writes wrapped caption text beside it. Steps are queued with add(), which
 * appends to five parallel lists that mIndex indexes together. setParent() has to be called before
 * show(), next() or hide(), because each of them uses mParent. show() attaches the view over the
 * parent and starts a ShowTask that polls until the current target is laid out, then paints the
 * overlay bitmap. Touches move the sequence on through next(), which removes the overlay after the
 * last step.
 */
package com.fenvelin.library.view;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

public class PRTutorialView extends androidx.appcompat.widget.AppCompatImageView {

    private android.view.ViewGroup mParent = null;
    /**
     * Parallel per-step lists: entry i of mTarget, mText, both listener lists and mInterval all
     * describe step i, so they must stay the same length. add() is the only place that appends to
     * them.
     */
    private java.util.List<android.view.View> mTarget = null;
    private java.util.List<String> mText = null;
    private java.util.List<PRTutorialView.OnClickInsideListener> mOnClickInsideListener = null;
    private java.util.List<PRTutorialView.OnClickOutsideListener> mOnClickOutsideListener = null;
    private java.util.List<Integer> mInterval = null;

    /**
     * True while a step's overlay is being prepared. While it is set, the touch listener consumes
     * every event without acting, so a tap cannot skip past a step that is not drawn yet.
     * ShowTask.onPostExecute clears it.
     */
    private boolean mShowing = false;
    private int mIndex = 0;

    /**
     * Used directly as pixels in drawing: mMargin pads the cut-out and the text, and mTextSize is
     * both the Paint text size and the line height. setmTextSize scales by display density, but
     * these defaults are not scaled.
     */
    private int mMargin = 12;
    private int mTextSize = 32;
    /**
     * Semi-transparent black (alpha 168 of 255) that fills the overlay outside the cut-out.
     */
    private int mOutsideColor = android.graphics.Color.argb(168, 0, 0, 0);
    private int mTextColor = android.graphics.Color.WHITE;

    public PRTutorialView(android.content.Context context) {
        super(context);

        mTarget = new java.util.ArrayList<>();
        mText = new java.util.ArrayList<>();
        mOnClickInsideListener = new java.util.ArrayList<>();
        mOnClickOutsideListener = new java.util.ArrayList<>();
        mInterval = new java.util.ArrayList<>();

        // When no step is loading, only ACTION_DOWN is acted on. Returning true consumes the event
        // so it does not reach the views underneath.
        setOnTouchListener(new android.view.View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                boolean ret = false;
                if(mShowing) {
                    ret = true;
                } else {
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {

                        android.graphics.Rect pRect = new Rect();
                        mParent.getGlobalVisibleRect(pRect);

                        android.graphics.Rect tRect = new Rect();
                        mTarget.get(mIndex).getGlobalVisibleRect(tRect);

                        // Converts the target's global bounds into parent-relative coordinates,
                        // the space the touch coordinates are in for this full-parent overlay.
                        // Example: parent at global top 100 and target at global top 340 gives y1
                        // = 240; with height 60, y2 = 300.
                        int x1 = Math.abs(pRect.left - tRect.left);
                        int x2 = x1 + mTarget.get(mIndex).getWidth();
                        int y1 = Math.abs(pRect.top - tRect.top);
                        int y2 = y1 + mTarget.get(mIndex).getHeight();

                        if (x1 <= motionEvent.getX() && motionEvent.getX() <= x2 && y1 <= motionEvent.getY() && motionEvent.getY() <= y2) {
                            // Inside tap: the inside listener's result is returned, but the tour
                            // advances regardless.
                            ret = (mOnClickInsideListener.get(mIndex) == null)? false : mOnClickInsideListener.get(mIndex).onClick();
                            next();
                        } else {
                            // Outside tap: an outside listener returning true keeps the current
                            // step, while a null listener or a false result advances.
                            ret = (mOnClickOutsideListener.get(mIndex) == null)? false : mOnClickOutsideListener.get(mIndex).onClick();
                            if(!ret) {
                                next();
                            }
                        }
                    }
                }
                return ret;
            }
        });
    }

    /**
     * mShowing is set before attaching so touches are ignored until ShowTask has drawn the first
     * step.
     */
    public void show() {
        mShowing = true;
        mParent.addView(this, new android.widget.FrameLayout.LayoutParams(android.widget.RelativeLayout.LayoutParams.MATCH_PARENT, android.widget.RelativeLayout.LayoutParams.MATCH_PARENT));
        new ShowTask().execute();
    }

    public void next() {
        // After the last step the overlay is removed. Otherwise mIndex moves on, and a fully
        // transparent bitmap replaces the previous image so the old cut-out is not shown while the
        // next target is awaited.
        if((mIndex + 1) == mTarget.size()) {
            hide();
        } else {
            mShowing = true;
            mIndex++;

            android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(mParent.getWidth(), mParent.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
            android.graphics.Canvas canvas = new android.graphics.Canvas(bitmap);
            canvas.drawColor(android.graphics.Color.TRANSPARENT, android.graphics.PorterDuff.Mode.CLEAR);
            setImageBitmap(bitmap);

            new ShowTask().execute();
        }
    }

    public void hide() {
        // Removing only when attached makes repeated hide() calls harmless.
        if(mParent.indexOfChild(this) != -1) {
            mParent.removeView(this);
        }
    }

    public void setParent(ViewGroup parent) {
        mParent = parent;
    }

    public void setmMargin(int margin) {
        mMargin = margin;
    }

    public void setmTextSize(int textSize) {
        // Converts dp to pixels: textSize 16 at density 2.0 gives 32, and the int cast truncates
        // any fraction.
        mTextSize = (int) (textSize * getContext().getResources().getDisplayMetrics().density);
    }

    public void setmOutsideColor(int outsideColor) {
        mOutsideColor = outsideColor;
    }

    public void setmTextColor(int textColor) {
        mTextColor = textColor;
    }

    /**
     * Resolves the string resource, then delegates. Both listeners may be null, and wait is that
     * step's polling interval in milliseconds.
     */
    public void add(View target, int resId, @Nullable PRTutorialView.OnClickInsideListener onClickInsideListener, @Nullable PRTutorialView.OnClickOutsideListener onClickOutsideListener, int wait) {
        add(target, getResources().getString(resId), onClickInsideListener, onClickOutsideListener, wait);
    }

    public void add(View target, String text, @Nullable PRTutorialView.OnClickInsideListener onClickInsideListener, @Nullable PRTutorialView.OnClickOutsideListener onClickOutsideListener, int wait) {
        mTarget.add(target);
        mText.add(text);
        mOnClickInsideListener.add(onClickInsideListener);
        mOnClickOutsideListener.add(onClickOutsideListener);
        mInterval.add(wait);
    }

    public interface OnClickInsideListener {
        boolean onClick();
    }

    public interface OnClickOutsideListener {
        boolean onClick();
    }

    /**
     * Polls on a background thread until the current target reports a nonzero global bottom, then
     * draws the overlay on the UI thread.
     */
    @SuppressLint("StaticFieldLeak")
    private class ShowTask extends AsyncTask<Void, Void, Void> {

        private boolean isWait = true;

        @Override
        protected Void doInBackground(Void... voids) {
            // isWait is read here on the worker thread and written in onProgressUpdate on the UI
            // thread. Each pass sleeps at least 50 ms (a wait of 20 becomes 50, while 300 stays
            // 300), then asks the UI thread to check again.
            while(isWait) {
                try {
                    Thread.sleep((mInterval.get(mIndex) <= 50)?50:mInterval.get(mIndex));
                } catch (InterruptedException e) {
                    // 処理なし
                }

                publishProgress();
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            Rect r = new Rect();
            mTarget.get(mIndex).getGlobalVisibleRect(r);
            // A bottom of 0 is taken to mean the target is not laid out yet; any other value ends
            // the loop.
            isWait = (r.bottom == 0);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // A new bitmap the size of the parent is filled with the dim colour. The CLEAR
            // xfermode below then punches a transparent hole instead of painting over it.
            android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(mParent.getWidth(), mParent.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
            android.graphics.Canvas canvas = new android.graphics.Canvas(bitmap);
            canvas.drawColor(mOutsideColor);

            int half = bitmap.getWidth() / 2;

            android.graphics.Paint paint = new android.graphics.Paint();
            paint.setStyle(android.graphics.Paint.Style.FILL_AND_STROKE);
            paint.setAntiAlias(true);
            paint.setColor(android.graphics.Color.TRANSPARENT);
            paint.setXfermode(new android.graphics.PorterDuffXfermode(android.graphics.PorterDuff.Mode.CLEAR));
            paint.setTextSize(mTextSize);

            int x1, x2, y1, y2;

            android.graphics.Rect pRect = new Rect();
            mParent.getGlobalVisibleRect(pRect);

            android.graphics.Rect tRect = new Rect();
            mTarget.get(mIndex).getGlobalVisibleRect(tRect);
            x1 = Math.abs(pRect.left - tRect.left);
            x2 = x1 + mTarget.get(mIndex).getWidth();
            y1 = Math.abs(pRect.top - tRect.top);
            y2 = y1 + mTarget.get(mIndex).getHeight();

            int left, top, right, bottom;
            // Bounding box of the oval: the target enlarged by mMargin on each side. A 360-degree
            // drawArc with useCenter fills a full ellipse. Example: a 100x40 target at (50,200)
            // with margin 12 gives the oval (38,188)-(162,252).
            left = x1 - mMargin;
            top = y1 - mMargin;
            right = x2 + mMargin;
            bottom = y2 + mMargin;

            android.graphics.RectF arcRect = new android.graphics.RectF(left, top, right, bottom);
            canvas.drawArc(arcRect, 0, 360, true, paint); // Drawing Circle

            // Clamps the text's left edge into [mMargin, width/2 - mMargin] so a text column half
            // the bitmap wide stays on screen. Example: on a 1080-wide bitmap with margin 12, x1 =
            // 800 becomes 528.
            if (x1 < mMargin) {
                x1 = mMargin;
            } else if (x1 > (bitmap.getWidth() / 2 - mMargin)) {
                x1 = bitmap.getWidth() / 2 - mMargin;
            }

            String text = mText.get(mIndex);
            // This first pass only counts wrapped lines. A line breaks when the text from start
            // through i no longer fits in half - 2*mMargin, and the overflowing character starts
            // the next line. This paint has the same text size as the drawing paint, so both
            // passes break at the same places.
            int count = 0;
            int start = 0;
            for (int i = 0; i < text.length(); i++) {
                if (paint.measureText(text, start, i + 1) > (half - mMargin * 2)) {
                    count++;
                    start = i;
                }
            }
            // Counts the trailing partial line. After the loop start is always below text.length()
            // for non-empty text, so this adds one for any non-empty text and nothing for empty
            // text.
            if (start != text.length()) {
                count++;
            }

            // Text goes above the target if it fits, otherwise below it
            int topAbove = y1 - (mTextSize * count + mMargin * 2);
            // Example: mTextSize 32, two lines and margin 12 need 88 pixels, so a target with y1 =
            // 300 gets text from 212. With y1 = 50 the result is -38, which is below 12, so the
            // text goes at y2 instead.
            int textTop = y2;

            if (topAbove >= mMargin) {
                textTop = topAbove;
            }

            android.graphics.Paint textPaint = new android.graphics.Paint();
            textPaint.setStyle(android.graphics.Paint.Style.FILL_AND_STROKE);
            textPaint.setColor(mTextColor);
            textPaint.setTextSize(mTextSize);
            textPaint.setAntiAlias(true);

            // The second pass repeats the same break positions and draws each finished line.
            // drawText takes a baseline, so baselines step down by mTextSize.
            count = 0;
            start = 0;
            for (int i = 0; i < text.length(); i++) {
                if (textPaint.measureText(text, start, i + 1) > (half - mMargin * 2)) {
                    // Below the target, baselines start two line heights further down (count + 2).
                    // Above it, the first baseline sits at textTop + mMargin.
                    if (topAbove < mMargin) {
                        canvas.drawText(text.substring(start, i), (x1 + mMargin), (textTop + mMargin + mTextSize * (count + 2)), textPaint);
                    } else {
                        canvas.drawText(text.substring(start, i), (x1 + mMargin), (textTop + mMargin + mTextSize * (count)), textPaint);
                    }

                    count++;
                    start = i;
                }
            }

            // Draws the remainder after the last break, at the line index the loop reached.
            if (start != text.length()) {
                if (topAbove < mMargin) {
                    canvas.drawText(text.substring(start), (x1 + mMargin), (textTop + mMargin + mTextSize * (count + 2)), textPaint);
                } else {
                    canvas.drawText(text.substring(start), (x1 + mMargin), (textTop + mMargin + mTextSize * (count)), textPaint);
                }
            }

            setImageBitmap(bitmap);

            // Touch handling resumes now that the step is visible.
            mShowing = false;
        }
    }
}
