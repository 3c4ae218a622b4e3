/*
 * Puts the library's feedback fragment into the shared fragment-host layout, with the toolbar
 * acting as action bar. Its up arrow closes the screen.
 */
package com.obvarex.android.busroutes;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.obvarex.android.libcommonsv7.FeedbackFragment;

/**
 * Hosts the library's FeedbackFragment under the app's toolbar.
 */
public class FeedbackActivity2 extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applied before the layout is set, so the English setting reaches the inflated views.
        if (MyApplication.alwaysEnglish) AppUtils.forceEnglish(this);
        setContentView(R.layout.activity_fragment_host);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // A null saved state means a first start. On recreation the restored fragment is reused
        // instead of adding a duplicate.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.flFragment, new FeedbackFragment()).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home id is the toolbar's up arrow, which simply finishes this activity.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
