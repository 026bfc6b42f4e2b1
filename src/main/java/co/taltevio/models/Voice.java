/*
 * Gson-mapped description of one downloadable voice package, with an id, a version name and code,
 * a file type and a list of file URLs.
 */
package co.taltevio.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Voice {
    @SerializedName("id")
    private int id;
    @SerializedName("version_name")
    private String versionName;
    /**
     * Float, as in Firmware, so fractional version codes parse.
     */
    @SerializedName("version_code")
    private float versionCode;
    @SerializedName("file_type")
    private String fileType;
    /**
     * Here file_url is a JSON array with one URL per file, unlike the single string in Firmware;
     * it is null when the key is absent.
     */
    @SerializedName("file_url")
    private ArrayList<String> urls;

    public int getId() {
        return id;
    }

    public void setId(final int id) {
        this.id = id;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(final String versionName) {
        this.versionName = versionName;
    }

    public float getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(final float versionCode) {
        this.versionCode = versionCode;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public ArrayList<String> getUrls() {
        return urls;
    }

    public void setUrls(ArrayList<String> urls) {
        this.urls = urls;
    }
}
