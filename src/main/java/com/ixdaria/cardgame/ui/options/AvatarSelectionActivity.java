package com.ixdaria.cardgame.ui.options;

import android.os.Bundle;
import android.view.MenuItem;

import com.ixdaria.android.view.AstarActivity;

/**
 * Hosts an AvatarSelectionFragment. The Serializable extra "delegate" (an
 * AvatarSelectionUIDelegate) is handed on to the fragment as its "delegate" argument.
 */
public class AvatarSelectionActivity extends AstarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupActionBar();

        // After recreation the fragment manager restores the fragment with its arguments.
        if (savedInstanceState == null) {
            Bundle arguments = new Bundle();
            arguments.putSerializable("delegate", getIntent().getSerializableExtra("delegate"));

            AvatarSelectionFragment fragment = new AvatarSelectionFragment();
            fragment.setArguments(arguments);

            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
