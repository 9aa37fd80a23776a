/*
 * Robolectric tests that run Speech on its own thread against a recording engine. They cover asset
 * cleaning, start offsets, empty ranges, engine errors, and the cap on queued sentences. Each test
 * waits for the thread by idling the main looper, where completion callbacks are delivered.
 */
package renvara.faithfatherstr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SpeechTest {

    /**
     * Robolectric's engine, noting each queue mode it is handed and whether it was stopped. When
     * failing, it reports an error for each sentence instead of speaking it.
     */
    static class Recorder extends TextToSpeech {
        final List<Integer> modes = Collections.synchronizedList(new ArrayList<Integer>());
        volatile boolean stopped = false;
        volatile boolean failing = false;

        Recorder(Context context) {
            super(context, null);
        }

        @Override
        public int speak(String text, int queueMode, HashMap<String, String> params) {
            modes.add(queueMode);
            // In failing mode, nothing is spoken. An error for the same utterance id is posted to
            // the main looper, so it arrives the way a real completion would.
            if (!failing) return super.speak(text, queueMode, params);
            String id = params.get(Engine.KEY_PARAM_UTTERANCE_ID);
            new Handler(Looper.getMainLooper()).post(() ->
                    shadowOf(this).getUtteranceProgressListener().onError(id, ERROR_SYNTHESIS));
            return SUCCESS;
        }

        @Override
        public int stop() {
            stopped = true;
            return super.stop();
        }
    }

    MainActivity activity;

    @Before
    public void open() {
        activity = Robolectric.setupActivity(MainActivity.class);
        // Sets the flag a tap would set before a Speech starts, so tests can check it is cleared
        // at the end.
        activity.ttsstarted = true;
    }

    Thread start(Recorder tts, int f, int m, int p) {
        Thread reading = new Thread(new Speech(tts, activity, f, m, p));
        reading.start();
        return reading;
    }

    /** Idles the main looper, where the engine reports each sentence done, until the reading ends. */
    static void finish(Thread reading) throws InterruptedException {
        // Joins in 5 ms slices between idles, because the thread may be waiting on callbacks that
        // only idling delivers.
        for (int k = 0; k < 2000 && reading.isAlive(); k++) {
            shadowOf(Looper.getMainLooper()).idle();
            reading.join(5);
        }
        assertFalse(reading.isAlive());
    }

    Recorder read(int f, int m, int p) throws InterruptedException {
        Recorder tts = new Recorder(activity);
        finish(start(tts, f, m, p));
        return tts;
    }

    @Test
    public void readinassetCleansAShippedTextForSpeech() {
        Speech speech = new Speech(activity.tts, activity, 0, 2, 0);
        assertEquals("a keeper lit the lantern at dusk. the harbour grew calm."
                        + " saint anne's bell rang twice the boats came home.",
                speech.readinasset(0).trim().replaceAll("\\s+", " "));

        // The static list is rebuilt by setupActivity in open, so this extra entry does not leak
        // into other tests. Its missing asset reads as an empty string.
        MainActivity.fnames.add("texts/missing.html");
        assertEquals("", speech.readinasset(2));
    }

    @Test
    public void startSentenceAppliesToTheFirstTextOnlyAndNegativeOffsetsCountAsZero() throws Exception {
        // With (0, 2, 1), text 0 starts at its second sentence, and text 1 is read from its first
        // sentence, at index 2.
        List<String> said = MainActivityTest.sentences(shadowOf(read(0, 2, 1)));
        assertEquals("the harbour grew calm", said.get(0));
        assertEquals("the fishers mended their nets", said.get(2));
        // These are static, so they keep the values left by the reading that just finished.
        assertEquals(1, Speech.cnum);
        assertEquals(7, Speech.lastpos);

        // Negative first-text and start-sentence arguments behave like 0 and read all of text 0.
        said = MainActivityTest.sentences(shadowOf(read(-3, 1, -2)));
        assertEquals(Arrays.asList("a keeper lit the lantern at dusk", "the harbour grew calm",
                "saint anne's bell rang twice the boats came home"), said);
    }

    @Test
    public void lastFileAtOrBelowTheFirstReadsNothingAndStillEnds() throws Exception {
        Recorder tts = read(1, 1, 0);
        assertTrue(tts.modes.isEmpty());
        assertTrue(tts.stopped);
        assertFalse(activity.ttsstarted);
    }

    @Test
    public void sentencesTheEngineFailsStillLetTheReadingEnd() throws Exception {
        Recorder tts = new Recorder(activity);
        tts.failing = true;
        finish(start(tts, 0, 2, 0));
        // There are six sentences in all. More than four calls means errored sentences still free
        // their place in the queue.
        assertTrue(tts.modes.size() > 4);
        assertTrue(tts.stopped);
        assertFalse(activity.ttsstarted);
    }

    @Test
    public void firstSentenceFlushesAndAtMostFourWaitInTheEngine() throws Exception {
        Recorder tts = new Recorder(activity);
        Thread reading = start(tts, 0, 2, 0);
        for (int k = 0; k < 200 && tts.modes.size() < 4; k++) Thread.sleep(10);
        // The looper is not idled here, so no sentence completes. The thread must stop at four
        // calls, the first flushing, and stay alive.
        Thread.sleep(300);
        assertEquals(Arrays.asList(TextToSpeech.QUEUE_FLUSH, TextToSpeech.QUEUE_ADD,
                TextToSpeech.QUEUE_ADD, TextToSpeech.QUEUE_ADD), tts.modes);
        assertTrue(reading.isAlive());
        finish(reading);
    }
}
