/*
 * Draws a ring gauge: a full faint track, a wider glow ring, then a gradient arc whose sweep
 * follows the stored fraction, with an optional centred label sized from the view width.
 */
package cn.bralator.agent;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

/** 圆环进度 arc gauge, progress 0..1, 中心可显示文字 */
public class ArcView extends View {
    private final Paint track=new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arc=new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint glow=new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Shows a partial arc until setProgress() is first called.
     */
    private float frac=0.15f; // 0..1
    private final RectF oval=new RectF();
    private final Paint txt=new Paint(Paint.ANTI_ALIAS_FLAG); private String label="";

    public ArcView(Context c){ super(c);
        track.setColor(0x1affffff); track.setStyle(Paint.Style.STROKE);
        arc.setStyle(Paint.Style.STROKE);
        glow.setStyle(Paint.Style.STROKE); glow.setColor(0x332f7dff);
        txt.setColor(0xffedf3ff); txt.setTextAlign(Paint.Align.CENTER);
    }
    /**
     * Clamps out-of-range input, e.g. 1.3 becomes 1; a null label becomes empty, which hides the
     * text.
     */
    public void setProgress(float f,String s){ frac=Math.max(0f,Math.min(1f,f)); label=s==null?"":s; invalidate(); }

    @Override protected void onDraw(Canvas cv){
        int w=getWidth(),h=getHeight();
        float stroke=w*0.10f;
        // A padding of 1.4 strokes keeps the glow (half-width 0.8 stroke) inside the view.
        float pad=stroke*1.4f;
        // The oval follows both width and height, so a non-square view draws an ellipse.
        oval.set(pad,pad,w-pad,h-pad);
        track.setStrokeWidth(stroke); glow.setStrokeWidth(stroke*1.6f); arc.setStrokeWidth(stroke);
        cv.drawArc(oval,0,360,false,track);
        cv.drawArc(oval,0,360,false,glow);
        // gradient arc via Shader on the arc paint
        arc.setShader(new LinearGradient(0,0,w,h,new int[]{0xff8cffd9,Ui.BLUE,0xff0e9b72},null,Shader.TileMode.CLAMP));
        // Starts at the top (-90) and sweeps clockwise, e.g. frac 0.25 sweeps 90 degrees.
        cv.drawArc(oval,-90,360f*frac,false,arc);
        if(!label.isEmpty()){
            txt.setTextSize(w*0.26f);
            txt.setColor(0xffedf3ff);
            // ascent is negative, so this offset centres the glyphs vertically on h/2.
            float y=h/2f-(txt.descent()+txt.ascent())/2f;
            cv.drawText(label,w/2f,y,txt);
        }
    }
}
