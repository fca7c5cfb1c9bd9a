/*
 * Edit box ruled with light-grey dashed lines that are drawn before the text, so typed text sits
 * on top of them; it shows 14 lines per page.
 */
package com.sn.cloudsync.screen;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.EditText;

public class MyEditView extends EditText {
    /**
     * Static and public, so these values are shared by every instance.
     */
    public static int lineHeight = 32;  //行距
    public static int lineCount = 30;   //行数
    public static int startX = 25;      //开始的X坐标

    private Rect lineBounds = new Rect();   // 用于画行的矩形
    private Paint linePaint = new Paint();  // 画行的画笔

    public MyEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 设置画线画笔的一些属性
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setColor(Color.LTGRAY);

        // 设置EditView每页显示的行数
        setLines(14);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Rect r = lineBounds;
        Paint paint = linePaint;

        for (int i = 0; i < 1; i++) {
            int baseline = getLineBounds(i, r);

            // Each dash is 10 px long and a new one starts every 16 px from startX, e.g. 25–35,
            // 41–51, up to the line's right edge.
            for (int x = startX; x < r.right; x = x + 15 + 1)
                for (int y = 0; y < lineCount; y++) {
                    canvas.drawLine(x, y * lineHeight + baseline + 1, 10 + x, y * lineHeight + baseline + 1, paint);
                }

        }

        super.onDraw(canvas);
    }
}
