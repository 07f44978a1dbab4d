/*
 * Gives every screen the same start-up. onCreate lets the subclass set its layout first. Then,
 * only if the layout has a toolbar and the subclass enables it, the toolbar is installed as the
 * action bar, with the Up arrow shown when isParentReachable says so. After creation, onPostCreate
 * passes the theme's primary colour and a matching icon colour to onToolbarSwatchReady.
 * ParentChecker tests the subclass's parent class names by loading them.
 */
package com.calvetia.ustad.DasadLatif;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

// Base of the app's screens: content, toolbar as action bar, Up navigation and toolbar colours
public abstract class AndromoActivity
  extends AppCompatActivity
{
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // The abstract setContentView has to run before findViewById, because the toolbar is looked up
    // in the layout it sets.
    setContentView();
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    if ((toolbar != null) && (isToolbarEnabled()))
    {
      setSupportActionBar(toolbar);
      ActionBar actionBar = getSupportActionBar();
      if (actionBar != null) {
        actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
      }
    }
  }

  // The toolbar colours are handed on once the screen has built its views
  @Override
  protected void onPostCreate(Bundle savedInstanceState)
  {
    super.onPostCreate(savedInstanceState);
    // The icon colour is read through a context themed with the toolbar_theme attribute, so it
    // follows the toolbar's own theme, while the swatch is the activity's colorPrimary.
    int textColor = ThemeUtils.getPrimaryIconColor(ThemeUtils.createThemedContext(this, ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme)));
    onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), textColor);
  }

  protected abstract void setContentView();

  protected abstract String getActivityTitleForAnalytics();

  protected abstract String getActivityTypeForAnalytics();

  protected abstract boolean getHandleCustomWindowColor();

  public abstract String[] getParentClassNamesArray();

  protected abstract boolean isDetailActivity();

  protected abstract boolean isParentReachable();

  protected abstract boolean isToolbarEnabled();

  protected abstract void onToolbarSwatchReady(int swatch, int textColor);

  public void onDelayedAdLoad() {}

  protected void setToolbarTitle(int titleRes)
  {
    setTitle(titleRes);
  }

  protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean searchable)
  {
    return super.onCreateOptionsMenu(menu);
  }

  // Tells whether one of a screen's parent screens is part of this app
  static class ParentChecker
  {
    boolean isReachable(AndromoActivity activity, String flavor)
    {
      // The first name that loads as a class makes the parent reachable and ends the loop; names
      // that fail to load are skipped, and an empty array gives false.
      for (String className : activity.getParentClassNamesArray())
      {
        try
        {
          Class.forName(className);
          return true;
        }
        catch (ClassNotFoundException e) {}
      }
      return false;
    }
  }
}
