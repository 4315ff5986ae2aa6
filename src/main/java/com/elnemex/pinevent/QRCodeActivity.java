/*
 * Scans QR codes with the camera and, when a code's text equals "event_" followed by the event id
 * from the launching intent, sends a check-in request for that event and returns the id to the
 * caller. onCreate reads the id and asks for camera permission only when one was passed. The
 * permission flag gates startCamera in onResume and in onRequestPermissionsResult, while onPause
 * stops the camera every time. handleResult either stops the camera and starts the check-in or
 * resumes the preview, and the check-in response listener records an analytics user property and
 * closes with RESULT_OK.
 */
package com.elnemex.pinevent;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Response;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.zxing.Result;
import com.elnemex.utility.CommonFunctionsEvent;
import com.elnemex.utility.PLog;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class QRCodeActivity extends AppCompatActivity implements ZXingScannerView.ResultHandler {

    /**
     * Set true when the camera permission is already held or gets granted, and never reset;
     * onResume reads it to restart the camera after each pause.
     */
    private boolean permissionAccepted=false;
    private ZXingScannerView qrCodeCamera;
    /**
     * -1 means the intent carried no event id; the permission request is then skipped, so the
     * camera never starts.
     */
    private int idEvent=-1;
    private String nameEvent;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_qrcode);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        idEvent = getIntent().getIntExtra("id_event",-1);
        nameEvent = getIntent().getStringExtra("name_event");
        PLog.d(this, String.valueOf(idEvent));

        PLog.d("idEvent: " + String.valueOf(idEvent));

        qrCodeCamera = (ZXingScannerView) findViewById(R.id.cameraQrCode);

        // Without an event id the flag stays false and the scanner view stays idle.
        if(idEvent!=-1)
            requestCameraPermission();
    }

    /**
     * Request code 200 must match the case in onRequestPermissionsResult. The toast appears only
     * when the system reports an earlier denial. When the permission is already held, only the
     * flag is set and onResume starts the camera.
     */
    private void requestCameraPermission() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.CAMERA)) {
                Toast.makeText(this, "Permesso non accettato!", Toast.LENGTH_LONG).show();
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA},
                    200);
        } else {
            permissionAccepted = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onPause always stops the camera, so each resume has to start it again.
        if (permissionAccepted)
            startCamera();
    }

    private void startCamera() {
        qrCodeCamera.setResultHandler(this);
        qrCodeCamera.startCamera();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            case 200:
                // grantResults is empty when the request was interrupted
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    permissionAccepted = true;
                    // Starting here as well lets a grant take effect without waiting for another
                    // onResume.
                    startCamera();
                }
                break;
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    @Override
    public void handleResult(Result result) {
        Log.d("handleResult", result.getText());
        // The match is on exact text: with idEvent 42 only "event_42" is accepted. Any other code
        // resumes the preview, because the scanner pauses after delivering each result.
        if(result.getText().equals("event_"+idEvent)){
            // Stopping first keeps further results from arriving while the check-in request is in
            // flight.
            qrCodeCamera.stopCamera();
            Toast.makeText(this,R.string.checkin_ok,Toast.LENGTH_LONG).show();
            startCheckIn();
        }
        else
            qrCodeCamera.resumeCameraPreview(this);

    }

    private void startCheckIn(){
        CommonFunctionsEvent.doCheckInByEventID(this,idEvent,  responseListenerCheckinV2);
    }

    @Override
    protected void onPause() {
        super.onPause();
        qrCodeCamera.stopCamera();
    }

    /**
     * The response body is only logged, not parsed, so any successful response records the
     * property and closes the activity.
     */
    Response.Listener<String> responseListenerCheckinV2 = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            PLog.d("MyDoCheckinResponse: "+response);

            FirebaseAnalytics mFirebaseAnalytics = PineventApplication.getInstance().getDefaultTracker();
            mFirebaseAnalytics.setUserProperty("utente_con_checkin",nameEvent);

            closeActivity();
        }
    };

    /**
     * Hands the event id back to the caller under the same "id_event" key it was launched with.
     */
    private void closeActivity(){
        Intent intentWithResult = new Intent();
        intentWithResult.putExtra("id_event",idEvent);
        setResult(RESULT_OK,intentWithResult);
        finish();
    }

}
