// Stand-in for WebView-GM (at.pardus.android:webview-gm-lib) WebViewGm: a WebView that, when a page
// has finished loading, runs the stored user scripts whose @match or @include patterns fit the page
// URL (a script without any pattern runs on every page).
package at.pardus.android.webview.gm.run;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import at.pardus.android.webview.gm.model.Script;
import at.pardus.android.webview.gm.store.ScriptStore;

public class WebViewGm extends WebView {

    private static final Pattern MATCH_PATTERN = Pattern.compile("^(\\*|https?|file|ftp)://([^/]*)(/.*)$");

    private ScriptStore scriptStore;

    public WebViewGm(Context context) {
        super(context);
        init();
    }

    public WebViewGm(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WebViewGm(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                runScripts(url);
            }
        });
    }

    public void setScriptStore(ScriptStore scriptStore) {
        this.scriptStore = scriptStore;
    }

    private void runScripts(String url) {
        if (scriptStore == null || url == null) {
            return;
        }
        for (Script script : scriptStore.getAll()) {
            if (appliesTo(script, url)) {
                // wrapped so that the script's own variables stay out of the page's global scope
                evaluateJavascript("(function() {\n" + script.getContent() + "\n})();", null);
            }
        }
    }

    private static boolean appliesTo(Script script, String url) {
        String[] matches = script.getMatch();
        String[] includes = script.getInclude();
        if (matches.length == 0 && includes.length == 0) {
            return true;
        }
        for (String match : matches) {
            if (matchPatternFits(match, url)) {
                return true;
            }
        }
        for (String include : includes) {
            if (includeFits(include, url)) {
                return true;
            }
        }
        return false;
    }

    /** @match: scheme://host/path, "*" scheme = http or https, "*.host" = host and its subdomains. */
    private static boolean matchPatternFits(String pattern, String url) {
        if (pattern.equals("<all_urls>")) {
            return url.matches("(?i)^(https?|file|ftp)://.*");
        }
        Matcher m = MATCH_PATTERN.matcher(pattern);
        if (!m.matches()) {
            return false;
        }
        String scheme = m.group(1).equals("*") ? "https?" : Pattern.quote(m.group(1));
        String host = m.group(2);
        String hostRegex;
        if (host.equals("*")) {
            hostRegex = "[^/]*";
        } else if (host.startsWith("*.")) {
            hostRegex = "([^/]*\\.)?" + Pattern.quote(host.substring(2));
        } else {
            hostRegex = Pattern.quote(host);
        }
        String regex = "(?i)^" + scheme + "://" + hostRegex + "(:\\d+)?" + globToRegex(m.group(3)) + "$";
        return url.matches(regex);
    }

    /** @include: a glob with "*", or a regular expression between slashes. */
    private static boolean includeFits(String pattern, String url) {
        if (pattern.length() > 1 && pattern.startsWith("/") && pattern.endsWith("/")) {
            return Pattern.compile(pattern.substring(1, pattern.length() - 1), Pattern.CASE_INSENSITIVE)
                    .matcher(url).find();
        }
        return url.matches("(?i)^" + globToRegex(pattern) + "$");
    }

    private static String globToRegex(String glob) {
        String[] parts = glob.split("\\*", -1);
        StringBuilder regex = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                regex.append(".*");
            }
            if (!parts[i].isEmpty()) {
                regex.append(Pattern.quote(parts[i]));
            }
        }
        return regex.toString();
    }
}
