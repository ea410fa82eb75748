package app.countrypicker;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Lists the countries by name in the device language; tapping one reports it to the listener.
 * There is no flag art and no dial code table: flagDrawableResID is 0 and dialCode is "".
 */
public class CountryPickerDialog extends DialogFragment {

    public interface OnCountrySelectedListener {
        /**
         * @param code the ISO 3166 alpha-2 code, e.g. "CH"
         */
        void onSelectCountry(String name, String code, String dialCode, int flagDrawableResID);
    }

    private OnCountrySelectedListener listener;

    public static CountryPickerDialog newInstance(String title) {
        CountryPickerDialog picker = new CountryPickerDialog();
        Bundle args = new Bundle();
        args.putString("title", title);
        picker.setArguments(args);
        return picker;
    }

    public void setOnCountrySelectedListener(OnCountrySelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final List<String[]> countries = new ArrayList<>();
        for (String code : Locale.getISOCountries()) {
            countries.add(new String[] {new Locale("", code).getDisplayCountry(), code});
        }
        final Collator collator = Collator.getInstance();
        Collections.sort(countries, (a, b) -> collator.compare(a[0], b[0]));

        String[] labels = new String[countries.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = countries.get(i)[0] + " (" + countries.get(i)[1] + ")";
        }

        return new AlertDialog.Builder(requireContext())
                .setTitle(requireArguments().getString("title"))
                .setItems(labels, (dialog, which) -> {
                    if (listener != null) {
                        listener.onSelectCountry(countries.get(which)[0], countries.get(which)[1], "", 0);
                    }
                })
                .create();
    }
}
