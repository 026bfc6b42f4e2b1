/*
 * Gson-mapped description of one downloadable firmware release from the server JSON, holding its
 * version name and code, file type, creation and update timestamps, and the URLs of the file and
 * of its checksum file.
 */
package co.taltevio.models;

import com.google.gson.annotations.SerializedName;

public class Firmware {
    @SerializedName("version_name")
    private String versionName;
    @SerializedName("version_code")
    private float versionCode;
    @SerializedName("file_type")
    private String fileType;
    @SerializedName("file_url")
    private String url;
    @SerializedName("created_at")
    private String createdAt;
    @SerializedName("updated_at")
    private String updatedAt;
    @SerializedName("file_sum_url")
    private String sumFileUrl;

    public String getSumFileUrl() {
        return sumFileUrl;
    }

    public void setSumFileUrl(String sumFileUrl) {
        this.sumFileUrl = sumFileUrl;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public float getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(float versionCode) {
        this.versionCode = versionCode;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public String getURL() {
        return url;
    }

    public void setURL(String url) {
        this.url = url;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }
}
