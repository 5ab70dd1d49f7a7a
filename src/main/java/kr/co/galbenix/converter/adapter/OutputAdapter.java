/*
 * Drives a RecyclerView list that mixes OutputData entries and UnifiedNativeAd objects in one
 * ArrayList, giving each kind its own view type (0 for data rows, 1 for ads) and its own holder.
 * Selection state lives in a SparseBooleanArray keyed by list position. Every check, count and
 * select-all method skips positions that hold an ad, so ads can never be selected. While action
 * mode is on, data rows show a checkbox that reflects that state, and turning the mode off clears
 * all checks. A separately stored last-clicked item is highlighted on each bind by equality.
 */
package kr.co.galbenix.converter.adapter;

import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

import java.util.ArrayList;

import kr.co.galbenix.converter.R;
import kr.co.galbenix.converter.data.OutputData;
import kr.co.galbenix.converter.utils.FileUtils;

public class OutputAdapter extends RecyclerView.Adapter
{
    /**
     * Checked flags are keyed by list position rather than by item, and positions never put here
     * read as false.
     */
    public SparseBooleanArray m_checked_data;
    public ArrayList<Object>  m_al_datas;

    /**
     * Compared with equals() against each bound row to pick its background; while it is null, no
     * row is highlighted.
     */
    public Object  m_obj_last_clicked;
    /**
     * When true, data rows show their checkbox; setActionMode also clears the checks when this is
     * turned off.
     */
    public boolean m_b_actionmode;

    public OutputAdapter(ArrayList<Object> al_datas)
    {
        m_checked_data = new SparseBooleanArray();

        m_obj_last_clicked = null;
        m_b_actionmode = false;

        m_al_datas = al_datas;
    }

    /**
     * Copies the ad's assets into the views registered by UnifiedNativeAdViewHolder. The icon,
     * price, store, star rating and advertiser views are shown only when the ad supplies that
     * asset. Visibility is set explicitly in both branches, because a recycled ad view may still
     * be showing the previous ad's assets.
     */
    private void populateNativeAdView(UnifiedNativeAd nativeAd, UnifiedNativeAdView adView) {
        // Body and call-to-action views are hidden on every bind, but their text is still filled
        // in below.
        adView.getBodyView().setVisibility(View.GONE);
        adView.getCallToActionView().setVisibility(View.GONE);

        ((TextView)adView.getHeadlineView()).setText(nativeAd.getHeadline());
        ((TextView)adView.getBodyView()).setText(nativeAd.getBody());
        ((TextView)adView.getCallToActionView()).setText(nativeAd.getCallToAction());

        NativeAd.Image icon = nativeAd.getIcon();

        if (icon == null) {
            adView.getIconView().setVisibility(View.GONE);
        } else {
            ((ImageView)adView.getIconView()).setImageDrawable(icon.getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        }

        if (nativeAd.getPrice() == null) {
            adView.getPriceView().setVisibility(View.GONE);
        } else {
            adView.getPriceView().setVisibility(View.VISIBLE);
            ((TextView)adView.getPriceView()).setText(nativeAd.getPrice());
        }

        if (nativeAd.getStore() == null) {
            adView.getStoreView().setVisibility(View.GONE);
        } else {
            adView.getStoreView().setVisibility(View.VISIBLE);
            ((TextView)adView.getStoreView()).setText(nativeAd.getStore());
        }

        if (nativeAd.getStarRating() == null) {
            adView.getStarRatingView().setVisibility(View.GONE);
        } else {
            ((RatingBar)adView.getStarRatingView())
                    .setRating(nativeAd.getStarRating().floatValue());
            adView.getStarRatingView().setVisibility(View.VISIBLE);
        }

        if (nativeAd.getAdvertiser() == null) {
            adView.getAdvertiserView().setVisibility(View.GONE);
        } else {
            ((TextView)adView.getAdvertiserView()).setText(nativeAd.getAdvertiser());
            adView.getAdvertiserView().setVisibility(View.VISIBLE);
        }

        // Called last so the ad is attached to views that already hold its assets.
        adView.setNativeAd(nativeAd);
    }

    /**
     * Counts true entries in the checked array, skipping keys whose list item is an ad. Example:
     * entries {0:true, 2:false, 3:true} with an ad at position 3 give 1.
     */
    public int checkedCount()
    {
        int i_count = 0;

        if (m_checked_data != null)
        {
            for (int i = m_checked_data.size() - 1; i >= 0; i--)
            {
                if (m_al_datas.get(m_checked_data.keyAt(i)) instanceof UnifiedNativeAd) {
                    continue;
                }

                if (m_checked_data.get(m_checked_data.keyAt(i)))
                {
                    i_count++;
                }
            }
        }

        return i_count;
    }

    public void clearChecked()
    {
        if (m_checked_data != null)
        {
            m_checked_data.clear();
        }
    }

    public void clearNativeAds()
    {
        // Walks from the end, so removing an entry does not shift the indices still to be visited.
        for(int i =  m_al_datas.size() -1; i >= 0; i--){
            Object obj = m_al_datas.get(i);
            if (obj instanceof UnifiedNativeAd) {
                m_al_datas.remove(obj);
            }
        }
    }

    public SparseBooleanArray getCheckedData()
    {
        return m_checked_data;
    }

    /**
     * Number of non-ad items, unlike getItemCount, which counts ads too: 5 files and 2 ads give 5
     * here and 7 there.
     */
    public int getDataCount(){
        int count = 0;
        for(Object obj: m_al_datas) {
            if (obj instanceof UnifiedNativeAd) {
                continue;
            }
            count++;
        }

        return count;
    }

    public Object getItem(int position)
    {
        return m_al_datas.get(position);
    }

    @Override
    public int getItemCount()
    {
        return m_al_datas.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Type 1 selects the ad layout and holder in onCreateViewHolder and the ad branch in
        // onBindViewHolder; every other item is type 0.
        return m_al_datas.get(position) instanceof UnifiedNativeAd ? 1 : 0;
    }

    public Object getLastClicked()
    {
        return m_obj_last_clicked;
    }

    public boolean isActionMode()
    {
        return m_b_actionmode;
    }

    public boolean isChecked(int position)
    {
        if (m_checked_data != null)
        {
            return m_checked_data.get(position);
        }

        return false;
    }

    /**
     * True when every non-ad position is checked, so an empty list or one holding only ads also
     * returns true. A null list or null checked array returns false.
     */
    public boolean isCheckedAll()
    {
        if ((m_checked_data != null) && (m_al_datas != null))
        {
            int i_length = m_al_datas.size();

            for (int i = 0; i < i_length; i++)
            {
                if (m_al_datas.get(i) instanceof UnifiedNativeAd) {
                    continue;
                }

                if (m_checked_data.get(i) == false)
                {
                    return false;
                }
            }

            return true;
        }

        return false;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position)
    {
        // The holder's type was fixed by getItemViewType when it was created, so the casts below
        // match the item at this position.
        if (viewHolder.getItemViewType() == 0) {
            final OutputData data = (OutputData) getItem(position);

            // A null entry returns before the holder is touched, so its views keep whatever they
            // showed last.
            if (data == null)
            {
                return;
            }

            final ItemViewHolder holder = (ItemViewHolder) viewHolder;
            if (m_b_actionmode)
            {
                holder.m_cb_choose.setVisibility(View.VISIBLE);
                // The checkbox reads the position-keyed array, so its state follows the position,
                // not the OutputData object.
                holder.m_cb_choose.setChecked(isChecked(position));
            }
            else
            {
                holder.m_cb_choose.setVisibility(View.GONE);
            }

            // Background is set in both branches because holders are reused and would otherwise
            // keep another row's highlight.
            if (data.equals(m_obj_last_clicked))
            {
                holder.m_rl_root.setBackgroundColor(
                        ResourcesCompat.getColor(
                                holder.m_rl_root.getResources(), R.color.bg_selected, null));
            }
            else
            {
                holder.m_rl_root.setBackgroundColor(
                        ResourcesCompat.getColor(
                                holder.m_rl_root.getResources(), android.R.color.transparent, null));
            }

            holder.m_tv_name.setText(data.getname());
            holder.m_tv_size.setText(FileUtils.getFormatFileSize(data.getlength()));

        } else {
            UnifiedNativeAd nativeAd = (UnifiedNativeAd)getItem(position);
            UnifiedNativeAdView adView = ((UnifiedNativeAdViewHolder)viewHolder).getAdView();
            populateNativeAdView(nativeAd, adView);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        RecyclerView.ViewHolder viewHolder = null;

        // getItemViewType only yields 0 or 1; any other value would leave the returned holder
        // null.
        if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_item_output, parent, false);
            viewHolder = new ItemViewHolder(view);

        } else if (viewType == 1) {
            View unifiedNativeLayoutView = LayoutInflater.from(
                    parent.getContext()).inflate(R.layout.layout_adnative,
                    parent, false);
            viewHolder = new UnifiedNativeAdViewHolder(unifiedNativeLayoutView);
        }

        return viewHolder;
    }

    /**
     * Positions at or past the end of the list are ignored instead of throwing.
     */
    public void remove(int position)
    {
        if ((m_al_datas != null) && (m_al_datas.size() > position))
        {
            m_al_datas.remove(position);
        }
    }

    /**
     * Leaving action mode drops every checked flag, so entering it again starts with nothing
     * selected.
     */
    public void setActionMode(boolean b_actionmode)
    {
        m_b_actionmode = b_actionmode;

        if (!b_actionmode)
        {
            clearChecked();
        }
    }

    /**
     * Positions holding an ad are ignored, which keeps ads out of the selection.
     */
    public void setChecked(int position, boolean b_checked)
    {
        if (m_checked_data != null && (m_al_datas.get(position) instanceof UnifiedNativeAd == false))
        {
            m_checked_data.put(position, b_checked);
        }
    }

    /**
     * Writes the flag for every non-ad position; ad positions get no entry and so read as
     * unchecked.
     */
    public void setCheckedAll(boolean b_checked)
    {
        if ((m_checked_data != null) && (m_al_datas != null))
        {
            int i_length = m_al_datas.size();

            for (int i = 0; i < i_length; i++)
            {
                if (m_al_datas.get(i) instanceof UnifiedNativeAd) {
                    continue;
                }
                m_checked_data.put(i, b_checked);
            }
        }
    }

    /**
     * Only the list reference is replaced; checked flags and the last-clicked item stay as they
     * were.
     */
    public void setData(ArrayList<Object> al_datas)
    {
        m_al_datas = al_datas;
    }

    public void setLastClicked(Object obj_last_clicked)
    {
        m_obj_last_clicked = obj_last_clicked;
    }

    /**
     * Holds the row views of layout_item_output, looked up once so that binding does not search
     * the view tree each time.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder
    {
        public final CheckBox m_cb_choose;
        public final RelativeLayout m_rl_root;
        public final TextView m_tv_name;
        public final TextView m_tv_size;

        public ItemViewHolder(View itemView)
        {
            super(itemView);

            m_rl_root = itemView.findViewById(R.id.rl_root);
            m_cb_choose = itemView.findViewById(R.id.cb_choose);
            m_tv_name = itemView.findViewById(R.id.tv_name);
            m_tv_size = itemView.findViewById(R.id.tv_size);
        }
    }

}
