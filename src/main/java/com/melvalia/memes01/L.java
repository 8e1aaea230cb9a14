/*
 * Logging helpers: d writes debug output under one fixed tag, and toast shows a long toast.
 */
package com.melvalia.memes01;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

public class L {
    public static void d(String data){
        Log.d("#aa#",data);
    }
    public static void toast(Context context, String data)
    {
        Toast.makeText(context,data,Toast.LENGTH_LONG).show();
    }
}
