/*
 * Gives each screen a title bar above its own inflated layout, both held in one vertical
 * LinearLayout that becomes the content view. bindContentView has to run before enableLeftButton,
 * which uses the bar it creates. Later title changes reach the bar through onTitleChanged.
 */
package com.renralio.nettools.activity;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.renralio.nettools.view.TitleLayout;

/**
 * A screen with a {@link TitleLayout} above its own layout; the title that setTitle gives is shown
 * there.
 */
public class BaseActivity extends Activity {

    private TitleLayout titleLayout;

    protected void bindContentView(int layoutResID) {
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        titleLayout = new TitleLayout(this);
        titleLayout.setTitle(getTitle());
        root.addView(titleLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Attaching to root puts the screen's layout below the bar, as the root's second child.
        getLayoutInflater().inflate(layoutResID, root, true);
        setContentView(root);
    }

    protected void enableLeftButton(TitleLayout.OnLeftButtonClickListener listener) {
        titleLayout.setOnLeftButtonClickListener(listener);
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        // The bar is still null when the title changes before bindContentView runs; the bar then
        // takes getTitle() when it is built.
        if (titleLayout != null) {
            titleLayout.setTitle(title);
        }
    }
}
