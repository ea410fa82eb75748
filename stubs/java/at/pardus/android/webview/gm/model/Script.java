// Stand-in for WebView-GM (at.pardus.android:webview-gm-lib) Script: a user script read from its
// "// ==UserScript==" block (@name, @namespace, @match, @include).
package at.pardus.android.webview.gm.model;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Script {

    private static final Pattern META_LINE = Pattern.compile("^\\s*//\\s*@(\\S+)(?:\\s+(.*?))?\\s*$");

    private final String name;
    private final String namespace;
    private final String[] matches;
    private final String[] includes;
    private final String downloadurl;
    private final String content;

    private Script(String name, String namespace, String[] matches, String[] includes,
                   String downloadurl, String content) {
        this.name = name;
        this.namespace = namespace;
        this.matches = matches;
        this.includes = includes;
        this.downloadurl = downloadurl;
        this.content = content;
    }

    /** Reads scriptStr's metadata block; url is where the script came from. Null without a block. */
    public static Script parse(String scriptStr, String url) {
        String name = "";
        String namespace = "";
        List<String> matches = new ArrayList<>();
        List<String> includes = new ArrayList<>();
        boolean inBlock = false;
        boolean complete = false;
        for (String line : scriptStr.split("\\r?\\n|\\r")) {
            String trimmed = line.trim();
            if (!inBlock) {
                if (trimmed.matches("//\\s*==UserScript==")) {
                    inBlock = true;
                }
                continue;
            }
            if (trimmed.matches("//\\s*==/UserScript==")) {
                complete = true;
                break;
            }
            Matcher m = META_LINE.matcher(line);
            if (!m.matches() || m.group(2) == null) {
                continue;
            }
            // Only these four keys are kept here; the library's Script also keeps @exclude
            // patterns and other metadata keys, which this stub drops.
            String key = m.group(1);
            String value = m.group(2);
            if (key.equals("name")) {
                name = value;
            } else if (key.equals("namespace")) {
                namespace = value;
            } else if (key.equals("match")) {
                matches.add(value);
            } else if (key.equals("include")) {
                includes.add(value);
            }
        }
        if (!complete) {
            return null;
        }
        return new Script(name, namespace, matches.toArray(new String[0]), includes.toArray(new String[0]),
                url, scriptStr);
    }

    public String getName() {
        return name;
    }

    public String getNamespace() {
        return namespace;
    }

    public String[] getMatch() {
        return matches;
    }

    public String[] getInclude() {
        return includes;
    }

    public String getDownloadurl() {
        return downloadurl;
    }

    public String getContent() {
        return content;
    }
}
