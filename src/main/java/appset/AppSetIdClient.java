/*
 * A single call that returns a Task for the app set id info.
 */
package appset;

import com.google.android.gms.tasks.Task;

public interface AppSetIdClient {
    Task getAppSetIdInfo();
}
