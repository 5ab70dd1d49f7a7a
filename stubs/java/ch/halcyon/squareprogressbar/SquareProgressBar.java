// Stand-in for the square progress bar library (not served by any registry here): see README, "Stand-ins".
package ch.halcyon.squareprogressbar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import ch.halcyon.squareprogressbar.utils.PercentStyle;

/**
 * An image framed by a square border whose drawn length follows the progress (0 to 100), with the
 * percent in the middle while showProgress is on.
 */
public class SquareProgressBar extends FrameLayout {
    public final ImageView imageView;
    public final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public PercentStyle percentStyle = new PercentStyle(Paint.Align.CENTER, 40, true);
    public double progress;
    public boolean showProgress;
    public boolean roundedCorners;
    public float radius;

    public SquareProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        imageView = new ImageView(context);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.GREEN);
        setWidth(4);
        setWillNotDraw(false);
    }

    public ImageView getImageView() {
        return imageView;
    }

    public void setImageBitmap(Bitmap bitmap) {
        imageView.setImageBitmap(bitmap);
    }

    public void setImageScaleType(ImageView.ScaleType scaleType) {
        imageView.setScaleType(scaleType);
    }

    public void setProgress(double progress) {
        this.progress = progress;
        invalidate();
    }

    public double getProgress() {
        return progress;
    }

    public void showProgress(boolean show) {
        showProgress = show;
        invalidate();
    }

    public void setPercentStyle(PercentStyle style) {
        percentStyle = style;
        invalidate();
    }

    public void setColorRGB(int color) {
        borderPaint.setColor(color);
        invalidate();
    }

    /**
     * Border width in dp.
     */
    public void setWidth(int width) {
        borderPaint.setStrokeWidth(width * getResources().getDisplayMetrics().density);
        int padding = Math.round(borderPaint.getStrokeWidth());
        setPadding(padding, padding, padding, padding);
        invalidate();
    }

    public void setRoundedCorners(boolean rounded, float radius) {
        roundedCorners = rounded;
        this.radius = radius;
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        float half = borderPaint.getStrokeWidth() / 2;
        Path border = new Path();
        float r = roundedCorners ? radius : 0;
        border.addRoundRect(new RectF(half, half, getWidth() - half, getHeight() - half), r, r, Path.Direction.CW);
        PathMeasure measure = new PathMeasure(border, false);
        Path drawn = new Path();
        measure.getSegment(0, (float) (measure.getLength() * Math.max(0, Math.min(100, progress)) / 100), drawn, true);
        canvas.drawPath(drawn, borderPaint);
        if (showProgress) {
            textPaint.setTextAlign(percentStyle.align);
            textPaint.setTextSize(percentStyle.textSize);
            textPaint.setColor(percentStyle.textColor);
            String text = (int) progress + (percentStyle.percentSign ? "%" : "");
            canvas.drawText(text, getWidth() / 2f, (getHeight() - textPaint.ascent() - textPaint.descent()) / 2, textPaint);
        }
    }
}
