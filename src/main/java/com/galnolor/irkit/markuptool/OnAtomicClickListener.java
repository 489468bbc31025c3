/*
 * Click listener that drops repeat clicks. A click that takes the lock runs onSafeClick and posts
 * itself on the main looper to free the lock 500 ms later; clicks in between are ignored.
 * Listeners built with one shared AtomicBoolean block one another, so only one of them fires per
 * window.
 */
package com.galnolor.irkit.markuptool;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class OnAtomicClickListener implements View.OnClickListener, Runnable {
    private final Handler taskHandler;
    private final AtomicBoolean myLock;

    public OnAtomicClickListener(){
        super();
        taskHandler = new Handler(Looper.getMainLooper());
        myLock = new AtomicBoolean(false);
    }

    public OnAtomicClickListener(final AtomicBoolean sharedLock){
        super();
        taskHandler = new Handler(Looper.getMainLooper());
        myLock = sharedLock;
    }

    @Override
    public synchronized void onClick(final View v) {
        if ( this.myLock.compareAndSet(false, true) ){
            // Clears any pending release before reposting. If onSafeClick throws, postDelayed is
            // not reached and the lock stays set.
            this.taskHandler.removeCallbacks(this);
            this.onSafeClick(v);
            this.taskHandler.postDelayed(this, 500);
        }
    }

    @Override
    public void run() {
        this.myLock.set(false);
    }

    public abstract void onSafeClick(View v);
}
