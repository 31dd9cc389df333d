/*
 * Builds a title bar in code as a LinearLayout. Child 0 is a back button, gone until
 * setOnLeftButtonClickListener shows it; child 1 is the title text at 18 sp.
 */
package com.renralio.nettools.view;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renralio.nettools.R;

/**
 * The title bar: a back button on the left, hidden until a listener is given, and the title.
 */
public class TitleLayout extends LinearLayout {

    public interface OnLeftButtonClickListener {
        void onClick();
    }

    private final Button btn_left;
    private final TextView tv_title;

    public TitleLayout(Context context) {
        super(context);
        setGravity(Gravity.CENTER_VERTICAL);
        btn_left = new Button(context);
        btn_left.setText(R.string.back);
        // A GONE view takes no space, so without a listener the title starts at the left edge.
        btn_left.setVisibility(View.GONE);
        addView(btn_left, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        tv_title = new TextView(context);
        tv_title.setTextSize(18);
        addView(tv_title, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    public void setTitle(CharSequence title) {
        tv_title.setText(title);
    }

    public void setOnLeftButtonClickListener(final OnLeftButtonClickListener listener) {
        // A second call replaces the listener; nothing here hides the button again.
        btn_left.setVisibility(View.VISIBLE);
        btn_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // listener must not be null; it runs on every click.
                listener.onClick();
            }
        });
    }
}
