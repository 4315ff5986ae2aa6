// Stand-in for MuPDF's com.artifex.mupdflib.PDFFragment, the library's PDF viewer (the library is not available here).
package com.artifex.mupdflib;

import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elnemex.models.Event;
import com.elnemex.models.Pdf;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Opens pdf.getLinkPdf() (an http(s) URL is first saved in the cache directory) and shows which
 * file it is and how many pages it has. The page count comes from android.graphics.pdf.PdfRenderer,
 * or, where that cannot run, from the page objects in the file. progressBar is shown meanwhile.
 */
public class PDFFragment extends Fragment {

    public Pdf pdf;
    public Event event;
    public boolean showFabAndArrow;
    public RelativeLayout progressBar;

    private TextView info;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public PDFFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The whole view is this one TextView, which gives the file name and then its page count
        // or an error, and no page is drawn, whereas the library's fragment is a viewer that
        // displays the document.
        info = new TextView(inflater.getContext());
        info.setGravity(Gravity.CENTER);
        int pad = Math.round(16 * getResources().getDisplayMetrics().density);
        info.setPadding(pad, pad, pad, pad);
        final String link = pdf != null ? pdf.getLinkPdf() : null;
        if (link == null || link.length() == 0) {
            info.setText("No PDF");
            return info;
        }
        String last = Uri.parse(link).getLastPathSegment();
        final String name = last != null && last.length() > 0 ? last : "document.pdf";
        final File cacheDir = inflater.getContext().getCacheDir();
        info.setText("Opening " + name + "...");
        showProgress(true);
        new Thread() {
            @Override
            public void run() {
                int pages;
                try {
                    pages = countPages(fetch(link, new File(cacheDir, "pdf_" + name)));
                } catch (Exception e) {
                    pages = -1;
                }
                final int count = pages;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        showProgress(false);
                        info.setText(count >= 0 ? name + ": " + count + (count == 1 ? " page" : " pages")
                                : name + ": the file cannot be opened");
                    }
                });
            }
        }.start();
        return info;
    }

    private void showProgress(boolean show) {
        if (progressBar != null) {
            progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /** The PDF as a local file: a remote one is downloaded to target. */
    private static File fetch(String link, File target) throws Exception {
        if (!link.startsWith("http://") && !link.startsWith("https://")) {
            return link.startsWith("file:") ? new File(Uri.parse(link).getPath()) : new File(link);
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(link).openConnection();
        try {
            if (conn.getResponseCode() / 100 != 2) {
                throw new Exception("HTTP " + conn.getResponseCode());
            }
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(target);
            try {
                copy(in, out);
            } finally {
                out.close();
                in.close();
            }
        } finally {
            conn.disconnect();
        }
        return target;
    }

    /** Pages of the file, or -1 when it is no PDF. */
    private static int countPages(File file) throws Exception {
        try {
            PdfRenderer renderer = new PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY));
            try {
                return renderer.getPageCount();
            } finally {
                renderer.close();
            }
        } catch (Throwable rendererUnavailable) {
            // PdfRenderer needs the platform's native PDF library: count the "/Type /Page" objects.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            InputStream in = new FileInputStream(file);
            try {
                copy(in, bytes);
            } finally {
                in.close();
            }
            String text = new String(bytes.toByteArray(), "ISO-8859-1");
            if (!text.startsWith("%PDF")) {
                return -1;
            }
            int pages = 0;
            Matcher m = Pattern.compile("/Type\\s*/Page(?![A-Za-z])").matcher(text);
            while (m.find()) {
                pages++;
            }
            return pages;
        }
    }

    private static void copy(InputStream in, OutputStream out) throws Exception {
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
    }
}
