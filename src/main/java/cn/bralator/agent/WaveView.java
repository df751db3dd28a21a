/*
 * Draws nine rounded vertical bars whose heights come from an energy history. push shifts a new
 * value in at index 0. While running, tick re-posts itself every 40 ms, advancing a sine phase and
 * decaying every value by a factor of 0.88. onDraw takes, for each bar, the larger of that energy
 * and a small idle sine wave. When not running, only the idle wave is drawn and the tick loop
 * stops.
 */
package cn.bralator.agent;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.View;

// 语音波形可视化：条形起伏，待机时轻微波动。
public class WaveView extends View {
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float[] vals = new float[9];
    private boolean running = false;
    private float phase = 0f;

    public WaveView(Context c) { super(c); p.setStyle(Paint.Style.FILL); }

    public void setRunning(boolean r) { running = r; if (r) tick(); invalidate(); }

    // 外部推入一个能量值(0~1)，产生脉冲
    public void push(float v) {
        for (int i = vals.length - 1; i > 0; i--) vals[i] = vals[i - 1];
        // Clamps the value to the range 0.06 to 1: push(1.5) stores 1 and push(0) stores 0.06.
        vals[0] = Math.max(0.06f, Math.min(1f, v));
        invalidate();
    }

    private void tick() {
        postDelayed(new Runnable() {
            @Override public void run() {
                if (!running) return;
                phase += 0.08f;
                // 自然衰减
                for (int i = 0; i < vals.length; i++) vals[i] *= 0.88f;
                if (vals[0] < 0.05f) vals[0] = 0.05f;
                invalidate();
                tick();
            }
        }, 40);
    }

    @Override protected void onDraw(Canvas cv) {
        int w = getWidth(), h = getHeight();
        int bars = vals.length;
        // Nine bars and eight equal gaps share the width as 17 slots, so a width of 340 gives bars
        // 20 wide.
        float bw = w / (bars * 2f - 1);
        Shader sh = new LinearGradient(0, 0, 0, h,
                new int[]{ 0xFF7BF7C9, Ui.BLUE, 0xFF0F8E6C }, null, Shader.TileMode.CLAMP);
        p.setShader(sh);
        for (int i = 0; i < bars; i++) {
            float amp = Math.max(0.06f, vals[i]);
            // 待机微动；运行时取能量与微动中的较大值
            float wave = (float) (Math.sin(phase + 0.9f * i) * 0.08f + 0.12f);
            if (running) wave = Math.max(amp, wave);
            float bh = Math.max(dp(3), wave * h);
            float x = i * (bw * 2) + bw / 2f;
            // Integer division puts the centre at index 4, so alpha falls from 255 in the middle
            // to 135 at both edges.
            p.setAlpha(255 - Math.abs(i - (bars - 1) / 2) * 30);
            cv.drawRoundRect(x - bw / 2f, (h - bh) / 2f, x + bw / 2f, (h + bh) / 2f, bw / 2f, bw / 2f, p);
        }
    }

    private float dp(float v) { return Ui.dp(getContext(), v); }
}
