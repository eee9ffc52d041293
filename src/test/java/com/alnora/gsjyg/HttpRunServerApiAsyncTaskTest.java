/*
 * Checks that HttpRunServerApiAsyncTask posts its JSON and passes an IOStatusObject to its
 * callback. The status is 111, with the reply body, when the server answers, and 333 when nothing
 * listens at the address.
 */
package com.alnora.gsjyg;

import static org.junit.Assert.assertEquals;

import com.alnora.gsjyg.service.GlobalParam;
import com.alnora.gsjyg.stubs.Phone;
import com.alnora.gsjyg.stubs.TourDataServer;
import com.alnora.gsjyg.total.network.IOStatusObject;
import com.alnora.gsjyg.total.network.ServerConnectionReturn;
import com.alnora.gsjyg.upload.HttpRunServerApiAsyncTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpRunServerApiAsyncTaskTest {

    private static IOStatusObject call(String url) throws Exception {
        // A one-element array lets the anonymous callback store the result, because a captured
        // local variable must be effectively final.
        final IOStatusObject[] result = new IOStatusObject[1];
        new HttpRunServerApiAsyncTask(url, "{\"action\": \"locate\", \"lat\": 47.1, \"lng\": 11.0}", new ServerConnectionReturn() {
            @Override
            public void ServerConnectionReturn(Object o) {
                result[0] = (IOStatusObject) o;
            }
        }).execute();
        // settle runs the looper and the background pool until they are idle, so the callback has
        // fired before result[0] is read.
        Phone.settle();
        return result[0];
    }

    @Test
    public void postsTheJsonAndHandsOnTheReplyOrTheFailure() throws Exception {
        TourDataServer.start(GlobalParam.getInstance().getDataServer());
        IOStatusObject served = call(GlobalParam.getInstance().getDataServer());
        assertEquals(111, served.getStatus());
        assertEquals("{\"country\":1,\"city\":101}", served.getRaw());
        assertEquals(333, call(Phone.unservedAddress()).getStatus());
    }
}
