package it.brimeto.brimeto;

// The scanner screen Forms has zxing-android-embedded open (IntentIntegrator.setCaptureActivity).
public class CustomScannerActivity extends com.journeyapps.barcodescanner.CaptureActivity {
}
