package com.dorletec.boss;

import android.os.Handler;

/**
 * Speech SDK listener that also forwards each message to the given handler as msg.obj.
 */
public class UiMessageListener extends MessageListener {
    private final Handler mainHandler;

    public UiMessageListener(Handler mainHandler) {
        this.mainHandler = mainHandler;
    }

    @Override
    protected void sendMessage(String str, boolean isError) {
        super.sendMessage(str, isError);
        if (mainHandler != null) {
            mainHandler.sendMessage(mainHandler.obtainMessage(PRINT, str));
        }
    }
}
