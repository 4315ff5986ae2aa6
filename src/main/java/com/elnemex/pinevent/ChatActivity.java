/*
 * Shows a single chat conversation and keeps the shared session message list in step with the
 * server. Every getMessages reply, whether for loading or for sending text, goes to
 * afterSendMessage, which rebuilds listaMessaggi, refreshes the unread badges and can mark a push
 * notification read. Photos come from the gallery (request code 3) or the camera (request code 2).
 * The camera path first passes a chain of runtime permission checks: camera, then write storage,
 * then capture. Each photo is written as a JPEG to a cache file and uploaded to messages.php by
 * sendMessageImage. The fields selectedMessagesUser, pushId and file carry state between these
 * callbacks.
 */
package com.elnemex.pinevent;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.elnemex.adapters.MessageListViewAdapter;
import com.elnemex.components.BlockAlert;
import com.elnemex.components.BlockItem;
import com.elnemex.models.PinEventMessage;
import com.elnemex.models.PinEventScreen;
import com.elnemex.utility.BaseActivity;
import com.elnemex.utility.CommonFunctions;
import com.elnemex.utility.JSONParser;
import com.elnemex.utility.PLog;
import com.elnemex.utility.PreferencesManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatActivity extends BaseActivity {
    /**
     * Set to this activity in onCreate; the Volley listeners use it for toasts, logging and
     * requests.
     */
    Activity context;

    /**
     * progressBar is hidden after each message reply or message error; nothing in this class shows
     * it.
     */
    RelativeLayout progressBar, parentView;

    TextView chatViewPlaceholder;
    ListView chatListView;
    EditText editMsg;
    Button sendMsgButton;

    Toolbar toolbar;

    ImageButton addPhoto;

    /**
     * pushId is the notification that afterSendMessage marks read, and 0 means none. eid and
     * broadcast come from the intent, and a non-zero broadcast switches uploads to
     * broadcast_upload with eid.
     */
    int pushId = 0, eid, broadcast;

    /**
     * The camera's output target. It is created in dispatchTakePictureIntentHighQuality, restored
     * in onCreate from the saved state and decoded in onActivityResult for request code 2.
     */
    File file;

    /**
     * The receiver id of the open conversation. An empty string makes updateMessages send nothing;
     * the toolbar handler clears it before leaving.
     */
    String selectedMessagesUser = "";

    /**
     * Counts camera permission denials in this activity instance, so the explanation dialog
     * appears only on the first one.
     */
    int cameraCount = 0;

    /**
     * Handles the getUnread reply by copying "badge" and "push_badge" into the session. If only
     * "push_badge" is missing, the message badge is already set when the JSONException is logged.
     */
    Response.Listener<String> responseListenerPush = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            PLog.d("MyUnreadResponse: " + response);

            JSONObject json = JSONParser.getObject(response);
            if (json != null) {
                try {
                    PineventApplication.getInstance().getSession().setTextBadgeMessages(json.getInt("badge"));
                    PineventApplication.getInstance().getSession().setTextBadgeNotification(json.getInt("push_badge"));
                    PLog.d("unreadMessages, notification: " + PineventApplication.getInstance().getSession().getTextBadgeMessages() + ", " + PineventApplication.getInstance().getSession().getTextBadgeNotification());
                } catch (JSONException e) {
                    PLog.sendException(e);
                } catch (Exception e) {
                    PLog.sendException(e);
                }
            }
        }
    };

    /**
     * Handles both the initial load and the reply to a sent text, so the list always ends up
     * replaced by the server's copy.
     */
    Response.Listener<String> responseListenerMessages = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            PLog.d(context, "MyMsgResponse: " + response + ", " + eid);

            afterSendMessage(response);
        }
    };
    /**
     * On a failed load or send the spinner is hidden and a toast shown, and listaMessaggi is left
     * as it was.
     */
    Response.ErrorListener errorListenerMessages = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            progressBar.setVisibility(View.GONE);

            PLog.sendException(new RuntimeException("Errore listener messages: " + error.toString() + " --- " + error.getMessage()));
            Toast.makeText(context, context.getString(R.string.recupero_convers), Toast.LENGTH_SHORT).show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.messages_view);
        context = this;
        // The camera app may outlive this activity; the photo's file comes back with the state.
        if (savedInstanceState != null) file = (File) savedInstanceState.getSerializable("file");

        PineventApplication.getInstance().setCurrentScreen(PinEventScreen.CHAT_MESSAGGI);

        progressBar = (RelativeLayout) findViewById(R.id.progress_bar);
        chatViewPlaceholder = (TextView) findViewById(R.id.chatViewPlaceholder);
        chatListView = (ListView) findViewById(R.id.chatListView);
        addPhoto = (ImageButton) findViewById(R.id.add_photo);
        editMsg = (EditText) findViewById(R.id.editMsg);
        sendMsgButton = (Button) findViewById(R.id.sendMsgButton);
        parentView = (RelativeLayout) findViewById(R.id.parent_view);

        // The toolbar title is emptied here and later set to the username when the intent carries
        // one.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        PLog.d(this, "Toolbar "+toolbar);
        if (toolbar != null) {
            toolbar.setTitle("");
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // getExtras() must be non-null. "userId" and "username" are strings, and a missing "eid"
        // or "broadcast" reads as 0 through Bundle.getInt.
        String rid = getIntent().getExtras().getString("userId");
        String username = getIntent().getExtras().getString("username");

        eid = getIntent().getExtras().getInt("eid");
        broadcast = getIntent().getExtras().getInt("broadcast");

        PLog.d(this, "apro chat, eid: " + eid + ", broadcast: " + broadcast);


        // Emptied first, then set to rid only after the load request is queued; the request takes
        // rid directly.
        selectedMessagesUser = "";
        MessageListViewAdapter adapter_user = new MessageListViewAdapter(this, R.layout.message_list_item);
        chatListView.setAdapter(adapter_user);

        // The first load; its reply arrives later through responseListenerMessages.
        CommonFunctions.getMessages(null, rid, broadcast, eid, responseListenerMessages, errorListenerMessages, context);
        selectedMessagesUser = rid;

        if (username != null) {
            toolbar.setTitle(username);
        }

        // Clears the shared session list so the previous conversation does not show while this one
        // loads.
        PineventApplication.getInstance().getSession().listaMessaggi.clear();

        ((MessageListViewAdapter) chatListView.getAdapter()).notifyDataSetChanged();

        CommonFunctions.analyticsSendEvent("Conversazioni", "Apri conversazione", null, this);

        // Reset both here and in onResume whenever this screen opens.
        MainActivity.typeNotification = -1;
        PLog.d(this, "ONCREATE controllo se sto aprendo una push -> type: " + MainActivity.typeNotification);

        sendMsgButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickSend();
            }
        });

        addPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addPhoto();
            }
        });

    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        // Runs on each resume, including right after onCreate, so a first open queues two loads.
        // Each reply replaces the whole list, so the second simply overwrites the first. Passing 0
        // also clears any pending pushId.
        updateMessages(0);
    }

    /**
     * Only notifies the adapter; used after a local append to listaMessaggi.
     */
    public void aggiornaListaMessaggiEScrolla() {
        ((MessageListViewAdapter) chatListView.getAdapter()).notifyDataSetChanged();
    }

    /**
     * pushId is stored before the request so that afterSendMessage, running on the reply, knows
     * which notification to mark read.
     */
    public void updateMessages(int push_id) {
        PLog.d(context, "selectedMessagesUser: " + selectedMessagesUser);
        PLog.d(context, "updateMessages: " + eid);
        pushId = push_id;
        if (!selectedMessagesUser.equals("")) {
            PLog.d("qui");
            CommonFunctions.getMessages(null, selectedMessagesUser, broadcast, eid, responseListenerMessages, errorListenerMessages, context);
        }
    }

    /**
     * Text is trimmed, so blank or whitespace-only input sends nothing. When offline, a toast
     * appears and the typed text stays in the box.
     */
    public void clickSend() {

        if (CommonFunctions.isOnline(getBaseContext())) {
            String msg = editMsg.getText().toString().trim();
            if (msg.length() > 0) {

                // Appends the message locally with an empty date so it shows at once; the server
                // reply later replaces the whole list.
                PineventApplication.getInstance().getSession().listaMessaggi.add(new PinEventMessage(true, msg, "", null, MessageListViewAdapter.MSG_TXT));
                aggiornaListaMessaggiEScrolla();

                // The same call used for loading, here carrying the text. Its reply rebuilds the
                // list in afterSendMessage.
                CommonFunctions.getMessages(msg, selectedMessagesUser, broadcast, eid, responseListenerMessages, errorListenerMessages, context);
                editMsg.setText("");
                // The Firebase event is sent only when the application, the session and the
                // session mail are all present.
                if(PineventApplication.getInstance() != null && PineventApplication.getInstance().getSession() != null && PineventApplication.getInstance().getSession().getMail() != null)
                    CommonFunctions.firebaseAnalyticsSendEvent(PineventApplication.getInstance().getSession().getId(), PineventApplication.getInstance().getSession().getMail(), null, "CHAT_MESSAGE", this.getBaseContext());
                CommonFunctions.analyticsSendEvent("Messaggi", "Invia messaggio", null, this);
                // Uses the same visit code 3 as both image-sending paths.
                CommonFunctions.sendProfileVisit(3, selectedMessagesUser, this);
            }
        }
        else{
            Toast.makeText(context, R.string.errore_connessione,Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Item ids 0, 1 and 2 map to gallery, camera and cancel in the switch below.
     */
    public void selectImg(){
        BlockAlert alert = new BlockAlert(context);
        alert.setHeaderTitle(getString(R.string.seleziona_immagine));
        alert.add(0, getString(R.string.seleziona_galleria), 0);
        alert.add(1, getString(R.string.scatta_foto), 0);
        alert.add(2, getString(R.string.annulla), 0);
        alert.setOnItemSelectedListener(new BlockAlert.OnItemSelectedListener() {

            @Override
            public void onItemSelected(BlockItem item) {
                switch (item.getItemId()) {
                    case 0:
                        // The gallery path continues in onRequestPermissionsResult under request
                        // code 1. The picked image is handled as request code 3 in
                        // onActivityResult.
                        CommonFunctions.checkForReadExternalStoragePermission(context);

                        break;
                    case 1:
                        checkForCameraPermission(context);
                        break;
                    case 2:
                        CommonFunctions.analyticsSendEvent("Utente", "Invia Foto", "Annulla", context);
                        break;
                }
            }
        });
        alert.show();
    }

    /**
     * Before Android M, permissions are granted at install time, so the flow goes straight to the
     * storage check. From M on, a missing CAMERA permission is requested and the answer arrives as
     * code 8. Below ICE_CREAM_SANDWICH nothing happens.
     */
    public void checkForCameraPermission(Activity context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // Check if the Camera permission has been granted
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                checkForWriteExternalStoragePermission(this);
            } else {
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    checkForWriteExternalStoragePermission(this);
                } else {
                    // Permission is missing and must be requested.
                    CommonFunctions.requestForCameraPermission(context);
                }
            }
        }
    }

    /**
     * Creates a fresh, empty file named IMG_ plus a timestamp under the app's external "photos"
     * folder. Any existing file with that name is deleted first. The camera app then writes the
     * full-size photo into it.
     */
    public void dispatchTakePictureIntentHighQuality(Activity context) {
        CommonFunctions.analyticsSendEvent("Utente", "Invia Foto", "Scatta", context);

        File cartella = new File(context.getExternalFilesDir(null), "photos");
        if (!cartella.exists()) {
            cartella.mkdir();
        }

        file = new File(cartella, "IMG_" + CommonFunctions.getTimestamp());

        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                PLog.sendException(e);
            }
        } else {
            file.delete();
            try {
                file.createNewFile();
            } catch (IOException e) {
                PLog.sendException(e);
            }
        }

        // A content URI lets the camera app write into this app's file. The authority, package
        // name plus ".provider", must match a provider declared in the manifest or getUriForFile
        // throws.
        Uri capturedImageUri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", file);

        Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        i.putExtra(MediaStore.EXTRA_OUTPUT, capturedImageUri);
        // Request code 2 routes the result to the camera branch of onActivityResult.
        context.startActivityForResult(i, 2);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {

        PLog.d("onRequestPermissionsResult MainActivity");
        // Codes 1, 9 and 8 answer the read storage, write storage and camera requests made through
        // CommonFunctions.
        if (requestCode == 1) {
            // Request for read external storage permission.
            PLog.d("Received response for READ_EXTERNAL_STORAGE permission request.");

            CommonFunctions.actionPermission(context);

        } else if (requestCode == 9) {
            // Request for write external storage permission.
            PLog.d("Received response for WRITE_EXTERNAL_STORAGE permission request.");
            // On the write storage answer, the capture starts directly.
            dispatchTakePictureIntentHighQuality(this);
        } else if (requestCode == 8) {
            // Request for camera permission.
            PLog.d("Received response for CAMERA permission request.");

            // Check if the only required permission has been granted
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Camera permission has been granted
                PLog.d("CAMERA permission has now been granted. Showing preview.");
                // Rechecks the permission, then continues the chain to the storage check.
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    checkForWriteExternalStoragePermission(this);
                }
            } else {
                PLog.d("CAMERA permission was NOT granted.");

                if (cameraCount == 0)
                    CommonFunctions.explainPermissionCamera(this);

                // Counted on every denial; only the first one, at 0, shows the explanation.
                cameraCount++;
            }

        }

    }

    /**
     * Decodes in two passes. The first reads only the bounds; the loop then halves both sides
     * until both are below 1024, doubling scale each time. For example, 4000x3000 becomes
     * 2000x1500 and then 1000x750, so scale is 4. If the bounds cannot be read, the width is -1
     * and the loop stops at scale 1.
     */
    public void decodeUri(Uri uri) {
        // Decode image size
        final int REQUIRED_SIZE = 1024;
        ParcelFileDescriptor parcelFD = null;
        try {
            parcelFD = getContentResolver().openFileDescriptor(uri, "r");
            FileDescriptor imageSource = parcelFD.getFileDescriptor();

            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeFileDescriptor(imageSource, null, o);

            int width_tmp = o.outWidth, height_tmp = o.outHeight;
            int scale = 1;
            while (true) {
                if (width_tmp < REQUIRED_SIZE && height_tmp < REQUIRED_SIZE) {
                    break;
                }
                width_tmp /= 2;
                height_tmp /= 2;
                scale *= 2;
            }

            // Decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            // scale is always a power of two, which matches how inSampleSize is applied.
            o2.inSampleSize = scale;

            Bitmap bitmap = BitmapFactory.decodeFileDescriptor(imageSource, null, o2);
            // The decoded bitmap is shown locally before the upload finishes; a later
            // afterSendMessage replaces it with the server list.
            PineventApplication.getInstance().getSession().listaMessaggi.add(new PinEventMessage(true, bitmap, "", null, MessageListViewAdapter.MSG_IMG));
            PLog.d("listaMessaggi dopo: " + PineventApplication.getInstance().getSession().listaMessaggi.size());
            aggiornaListaMessaggiEScrolla();

            // Mode 3 writes this bitmap as a JPEG and uploads it.
            sendMessageImage(3, null, bitmap);

            // Reloads at once, in parallel with the upload, whose reply also calls
            // afterSendMessage.
            CommonFunctions.getMessages(null, selectedMessagesUser, broadcast, eid, responseListenerMessages, errorListenerMessages, context);

            CommonFunctions.analyticsSendEvent("Messaggi", "Invia messaggio", null, this);
            CommonFunctions.sendProfileVisit(3, selectedMessagesUser, this);

        } catch (IOException e) {
            // Unreadable image: nothing is sent
        } finally {
            // Closed on every path, including after a failed decode.
            if (parcelFD != null) {
                try {
                    parcelFD.close();
                } catch (IOException e) {
                    // Ignore
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        PLog.d("onActivityResult-  code: " + requestCode);
        // Cancelled or failed results are ignored for both request codes.
        if (resultCode == RESULT_OK) {
            if (requestCode == 3) {
                // For a gallery pick, the image URI is carried in the result intent.
                Uri uri = data.getData();
                decodeUri(uri);
            } else if (requestCode == 2) {
                // For the camera, data is not read; the photo is in file, which survives activity
                // recreation through the saved state.
                PLog.d("CodiceResult.CAMERA_CAPTURE - " + file.getAbsolutePath());
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Halves each side when decoding, so a 4000x3000 photo decodes to 2000x1500.
                options.inSampleSize = 2;
                Bitmap bmp = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                sendMessageImage(4, "", bmp);

                // Adds an image entry with empty content as a placeholder until the reload
                // replaces the list.
                PineventApplication.getInstance().getSession().listaMessaggi.add(new PinEventMessage(true, "", "", null, MessageListViewAdapter.MSG_IMG));
                aggiornaListaMessaggiEScrolla();

                CommonFunctions.getMessages(null, selectedMessagesUser, broadcast, eid, responseListenerMessages, errorListenerMessages, context);

                editMsg.setText("");

                CommonFunctions.analyticsSendEvent("Messaggi", "Invia messaggio", null, this);
                CommonFunctions.sendProfileVisit(3, selectedMessagesUser, this);
            }
        }
    }

    /**
     * Keeps the camera's photo file, which onActivityResult reads for request code 2.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The file name is kept under the "file" key that onCreate reads back.
        super.onSaveInstanceState(outState);
        outState.putSerializable("file", file);
    }

    /**
     * Mirrors checkForCameraPermission for WRITE_EXTERNAL_STORAGE. A request made here is answered
     * as code 9, which starts the capture.
     */
    public void checkForWriteExternalStoragePermission(Activity context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // Check if the write external storage permission has been granted
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                actionPermissionWrite();
            } else {
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    actionPermissionWrite();
                } else {
                    // Permission is missing and must be requested.
                    CommonFunctions.requestForWriteExternalStoragePermission(context);
                }
            }
        }

    }

    /**
     * The last step of the camera permission chain.
     */
    public void actionPermissionWrite() {
        dispatchTakePictureIntentHighQuality(context);

    }

    /**
     * modalita selects the "type" parameter: 0 fb, 1 lk, 2 tw with tw_url, and 3 or 4 load. Only 3
     * and 4 are used in this class. The request carries the user id, device id, token and
     * receiver, plus eid for broadcasts.
     */
    private void sendMessageImage(int modalita, String pic, Bitmap image) {
        PLog.d("sendMessageImage Chat con modalita " + modalita);
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("uid", "" + PineventApplication.getInstance().getSession().getId());
        params.put("req", "upload");
        if (broadcast == 0)
            params.put("req", "upload");
        else {
            params.put("req", "broadcast_upload");
            params.put("eid", "" + eid);
        }
        params.put("udid", PreferencesManager.getSharePreferenceUdid(context));
        params.put("receiver", selectedMessagesUser);
        params.put("token", PreferencesManager.getSharePreferenceToken(context));
        PLog.d("parametri aggiunti");

        // A single fixed cache file, image.png, is overwritten by each upload and sent as the
        // multipart body.
        File file = new File(context.getCacheDir(), "image.png");
        try {
            file.createNewFile();
        } catch (IOException e) {
            PLog.sendException(e);
        }

        params.put("token", PreferencesManager.getSharePreferenceToken(context));
        // Modes 0 to 2 write nothing to the file, so it keeps whatever it held before.
        if (modalita == 0) {
            params.put("type", "fb");
            CommonFunctions.analyticsSendEvent("Utente", "Cambia Foto", "Facebook", context);
        } else if (modalita == 1) {
            params.put("type", "lk");
            CommonFunctions.analyticsSendEvent("Utente", "Cambia Foto", "Linkedin", context);
        } else if (modalita == 2) {
            params.put("type", "tw");
            params.put("tw_url", pic);
        } else if (modalita == 3) {
            params.put("type", "load");
            // Mode 3 skips writing when the bitmap is null, leaving the file as it was.
            if (image != null) {
                try {
                    FileOutputStream fos;
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = 2;

                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    // JPEG at quality 80, despite the .png file name.
                    image.compress(Bitmap.CompressFormat.JPEG, 80, out);
                    byte[] myByteArray = out.toByteArray();

                    fos = new FileOutputStream(file);
                    fos.write(myByteArray);
                    fos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (modalita == 4) {
            // Mode 4 encodes the same way as mode 3.
            params.put("type", "load");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            image.compress(Bitmap.CompressFormat.JPEG, 80, out);
            byte[] myByteArray = out.toByteArray();

            try {
                FileOutputStream fos = new FileOutputStream(file);
                fos.write(myByteArray);
                fos.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // An "error" value of 0 passes the upload reply to afterSendMessage, which expects a
        // "messages" array in it. Any other value, a parse failure or an unparsable body shows a
        // toast.
        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                PLog.d(context, "Chat: MyChangePicResponse: " + response);

                JSONObject json = JSONParser.getObject(response);
                if (json != null) {
                    try {

                        int error = json.getInt("error");
                        if (error == 0) {
                            afterSendMessage(response);
                        } else {
                            Toast.makeText(context, context.getString(R.string.errore_operazione), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                        Toast.makeText(context, context.getString(R.string.errore_operazione), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(context, context.getString(R.string.errore_operazione), Toast.LENGTH_SHORT).show();
                }
            }
        };
        // Network failures are logged and shown as a toast; the local list is left as it was.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                PLog.d("Chat: error");
                PLog.sendException(new RuntimeException("Errore listener cambia img profilo: " + error.toString() + " --- " + error.getMessage()));
                Toast.makeText(context, context.getString(R.string.errore_operazione), Toast.LENGTH_SHORT).show();
            }
        };

        PLog.d(context, "prima di multipart request");

        // Builds a query string from the non-null values, URL-encoded as UTF-8 and joined with
        // "&", for example uid=12&req=upload. HashMap iteration sets the order, which can vary.
        // The token is masked in the log line.
        String parameters = "";

        if (params != null && params.size() != 0) {
            for (String key : params.keySet()) {

                String valore = params.get(key);
                if (valore == null) continue;
                try {
                    valore = URLEncoder.encode(valore, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();

                }
                System.out.println(key + " --> " + ("token".equals(key) ? "***" : valore));

                if (parameters.equals("")) {
                    parameters += (key + "=" + valore);
                } else {
                    parameters += ("&" + key + "=" + valore);

                }
            }
        }

        // The same params go both into the URL and into the request object, together with the
        // image file.
        MultipartRequest request = new MultipartRequest(CommonFunctions.getAbsoluteUrl("messages.php") + "?" + parameters, file, Response.class, params, responseListener, errorListener) {
            @Override
            public int compareTo(Object another) {
                return 0;
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {

                // Replies over 10000 bytes are marked not to be cached before normal parsing.
                if (response.data.length > 10000) {
                    setShouldCache(false);
                }

                return super.parseNetworkResponse(response);
            }

        };
        // Each upload creates its own Volley queue.
        RequestQueue queue = Volley.newRequestQueue(context);
        request.setRetryPolicy(CommonFunctions.mRetryPolicy);
        queue.add(request);
    }

    public void addPhoto() {
        selectImg();
    }

    /**
     * Asks for fresh unread badges first; a failure there is logged and does not stop the list
     * rebuild.
     */
    private void afterSendMessage(String response) {
        try {
            try {
                CommonFunctions.getUnread(context, responseListenerPush);
            } catch (Exception e) {
                PLog.sendException(e);
            }

            JSONObject json = new JSONObject(response);
            // If "messages" is missing, the exception is thrown before the clear below, so the
            // current list stays.
            JSONArray messaggi = json.getJSONArray("messages");

            PineventApplication.getInstance().getSession().listaMessaggi.clear();

            // Each message is inserted at the head, reversing the server order
            for (int i = 0; i < messaggi.length(); i++) {
                JSONObject c = messaggi.getJSONObject(i);

                PinEventMessage toAdd = new PinEventMessage(c.getBoolean("property"), c.getString("message"), c.getString("date"), c.getString("timestamp"), c.getInt("type"));
                PLog.d(context, "Aggiungo " + toAdd.message.toString());
                PineventApplication.getInstance().getSession().listaMessaggi.add(0, toAdd);
            }

            PLog.d(context, "MESSAGGI: ");
            for (int i = 0; i < PineventApplication.getInstance().getSession().listaMessaggi.size(); i++) {
                PLog.d(context, PineventApplication.getInstance().getSession().listaMessaggi.get(i).message);
            }
            // The placeholder view replaces the list when the conversation has no messages.
            if (PineventApplication.getInstance().getSession().listaMessaggi.size() == 0) {
                chatViewPlaceholder.setVisibility(View.VISIBLE);
                chatListView.setVisibility(View.GONE);
            } else {
                chatListView.setVisibility(View.VISIBLE);
                chatViewPlaceholder.setVisibility(View.GONE);
            }

            ((MessageListViewAdapter) chatListView.getAdapter()).notifyDataSetChanged();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The spinner is hidden whether or not parsing succeeded.
        progressBar.setVisibility(View.GONE);

        // pushId is not reset here, so each reply before the next updateMessages call repeats
        // readNotification for the same id.
        if (pushId != 0) {
            Response.Listener<String> responseListener = new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    PLog.d("Notification Response: " + response);
                }
            };
            CommonFunctions.readNotification(pushId, responseListener, context);
        }
    }

    /**
     * Every menu item, including home/up, clears the selection and goes back.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        }
        selectedMessagesUser = "";
        onBackPressed();
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-marks this screen as current and resets typeNotification each time the activity
        // returns to the foreground.
        PineventApplication.getInstance().setCurrentScreen(PinEventScreen.CHAT_MESSAGGI);
        MainActivity.typeNotification = -1;
        PLog.d(this, "ONRESUME controllo se sto aprendo una push -> type, eid: " + MainActivity.typeNotification);

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Plays the slide-out transition after the activity finishes.
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void receiverPush(int type, int eid) {
        super.receiverPush(type, eid);
        PLog.d("receiverPush di ChatActivity");

        // Acts only when type is 1 and sid matches the open conversation. It then zeroes the
        // message badge and reloads with push_id, so afterSendMessage marks that notification
        // read.
        if(selectedMessagesUser.equals(sid) && type == 1) {
            PineventApplication.getInstance().getSession().setTextBadgeMessages(0);
            updateMessages(push_id);
        }
    }

}
