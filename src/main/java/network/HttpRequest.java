/*
 * Holds everything HttpTask needs for one request: method, URL, headers, JSON parameters, the
 * expected response form, a caller-chosen request code and the listener. It also holds optional
 * file transfer settings. The complete flag marks those settings as active: both file setters set
 * it, and reset clears it. Constructors default requestCode to -1 and responseType to JSON when
 * these are not given, and each one calls reset.
 */
package network;

import java.util.ArrayList;

import org.json.JSONObject;

public class HttpRequest {

    private ResponseListener listener;
    private String boundary;
    /**
     * Parameters gathered here are sent as the POST body only when complete is false.
     */
    private JSONObject json = new JSONObject();
    /**
     * True after either file setter; HttpTask then uploads a file for POST and saves downloaded
     * bytes for Stream responses.
     */
    private boolean complete;
    /**
     * Bytes given directly; when non-null, HttpTask uploads them instead of reading the file named
     * fileName.
     */
    private byte[] data;
    /**
     * HttpTask passes this as the XOR key when reading or saving the file; null means the bytes
     * are used as stored.
     */
    private byte[] fileData;
    private String url;
    private ArrayList<HttpHeader> headers=new ArrayList<HttpHeader>();
    private String method;
    private ResponseType responseType;
private String fileName;
private String fieldName;
/**
 * Copied into every HttpResponse so a shared listener can tell requests apart; -1 when not
 * supplied.
 */
private int requestCode;

    public HttpRequest(String method,String url)
    {
        this.method = method;
        this.url = url;
        requestCode=-1;
        responseType = ResponseType.JSON;
        reset();
    }

    public HttpRequest(String method,String url,int requestCode)
    {
        this.method = method;
        this.url = url;
        this.requestCode=requestCode;
        responseType = ResponseType.JSON;
        reset();
    }

    public HttpRequest(String method,String url,ResponseType responseType)
    {
        this.method = method;
        this.url = url;
        this.responseType=responseType;
        requestCode=-1;
        reset();
    }

    public HttpRequest(String method,String url,ResponseType responseType,int requestCode)
    {
        this.method = method;
        this.url = url;
        this.responseType=responseType;
        this.requestCode=requestCode;
        reset();
    }

    /**
     * Adds a header to the request.
     */
    public void addHeader(String name,String value)
    {
        HttpHeader httpHeader = new HttpHeader(name,value);
        headers.add(httpHeader);
    }

    public void addParam(String key,String value)
    {
        try {
            json.put(key,value);
        }
        catch(Exception ex)
        {
            // A failing put is only printed, so the parameter is silently missing from the body.
            ex.printStackTrace();
        }
    }

    /**
     * Clears the file transfer settings.
     */
    public void reset() {
        // Headers, JSON parameters, method, URL and listener are left untouched.
        complete = false;
        fileName =null;
        fieldName = null;
        boundary=null;
        fileData = null;
        data = null;
    }

    public String getBoundary(){
        return boundary;
    }

    public byte[] getData() {
        return data;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getFileName() {
        return fileName;
    }

    public ArrayList<HttpHeader> getHeaders(){
        return headers;
    }


    public int getRequestCode() {
        return requestCode;
    }

    public boolean isComplete() {
        return complete;
    }

    public byte[] getFileData() {
        return fileData;
    }


    public JSONObject getJson() {
        return json;
    }

    public String getMethod() {
        return method;
    }

    public ResponseType getResponseType() {
        return responseType;
    }

    public ResponseListener getListener() {
        return listener;
    }

    public String getUrl() {
        return url;
    }

    /**
     * HttpTask reads fileName and decodes it with fileData as the XOR key, unless data is also
     * set, in which case data is uploaded.
     */
    public void setFileUpload(String fileName,String fieldName,String boundary,byte[] fileData) {
        this.complete=true;
        this.fileName = fileName;
        this.fieldName=fieldName;
        this.boundary=boundary;
        this.fileData=fileData;
    }

    public void setFileUploadBytes(String fileName,byte[] data,String fieldName,String boundary) {
        this.complete=true;
        this.fileName = fileName;
        this.data = data;
        this.fieldName=fieldName;
        this.boundary=boundary;
        // Clearing fileData means a Stream download saved under fileName is written without XOR.
        this.fileData=null;
    }

    public void setListener(ResponseListener listener) {
        this.listener = listener;
    }

    /**
     * Chooses how HttpTask reads the body of a 200 or 201 response.
     */
    public static enum ResponseType
    {
        None,
        JSON,
        Stream,
        String
    }
}
