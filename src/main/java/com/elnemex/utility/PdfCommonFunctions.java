/*
 * Wires the action button of a slide row and opens slides. buttonBuyDownload chooses one of three
 * button states from the Pdf flags. The download path fetches the bytes with a Volley request on
 * the shared CommonFunctions queue, writes them to the app cache as pdf_<id>.pdf, records an
 * expiry and hands the file to an external viewer through the FileProvider. toPDFActivity instead
 * opens the in-app viewer, passing the Pdf and Event as Gson JSON. Every activity launch goes
 * through start, which adds FLAG_ACTIVITY_NEW_TASK when the context is not an Activity.
 */
package com.elnemex.utility;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.artifex.mupdflib.FormAcquista;
import com.artifex.mupdflib.PDFActivity;
import com.elnemex.models.Event;
import com.elnemex.models.Pdf;
import com.elnemex.pinevent.R;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Slide (PDF) actions: presale request, download into the cache, full-screen viewer.
 */
public class PdfCommonFunctions {

    /**
     * How long a downloaded PDF stays in the cache (StartFragment.checkFilePdf deletes it after).
     */
    private static final long DURATA_CACHE_PDF = 7L * 24 * 60 * 60 * 1000;

    /**
     * Presale PDF: "buy" opens the presale form. Downloadable PDF: "download" saves it in the
     * cache and opens it. Otherwise the button is hidden.
     */
    public static void buttonBuyDownload(Button buy, final Event event, final Pdf pdf, final RelativeLayout progressBar,
                                         final Context context, final int pdfId) {
        // Presale is tested first, so a Pdf that is both presale and downloadable gets the buy
        // button.
        if (pdf.isPresale()) {
            buy.setText(context.getString(R.string.acquista));
            buy.setVisibility(View.VISIBLE);
            buy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, FormAcquista.class);
                    // The id comes from the caller's pdfId argument, not from pdf, and the event
                    // is passed as Gson JSON under "event".
                    intent.putExtra("pdf_id", pdfId);
                    intent.putExtra("event", new Gson().toJson(event));
                    start(context, intent);
                }
            });
        } else if (pdf.isDownloadPdf()) {
            buy.setText(context.getString(R.string.scarica));
            buy.setVisibility(View.VISIBLE);
            buy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each tap calls download again; a file already in the cache is opened without
                    // a new request.
                    download(pdf, progressBar, context, pdfId);
                }
            });
        } else {
            buy.setVisibility(View.GONE);
        }
    }

    public static void toPDFActivity(Event event, Context context, Pdf pdf) {
        Gson gson = new Gson();
        Intent intent = new Intent(context, PDFActivity.class);
        intent.putExtra("pdf", gson.toJson(pdf));
        intent.putExtra("event", gson.toJson(event));
        start(context, intent);
    }

    private static void start(Context context, Intent intent) {
        // startActivity from a context that is not an Activity, such as the application context,
        // requires FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Downloads the PDF into getCacheDir()/pdf_<id>.pdf (once while it is cached), records its
     * expiry in the MY_MAP preference and opens it.
     */
    private static void download(Pdf pdf, final RelativeLayout progressBar, final Context context, int pdfId) {
        // The name depends only on pdfId, so the same id always maps to the same cache file, e.g.
        // id 1 gives pdf_1.pdf.
        final String name = "pdf_" + pdfId + ".pdf";
        final File file = new File(context.getCacheDir(), name);
        // An existing file is opened as it is; its age is not checked here.
        if (file.exists()) {
            open(context, file);
            return;
        }
        // progressBar may be null; every place that shows or hides it checks this.
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        Toast.makeText(context, context.getString(R.string.download_in_corso), Toast.LENGTH_SHORT).show();
        Response.ErrorListener el = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
                PLog.sendException(new RuntimeException("Errore listener download pdf: " + error.toString() + " --- " + error.getMessage()));
                Toast.makeText(context, context.getString(R.string.errore_connessione), Toast.LENGTH_SHORT).show();
            }
        };
        // A raw Request<byte[]> keeps the PDF body as bytes; parseNetworkResponse passes
        // response.data through unchanged with a null cache entry, in line with
        // setShouldCache(false) below.
        Request<byte[]> request = new Request<byte[]>(Request.Method.GET, pdf.getLinkPdf(), el) {
            @Override
            protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
                return Response.success(response.data, null);
            }

            @Override
            protected void deliverResponse(byte[] data) {
                // Volley calls deliverResponse on the main thread, so the progress bar can be
                // hidden here; the file write happens on that thread too.
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
                try {
                    FileOutputStream out = new FileOutputStream(file);
                    out.write(data);
                    out.close();
                    // Expiry is the current CommonFunctions timestamp plus DURATA_CACHE_PDF (7
                    // days, 604,800,000 ms). It is recorded only after the bytes are written, so a
                    // failed write stores no expiry.
                    PreferencesManager.saveMapIFNotExist(name, CommonFunctions.getTimestamp() + DURATA_CACHE_PDF, context);
                    open(context, file);
                } catch (IOException e) {
                    PLog.sendException(e);
                    Toast.makeText(context, context.getString(R.string.errore_operazione), Toast.LENGTH_SHORT).show();
                }
            }
        };
        // No HTTP cache: the file in getCacheDir() is the only copy kept.
        request.setShouldCache(false);
        request.setRetryPolicy(CommonFunctions.mRetryPolicy);
        CommonFunctions.getQueue(context).add(request);
    }

    /**
     * Hands the cached PDF to a PDF reader of the device through the app's FileProvider.
     */
    private static void open(Context context, File file) {
        try {
            // The authority is the package name plus ".provider"; getUriForFile throws
            // IllegalArgumentException when no FileProvider with that authority covers the file,
            // and the catch below turns that into a toast.
            Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/pdf");
            // The viewer that receives the content URI gets read access only through this flag.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            start(context, intent);
        } catch (ActivityNotFoundException | IllegalArgumentException e) {
            PLog.sendException(e);
            Toast.makeText(context, context.getString(R.string.errore_operazione), Toast.LENGTH_SHORT).show();
        }
    }
}
