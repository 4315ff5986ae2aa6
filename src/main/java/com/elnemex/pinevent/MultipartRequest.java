/*
 * Builds a multipart/form-data POST body by hand for Volley and hands the decoded reply text to a
 * String listener. The constructor only stores the file, params and listener. Volley then reads
 * getBodyContentType and getBody, which must agree on the same boundary field. Later it calls
 * parseNetworkResponse and passes that result to deliverResponse. The body is assembled in memory,
 * so the whole file sits in one byte array.
 */
package com.elnemex.pinevent;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.elnemex.utility.PLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * POST of the params as multipart/form-data text parts plus one file part named "file". The
 * reply text goes to the listener. The class argument is kept only for the callers' form; the
 * reply is always handed back as a String.
 */
public class MultipartRequest<T> extends Request<T> {

    /**
     * Form field name of the upload part; that part is always labelled image/jpeg, whatever the
     * file holds.
     */
    private static final String FILE_PART = "file";

    private final Response.Listener<String> mListener;
    private final File mFile;
    private final Map<String, String> mParams;
    /**
     * Fixed once per request from the construction time, "PinEventBoundary" followed by the
     * millisecond count; the header and every delimiter in getBody read this same field, so they
     * always match.
     */
    private final String boundary = "PinEventBoundary" + System.currentTimeMillis();

    public MultipartRequest(String url, File file, Class<T> clazz, Map<String, String> params,
                            Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(Method.POST, url, errorListener);
        mListener = listener;
        mFile = file;
        mParams = params;
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data; boundary=" + boundary;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        // Layout for params {eid=5} and file a.jpg: --B CRLF, the eid disposition line, a blank
        // line, 5 CRLF, then --B CRLF, the file disposition with filename "a.jpg", the
        // Content-Type line, a blank line, the raw bytes, CRLF, and finally --B-- CRLF.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            if (mParams != null) {
                for (Map.Entry<String, String> entry : mParams.entrySet()) {
                    // An entry with a null value is skipped whole, not sent as an empty field.
                    if (entry.getValue() == null) continue;
                    write(bos, "--" + boundary + "\r\n");
                    write(bos, "Content-Disposition: form-data; name=\"" + entry.getKey() + "\"\r\n\r\n");
                    write(bos, entry.getValue() + "\r\n");
                }
            }
            // A null or nonexistent file leaves only the text parts before the closing delimiter.
            if (mFile != null && mFile.exists()) {
                write(bos, "--" + boundary + "\r\n");
                write(bos, "Content-Disposition: form-data; name=\"" + FILE_PART + "\"; filename=\"" + mFile.getName() + "\"\r\n");
                write(bos, "Content-Type: image/jpeg\r\n\r\n");
                InputStream in = new FileInputStream(mFile);
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    bos.write(buffer, 0, n);
                }
                in.close();
                write(bos, "\r\n");
            }
            // Written even with no params and no file, so the body is then just this line.
            write(bos, "--" + boundary + "--\r\n");
        } catch (IOException e) {
            PLog.sendException(e);
        }
        return bos.toByteArray();
    }

    private static void write(ByteArrayOutputStream bos, String s) throws UnsupportedEncodingException {
        byte[] b = s.getBytes("UTF-8");
        bos.write(b, 0, b.length);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        String text;
        try {
            // The charset comes from the reply's Content-Type, with UTF-8 when none is given; an
            // unsupported charset falls back to the platform default.
            text = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            text = new String(response.data);
        }
        // The cast lets the String travel as T; deliverResponse turns it back with String.valueOf.
        return (Response<T>) Response.success(text, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(T response) {
        if (mListener != null) {
            mListener.onResponse(String.valueOf(response));
        }
    }
}
