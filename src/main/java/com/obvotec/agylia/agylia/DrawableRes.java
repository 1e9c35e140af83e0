/*
 * Gives each drawable resource id one or more names, so code can use either a descriptive alias or
 * the drawable's own name. Most drawables here have two or three names: for example, ic_like is
 * also likeOff and a. Changing what one alias points to leaves the other names on the old image.
 */
package com.obvotec.agylia.agylia;

/**
 * Drawables, by the names the code uses.
 */
public final class DrawableRes {
    public static final int a = R.drawable.ic_like;
    public static final int b = R.drawable.ic_like_filled;
    public static final int back_arrow = R.drawable.back_icon;
    public static final int back_icon = R.drawable.back_icon;
    /**
     * VideoLandingFragment passes bookmarkOn and bookmarkOff as the selected and unselected icons
     * of its bookmark button.
     */
    public static final int bookmarkOff = R.drawable.ic_bookmark;
    public static final int bookmarkOn = R.drawable.ic_bookmark_filled;
    public static final int disabledButton = R.drawable.disabled_rounded_button;
    public static final int disabled_rounded_button = R.drawable.disabled_rounded_button;
    public static final int enabledButton = R.drawable.rounded_button;
    public static final int ic_approved = R.drawable.ic_approved;
    public static final int ic_bookmark = R.drawable.ic_bookmark;
    public static final int ic_bookmark_filled = R.drawable.ic_bookmark_filled;
    public static final int ic_download = R.drawable.ic_download;
    public static final int ic_download_done = R.drawable.ic_download_done;
    public static final int ic_download_queued = R.drawable.ic_download_queued;
    public static final int ic_like = R.drawable.ic_like;
    public static final int ic_like_filled = R.drawable.ic_like_filled;
    public static final int ic_rejected = R.drawable.ic_rejected;
    /**
     * likeOn and likeOff are the like button's selected and unselected icons in
     * VideoLandingFragment.
     */
    public static final int likeOff = R.drawable.ic_like;
    public static final int likeOn = R.drawable.ic_like_filled;
    public static final int m = R.drawable.ic_bookmark_filled;
    public static final int n = R.drawable.ic_bookmark;
    public static final int outline_add_24 = R.drawable.outline_add_24;
    public static final int outline_remove_24 = R.drawable.outline_remove_24;
    public static final int rounded_button = R.drawable.rounded_button;
    public static final int s = R.drawable.rounded_button;
}
