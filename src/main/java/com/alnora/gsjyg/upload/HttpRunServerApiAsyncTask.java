/*
 * Sends a JSON string by HTTP POST off the main thread and hands the outcome to a callback.
 * doInBackground fills a shared IOStatusObject that onPostExecute passes to
 * ServerConnectionReturn.
 */
package com.alnora.gsjyg.upload;

import android.os.AsyncTask;

import com.alnora.gsjyg.MyApp;
import com.alnora.gsjyg.forshare.ShareClientNew;
import com.alnora.gsjyg.total.network.IOStatusObject;
import com.alnora.gsjyg.total.network.ServerConnectionReturn;

public class HttpRunServerApiAsyncTask extends AsyncTask<Void, Integer, Integer> {

    private ServerConnectionReturn serverConnectionReturn;
    private String strJson = "";
    private String strUrl = "";
    /**
     * Written by doInBackground and read by onPostExecute; left as constructed if the post never
     * runs.
     */
    private IOStatusObject ioStatusObject = new IOStatusObject();

    public HttpRunServerApiAsyncTask(String strUrl,String strJson, ServerConnectionReturn serverConnectionReturn) {
        MyApp.saveLog("HttpRunServerApiAsyncTask called 1", "HttpRunServerApiAsyncTask.txt");
        this.serverConnectionReturn = serverConnectionReturn;
        this.strUrl = strUrl;
        this.strJson = strJson;
        MyApp.saveLog("HttpRunServerApiAsyncTask called strUrl="+strUrl, "HttpRunServerApiAsyncTask.txt");
        MyApp.saveLog("HttpRunServerApiAsyncTask called strJson="+strJson, "HttpRunServerApiAsyncTask.txt");
    }

    @Override
    protected Integer doInBackground(Void... params) {
        MyApp.saveLog("doInBackground called strUrl="+strUrl, "HttpRunServerApiAsyncTask.txt");

        // Cancellation is checked only once, before posting; a cancel during the call does not
        // stop it.
        if (!isCancelled()) {
            String strReturn = ShareClientNew.CallHttpPost(this.strUrl, this.strJson);
            // A reply of exactly "333" becomes status 333 with no raw text; any other reply
            // becomes status 111 and keeps the reply as raw.
            if (strReturn.equals("333")){
                ioStatusObject.setStatus(333);
            }else{
                ioStatusObject.setStatus(111);
                ioStatusObject.setRaw(strReturn);
            }
            MyApp.saveLog("doInBackground called strReturn="+strReturn, "HttpRunServerApiAsyncTask.txt");
        }
        // The Integer result is unused; the outcome travels in ioStatusObject.
        return null;
    }

    @Override
    protected void onPostExecute(Integer integer) {
        super.onPostExecute(integer);
        MyApp.saveLog("onPostExecute called", "HttpRunServerApiAsyncTask.txt");
        // AsyncTask skips onPostExecute for a cancelled task, so the callback never fires then.
        serverConnectionReturn.ServerConnectionReturn(this.ioStatusObject);
    }
}
