/*
 * Shared dark theme helpers: color constants, pixel conversion, rounded and gradient backgrounds,
 * and factories for text, inputs, buttons and LinearLayout params. All sizes passed to the
 * drawable helpers are pixels, so callers convert with dp first. The view factories build widgets
 * in code and set the theme colors and fonts directly.
 */
package cn.bralator.agent;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/** 控制台深色 UI */
public class Ui {
    public static final int BG = 0xFF0B1220;
    public static final int CARD = 0xFF132135;
    public static final int CARD_2 = 0xFF101A2B;
    public static final int LINE = 0x1F3B82F6;
    public static final int BLUE = 0xFF2F7DFF;
    public static final int BLUE_D = 0xFF1B5BD6;
    public static final int TEXT = 0xFFE8F0FA;
    public static final int SUB = 0xFF8FA6C4;
    public static final int DIM = 0xFF94A3B8;
    public static final int CYAN = 0xFF35D6F0;

    /**
     * Converts dp to pixels and rounds to nearest; for example 168 dp at density 3 is 504.5, which
     * becomes 504.
     */
    public static int dp(Context c, float v) {
        return (int) (v * c.getResources().getDisplayMetrics().density + 0.5f);
    }
    /**
     * Two-color gradient from top-left to bottom-right with corner radius r in pixels.
     */
    public static GradientDrawable grad(int a, int b, int r) {
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{a, b});
        g.setCornerRadius(r); return g;
    }
    /**
     * stroke is a border color, not a width; 0 means no border. Any border is 1 px wide.
     */
    public static GradientDrawable round(int color, int r, int stroke) {
        GradientDrawable g = new GradientDrawable(); g.setColor(color); g.setCornerRadius(r);
        if (stroke != 0) g.setStroke(1, stroke);
        return g;
    }
    /**
     * Card fill with a fixed 1 px border; r is in pixels.
     */
    public static GradientDrawable card(int r) {
        GradientDrawable g = new GradientDrawable(); g.setColor(CARD); g.setCornerRadius(r);
        g.setStroke(1, 0xFF26405E); return g;
    }
    public static TextView text(Context c, String s, float sp, int color, boolean bold) {
        TextView t = new TextView(c); t.setText(s); t.setTextSize(sp); t.setTextColor(color);
        // bold selects the medium weight rather than a synthetic bold.
        if (bold) t.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        return t;
    }
    public static TextView big(Context c, String s, float sp, int color) {
        TextView t = new TextView(c); t.setText(s); t.setTextSize(sp); t.setTextColor(color);
        t.setTypeface(Typeface.create("sans-serif-black", Typeface.NORMAL));
        // Font padding is turned off, so the margins set around this text measure from the glyphs.
        t.setIncludeFontPadding(false); return t;
    }
    public static LinearLayout col(Context c) {
        LinearLayout l = new LinearLayout(c); l.setOrientation(LinearLayout.VERTICAL); return l;
    }
    public static LinearLayout row(Context c) {
        LinearLayout l = new LinearLayout(c); l.setOrientation(LinearLayout.HORIZONTAL);
        l.setGravity(Gravity.CENTER_VERTICAL); return l;
    }
    public static EditText input(Context c, String hint, int type) {
        EditText e = new EditText(c); e.setHint(hint); e.setTextColor(TEXT);
        e.setHintTextColor(0xFF9AA6B8); e.setTextSize(15f); e.setSingleLine(true); e.setInputType(type);
        e.setBackground(round(CARD, dp(c, 8), 0xFF2A4160));
        e.setPadding(dp(c, 18), dp(c, 15), dp(c, 18), dp(c, 15));
        e.setIncludeFontPadding(false); return e;
    }
    /**
     * Primary buttons get the gradient with a 12 dp radius. Secondary buttons get the card fill
     * with an 8 dp radius and a 1 px border.
     */
    public static Button button(Context c, String label, boolean primary) {
        Button b = new Button(c); b.setText(label); b.setAllCaps(false); b.setTextSize(16f);
        b.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        b.setTextColor(primary ? 0xFFFFFFFF : TEXT);
        // Removing the state list animator drops the default button's press elevation change.
        b.setStateListAnimator(null); b.setPadding(0, 0, 0, 0);
        if (primary) { b.setBackground(grad(BLUE, BLUE_D, dp(c, 12))); b.setShadowLayer(0, 0, 0, 0); }
        else b.setBackground(round(CARD, dp(c, 8), 0xFF2A4160));
        return b;
    }
    /**
     * The fill color is reused as the border color, so the outline blends in. A color of 0 gives
     * no border.
     */
    public static GradientDrawable round(int color, int r) { return round(color, r, color); }
    public static LinearLayout.LayoutParams lp(int w, int h) { return new LinearLayout.LayoutParams(w, h); }
    public static LinearLayout.LayoutParams lp(int w, int h, float weight) {
        LinearLayout.LayoutParams l = lp(w, h); l.weight = weight; return l;
    }
    public static LinearLayout.LayoutParams lpdp(Context c, int w, int h) {
        // Negative values such as -1 (MATCH_PARENT) and -2 (WRAP_CONTENT) pass through unchanged;
        // others are converted from dp.
        return new LinearLayout.LayoutParams(w >= 0 ? dp(c, w) : w, h >= 0 ? dp(c, h) : h);
    }
    /**
     * Takes effect only if the view already holds LinearLayout params, for example after being
     * added to a LinearLayout; otherwise it does nothing.
     */
    public static void gap(View v, Context c, float dpH) {
        ViewGroup.LayoutParams p = v.getLayoutParams();
        if (p instanceof LinearLayout.LayoutParams) ((LinearLayout.LayoutParams) p).topMargin = dp(c, dpH);
    }
    public static void toast(Context c, String s) { Toast.makeText(c, s, Toast.LENGTH_SHORT).show(); }
    /**
     * Replaces the existing params, so any earlier margins or weight are lost.
     */
    public static void fullWidth(View v) { v.setLayoutParams(new LinearLayout.LayoutParams(-1, -2)); }
}
