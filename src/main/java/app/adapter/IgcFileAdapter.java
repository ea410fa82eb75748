/*
 * Collects IGC and GPX track files from saved and default folders into one list and shows each
 * with its upload status. loadDirectories reads the saved folder URIs (getDirectories adds the
 * app's own files folder), and scanDirectory walks each one recursively through addFile. loadCache
 * indexes upload records by lowercased hash and file name. getUploadInfo resolves a file through
 * that map, then through hashes and records kept in preferences, and getView colours and labels
 * each row from the result.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.documentfile.provider.DocumentFile;

import com.rentatec.xcglobesites.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import app.chat.FileHashUtils;
import app.chat.FlySafeHelper;
import app.model.Upload;

public class IgcFileAdapter extends BaseAdapter {
    /**
     * Preference key prefixes: upload records are saved under uploadPrefix plus a lowercased name
     * or hash, and computed hashes under md5CachePrefix plus the lowercased name.
     */
    public String uploadPrefix = "upload_";
    public String md5CachePrefix = "md5cache_";

    public Context context;
    private ArrayList files = new ArrayList();
    /**
     * Keys are lowercased hashes and file names, and values are Upload records filled by
     * loadCache.
     */
    private HashMap cache = new HashMap();

    public IgcFileAdapter(Context context) {
        this.context = context;
    }

    private int colorOf(int res) {
        return this.context.getResources().getColor(res);
    }

    /**
     * Wraps the app's private files directory so its URI can be compared with saved folder URIs.
     */
    private DocumentFile appFilesDir() {
        File file = new File(context.getFilesDir().getAbsolutePath());
        DocumentFile root = DocumentFile.fromFile(file);
        return root;
    }

    public void scanDirectory(DocumentFile folder) {

        DocumentFile[] list = folder.listFiles();
        FlySafeHelper.logMessage("listFiles len: " + list.length + " " + folder.getUri());
        if (list.length > 0) {
            for (DocumentFile file : list) {
                FlySafeHelper.logMessage("listFiles: " + file.getName());
                if (file.isDirectory()) {
                    scanDirectory(file);
                }
                // Names ending in .igc, in any case, are added unless the name contains "demo", a
                // case-sensitive check. Names ending in .gpx are added with no such check. For
                // example, Flight.IGC is kept and demo_flight.igc is skipped.
                if (file.getName().toLowerCase().endsWith(".igc") && !file.getName().contains("demo")) {
                    addFile(file);
                }
                if (file.getName().toLowerCase().endsWith(".gpx")) {
                    addFile(file);
                }
            }
        }
    }

    public void addFile(DocumentFile file) {
        // Skips a file the list already holds, as judged by equals.
        if (!files.contains(file)) files.add(file);
    }

    public void scanDefaultDirectories() {
        for (DocumentFile folder : (ArrayList<DocumentFile>) getDefaultDirectories()) {
            scanDirectory(folder);
        }
    }

    public void clearFiles() {
        files.clear();
    }

    public JSONArray getDirectories() {
        JSONArray array = new JSONArray();
        // The saved value is a JSON array string of folder URIs. An absent key yields an empty
        // array.
        String strDir = FlySafeHelper.getPrefString(context, "igc_directories2", "[]");

        FlySafeHelper.logMessage("getDirs " + strDir);
        try {
            array = new JSONArray(strDir);

            boolean hasAppDir = false;
            // Compares each saved URI with the app folder's URI so the app folder is appended only
            // once. For example, a saved list of one tree URI returns two entries.
            for (int i = 0; i < array.length(); i++) {
                Uri appFolderUri = appFilesDir().getUri();
                String folderStr = array.getString(i);
                Uri uri = Uri.parse(folderStr);
                if (uri.equals(appFolderUri))
                    hasAppDir = true;
            }

            if (!hasAppDir) array.put(appFilesDir().getUri());

        } catch (Exception e) {
            // Unparseable saved text falls back to a list holding just the app folder.
            FlySafeHelper.logException(e);
            array = new JSONArray();
            array.put(appFilesDir().getUri());
        }

        return array;
    }


    @Override
    public int getCount() {
        return files.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.igc_file, parent, false);
        }

        // The tag is cleared on every bind and set to the flight id only for finished uploads that
        // have one, so a recycled row never keeps an earlier id.
        convertView.setTag(null);
        DocumentFile file = getItem(position);
        TextView filename = convertView.findViewById(R.id.filename);
        filename.setText(file.getName());

        TextView info = convertView.findViewById(R.id.status);

        ImageView cloudIcon = convertView.findViewById(R.id.ico);
        ProgressBar prog = convertView.findViewById(R.id.loading);
        // Default state: upload icon, no spinner and a transparent background. The branches below
        // override it.
        cloudIcon.setImageResource(R.drawable.ic_cloud_upload_black_24dp);
        cloudIcon.setVisibility(View.VISIBLE);
        prog.setVisibility(View.INVISIBLE);
        convertView.setBackgroundColor(Color.TRANSPARENT);

        Upload upload = getUploadInfo((DocumentFile) files.get(position));
        if (upload != null) {

            info.setVisibility(View.VISIBLE);

            try {
                // A done value of 0 marks a record still being processed, so the spinner replaces
                // the icon.
                if (upload.done == 0) {
                    cloudIcon.setVisibility(View.INVISIBLE);
                    prog.setVisibility(View.VISIBLE);
                    info.setText(R.string.processingigc);
                } else {
                    String flightId = upload.flightId;
                    if (!flightId.isEmpty()) convertView.setTag(flightId);
                    String privacy = upload.privacy;
                    // The help icon stays unless privacy equals one of the six known values. Each
                    // check is separate, so only a matching value changes the image.
                    cloudIcon.setImageResource(R.drawable.baseline_help_black_24);
                    if (privacy.equals("public")) {
                        cloudIcon.setImageResource(R.drawable.ic_public_black_24dp);
                    }
                    if (privacy.equals("loggedin")) {
                        cloudIcon.setImageResource(R.drawable.baseline_person_black_24);
                    }
                    if (privacy.equals("external")) {
                        cloudIcon.setImageResource(R.drawable.baseline_link_black_24);
                    }
                    if (privacy.equals("unlisted")) {
                        cloudIcon.setImageResource(R.drawable.ic_lock_open_black_24dp);
                    }
                    if (privacy.equals("friends")) {
                        cloudIcon.setImageResource(R.drawable.ic_people_black_24dp);
                    }
                    if (privacy.equals("private")) {
                        cloudIcon.setImageResource(R.drawable.ic_lock_black_24dp);
                    }
                    String error = upload.error;
                    // Status line: site, distance in km and duration, separated by bullets.
                    String data = upload.siteName + " • " + upload.distance + "km • " + upload.duration;
                    if (error.isEmpty()) {
                        convertView.setBackgroundColor(colorOf(R.color.green200));
                    } else {
                        FlySafeHelper.logMessage("error: " + error);
                        // Errors mentioning overlaps colour the row orange and all others red.
                        // With no flight id the error replaces the status line and an error icon
                        // shows; for example, an empty flightId with error "bad file" shows just
                        // "bad file" on red. Otherwise the error is appended after the status.
                        int color = error.contains("overlaps") ? colorOf(R.color.orange200) : colorOf(R.color.red200);
                        convertView.setBackgroundColor(color);
                        if (flightId.isEmpty()) {
                            cloudIcon.setImageResource(R.drawable.ic_error_black_24dp);
                            data = error;
                        } else {
                            data += " " + error;
                        }
                    }
                    info.setText(data);
                }
            } catch (Exception ex) {
                // A failure partway through is logged, and the row keeps whatever styling was
                // already applied.
                FlySafeHelper.logException(ex);
            }

        } else {
            info.setVisibility(View.GONE);
        }

        return convertView;
    }

    @Override
    public DocumentFile getItem(int position) {
        try {
            // Positions past the end return null instead of throwing. A negative position throws
            // inside the try and is logged.
            if (this.files.size() > position) {
                return (DocumentFile) this.files.get(position);
            }
        } catch (Exception ex) {
            FlySafeHelper.logException(ex);
        }
        return null;
    }

    public ArrayList getFiles() {
        return files;
    }

    /**
     * A file counts as not uploaded when getUploadInfo finds no record. That lookup may compute
     * and save a hash for each such file.
     */
    public ArrayList getUnuploadedFiles() {
        ArrayList unuploaded = new ArrayList();

        for (DocumentFile file : (ArrayList<DocumentFile>) this.files) {
            Upload info = getUploadInfo(file);
            if (info == null) unuploaded.add(file);
        }
        return unuploaded;
    }

    /**
     * Five fixed candidates: the app folder and four folders under external storage. They are
     * returned whether or not they exist.
     */
    public ArrayList getDefaultDirectories() {
        DocumentFile appFolder = appFilesDir();
        String extStorage = Environment.getExternalStorageDirectory().getAbsolutePath();
        DocumentFile appIgcFolder = DocumentFile.fromFile(new File(extStorage + "/flightlog/igc"));
        DocumentFile xcTrackFolder = DocumentFile.fromFile(new File(extStorage + "/XCTrack/Tracklogs"));
        DocumentFile xcSoarFolder = DocumentFile.fromFile(new File(extStorage + "/XCSoarData/logs"));
        DocumentFile oudie = DocumentFile.fromFile(new File(extStorage + "/Naviter/OudieLive/UploadQueue"));

        ArrayList<DocumentFile> lst = new ArrayList<>();
        lst.add(appFolder);
        lst.add(appIgcFolder);
        lst.add(xcTrackFolder);
        lst.add(xcSoarFolder);
        lst.add(oudie);

        return lst;
    }

    // Looks up upload info by file name, then by MD5 hash, then in saved preferences.
    public Upload getUploadInfo(DocumentFile file) {
        try {
            String name = file.getName().toLowerCase();

            // A name hit in the memory cache is also saved under the name key, so it can be found
            // later without the cache.
            Upload upload = (Upload) cache.get(name);
            if (upload != null) {
                FlySafeHelper.savePrefString(context, uploadPrefix + name, upload.toString());
                return upload;
            }

            // The hash is computed once per lowercased name and then reused from preferences. A
            // different file later found under the same name therefore reuses the stored hash.
            String md5 = FlySafeHelper.getPrefString(context, md5CachePrefix + name, "");
            if (md5.isEmpty()) {
                md5 = FileHashUtils.computeMd5(context, file).toLowerCase();
                FlySafeHelper.savePrefString(context, md5CachePrefix + name, md5);
            }
            // On a hash hit, the record is saved under the hash key.
            upload = (Upload) cache.get(md5);
            if (upload != null) {
                FlySafeHelper.savePrefString(context, uploadPrefix + md5, upload.toString());
                return upload;
            }

            // Without a cache hit, saved records are tried by hash first, then by name.
            String info = FlySafeHelper.getPrefString(context, uploadPrefix + md5, "");
            if (!info.isEmpty()) return new Upload(new JSONObject(info));

            info = FlySafeHelper.getPrefString(context, uploadPrefix + name, "");
            if (!info.isEmpty()) return new Upload(new JSONObject(info));

        } catch (Exception e) {
            // Any failure, such as a hashing or JSON error, is logged and treated as no upload.
            FlySafeHelper.logException(e);
        }
        return null;
    }

    public void loadDirectories() {
        try {
            JSONArray dirs = getDirectories();
            for (int i = 0; i < dirs.length(); i++) {
                // A try block per folder lets one unreadable folder be logged and skipped while
                // the rest are still scanned.
                try {
                    String dir = dirs.getString(i);

                    DocumentFile file;
                    if (dir.startsWith("file:///")) {
                        Uri uri = Uri.parse(dir);
                        File file1 = new File(uri.getPath());
                        file = DocumentFile.fromFile(file1);
                    } else {
                        file = DocumentFile.fromTreeUri(context, Uri.parse(dirs.getString(i)));
                    }

                    scanDirectory(file);
                } catch (Exception e) {
                    FlySafeHelper.logException(e);
                }
            }
        } catch (Exception e) {
            FlySafeHelper.logException(e);
        }
    }

    /**
     * Seeds the saved folder list with the defaults only when it is empty, so an existing list is
     * never overwritten. A malformed saved value is logged and left as it is.
     */
    public void initDefaultDirectories() {
        String dirs = FlySafeHelper.getPrefString(context, "igc_directories2", "[]");

        try {
            JSONArray json = new JSONArray(dirs);
            if (json.length() == 0) {
                for (DocumentFile file : (ArrayList<DocumentFile>) getDefaultDirectories()) {
                    json.put(file.getUri());
                }
                FlySafeHelper.savePrefString(context, "igc_directories2", json.toString());
            }
        } catch (Exception e) {
            FlySafeHelper.logException(e);
        }

    }

    public void removeFile(DocumentFile file) {
        files.remove(file);
    }

    public void loadCache(JSONArray flights) {
        // Expects an array of upload records. An entry that fails to parse is logged and skipped.
        for (int i = 0; i < flights.length(); i++) {
            try {
                Upload u = new Upload(flights.getJSONObject(i));
                // Each upload is indexed under both its hash and its file name when present,
                // lowercased as getUploadInfo looks them up. A later entry with the same key
                // replaces an earlier one.
                if (!u.md5.isEmpty()) cache.put(u.md5.toLowerCase(), u);
                if (!u.fileName.isEmpty()) cache.put(u.fileName.toLowerCase(), u);
            } catch (Exception ex) {
                FlySafeHelper.logException(ex);
            }
        }
    }

    /**
     * Values are the lastModified times captured by sortByDate, so both keys must be present in
     * the map.
     */
    private static int compareByTime(Map map, DocumentFile key1, DocumentFile key2) {
        Comparable v1 = (Long) map.get(key1);
        Comparable v2 = (Long) map.get(key2);
        return v1.compareTo(v2);
    }

    public void sortByDate() {
        // Times are read once into the map so the comparator doesn't query storage on each
        // comparison. The ascending sort is then reversed, which puts the newest file first.
        Map map = new HashMap<>();
        for (DocumentFile file : (ArrayList<DocumentFile>) files) {
            map.put(file, file.lastModified());
        }

        Collections.sort(files, (DocumentFile key1, DocumentFile key2) -> compareByTime(map, key1, key2));
        Collections.reverse(files);
    }


}
