/*
 * Carries one device album entry as a mutable bean: file name, size, local thumbnail and source
 * paths, resolution, date, format and duration. Lists of these are passed to the album utilities'
 * download and delete calls. Every field starts as null or 0, and the setters store values without
 * checks.
 */
package com.valdelix.baselibrary.model;

public class WifiDeviceAlbumBean {

    private String sourceFileName; //源文件名
    private String localThumPath; //本地缩略图路径
    private long sourceFileSize; //源文件大小
    private String localSourceFilePath; //本地原文件路径
    /**
     * Resolution and date are kept as strings; nothing here parses them or checks their format.
     */
    private String resolvingPower; //分辨率
    private String date; //创建日期
    private String format; //格式
    /**
     * This class fixes no unit, and 0 is also what an unset duration reads as.
     */
    private int duration; //时长

    /**
     * The accessors are plain field reads and writes with no defensive checks.
     */
    public String getSourceFileName() {
        return sourceFileName;
    }

    public void setSourceFileName(String sourceFileName) {
        this.sourceFileName = sourceFileName;
    }

    public String getLocalThumPath() {
        return localThumPath;
    }

    public void setLocalThumPath(String localThumPath) {
        this.localThumPath = localThumPath;
    }

    public long getSourceFileSize() {
        return sourceFileSize;
    }

    public void setSourceFileSize(long sourceFileSize) {
        this.sourceFileSize = sourceFileSize;
    }

    public String getLocalSourceFilePath() {
        return localSourceFilePath;
    }

    public void setLocalSourceFilePath(String localSourceFilePath) {
        this.localSourceFilePath = localSourceFilePath;
    }

    public String getResolvingPower() {
        return resolvingPower;
    }

    public void setResolvingPower(String resolvingPower) {
        this.resolvingPower = resolvingPower;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    /**
     * Prints sourceFileSize second rather than in declaration order; unset string fields print as
     * null.
     */
    @Override
    public String toString() {
        return "WifiDeviceAlbumBean{" +
                "sourceFileName='" + sourceFileName + '\'' +
                ", sourceFileSize=" + sourceFileSize +
                ", localThumPath='" + localThumPath + '\'' +
                ", localSourceFilePath='" + localSourceFilePath + '\'' +
                ", resolvingPower='" + resolvingPower + '\'' +
                ", date='" + date + '\'' +
                ", format='" + format + '\'' +
                ", duration=" + duration +
                '}';
    }
}
