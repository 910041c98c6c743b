/*
 * Result of one HttpTask run. It holds the status code, the request code echoed from the request,
 * and at most one body form chosen by the constructor. Fields the chosen constructor does not set
 * stay null.
 */
package network;

import org.json.JSONObject;

public class HttpResponse {
    private byte[] data;
    /**
     * HttpTask sets this to the status message for error, None, String and JSON results; Stream
     * results leave it null.
     */
    public String message;
    private int statusCode;
    private String body;
    private JSONObject json;
    private int requestCode;



    public HttpResponse(int statusCode,int requestCode)
    {
        this.statusCode = statusCode;
        this.requestCode=requestCode;
    }

    public HttpResponse(int statusCode,String response,int requestCode)
    {
        this.statusCode = statusCode;
        this.body = response;
        this.requestCode=requestCode;
    }

    public HttpResponse(int statusCode,JSONObject json,int requestCode)
    {
        this.statusCode = statusCode;
        this.json = json;
        this.requestCode=requestCode;
    }

    /**
     * Used for Stream responses; the array is the full downloaded body.
     */
    public HttpResponse(int statusCode,byte[] data,int requestCode)
    {
        this.statusCode = statusCode;
        this.data = data;
        this.requestCode=requestCode;
    }



    public byte[] getBytes()
    {
        return data;
    }



    public int getRequestCode(){
        return requestCode;
    }
    public JSONObject getJson()
    {
        return json;
    }



    public int getStatusCode() {
        return statusCode;
    }
}
