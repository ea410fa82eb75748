/*
 * Builds a scrolling form in code: one number field per int key, a decimal field for "avg" and a
 * checkbox per boolean key. Each is filled from the stored value or its default. The key, default
 * and label arrays are parallel, so index i of each describes the same setting. Nothing is saved
 * while editing; onPause writes every field back, so leaving the screen saves it.
 */
package com.rentatec.xcglobesites.activity;

import android.os.Bundle;
import android.text.InputType;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.rentatec.xcglobesites.R;

import app.chat.FlySafeHelper;

/**
 * Edits the site filters and layers that MapTrackFragment reads, each stored as the type it is
 * read as: ints, one float, booleans.
 */
public class MapSettingsActivity extends AppCompatActivity {

    private static final String[] INT_KEYS = {"popular", "minflights", "minalt", "maxalt"};
    /**
     * Parallel to INT_KEYS: the value shown when nothing has been stored yet.
     */
    private static final int[] INT_DEFAULTS = {50, 1, 0, 0};
    private static final String[] BOOL_KEYS = {"nowind", "n", "ne", "e", "se", "s", "sw", "w", "nw",
            "showvisited", "hidevisited", "showlandings", "showlivetrack", "showwind", "showrain", "showairspace"};
    /**
     * Parallel to BOOL_KEYS, so a new key needs its default at the same index, and the label array
     * needs an entry there too.
     */
    private static final boolean[] BOOL_DEFAULTS = {true, true, true, true, true, true, true, true, true,
            false, false, true, true, true, true, false};

    private final EditText[] intFields = new EditText[INT_KEYS.length];
    private final CheckBox[] boolFields = new CheckBox[BOOL_KEYS.length];
    private EditText avgField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.map_settings);
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        // 16 dp in pixels; on a screen of density 2.0 that is 32 pixels, and the cast drops any
        // fraction.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        list.setPadding(padding, padding, padding, padding);

        // Labels are read by index, so the resource array needs at least as many entries as
        // INT_KEYS.
        String[] intLabels = getResources().getStringArray(R.array.map_settings_int_labels);
        for (int i = 0; i < INT_KEYS.length; i++) {
            intFields[i] = addField(list, intLabels[i], InputType.TYPE_CLASS_NUMBER,
                    String.valueOf(FlySafeHelper.getPrefInt(this, INT_KEYS[i], INT_DEFAULTS[i])));
        }
        // The stored float is shown through String.valueOf, so the default appears as "1.5".
        avgField = addField(list, getString(R.string.map_settings_avg), InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL,
                String.valueOf(FlySafeHelper.getPrefFloat(this, "avg", 1.5f)));

        String[] boolLabels = getResources().getStringArray(R.array.map_settings_bool_labels);
        for (int i = 0; i < BOOL_KEYS.length; i++) {
            boolFields[i] = new CheckBox(this);
            boolFields[i].setText(boolLabels[i]);
            boolFields[i].setChecked(FlySafeHelper.getPrefBool(this, BOOL_KEYS[i], BOOL_DEFAULTS[i]));
            list.addView(boolFields[i]);
        }

        ScrollView scroll = new ScrollView(this);
        scroll.addView(list);
        setContentView(scroll);
    }

    /**
     * Adds a label with an input of the given type below it, fills the input with value, and
     * returns the input so onPause can read it.
     */
    private EditText addField(LinearLayout list, String label, int inputType, String value) {
        TextView title = new TextView(this);
        title.setText(label);
        list.addView(title);
        EditText field = new EditText(this);
        field.setInputType(inputType);
        field.setText(value);
        list.addView(field);
        return field;
    }

    // Values that don't parse keep what was stored before.
    @Override
    protected void onPause() {
        super.onPause();
        for (int i = 0; i < INT_KEYS.length; i++) {
            try {
                // Example: an emptied field throws NumberFormatException, which is logged and
                // skipped, while the remaining keys are still saved.
                FlySafeHelper.savePrefInt(this, INT_KEYS[i], Integer.parseInt(intFields[i].getText().toString().trim()));
            } catch (NumberFormatException e) {
                FlySafeHelper.logException(e);
            }
        }
        try {
            // The decimal flag lets the field hold text such as "2.25", which parseFloat reads;
            // without the signed flag, no minus can be typed.
            FlySafeHelper.savePrefFloat(this, "avg", Float.parseFloat(avgField.getText().toString().trim()));
        } catch (NumberFormatException e) {
            FlySafeHelper.logException(e);
        }
        for (int i = 0; i < BOOL_KEYS.length; i++) {
            // A checkbox always has a value, so every boolean key is written on each pause.
            FlySafeHelper.savePrefBool(this, BOOL_KEYS[i], boolFields[i].isChecked());
        }
    }
}
