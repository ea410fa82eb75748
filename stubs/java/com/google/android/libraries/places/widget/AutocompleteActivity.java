// Stand-in for Places SDK for Android (com.google.android.libraries.places:places)
// AutocompleteActivity, the place search screen: the user types a place name (view
// android.R.id.text1), its latitude (android.R.id.text2) and longitude (android.R.id.edit); OK
// (android.R.id.button1) returns RESULT_OK with the position in the extras EXTRA_LAT and EXTRA_LON
// (doubles), which Autocomplete.getPlaceFromIntent reads, or RESULT_ERROR when a number does not
// parse. Back cancels.
package com.google.android.libraries.places.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class AutocompleteActivity extends Activity {

    public static final int RESULT_ERROR = 2;

    public static final String EXTRA_LAT = "lat";
    public static final String EXTRA_LON = "lon";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        EditText name = new EditText(this);
        name.setId(android.R.id.text1);
        name.setHint("Place");
        EditText lat = numberField(android.R.id.text2, "Latitude");
        EditText lon = numberField(android.R.id.edit, "Longitude");
        Button ok = new Button(this);
        ok.setId(android.R.id.button1);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(v -> {
            try {
                // A latitude of 95 passes here, and LatLng later clamps it to 90; an empty field
                // throws NumberFormatException and gives RESULT_ERROR.
                setResult(RESULT_OK, new Intent()
                        .putExtra(EXTRA_LAT, Double.parseDouble(lat.getText().toString().trim()))
                        .putExtra(EXTRA_LON, Double.parseDouble(lon.getText().toString().trim())));
            } catch (NumberFormatException e) {
                // This error intent carries no status, unlike the library's, whose status
                // Autocomplete.getStatusFromIntent reads.
                setResult(RESULT_ERROR, new Intent());
            }
            finish();
        });
        layout.addView(name);
        layout.addView(lat);
        layout.addView(lon);
        layout.addView(ok);
        setContentView(layout);
    }

    private EditText numberField(int id, String hint) {
        EditText field = new EditText(this);
        field.setId(id);
        field.setHint(hint);
        field.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
                | InputType.TYPE_NUMBER_FLAG_SIGNED);
        return field;
    }
}
