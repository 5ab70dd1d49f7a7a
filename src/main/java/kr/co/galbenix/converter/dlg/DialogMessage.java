/*
 * Builds an AlertDialog with a title, a message and up to two buttons from values kept in the
 * fragment's arguments. Both public create overloads reach the private one. A message given by
 * resource id is stored under message_id with a null string, and a message given as text is stored
 * with id 0. onCreateDialog uses the id when it is set and the text otherwise. Button presses and
 * cancellation go to two separate listeners, each held in a field.
 */
package kr.co.galbenix.converter.dlg;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * A message with up to two buttons. The texts live in the arguments, so a dialog restored after
 * recreation shows them again; a 0 id means no title or no such button.
 */
public class DialogMessage extends DialogFragment {
    /**
     * Both listeners live only in fields, so a recreated fragment has neither until the owner sets
     * them again.
     */
    public DialogInterface.OnClickListener m_click_listener;
    public DialogInterface.OnCancelListener m_cancel_listener;

    public static DialogMessage create(int title, int message, int ok, int cancel, boolean cancelable) {
        // Here message is a string resource id and not text.
        return create(title, null, message, ok, cancel, cancelable);
    }

    public static DialogMessage create(int title, String message, int ok, int cancel, boolean cancelable) {
        return create(title, message, 0, ok, cancel, cancelable);
    }

    private static DialogMessage create(int title, String message, int message_id, int ok, int cancel, boolean cancelable) {
        Bundle args = new Bundle();
        args.putInt("title", title);
        args.putString("message", message);
        args.putInt("message_id", message_id);
        args.putInt("ok", ok);
        args.putInt("cancel", cancel);
        DialogMessage dlg = new DialogMessage();
        dlg.setArguments(args);
        dlg.setCancelable(cancelable);
        return dlg;
    }

    public void setOnClickListener(DialogInterface.OnClickListener listener) {
        m_click_listener = listener;
    }

    public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
        m_cancel_listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        if (args.getInt("title") != 0) builder.setTitle(args.getInt("title"));
        // Example: create(t, R.string.x, …) stores message_id R.string.x, so getString supplies
        // the message. create(t, "Done", …) stores 0, so "Done" is shown.
        builder.setMessage(args.getInt("message_id") != 0 ? getString(args.getInt("message_id")) : args.getString("message"));
        DialogInterface.OnClickListener click = (dialog, which) -> {
            if (m_click_listener != null) m_click_listener.onClick(dialog, which);
        };
        if (args.getInt("ok") != 0) builder.setPositiveButton(args.getInt("ok"), click);
        if (args.getInt("cancel") != 0) builder.setNegativeButton(args.getInt("cancel"), click);
        return builder.create();
    }

    /**
     * Reached only when the dialog is cancelled, by back or an outside touch while cancelable. A
     * button press dismisses the dialog and does not come here. super runs first so the fragment's
     * own cancel handling happens before the listener.
     */
    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        if (m_cancel_listener != null) m_cancel_listener.onCancel(dialog);
    }
}
