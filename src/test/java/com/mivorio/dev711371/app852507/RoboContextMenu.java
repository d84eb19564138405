/*
 * Lets a test pass the screens a ContextMenu backed by Robolectric's RoboMenu, so
 * onCreateContextMenu adds real items that findItem returns; every header setter keeps nothing and
 * returns this so that calls can be chained.
 */
package com.mivorio.dev711371.app852507;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.ContextMenu;
import android.view.View;

import org.robolectric.fakes.RoboMenu;

/** A context menu for the screens to build, as the long press on a row or control shows it. */
final class RoboContextMenu extends RoboMenu implements ContextMenu {
    RoboContextMenu(Context context) {
        super(context);
    }

    @Override
    public ContextMenu setHeaderTitle(int titleRes) {
        return this;
    }

    @Override
    public ContextMenu setHeaderTitle(CharSequence title) {
        return this;
    }

    @Override
    public ContextMenu setHeaderIcon(int iconRes) {
        return this;
    }

    @Override
    public ContextMenu setHeaderIcon(Drawable icon) {
        return this;
    }

    @Override
    public ContextMenu setHeaderView(View view) {
        return this;
    }

    @Override
    public void clearHeader() {
    }
}
