// Stand-in for Android Upload Service 3.x (net.gotev:uploadservice) UploadNotificationStatusConfig:
// notification settings for one upload status (no notification is shown).
package net.gotev.uploadservice;

/**
 * The library's class has many more fields, such as title, message and icon resource.
 */
public class UploadNotificationStatusConfig {

    /** A colour value (not a resource id, despite the name). */
    public int iconColorResourceID;
}
