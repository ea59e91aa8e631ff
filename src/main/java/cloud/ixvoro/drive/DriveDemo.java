/*
 * Demo mode is always off here: enabled returns false for any intent, and api throws
 * IllegalStateException.
 */
package cloud.ixvoro.drive;

import android.content.Context;
import android.content.Intent;

final class DriveDemo {
    private DriveDemo() {}

    static boolean enabled(Intent intent) {
        return false;
    }

    static DriveApi api(Context context, Intent intent) {
        throw new IllegalStateException("Mode démo indisponible.");
    }
}
