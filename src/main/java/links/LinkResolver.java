/*
 * Turns a launch intent into a LinkData inside an already-completed Play services Task, through
 * one shared instance. No lookup runs: the result comes straight from the intent's data Uri.
 */
package links;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Resolves the link that opened the app from its intent.
 */
public class LinkResolver {
    private static final LinkResolver instance = new LinkResolver();

    public static LinkResolver getInstance() {
        return instance;
    }

    /**
     * A completed task: the intent's data Uri, or a null result when the intent has none.
     */
    public Task<LinkData> resolve(Intent intent) {
        Uri data = intent != null ? intent.getData() : null;
        // A null intent and an intent without data both give a successful task with a null result,
        // not a failed task.
        return Tasks.forResult(data != null ? new LinkData(data) : null);
    }
}
