/*
 * Grid adapter for images that sizes every cell as a square one third of the usable screen width.
 * It loads each thumbnail through Glide and shows the file name under it. The cell size is
 * computed once in the constructor and applied to each new holder, so a change in display width
 * after construction is not picked up.
 */
package kr.co.galbenix.converter.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.nightonke.boommenu.Util;

import java.util.ArrayList;

import kr.co.galbenix.converter.R;
import kr.co.galbenix.converter.config.Constants;
import kr.co.galbenix.converter.filter.entity.ImageFile;
import kr.co.galbenix.converter.utils.Common;

public class ImagePickAdapter extends BaseAdapter<ImageFile, ImagePickAdapter.ViewHolder> {

    public int m_item_size;

    public ImagePickAdapter(Context context, ArrayList<ImageFile> list) {
        super(context, list);
        // 42 is converted by Common.getDimensionToPixel and taken off the display width as
        // horizontal spacing. For example, a width of 1080 px with 126 px of spacing gives (1080 −
        // 126) / 3 = 318 px per cell, and integer division drops any remainder.
        int spacing_horizontal = (int) Common.getDimensionToPixel(context, 42);
        m_item_size = (Common.getDisplayWidth(context) - spacing_horizontal) / 3;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.layout_item_images, parent, false);
        FrameLayout frame_layout = view.findViewById(R.id.fl_frame);

        ViewGroup.LayoutParams params = frame_layout.getLayoutParams();
        // Setting both sides to the same value forces a square cell whatever size the layout file
        // gives the frame.
        params.height = params.width = m_item_size;
        frame_layout.setLayoutParams(params);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        ImageFile item = mList.get(position);
        // Glide decodes the image at SIZE_THUMBNAIL dp square, center-cropped and without a fade.
        // Calling into on a recycled ImageView replaces the request it had before.
        Glide.with(mContext)
                .load(item.getPath())
                .dontAnimate()
                .apply(new RequestOptions().override(Util.dp2px(Constants.SIZE_THUMBNAIL), Util.dp2px(Constants.SIZE_THUMBNAIL)))
                .centerCrop()
                .into(holder.m_iv_thumb);

        holder.m_tv_name.setText(item.getName());
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView m_iv_thumb;
        public TextView m_tv_name;

        /**
         * The constructor is private, so only this adapter creates holders; the outer class
         * reaches it from onCreateViewHolder.
         */
        private ViewHolder(View view) {
            super(view);
            m_iv_thumb = view.findViewById(R.id.iv_thumb);
            m_tv_name = view.findViewById(R.id.tv_name);
        }
    }
}
