package kr.co.galbenix.converter.adapter;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import kr.co.galbenix.converter.listener.OnSelectStateListener;

/**
 * Base for list adapters that hold the caller's list by reference. Every mutator changes that list
 * in place and redraws everything via notifyDataSetChanged.
 */
public abstract class BaseAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    public Context mContext;
    public ArrayList<T> mList;
    public OnSelectStateListener<T> mListener;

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

    public void add(int position, T item) {
        mList.add(position, item);
        notifyDataSetChanged();
    }

    /**
     * Replaces the whole contents with this single item.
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

}
