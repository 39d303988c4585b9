/*
 * Handles the broadcast that a committed install session reports to. When the system needs
 * confirmation, it launches the activity the system supplied. Any other outcome apart from success
 * or user abort shows a toast with the system's status message.
 */
package io.github.fensarex.gbaport;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.widget.Toast;

/** receives the PackageInstaller session's result intents */
public class UpdateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing status defaults to failure, so it ends in the toast.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirm != null) {
                // A receiver's context isn't an activity, so starting the confirmation needs a new
                // task.
                confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(confirm);
            }
        } else if (status != PackageInstaller.STATUS_SUCCESS
                && status != PackageInstaller.STATUS_FAILURE_ABORTED) {
            // The prefix is chosen by the device language through UpdateInstaller.t.
            Toast.makeText(context, UpdateInstaller.t(
                            "The update could not be installed: ",
                            "No se pudo instalar la actualización: ")
                    + intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE), Toast.LENGTH_LONG).show();
        }
    }
}
