// Stand-in for the camera MRZ reader: there is no camera here, so it ends at once with RESULT_CANCELED.
package it.brimeto.brimeto.ocr;

import android.app.Activity;
import android.os.Bundle;

public class CaptureActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
