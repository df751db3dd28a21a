/*
 * Draws the logo at runtime with Canvas and no bitmap. A radial glow circle goes down first, then
 * a pointy-top hexagon with a dark gradient fill and a blue gradient stroke, then "SG" centred in
 * it. Every size comes from half the view's smaller side, so the mark scales with its layout size.
 * The shaders are rebuilt on each draw from the current width and height.
 */
package cn.bralator.agent;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.View;

/** 品牌图标：六边形 + 描边 + “SG”字样（纯 Canvas，无位图） */
public class LogoView extends View {

    private final Paint glow = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint frame = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint txt = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * One path is reused across draws; it is reset before the vertices are rebuilt.
     */
    private final Path hex = new Path();

    public LogoView(Context c) {
        super(c);
        txt.setTypeface(Typeface.create("sans-serif-black", Typeface.NORMAL));
        txt.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    protected void onDraw(Canvas cv) {
        int w = getWidth(), h = getHeight();
        float cx = w / 2f, cy = h / 2f;
        // Half the smaller side keeps the mark inside the view. A 100×80 view gives r = 40.
        float r = Math.min(w, h) / 2f;

        // 外圈辉光
        glow.setShader(new RadialGradient(cx, cy, r, 0x552F7DFF, 0x00B8860B, Shader.TileMode.CLAMP));
        cv.drawCircle(cx, cy, r, glow);

        // The hexagon's corner radius is 62% of r, so r = 40 gives 24.8.
        float hr = r * 0.62f;
        hex.reset();
        for (int i = 0; i < 6; i++) {
            // Starting at −90° puts the first vertex straight above the centre. Steps of 60° give
            // the six corners.
            double a = Math.toRadians(-90 + i * 60);
            float x = cx + (float)(hr * Math.cos(a));
            float y = cy + (float)(hr * Math.sin(a));
            if (i == 0) hex.moveTo(x, y); else hex.lineTo(x, y);
        }
        hex.close();

        // 填充（深色渐变）
        fill.setShader(new LinearGradient(cx - hr, cy - hr, cx + hr, cy + hr,
                0xFF173229, 0xFF0A141C, Shader.TileMode.CLAMP));
        cv.drawPath(hex, fill);

        // 描边（蓝色渐变）
        frame.setStyle(Paint.Style.STROKE);
        // The stroke is 3.5% of r, so it thickens as the view grows.
        frame.setStrokeWidth(r * 0.035f);
        frame.setShader(new LinearGradient(cx - hr, cy - hr, cx + hr, cy + hr,
                Ui.BLUE, 0xFF1E7F9C, Shader.TileMode.CLAMP));
        cv.drawPath(hex, frame);

        // 字
        txt.setShader(new LinearGradient(cx, cy - hr * 0.5f, cx, cy + hr * 0.5f,
                0xFFFFFFFF, 0xFF60C8FF, Shader.TileMode.CLAMP));
        txt.setTextSize(hr * 0.62f);
        // Ascent is negative and descent positive, so taking away their average centres the glyphs
        // on cy. With ascent −20 and descent 5, the baseline sits at cy + 7.5.
        float baseY = cy - (txt.descent() + txt.ascent()) / 2f;
        cv.drawText("SG", cx, baseY, txt);
    }
}
