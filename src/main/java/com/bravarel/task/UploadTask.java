/*
 * Pairs an Image with the UploadPhotoTask that processes it, plus a running flag that starts out
 * false.
 */
package com.bravarel.task;

import com.bravarel.pojo.Image;

public class UploadTask {

    public Image image;
    public boolean isRunning;
    public UploadPhotoTask task;

    public UploadTask(Image image, UploadPhotoTask task){
        this.image = image;
        this.task = task;
        this.isRunning = false;
    }

}
