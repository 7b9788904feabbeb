/*
 * A barcode capture screen that reuses the library's CaptureActivity; its onCreate only delegates
 * to the parent.
 */
package es.lanranor.iknsponsors.activities;

import android.os.Bundle;

import com.journeyapps.barcodescanner.CaptureActivity;

public class CaptureActivityAnyOrientation extends CaptureActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
