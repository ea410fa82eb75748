// Stand-in for Android Upload Service 3.x (net.gotev:uploadservice) UploadService: only the
// namespace setting; uploads run in MultipartUploadRequest's own thread, not in a service.
package net.gotev.uploadservice;

public class UploadService {

    public static String NAMESPACE = "net.gotev";
}
