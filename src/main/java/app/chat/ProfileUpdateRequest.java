/*
 * Posts the edit-profile form as form parameters through Volley. It reads name, country, gender
 * and phone from the dialog views when Volley builds the request body, not when the request is
 * created. Phone and country-code values come from ProfileEditor helpers, which give empty strings
 * when the picker fails.
 */
package app.chat;

import android.widget.EditText;
import android.widget.RadioButton;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.rilixtech.CountryCodePicker;

import java.util.HashMap;
import java.util.Map;

class ProfileUpdateRequest extends StringRequest {

    /**
     * Used only for its phone and country-code helpers.
     */
    final ProfileEditor editor;
    final RadioButton maleButton;
    final EditText nameField;
    final EditText countryField;
    final CountryCodePicker picker;

    ProfileUpdateRequest(ProfileEditor editor, int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener, RadioButton maleButton, EditText nameField, EditText countryField, CountryCodePicker picker) {
        super(method, url, listener, errorListener);
        this.editor = editor;
        this.maleButton = maleButton;
        this.nameField = nameField;
        this.countryField = countryField;
        this.picker = picker;
    }


    /**
     * Gender is M when the male button is checked and F otherwise; country carries whatever code
     * text the country field holds.
     */
    @Override
    protected Map getParams()
    {

        String gender;
        if (maleButton.isChecked()){
            gender = "M";
        }else{
            gender = "F";
        }

        Map<String, String> params = new HashMap<String, String>();
        params.put("name", nameField.getText().toString());
        params.put("country", countryField.getText().toString());
        params.put("gender", gender);
        params.put("phone", this.editor.getFullPhoneNumber(picker));
        params.put("ccp", this.editor.getCountryCodeWithPlus(picker));

        return params;
    }

}
