/*
 * Volley sends this POST through several calls on one object: getHeaders adds the stored auth
 * token, getBodyContentType and getBody both use the boundary fixed at construction,
 * parseNetworkResponse decodes the reply on a worker thread, and deliverResponse hands that text
 * to the listener on the main thread. The constructor limits the request to a single 30 second
 * attempt.
 */
package com.tortavo.mobileOfficer.services;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.tortavo.mobileOfficer.app_data.AppConstants;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Posts the form fields and one JPEG file as multipart/form-data and hands the response body back
 * as text.
 */
public class MultipartRequest extends Request<String> {

    private static final String LOG_TAG = "MultipartRequest";
    /**
     * The server receives the picture under this field name, and the file's own name goes in the
     * filename parameter.
     */
    private static final String FILE_PART_NAME = "violation_picture[picture]";
    private static final String LINE_END = "\r\n";

    private Context context;
    private Response.Listener<String> mListener;
    private File mFile;
    private HashMap<String, String> mStringParts;
    /**
     * Fixed once per request from the clock, so the content type and the body, built in separate
     * calls, name the same boundary.
     */
    private String boundary = "----MultipartBoundary" + System.currentTimeMillis();

    /**
     * file and stringParts must not be null, because getBody iterates the map and uses the file's
     * name and path even when reading fails.
     */
    public MultipartRequest(Context context, String url, Response.ErrorListener errorListener, Response.Listener<String> listener, File file, HashMap<String, String> stringParts) {
        super(Method.POST, url, errorListener);
        this.context = context;
        mListener = listener;
        mFile = file;
        mStringParts = stringParts;
        // Sent once, as the calls that are not marked for retry are.
        setRetryPolicy(new DefaultRetryPolicy((int) TimeUnit.SECONDS.toMillis(30), 0, 1f));
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        HashMap<String, String> headers = new HashMap<String, String>();
        // Read at send time. With no stored token the default is empty and no Authorization header
        // is sent.
        String authToken = context.getSharedPreferences(AppConstants.MPS_MOBILE_PREFERENCES, Context.MODE_PRIVATE).getString(AppConstants.AUTH_TOKEN, "");
        if (!authToken.equals("")) {
            headers.put("Authorization", "Token token=" + authToken);
        }
        return headers;
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data; boundary=" + boundary;
    }

    /**
     * Built in memory: every form field, then the file part. If the file cannot be read, the body
     * stops there without its closing boundary, so the server refuses it.
     */
    @Override
    public byte[] getBody() throws AuthFailureError {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            // HashMap order is unspecified, so the fields may come in any order and the server
            // finds each part by its name. For a=1 this writes --B, the disposition line, a blank
            // line, then 1 and CRLF.
            for (Map.Entry<String, String> entry : mStringParts.entrySet()) {
                bos.write(("--" + boundary + LINE_END).getBytes("UTF-8"));
                bos.write(("Content-Disposition: form-data; name=\"" + entry.getKey() + "\"" + LINE_END + LINE_END).getBytes("UTF-8"));
                bos.write((entry.getValue() + LINE_END).getBytes("UTF-8"));
            }
            bos.write(("--" + boundary + LINE_END).getBytes("UTF-8"));
            bos.write(("Content-Disposition: form-data; name=\"" + FILE_PART_NAME + "\"; filename=\"" + mFile.getName() + "\"" + LINE_END).getBytes("UTF-8"));
            bos.write(("Content-Type: image/jpeg" + LINE_END + LINE_END).getBytes("UTF-8"));
            // The picture is copied in 4096-byte chunks into memory, so the whole JPEG is held in
            // the body array.
            FileInputStream fileInputStream = new FileInputStream(mFile);
            try {
                byte[] buffer = new byte[4096];
                int bytesRead;
                while ((bytesRead = fileInputStream.read(buffer)) != -1) {
                    bos.write(buffer, 0, bytesRead);
                }
            } finally {
                fileInputStream.close();
            }
            // CRLF ends the file data, then --B-- closes the body.
            bos.write((LINE_END + "--" + boundary + "--" + LINE_END).getBytes("UTF-8"));
        } catch (IOException e) {
            Log.e(LOG_TAG, "Could not read " + mFile.getPath());
            e.printStackTrace();
        }
        Log.d(LOG_TAG, "Multipart body size = " + bos.size());
        return bos.toByteArray();
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        String parsed;
        try {
            // Uses the charset named in the Content-Type header, or Volley's default when the
            // header names none.
            parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        } catch (UnsupportedEncodingException e) {
            // An unsupported charset name falls back to the platform default.
            parsed = new String(response.data);
        }
        return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(String response) {
        // Volley calls this on the main thread, so the listener may update views.
        mListener.onResponse(response);
    }
}
