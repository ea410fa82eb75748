/*
 * Switches a GoogleMap between the built-in map types and a topo mode, and adds the optional AIP
 * and radar tile layers. Topo mode is marked by MAP_TYPE_NONE: addTopoLayers sets it and adds two
 * overlays kept in the overlays list, and clearOverlays removes them when another type is chosen
 * or restored. The chosen type is saved under the "maptype" preference, so restoreMapType and
 * applyStartupLayers can rebuild the same view later. One shared instance holds the overlay list
 * across calls.
 */
package app.map;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.rentatec.xcglobesites.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import app.chat.FlySafeHelper;

public class MapLayerManager {

    /**
     * The context
     */
    private Context context;
    /**
     * Positions 0 to 4 are the indices that showMapTypeDialog and onMapTypeSelected translate to
     * and from map type constants.
     */
    public CharSequence[] mapTypeNames;

    /**
     * Only the topo overlays are tracked here; the AIP and radar layers are not, so clearOverlays
     * leaves them on the map.
     */
    private List overlays;

    protected MapLayerManager(Context context) {
        this.context = context;
        this.overlays = new ArrayList();

        mapTypeNames = new CharSequence[]{
            context.getResources().getString(R.string.roadmap),
            context.getResources().getString(R.string.hybrid),
            context.getResources().getString(R.string.satellite),
            context.getResources().getString(R.string.terrain),
            "OpenTopoMap"
        };
    }

    public static void addAipLayer(final Context context, GoogleMap map) {

        // 256-pixel source tiles are merged into 512-pixel tiles; z-index 3 puts this layer above
        // the topo overlays at 0 and 1 and below radar at 4.
        TileProvider provider = new CompositeTileProvider(new UrlTileProvider(context, 256, 256) {
            @Override
            public String buildUrl(int x, int y, int z) {
                return "https://api.tiles.openaip.net/api/data/openaip/"+z+"/"+x+"/"+y+".png?apiKey=YOUR_OPENAIP_API_KEY";
            }
        });

        map.addTileOverlay(new TileOverlayOptions()
                .tileProvider(provider))
                .setZIndex(3f);

    }

    public static void addRadarLayer(final Context context, GoogleMap map) {

        UrlTileProvider provider =  new UrlTileProvider(context, 512, 512) {
            @Override
            public String buildUrl(int x, int y, int z) {
                Date d = new Date();
                long seconds = 10 * 60; // time rounded down to the nearest 10 minutes
                // The integer divisions count whole 10-minute periods and the multiplication turns
                // them back into seconds, e.g. 1,000,000,123 s gives 1,666,666 periods and
                // 999,999,600. The URL therefore stays the same within each period.
                int timeStamp = (int) (Math.floor((d.getTime() / 1000) / 10 / 60) * seconds);
                return "https://tilecache.rainviewer.com/v2/radar/"+timeStamp+"/512/"+z+"/"+x+"/"+y+"/2/1_1.png";
            }
        };
        TileOverlay tileOverlay =map.addTileOverlay(new TileOverlayOptions()
                .tileProvider(provider));
        // The radar layer has the highest z-index here, so it draws on top; 0.4 transparency keeps
        // the map below visible.
        tileOverlay.setZIndex(4.0f);
        tileOverlay.setTransparency(0.4f);
    }

    private void clearOverlays() {
        FlySafeHelper.logMessage("Removing overlays");
        Iterator it = overlays.iterator();
        while (it.hasNext()) {
            TileOverlay overlay = (TileOverlay)it.next();
            // Each overlay is hidden before removal, and the list is emptied afterwards so a later
            // call does not touch overlays already removed.
            overlay.setVisible(false);
            overlay.remove();
            FlySafeHelper.logMessage("Removing overlay " + overlay.toString());
        }
        overlays.clear();
    }

    private static MapLayerManager instance;

    /**
     * The first Context passed is kept for the life of the instance and supplies the mapTypeNames
     * strings; later contexts are ignored.
     */
    public static MapLayerManager getInstance(Context context) {
        if (instance == null) {
            instance = new MapLayerManager(context);
        }
        return instance;
    }

    private void onMapTypeSelected(GoogleMap map, Context context, DialogInterface dialog, int item) {

        // Overlays are cleared first so that picking topo mode again does not stack a second pair
        // of topo overlays.
        clearOverlays();
        switch (item) {
            case 1:
                map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                break;
            case 2:
                map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                break;
            case 3:
                map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                break;
            case 4:
                map.setMapType(GoogleMap.MAP_TYPE_NONE);
                addTopoLayers(map);
                break;
            default:
                map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                break;
        }
        // The map's actual type is stored, so topo mode is saved as MAP_TYPE_NONE, which
        // restoreMapType turns back into the topo layers.
        FlySafeHelper.savePrefInt(context, "maptype", map.getMapType());
        try {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "change_map_mode");
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "map-" + map.getMapType());
            FirebaseAnalytics.getInstance(context).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        } catch (Exception e) {
            FlySafeHelper.logException(e);
        }
        dialog.dismiss();
    }

    public void applyStartupLayers(GoogleMap map) {
        // MAP_TYPE_NONE shows nothing by itself, so the topo overlays are rebuilt when the map
        // already reports that type.
        if (map.getMapType() == GoogleMap.MAP_TYPE_NONE)
            addTopoLayers(map);
    }

    public void restoreMapType(GoogleMap map) {
        // Clears the zoom cap of 17 that addTopoLayers may have set.
        map.resetMinMaxZoomPreference();

        int mapType = FlySafeHelper.getPrefIntOrNegOne(context, "maptype");
        // -1 means nothing has been saved yet, so the map starts in terrain mode.
        if (mapType == -1) mapType = GoogleMap.MAP_TYPE_TERRAIN;

        if (mapType == GoogleMap.MAP_TYPE_NONE) {
            addTopoLayers(map);
        } else {
            map.setMapType(mapType);
            clearOverlays();
        }

    }

    public void addTopoLayers(GoogleMap map) {
        map.setMapType(GoogleMap.MAP_TYPE_NONE);

        // Both overlays use the z/x/y path order, e.g. x 3, y 5, zoom 4 gives 4/3/5. The composite
        // layer at z-index 1 draws 512-pixel tiles built from zoom + 1 over the plain layer at 0,
        // which shows through its empty quadrants.
        TileProvider compositeProvider = new CompositeTileProvider(new UrlTileProvider(context, 256, 256) {
            @Override
            public String buildUrl(int x, int y, int z) {
                return String.format("https://opentopomap.org/%3$s/%1$s/%2$s.png", x, y, z);
            }
        });

        UrlTileProvider provider = new UrlTileProvider(context, 256, 256) {
            @Override
            public String buildUrl(int x, int y, int z) {
                return String.format("https://opentopomap.org/%3$s/%1$s/%2$s.png", x, y, z);
            }
        };

        TileOverlay compositeOverlay = map.addTileOverlay(new TileOverlayOptions()
                .tileProvider(compositeProvider));
        TileOverlay topoOverlay = map.addTileOverlay(provider.createOverlay());

        overlays.add(compositeOverlay);
        overlays.add(topoOverlay);

        topoOverlay.setZIndex(0);
        compositeOverlay.setZIndex(1);
        map.setMaxZoomPreference(17.0f);
    }

    public void showMapTypeDialog(Context context, GoogleMap map) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Select Map Type");

        int currentMapType = map.getMapType();
        int index = 0;
        // Maps the current type back to its dialog position; any type not listed selects roadmap.
        switch (currentMapType) {
            case GoogleMap.MAP_TYPE_HYBRID:
                index = 1;
                break;
            case GoogleMap.MAP_TYPE_SATELLITE:
                index = 2;
                break;
            case GoogleMap.MAP_TYPE_TERRAIN:
                index = 3;
                break;
            case GoogleMap.MAP_TYPE_NONE:
                index = 4;
                break;
            default:
                index = 0;
                break;
        }
        // Picking an item applies it at once and closes the dialog; the context parameter, not the
        // field, is used for the preference and analytics.
        builder.setSingleChoiceItems(mapTypeNames, index, (dialog, item) -> onMapTypeSelected(map, context, dialog, item));

        AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(true);
        alert.show();
    }
}
