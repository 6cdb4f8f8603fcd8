// Stand-in for the OCR engine that reads the MRZ from a picked picture: the text of the picked file is taken
// as the recognised MRZ. Started for a result it returns it as "ocr", otherwise it opens Join_ocr with "MrzInfo".
package it.brimeto.brimeto.ocr_from_gallery;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import it.brimeto.brimeto.Join;
import it.brimeto.brimeto.Join_ocr;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class GetOCRFromGallery extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String uri = getIntent().getStringExtra(Join.EXTRA_MESSAGE);
        String mrz = null;
        if (uri != null) {
            try (InputStream in = getContentResolver().openInputStream(Uri.parse(uri))) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                mrz = out.toString("UTF-8");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (getCallingActivity() != null) {
            // Started for a result without a picture: nothing read, nothing returned.
            if (mrz == null) setResult(RESULT_CANCELED);
            else setResult(RESULT_OK, new Intent().putExtra(Join.EXTRA_OCR_RETURN, mrz));
        } else if (mrz != null) {
            startActivity(new Intent(this, Join_ocr.class).putExtra("MrzInfo", mrz));
        }
        finish();
    }
}
