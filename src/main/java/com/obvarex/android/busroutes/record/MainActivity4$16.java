package com.obvarex.android.busroutes.record;

import android.content.DialogInterface;

/**
 * This dialog button runs no action of its own.
 */
final class MainActivity4$16 implements DialogInterface.OnClickListener {
    final MainActivity4 activity;
    
    MainActivity4$16(final MainActivity4 this$0) {
        this.activity = this$0;
    }
    
    @Override
    public final void onClick(final DialogInterface dialogInterface, final int which) {
    }
}
