package com.example.pantrygo;

import android.view.View;
import android.view.ViewGroup;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

/**
 * Shared helpers that enable edge-to-edge drawing and keep the bottom navigation bar
 * and top headers clear of the system bars.
 */
public class EdgeInsets {

    // Extra gap added below the status bar / cutout for top headers.
    private static final int EXTRA_TOP_BUFFER_DP = 8;

    private static int dpToPx(View v, int dp) {
        // Rounds to the nearest pixel, e.g. 8dp at density 2.75 gives 22px.
        return Math.round(dp * v.getResources().getDisplayMetrics().density);
    }

    /**
     * Pins a bottom navigation bar above the gesture/nav bar.
     * No-ops (just EdgeToEdge.enable) if the bar isn't present in this activity's layout.
     */
    public static void applyToBottomNav(AppCompatActivity activity, int barId) {
        // Edge-to-edge is enabled even when the bar is absent, so callers get it either way.
        EdgeToEdge.enable(activity);
        View bar = activity.findViewById(barId);
        if (bar == null) return;

        // Preserve whatever height the layout gave this bar instead of hardcoding one.
        final int originalHeightPx = bar.getLayoutParams().height;

        ViewCompat.setOnApplyWindowInsetsListener(bar, (v, insets) -> {
            Insets sysBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            ViewGroup.LayoutParams lp = v.getLayoutParams();
            // With a 56px layout height and a 48px nav bar, the bar becomes 104px, and the bottom
            // padding keeps its content in the top 56px.
            // A wrap_content or match_parent height is a negative constant, not a size, so it is
            // left as declared and the bottom padding alone makes room.
            if (originalHeightPx >= 0) {
                lp.height = originalHeightPx + sysBars.bottom;
                v.setLayoutParams(lp);
            }
            // Keep the bar's own contents above the system navigation area.
            v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), sysBars.bottom);
            // Insets are returned unconsumed so sibling and child views still receive them.
            return insets;
        });
    }

    /**
     * Enables edge-to-edge and pads a screen's root view by the system bars on every side, for the
     * screens without a bottom navigation bar or a separate header.
     */
    public static void applyToRoot(AppCompatActivity activity, int rootId) {
        EdgeToEdge.enable(activity);
        ViewCompat.setOnApplyWindowInsetsListener(activity.findViewById(rootId), (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });
    }

    /**
     * Pushes a top header's own padding down by the top inset plus a small buffer, so it
     * doesn't draw underneath the status bar or a display cutout.
     */
    public static void applyToTopBar(AppCompatActivity activity, int viewId) {
        final View view = activity.findViewById(viewId);
        if (view == null) return;
        // The original padding is kept so every inset pass starts from it rather than from the
        // previous pass's result.
        final int originalPaddingTop = view.getPaddingTop();
        ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
            int inset = topInset(insets) + dpToPx(v, EXTRA_TOP_BUFFER_DP);
            v.setPadding(v.getPaddingLeft(), originalPaddingTop + inset,
                    v.getPaddingRight(), v.getPaddingBottom());
            return insets;
        });
    }

    /**
     * Same as applyToTopBar, but shifts the header's top margin instead of its padding.
     * Does nothing if the view is missing or has no margin layout params.
     */
    public static void applyToTopBarMargin(AppCompatActivity activity, int viewId) {
        final View view = activity.findViewById(viewId);
        if (view == null || !(view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)) return;
        final ViewGroup.MarginLayoutParams originalLp =
                (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        // Same idea as the padding version: the base margin is read once so repeated passes do not
        // keep growing it.
        final int originalMarginTop = originalLp.topMargin;
        ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
            int inset = topInset(insets) + dpToPx(v, EXTRA_TOP_BUFFER_DP);
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            lp.topMargin = originalMarginTop + inset;
            v.setLayoutParams(lp);
            return insets;
        });
    }

    private static int topInset(WindowInsetsCompat insets) {
        // Reserve for the system bars AND any display cutout, so nothing can hide under a
        // punch-hole camera or a status bar.
        Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                | WindowInsetsCompat.Type.displayCutout());
        return bars.top;
    }
}
