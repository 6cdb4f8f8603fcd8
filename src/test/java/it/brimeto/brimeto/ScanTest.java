/*
 * Robolectric test for the scan button on Forms: it starts CustomScannerActivity and shows the
 * returned SCAN_RESULT in the code field. A cancelled scan shows a "Cancelled" toast and leaves
 * the field as it was.
 */
package it.brimeto.brimeto;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Forms: a code read by the scanner lands in the code field; no code shows "Cancelled". */
public class ScanTest extends AppTestBase {

    @Test
    public void scannedCodeFillsTheFieldAndNoCodeSaysCancelled() {
        Forms forms = menu(login(false), R.id.btnForms);
        // The view argument is not read here, so null is passed.
        forms.ScanCode(null);
        Intent scan = Screens.nextIntent(2000);
        assertEquals(CustomScannerActivity.class.getName(), scan.getComponent().getClassName());
        // Hands the scanner's result back to Forms as if the scanner activity had finished.
        shadowOf(forms).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "987654"));
        assertEquals("987654", ((TextView) forms.findViewById(R.id.edtResultScan)).getText().toString());

        forms.ScanCode(null);
        // A cancelled result carries no data; the earlier code stays in the field.
        shadowOf(forms).receiveResult(Screens.nextIntent(2000), Activity.RESULT_CANCELED, null);
        assertEquals("Cancelled", ShadowToast.getTextOfLatestToast());
        assertEquals("987654", ((TextView) forms.findViewById(R.id.edtResultScan)).getText().toString());
    }
}
