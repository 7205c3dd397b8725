/*
 * A background thread downloads screenshots from a queue, one at a time, over HTTP into
 * per-screenshot cache files. If a request throws, it writes a bundled placeholder image instead.
 * mContext is the monitor that guards taking items from the queue and that the thread waits and
 * wakes on: run sleeps on it when the queue is empty, and onDestroyed sets the stop flag and
 * notifies it. In real-time mode the listener hears about each screenshot that downloads
 * successfully; otherwise it gets a null callback each time run finds the queue empty. Set the
 * listener, start the thread, add screenshots, and call onDestroyed to end the loop and shut down
 * the connection pool.
 */
package com.galnovio.gfan.market.util;

import android.content.Context;
import android.text.TextUtils;

import com.zalmevik.gfan.R;
import com.galnovio.gfan.market.model.Screenshot;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class ImageDownloadDaemon extends Thread {
    /**
     * The callback runs on the download thread, not the UI thread. It receives the finished
     * screenshot in real-time mode, or null in batch mode when the queue has drained.
     */
    public interface RefreshScreenshot{
        public void refreshScreenshot(Screenshot s);
    }
    /**
     * Connect timeout in milliseconds, so 30 seconds.
     */
    private static final int IMAGE_CONNECTION_TIMEOUT = 30 * 1000;
    /**
     * Socket read timeout in milliseconds; a stalled response fails after 30 seconds without data
     * and run then writes the placeholder.
     */
    private static final int IMAGE_CONNECTION_SO_TIMEOUT = 30 * 1000;
    /**
     * This size is used both for the buffered stream and for the copy array in both file writers.
     */
    private static final int IMAGE_HTTP_READ_BUFFER = 8192;
    /**
     * Only onDestroyed sets this. run tests it before each item and again under the lock before
     * waiting.
     */
    private boolean mDestroyed = false;
    /**
     * Chooses the callback mode: true gives one callback per downloaded screenshot, false gives a
     * null callback whenever the queue is found empty.
     */
    private boolean isRealTimeRefresh = false;
    private Context mContext;
    /**
     * Kept in FIFO order: items are appended at the end and run removes index 0.
     */
    private List<Screenshot> mScreenshotDownloadQueue;
    private RefreshScreenshot mListener;

    /**
     * The thread is a daemon, so it does not keep the process alive on its own. The caller still
     * has to call start.
     */
    public ImageDownloadDaemon(Context context, boolean isRealTime){
        setDaemon(true);
        setName("Screenshot Download Thread");
        mContext = context;
        mScreenshotDownloadQueue = new ArrayList<Screenshot>();
        isRealTimeRefresh = isRealTime;
    }
    /**
     * Defaults to batch mode, so the listener only receives null callbacks.
     */
    public ImageDownloadDaemon(Context context){
        this(context, false);
    }

    public void setListener(RefreshScreenshot listener){
        mListener = listener;
    }

    /**
     * The flag is set under the same monitor that run waits on, so the notify cannot fall between
     * run's empty check and its wait. A download already in progress finishes first, and the loop
     * then exits at its next test.
     */
    public void onDestroyed() {
        synchronized (mContext) { // wakes the waiting thread, so it ends
            mDestroyed = true;
            mContext.notify();
        }
    }

    /**
     * Appends to the end of the queue, so screenshots are fetched in the order they were added.
     */
    public void addScreenshotDownloadQueue(Screenshot screenshot) {
        mScreenshotDownloadQueue.add(screenshot);
    }
    
 
      /**
       * Builds one pooled client for the thread's whole life. Only the plain http scheme on port
       * 80 is registered with the connection manager.
       */
      private DefaultHttpClient createHttpClient(){

           SchemeRegistry schemeRegistry= new SchemeRegistry();
           SocketFactory sf = PlainSocketFactory.getSocketFactory();
           schemeRegistry.register(new Scheme("http", sf, 80));
           HttpParams params= new BasicHttpParams();
           HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
           HttpProtocolParams.setContentCharset (params, "UTF-8");
           HttpProtocolParams.setUseExpectContinue(params, false);

           HttpConnectionParams.setConnectionTimeout(params,IMAGE_CONNECTION_TIMEOUT );
           HttpConnectionParams.setSoTimeout(params, IMAGE_CONNECTION_SO_TIMEOUT );
           ClientConnectionManager ccm= new ThreadSafeClientConnManager(params, schemeRegistry);
          
           DefaultHttpClient client= new DefaultHttpClient(ccm, params);
           // Retries a failed request up to 3 times; false means a request that was already sent
           // is not retried.
           client.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(3,false));
   
           return client;
          }
      /**
       * Returns true only when the status is 200 and the whole body was copied into destFile. Any
       * other status leaves no file, and run writes no placeholder in that case, so the same
       * screenshot is requested again the next time it is queued.
       */
      private boolean processGetResponse(File destFile, HttpResponse response) throws IOException{
          boolean res=false;
          if (HttpStatus.SC_OK == response.getStatusLine().getStatusCode())
          {
              // An existing file is removed first. If that delete fails, nothing is written and
              // the method returns false.
              boolean deleteOK = true;
              if (destFile.exists())
                   deleteOK = destFile.delete();

              if (deleteOK)
              {
                   File parent = destFile.getParentFile();
                   if (parent.exists() 
                        || parent.mkdirs())
                   {
                        byte[] buff = new byte[IMAGE_HTTP_READ_BUFFER];
                        BufferedInputStream bis = null;
                        // The stream is opened before the try, so a failure to open it propagates
                        // to run, which then writes the placeholder.
                        FileOutputStream fw = new FileOutputStream(destFile);
                        try {
                            int len;
                            bis = new BufferedInputStream(response.getEntity().getContent(), IMAGE_HTTP_READ_BUFFER);
                            // Copies until read returns -1 at end of stream.
                            while((len = bis.read(buff)) > 0){
                                fw.write(buff, 0, len);
                            }
                            fw.flush();
                            res = true;
                        }
                        catch(Exception e){
                            res = false;
                        }finally{
                             try{
                                  if(fw != null)
                                        fw.close();
                                  if(bis != null)
                                        bis.close();
                             }catch(IOException ioex){
                                  
                             }
                        }
                        if (!res)
                             destFile.delete(); // a partial image is not kept
                   }

              }
          }
          // On success the body was already read to the end. Only failures, including a non-200
          // status, still have unread content to drain.
          if (!res && response.getEntity() != null) {
               try {
                    response.getEntity().consumeContent(); // frees the connection for the next image
               } catch (IOException e) {
                    // a read that failed has already closed it
               }
          }
          return res;
      }
    
      // Writes the bundled default icon as a placeholder for a failed download.
      private boolean createTempPic(File destFile) throws IOException{
          // Returns false when the old file cannot be deleted or the parent directory cannot be
          // made. run ignores the result.
          boolean res=false;
          boolean deleteOK = true;
              if (destFile.exists())
                   deleteOK = destFile.delete();

              if (deleteOK)
              {
                   File parent = destFile.getParentFile();
                   if (parent.exists() 
                        || parent.mkdirs())
                   {
                        byte[] buff = new byte[IMAGE_HTTP_READ_BUFFER];
                        BufferedInputStream bis = null;
                        FileOutputStream fw = new FileOutputStream(destFile);
                        try {
                            int len;
                            // The source is the raw default_icon resource instead of a network
                            // stream.
                            bis = new BufferedInputStream(mContext.getResources().openRawResource(R.raw.default_icon), IMAGE_HTTP_READ_BUFFER);
                            while((len = bis.read(buff)) > 0){
                                fw.write(buff, 0, len);
                            }
                            fw.flush();
                            res = true;
                        }
                        catch(Exception e){
                            res = false;
                        }finally{
                             try{
                                  if(fw != null)
                                        fw.close();
                                  if(bis != null)
                                        bis.close();
                             }catch(IOException ioex){
                                  
                             }
                        }
                   }

              }
          return res;
      }
      
    public void run(){
        // One client serves every download and is shut down only after the loop ends.
        DefaultHttpClient client = createHttpClient();
        Screenshot screenshot;
        while(!mDestroyed){
            screenshot=null;
            // The front item is taken while holding mContext, the same lock used for waiting.
            synchronized(mContext){
                if(!mScreenshotDownloadQueue.isEmpty()){
                    screenshot = mScreenshotDownloadQueue.remove(0);
                }
            }
            
            // A screenshot with a null or empty url is dropped without any callback, because the
            // else branch below only handles a null item.
            if(screenshot != null && !TextUtils.isEmpty(screenshot.url)){
                
                    File file = Utilities.getCacheFile(mContext, screenshot);
                    // If the cache file already exists, including a placeholder written earlier,
                    // no request is made and no callback fires.
                    if(!file.exists()){
                        if(!file.getParentFile().exists()){
                            file.getParentFile().mkdirs();
                        }
                        try{
                            HttpGet method = new HttpGet(Utilities.escapeSpecialCharForUrlSegments(screenshot.url));
                            HttpResponse response = client.execute(method);
                            // The listener is called only on success and only in real-time mode.
                            if(processGetResponse(file, response))
                                if(isRealTimeRefresh&& mListener!= null){
                                    mListener.refreshScreenshot(screenshot);
                                }
                        }catch(Exception e){
                            // Any exception from the request or the copy leaves the placeholder
                            // icon at the cache path, so later passes treat that screenshot as
                            // cached.
                            try {
                                createTempPic(file);
                            } catch (IOException e1) {
                                e1.printStackTrace();
                            }
                            e.printStackTrace();
                        }
                    }
                
            }else if(screenshot == null){
                // Queue is empty: notify the listener and sleep until woken on mContext.
                try{
                    synchronized(mContext){
                        // The batch-mode null callback runs while holding mContext, so a listener
                        // that blocks also blocks onDestroyed.
                        if(!isRealTimeRefresh && mListener!= null){
                            mListener.refreshScreenshot(null);
                        }
                        // Re-checked under the lock, so a destroy that arrived after the loop test
                        // does not leave the thread waiting forever.
                        if(mScreenshotDownloadQueue.isEmpty() && !mDestroyed){
                            mContext.wait();
                        }
                    }
                }catch(InterruptedException ex){
                    
                }
            }
        }
        // Closes the pooled connections once the loop has exited.
        client.getConnectionManager().shutdown();
    }

}
