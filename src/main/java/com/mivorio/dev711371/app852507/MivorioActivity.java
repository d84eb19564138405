/*
 * Common setup for the app's pages, which subclass it and override its hooks. onCreate records the
 * application context for NetworkUtils, calls the subclass's layout hook, installs the toolbar
 * when enabled and queues onDelayedAdLoad to run after the first layout pass. Up is handled here:
 * a page whose getParentClassNamesArray names a loadable class restarts that parent on top of the
 * back stack, and every page then finishes.
 */
package com.mivorio.dev711371.app852507;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's pages. onCreate lays the page out through the setContentView() hook, so a
 * page can look its views up right after super.onCreate, and sets the layout's toolbar as the
 * action bar. Up closes a detail screen and leads any other page back to its parent.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Tells whether the activity's parent, the first loadable class of getParentClassNamesArray(),
     * can be reached with Up.
     */
    public static class MaterialParentChecker {

        public boolean isReachable(Activity activity, String style) {
            // Ignores style; reachability depends only on whether some parent class name loads.
            return activity instanceof MivorioActivity && ((MivorioActivity) activity).getParentClass() != null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before any subclass code runs, so network checks made while the page is created
        // already have a context.
        NetworkUtils.setContext(this);

        setContentView();

        if (isToolbarEnabled()) {
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                // Shows the Up arrow only when the page asks for it; with the default false the
                // arrow stays hidden.
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }

        // Ads load once the page has been laid out and shown.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                // The post can run after the page has begun finishing, and the ad hook is then
                // skipped.
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // No colour swatch is taken from an image: -1 for both colours.
        onToolbarSwatchReady(-1, -1);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Detail screens just finish, returning to whatever opened them.
            if (!isDetailActivity()) {
                Class<?> parentClass = getParentClass();
                if (parentClass != null) {
                    // CLEAR_TOP reuses a parent already in the task and removes the pages above it
                    // instead of stacking a new copy.
                    startActivity(new Intent(this, parentClass).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                }
            }
            // Finishes in every case, including when no parent class loads.
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean showAll) {
        // Ignores the inflater and showAll and defers to the framework's version.
        return super.onCreateOptionsMenu(menu);
    }

    protected abstract void setContentView();

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        }
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected String getActivityTitleForAnalytics() {
        return null;
    }

    protected String getActivityTypeForAnalytics() {
        return null;
    }

    protected void onToolbarSwatchReady(int color, int textColor) {
    }

    public void onDelayedAdLoad() {
    }

    private Class<?> getParentClass() {
        for (String className : getParentClassNamesArray()) {
            try {
                // The first name that loads wins; names whose class is absent are skipped, and
                // when none loads the result is null.
                return Class.forName(className);
            } catch (ClassNotFoundException ignored) {
            }
        }
        return null;
    }
}
