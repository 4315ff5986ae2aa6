/*
 * Shows an event's photo gallery inside a parent SchedaEventoFragmentCommon. The gallery is
 * reloaded from gallery.php on every resume and drawn in a grid whose order toggles between date
 * and likes. Uploads start from a dialog. The camera path runs camera permission, then write
 * storage permission, then a capture into a file, then recompression with the original Exif
 * orientation, then a multipart upload. The gallery path downsamples the picked image below 1024
 * pixels per side and uploads it through sendMessageImage. parentFragment.event holds the photo
 * list that getPhotoGallery fills and refresh reads, and the header text follows login, check-in
 * and favourite state.
 */
package com.elnemex.pinevent.scheda_evento;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.AppCompatButton;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.elnemex.adapters.GalleryGridViewAdapter;
import com.elnemex.adapters.SampleScrollListener;
import com.elnemex.components.BlockAlert;
import com.elnemex.components.BlockItem;
import com.elnemex.models.Event;
import com.elnemex.models.Photo;
import com.elnemex.pinevent.MainActivity;
import com.elnemex.pinevent.MultipartRequest;
import com.elnemex.pinevent.PineventApplication;
import com.elnemex.pinevent.R;
import com.elnemex.utility.CommonFunctions;
import com.elnemex.utility.CommonFunctionsEvent;
import com.elnemex.utility.Constants;
import com.elnemex.utility.JSONParser;
import com.elnemex.utility.LikeListener;
import com.elnemex.utility.PLog;
import com.elnemex.utility.PreferencesManager;
import com.elnemex.utility.Utils;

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

/**
 * Child fragment that reads parentFragment in onCreateView and in most of its methods, so it must
 * be hosted by a SchedaEventoFragmentCommon. It implements LikeListener so the grid adapter can
 * pass like taps back here.
 */
public class SchedaEventoGalleryFragment extends Fragment implements LikeListener
{

    /**
     * Bound to a new GalleryGridViewAdapter on each refresh.
     */
    public GridView gridView;
    /**
     * Shown instead of the swipe layout when the event's gallery is empty or null.
     */
    TextView placeHolder;
    /**
     * onCreateView first gives it a placeholder text, which updatePartecipantiHeader then replaces
     * according to login, check-in and favourite state.
     */
    TextView peopleViewTextHeader;
    /**
     * Wraps the grid. It stays hidden until refresh finds at least one photo, and its
     * pull-to-refresh listener reloads the gallery.
     */
    SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Root container handed to CommonFunctionsEvent.aggiungiPreferito.
     */
    LinearLayout containerLayout;
    /**
     * Null until the first refresh. Until then orderPhoto only changes currentOrder, and the next
     * refresh applies it.
     */
    private GalleryGridViewAdapter galleryGridViewAdapter;
    /**
     * Capture target, set by dispatchTakePictureIntentHighQuality and read back in
     * onActivityResult for request code 2, so it has to keep its value between those two calls.
     */
    private File file;
    /**
     * Counts camera permission denials seen by this instance; only the first denial triggers the
     * explanation dialog.
     */
    int cameraCount=0;

    /**
     * Assigned in onCreateView. Its event holds the photo list that getPhotoGallery fills and
     * refresh reads.
     */
    private SchedaEventoFragmentCommon parentFragment;

    private AppCompatButton buttonOrdina;
    /**
     * Either "date" or "like". It starts as "date" in onCreateView and is reapplied to every new
     * adapter in refresh, so the chosen order survives reloads.
     */
    private String currentOrder;

    /**
     * Invocato dal listener quando l'evento è stato aggiunto ai favoriti correttamente
     */
    final Response.Listener<String> responseListenerFavourite = new Response.Listener<String>()
    {
        @Override
        public void onResponse(String response)
        {
            // Skipped when the fragment is detached or the event is gone, so a late response after
            // leaving the screen changes no views.
            if(parentFragment!=null && parentFragment.event!=null && SchedaEventoGalleryFragment.this.isAdded())
            {
                PLog.d("MyRestResponse: " + response);
                // The favourite flag is set before the reload, so when getPhotoGallery's response
                // reaches refresh, updatePartecipantiHeader takes the favourite branch.
                parentFragment.event.fav = true;
                Toast.makeText(getActivity(), getString(R.string.salvato_in_agenda), Toast.LENGTH_LONG).show();
                getPhotoGallery();
                parentFragment.updateButtonBookmark();
            }
        }
    };


    /**
     * Builds the views only when a parent fragment exists. With no parent every view field stays
     * null and the returned layout has no listeners.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        View view = inflater.inflate(R.layout.scheda_evento_gallery_fragment, container, false);

        // The cast throws ClassCastException when the fragment is hosted by a parent of any other
        // type.
        parentFragment = (SchedaEventoFragmentCommon) getParentFragment();
        if(parentFragment!=null)
        {
            placeHolder = (TextView) view.findViewById(R.id.peopleViewPlaceholder);
            peopleViewTextHeader = (TextView) view.findViewById(R.id.peopleViewTextHeader);
            peopleViewTextHeader.setText(getString(R.string.event_gallery_placeholder));

            swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
            // Hidden until refresh finds photos, so an empty gallery shows only the placeholder.
            swipeRefreshLayout.setVisibility(View.GONE);

            // Create and initialize the  GridView
            gridView = (GridView) view.findViewById(R.id.gridview);
            containerLayout = (LinearLayout) view.findViewById(R.id.container);

            // #### Handle the click listener on any gridview item ####
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    Toast.makeText(getContext(), "click"+position, Toast.LENGTH_SHORT).show();
                }
            });

            DisplayMetrics displaymetrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

            AppCompatButton fabAddPhoto =  (AppCompatButton) view.findViewById(R.id.buttonAddPhoto);

            // The add-photo button is shown and wired only when the event allows uploads.
            // Otherwise it keeps the layout's own visibility and has no click handler. This reads
            // parentFragment.event directly, so the event must already be set when the view is
            // created.
            if(parentFragment.event.isAllowUploadPhoto())
            {
                fabAddPhoto.setVisibility(View.VISIBLE);
                fabAddPhoto.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View view)
                    {
                        PLog.d("onClick: fab clicked");
                        addNewPhotoInGallery();
                    }
                });
            }

            // Default order. orderPhoto flips it, and refresh applies it to each new adapter.
            currentOrder = "date";

            buttonOrdina = (AppCompatButton) view.findViewById(R.id.buttonOrdina);
            buttonOrdina.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View view)
                {
                    orderPhoto();
                }
            });
        }

        return view;
    }


    /**
     * Se adesso ordino in base al like simulo il click per la data e viceversa.
     * Se non ci sono ancora foto nel gridAdapter non posso cambiarne l'ordine
     */
    private void orderPhoto()
    {
        // The button always offers the other order: after switching to "like" it shows sorting by
        // date, and the reverse. Two taps bring the state back to "date".
        if("date".equals(currentOrder))
        {
            currentOrder="like";
            buttonOrdina.setText(R.string.ordina_per_data);
            buttonOrdina.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.icon_order_by_date,0,0);
        }
        else
        {
            currentOrder="date";
            buttonOrdina.setText(R.string.ordina_per_like);
            buttonOrdina.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.ic_order_by_like,0,0);
        }

        // Before the first refresh there is no adapter. currentOrder still changes here and is
        // applied when refresh builds one.
        if(galleryGridViewAdapter!=null)
        {
            galleryGridViewAdapter.changeOrderType(currentOrder);
            gridView.smoothScrollByOffset(0);
        }
    }

    //Chiamato quando invio una foto
    private void addNewPhotoInGallery()
    {
        // Item ids 0, 1 and 2 are matched in the switch below, so these ids and the cases must
        // change together.
        BlockAlert alert = new BlockAlert(getActivity());
        alert.setHeaderTitle(getString(R.string.seleziona_immagine));

        alert.add(0, getString(R.string.seleziona_galleria), 0);
        alert.add(1, getString(R.string.scatta_foto), 0);
        alert.add(2, getString(R.string.annulla),0);

        alert.setOnItemSelectedListener(new BlockAlert.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(BlockItem item)
            {
                switch (item.getItemId()) {
                    case 0:
                        // Gallery path. The picker's result is handled in onActivityResult, which
                        // treats request code 3 as a picked image and passes its URI to decodeUri.
                        CommonFunctions.checkForReadExternalStoragePermission(getActivity());

                        break;
                    case 1:
                        // Camera path: camera permission first, then write storage permission,
                        // then the capture intent.
                        checkForCameraPermission(getActivity());
                        break;
                    case 2:
                        // Cancel only records an analytics event.
                        CommonFunctions.analyticsSendEvent("Utente", "Invia Foto", "Annulla", getActivity());
                        break;
                }
            }
        });
        alert.show();
    }

    /**
     * Check the permissions on the Android device that allow the application to use the camera.
     */
    public void checkForCameraPermission(Activity context)
    {
        // Below API 23 permissions are granted at install, so the check goes straight to the
        // storage step. On API 23 and above it needs CAMERA first. Below ICE_CREAM_SANDWICH
        // nothing happens.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            {
                checkForWriteExternalStoragePermission(getActivity());
            }
            else if ( ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED )
            {
                checkForWriteExternalStoragePermission(getActivity());
            }
            else
            {//il permesso non è stato ancora accordato
                // The user's answer comes back through the CAMERA branch of
                // onRequestPermissionsResult.
                CommonFunctions.requestForCameraPermission(context);
            }
        }
    }

    /**
     * Prepares an empty JPEG file in the app's external "photos" folder and asks a camera app to
     * write the full-size capture into it through a FileProvider URI. The result arrives under
     * request code 2, and the file is kept in the field so onActivityResult can upload it.
     */
    public void dispatchTakePictureIntentHighQuality(Activity context)
    {
        CommonFunctions.analyticsSendEvent("Utente", "Invia Foto", "Scatta", context);
        // getExternalFilesDir(null) is app-specific storage, which is removed together with the
        // app.
        File cartella = new File(context.getExternalFilesDir(null), "photos" );
        if (!cartella.exists())
        {
            // mkdir creates only the last folder level; the parent comes from getExternalFilesDir.
            cartella.mkdir();
        }
        // The name is built from a timestamp. A file that already exists with the same name is
        // deleted and recreated empty below, so the capture always starts from an empty file.
        file =  new File( cartella, "IMG_" + CommonFunctions.getTimestamp() + ".jpg");

        if ( !file.exists() )
        {
            try
            {
                file.createNewFile();
            }
            catch ( IOException e )
            {
                PLog.sendException(e);
            }
        }
        else
        {
            file.delete();
            try
            {
                file.createNewFile();
            }
            catch ( IOException e )
            {
                PLog.sendException(e);
            }
        }

        // The authority is the package name plus ".provider". It must match a FileProvider
        // declared in the manifest, or getUriForFile throws IllegalArgumentException.
        final Uri capturedImageUri = FileProvider.getUriForFile(
                context,
                context.getApplicationContext().getPackageName() + ".provider",
                file);
        Intent i = new Intent( MediaStore.ACTION_IMAGE_CAPTURE );
        // With EXTRA_OUTPUT the camera writes the full image to this URI instead of returning a
        // thumbnail in the result intent.
        i.putExtra( MediaStore.EXTRA_OUTPUT, capturedImageUri );
        i.putExtra("android.intent.extra.screenOrientation", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Started on the Activity rather than the fragment, with request code 2, the value
        // onActivityResult checks for a capture.
        context.startActivityForResult(i, 2);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        // The log lines name the request codes: 1 is read storage, 9 is write storage and 8 is
        // camera. Any other code is ignored.
        PLog.d("onRequestPermissionsResult MainActivity");
        if (requestCode == 1)
        {
            // Received permission result for READ_EXTERNAL_STORAGE permission.
            PLog.d("Received response for READ_EXTERNAL_STORAGE permission request.");

            // Hands control to CommonFunctions.actionPermission without reading grantResults.
            CommonFunctions.actionPermission(getActivity());
        }
        else if (requestCode == 9)
        {
            PLog.d("Received response for WRITE_EXTERNAL_STORAGE permission request.");
            // Goes straight to the capture without reading grantResults.
            dispatchTakePictureIntentHighQuality(getActivity());
        }
        else if (requestCode == 8)
        {
            // Received permission result for camera permission.
            PLog.d("Received response for CAMERA permission request.");

            // Check if the only required permission has been granted
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                PLog.d("CAMERA permission has now been granted. Showing preview.");

                // Re-checks CAMERA, then chains to the write storage step, the same step
                // checkForCameraPermission takes when the permission is already held.
                if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    checkForWriteExternalStoragePermission(getActivity());
                }
            }
            else
            {
                PLog.d("CAMERA permission was NOT granted.");
                //Mostro la spiegazione solo la prima volta
                if(cameraCount==0) CommonFunctions.explainPermissionCamera(getActivity());
                // The count rises after the check, so the explanation appears on the first denial
                // (count 0) and never again for this fragment instance.
                cameraCount++;
            }
        }
    }

    /**
     * Last step of the permission chain. It is called by checkForWriteExternalStoragePermission
     * when write storage is granted or when runtime permissions do not apply.
     */
    public void actionPermissionWrite()
    {
        dispatchTakePictureIntentHighQuality(getActivity());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        PLog.d( "onActivityResult scheda evento");
        Log.d("onActivityResult", "request code: "+requestCode);
        // Only RESULT_OK is handled; on a cancelled capture or pick nothing is uploaded.
        if (resultCode == Activity.RESULT_OK)
        {
            if (requestCode == 3)
            {
                // ho già scelto una immagine, ora la devo andare a prendere
                PLog.d("pick image!");
                // getData() gives the content URI of the chosen image.
                Uri imageUri = data.getData();
                decodeUri(imageUri);
            }
            else if ( requestCode == 2 )
            {
                // Uploads the file the camera wrote into. This path sends parentFragment.eid,
                // while the gallery path sends parentFragment.event.id.
                sendMessageImageWithExif(file, parentFragment.eid);
            }
        }
    }

    public void checkForWriteExternalStoragePermission(Activity context)
    {
        // Same version gating as checkForCameraPermission. Below API 23, or when the permission is
        // already granted, it goes on to actionPermissionWrite. Otherwise the result returns under
        // the write storage code.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            {
                actionPermissionWrite();
            }
            else if ( ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED )
            {
                actionPermissionWrite();
            }
            else
            {//il permesso non è stato ancora accordato
                CommonFunctions.requestForWriteExternalStoragePermission(context);
            }
        }
    }
    /**
     * Reads the picked image through its content URI and decodes it at a power-of-two sample size,
     * so that neither side reaches 1024 pixels. It then uploads the bitmap with mode 3.
     */
    public void decodeUri(Uri imageUri)
    {
        ParcelFileDescriptor parcelFD = null;
        try
        {
            parcelFD = getActivity().getContentResolver().openFileDescriptor(imageUri, "r");
            FileDescriptor imageSource = parcelFD.getFileDescriptor();

            // Decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            // inJustDecodeBounds fills only outWidth and outHeight, without allocating pixels.
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeFileDescriptor(imageSource, null, o);
            int width_tmp = o.outWidth, height_tmp = o.outHeight;
            int scale = 1;
            // Halves both sides until both are under 1024. Example: 4000x3000 becomes 2000x1500
            // (scale 2), then 1000x750 (scale 4), so inSampleSize is 4. A side of exactly 1024
            // still counts as too big: 1024x500 gives scale 2.
            while (true)
            {
                if (width_tmp < 1024 && height_tmp < 1024)
                {
                    break;
                }
                width_tmp /= 2;
                height_tmp /= 2;
                scale *= 2;
            }

            // decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            // inSampleSize keeps every scale-th pixel in each direction, so memory drops by scale
            // squared: 16 times less for scale 4.
            o2.inSampleSize = scale;
            Bitmap bitmap = BitmapFactory.decodeFileDescriptor(imageSource, null, o2);
            // Mode 3 makes sendMessageImage recompress the bitmap to JPEG and send it with type
            // "load".
            sendMessageImage(3, null, bitmap, parentFragment.event.id);
        }
        catch (IOException e)
        {
        }
        finally
        {
            // The descriptor is closed whether or not decoding and upload succeeded.
            if (parcelFD != null)
            {
                try
                {
                    parcelFD.close();
                }
                catch ( IOException e )
                {
                }
            }
        }
    }

    public void onBackPressed()
    {
        // Delegates to the parent fragment, so parentFragment must be set.
        parentFragment.onBackPressedSuper();
    }

    /**
     * Simple refresh del fragment.
     */
    public void refresh()
    {
        // Does nothing when the fragment is detached or has no event, so a reload response that
        // arrives after leaving the screen changes no views.
        if(parentFragment!=null && parentFragment.event!=null && isAdded())
        {
            // Builds a new adapter each time over the event's current photo list. It then
            // reapplies currentOrder, so the chosen sort outlives reloads.
            galleryGridViewAdapter = new GalleryGridViewAdapter(getActivity(), parentFragment.event.getPhotoGallery(), 1);
            galleryGridViewAdapter.setLikeListener(this);
            galleryGridViewAdapter.changeOrderType(currentOrder);
            gridView.setAdapter(galleryGridViewAdapter);
            gridView.setOnScrollListener(new SampleScrollListener(getActivity()));

            //Gestione delle visibilità del SwipeGroup e del PlaceHolder
            if(parentFragment.event.getPhotoGallery()!=null && parentFragment.event.getPhotoGallery().size()>0)
            {
                // The swipe layout and its listener are set only when at least one photo exists.
                // With an empty or null list the placeholder is shown, and pull-to-refresh cannot
                // be reached.
                swipeRefreshLayout.setVisibility(View.VISIBLE);
                swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
                {
                    @Override
                    public void onRefresh()
                    {
                        // A zero delay posts the reload to the end of the current thread's message
                        // queue instead of running it inside the refresh callback.
                        new Handler().postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                getPhotoGallery();
                            }
                        }, 0);
                    }
                });

                placeHolder.setVisibility(View.GONE);
            }
            else
            {
                swipeRefreshLayout.setVisibility(View.GONE);
                placeHolder.setVisibility(View.VISIBLE);
            }
            // The header depends on the same event, so it is recomputed on each refresh.
            updatePartecipantiHeader(parentFragment.event);
        }
    }

    /*
     * Inoltra al server la foto scattata per la gallery. Il file viene ricompresso mantenendo l'orientamento dell'Exif originale.
     */
    private void sendMessageImageWithExif(File file, int eid)
    {
        // Same parameters as sendMessageImage mode 3, with type "load". They travel in the URL
        // query string and also in the multipart params map.
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("uid", ""+PineventApplication.getInstance().getSession().getId());
        params.put("req", "upload_gallery");
        params.put("udid", PreferencesManager.getSharePreferenceUdid(getActivity()));
        params.put("eid",String.valueOf(eid));
        params.put("token",PreferencesManager.getSharePreferenceToken(getActivity()));
        params.put("type", "load");

        //Creating parameters as String
        String parameters = convertParametersToString(params);

        BitmapFactory.Options options = new BitmapFactory.Options();
        // inSampleSize 2 halves each side: a 4000x3000 capture decodes to 2000x1500, a quarter of
        // the pixels.
        options.inSampleSize = 2;
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Recompressed in memory at JPEG quality 80 before the original file is overwritten.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        byte[] bytes = out.toByteArray();

        //l'Exif di "BitmapFactory.decodeFile(file.getAbsolutePath(), options)" è null,
        //per cui mi salvo l'Exif dell'originale.
        try
        {
            // ExifInterface reads the tags when it is constructed, so the original orientation is
            // captured here, before the file is overwritten with the recompressed bytes.
            ExifInterface oldExif = new ExifInterface(file.getAbsolutePath());
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(bytes);
            fos.close();
            ExifInterface newExif = new ExifInterface(file.getAbsolutePath());
            // Only the orientation tag is carried over; no other tag from the original is copied.
            newExif.setAttribute(ExifInterface.TAG_ORIENTATION, oldExif.getAttribute(ExifInterface.TAG_ORIENTATION));
            newExif.saveAttributes();
            }
        catch (FileNotFoundException e2)
        {
            e2.printStackTrace();
        }
        catch (IOException e2)
        {
            e2.printStackTrace();
        }

        Response.Listener<String> responseListener = new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response)
            {
                PLog.d(getActivity(),"Response upload image gallery: "+response);
                JSONObject jsonObject = JSONParser.getObject(response);
                if(jsonObject!=null)
                {
                    try
                    {
                        int status = jsonObject.getInt("status");
                        // Status 0 shows the confirmation only when the event moderates photos.
                        // Any other status, a JSON error or an unparsable body shows the failure
                        // toast.
                        if(status==0)
                        {
                            if(parentFragment.event.isAllowModerationPhoto())
                                Toast.makeText(getActivity(), getActivity().getString(R.string.photo_gallery_success), Toast.LENGTH_SHORT).show();
                        }
                        else
                        {
                            Toast.makeText(getActivity(), getActivity().getString(R.string.suggest_no), Toast.LENGTH_SHORT).show();
                        }
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                        Toast.makeText(getActivity(), getActivity().getString(R.string.suggest_no), Toast.LENGTH_SHORT).show();
                    }
                }
                else
                {
                    Toast.makeText(getActivity(), getActivity().getString(R.string.suggest_no), Toast.LENGTH_SHORT).show();
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
              @Override
              public void onErrorResponse(VolleyError error) {
                  // Logs the raw error body when the server sent one, otherwise null.
                  PLog.d("Chat: error: "+(error.networkResponse != null ? new String(error.networkResponse.data
                          ) : null));
                  PLog.sendException(new RuntimeException("Errore listener cambia img profilo: "+error.toString() +" --- "+error.getMessage()));
                  Toast.makeText(getActivity(), getActivity().getString(R.string.suggest_no), Toast.LENGTH_SHORT).show();
              }
            };
        // The rewritten capture file is the multipart part, and the parameters also travel in the
        // query string.
        MultipartRequest request = new MultipartRequest(CommonFunctions.getAbsoluteUrl("upload_photo_gallery.php")+"?" + parameters, file, Response.class, params, responseListener, errorListener)
        {
            @Override
            public int compareTo(Object o)
            {
                // Reports every comparison as equal, so this override never ranks the request
                // ahead of or behind another.
                return 0;
            }
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response)
            {
                PLog.d("OK good: "+new String(response.data));
                // Response bodies over 10000 bytes are kept out of Volley's cache.
                if (response.data.length>10000)
                {
                    // avoid caching large files !
                    setShouldCache(false);
                }
                return super.parseNetworkResponse(response);
            }
        };
        // A new RequestQueue is created for each upload, with the retry policy shared through
        // CommonFunctions.
        RequestQueue queue = Volley.newRequestQueue(getActivity());
        request.setRetryPolicy(CommonFunctions.mRetryPolicy);
        queue.add(request);
    }

    private String convertParametersToString(HashMap<String, String> params)
    {
        // Builds a query string from URL-encoded values, with keys left unencoded, joined by "&"
        // in HashMap iteration order rather than insertion order. Null values are skipped, and a
        // null or empty map yields an empty string. Example: uid 5 and type load give
        // uid=5&type=load, in either order.
        String parameters = "";
        if(params!=null && params.size()!=0)
        {
            for(String key : params.keySet())
            {
                String valore = params.get(key);
                if(valore!=null)
                {
                    try
                    {
                        // UTF-8 form encoding turns spaces into + and reserved characters into %XX
                        // escapes. If it threw, the raw value would be used.
                        valore = URLEncoder.encode(valore, "utf-8");
                    }
                    catch (UnsupportedEncodingException e1)
                    {
                        e1.printStackTrace();
                    }
                    // The first pair gets no leading "&".
                    if(parameters.equals(""))
                    {
                        parameters += key + "=" + valore;
                    }
                    else
                    {
                        parameters += "&" + key + "=" + valore;
                    }
                }

            }
        }
        return parameters;
    }

    /*
     * Inoltra un'immagine della gallery al server.
     * A seconda della modalita il tipo è FB, LK, TW o caricamento dal telefono.
     */
    private void sendMessageImage(int modalita, String pic, Bitmap image, Integer eid)
    {
        // modalita selects the upload type: 0 is fb, 1 is lk, 2 is tw with the pic URL, and 3 and
        // 4 are load with the bitmap's bytes. In this class only decodeUri calls it, always with
        // mode 3.
        PLog.d( "sendMessageImage Chat con modalita " + modalita);
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("uid", ""+PineventApplication.getInstance().getSession().getId());
        params.put("req", "upload_gallery");
        params.put("udid", PreferencesManager.getSharePreferenceUdid(getActivity()));
        params.put("eid",String.valueOf(eid));
        params.put("token",PreferencesManager.getSharePreferenceToken(getActivity()));
        PLog.d( "parametri aggiunti");
        // parte multipart
        final File file = new File(getActivity().getCacheDir(), "image.jpg");
        try
        {
            file.createNewFile();
        }
        catch ( IOException e1 )
        {
            PLog.sendException(e1);
        }

        params.put("token", PreferencesManager.getSharePreferenceToken(getActivity()));
        // Only modes 3 and 4 write image bytes into the file; modes 0 to 2 set only the type and,
        // for mode 2, tw_url.
        if ( modalita == 0 )
        {
            params.put("type", "fb");
            CommonFunctions.analyticsSendEvent("Utente", "Cambia Foto", "Facebook", getActivity());
        }
        else if ( modalita == 1 )
        {
            params.put("type", "lk");
            CommonFunctions.analyticsSendEvent("Utente", "Cambia Foto", "Linkedin", getActivity());
        }
        else if ( modalita == 2 )
        {
            params.put("type", "tw");
            params.put("tw_url", pic);
        }
        else if ( modalita == 3 )
        {
            params.put("type", "load");
            // In mode 3 a null bitmap means nothing is written.
            if(image!=null)
            {
                try
                {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = 2;

                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    // Quality 80 JPEG. decodeUri has already downsampled the bitmap, so no further
                    // scaling happens here.
                    image.compress(Bitmap.CompressFormat.JPEG, 80, out);

                    //compress method used on your Bitmap object
                    byte[] myByteArray = out.toByteArray();
                    FileOutputStream fos = new FileOutputStream(file);
                    fos.write(myByteArray);
                    fos.close();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        else if ( modalita == 4 )
        {
            // Same JPEG write as mode 3, with the two I/O exceptions caught separately.
            params.put("type", "load");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            image.compress(Bitmap.CompressFormat.JPEG, 80, out);

            //compress method used on your Bitmap object
            byte[] myByteArray = out.toByteArray();
            FileOutputStream fos;
            try
            {
                fos = new FileOutputStream(file);
                fos.write(myByteArray);
                fos.close();
            }
            catch (FileNotFoundException e)
            {
                e.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }


        Response.Listener<String> responseListener = new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response)
            {
                PLog.d(getActivity(),"Response upload image gallery: "+response);
                JSONObject jsonObject = JSONParser.getObject(response);
                if(jsonObject!=null)
                {
                    try
                    {
                        int status = jsonObject.getInt("status");
                        // Here status 0 always shows the success toast, unlike the camera path,
                        // which shows it only for moderated events.
                        if(status==0)
                        {
                            Toast.makeText(getActivity(), getActivity().getString(R.string.photo_gallery_success), Toast.LENGTH_SHORT).show();
                        }
                        else
                        {
                            Toast.makeText(getActivity(), getActivity().getString(R.string.suggest_no), Toast.LENGTH_SHORT).show();
                        }
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                        Toast.makeText(getActivity(), getActivity().getString(R.string.suggest_no), Toast.LENGTH_SHORT).show();
                    }
                }
                else
                {
                    Toast.makeText(getActivity(), getActivity().getString(R.string.suggest_no), Toast.LENGTH_SHORT).show();

                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                PLog.d("Chat: error");
                PLog.sendException(new RuntimeException("Errore listener cambia img profilo: "+error.toString() +" --- "+error.getMessage()));
                Toast.makeText(getActivity(), getActivity().getString(R.string.suggest_no), Toast.LENGTH_SHORT).show();
            }
        };
        PLog.d(getActivity(),"prima di multipart request");
        // Same encoding and joining as convertParametersToString.
        String parameters = "";
        if(params!=null && params.size()!=0)
        {
            for(String key : params.keySet())
            {
                String valore = params.get(key);
                if(valore!=null)
                {
                    try
                    {
                        valore = URLEncoder.encode(valore, "utf-8");
                    }
                    catch (UnsupportedEncodingException e1)
                    {
                        e1.printStackTrace();
                    }
                    if(parameters.equals(""))
                    {
                        parameters += key + "=" + valore;
                    }
                    else
                    {
                        parameters += "&" + key + "=" + valore;
                    }
                }

            }
        }

        // Built like the request in sendMessageImageWithExif, with the cache-folder file as the
        // multipart part.
        MultipartRequest request = new MultipartRequest(CommonFunctions.getAbsoluteUrl("upload_photo_gallery.php")+"?" + parameters, file, Response.class, params, responseListener, errorListener)
        {
            @Override
            public int compareTo(Object o)
            {
                return 0;
            }
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response)
            {
                if (response.data.length>10000)
                {
                    // avoid caching large files !
                    setShouldCache(false);
                }
                return super.parseNetworkResponse(response);
            }
        };
        // A new RequestQueue per upload, using the shared retry policy.
        RequestQueue queue = Volley.newRequestQueue(getActivity());
        request.setRetryPolicy(CommonFunctions.mRetryPolicy);
        queue.add(request);
    }

    public void updatePartecipantiHeader(Event event)
    {
        // Branches are checked in order and the first match wins. A logged-out user always sees
        // the login prompt, and an ended event outranks check-in and favourite state.
        if(!PineventApplication.getInstance().getSession().isLogged() && SchedaEventoGalleryFragment.this.isAdded())
        {
            // The two format arguments wrap the link text in blue underlined font tags, which
            // Html.fromHtml renders.
            String string = String.format(getString(R.string.fai_login_linkedin0), "<font color=blue> <u>", "</u> </font>");
            peopleViewTextHeader.setText(Html.fromHtml(string));

            peopleViewTextHeader.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View view)
                {
                    // In single-event mode the host activity is cast to MainActivity for the login
                    // prompt; otherwise the shared helper is used.
                    if(PineventApplication.getInstance().getSingleMultiEvents()== Constants.singleMultiEvents.SINGLE_EVENTS)
                    {
                        ((MainActivity) getActivity()).invitoALoginSuLinkedin(getActivity(), getString(R.string.vuoi_fare_login));
                    }
                    else
                    {
                        CommonFunctionsEvent.invitoALoginSuLinkedin(getActivity(), getString(R.string.vuoi_fare_login));
                    }
                }
            });
        }
        else if(event!=null && Utils.getDateAndHourOfToday().after(parentFragment.event.dataObjectEnd) && event.checked)
        {
            // The event's end date is before now, as given by Utils.getDateAndHourOfToday, and the
            // user had checked in.
            peopleViewTextHeader.setText(getString(R.string.partecipants_header_event_finished_and_checkin));
        }
        else if(event!=null && Utils.getDateAndHourOfToday().after(parentFragment.event.dataObjectEnd) && !event.checked)
        {
            peopleViewTextHeader.setText(getString(R.string.partecipants_header_event_finished));
        }
        else if(event!=null && event.checked)
        {
            // Checked in to an event that has not ended.
            peopleViewTextHeader.setText(getString(R.string.fai_networking));
        }
        else if(event!=null && CommonFunctionsEvent.canDoCheckin(event, getContext()))
        {
            // Reached only when the user has not checked in and the event has not ended.
            peopleViewTextHeader.setText(getString(R.string.fai_checkin));
        }
        else if(event!=null && CommonFunctionsEvent.isEventInThisMoment(event) && !event.checked && event.type!=Constants.tipoEventi.WEBINAR7 && event.type!=Constants.tipoEventi.WEBINAR4 && event.getGeolocated_checkin()!=0)
        {
            // The event is running but canDoCheckin failed. It is neither of the two webinar types
            // and has a non-zero geolocated check-in, so the text reports that the user is
            // elsewhere.
            peopleViewTextHeader.setText(getString(R.string.partecipants_header_event_in_this_moment_but_other_place));
        }
        else if(event!=null && event.fav)
        {
            // Already a favourite and no earlier case matched.
            peopleViewTextHeader.setText(getString(R.string.aggiunto_ai_favoriti));
        }
        else
        {
            // Fallback: offers the add-to-favourites link, and tapping it runs aggiungiPreferito.
            String string = String.format(getString(R.string.aggiungi_ai_favoriti), "<font color=blue> <u>", "</u> </font>");
            peopleViewTextHeader.setText(Html.fromHtml(string));

            peopleViewTextHeader.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View view)
                {
                    aggiungiPreferito();
                }
            });
        }
    }

    /**
     * Aggiunge l'evento ai preferiti
     */
    public void aggiungiPreferito()
    {
        // The server's reply goes to responseListenerFavourite. The last argument is a label
        // passed to the helper unchanged.
        CommonFunctionsEvent.aggiungiPreferito(parentFragment.event, getActivity(), responseListenerFavourite, containerLayout, "In agenda dai partecipanti");
    }

    public void getPhotoGallery()
    {
        // Loads the gallery from gallery.php, replaces the event's photo list and redraws through
        // refresh. The parent's progress indicator shown here is hidden again on success, on error
        // and when sending throws.
        if (getActivity() != null && parentFragment.pb != null && SchedaEventoGalleryFragment.this.isAdded())
        {
            parentFragment.pb.setVisibility(View.VISIBLE);
        }

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("uid", "" + PineventApplication.getInstance().getSession().getId());
        // Needs parentFragment and its event to be set. onResume, the favourite listener and the
        // swipe listener installed by refresh all reach this only after checking the event.
        params.put("eid", "" + parentFragment.event.id);
        params.put("action", "get");
        //token: md5(uid + 'stringafissa')
        params.put("token", Utils.md5(PineventApplication.getInstance().getSession().getId()+"stringafissa"));

        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    Thread.sleep(3000);
                } catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }});

        final Response.Listener<String> responseListenerGallery = new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response)
            {
                PLog.d("MyDetailsResponse: " + response);
                // Hidden first; refresh below shows it again when photos are present.
                swipeRefreshLayout.setVisibility(View.GONE);

                // Parsing runs only while the fragment is attached. Otherwise the list is left
                // untouched, and refresh below then does nothing.
                if ( getActivity() != null && SchedaEventoGalleryFragment.this.isAdded() && PineventApplication.getInstance() != null)
                {
                    try
                    {
                        JSONObject object = new JSONObject(response);
                        if (object != null)
                        {
                            int status = JSONParser.getInt(object, "status");
                            if (status == 0)
                            {
                                // The list is cleared only for status 0, so a non-zero status
                                // keeps the previous photos. With status 0 and no gallery array
                                // the list ends up empty.
                                parentFragment.event.getPhotoGallery().clear();
                                JSONArray photoArray = JSONParser.getArray(object, "gallery");
                                if (photoArray != null && photoArray.length() > 0)
                                {
                                    for (int i = 0; i < photoArray.length(); i++)
                                    {
                                        JSONObject photoObject = photoArray.getJSONObject(i);
                                        // Each entry is converted and appended in server order;
                                        // sorting is left to the adapter through currentOrder.
                                        Photo photo = CommonFunctionsEvent.fromJsonObjectToPhoto(photoObject);
                                        parentFragment.event.getPhotoGallery().add(photo);
                                    }
                                }
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        // On a parse failure the exception is reported, and any photos already
                        // added stay in the list.
                        PLog.sendException(e);
                    }
                }
                if (getActivity() != null && SchedaEventoGalleryFragment.this.isAdded() && parentFragment.pb != null)
                {
                    parentFragment.pb.setVisibility(View.GONE);
                }

                // Runs even after a failed parse, so the grid shows whatever the list now holds.
                refresh();
                if (swipeRefreshLayout != null)
                {
                    // Stops the pull-to-refresh spinner if this reload came from a swipe.
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        };

        Response.ErrorListener errorListenerGallery = new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                // On a network error the list keeps its previous contents; only the indicators are
                // reset.
                if (getActivity() != null && SchedaEventoGalleryFragment.this.isAdded() && parentFragment.pb != null)
                {
                    parentFragment.pb.setVisibility(View.GONE);
                }
                PLog.sendException(new RuntimeException("Errore listener event detail v2: " + error.toString() + " --- " + error.getMessage()));
                if (swipeRefreshLayout != null)
                {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        };

        try
        {
            // Exceptions thrown while building or sending land in the catch below; network
            // failures go to errorListenerGallery.
            CommonFunctions.getRequest("gallery.php", responseListenerGallery, errorListenerGallery, params, true, getActivity());
        }
        catch (Exception e)
        {
            PLog.sendException(e);
            if (getActivity() != null && SchedaEventoGalleryFragment.this.isAdded() && parentFragment.pb != null)
            {
                parentFragment.pb.setVisibility(View.GONE);
            }

            // Tells the user the connection failed, after the progress indicator has been hidden.
            Toast.makeText(getActivity(), getString(R.string.errore_connessione), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        //Quando faccio resume ricarico le foto della gallery da /gallery.php
        if(getActivity()!=null && parentFragment!=null && parentFragment.event!=null)
        {
            // The parentFragment and event checks matter because onCreateView assigns nothing when
            // there is no parent fragment.
            getPhotoGallery();
        }
    }

    @Override
    public void onClickOnLikeListener(int position, Photo photo, boolean value)
    {
        // Only the photo is passed on; position and value are not used. The response is only
        // logged, and the grid is not redrawn from here.
        CommonFunctionsEvent.setLike(photo, getActivity(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response)
            {
                Log.d("onLikeListener",response);
            }
        });
    }
}
