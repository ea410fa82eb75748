// Stand-in for CountryCodePicker (com.github.joielechong:countrycodepicker) CountryCodePicker: a
// spinner of country dial codes from a small table; the full number is "+" + the selected code +
// the digits of the registered phone number field.
package com.rilixtech;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Locale;

public class CountryCodePicker extends RelativeLayout {

    /** ISO 3166 alpha-2 code and dial code; where countries share a code, the first one wins. */
    private static final String[][] COUNTRIES = {
            {"AR", "54"}, {"AT", "43"}, {"AU", "61"}, {"BE", "32"}, {"BG", "359"}, {"BR", "55"},
            {"US", "1"}, {"CA", "1"}, {"CH", "41"}, {"CL", "56"}, {"CN", "86"}, {"CO", "57"},
            {"CZ", "420"}, {"DE", "49"}, {"DK", "45"}, {"ES", "34"}, {"FI", "358"}, {"FR", "33"},
            {"GB", "44"}, {"GR", "30"}, {"HR", "385"}, {"HU", "36"}, {"IE", "353"}, {"IL", "972"},
            {"IN", "91"}, {"IS", "354"}, {"IT", "39"}, {"JP", "81"}, {"KR", "82"}, {"LU", "352"},
            {"MA", "212"}, {"MX", "52"}, {"NL", "31"}, {"NO", "47"}, {"NP", "977"}, {"NZ", "64"},
            {"PL", "48"}, {"PT", "351"}, {"RO", "40"}, {"RS", "381"}, {"RU", "7"}, {"SE", "46"},
            {"SI", "386"}, {"SK", "421"}, {"TR", "90"}, {"UA", "380"}, {"ZA", "27"},
    };

    private Spinner spinner;
    private TextView phoneNumberTextView;
    private String defaultCountryNameCode;

    public CountryCodePicker(Context context) {
        super(context);
        init(context);
    }

    public CountryCodePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CountryCodePicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        String[] labels = new String[COUNTRIES.length];
        for (int i = 0; i < COUNTRIES.length; i++) {
            labels[i] = COUNTRIES[i][0] + " +" + COUNTRIES[i][1];
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner = new Spinner(context);
        spinner.setAdapter(adapter);
        addView(spinner, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        String localeCountry = Locale.getDefault().getCountry().toUpperCase(Locale.ROOT);
        int index = indexOfNameCode(localeCountry);
        if (index < 0) {
            index = indexOfNameCode("US");
        }
        defaultCountryNameCode = COUNTRIES[index][0];
        spinner.setSelection(index);
    }

    private static int indexOfNameCode(String nameCode) {
        for (int i = 0; i < COUNTRIES.length; i++) {
            if (COUNTRIES[i][0].equals(nameCode)) {
                return i;
            }
        }
        return -1;
    }

    public void registerPhoneNumberTextView(TextView textView) {
        this.phoneNumberTextView = textView;
    }

    public String getSelectedCountryCodeWithPlus() {
        return "+" + COUNTRIES[spinner.getSelectedItemPosition()][1];
    }

    public String getFullNumberWithPlus() {
        String number = phoneNumberTextView != null ? digits(phoneNumberTextView.getText().toString()) : "";
        return getSelectedCountryCodeWithPlus() + number;
    }

    public String getDefaultCountryNameCode() {
        return defaultCountryNameCode;
    }

    /**
     * A number starting with "+" or "00" is split into the country code (selected here) and the
     * rest (put into the registered field); any other number goes whole into the field.
     */
    public void setFullNumber(String fullNumber) {
        String trimmed = fullNumber.trim();
        String number = digits(trimmed);
        boolean international = trimmed.startsWith("+");
        if (!international && number.startsWith("00")) {
            number = number.substring(2);
            international = true;
        }
        if (international) {
            int index = findCountryOf(number);
            if (index >= 0) {
                spinner.setSelection(index);
                number = number.substring(COUNTRIES[index][1].length());
            }
        }
        if (phoneNumberTextView != null) {
            phoneNumberTextView.setText(number);
        }
    }

    /** The longest dial code the number starts with; the selected country wins a shared code. */
    private int findCountryOf(String number) {
        int selected = spinner.getSelectedItemPosition();
        int found = -1;
        for (int i = 0; i < COUNTRIES.length; i++) {
            String code = COUNTRIES[i][1];
            if (!number.startsWith(code)) {
                continue;
            }
            if (found < 0 || code.length() > COUNTRIES[found][1].length()
                    || (i == selected && code.equals(COUNTRIES[found][1]))) {
                found = i;
            }
        }
        return found;
    }

    private static String digits(String s) {
        return s.replaceAll("[^0-9]", "");
    }
}
