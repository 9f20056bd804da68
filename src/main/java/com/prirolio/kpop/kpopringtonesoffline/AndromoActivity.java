package com.prirolio.kpop.kpopringtonesoffline;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the audio screens: lays out the screen through the setContentView() hook, puts the
 * title on the toolbar, hands the toolbar's colour to the screen, schedules the delayed ad load
 * and offers the Up button when the parent screen can be reached.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled())
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            else
                actionBar.hide();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        TypedValue value = new TypedValue();
        int color = getTheme().resolveAttribute(R.attr.colorPrimary, value, true) ? value.data : -1;
        onToolbarSwatchReady(color, -1);
        getWindow().getDecorView().post(this::onDelayedAdLoad);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Lays out the screen; called by onCreate before it returns. */
    protected void setContentView() {
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /** Called with the toolbar's background colour and its tint colour, -1 for none. */
    protected void onToolbarSwatchReady(int backgroundColor, int tintColor) {
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showDefaultItems) {
        return super.onCreateOptionsMenu(menu);
    }

    public void onDelayedAdLoad() {
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isParentReachable() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected String getActivityTypeForAnalytics() {
        return null;
    }

    protected String getActivityTitleForAnalytics() {
        return null;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /** Tells whether one of the screen's parent classes is in the app, so Up can return to it. */
    public static class ParentChecker {
        boolean isReachable(Activity activity, String themeFamily) {
            for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
                try {
                    Class.forName(name);
                    return true;
                } catch (ClassNotFoundException e) {
                    // not in this app
                }
            }
            return false;
        }
    }
}
