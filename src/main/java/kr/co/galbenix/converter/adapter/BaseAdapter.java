/*
 * Generic RecyclerView adapter base that holds the caller's list by reference. Each mutator edits
 * that list and then calls notifyDataSetChanged, so the whole grid rebinds after any change.
 * Because the list is shared, changes made by the owner are visible to the adapter and the other
 * way round, which VideoPickActivity relies on. makeThumbnail gives subclasses a background FFmpeg
 * thumbnail render that posts its result back to the view.
 */
package kr.co.galbenix.converter.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.nightonke.boommenu.Util;
import com.orhanobut.logger.Logger;

import java.util.ArrayList;
import java.util.List;

import kr.co.galbenix.converter.config.Constants;
import kr.co.galbenix.converter.helper.FFmpegHelper;
import kr.co.galbenix.converter.listener.OnSelectStateListener;

public abstract class BaseAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    public Context mContext;
    public ArrayList<T> mList;
    public OnSelectStateListener<T> mListener;

    /**
     * The list is stored as given, not copied, and every later call assumes it is non-null.
     */
    public BaseAdapter(Context context, ArrayList<T> list) {
        super();
        mContext = context;
        mList = list;
    }

    public void add(T item) {
        mList.add(item);
        notifyDataSetChanged();
    }

    public void add(List<T> item) {
        mList.addAll(item);
        notifyDataSetChanged();
    }

    /**
     * Follows the List contract: a position outside 0..size throws IndexOutOfBoundsException.
     */
    public void add(int position, T item) {
        mList.add(position, item);
        notifyDataSetChanged();
    }

    /**
     * Replaces the contents inside the same list object, so anyone else holding the reference sees
     * the change.
     */
    public void refresh(T item) {
        mList.clear();
        mList.add(item);
        notifyDataSetChanged();
    }

    public void refresh(List<T> items) {
        mList.clear();
        mList.addAll(items);
        notifyDataSetChanged();
    }

    public List<T> getDataSet() {
        return mList;
    }

    public void setOnSelectStateListener(OnSelectStateListener<T> listener) {
        mListener = listener;
    }

    /**
     * Has FFmpeg write a missing cached thumbnail at 160dp square, off the main thread. Only a
     * result of RET_SUCCESS is treated as success; the file is then decoded there too and shown in
     * view, but only while holder still shows position.
     */
    public void makeThumbnail(final RecyclerView.ViewHolder holder, final int position, final ImageView view, final String video_path, final String thumb_path, final long duration) {
        // Each call starts its own thread, and nothing cancels it when the holder is recycled.
        new Thread(new Runnable() {
            @Override
            public void run() {
                int ret = FFmpegHelper.getThumbnail(video_path, thumb_path, duration, Util.dp2px(Constants.SIZE_THUMBNAIL), Util.dp2px(Constants.SIZE_THUMBNAIL));
                Logger.i("[getThumbnail] RET = " + ret);
                if (ret == FFmpegHelper.RET_SUCCESS) {
                    final Bitmap bitmap = BitmapFactory.decodeFile(thumb_path);
                    view.post(new Runnable() {
                        @Override
                        public void run() {
                            // A holder recycled for another row during the render would otherwise
                            // receive this row's image; a null bitmap from a failed decode is
                            // ignored.
                            if (bitmap != null && holder.getAdapterPosition() == position) {
                                view.setImageBitmap(bitmap);
                            }
                        }
                    });
                }
            }
        }).start();
    }

}
