/*
 * Lists the user's forms, lets the user submit a form code typed or scanned with ZXing, and
 * downloads a form's file. onCreate and each pull-to-refresh rerun trylogin with the stored
 * credentials, and a tag 8 reply fills the list from UserController.USER_MODULE. addCode sends the
 * code with trySendForm, and a tag 12 reply confirms and logs in again to reload. downloadFile
 * stores the document number, asks for storage permission if needed and calls tryGetFile. A tag 18
 * reply is decoded from base64 into the Downloads folder under that number.
 */
package it.brimeto.brimeto;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Forms extends Activity implements CustomUserDelegate, CustomAlertDelegate {

    RelativeLayout relSlider;
    User_Menu menu;

    UserController user;
    Context ctx;

    ListView list;
    RelativeLayout empty;
    EditText edtResultScan;

    CustomAlertDialog customDialog = new CustomAlertDialog();
    /**
     * customDialog shows messages and errors, while dialog handles the exit confirmation and
     * download results. Its delegate, set in onBackPressed, makes confirmation call finish.
     */
    CustomAlertDialog dialog       = new CustomAlertDialog();

    SwipeRefreshLayout swipeContainer;

    /**
     * Holds the requested document number across the permission request and names the saved file.
     */
    private String docNumberToDownload = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.header_bg));

        ctx = GlobalContext.getInstance().getContext();

        user          = UserController.getInstance();
        user.delegate = this;

        loadLanguage();
        setContentView(R.layout.forms_edit);
        InitializeControl();


        // The first list load goes through a fresh login, and the list is filled only when the tag
        // 8 reply reaches customUserDelegate.
        user.trylogin(ctx, this, Utils.CaricaShared("login_email", ctx), Utils.CaricaShared("login_password", ctx));


        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                user.trylogin(ctx, Forms.this, Utils.CaricaShared("login_email", ctx), Utils.CaricaShared("login_password", ctx));
            }
        });

    }

    public void InitializeControl(){

        menu        =  findViewById(R.id.menuView);
        relSlider   =  findViewById(R.id.relSlideWrap);
        relSlider.setTranslationX(0);
        list        = (ListView) findViewById(R.id.list);
        edtResultScan    = (EditText) findViewById(R.id.edtResultScan);
        swipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipeContainer);


        empty =  ((RelativeLayout)  findViewById(R.id.relEmpty));

        RelativeLayout itemSel = ((RelativeLayout)  menu.findViewById(R.id.relForms));
        // Highlights the forms entry in the side menu to mark the current screen.
        itemSel.setBackground(getResources().getDrawable(R.drawable.focus_on_button_yellow));

    }


    public void loadLanguage(){
        Locale locale   = new Locale(Utils.CaricaShared("default_lang", ctx));
        Configuration config = getBaseContext().getResources().getConfiguration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
    }


    public void ScanCode(View self){
        // The scan opens CustomScannerActivity with rotation allowed, and the code comes back in
        // onActivityResult.
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.setOrientationLocked(false);
        integrator.setCaptureActivity(CustomScannerActivity.class);
        integrator.initiateScan();
    }

    public void addCode(View self){

        if(edtResultScan.getText().toString().trim().equals("")){
            customDialog.showDialog(this, getString(R.string.dialog_attenzione), getString(R.string.forms_code_empty));
            return;

        }

        // The code is checked for emptiness after trimming, so an input of spaces is refused above.
        boolean sended  = user.trySendForm(this, edtResultScan.getText().toString().trim());

        if(!sended)
            customDialog.showDialog(this, getString(R.string.connection_failed), getString(R.string.operation_delayed));

    }

    /**
     * Turns each key of USER_MODULE into a row, so {"F1":"OK"} becomes
     * [{"form_n":"F1","status":"OK"}]. Every path stops the refresh spinner. An empty object shows
     * the empty view and disables pull-to-refresh, but a null one leaves refresh enabled.
     */
    public void PopolateList() {

        try {

            JSONArray data        = new JSONArray();
            JSONObject forms = user.USER_MODULE;

            // A null USER_MODULE stops the refresh spinner, shows the empty view and returns.
            if(forms == null){
                swipeContainer.setRefreshing(false);
                empty.setVisibility(View.VISIBLE);
                return;
            }

            Iterator<String> keysToCopyIterator = forms.keys();

            while(keysToCopyIterator.hasNext()) {

                String key = keysToCopyIterator.next();
                try {

                    // A key whose value cannot be read is skipped and the other rows are still
                    // built.
                    Object object = forms.get(key);

                    JSONObject form = new JSONObject();
                    form.put("form_n", key);
                    form.put("status", object);

                    data.put(form);

                } catch (JSONException e) {
                }
            }

            //PoupolateList
            swipeContainer.setRefreshing(false);
            if(data.length()>0){
                list.setAdapter(new adapter_forms(this, this, data));
                empty.setVisibility(View.GONE);
                swipeContainer.setEnabled(true);
            }else{
                empty.setVisibility(View.VISIBLE);
                swipeContainer.setEnabled(false);
            }

        }catch (Exception e){
            e.printStackTrace();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {


        // parseActivityResult returns null for results that do not belong to the scanner, and
        // these go to the superclass.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if(result != null) {
                // Null contents means the scan was cancelled, and the text field is then left
                // unchanged.
                if(result.getContents() == null) {
                    Toast.makeText(this, "Cancelled", Toast.LENGTH_LONG).show();
                } else {
                    edtResultScan.setText(result.getContents());
                }
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }

    }


    @Override
    public void customUserDelegate(JSONObject json, int tag) {
        if(tag==12){
            customDialog.showDialog(this, getResources().getString(R.string.menu_forms), getResources().getString(R.string.form_submit_success));
            // Logs in again so the list reloads and shows the newly submitted form.
            user.trylogin(ctx, this, Utils.CaricaShared("login_email", ctx), Utils.CaricaShared("login_password", ctx));
        }else if(tag==8){
            PopolateList();
        }else if(tag==18){

            try {

                // status is compared ignoring case. A missing "status", "string_dowload" or
                // "extension" key, or a failure while saving, lands in the catch and shows the
                // same error as a non-OK status.
                if(json.getString("status").equalsIgnoreCase("OK")){


                    String base64Content = json.getString("string_dowload");
                    String extension= json.getString("extension");

                    saveFileToDevice(base64Content, extension);

                }else{
                    dialog.showDialog(this, getString(R.string.dialog_attenzione), getString(R.string.profile_data_error));
                }

            } catch (Exception e) {
                dialog.showDialog(this, getString(R.string.dialog_attenzione), getString(R.string.profile_data_error));
            }

        }
    }

    private void saveFileToDevice(String base64Content, String extension) throws IOException {

        // For document "123" with extension "pdf" the file is written to Downloads/123.pdf.
        String fileName = docNumberToDownload + "." + extension;
        String filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + fileName;

        // Base64.decode throws IllegalArgumentException on malformed input, and the caller's catch
        // turns that into the error dialog.
        byte[] fileBytes = Base64.decode(base64Content, Base64.DEFAULT);

        File file = new File(filePath);
        if (!file.exists()) {
            file.createNewFile();
        }

        // FileOutputStream truncates an existing file, so downloading the same document again
        // overwrites it.
        FileOutputStream fos = new FileOutputStream(filePath);
        fos.write(fileBytes);
        fos.close();

        // Posting to the UI thread lets the dialog be shown whatever thread saved the file.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog.showDialog(Forms.this, "", getString(R.string.get_file_downloaded));
            }
        });
    }

    @Override
    public void customUserDelegateError(CustomError err) {

        String messageAlert ="";
        for(int z=0; z<=err.error.size()-1; z++){
            messageAlert += err.error.get(z).message;
        }

        customDialog.showDialog(this, getString(R.string.dialog_attenzione), messageAlert);
    }

    //******************MENU_SLIDER*******************///
    public void showHideMenu(View self){
        Utils.showHideMenu(this, relSlider, menu);
    }
    @Override
    public void onBackPressed() {
        if(relSlider.getTranslationX() > 0){
            showHideMenu(null);
        }else{
            dialog.delegate = this;
            // With the delegate set, confirming this dialog calls customAlertAction and closes the
            // screen.
            dialog.showDialogWithConfirmButton(this, getString(R.string.dialog_attenzione), getString(R.string.dialog_exit), getString(R.string.close), true, R.color.header_bg);
        }
    }
    @Override
    public void customAlertAction(String action) {
        // Ends only this activity, so the activity beneath it in the task becomes visible.
        finish();
    }


    public void downloadFile(String docNumber)
    {
        // Stored before the permission check because the permission callback has no access to the
        // docNumber argument.
        docNumberToDownload = docNumber;
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Request code 1 is the one onRequestPermissionsResult matches before retrying the
            // download.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        } else {
            user.tryGetFile(this, "FORM", docNumber, this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // grantResults is empty when the permission request is cancelled
        if (requestCode == 1 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Uses the stored number, so the download resumes for the document picked before the
            // permission prompt.
            user.tryGetFile(this, "FORM", docNumberToDownload, this);
        }
    }

}
