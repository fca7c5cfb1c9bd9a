/*
 * Link span that keeps the standard link drawing, then overrides its text color with a fixed value
 * and forces an underline.
 */
package com.sn.cloudsync.screen;

import android.text.TextPaint;
import android.text.style.URLSpan;

public class SelfURLSpan extends URLSpan
{
    
    public SelfURLSpan(String url)
    {
        super(url);
    }
    
    @Override
    public void updateDrawState(TextPaint drawState)
    {
        super.updateDrawState(drawState);
        drawState.setColor(0XFFFEC800);
        drawState.setUnderlineText(true);
    }
    
}
