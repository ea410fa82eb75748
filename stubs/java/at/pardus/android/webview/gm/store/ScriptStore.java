// Stand-in for WebView-GM (at.pardus.android:webview-gm-lib) ScriptStore: where user scripts are kept.
package at.pardus.android.webview.gm.store;

import at.pardus.android.webview.gm.model.Script;

public interface ScriptStore {

    Script[] getAll();

    void add(Script script);
}
