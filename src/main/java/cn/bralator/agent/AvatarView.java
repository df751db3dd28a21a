/*
 * Draws the launcher icon cropped to a circle over a slightly larger tinted disc, with a coloured
 * outline, and falls back to a solid disc when the icon cannot be decoded.
 */
package cn.bralator.agent;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.View;

/** 头像 (app icon 圆形裁剪) + 描边圆环 */
public class AvatarView extends View {
    private final Paint fillPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ring=new Paint(Paint.ANTI_ALIAS_FLAG);
    private Bitmap bmp;
    private int ringColor = 0x662f7dff;
    public AvatarView(Context c){ super(c);
        // A decode failure leaves bmp null, which onDraw handles with the solid fill.
        try{ bmp=BitmapFactory.decodeResource(c.getResources(),R.mipmap.ic_launcher);}catch(Exception e){ bmp=null; }
        ring.setStyle(Paint.Style.STROKE); ring.setColor(ringColor);
    }
    /**
     * Invalidates so the new outline colour shows on the next draw.
     */
    public void setRingColor(int color){ ringColor = color; ring.setColor(color); invalidate(); }
    @Override protected void onDraw(Canvas cv){
        int w=getWidth(),h=getHeight();
        // The radius leaves a 2dp margin; the background disc adds 3dp beyond it.
        float cx=w/2f,cy=h/2f,r=Math.min(w,h)/2f-dp(2);
        // bg
        fillPaint.setStyle(Paint.Style.FILL); fillPaint.setColor(0x22b8860b);
        cv.drawCircle(cx,cy,r+dp(3),fillPaint);
        if(bmp!=null){
            // draw circular clip of bmp
            BitmapShader sh=new BitmapShader(bmp,Shader.TileMode.CLAMP,Shader.TileMode.CLAMP);
            // Scales the shorter side to the diameter so the circle is covered, e.g. a 96x144 icon
            // with r=48 gets scale 1, and the excess height is cropped.
            float scale=(r*2f)/Math.min(bmp.getWidth(),bmp.getHeight());
            Matrix mtx=new Matrix();
            mtx.setScale(scale,scale); mtx.postTranslate(cx-(bmp.getWidth()*scale)/2f, cy-(bmp.getHeight()*scale)/2f);
            // The paint's alpha would dim the shader, so it is made opaque after the 0x22 background.
            sh.setLocalMatrix(mtx); fillPaint.setAlpha(255); fillPaint.setShader(sh);
            // The shader is cleared because fillPaint is reused for the background on the next
            // draw.
            cv.drawCircle(cx,cy,r,fillPaint); fillPaint.setShader(null);
        } else { fillPaint.setColor(0xff1b463a); cv.drawCircle(cx,cy,r,fillPaint); }
        ring.setStrokeWidth(dp(2));
        cv.drawCircle(cx,cy,r,ring);
    }
    private int dp(int v){ return Ui.dp(getContext(),v); }
}
