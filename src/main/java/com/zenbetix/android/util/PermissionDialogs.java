/*
 * Builds and immediately shows the location-permission dialogs, leaving what each button does to
 * the caller's listener.
 */
package com.zenbetix.android.util;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.zenbetix.android.R;

public class PermissionDialogs {

    /**
     * Returns an already shown, non-cancelable dialog; one listener serves both buttons, so it
     * must tell them apart by its which argument.
     */
    public static AlertDialog buildLocationPermissionDialog(
            Context context,
            DialogInterface.OnClickListener listener) {
        return new AlertDialog.Builder(context, R.style.Theme_Stampo_Dialog)
            .setMessage(R.string.permission_location_explanation_message)
            .setNegativeButton(R.string.permission_location_explanation_negative_button, listener)
            .setPositiveButton(R.string.permission_location_explanation_positive_button, listener)
            .setCancelable(false)
            .show();
    }

    /**
     * Only the positive button reports to the listener; the negative button just dismisses, and
     * back presses or outside taps can't close it.
     */
    public static AlertDialog buildAlwaysDeniedDialog(
            Context context,
            DialogInterface.OnClickListener listener) {
        return new AlertDialog.Builder(context, R.style.Theme_Stampo_Dialog)
            .setTitle(R.string.permission_location_always_denied_title)
            .setMessage(R.string.permission_location_always_denied_message)
            .setNegativeButton(R.string.permission_location_always_denied_negative_button, null)
            .setPositiveButton(R.string.permission_location_always_denied_positive_button, listener)
            .setCancelable(false)
            .show();
    }
}
