package cloud.torviria.mahmudshahatanwer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the podcast screens. onCreate sets the subclass's layout, makes its R.id.toolbar the
 * action bar, shows Up on a detail screen whose parent activity is in the package, and Up goes
 * back to that parent. There is no palette library, so onToolbarSwatchReady gets -1, -1.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    private Toolbar toolbar;

    /** Sets the layout; called from onCreate before the toolbar is looked up. */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** Parent activity names relative to the package; the first one is the Up target. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    /** Toolbar colours once the toolbar is set up; -1 means no swatch. */
    protected abstract void onToolbarSwatchReady(int backColor, int textColor);

    /** No ad network ships, so there is no ad to load. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null && isDetailActivity() && isParentReachable()) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
                onToolbarSwatchReady(-1, -1);
            }
        }
    }

    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
        if (toolbar != null) {
            toolbar.setTitle(titleRes);
        }
    }

    /**
     * Called by the subclasses' onCreateOptionsMenu once they have inflated their menu; the
     * result says whether the menu is shown.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu) {
        super.onCreateOptionsMenu(menu);
        return showMenu;
    }

    /** Up on a detail screen returns to the parent activity, clearing what is above it. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isDetailActivity() && isParentReachable()) {
            Class<?> parentClass = parentClass(this);
            if (parentClass != null) {
                Intent intent = new Intent(this, parentClass);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /** The first parent class of the activity, or null when none is named or it does not exist. */
    private static Class<?> parentClass(Activity activity) {
        if (!(activity instanceof AndromoActivity)) {
            return null;
        }
        String[] names = ((AndromoActivity) activity).getParentClassNamesArray();
        if (names == null || names.length == 0) {
            return null;
        }
        try {
            return Class.forName(activity.getPackageName() + "." + names[0]);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /** Tells whether an activity's parent class exists in the package. */
    public static class ReachabilityChecker {

        /** The theme name is not used: every theme reaches the same parent. */
        public boolean isReachable(Activity activity, String theme) {
            return parentClass(activity) != null;
        }
    }
}
