/*
 * Pairs a system ringtone with its name, Uri and a selection flag.
 */
package yc.bluetooth.blealarm.model;

import android.net.Uri;

public class Ringtone {
    public boolean isSelect = false;
    public Uri url;
    public android.media.Ringtone ringtone;
    public String name;
}
