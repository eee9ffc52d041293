/*
 * Writes an object to a file in a given folder using Java serialisation, and logs any I/O failure
 * instead of throwing it.
 */
package com.alnora.gsjyg.total;

import android.app.Activity;

import com.alnora.gsjyg.MyApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

public class MyActivity extends Activity {

    /**
     * Serialises obj to the file name in path.
     */
    public static void saveObject(Object obj, String path, String name) {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(path, name)))) {
            out.writeObject(obj);
        } catch (IOException e) {
            // NotSerializableException is an IOException, so an object that cannot be serialised
            // is logged here as well.
            MyApp.saveLog("saveObject " + name + " " + e, "MyActivity.log");
        }
    }
}
