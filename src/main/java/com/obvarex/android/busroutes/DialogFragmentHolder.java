/*
 * Shows whatever Dialog the caller assigned to the public field before the fragment's dialog is
 * created.
 */
package com.obvarex.android.busroutes;

import android.app.Dialog;
import android.os.Bundle;

public final class DialogFragmentHolder extends android.support.v4.app.DialogFragment {
	public Dialog dialog = null;
	@Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        return dialog;
    }
}
