/*
 * Runs a photo's edits and upload off the UI thread: it reads the image file, rotates it, applies
 * the named filter, blur and contrast/brightness, draws an optional frame and a watermark, writes
 * the result back to the same file as PNG and sends it through RequestExecuter. Values from
 * mProgress drive the holder's progress bar, and onPostExecute reports the outcome to the holder,
 * the Image and the Handler. Between stages the worker checks the volatile paused flag and blocks
 * on signal until resume() notifies it; cancelled is read at the start and inside each of those
 * waits. setImage and setHolder must be called before execution, because the background work and
 * the UI callbacks dereference both.
 */
package com.bravarel.task;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.bravarel.adapter.FeedAdapter;
import com.bravarel.app.BravaRelApplication;
import com.bravarel.app.R;
import com.bravarel.exception.LoginException;
import com.bravarel.http.RequestExecuter;
import com.bravarel.pojo.FilterMask;
import com.bravarel.pojo.Image;
import com.bravarel.pojo.ImageFilter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageBrightnessFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSketchFilter;

import org.json.JSONException;

/**
 * Task asynchrone pour l'upload des photos
 */
public class UploadPhotoTask extends AsyncTask<Bitmap, Integer, String> {

    private FeedAdapter.FeedUploadHolder mHolder;
    private Image mImage;
    private String mResultMessage = null;
    /**
     * Progress percentages published in order: 10 after decoding, 20 after rotation, 30 after
     * filter, blur and tone, 40 after the frame, 60 after the file is written and 100 after the
     * upload attempt.
     */
    private int[] mProgress = {10,20,30,40,60,100};
    private Activity mContext;

    private Handler mHandler;

    /**
     * Written by pause(), resume() and cancel() on the calling thread and read by the worker;
     * volatile makes each write visible to the worker without a lock.
     */
    private volatile boolean paused = false;
    private volatile boolean cancelled = false;
    private volatile boolean finished = false;

    /**
     * Monitor the worker waits on while paused; resume() notifies it.
     */
    private Object signal = new Object();

    public UploadPhotoTask(Activity context, Handler handler){
        this.mContext = context;
        this.mHandler = handler;
    }

    public void setImage(Image image){
        this.mImage = image;
    }

    public void setHolder(FeedAdapter.FeedUploadHolder holder){
        this.mHolder = holder;
    }

    /**
     * True only once onPostExecute has run, whether the result was success or a message.
     */
    public boolean isFinished(){
        return finished;
    }

    @Override
    protected void onPreExecute (){
        super.onPreExecute();
    }

    @Override
    protected void onProgressUpdate (Integer... values){
        // Runs on the UI thread; values[0] is one of the mProgress entries.
        mHolder.uploadingProgressBar.setProgress(values[0]);
        super.onProgressUpdate(values);
    }

    /**
     * A non-null result is a cancel or error message: the holder shows it, the image gets status
     * STATUS_RELOAD and the handler gets -1. A null result means success, and the handler gets the
     * image path in the "imagePath" key.
     */
    @Override
    protected void onPostExecute(String result){
        super.onPostExecute(result);
        finished = true;
        if(result != null){
            mHolder.statusView.setText(result);
            mHolder.uploadingProgressBar.setProgress(0);
            mImage.uploadStatus=result;
            mImage.currentStatus = Image.STATUS_RELOAD;
            mHandler.sendEmptyMessage(-1);
        }
        else{
            Message msg = new Message();
            Bundle b = new Bundle();
            b.putString("imagePath", mImage.authorAvatar);
            msg.setData(b);
            mHandler.sendMessage(msg);
        }
    }

    @Override
    protected String doInBackground(Bitmap... bitmaps) {
        try{
            // A cancel before any work starts returns the current mResultMessage without touching
            // the file.
            if(cancelled){
                return mResultMessage;
            }
            // Pause checkpoint, repeated between stages: while paused, a cancel returns the cancel
            // message, otherwise the thread waits on signal. Because the flag is tested again
            // while holding the lock, and resume() notifies under the same lock, a resume cannot
            // slip in between the test and the wait. An interrupt during the wait throws
            // InterruptedException into the outer catch, which yields the error message.
            while(paused){
                if(cancelled){
                    mResultMessage = mContext.getString(R.string.cancel_upload_file);
                    return mResultMessage;
                }
                synchronized (signal){
                    if(paused) signal.wait();
                }
            }
            // The stored path drops its "file://" prefix before use; the same file is read,
            // overwritten with the edited result and then uploaded.
            File pictureFile = new File(mImage.authorAvatar.substring(7));
            // A missing file is created empty; a failure to create it is only logged and
            // processing goes on.
            if (!pictureFile.exists()) {
                try {
                    pictureFile.createNewFile();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            /* Lecture de la photo */
            Bitmap originalBit = null;
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // Decodes at four bytes per pixel with an alpha channel.
            opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
            originalBit = BitmapFactory.decodeFile(pictureFile.getAbsolutePath(), opts);

            publishProgress(mProgress[0]);

            /* Rotation de la photo */
            if(mImage.rotation != 0){
                // createBitmap with a rotation matrix returns a new bitmap sized to the rotated
                // bounds, so a 4000x3000 photo rotated by 90 becomes 3000x4000; the source is
                // recycled because only the rotated copy is used from here on.
                Matrix matrix = new Matrix();
                matrix.setRotate(mImage.rotation);
                int height = originalBit.getHeight();
                Bitmap resultRotation = Bitmap.createBitmap(originalBit, 0, 0, originalBit.getWidth() , height, matrix, false);
                originalBit.recycle();
                originalBit = resultRotation;
            }
            publishProgress(mProgress[1]);

            while(paused){
                if(cancelled){
                    mResultMessage = mContext.getString(R.string.cancel_upload_file);
                    return mResultMessage;
                }
                synchronized (signal){
                    if(paused) signal.wait();
                }
            }
            /* Filtre */
            Bitmap photoWithFilter = null;
            GPUImage gpuImage = new GPUImage(mContext);
            gpuImage.setImage(originalBit);
            // Both filter branches return a new bitmap, so the original is recycled. With no
            // filter, a mutable copy of the original stands in for the filtered photo.
            if(mImage.uploadFilter != null) {
                // The "sketch" name is handled by GPUImage directly; every other filter name is
                // resolved by the application's ImageFilter.
                if(mImage.uploadFilter.equals("sketch")) {
                    gpuImage.setFilter(new GPUImageSketchFilter());
                    photoWithFilter = gpuImage.getBitmapWithFilterApplied(originalBit);
                }
                else{
                    photoWithFilter = BravaRelApplication.getImageFilter().applyFilter(mImage.uploadFilter, originalBit);
                }
                originalBit.recycle();
                originalBit = null;
            }

            if(photoWithFilter == null){
                photoWithFilter = originalBit.copy(originalBit.getConfig(), true);
                originalBit.recycle();
            }

            /* Flou */
            photoWithFilter = ImageFilter.applyBlur(mImage ,gpuImage ,photoWithFilter, true);

            /* Contraste et luminosite en fonction de la derniere edition */
            if(mImage.isBrightnessLastEdit){
                if(mImage.contrast != Float.MIN_VALUE && photoWithFilter != null) {
                    gpuImage.setFilter(new GPUImageContrastFilter(mImage.contrast));
                    photoWithFilter = gpuImage.getBitmapWithFilterApplied(photoWithFilter);
                }
                if(mImage.brightness != Float.MIN_VALUE && photoWithFilter != null) {
                    gpuImage.setFilter(new GPUImageBrightnessFilter(mImage.brightness));
                    photoWithFilter = gpuImage.getBitmapWithFilterApplied(photoWithFilter);
                }
            }
            else{
                if(mImage.brightness != Float.MIN_VALUE && photoWithFilter != null) {
                    gpuImage.setFilter(new GPUImageBrightnessFilter(mImage.brightness));
                    photoWithFilter = gpuImage.getBitmapWithFilterApplied(photoWithFilter);
                }
                if(mImage.contrast != Float.MIN_VALUE && photoWithFilter != null) {
                    gpuImage.setFilter(new GPUImageContrastFilter(mImage.contrast));
                    photoWithFilter = gpuImage.getBitmapWithFilterApplied(photoWithFilter);
                }
            }

            publishProgress(mProgress[2]);

            while(paused){
                if(cancelled){
                    mResultMessage = mContext.getString(R.string.cancel_upload_file);
                    return mResultMessage;
                }
                synchronized (signal){
                    if(paused) signal.wait();
                }
            }
            /* Si la prise de vue a une bordure  */
            Bitmap photoWithMask = null;
            // The frame is requested at the photo's own width and height and drawn from the
            // top-left corner onto a mutable copy of the photo. When no mask comes back,
            // photoWithMask stays null and the unframed path below is taken.
            if(mImage.uploadFrame != null){
                int widthPhoto = photoWithFilter.getWidth();
                int heightPhoto = photoWithFilter.getHeight();
                Bitmap mask = FilterMask.getFrame(mImage.uploadFrame, widthPhoto, heightPhoto);
                if(mask != null) {
                    photoWithMask = photoWithFilter.copy(photoWithFilter.getConfig(), true);
                    photoWithFilter.recycle();
                    photoWithFilter = null;
                    Canvas canvasOther = new Canvas(photoWithMask);
                    canvasOther.drawBitmap(mask, 0, 0, null);
                    mask.recycle();
                }
            }
            publishProgress(mProgress[3]);

            /* Ajout du watermark */
            if(mImage.uploadFrame != null && photoWithMask != null) {
                photoWithMask = BravaRelApplication.getImageFilter().addWatermark(mImage.filterName, photoWithMask, mImage.uploadFrame != null, mContext);
            }
            else {
                if(photoWithFilter == null){
                    photoWithFilter = originalBit.copy(originalBit.getConfig(), true);
                    originalBit.recycle();
                }
                photoWithFilter = BravaRelApplication.getImageFilter().addWatermark(mImage.filterName, photoWithFilter, mImage.uploadFrame != null, mContext);
            }

            while(paused){
                if(cancelled){
                    mResultMessage = mContext.getString(R.string.cancel_upload_file);
                    return mResultMessage;
                }
                synchronized (signal){
                    if(paused) signal.wait();
                }
            }
            /* Ecriture du resultat dans un fichier */
            FileOutputStream fos = null;
            // The edited image overwrites the source file as PNG, which is lossless, so the
            // quality value of 100 has no effect. A false return from compress is turned into an
            // IOException so that it takes the same error path as a failed stream.
            try {
                fos = new FileOutputStream(pictureFile);
                boolean written;
                if(mImage.uploadFrame != null && photoWithMask != null) {
                    written = photoWithMask.compress(Bitmap.CompressFormat.PNG, 100, fos);
                }
                else {
                    written = photoWithFilter.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    photoWithFilter.recycle();
                }
                fos.flush();
                fos.close();
                if(!written)
                    throw new IOException("Could not write " + pictureFile);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                mResultMessage = mContext.getString(R.string.error_upload_file);
                return mResultMessage;
            } catch (IOException e) {
                e.printStackTrace();
                mResultMessage = mContext.getString(R.string.error_upload_file);
                return mResultMessage;
            } catch (Exception e){
                e.printStackTrace();
                mResultMessage = mContext.getString(R.string.error_upload_file);
                return mResultMessage;
            }finally{
                // Runs on every exit from the write, including the error returns; closing a
                // FileOutputStream a second time after success does nothing.
                if(photoWithMask != null)photoWithMask.recycle();
                if(fos != null)try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            publishProgress(mProgress[4]);


            while(paused){
                if(cancelled){
                    mResultMessage = mContext.getString(R.string.cancel_upload_file);
                    return mResultMessage;
                }
                synchronized (signal){
                    if(paused) signal.wait();
                }
            }
            /* Envoi de l'image */
            RequestExecuter requestExecuter = new RequestExecuter(mContext);
            try {
                requestExecuter.sendImageUpload(pictureFile, null, mImage.uploadCaption, null, mImage.isShareTwitter, mImage.isShareFacebook, false, mImage.uploadLatitude, mImage.uploadLongitude,mImage.albumTitle, mImage.albumId);
            } catch (LoginException e) {
                mResultMessage = mContext.getString(R.string.error_upload_file);
                e.printStackTrace();
            } catch (IOException e) {
                mResultMessage = mContext.getString(R.string.error_upload_file);
                e.printStackTrace();
            } catch (JSONException e) {
                mResultMessage = mContext.getString(R.string.error_upload_file);
                e.printStackTrace();
            } catch (Exception e) {
                mResultMessage = mContext.getString(R.string.error_upload_file);
                e.printStackTrace();
            }
            publishProgress(mProgress[5]);

        }catch (Exception e){
            e.printStackTrace();
            mResultMessage = mContext.getString(R.string.error_upload_file);
        }

        return mResultMessage;
    }

    /**
     * The worker is not stopped at once; it blocks at its next pause checkpoint.
     */
    public void pause(){
        paused = true;
    }

    /**
     * The flag is cleared before notifying, so the woken worker sees false in its loop test and
     * carries on.
     */
    public void resume(){
        paused = false;
        synchronized (signal){
            signal.notify();
        }
    }

    /**
     * Sets the flag read at the checkpoints, then asks AsyncTask to cancel, which interrupts the
     * worker thread if it is running.
     */
    public void cancel(){
        cancelled = true;
        cancel(true);
    }
}
