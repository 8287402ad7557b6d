package com.solrezo.qrscanner.generateQR;

import android.text.TextUtils;
import android.widget.EditText;

import com.solrezo.qrscanner.MainActivity;
import com.solrezo.qrscanner.R;

/**
 * The user's own contact card, encoded as "MECARD:N:<name>;TEL:<phone>;EMAIL:<email>;;", which
 * ImageScanner saves back as a contact. Share, save and history work as on the phone screen.
 */
public class MyQRActivity extends PhoneActivty {
    {
        type = "MyQR";
    }

    @Override
    int layout() {
        return R.layout.activity_my_qr;
    }

    /** The name is required, phone and email may be left empty and are then left out. */
    @Override
    String payload() {
        EditText name = findViewById(R.id.name);
        String phone = ((EditText) findViewById(R.id.phone)).getText().toString().trim();
        String email = ((EditText) findViewById(R.id.email)).getText().toString().trim();
        if (TextUtils.isEmpty(name.getText().toString().trim())) {
            name.setError(MainActivity.getTranslatedString(this, R.string.input_required));
            return null;
        }
        return "MECARD:N:" + name.getText().toString().trim() + ";"
                + (phone.isEmpty() ? "" : "TEL:" + phone + ";")
                + (email.isEmpty() ? "" : "EMAIL:" + email + ";") + ";";
    }
}
