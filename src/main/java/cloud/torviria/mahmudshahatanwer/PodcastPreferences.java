package cloud.torviria.mahmudshahatanwer;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

/**
 * Settings screen that hosts PodcastPreferencesFragment below the toolbar.
 */
public class PodcastPreferences extends AppCompatActivity {
  protected Toolbar toolbar;

  /**
   * Retrieves the current play mode from the settings and returns it.
   *
   * @param context
   *            context of the current activity
   * @return PlayMode; PlayMode.STREAM if none is stored
   */
  static public PlayMode getPlayMode(Context context) {
    // Falls back to STREAM when nothing is stored under DEFAULT_PLAY_MODE, the key the fragment's
    // list preference uses. A stored value that is not a PlayMode name makes valueOf throw.
    PlayMode result = PlayMode.STREAM;
    SharedPreferences prefs = PreferenceManager
        .getDefaultSharedPreferences(context);
    if (prefs != null)
      result = PlayMode.valueOf(prefs.getString(
          "DEFAULT_PLAY_MODE",
          PlayMode.STREAM.name()));
    return result;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.podcast_preferences_layout);
    getSupportFragmentManager().beginTransaction()
        .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
        .commit();

    // Initializing Toolbar and setting it as the actionbar
    toolbar = (Toolbar) findViewById(R.id.toolbar);

    // The toolbar becomes the action bar only if the layout has one. The action bar setup below is
    // skipped when there is none.
    if (null != toolbar)
      setSupportActionBar(toolbar);

    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.show();
      actionBar.setDisplayShowHomeEnabled(false);
      actionBar.setHomeButtonEnabled(true);
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setDisplayShowTitleEnabled(true);
      actionBar.setTitle(R.string.options_menu_preferences);

    }
  }

  /*
   * (non-Javadoc)
   *
   * @see
   * android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The home button finishes the activity, and the item still goes to super.
    if (item.getItemId() == android.R.id.home) {
      // finishes the activity when the home button is pressed
      finish();
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onStart() {
    super.onStart();
  }

  @Override
  public void onStop() {
    super.onStop();
    ActivityCleaner.onActivityStopped(this);
  }
}
