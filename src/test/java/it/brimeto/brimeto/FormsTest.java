/*
 * Checks the Forms screen against the seed data of the web-service replacement. It covers the
 * listed tax-free forms and their statuses, sending a new code, and downloading a form's PDF once
 * the storage permission is granted.
 */
package it.brimeto.brimeto;

import static it.brimeto.brimeto.PriorityDeskTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class FormsTest extends AppTestBase {

    /**
     * Finds a list row by the number in its lblNumber label, checking rows in adapter order, and
     * fails the test if none matches.
     */
    static View form(ListView list, String number) {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (text(row(list, i), R.id.lblNumber).equals(number)) return row(list, i);
        throw new AssertionError("no form " + number);
    }

    @Test
    public void formsAreListedACodeIsAddedAndAFileDownloaded() throws Exception {
        Forms forms = menu(login(false), R.id.btnForms);
        ListView list = forms.findViewById(R.id.list);
        // The list is filled by an asynchronous call, so the test waits up to 10 s for an adapter.
        assertTrue(Screens.waitFor(() -> list.getAdapter() != null, 10000));
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("PROCESSING|OK", text(form(list, "123456"), R.id.txtStatus) + "|" + text(form(list, "123457"), R.id.txtStatus));

        tap(forms, R.string.send);
        // An empty code is refused in a dialog before anything is sent.
        assertEquals(forms.getString(R.string.forms_code_empty), dialogMessage(true));
        ((EditText) forms.findViewById(R.id.edtResultScan)).setText("987654");
        tap(forms, R.string.send);
        // The accepted code adds a third row, and the test waits for it before reading its status.
        assertTrue(Screens.waitFor(() -> list.getAdapter().getCount() == 3, 10000));
        assertEquals("PROCESSING", text(form(list, "987654"), R.id.txtStatus));
        assertEquals(forms.getString(R.string.form_submit_success), dialogMessage(true));

        // the first download asks for the storage permission, then saves the file
        form(list, "123457").findViewById(R.id.btnDownload).performClick();
        // The permission request is answered by hand: the permission is granted on the
        // application, then the result the system would send is delivered.
        ShadowActivity.PermissionsRequest asked = shadowOf(forms).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        shadowOf(forms.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        forms.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(Screens.waitFor(() -> forms.getString(R.string.get_file_downloaded).equals(dialogMessage(false)), 10000));
        File pdf = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "123457.pdf");
        // ISO-8859-1 maps every byte to one char, so the binary parts of the PDF decode without
        // errors and the header can be compared.
        String content = new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(content.startsWith("%PDF-1.4") && content.contains("(Tax-free form 123457)"));
    }
}
