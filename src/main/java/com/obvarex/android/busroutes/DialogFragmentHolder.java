package com.obvarex.android.busroutes;

import android.app.Dialog;

public final class DialogFragmentHolder extends android.support.v4.app.f {
	public Dialog dialog = null;
	@Override
    public final Dialog c() {
        return dialog;
    }
}
