package com.mivorio.dev137436.app238949;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * Base of the app's pages. It sets the page's layout through the setContentView() hook, puts the
 * page title in the action bar with an up arrow to the home page when the page is one of the home
 * page's entries, and tells the page the toolbar colours and when to load its ads.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Answers whether a page's parent, the home page, can be reached from it.
     */
    public static class NavigationHelper {

        /**
         * True when the page's class is listed among its parent's pages. The key names the
         * navigation style; every page uses the material up arrow.
         */
        public boolean isParentReachable(Activity activity, String key) {
            return activity instanceof MivorioActivity && Arrays.asList(
                    ((MivorioActivity) activity).getParentClassNamesArray()).contains(activity.getClass().getName());
        }
    }

    /**
     * Sets the page's layout; called from onCreate, so the page's views exist when its onCreate
     * goes on after super.onCreate.
     */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Class names of the pages of this page's parent.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && isToolbarEnabled()) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    /**
     * Once the page is built, it gets the toolbar's colour for its own bars, and its ads load.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        TypedValue primary = new TypedValue();
        boolean found = getTheme().resolveAttribute(R.attr.colorPrimary, primary, true);
        onToolbarSwatchReady(found ? primary.data : -1, -1);
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    protected void setToolbarTitle(int titleResId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleResId);
        }
    }

    /**
     * Gives the toolbar's background and text colours; -1 stands for no colour.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int bodyTextColor) {
    }

    /**
     * Called once the page is on screen; pages load their ads here.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Ends a page's onCreateOptionsMenu after it inflated its own menu; the base page adds no
     * items of its own, whatever addBaseItems says.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The up arrow returns to the home page.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            startActivity(new Intent(this, Activity000.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
