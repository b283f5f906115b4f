/*
 * Loading overlay whose state is its visibility: start shows it, close hides it with GONE, and
 * isLoading reports whether it is visible. Each constructor inflates the layout and keeps its text
 * view for setText and setTextColor.
 */
package com.ld.game.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ld.game.lsx.R;

public class LoadProgressBar extends RelativeLayout {
    private TextView loadText;

    public LoadProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public LoadProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public LoadProgressBar(Context context) {
        super(context);
        init(context);
    }

    // Swallow all touches so views underneath cannot be used while loading
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The intercepted touches arrive here, and returning true consumes them instead of passing
        // them to views beneath.
        return true;
    }

    protected void init(Context context) {
    	// Inflating with this as root attaches the layout's children to this view, so the text
    	// view is found among them.
    	loadText = View.inflate(context, R.layout.load_progressbar, this).findViewById(R.id.load_text);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        move();
    }

    private void move() {
          
    }

    public void setText(String str) {
        loadText.setText(str);
    }

    public void setTextColor(String color) {
        try {
            // Color.parseColor throws on an unrecognised string; the catch then leaves the current
            // colour unchanged.
            loadText.setTextColor(Color.parseColor(color));
        } catch (Exception e) {
        }
    }

    public boolean isLoading() {
        // INVISIBLE and GONE both count as not loading.
        return getVisibility() == View.VISIBLE;
    }

    public void start() {
        setVisibility(View.VISIBLE);
        move();
    }

    public void close() {
        setVisibility(View.GONE);
    }
}
