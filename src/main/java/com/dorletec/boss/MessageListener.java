/*
 * Receives speech-synthesizer callbacks and only logs them under one tag: errors through Log.e,
 * synthesis and playback start and finish through Log.i, per-chunk data with its progress, while
 * playback progress is dropped. All routed messages pass through sendMessage(String, boolean),
 * which is protected, so a subclass can override it to send them somewhere other than the log.
 */
package com.dorletec.boss;

import android.util.Log;

import com.baidu.tts.client.SpeechError;
import com.baidu.tts.client.SpeechSynthesizerListener;

public class MessageListener implements SpeechSynthesizerListener, MainHandlerConstant {

    private static final String TAG = "MessageListener";

    @Override
    public void onSynthesizeStart(String s) {
        sendMessage("准备开始合成,序列号:" + s);
    }

    public void onSynthesizeDataArrived(String s, byte[] bytes, int i) {
        Log.i(TAG, "合成进度回调, progress：" + i + ";序列号:" + s );
    }

    @Override
    public void onSynthesizeDataArrived(String utteranceId, byte[] bytes, int progress, int engineType) {
        onSynthesizeDataArrived(utteranceId, bytes, progress);
    }

    @Override
    public void onSynthesizeFinish(String s) {
        sendMessage("合成结束回调, 序列号:" + s);
    }

    @Override
    public void onSpeechStart(String s) {
        sendMessage("播放开始回调, 序列号:" + s);
    }

    @Override
    public void onSpeechProgressChanged(String s, int i) {
    }

    @Override
    public void onSpeechFinish(String s) {
        sendMessage("播放结束回调, 序列号:" + s);
    }

    @Override
    public void onError(String s, SpeechError speechError) {
        sendErrorMessage("错误发生：" + speechError.description + "，错误编码：" + speechError.code + "，序列号:" + s);
    }

    private void sendErrorMessage(String s) {
        sendMessage(s, true);
    }

    private void sendMessage(String s) {
        sendMessage(s, false);
    }

    protected void sendMessage(String str, boolean isError) {
        if (isError) {
            Log.e(TAG, str);
        } else {
            Log.i(TAG, str);
        }
    }
}
