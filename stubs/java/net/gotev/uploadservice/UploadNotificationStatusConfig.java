// Stand-in for Android Upload Service 3.x (net.gotev:uploadservice) UploadNotificationStatusConfig:
// notification settings for one upload status (kept, no notification is shown).
package net.gotev.uploadservice;

public class UploadNotificationStatusConfig {

    public String title;
    public int iconResourceID;
    /** A colour value (not a resource id, despite the name). */
    public int iconColorResourceID;
    public boolean clearOnAction;
}
