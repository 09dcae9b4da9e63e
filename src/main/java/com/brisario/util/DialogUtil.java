/*
 * Builds a confirmation dialog for abandoning a payment. The positive button replaces the current
 * screen with a new HomeFragment, and the negative button only dismisses the dialog. The dialog is
 * created but not shown, so the caller must call show().
 */
package com.brisario.util;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.brisario.HomeFragment;
import com.brisario.MainActivity;
import com.brisario.R;

public class DialogUtil {
    public static AlertDialog createCancelTransaction(final Activity context) {
        return new AlertDialog.Builder(context).setTitle("Cancel this payment?")
                .setPositiveButton("Cancel Payment", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((MainActivity)context).setFragment(HomeFragment.newInstance());
                    }
                })
                .setNegativeButton(context.getString(R.string.no), null)
                .create();
    }
}
