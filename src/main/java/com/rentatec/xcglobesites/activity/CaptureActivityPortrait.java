/*
 * An empty CaptureActivity subclass, which the QR scan in ChatJoin launches.
 */
package com.rentatec.xcglobesites.activity;

import com.journeyapps.barcodescanner.CaptureActivity;

public class CaptureActivityPortrait extends CaptureActivity {
}
