/*
 * Mirrors a version-check reply: a status code and message, plus a nested Result that describes
 * the published build with its version name and code, download path, force-update flag, platform,
 * project and update notes; both classes print their fields through toString.
 */
package yc.bluetooth.blealarm.model;

public class CheckVersion {
    public int code;
    public String msg;
    public Result result;

    @Override
    public String toString() {
        // A missing result is written as null.
        return "CheckVersion{" +
                "code=" + code +
                ", msg='" + msg + '\'' +
                ", result=" + result +
                '}';
    }

    /**
     * This is an inner, non-static class, so each instance is tied to an enclosing CheckVersion
     * object.
     */
    public class Result {
        public int id;
        public String versionNam;
        public int versionCode;
        public String path;
        public String forceupdate;
        public String platform;
        public String project;
        public String updateNote;

        @Override
        public String toString() {
            return "CheckVersion{" +
                    "id=" + id +
                    ", versionNam='" + versionNam + '\'' +
                    ", versionCode='" + versionCode + '\'' +
                    ", path='" + path + '\'' +
                    ", forceupdate='" + forceupdate + '\'' +
                    ", platform='" + platform + '\'' +
                    ", project='" + project + '\'' +
                    ", updateNote='" + updateNote + '\'' +
                    '}';
        }
    }
}
