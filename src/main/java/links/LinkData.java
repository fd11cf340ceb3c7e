/*
 * Immutable holder of a link Uri; only code in the links package can create one.
 */
package links;

import android.net.Uri;

/**
 * The link that opened the app.
 */
public class LinkData {
    private final Uri link;

    LinkData(Uri link) {
        this.link = link;
    }

    public Uri getLink() {
        return link;
    }
}
