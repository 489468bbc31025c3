/*
 * Finds the name of the current process by matching its pid in ActivityManager's running-process
 * list, falling back to the application's processName when no entry matches. The first result is
 * cached in a static field for the life of the process. get is synchronized, so the cache is read
 * and filled under one lock.
 */
package com.galnolor.irkit.markuptool;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

import java.util.List;

public class ProcessName {
    private static String processName;

    private static String _get( Context context ){
        List<ActivityManager.RunningAppProcessInfo> procInfos =
                ((ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses();
        int pid = Process.myPid();
        for(int i=0,size=procInfos.size(); i<size; i++) {
            if( pid == procInfos.get(i).pid ){
                return procInfos.get(i).processName;
            }
        }
        return context.getApplicationInfo().processName;
    }

    public static synchronized String get( Context context ){
        if( processName == null ){
            processName = _get( context );
        }
        return processName;
    }

}
