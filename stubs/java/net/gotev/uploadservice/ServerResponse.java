// Stand-in for Android Upload Service 3.x (net.gotev:uploadservice) ServerResponse: status code of
// the server's answer.
package net.gotev.uploadservice;

/**
 * Keeps only the status code; the library's class also holds the response body and headers.
 */
public class ServerResponse {

    private final int httpCode;

    ServerResponse(int httpCode) {
        this.httpCode = httpCode;
    }

    public int getHttpCode() {
        return httpCode;
    }
}
