/*
 * Handles the installer's status broadcast for an update session: when the installer needs the
 * user's consent, it launches the confirmation screen carried in the broadcast.
 */
package ca.syritor.goodcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

/** Receives the package installer's answer to an update session committed by AppUpdater. */
public final class UpdateReceiver extends BroadcastReceiver {
    /**
     * A broadcast without EXTRA_STATUS counts as STATUS_FAILURE, and every status other than
     * pending user action is ignored.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // The installer asks the user to confirm through the system screen it hands us.
        if (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
                == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            // A receiver's context has no activity task, so FLAG_ACTIVITY_NEW_TASK is needed to
            // start the confirmation screen from here.
            context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
