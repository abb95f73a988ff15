/*
 * Dialog fragment that keeps its title, message, button ids and labels in its arguments bundle and
 * rebuilds an AlertDialog from them in onCreateDialog. Every value is read back from the
 * arguments, so the framework can recreate the dialog through the no-argument constructor. The
 * host activity must implement OnAlertDialogFragmentListener, which onAttach checks and keeps.
 * Title and message are optional, and at most one button is added: a positive one that dismisses
 * the dialog.
 */
package com.zenvavel.base.util.compat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;

import java.util.List;

public class AlertDialogFragment extends DialogFragment {
    /**
     * Only the array constructor sets these fields; onCreateDialog reads the arguments bundle
     * instead.
     */
    private String title = null;
    private String message = null;
    private String[] buttonLabels = null;

    // OnAlertDialogFragmentListener instance
    OnAlertDialogFragmentListener onAlertDialogFragmentListener = null;

    /**
     * empty constructor
     */
    public AlertDialogFragment() {
    }


    /**
     * The lists are stored as the arrays that onCreateDialog reads. Only labels are checked here,
     * after the arguments are already stored.
     */
    public AlertDialogFragment(String title, String message, List<Integer> buttonIds, List<String> buttonLabels) {
        // put args in arguments
        setArguments(new Bundle());
        getArguments().putString("title", title);
        getArguments().putString("message", message);
        // An empty id list is stored as no ids, which onCreateDialog reads as no button.
        int[] ids = null;
        // Each Integer is unboxed, so a null element throws NullPointerException.
        if (buttonIds != null && !buttonIds.isEmpty()) {
            ids = new int[buttonIds.size()];
            for (int i = 0; i < ids.length; i++) {
                ids[i] = buttonIds.get(i);
            }
        }
        getArguments().putIntArray("button_ids", ids);
        // A null label list is stored as null and then rejected by the check below.
        getArguments().putStringArray("button_labels", buttonLabels == null ? null : buttonLabels.toArray(new String[0]));

        // check args
        if (buttonLabels == null || buttonLabels.isEmpty()) {
            throw new IllegalArgumentException("buttonLabels null");
        }

    }

    /**
     * Requires non-empty ids and labels and at least one id per label, so one id with two labels
     * throws; the arguments are stored before these checks run.
     */
    public AlertDialogFragment(String title, String message, int[] buttonIds, String[] buttonLabels) {
        this.title = title;
        this.message = message;
        this.buttonLabels = buttonLabels;

        // put args in arguments
        setArguments(new Bundle());
        getArguments().putString("title", title);
        getArguments().putString("message", message);
        getArguments().putIntArray("button_ids", buttonIds);
        getArguments().putStringArray("button_labels", buttonLabels);

        // check args
        if (buttonIds == null || buttonIds.length == 0) {
            throw new IllegalArgumentException("buttonIds null");
        }
        if (buttonLabels == null || buttonLabels.length == 0) {
            throw new IllegalArgumentException("buttonLabels null");
        }
        if (buttonIds.length < buttonLabels.length) {
            throw new IllegalArgumentException("buttonIds not enough for buttonLabels");
        }
    }


    // --------------------- PUBLIC INNER CLASS ---------------------
    /**
     * Listener that the hosting activity must implement.
     */
    public interface OnAlertDialogFragmentListener {
        public void onAlertDialogButtonClick();
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onAttach(android.app.Activity)
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the listener fails here, with a message that names
            // the activity.
            onAlertDialogFragmentListener = (OnAlertDialogFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnAlertDialogFragmentListener");
        }
    }


    /* (non-Javadoc)
     * @see android.support.v4.app.DialogFragment#onCreateDialog(android.os.Bundle)
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        String argString = getArguments().getString("title");
        // TextUtils.isEmpty also treats null as empty, so a missing or empty title leaves the
        // dialog without one.
        if (!TextUtils.isEmpty(argString)) {
            builder.setTitle(argString);
        }

        argString = getArguments().getString("message");
        if (!TextUtils.isEmpty(argString)) {
            builder.setMessage(argString);
        }

        // Only a single positive button is handled.
        int[] buttonIds = getArguments().getIntArray("button_ids");
        String[] buttonLabels = getArguments().getStringArray("button_labels");
        // A button is added only for a single id equal to BUTTON_POSITIVE: ids {BUTTON_POSITIVE}
        // with labels {"OK"} give one OK button, while ids {BUTTON_POSITIVE, BUTTON_NEGATIVE} give
        // none.
        if (buttonIds != null
                && buttonLabels != null
                && buttonIds.length <= 1
                && buttonIds[0] == AlertDialog.BUTTON_POSITIVE) {
            builder.setPositiveButton(buttonLabels[0], new android.content.DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }

        return builder.create();
    }


}
