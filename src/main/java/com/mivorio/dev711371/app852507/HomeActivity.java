/*
 * Shows the app's page titles from AppActivities in a plain list; a tap starts the page whose
 * class name AppActivities gives for the same position, so both lookups must share one order.
 */
package com.mivorio.dev711371.app852507;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's start (activity 000): lists the app's pages by title and opens the tapped one.
 */
public class HomeActivity extends MivorioActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ListView pages = (ListView) findViewById(R.id.pages);
        pages.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, AppActivities.getActivityNames(this)));
        pages.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Starts the page by class name rather than by class object, so the target is
                // resolved by name only when it is launched.
                startActivity(new Intent().setClassName(HomeActivity.this, AppActivities.getClassName(position)));
            }
        });
    }

    @Override
    protected void setContentView() {
        // The base class's onCreate calls this before the list is looked up, so findViewById in
        // onCreate finds R.id.pages.
        setContentView(R.layout.home_main);
    }
}
