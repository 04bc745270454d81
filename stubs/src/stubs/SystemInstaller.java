// Stand-in for the Android system installer's answer to a committed install session. Robolectric
// 4.18.1 answers each commit at once, and without PackageInstaller.EXTRA_STATUS, so a status
// receiver reads every install as failed. Under @Config(shadows = SystemInstaller.class) a commit
// waits, as on a tablet, until answer() hands the system's decision to the app's own receiver.
package stubs;

import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;

import java.util.ArrayDeque;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowPackageInstaller;

@Implements(PackageInstaller.Session.class)
public class SystemInstaller extends ShadowPackageInstaller.ShadowSession {

    private static final ArrayDeque<IntentSender> waiting = new ArrayDeque<>();

    @Implementation
    @Override
    protected void commit(IntentSender statusReceiver) {
        waiting.add(statusReceiver);
    }

    /**
     * Answers the oldest committed session, as the system does: its status, with the message or
     * the confirmation screen that goes with it. A session that waits for the user stays waiting.
     */
    public static void answer(int status, String message, Intent confirmation) throws Exception {
        Intent decision = new Intent()
                .putExtra(PackageInstaller.EXTRA_STATUS, status)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message)
                .putExtra(Intent.EXTRA_INTENT, confirmation);
        IntentSender receiver = status == PackageInstaller.STATUS_PENDING_USER_ACTION
                ? waiting.element() : waiting.remove();
        receiver.sendIntent(RuntimeEnvironment.getApplication(), 0, decision, null, null, null);
    }

    @Resetter
    public static void reset() {
        waiting.clear();
    }
}
