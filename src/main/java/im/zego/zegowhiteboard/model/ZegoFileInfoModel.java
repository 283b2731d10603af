/*
 * A mutable holder for the file a board is tied to: four private fields, each read and written
 * through a plain getter and setter pair.
 */
package im.zego.zegowhiteboard.model;

/**
 * 白板关联的文件信息。Strings start empty and fileType at 0; file types 512 and 4096 are paged
 * documents.
 */
public class ZegoFileInfoModel {

    private String fileID = "";
    private String fileName = "";
    private String authKey = "";
    private int fileType = 0;

    public String getFileID() {
        return fileID;
    }

    public void setFileID(String fileID) {
        this.fileID = fileID;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getAuthKey() {
        return authKey;
    }

    public void setAuthKey(String authKey) {
        this.authKey = authKey;
    }

    public int getFileType() {
        return fileType;
    }

    /**
     * No range or null checks are made in any setter, so any int is stored here, and each String
     * setter stores null as given.
     */
    public void setFileType(int fileType) {
        this.fileType = fileType;
    }
}
