package kr.co.galbenix.converter.helper;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import kr.co.galbenix.converter.R;
import kr.co.galbenix.converter.adapter.FolderListAdapter;
import kr.co.galbenix.converter.filter.entity.Directory;
import kr.co.galbenix.converter.listener.IFolderSelectedListener;

/**
 * <Msg>
 * 폴더 리스트를 팝업으로 감춰서 사용하기 위한 helper 이다.
 * show, hide 를 설정할 수 있다.
 */
public class FolderListHelper {

    /**
     * initFolderListView must run first; fillData, hide, setListener and toggle use these fields
     * without null checks.
     */
    public PopupWindow      m_popup_window;
    public View             m_content_view;
    public RecyclerView     m_rv;

    public FolderListAdapter m_adapter;

    public View             m_anchor;

    /**
     * <Msg>
     * Folder List를 만들어주기 위한 함수이다.
     * @param list_data: 만들아할 폴더의 데이터 리스트
     */
    public void fillData(List<Directory> list_data) {
        m_adapter.refresh(list_data);
    }

    public void hide() {
        if (m_popup_window.isShowing()) {
            m_popup_window.dismiss();
        }
    }

    /**
     * <Msg>
     * 폴더 포함 내부 데이터를 만들기 위한 초기화 함수이다.
     * @param context: 폴더 부모가 되는 context를 넣어준다.
     */
    public void initFolderListView(Context context) {
        // Views are built once; later calls keep the popup made with the first context.
        if (m_popup_window == null) {
            m_content_view = LayoutInflater.from(context).inflate(R.layout.layout_folder_helper, null);
            m_rv = m_content_view.findViewById(R.id.rv_folder);

            m_adapter = new FolderListAdapter(context, new ArrayList<Directory>());
            m_rv.setAdapter(m_adapter);
            m_rv.setLayoutManager(new LinearLayoutManager(context));

            m_content_view.setFocusable(true);
            m_content_view.setFocusableInTouchMode(true);

            // Full width; height wraps the list.
            m_popup_window = new PopupWindow(m_content_view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            //폴더 팝업은 back key 를 예외로 한다.
            m_popup_window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // A focusable popup receives the back key, so back dismisses it; outside touches do
            // not.
            m_popup_window.setFocusable(true);
            m_popup_window.setOutsideTouchable(false);
            m_popup_window.setTouchable(true);

            // Runs on every dismissal, from back, hide or toggle, turning the anchor arrow down; a
            // non-TextView anchor makes the cast fail and is ignored.
            m_popup_window.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    try {
                        ((TextView) m_anchor).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_down, 0);
                    } catch (Exception e) { }
                }
            });

            m_popup_window.update();
        }
    }

    /**
     * <Msg>
     * 폴더선택이 되면 불러줄 객체를 선언해두는 함수이다.
     * @param listener : 선언해둘 리스너
     */
    public void setListener(IFolderSelectedListener listener) {
        m_adapter.setListener(listener);
    }

    /**
     * <Msg>
     * Folder를 show 혹은 hide해주기 위한 검사 함수이다.
     * @param anchor: anchor layout 기준으로 popup을 표시하기 위해서 anchor가 필요하다.
     */
    public void toggle(View anchor) {
        // Stored so the dismiss listener resets the same view's arrow.
        m_anchor = anchor;

        if (m_popup_window.isShowing()) {
            m_popup_window.dismiss();
        } else {
            // Shown under the anchor, whose arrow then points up.
            m_popup_window.showAsDropDown(anchor);
            try {
                ((TextView) anchor).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_up, 0);
            } catch (Exception e) { }
        }
    }

}
