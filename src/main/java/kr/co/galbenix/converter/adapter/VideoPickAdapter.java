/*
 * Shows VideoFile entries from the base adapter's list as square grid cells, each with a
 * thumbnail, a formatted duration and a name. The cell size is computed once in the constructor
 * from the display width and applied to every inflated item frame. Glide loads thumbnails from the
 * video path. When that fails, a JPEG named after the video is decoded from the thumbnail
 * directory. If no such file exists, makeThumbnail is called and the bundled placeholder is shown
 * meanwhile.
 */
package kr.co.galbenix.converter.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.nightonke.boommenu.Util;

import java.io.File;
import java.util.ArrayList;

import kr.co.galbenix.converter.R;
import kr.co.galbenix.converter.config.Constants;
import kr.co.galbenix.converter.filter.entity.VideoFile;
import kr.co.galbenix.converter.utils.Common;

public class VideoPickAdapter extends BaseAdapter<VideoFile, VideoPickAdapter.ViewHolder> {

    /**
     * Side length in pixels of each square cell: the display width minus the pixel value
     * Common.getDimensionToPixel gives for 42, split three ways. Example: if the width is 1080 and
     * that value is 108, each cell is (1080 - 108) / 3 = 324.
     */
    public int m_item_size;

    public VideoPickAdapter(Context context, ArrayList<VideoFile> list) {
        super(context, list);

        m_item_size = (Common.getDisplayWidth(context) - (int)Common.getDimensionToPixel(context, 42)) / 3;
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        final VideoFile item = mList.get(position);

        // The image is decoded at the fixed thumbnail size converted by Util.dp2px and
        // center-cropped into the cell. dontAnimate avoids a cross-fade when a recycled cell
        // receives a new image.
        Glide.with(mContext).load(item.getPath())
                .dontAnimate()
                .apply(new RequestOptions().override(Util.dp2px(Constants.SIZE_THUMBNAIL), Util.dp2px(Constants.SIZE_THUMBNAIL)))
                .centerCrop()
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        // Fall back to a cached or FFmpeg-generated thumbnail
                        StringBuilder sb = new StringBuilder();
                        // The fallback path is THUMBNAIL_DEFAULT_DIR, a slash, the video name and
                        // ".jpg", so videos with the same name map to the same file.
                        sb.append(Constants.THUMBNAIL_DEFAULT_DIR);
                        sb.append("/");
                        sb.append(item.getName());
                        sb.append(".jpg");

                        Bitmap bitmap = null;
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        File file = new File(sb.toString());
                        if (!file.exists()) {
                            // FFmpeg runs off the main thread (see makeThumbnail).
                            makeThumbnail(holder, position, holder.m_iv_thumb, item.getPath(), sb.toString(), item.getDuration());
                        } else {
                            bitmap = BitmapFactory.decodeFile(file.getPath(), options);
                        }

                        // If decoding fails or no thumbnail is there yet, the bundled placeholder
                        // is shown instead.
                        if (bitmap != null) {
                            holder.m_iv_thumb.setImageBitmap(bitmap);
                        } else {
                            holder.m_iv_thumb.setImageResource(R.drawable.ic_thumb);
                        }
                        // Returning true tells Glide the failure is handled, so it leaves the
                        // target alone and the image set here stays.
                        return true;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        // Returning false lets Glide put the loaded drawable into the target as
                        // usual.
                        return false;
                    }
                })
                .into(holder.m_iv_thumb);

        holder.m_tv_duration.setText(Common.getFormatDuration(item.getDuration(), false));
        holder.m_tv_name.setText(item.getName());
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.layout_item_videos, parent, false);

        // Forcing width and height to m_item_size makes every cell the same square, whatever the
        // layout declares.
        FrameLayout layout_frame = view.findViewById(R.id.fl_frame);
        ViewGroup.LayoutParams params = layout_frame.getLayoutParams();
        params.width = m_item_size;
        params.height = m_item_size;
        layout_frame.setLayoutParams(params);

        return new ViewHolder(view);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public ImageView m_iv_thumb;
        public TextView m_tv_duration;
        public TextView m_tv_name;

        private ViewHolder(@NonNull View itemView) {
            super(itemView);

            m_iv_thumb = itemView.findViewById(R.id.iv_thumb);
            m_tv_duration = itemView.findViewById(R.id.tv_duration);
            m_tv_name = itemView.findViewById(R.id.tv_name);

            // Clips the item's content, including the thumbnail, to the outline its background
            // defines.
            itemView.setClipToOutline(true);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                }
            });
            // Returning true consumes long presses, so no further long-click handling runs for the
            // item.
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return true;
                }
            });
        }
    }

}
