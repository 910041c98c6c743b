/*
 * Runs one HttpRequest on a background thread through AsyncTask and gives the HttpResponse to the
 * request's listener on the main thread. doInBackground opens the connection, applies headers, and
 * for POST writes either a single-part multipart file body or the JSON parameters. It then reads
 * the body in the form the response type asks for. Exceptions, cancellation and unreadable upload
 * files give null. Statuses other than 200 or 201 give a response holding only the status and
 * message. Cancelling clears the listener, and file helpers read and write app-private files with
 * an optional repeating XOR.
 */
package network;

import android.content.Context;
import android.os.AsyncTask;

import com.norrano.alpconnect.application.MyApplication;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

import logging.AppLogger;

public class HttpTask extends AsyncTask<HttpRequest,Integer,HttpResponse> {
    private final static String TAG = "HttpTask";
    /**
     * Set by either onCancelled override and passed on to the listener.
     */
    private boolean cancelled = false;
    /**
     * Captured from the request in doInBackground and cleared on cancellation, so no callback
     * follows a cancel.
     */
    private ResponseListener listener;

    @Override
    protected HttpResponse doInBackground(HttpRequest... params) {
        // Only the first request is run; any further arguments are ignored.
        HttpRequest request = params[0];
        int requestCode = request.getRequestCode();
        listener = request.getListener();
        HttpURLConnection con = null;

        try {
            URL url = new URL(request.getUrl());
            con = (HttpURLConnection) url.openConnection();

            // Reads time out after 10 s and connects after 15 s; a timeout throws and ends in the
            // catch, returning null.
            con.setReadTimeout(10000);
            con.setConnectTimeout(15000);
            con.setUseCaches(false);

            String method = request.getMethod();
            con.setRequestMethod(method);

            for(HttpHeader header : request.getHeaders())
            {
                con.setRequestProperty(header.getName(), header.getValue());
            }

            // Only POST gets an output stream, so other methods never send a body or parameters.
            con.setDoOutput(method.equals("POST"));
            con.connect();

            if(method.equals("POST")) {
                JSONObject jsonParam = request.getJson();
                OutputStream os = con.getOutputStream();

                // A complete request uploads a file instead, and its JSON parameters are not sent.
                if (request.isComplete()) {


                    // Checked before the file is read, so a task already cancelled uploads
                    // nothing.
                    if(isCancelled())
                    {
                        con.disconnect();
                        return null;
                    }
                    else {
                        //READ IN FILE
                        byte[] bytes = null;
                        // Directly supplied bytes take precedence; otherwise the named file is
                        // read and decoded with fileData as the XOR key.
                        if (request.getData() == null)
                            bytes = readFileData(request.getFileName(), request.getFileData());
                        else
                            bytes = request.getData();

                        // readFileData returns null on any read failure, so the request is
                        // abandoned before any body is written.
                        if (bytes == null) {
                            AppLogger.log(TAG, "No file to upload by the name: " + request.getFileName());
                            os.close();
                            con.disconnect();
                            return null;
                        }

                        //CREATE FORM DATA
                        DataOutputStream outputStream = new DataOutputStream(os);
                        // The body is one multipart part: opening boundary, Content-Disposition,
                        // blank line, raw bytes, CRLF, closing boundary. With boundary "xyz" it
                        // starts "--xyz\r\n" and ends "--xyz--\r\n". The matching Content-Type
                        // header must come from the request's headers, since none is set here.
                        String start = "--" + request.getBoundary() + "\r\n";
                        String disposition = "Content-Disposition: form-data; name=" + request.getFieldName() + ";" + "filename=" + request.getFileName() + "\r\n";
                        // writeBytes writes only the low byte of each char, so these header
                        // strings must be ASCII.
                        outputStream.writeBytes(start);
                        outputStream.writeBytes(disposition);
                        outputStream.writeBytes("\r\n");
                        outputStream.write(bytes);
                        outputStream.writeBytes("\r\n");
                        String boundary = "--" + request.getBoundary() + "--" + "\r\n";
                        outputStream.writeBytes(boundary);
                        outputStream.flush();
                        outputStream.close();
                        AppLogger.log(TAG, "Uploaded file size: " + bytes.length);
                    }
                } else {
                    // Parameters are sent as the JSON object's text encoded in UTF-8.
                    OutputStreamWriter writer = new OutputStreamWriter(os, StandardCharsets.UTF_8);
                    writer.write(jsonParam.toString());
                    //Send request
                    writer.flush();
                    writer.close();
                }
            }

            // A second cancellation check before blocking on the response.
            if(isCancelled())
            {
                con.disconnect();
                return null;
            }

            int statusCode = con.getResponseCode();
            String statusMessage= con.getResponseMessage();
            // Only 200 and 201 count as success; any other status, 204 included, returns at once
            // without reading a body.
            if (statusCode != HttpURLConnection.HTTP_OK && statusCode !=HttpURLConnection.HTTP_CREATED) {
                con.disconnect();
                AppLogger.log("NetworkTask", "[" + statusCode + "] Message: " + statusMessage);
                HttpResponse response = new HttpResponse(statusCode, requestCode);
                response.message = statusMessage;
                return response;
            }
            else switch (request.getResponseType())
            {
                case None:
                    con.disconnect();
                    // None skips the body; the status message is stored as both the body string
                    // and the message.
                    HttpResponse httpResponse = new HttpResponse(statusCode,statusMessage,requestCode);
                    httpResponse.message=statusMessage;
                    return httpResponse;
                case String:
                {
                    InputStream inputStream = con.getInputStream();
                    BufferedReader in = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
                    StringBuilder builder = new StringBuilder();
                    String line = "";

                    // readLine drops line breaks, so the lines are joined with no separator:
                    // "a\nb" becomes "ab".
                    while ((line = in.readLine()) != null)
                        builder.append(line);

                    in.close();
                    inputStream.close();
                    con.disconnect();
                    HttpResponse response = new HttpResponse(statusCode, builder.toString(), requestCode);
                    response.message=statusMessage;
                    return response;
                }
                case Stream:
                    InputStream inputStream = con.getInputStream();
                    // Copies the stream in chunks of up to 1024 bytes until read returns -1.
                    byte[] buffer = new byte[1024];
                    int len = 0;
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    while ((len = inputStream.read(buffer)) != -1) {
                        bos.write(buffer, 0, len);
                    }

                    byte[] bytes = bos.toByteArray();

                    // For complete requests the download is also saved to fileName, XORed with
                    // fileData when non-null. A failed save throws, so the caught exception gives
                    // null.
                    if (request.isComplete()) {
                        AppLogger.log(TAG, "Downloaded file size: " + bytes.length);
                        if (!writeFileData(request.getFileName(), bytes, request.getFileData()))
                            throw new IOException("Could not save " + request.getFileName());
                    }


                    bos.flush();
                    bos.close();
                    inputStream.close();
                    con.disconnect();
                    return new HttpResponse(statusCode, bytes, requestCode);
                case JSON:
                {
                    InputStream inStream = con.getInputStream();
                    BufferedReader in = new BufferedReader(new InputStreamReader(inStream, StandardCharsets.UTF_8));
                    StringBuilder builder = new StringBuilder();
                    String line = "";
                    while ((line = in.readLine()) != null)
                        builder.append(line);
                    // Throws if the body is not a single JSON object, for example an array, which
                    // ends in the catch and returns null.
                    JSONObject json = new JSONObject(builder.toString());

                    in.close();
                    inStream.close();
                    con.disconnect();
                    HttpResponse response = new HttpResponse(statusCode, json, requestCode);
                    response.message=statusMessage;
                    return response;
                }
                default:
                    con.disconnect();
                    return null;
            }


        } catch (Exception ex) {

            // Any exception, such as a bad URL, I/O error, timeout or JSON parse error, is printed
            // and falls through to return null.
            ex.printStackTrace();
            if (con != null)
                con.disconnect();
        }

        return null;
    }

    @Override
    protected void onCancelled(HttpResponse httpResponse) {
        super.onCancelled(httpResponse);
        // Dropping the listener stops any later callback for this task.
        cancelled = true;
        listener = null;
    }

    @Override
    protected void onPostExecute(HttpResponse httpResponse) {
        super.onPostExecute(httpResponse);

        // On failure the listener receives a null response.
        if (listener != null)
            listener.onComplete(cancelled, httpResponse);
    }


    /**
     * Reads a whole app-private file, sized by getFileStreamPath, and decodes it in place when a
     * key is given. Returns null on any exception, for example a missing file. synchronized
     * serializes file access within this task instance.
     */
    public byte[] readFileData(String fileName,byte[] xorKey) {

        synchronized (this) {
            Context context = MyApplication.getInstance().getApplicationContext();
            File readFile = context.getFileStreamPath(fileName);

            try {
                FileInputStream fStream = context.openFileInput(fileName);
                BufferedInputStream bStream = new BufferedInputStream(fStream);
                byte[] b = new byte[(int) readFile.length()];
                bStream.read(b);
                // XOR is applied in place on the freshly read array, which the caller then owns.
                if (xorKey != null)
                    xorBytes(b, xorKey);


                fStream.close();
                bStream.close();
                return b;

            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }


    }

    /**
     * Writes b to an app-private file, replacing any earlier content, and returns false on any
     * exception.
     */
    public boolean writeFileData(String fileName,byte[] b,byte[] xorKey) {
        synchronized(this) {
            Context context = MyApplication.getInstance().getApplicationContext();

            try {
                if(xorKey!=null) {
                    // Cloning keeps the caller's array, which is also returned in the
                    // HttpResponse, in its unencoded form.
                    b = b.clone();
                    xorBytes(b,xorKey);
                }
                FileOutputStream outputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                outputStream.write(b);
                outputStream.close();
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }
    }

    /**
     * XORs each byte with the key, repeating the key. With a 3-byte key, index 4 uses key[1].
     * Applying it twice restores the input, so the same method encodes and decodes. An empty key
     * makes i % 0 throw ArithmeticException for a non-empty array.
     */
    public void xorBytes(byte[] b,byte[] xorKey) {
        for(int i=0;i<b.length;i++)
        {
            b[i]=(byte)(b[i]^xorKey[i%xorKey.length]);
        }
    }



    @Override
    protected void onCancelled() {
        super.onCancelled();
        // Same effect as the overload taking a result: marks the task cancelled and drops the
        // listener.
        cancelled = true;
        listener = null;
    }
}
