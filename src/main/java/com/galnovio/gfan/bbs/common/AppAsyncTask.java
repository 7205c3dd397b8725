/*
 * Runs one XML-RPC request off the UI thread and reports back through an optional
 * XmlrpcResultHandler. The first execute argument is the method name and the rest become the
 * request parameters. doInBackground sends them through XmlrpcUtil and lets the handler
 * post-process the reply in the background, then onPostExecute routes the outcome to retry,
 * silence or display.
 */
package com.galnovio.gfan.bbs.common;

import android.os.AsyncTask;

import com.galnovio.gfan.bbs.xmlrpc.XmlrpcUtil;

import org.xmlrpc.android.XMLRPCException;
import org.xmlrpc.android.XMLRPCFault;

public class AppAsyncTask extends AsyncTask<Object, Integer, Object> {

    /**
     * handleError and handleResultInBackground are called on the background thread, while
     * displayResult and handleRetry run on the UI thread.
     */
    public interface XmlrpcResultHandler {
        public void displayResult(Object object);
     
        public void handleError(XMLRPCFault result);
        public Object handleResultInBackground(Object result);
        public void handleRetry();

    }

    private XmlrpcResultHandler mResultHandler;

    public AppAsyncTask() {

    }

    public void setResultHandler(XmlrpcResultHandler resultHandler) {
        this.mResultHandler = resultHandler;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
    }

    @Override
    protected Object doInBackground(Object... params) {

        // 获取参数，第一个参数必须为接口名字
        if (params == null || params.length < 1) {

            throw new IllegalArgumentException("arguments error");
        }
        String methodName = (String) params[0];

        int length = params.length - 1;
        Object[] xmlRpcParams = new Object[length];

        // Copies params[1..], so execute("get_topic", id, 0) sends method get_topic with
        // parameters {id, 0}.
        System.arraycopy(params, 1, xmlRpcParams, 0, length);

        Object result = null;
        try {
            result = XmlrpcUtil.get().doRequest(methodName, xmlRpcParams);
        } catch (XMLRPCException e) {
            // 错误处理
            if (mResultHandler != null && e instanceof XMLRPCFault) {
                mResultHandler.handleError((XMLRPCFault) e);
                // -1 marks a fault already passed to handleError, so onPostExecute shows nothing;
                // any other exception returns null and leads to handleRetry.
                return -1;
            }
            return null;
        }

        if (mResultHandler != null) {
            // A handler that returns null here also ends in handleRetry.
            result = mResultHandler.handleResultInBackground(result);
        }
        return result;
    }

    @Override
    protected void onPostExecute(Object result) {
        if (mResultHandler != null) {
        	if (result == null) {
        		mResultHandler.handleRetry();
        	} else if((result instanceof Integer) && (-1) == (Integer)result) {
        		return;
        	} else {
                mResultHandler.displayResult(result);
        	}
        }
    }
}
