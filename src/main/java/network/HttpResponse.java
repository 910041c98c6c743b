package network;

import org.json.JSONObject;

public class HttpResponse {
    private byte[] data;
    public String message;
    private int statusCode;
    private String body;
    private JSONObject json;
    private int maxRetries;



    public HttpResponse(int statusCode,int maxRetries)
    {
        this.statusCode = statusCode;
        this.maxRetries=maxRetries;
    }

    public HttpResponse(int statusCode,String response,int maxRetries)
    {
        this.statusCode = statusCode;
        this.body = response;
        this.maxRetries=maxRetries;
    }

    public HttpResponse(int statusCode,JSONObject json,int maxRetries)
    {
        this.statusCode = statusCode;
        this.json = json;
        this.maxRetries=maxRetries;
    }

    public HttpResponse(int statusCode,byte[] data,int maxRetries)
    {
        this.statusCode = statusCode;
        this.data = data;
        this.maxRetries=maxRetries;
    }



    public byte[] getBytes()
    {
        return data;
    }



    public int getRequestCode(){
        return maxRetries;
    }
    public JSONObject getJson()
    {
        return json;
    }



    public int getStatusCode() {
        return statusCode;
    }
}
