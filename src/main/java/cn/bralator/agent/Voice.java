/*
 * Speaks short prompts through the platform text-to-speech engine, gated by a stored voice_on flag
 * that defaults to true. speak creates a single shared engine on first use. Until the engine's
 * asynchronous init callback sets ready, a call schedules one retry 900 ms later on the main
 * thread. If the engine is still not ready then, the text is dropped.
 */
package cn.bralator.agent;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import java.util.Locale;

// 关键节点原生TTS播报 + 静音开关（默认开）。
public class Voice {
    /**
     * Static, so one engine serves every caller; it is built with the application context so that
     * it holds no Activity.
     */
    private static TextToSpeech tts;
    private static boolean ready = false;

    public static boolean on(Context c) {
        return c.getSharedPreferences("sg_agent_app", Context.MODE_PRIVATE).getBoolean("voice_on", true);
    }
    public static void set(Context c, boolean v) {
        c.getSharedPreferences("sg_agent_app", Context.MODE_PRIVATE).edit().putBoolean("voice_on", v).apply();
    }

    public static void speak(Context c, final String s) {
        if (!on(c)) return;
        try {
            if (tts == null) {
                tts = new TextToSpeech(c.getApplicationContext(), new TextToSpeech.OnInitListener() {
                    @Override public void onInit(int status) {
                        if (status == TextToSpeech.SUCCESS) {
                            try { tts.setLanguage(Locale.CHINA); tts.setSpeechRate(0.96f); ready = true; } catch (Throwable ignored) {}
                        }
                    }
                });
            }
            if (ready) {
                // QUEUE_ADD queues this text behind any current speech instead of interrupting it.
                tts.speak(s, TextToSpeech.QUEUE_ADD, null, "sg" + System.currentTimeMillis());
            } else {
                // 引擎刚启动未就绪，延迟一次再试
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override public void run() { try { if (ready) tts.speak(s, TextToSpeech.QUEUE_ADD, null, "sg2"); } catch (Throwable ignored) {} }
                }, 900);
            }
        } catch (Throwable ignored) {}
    }
}
