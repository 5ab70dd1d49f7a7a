/*
 * Builds an AlertDialog around one EditText from values kept in the fragment's arguments, so a
 * dialog the FragmentManager recreates gets the same field, title and buttons back. create packs
 * the arguments, setOnClickListener stores the callback in a field, and onCreateDialog reads the
 * arguments back. Both buttons go through one lambda, which reads the field's text when a button
 * is pressed.
 */
package kr.co.galbenix.converter.dlg;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * A text field that starts with the given text; each button hands the text as typed to the
 * listener. A 0 id means no title, no hint or no such button.
 */
public class DialogInput extends DialogFragment {

    /**
     * which is the DialogInterface button constant, BUTTON_POSITIVE or BUTTON_NEGATIVE, so one
     * listener can tell the two buttons apart.
     */
    public interface OnClickListener {
        void onClick(DialogInterface dialog, int which, String text);
    }

    /**
     * Kept only in a field, not in the arguments, so a recreated fragment has no listener until
     * its owner sets one again; until then button presses still close the dialog but report
     * nothing.
     */
    public OnClickListener m_click_listener;
    public EditText m_edt_input;

    /**
     * lines becomes the field's maximum line count, and a value of 1 also makes it single-line.
     * cancelable goes to setCancelable, not to the bundle.
     */
    public static DialogInput create(int title, String text, int hint, int lines, int ok, int cancel, boolean cancelable) {
        Bundle args = new Bundle();
        args.putInt("title", title);
        args.putString("text", text);
        args.putInt("hint", hint);
        args.putInt("lines", lines);
        args.putInt("ok", ok);
        args.putInt("cancel", cancel);
        DialogInput dlg = new DialogInput();
        dlg.setArguments(args);
        dlg.setCancelable(cancelable);
        return dlg;
    }

    public void setOnClickListener(OnClickListener listener) {
        m_click_listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        m_edt_input = new EditText(requireContext());
        m_edt_input.setMaxLines(args.getInt("lines"));
        if (args.getInt("lines") == 1) m_edt_input.setSingleLine(true);
        if (args.getInt("hint") != 0) m_edt_input.setHint(args.getInt("hint"));
        m_edt_input.setText(args.getString("text"));

        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext()).setView(m_edt_input);
        if (args.getInt("title") != 0) builder.setTitle(args.getInt("title"));
        // The text is read when a button is pressed, not when the dialog is built, so the listener
        // gets what the user typed last.
        DialogInterface.OnClickListener click = (dialog, which) -> {
            if (m_click_listener != null) m_click_listener.onClick(dialog, which, m_edt_input.getText().toString());
        };
        if (args.getInt("ok") != 0) builder.setPositiveButton(args.getInt("ok"), click);
        if (args.getInt("cancel") != 0) builder.setNegativeButton(args.getInt("cancel"), click);
        return builder.create();
    }
}
