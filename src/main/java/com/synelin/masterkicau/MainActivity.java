/*
 * Dashboard activity. On create it reads the class-name array, finds a title for each entry in a
 * string resource named after the class, and shows the titles in a ListView. A tap launches the
 * class at that position. The short hook methods return fixed values for this screen: toolbar
 * enabled, not a detail screen, no parent screens, no custom window color, and "Dashboard" as the
 * analytics type.
 */
package com.synelin.masterkicau;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The root screen ("activity 000"): lists the screens of R.array.activity_000_classes and opens the one chosen. */
public class MainActivity extends AndromoActivity implements AdapterView.OnItemClickListener
{
    private String[] classNames;

    protected void setContentView()
    {
        this.setContentView(R.layout.activity_000);
    }

    protected boolean isToolbarEnabled()
    {
        return true;
    }

    protected boolean isDetailActivity()
    {
        return false;
    }

    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    protected String getActivityTitleForAnalytics()
    {
        return this.getString(R.string.app_name);
    }

    protected String getActivityTypeForAnalytics()
    {
        return "Dashboard";
    }

    protected void onToolbarSwatchReady(int toolbarColor, int toolbarTitleColor)
    {
    }

    public String[] getParentClassNamesArray()
    {
        // Empty because the root screen has no parent screens.
        return new String[0];
    }

    protected boolean isParentReachable()
    {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(R.string.app_name);
        this.classNames = this.getResources().getStringArray(R.array.activity_000_classes);
        final String[] titles = new String[this.classNames.length];
        for (int i = 0; i < titles.length; i++) {
            // The part after the last dot selects the title: "com.x.Activity012" looks up the
            // string "Activity012_activity_title". A missing resource makes getIdentifier return
            // 0, and getString then throws.
            final String simpleName = this.classNames[i].substring(this.classNames[i].lastIndexOf('.') + 1);
            titles[i] = this.getString(this.getResources().getIdentifier(simpleName + "_activity_title", "string", this.getPackageName()));
        }
        final ListView list = (ListView)this.findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // The position indexes classNames directly; this holds because titles was built in the
        // same order.
        this.startActivity(new Intent().setClassName(this, this.classNames[position]));
    }
}
