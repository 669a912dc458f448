/*
 * Declares an empty class with no fields or methods.
 */
package yc.bluetooth.blealarm.utils;

public class DownloadUrl {
}
