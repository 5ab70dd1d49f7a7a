/*
 * Draws a video trimming timeline on a seek bar: a strip of frame thumbnails, two draggable
 * handles marking a start and an end time, a border and dimmed shadow around the selection, a time
 * bubble while dragging, and a playhead line. onSizeChanged() derives the pixel layout and the
 * pixels-per-millisecond scale, builds the rects, starts thumbnail loading and reapplies the
 * stored range, while setDataSource() supplies the path and duration that scale and loading need.
 * A background thread fills m_bmp_list under that list's monitor and signals m_handler, and
 * handleMessage() answers any message with invalidate(). onTouchEvent() moves a handle within
 * limits, converts handle positions back to times and reports them through
 * OnTimeLineChangeListener.
 */
package kr.co.galbenix.converter.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.collection.LongSparseArray;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.orhanobut.logger.Logger;

import kr.co.galbenix.converter.R;
import kr.co.galbenix.converter.config.Constants;
import kr.co.galbenix.converter.helper.FFmpegHelper;
import kr.co.galbenix.converter.utils.Common;
import kr.co.galbenix.converter.utils.FileUtils;
import kr.co.galbenix.converter.utils.WeakRefHandler;

public class CutView extends AppCompatSeekBar implements Handler.Callback {

    /**
     * Shortest selectable span in milliseconds; it is multiplied by mProportion (pixels per
     * millisecond) to get the minimum pixel gap between handles.
     */
    public static final int MIN_CUT_TIME = 1000;

    // region PRIVATE VALUES
    public int m_n_width_root;
    /**
     * View width minus the side padding on both ends, and the full view height; both are set in
     * onSizeChanged().
     */
    public int m_n_height_root;

    public String m_str_video_path;

    public int m_n_min_cut_time = MIN_CUT_TIME;
    /**
     * Clip duration in milliseconds, the denominator of mProportion and the span split into
     * thumbnail frames.
     */
    public long m_l_adjust_duration;

    public int m_n_width_handle = 0;
    public int m_n_width_half_handle = 0;
    public int m_n_padding_root_left_right;
    public int m_n_padding_thumbnail_top_bottom;
    public int m_n_padding_handle_top_bottom = 0;
    /**
     * Width of the thumbnail strip between the two handles, which is the pixel span that maps to
     * the full duration.
     */
    public int m_n_width_thumbnail_trailer;
    public int m_n_height_thumbnail_trailer;
    public int m_n_width_indicated_time;
    public int m_n_height_indicated_time;
    public int m_n_padding_indicated_time_top;
    public int m_n_padding_indicated_time_left;

    public int m_n_width_slidebar = 0;
    public int m_n_width_half_slidebar = 0;

    /**
     * Pixels per millisecond of clip; mMinimumWidth is m_n_min_cut_time converted to pixels with
     * it.
     */
    public float mProportion = 0;
    public float mMinimumWidth;
    /**
     * Multiplier applied only to the time shown in the drag bubble, not to the times reported to
     * the listener.
     */
    public float m_f_speed = 1;
    /**
     * Touch point at ACTION_DOWN; each ACTION_MOVE offsets the handle by the distance from here.
     */
    public float m_f_touch_x = 0, m_f_touch_y = 0;

    /**
     * Left edge of the pressed handle at ACTION_DOWN, the base each ACTION_MOVE adds the finger
     * travel to.
     */
    public float m_f_prev_left_x = 0, m_f_prev_right_x = 0;

    /**
     * When true, getBitmap() starts no loading; setDataSource() sets it only when the same path is
     * given again.
     */
    public boolean m_b_loaded_thumbnails = false;
    public boolean m_b_audio = false;
    public boolean m_b_handle_left_pressed = false;
    public boolean m_b_handle_right_pressed = false;
    public boolean m_b_handle_moving = false;
    /**
     * Reset to true at the start of every load; a Glide failure clears it, which stops the Glide
     * loop and switches to the FFmpeg path.
     */
    public boolean m_b_is_hw_support = true;

    public long m_l_current_position;

    /**
     * Thumbnail tiles keyed by tile index, written by the loading thread and read by onDraw(), so
     * every access locks on this object.
     */
    public LongSparseArray<Bitmap> m_bmp_list = new LongSparseArray<>();

    public Bitmap m_bmp_handle_left;
    public Bitmap m_bmp_handle_right;
    public Bitmap m_bmp_handle_left_pressed;
    public Bitmap m_bmp_handle_right_pressed;
    public Bitmap m_bmp_slide_bar;
    public Bitmap m_bmp_indicated_time;

    public Paint m_paint_border;
    public Paint m_paint_shadow;
    public Paint m_paint_indicated_time;

    public int m_n_color_normal;
    public int m_n_color_pressed;

    /**
     * Gets an empty message after each tile is stored so the view redraws as tiles arrive.
     */
    public WeakRefHandler<CutView> m_handler = new WeakRefHandler<>(this);
    public OnTimeLineChangeListener m_listener;

    /**
     * All rects stay null until the first onSizeChanged() calls setRects(); the handle rects are
     * the touch targets.
     */
    public RectF m_rect_handle_left;
    public RectF m_rect_handle_right;
    public RectF m_rect_progressbar;
    public RectF m_rect_indicated_time;
    public RectF m_rect_border;

    /**
     * Times from the last drag, in milliseconds at the strip scale before m_f_speed is applied.
     */
    public int m_n_left_time;
    public int m_n_right_time;
    /**
     * Last values given to setRange(), reapplied after a resize.
     */
    public int m_n_start_time;
    public int m_n_end_time;
    // endregion


    public interface OnTimeLineChangeListener {
        /**
         * onPause() fires when a drag starts on a handle, onChanged() with both times on every
         * move of that drag, and onStart() when it ends or is cancelled.
         */
        public void onStart();
        public void onPause();
        public void onChanged(int start, int end);
    }

    /**
     * Delegates with a default style attribute of 0.
     */
    public CutView(@NonNull Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CutView(@NonNull Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Runs before any size is known, so only fixed sizes, bitmaps and colours are set here;
        // rects come later from onSizeChanged().
        init();
    }

    // region PRIVATE METHODS
    private void init() {
        // Converts the fixed sizes to pixels once through Common.getDimensionToPixel; the halves
        // are used to centre the playhead and place shadows.
        m_n_width_handle = (int)Common.getDimensionToPixel(getContext(), 18);
        m_n_width_half_handle = m_n_width_handle / 2;
        m_n_width_slidebar = (int)Common.getDimensionToPixel(getContext(), 9);
        m_n_width_half_slidebar = m_n_width_slidebar / 2;

        m_n_padding_thumbnail_top_bottom = (int) Common.getDimensionToPixel(getContext(), 2);
        m_n_padding_handle_top_bottom = (int)Common.getDimensionToPixel(getContext(), 2);

        m_n_padding_indicated_time_top = (int)Common.getDimensionToPixel(getContext(), 28);
        m_n_padding_indicated_time_left = (int)Common.getDimensionToPixel(getContext(), 12);
        m_n_width_indicated_time = (int)Common.getDimensionToPixel(getContext(), 50);
        m_n_height_indicated_time = (int)Common.getDimensionToPixel(getContext(), 26);

        m_n_padding_root_left_right = (int)Common.getDimensionToPixel(getContext(), 12);

        // The six overlay bitmaps are decoded once and stretched into their rects when drawn, so
        // their own pixel size does not set the layout.
        m_bmp_handle_left = BitmapFactory.decodeResource(getResources(), R.drawable.ic_cut_l);
        m_bmp_handle_right = BitmapFactory.decodeResource(getResources(), R.drawable.ic_cut_r);
        m_bmp_handle_left_pressed = BitmapFactory.decodeResource(getResources(), R.drawable.ic_cut_l_pressed);
        m_bmp_handle_right_pressed = BitmapFactory.decodeResource(getResources(), R.drawable.ic_cut_r_pressed);
        m_bmp_slide_bar = BitmapFactory.decodeResource(getResources(), R.drawable.ic_line_v);
        m_bmp_indicated_time = BitmapFactory.decodeResource(getResources(), R.drawable.ic_bubble);

        m_n_color_normal = ContextCompat.getColor(getContext(), R.color.bg_cut);
        m_n_color_pressed = ContextCompat.getColor(getContext(), R.color.bg_cut_pressed);
    }

    /**
     * Builds every rect at its rest position: handles at both ends of the root area, border
     * spanning the whole strip, a zero-width playhead and the bubble at the origin. Run again on
     * each width change, it discards any dragged positions until setRange() moves them.
     */
    private void setRects() {
        float border_thickness = Common.getDimensionToPixel(getContext(), 1);

        // The border is inset vertically by half its stroke so the 1-unit stroke sits inside the
        // handle height instead of being clipped at its edges.
        m_rect_border = new RectF(m_n_width_handle + m_n_padding_root_left_right, m_n_padding_handle_top_bottom + m_n_padding_indicated_time_top + border_thickness / 2,
                m_n_width_root - m_n_width_handle + m_n_padding_root_left_right, m_n_height_thumbnail_trailer - m_n_padding_handle_top_bottom - border_thickness / 2);

        m_rect_handle_left = new RectF(m_n_padding_root_left_right, m_n_padding_indicated_time_top + m_n_padding_handle_top_bottom,
                m_n_width_handle + m_n_padding_root_left_right, m_n_height_thumbnail_trailer - m_n_padding_handle_top_bottom);

        m_rect_handle_right = new RectF(m_n_width_root - m_n_width_handle + m_n_padding_root_left_right, m_n_padding_indicated_time_top + m_n_padding_handle_top_bottom,
                m_n_width_root + m_n_padding_root_left_right, m_n_height_thumbnail_trailer - m_n_padding_handle_top_bottom);

        // Zero width hides the playhead until setCurrentPosition() places it.
        m_rect_progressbar = new RectF(0, m_n_padding_indicated_time_top, 0, m_n_height_thumbnail_trailer);

        m_rect_indicated_time = new RectF(0, 0, m_n_width_indicated_time, m_n_height_indicated_time);

        // Paints are created only once, so later resizes keep their colour state, including the
        // pressed border colour.
        if (m_paint_border == null) {
            m_paint_border = new Paint();
            m_paint_border.setColor(m_n_color_normal);
            m_paint_border.setStrokeWidth(Common.getDimensionToPixel(getContext(), 1));
            m_paint_border.setStyle(Paint.Style.STROKE);
        }

        if (m_paint_shadow == null) {
            m_paint_shadow = new Paint();
            m_paint_shadow.setColor(Color.BLACK);
            m_paint_shadow.setAlpha(127);
            m_paint_shadow.setStyle(Paint.Style.FILL);
        }

        if (m_paint_indicated_time == null) {
            m_paint_indicated_time = new Paint();
            m_paint_indicated_time.setColor(ContextCompat.getColor(getContext(), R.color.txt_in_common));
            m_paint_indicated_time.setTextSize(Common.getDimensionToPixel(getContext(), 11));
            m_paint_indicated_time.setTextAlign(Paint.Align.CENTER);
        }
    }

    /**
     * Dims the strip from its start to the left handle's right edge, and from the middle of the
     * right handle to the strip end, with half-transparent black. It runs before the handles are
     * drawn, so the handles cover the part of each shadow under them.
     */
    private void drawShadow(Canvas canvas) {
        if (m_rect_handle_left != null && m_rect_handle_right != null) {
            RectF leftShadow = new RectF(m_n_width_handle + m_n_padding_root_left_right, m_n_padding_indicated_time_top + m_n_padding_thumbnail_top_bottom,
                    m_rect_handle_left.right, m_n_height_thumbnail_trailer - m_n_padding_thumbnail_top_bottom);
            canvas.drawRect(leftShadow, m_paint_shadow);

            RectF rightShadow = new RectF(m_rect_handle_right.right - m_n_width_half_handle, m_n_padding_indicated_time_top + m_n_padding_thumbnail_top_bottom,
                    m_n_width_root - m_n_width_handle + m_n_padding_root_left_right, m_n_height_thumbnail_trailer - m_n_padding_thumbnail_top_bottom);
            canvas.drawRect(rightShadow, m_paint_shadow);
        }
    }

    /**
     * Loads one tile per thumbnail width across viewWidth on a new thread, first with Glide and,
     * if a Glide load fails, again with FFmpegHelper from the first tile. Each stored tile
     * triggers a redraw.
     */
    private void getBitmap(final Context context, final int viewWidth) {
        m_b_is_hw_support = true;

        // Nothing is loaded without a path, when the same path is already loaded or when m_b_audio
        // is set.
        if (!TextUtils.isEmpty(m_str_video_path) && !m_b_loaded_thumbnails && !m_b_audio) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Tiles fill the strip height below the bubble area and inside the thumbnail
                    // padding, at a 1:1.5 width-to-height ratio.
                    final int height = m_n_height_thumbnail_trailer - m_n_padding_thumbnail_top_bottom * 2 - m_n_padding_indicated_time_top;
                    int width = (int)(height / 1.5f);
                    // With a tile height of 144 px the width is 96 px, so a 900 px strip needs
                    // ceil(9.375) = 10 tiles; a 60000 ms clip then gives a frameUnit of 6000 ms
                    // per tile.
                    final int number_thumb = (int) Math.ceil((float)viewWidth / width);
                    Logger.d("[getBitmap] number_thumb = " + number_thumb);
                    final long frameUnit = m_l_adjust_duration / number_thumb;  // ms

                    int sum = 0;
                    for (int i = 0; i < number_thumb; i++) {
                        try {
                            // Set by onLoadFailed() of an earlier tile; the remaining tiles are
                            // left to the fallback loop.
                            if (!m_b_is_hw_support)
                                break;

                            // Narrows the last tile to the room left: after nine 96 px tiles sum
                            // is 864, so on a 900 px strip the tenth tile is 36 px wide.
                            if (sum + width > m_n_width_thumbnail_trailer) {
                                width = m_n_width_thumbnail_trailer - sum;
                            }

                            // submit().get() blocks until Glide decodes the frame, which is why
                            // this runs off the UI thread; a failed load makes get() throw into
                            // the catch below.
                            Bitmap bmp = Glide.with(context)
                                    .asBitmap()
                                    .load(m_str_video_path)
                                    .listener(new RequestListener<Bitmap>() {
                                        @Override
                                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                                            Logger.e("[getBitmap][onLoadFailed]");
                                            // Returning false from both callbacks leaves Glide's
                                            // normal delivery and failure handling in place.
                                            m_b_is_hw_support = false;
                                            return false;
                                        }

                                        @Override
                                        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                                            Logger.e("[getBitmap][onResourceReady]");
                                            return false;
                                        }
                                    })
                                    .override(width, height)
                                    .centerCrop()
                                    .frame(frameUnit * i * 1000)  // microseconds
                                    .submit()
                                    .get();

                            // Stored under the list lock so onDraw() never reads the list
                            // mid-update.
                            synchronized (m_bmp_list) {
                                m_bmp_list.put(i, bmp);
                            }
                            m_handler.sendEmptyMessage(0);

                            // Advances only after a tile is stored, so a failed tile does not use
                            // up strip width.
                            sum += width;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // Glide tiles already stored are dropped so the strip is rebuilt entirely by
                    // the fallback.
                    if (!m_b_is_hw_support) {
                        synchronized (m_bmp_list) {
                            m_bmp_list.clear();
                        }
                        int sum1 = 0;

                        for (int i = 0; i < number_thumb; i++) {
                            try {
                                if (sum1 + width > m_n_width_thumbnail_trailer) {
                                    width = m_n_width_thumbnail_trailer - sum1;
                                }

                                StringBuilder filePath = new StringBuilder();
                                // Each frame is written to a jpg under
                                // Constants.THUMBNAIL_TRAILER_DIR named after the video file name
                                // followed by the tile index.
                                filePath.append(Constants.THUMBNAIL_TRAILER_DIR).append("/").append(FileUtils.getNameFromPath(m_str_video_path)).append(i).append(".jpg");

                                // The result is only logged; the file is decoded whether or not it
                                // succeeded.
                                int result = FFmpegHelper.getThumbnail(m_str_video_path, filePath.toString(), frameUnit * i * 2, width, height);

                                Logger.d("[getBitmap] PATH = " + filePath.toString() + ", RET = " + result);

                                // 썸네일 화면에 표시
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                // A failed decode stores null, which onDraw() skips.
                                Bitmap bitmap = BitmapFactory.decodeFile(filePath.toString(), options);
                                synchronized (m_bmp_list) {
                                    m_bmp_list.put(i, bitmap);
                                }
                                m_handler.sendEmptyMessage(0);

                                sum1 += width;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            });
            // The thread is not kept, so a load already running is not stopped by a later call.
            thread.start();
        }
    }

    /**
     * Uses a speed of 1, so the bubble shows plain strip times.
     */
    public void setDataSource(@NonNull String videoPath, int duration) {
        setDataSource(videoPath, duration, 1.0f);
    }

    /**
     * Setting the same path again keeps the current tiles and blocks reloading; a new path clears
     * them so getBitmap() starts over.
     */
    public void setDataSource(@NonNull String videoPath, int duration, float speed) {
        if (!TextUtils.isEmpty(m_str_video_path) && m_str_video_path.equals(videoPath)) {
            m_b_loaded_thumbnails = true;
        } else {
            m_b_loaded_thumbnails = false;
            synchronized (m_bmp_list) {
                m_bmp_list.clear();
            }
        }

        m_str_video_path = videoPath;
        m_l_adjust_duration = duration;
        // Before the first layout m_n_width_thumbnail_trailer is 0, so mProportion is 0 here until
        // onSizeChanged() recomputes it.
        mProportion = (float)m_n_width_thumbnail_trailer / duration;
        m_n_min_cut_time = MIN_CUT_TIME;
        mMinimumWidth = m_n_min_cut_time * mProportion;
        m_f_speed = speed;

        // Before layout the strip width is unknown, so loading waits for onSizeChanged().
        if (m_n_width_thumbnail_trailer > 0)
            getBitmap(getContext(), m_n_width_thumbnail_trailer);
    }
    // endregion

    // region PUBLIC METHODS
    public void setOnTimeLineChangeListener(OnTimeLineChangeListener listener) {
        m_listener = listener;
    }

    /**
     * Places the playhead centred on the strip point for a position in milliseconds.
     */
    public void setCurrentPosition(int position) {
        // Ignored while a handle is held, so playback updates do not fight a drag; the playhead is
        // hidden then anyway.
        if (m_rect_progressbar != null && !m_b_handle_left_pressed && !m_b_handle_right_pressed) {
            // At 0.015 px/ms, 10000 ms is 150 px; with a 54 px handle, 36 px padding and a 27 px
            // bar (half 13), left = 54 + 36 + 150 - 13 = 227 and right = 254.
            int progress = Math.round(position * mProportion);

            m_rect_progressbar.left = m_n_width_handle + m_n_padding_root_left_right + progress - m_n_width_half_slidebar;
            m_rect_progressbar.right = m_rect_progressbar.left + m_n_width_slidebar;
        }

        invalidate();
    }

    /**
     * startTime places the left handle so its right edge sits at that time on the strip. endTime
     * places the right handle so its left edge sits at that time. Both are kept so onSizeChanged()
     * can reapply them, and the playhead stays hidden until the next setCurrentPosition().
     */
    public void setRange(int startTime, int endTime) {
        m_n_start_time = startTime;
        m_n_end_time = endTime;

        // Before the first onSizeChanged() the rects are null and only the stored times take
        // effect later.
        if (m_rect_handle_left != null) {
            m_rect_handle_left.left = m_n_padding_root_left_right + Math.round(startTime * mProportion);
            m_rect_handle_left.right = m_rect_handle_left.left + m_n_width_handle;

            // The border's sides track the inner edges of the handles, so it frames exactly the
            // selected span.
            m_rect_border.left = m_rect_handle_left.right;
        }

        if (m_rect_handle_right != null) {
            m_rect_handle_right.left = m_n_padding_root_left_right + Math.round(endTime * mProportion) + m_n_width_handle;
            m_rect_handle_right.right = m_rect_handle_right.left + m_n_width_handle;

            m_rect_border.right = m_rect_handle_right.left;
        }

        if (m_rect_progressbar != null) {
            m_rect_progressbar.left = 0;
            m_rect_progressbar.right = 0;
        }

        invalidate();
    }
    // endregion

    @Override
    public void onDetachedFromWindow() {
        // The handle, playhead and bubble bitmaps are recycled and nulled on detach.
        if (m_bmp_handle_left != null) {
            m_bmp_handle_left.recycle();
            m_bmp_handle_left = null;
        }

        if (m_bmp_handle_right != null) {
            m_bmp_handle_right.recycle();
            m_bmp_handle_right = null;
        }

        if (m_bmp_handle_left_pressed != null) {
            m_bmp_handle_left_pressed.recycle();
            m_bmp_handle_left_pressed = null;
        }

        if (m_bmp_handle_right_pressed != null) {
            m_bmp_handle_right_pressed.recycle();
            m_bmp_handle_right_pressed = null;
        }

        if (m_bmp_slide_bar != null) {
            m_bmp_slide_bar.recycle();
            m_bmp_slide_bar = null;
        }

        if (m_bmp_indicated_time != null) {
            m_bmp_indicated_time.recycle();
            m_bmp_indicated_time = null;
        }

        // Tiles are only removed from the list, not recycled.
        if (m_bmp_list != null) {
            synchronized (m_bmp_list) {
                m_bmp_list.clear();
            }
        }

        super.onDetachedFromWindow();
    }

    /**
     * Paints in layers: thumbnails, border, shadow, handles, bubble and playhead, then the seek
     * bar's own drawing on top.
     */
    @Override
    public void onDraw(Canvas canvas) {
        // draw thumbnails; the loading thread fills the tiles, so they are read under its lock
        synchronized (m_bmp_list) {
            if (m_bmp_list.size() > 0) {
                int size = m_bmp_list.size();
                int x = 0;

                for (int i = 0; i < size; i++) {
                    // Tiles are looked up by index 0 to size - 1; a missing key gives null and is
                    // skipped.
                    Bitmap bitmap = m_bmp_list.get(i);

                    if (bitmap != null) {
                        // Tiles are laid edge to edge from the strip start, each advancing x by
                        // its own width, so a narrowed last tile ends at the strip end.
                        int startX = m_n_width_handle + x;

                        int width = bitmap.getWidth();
                        // draw bitmap
                        if (!bitmap.isRecycled()) {
                            canvas.drawBitmap(bitmap, startX + m_n_padding_root_left_right, m_n_padding_indicated_time_top + m_n_padding_thumbnail_top_bottom, null);

                            x += width;
                        }
                    }
                }
            }
        }

        // draw border and shadow
        if (m_rect_border != null) {
            canvas.drawRect(m_rect_border, m_paint_border);

            // draw shadow
            drawShadow(canvas);
        }

        // draw left handle
        if (m_rect_handle_left != null) {
            // The pressed bitmaps are used for both handles while either one is dragged.
            canvas.drawBitmap(m_b_handle_moving ? m_bmp_handle_left_pressed : m_bmp_handle_left, null, m_rect_handle_left, null);
        }

        // draw right handle
        if (m_rect_handle_right != null)
            canvas.drawBitmap(m_b_handle_moving ? m_bmp_handle_right_pressed : m_bmp_handle_right, null, m_rect_handle_right, null);

        // draw indicator
        if (m_rect_indicated_time != null && (m_b_handle_left_pressed || m_b_handle_right_pressed) && m_b_handle_moving) {
            int cx = (int) m_rect_indicated_time.centerX();
            int cy = (int) m_rect_indicated_time.centerY();
            // After ACTION_DOWN the bubble rect is zero-width at x 0, so the bubble stays hidden
            // until the first move places it.
            if (cx > 0) {
                canvas.drawBitmap(m_bmp_indicated_time, null, m_rect_indicated_time, null);

                int time = m_b_handle_left_pressed ? m_n_left_time : m_n_right_time;
                // The bubble shows the time scaled by m_f_speed: at speed 2, a left time of 5000
                // ms is shown as 10000 ms.
                time = Math.round(time * m_f_speed);
                canvas.drawText(Common.getFormatDuration(time, true), cx, cy, m_paint_indicated_time);
            }
        }

        // draw progress bar
        if (m_rect_progressbar != null && !m_b_handle_left_pressed && !m_b_handle_right_pressed) {
            // Hidden while a handle is held.
            canvas.drawBitmap(m_bmp_slide_bar, null, m_rect_progressbar, null);
        }

        // Seek bar drawing runs last, so anything it paints lies over the timeline.
        super.onDraw(canvas);
    }

    /**
     * The existing comment covers the order; example numbers for the derived values follow.
     */
    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Layout is rebuilt only when the width changes, since every x position and the thumbnail
        // count depend on it. setRects() must run before setRange(), which moves the rects it
        // creates. The stored range is reapplied so the handles keep their times at the new
        // scale.
        if (w != oldw) {
            // For w = 1080 with 36 px padding and a 54 px handle: root width 1008, strip width
            // 1008 - 108 = 900, and a 60000 ms clip gives 0.015 px/ms and a minimum gap of 15 px.
            m_n_width_root = w - m_n_padding_root_left_right * 2;
            m_n_height_root = h;
            m_n_width_thumbnail_trailer = m_n_width_root - m_n_width_handle * 2;
            m_n_height_thumbnail_trailer = m_n_height_root;
            // Before setDataSource() the duration is 0, so this float division gives infinity
            // rather than throwing.
            mProportion = (float)m_n_width_thumbnail_trailer / m_l_adjust_duration;
            mMinimumWidth = m_n_min_cut_time * mProportion;

            setRects();

            getBitmap(getContext(), m_n_width_thumbnail_trailer);

            setRange(m_n_start_time, m_n_end_time);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only presses that land on a handle start a drag; the whole gesture is consumed from then
        // on.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                m_f_touch_x = event.getX();
                m_f_touch_y = event.getY();

                // The left handle is tested first, so a touch inside both rects picks it; a touch
                // on neither returns false, so the rest of that gesture is not delivered here.
                if (m_rect_handle_left.contains(m_f_touch_x, m_f_touch_y)) {
                    m_b_handle_left_pressed = true;
                    m_f_prev_left_x = m_rect_handle_left.left;
                } else if (m_rect_handle_right.contains(m_f_touch_x, m_f_touch_y)) {
                    m_b_handle_right_pressed = true;
                    m_f_prev_right_x = m_rect_handle_right.left;
                } else
                    return false;

                // Parks the bubble at zero width so it is not drawn at its old position before the
                // first move.
                m_rect_indicated_time.left = 0;
                m_rect_indicated_time.right = 0;

                // The pressed border colour shows while dragging; ACTION_UP and ACTION_CANCEL
                // restore the normal one.
                m_paint_border.setColor(m_n_color_pressed);

                if (m_listener != null) {
                    // Lets the owner pause playback for the drag; onStart() is paired with it at
                    // the end of the gesture.
                    m_listener.onPause();
                }

                m_b_handle_moving = true;

                break;
            }
            case MotionEvent.ACTION_MOVE: {
                float x = event.getX();

                // Moves without a pressed handle are ignored.
                if (!m_b_handle_left_pressed && !m_b_handle_right_pressed)
                    break;

                if (m_b_handle_left_pressed) {
                    // A handle follows the finger by the distance moved since ACTION_DOWN,
                    // starting from where the handle was at that moment. The left handle may not
                    // go before the padding, nor closer to the right handle than mMinimumWidth. If
                    // the clip is too short for that gap, the padding wins.
                    float moveLeft = m_f_prev_left_x + (x - m_f_touch_x);
                    if (moveLeft < m_n_padding_root_left_right)
                        moveLeft = m_n_padding_root_left_right;
                    else if (moveLeft > m_rect_handle_right.left - m_n_width_handle - mMinimumWidth) {
                        // With the right handle's left at 600 px, a 54 px handle and a 15 px
                        // minimum gap, the left handle's left edge can go no further than 531 px.
                        moveLeft = m_rect_handle_right.left - m_n_width_handle - mMinimumWidth;
                        if (moveLeft < m_n_padding_root_left_right)
                            moveLeft = m_n_padding_root_left_right;
                    }

                    m_rect_handle_left.left = moveLeft;
                    m_rect_handle_left.right = m_rect_handle_left.left + m_n_width_handle;

                    m_rect_border.left = m_rect_handle_left.right;

                    // The bubble sits just left of the handle's left edge so its text lines up
                    // with the handle.
                    m_rect_indicated_time.left = m_rect_handle_left.left - m_n_padding_indicated_time_left;
                    m_rect_indicated_time.right = m_rect_indicated_time.left + m_n_width_indicated_time;
                } else {
                    // The right handle stops at the end of the root area and keeps mMinimumWidth
                    // of strip after the left handle's right edge.
                    float moveRight = m_f_prev_right_x + (x - m_f_touch_x);
                    // With root width 1008, a 54 px handle and 36 px padding, the right handle's
                    // left edge stops at 990 px, the strip end.
                    if (moveRight > m_n_width_root - m_n_width_handle + m_n_padding_root_left_right)
                        moveRight = m_n_width_root - m_n_width_handle + m_n_padding_root_left_right;
                    else if (moveRight < m_rect_handle_left.right + mMinimumWidth) {
                        moveRight = m_rect_handle_left.right + mMinimumWidth;
                        if (moveRight > m_n_width_root - m_n_width_handle)
                            moveRight = m_n_width_root - m_n_width_handle + m_n_padding_root_left_right;
                    }

                    m_rect_handle_right.left = moveRight;
                    m_rect_handle_right.right = m_rect_handle_right.left + m_n_width_handle;

                    m_rect_border.right = m_rect_handle_right.left;

                    // The bubble is shifted left by twice the padding for the right handle, so it
                    // stays nearer the selection.
                    m_rect_indicated_time.left = m_rect_handle_right.left - m_n_padding_indicated_time_left * 2;
                    m_rect_indicated_time.right = m_rect_indicated_time.left + m_n_width_indicated_time;
                }

                // Inverse of setRange(): the left time is the left handle's offset past the
                // padding, and the right time is measured from the right handle's left edge less
                // one handle width. At 0.015 px/ms, a left handle 150 px past the padding reads
                // 10000 ms.
                m_n_left_time = Math.round((m_rect_handle_left.left - m_n_padding_root_left_right) / mProportion);
                // The same scale as setRange() is used in reverse, so reapplying these times after
                // a resize puts the handles back at the same strip points.
                m_n_right_time = Math.round((m_rect_handle_right.left - m_n_width_handle - m_n_padding_root_left_right) / mProportion);

                invalidate();

                // Reported on every move, in strip milliseconds without m_f_speed.
                if (m_listener != null)
                    m_listener.onChanged(m_n_left_time, m_n_right_time);

                break;
            }
            // Both ending actions clear the drag state the same way, so a cancelled gesture also
            // restores the normal look and restarts through onStart().
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                m_b_handle_left_pressed = false;
                m_b_handle_right_pressed = false;

                // The playhead stays hidden until the next setCurrentPosition() call.
                m_rect_progressbar.left = 0;
                m_rect_progressbar.right = 0;

                m_rect_indicated_time.left = 0;
                m_rect_indicated_time.right = 0;

                m_paint_border.setColor(m_n_color_normal);

                m_b_handle_moving = false;

                invalidate();

                if (m_listener != null)
                    m_listener.onStart();

                break;
            }
        }

        // Every event that reaches here after a handle press is consumed.
        return true;
    }

    /**
     * Any message means a tile was stored, so it only redraws; returning false reports the message
     * as not handled.
     */
    @Override
    public boolean handleMessage(Message msg) {

        invalidate();

        return false;
    }
}
