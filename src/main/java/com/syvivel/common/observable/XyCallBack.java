/*
 * Lets work on any thread report completion, errors and progress back to the main thread. The set
 * methods wrap each event in a Message and send it to a main-looper Handler. That handler maps
 * what 0 to finish, 1 to error and 2 to progress. Subclasses override those callbacks, and they
 * run on the main thread.
 */
package com.syvivel.common.observable;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.HashMap;
import java.util.Map;

public abstract class XyCallBack {

    public boolean error = false;
    public String errorStr;

    public void beforeStart(){}

    public void running(){}
    public abstract void run();

    public void process(){}

    public void progress(long currentSize,long finishBytes,long speed){}

    public void error(String msg){}

    public abstract void finish(String data);

    /**
     * The flag is set before sending, so a later setFinish is delivered as error with the same
     * message instead of finish.
     */
    public void setError(String msg){
        error = true;
        errorStr = msg;
        Message message = new Message();
        message.what = 1;
        xyHandler.sendMessage(message);
    }

    public void setFinish(){
        setFinish(null);
    }

    public void setFinish(String data){
        Message message = new Message();
        message.what = 0;
        message.obj = data;
        xyHandler.sendMessage(message);
    }

    public void setProgress(long currentSize,long finishBytes,long speed){
        Message message = new Message();
        message.what = 2;
        // Values are boxed as Long in the map and cast back to Long in handleMessage.
        Map data = new HashMap();
        data.put("currentSize",currentSize);
        data.put("finishBytes",finishBytes);
        data.put("speed",speed);
        message.obj = data;
        xyHandler.sendMessage(message);
    }

    /**
     * Each instance creates its own handler; messages are handled in send order, and exceptions
     * thrown by a callback are printed and swallowed.
     */
    public Handler xyHandler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            try {
                if(msg == null){
                    return;
                }
                if(msg.what == 0){
                    if(error){
                        error(errorStr);
                    } else {
                        finish(msg.obj == null ? null : (String) msg.obj);
                    }
                    return;
                }
                if(msg.what == 1){
                    error(errorStr);
                    return;
                }
                if(msg.what == 2){
                    Map data = (Map) msg.obj;
                    if(data == null){
                        return;
                    }
                    progress((Long) data.get("currentSize"),(Long) data.get("finishBytes"),(Long) data.get("speed"));
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    };

}
