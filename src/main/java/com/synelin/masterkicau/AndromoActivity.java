/*
 * Sets up every screen in a fixed order. The subclass lays out its views first. The optional
 * toolbar then becomes the action bar, with Up shown when a parent lists this screen. Finally a
 * posted task gives ads a later start. Subclasses supply the layout, flags, analytics labels and
 * parent class names through abstract hooks, and Up simply finishes the activity.
 */
package com.synelin.masterkicau;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * Base of every screen: the subclass's setContentView() hook lays out the screen, the Toolbar with id
 * toolbar becomes the action bar, and Up returns to the screen that lists this one.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    /** Tells whether the parent screen (the root) lists an activity, so Up can lead back to it. */
    public static class ParentChecker
    {
        public boolean isReachable(AndromoActivity activity, String style)
        {
            // True only when the exact runtime class name, such as a subclass's fully qualified
            // name, is in the array returned by the activity itself.
            return Arrays.asList(activity.getParentClassNamesArray()).contains(activity.getClass().getName());
        }
    }

    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract void onToolbarSwatchReady(int toolbarColor, int toolbarTitleColor);

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Layout must come first, since the toolbar lookup below searches the views it creates.
        this.setContentView();
        if (this.isToolbarEnabled()) {
            this.setSupportActionBar((Toolbar)this.findViewById(R.id.toolbar));
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(this.isParentReachable());
        }
        // Posting to the decor view defers the ad load until the message queue reaches it, after
        // creation returns; the check skips it if the screen began finishing meanwhile.
        this.getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (!AndromoActivity.this.isFinishing()) {
                    AndromoActivity.this.onDelayedAdLoad();
                }
            }
        });
    }

    protected void setToolbarTitle(int resId)
    {
        // Without an action bar, for example when the toolbar is disabled, the title goes on the
        // window instead.
        final ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        }
        else {
            this.setTitle(resId);
        }
    }

    /** Called once the screen is shown; screens load their ads here. */
    public void onDelayedAdLoad()
    {
    }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultItems)
    {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Up finishes this screen rather than starting a parent, so whatever lies beneath in the
        // back stack reappears.
        if (item.getItemId() == android.R.id.home) {
            this.finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
