/*
 * Holds one HTTP header's name and value, set once in the constructor and read through getters.
 */
package network;

public class HttpHeader {
    private String name;
    private String value;

    public HttpHeader(String name,String value)
    {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
