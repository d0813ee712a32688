/*
 * Draws a filled, anti-aliased dot in a colour taken from the pointColor layout attribute or set
 * in code. The size saved by onSizeChanged makes the dot's diameter the view's shorter side, and
 * onDraw paints it from the top-left corner. Example: a 40x20 view gets a 20-pixel dot centred at
 * (10, 10), leaving the right half empty.
 */
package com.pelretro.bpoint.utility;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.bpoint.bluetooth.le.R;

public class ColorPoint extends View {
	private int width;
	private int height;
	
	private int color;
	
	public ColorPoint(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
		
	}
	
	public ColorPoint(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		
		Resources.Theme theme = context.getTheme();

		TypedArray a = theme.obtainStyledAttributes(attrs, R.styleable.ColorPoint, 0, 0);
		
		try {
            // Opaque green when the layout gives no pointColor; the finally block recycles the
            // TypedArray even if reading fails.
            color = a.getColor(R.styleable.ColorPoint_pointColor, 0xFF00FF00);
		} finally {
			a.recycle();
		}
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		width = w;
		height = h;
		super.onSizeChanged(w, h, oldw, oldh);
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		int diameter = (width>height?height:width);
		Paint paint = new Paint();
		// Zone colours come as 0xRRGGBB; alpha is forced to 255 as DonutChart does.
		paint.setColor(0xFF000000 | color);
		paint.setAntiAlias(true);
		canvas.drawCircle(diameter/2, diameter/2, diameter/2, paint);
	}
    
    /**
     * Stores the colour that the next onDraw reads.
     */
    public void setColor(int color)
    {
    	this.color = color;
    }
}
