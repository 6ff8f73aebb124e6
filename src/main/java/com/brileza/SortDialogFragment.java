/*
 * Shows a dialog with two sort choices, preselects the one given in the position argument, and on
 * OK passes the checked index to the SortListener set by the caller.
 */
package com.brileza;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ListView;

import cybetor.viddownloader.R;

public class SortDialogFragment extends DialogFragment {

    SortListener sortListener;

    /**
     * The listener must be set before OK is pressed, since okClickListener calls it directly.
     */
    public void setSortListener(SortListener sortListener) {
        this.sortListener = sortListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated with its activity (e.g. on rotation), the dialog has lost its listener: it
        // closes, and Sort in the menu opens a new one.
        if (sortListener == null) {
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The caller must supply arguments; a missing position key reads as 0, which preselects
        // Sort By Date.
        int position = getArguments().getInt("position");

        AlertDialog.Builder builder
                = new AlertDialog
                .Builder(getActivity(), R.style.CustomAlertDialogTheme);

        builder.setTitle("Sort Items By");

        final String[] sortOptions = {"Sort By Date", "Sort By Users"};

        // No click listener is given, so a tap only moves the check; the choice is read when OK is
        // pressed.
        builder.setSingleChoiceItems(sortOptions, position, null);

            builder.setPositiveButton("OK", okClickListener);
        builder.setNegativeButton(
                "Cancel",
                null);

        return builder.create();
    }

    DialogInterface.OnClickListener okClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            ListView listView = ((AlertDialog)dialog).getListView();

            // 0 means date and 1 users; ListView returns INVALID_POSITION when no item is checked.
            int checkedItemPosition = listView.getCheckedItemPosition();
            sortListener.onSortSelected(checkedItemPosition);

        }
    };

    interface SortListener {
        void onSortSelected(int position);
    }
}
