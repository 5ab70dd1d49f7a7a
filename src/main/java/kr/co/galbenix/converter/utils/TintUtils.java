/*
 * Applies one color tint to seek bars and menu icons. tintMenuIcons walks every item of a menu and
 * hands each one to tintMenuItemIcon, which tints that item's icon.
 */
package kr.co.galbenix.converter.utils;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.SeekBar;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.core.graphics.drawable.DrawableCompat;

public class TintUtils {
    public static void setTint(@NonNull SeekBar seekBar, @ColorInt int color) {
        ColorStateList stateList = ColorStateList.valueOf(color);

        // Below API 21 the seek bar keeps its default colors, because these tint-list setters
        // don't exist there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            seekBar.setThumbTintList(stateList);
            seekBar.setProgressTintList(stateList);
        }
    }

    public static void tintMenuIcons(Menu menu, int color) {
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            tintMenuItemIcon(color, item);
        }
    }

    public static void tintMenuItemIcon(int color, MenuItem item) {
        Drawable drawable = item.getIcon();
        // Items without an icon are skipped.
        if (drawable != null) {
            final Drawable wrapped = DrawableCompat.wrap(drawable);
            // Mutating keeps the tint from spreading to other drawables that share the same loaded
            // resource state.
            drawable.mutate();
            DrawableCompat.setTint(wrapped, color);
            item.setIcon(wrapped);
        }
    }
}
