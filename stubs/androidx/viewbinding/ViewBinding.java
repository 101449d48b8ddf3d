// Stand-in for androidx.viewbinding (not served as a package here): the two members the app's
// generated binding calls.
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
