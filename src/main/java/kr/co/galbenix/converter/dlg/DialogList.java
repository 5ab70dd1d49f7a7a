/*
 * Builds an AlertDialog list from a title id, an item array and a checked index kept in the
 * fragment's arguments. create forwards to createSingleChoice with PLAIN_LIST. onCreateDialog then
 * compares the stored index with that value to choose between a plain list and a single-choice
 * list, so one bundle key carries both the mode and the selection.
 */
package kr.co.galbenix.converter.dlg;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * A list of items, plain or single-choice; the listener gets the index of the item chosen. A 0
 * title id means no title.
 */
public class DialogList extends DialogFragment {
    /** The checked index that stands for a plain list, without choice marks. */
    public static final int PLAIN_LIST = -2;

    /**
     * Not kept in the arguments, so after recreation taps are ignored until the owner sets a
     * listener again.
     */
    public DialogInterface.OnClickListener m_click_listener;

    public static DialogList create(int title, String[] items) {
        return createSingleChoice(title, items, PLAIN_LIST);
    }

    /**
     * checked is the index shown as selected; -1 selects none.
     */
    public static DialogList createSingleChoice(int title, String[] items, int checked) {
        Bundle args = new Bundle();
        args.putInt("title", title);
        args.putStringArray("items", items);
        args.putInt("checked", checked);
        DialogList dlg = new DialogList();
        dlg.setArguments(args);
        return dlg;
    }

    public void setOnClickListener(DialogInterface.OnClickListener listener) {
        m_click_listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        if (args.getInt("title") != 0) builder.setTitle(args.getInt("title"));
        // which is the tapped row's index in items; tapping the third row gives 2.
        DialogInterface.OnClickListener click = (dialog, which) -> {
            if (m_click_listener != null) m_click_listener.onClick(dialog, which);
        };
        // -2 keeps the plain mode apart from -1, which the single-choice list already takes to
        // mean no row selected.
        if (args.getInt("checked") == PLAIN_LIST) {
            builder.setItems(args.getStringArray("items"), click);
        } else {
            // Unlike the plain list, a single-choice list stays open after a tap, so closing it is
            // up to the listener.
            builder.setSingleChoiceItems(args.getStringArray("items"), args.getInt("checked"), click);
        }
        return builder.create();
    }
}
