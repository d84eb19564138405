/*
 * TextView that always reports itself as focused and ignores focus-loss events. TextView runs
 * marquee scrolling only for a focused or selected view, so this keeps a marquee running.
 */
package com.mivorio.dev711371.app852507;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView
{
    public ScrollingTextView(Context context)
    {
        super(context);
    }

    public ScrollingTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ScrollingTextView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    /**
     * Always true, whatever the real focus state, so the marquee keeps running.
     */
    @Override
    public boolean isFocused()
    {
        return true;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect)
    {
        // Only focus gains reach TextView, so losing focus never stops the marquee.
        if (focused) super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }

    @Override
    public void onWindowFocusChanged(boolean focused)
    {
        // Window focus loss is dropped for the same reason.
        if (focused) super.onWindowFocusChanged(focused);
    }
}
