/*
 * Robolectric tests that drive the activity end to end. They check the rows built from the shipped
 * assets, and that one tap reads every text from the tapped row onward. They also check that taps
 * before the engine is ready, or during a reading, have no effect. Sentences are compared after
 * whitespace is normalised.
 */
package renvara.faithfatherstr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Idles the main looper, where the engine reports each sentence done, until the reading ends. */
    static void readToEnd(MainActivity activity, ShadowTextToSpeech engine) throws InterruptedException {
        // At most 2000 rounds of about 5 ms each. A reading that never ends fails the assertion
        // below rather than hanging the test.
        for (int k = 0; k < 2000 && (activity.ttsstarted || !engine.isStopped()); k++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertTrue(engine.isStopped());
    }

    /** The spoken sentences with their spaces folded, blank ones left out. */
    static List<String> sentences(ShadowTextToSpeech engine) {
        List<String> said = new ArrayList<String>();
        for (String t : engine.getSpokenTextList()) {
            // The engine may be handed whitespace-only pieces, so these are dropped and inner runs
            // of spaces are collapsed before comparing.
            if (!t.trim().isEmpty()) said.add(t.trim().replaceAll("\\s+", " "));
        }
        return said;
    }

    @Test
    public void tapReadsEveryTextFromTheTappedOneInOrder() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ListAdapter shown = activity.list.getAdapter();
        assertEquals(2, shown.getCount());
        assertEquals("texts/01.html", shown.getItem(0));
        assertEquals("texts/02.html", shown.getItem(1));

        ShadowTextToSpeech engine = shadowOf(activity.tts);
        // Calls the registered listener directly, so the activity attaches its click listener.
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        activity.list.performItemClick(null, 0, 0);
        assertTrue(activity.ttsstarted);
        readToEnd(activity, engine);
        assertFalse(activity.ttsstarted);
        // Three sentences from texts/01.html, then three from texts/02.html. Trailing periods are
        // absent, unlike the raw text that readinasset returns.
        assertEquals(Arrays.asList("a keeper lit the lantern at dusk", "the harbour grew calm",
                "saint anne's bell rang twice the boats came home",
                "the fishers mended their nets", "gulls answered from the pier",
                "the children drew water at saint anne's well"), sentences(engine));
    }

    @Test
    public void tapBeforeTheEngineIsReadyOrWhileReadingDoesNothing() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ShadowTextToSpeech engine = shadowOf(activity.tts);
        activity.list.performItemClick(null, 0, 0);
        assertFalse(activity.ttsstarted);

        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // Simulates a reading already in progress, so this tap must be ignored.
        activity.ttsstarted = true;
        activity.list.performItemClick(null, 0, 0);
        // Gives any thread a wrongly started tap would launch time to speak before checking.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(engine.getSpokenTextList().isEmpty());
    }
}
