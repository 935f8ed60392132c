/*
 * Mutable data holder for one module: its name, expected MD5, local file, size, creation and
 * update times, state and progress, plus a previous file, MD5 and state. Every field has a getter
 * and a setter that return or store the value unchanged, with no checks.
 */
package de.ixvara.counseling.bridge;

import java.io.File;
import java.util.Date;

public class Module {
    private String name;
    private String md5;
    private File file;
    /**
     * An int, so it holds sizes up to Integer.MAX_VALUE.
     */
    private int size;
    private Date createdAt;
    private Date updatedAt;
    private ModuleState state;
    /**
     * No range is enforced; any int is stored as given.
     */
    private int progress;
    /**
     * Together with previousFile and previousState, this holds the module's earlier values, set
     * only through the constructor or the matching setters.
     */
    private String previousMD5;
    private File previousFile;
    private ModuleState previousState;

    /**
     * Arguments are stored as given with no null or range checks. previousFile comes before
     * previousMD5 here, the reverse of the field order.
     */
    public Module(String name, String md5, File file, int size, Date createdAt, Date updatedAt, ModuleState state, int progress, File previousFile, String previousMD5, ModuleState previousState) {
        this.name = name;
        this.md5 = md5;
        this.file = file;
        this.size = size;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.state = state;
        this.progress = progress;
        this.previousFile = previousFile;
        this.previousMD5 = previousMD5;
        this.previousState = previousState;
    }

    public String getName() {
        return name;
    }

    public String getMd5() {
        return md5;
    }

    public File getFile() {
        return file;
    }

    public int getSize() {
        return size;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public ModuleState getState() {
        return state;
    }

    public int getProgress() {
        return progress;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public void setState(ModuleState state) {
        this.state = state;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    public String getPreviousMD5() {
        return previousMD5;
    }

    public void setPreviousMD5(String previousMD5) {
        this.previousMD5 = previousMD5;
    }

    public File getPreviousFile() {
        return previousFile;
    }

    public void setPreviousFile(File previousFile) {
        this.previousFile = previousFile;
    }

    public ModuleState getPreviousState() {
        return previousState;
    }

    public void setPreviousState(ModuleState previousState) {
        this.previousState = previousState;
    }

    /**
     * Nothing in this class restricts which state may follow which; setState and setPreviousState
     * accept any value, including UNKNOWN.
     */
    public enum ModuleState {
        UNKNOWN,
        DOWNLOAD,
        DONE,
        FAIL,
        EXTRACTING,
        EXTRACTED,
        ACTIVE
    }
}
