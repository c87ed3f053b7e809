/*
 * Subclasses IjkVideoView with the four standard View constructors, each passing its arguments
 * straight to the parent, so it can be declared in layouts and is the view type
 * VodPlayerController drives.
 */
package com.telmebex.yzbsdk;

import android.content.Context;
import android.util.AttributeSet;

import com.telmebex.player.media.sample.widget.media.IjkVideoView;

public class YZBVideoView extends IjkVideoView
{
    public YZBVideoView(Context context)
    {
        super(context);
    }

    public YZBVideoView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public YZBVideoView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    public YZBVideoView(Context context, AttributeSet attrs, int defStyleAttr,
                        int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
}
