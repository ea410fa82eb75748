package com.rentatec.xcglobesites.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;
import com.rentatec.xcglobesites.R;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.qrcode.QRCodeWriter;

import org.apache.commons.codec.digest.DigestUtils;

import org.apache.commons.codec.binary.Hex;

import com.google.zxing.common.BitMatrix;

import com.journeyapps.barcodescanner.BarcodeEncoder;

import app.chat.FlySafeHelper;

/**
 * Shows a join link and its QR code for the group in the "gid" extra. The link is rebuilt whenever
 * the location switch changes.
 */
public class QRCodeActivity extends AppCompatActivity {

    private ImageView qrImage;
    private TextView linkText;
    private Switch shareLocationSwitch;

    /**
     * copy the invite link to the clipboard
     */
    private void copyLinkToClipboard() {

        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("ExampleApp", linkText.getText().toString());
        clipboard.setPrimaryClip(clip);

        Snackbar.make(findViewById(R.id.root), R.string.copiedtoclipboard,
                Snackbar.LENGTH_SHORT)
                .show();
    }

    /**
     * slocation is part of the URL, so the link and the QR code must be regenerated on every
     * toggle.
     */
    private void onShareLocationChanged(CompoundButton button, boolean state) {
        generateQrCode();
    }

    private void onCopyClicked(View v) {
        copyLinkToClipboard();
    }

    /**
     * regenerate the qrcode from the current share entry
     */
    private void generateQrCode() {

        String uid = FlySafeHelper.getUid(this);
        String usertoken = FlySafeHelper.getMToken(this);
        String gid = getIntent().getExtras().getString("gid");
        // For example, gid "g1", uid "u2" and token "t3" give "g1-u2-t3". Only its hash goes into
        // the link, not the token.
        String code = gid + "-" + uid + "-" + usertoken;
        String hash = new String(Hex.encodeHex(DigestUtils.sha256(code)));
        // This is sent as the last path segment: "1" to share location, "0" not to.
        String slocation = shareLocationSwitch.isChecked()?"1":"0";

        // token and hash are kept out of the log
        FlySafeHelper.logMessage("Hash: " + gid + "-" + uid);

        String url = "https://app.example/chat/join/" + gid + "/" + uid + "/" + hash + "/" + slocation;
        linkText.setText(url);

        QRCodeWriter qrCodeWriter = new QRCodeWriter();

        try {
            // The code is rendered at 200x200. On failure the link text is already updated but the
            // previous image stays.
            BitMatrix bitMatrix = qrCodeWriter.encode(
                    url, BarcodeFormat.QR_CODE, 200, 200);
            Bitmap bitmap = new BarcodeEncoder().createBitmap(bitMatrix);
            qrImage.setImageBitmap(bitmap);
        } catch (Exception e) {
            FlySafeHelper.logException(e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode);

        qrImage = (ImageView) findViewById(R.id.qr);
        linkText = (TextView) findViewById(R.id.link);
        shareLocationSwitch = (Switch) findViewById(R.id.shareloc);
        shareLocationSwitch.setOnCheckedChangeListener(this::onShareLocationChanged);
        findViewById(R.id.copy).setOnClickListener(this::onCopyClicked);

        Bundle extras = getIntent().getExtras();
        setTitle(extras.getString("gname"));

        // This runs after the views are bound, because generateQrCode reads the switch and writes
        // the link and image views.
        generateQrCode();
    }
}
