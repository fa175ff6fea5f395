/*
 * Starts an update check each time the activity is created, passing the activity itself to
 * AppUpdater.
 */
package ca.syritor.goodcast;

import android.app.Activity;
import android.os.Bundle;

/** Starts the app and checks for updates. */
public final class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new AppUpdater(this).check();
    }
}
