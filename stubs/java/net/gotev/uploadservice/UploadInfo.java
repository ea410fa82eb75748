// Stand-in for Android Upload Service 3.x (net.gotev:uploadservice) UploadInfo: the state of one
// upload.
package net.gotev.uploadservice;

/**
 * Keeps only two byte counts; the library's UploadInfo also carries the upload id, timing and
 * retry count.
 */
public class UploadInfo {

    private final long uploadedBytes;
    private final long totalBytes;

    UploadInfo(long uploadedBytes, long totalBytes) {
        this.uploadedBytes = uploadedBytes;
        this.totalBytes = totalBytes;
    }

    public int getProgressPercent() {
        if (totalBytes == 0) {
            return 0;
        }
        return (int) (uploadedBytes * 100 / totalBytes);
    }
}
