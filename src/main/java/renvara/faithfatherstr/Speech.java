/*
 * Reads numbered asset files in order, strips markup and some abbreviations into lowercase text,
 * splits it on periods and feeds each piece to a TextToSpeech engine from a background thread. The
 * speak loop and the progress listener share count under mutex: speak increments it before queuing
 * each piece and waits while more than LEN are pending, and each done or error callback decrements
 * it and signals. Static fields cnum, poss, lastpos and position expose progress, and the
 * constructor seeds the starting file and sentence.
 */
package renvara.faithfatherstr;

import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;

public class Speech implements Runnable {

    TextToSpeech tts;
    HashMap<String, String> hashMap;
    boolean firstTime = true;
    final Lock mutex = new ReentrantLock();
    final Condition textSpoken = mutex.newCondition();
    public int count = 0;
    String text;
    ArrayList<String[]> allfiles;
    MainActivity activity;
    public static int cnum;
    public static int poss;
    public static int initpos;
    public static int lastpos;
    int maxfile;
    final int LEN = 3;
    String[] buffer = new String[LEN];
    public static int position;
    boolean starting = true;

    /**
     * f is the first file index, m the exclusive upper file bound and p the starting piece within
     * the first file; negative f or p become 0, and since these fields are static a new instance
     * overwrites them.
     */
    public Speech(TextToSpeech tts, MainActivity activity, int f, int m, int p) {
        this.tts = tts;
        this.activity = activity;
        maxfile=m;
        initpos=Math.max(p,0);
        cnum=Math.max(f,0);
        poss=Math.max(p,0);
    }

    public void run() {

        try {
            speak();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }


    private void speak() throws InterruptedException {

        if (firstTime) {
            hashMap = new HashMap<String, String>();
            // Every piece gets this same id, which is the one onUtteranceCompleted checks for.
            hashMap.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "Text Spoken ID");
            UtteranceProgressListener utteranceProgressListener = new MyUtteranceProgressListener();
            tts.setOnUtteranceProgressListener(utteranceProgressListener);
            firstTime = false;
        }

        for (int i = cnum; i < maxfile; i++) {
            // Keeps cnum pointing at the file currently being read.
            cnum = i;
            // The trailing ". . . " yields extra single-space pieces after the split, e.g. "a. b"
            // becomes "a", " b", " ", " ", " ", which are queued like sentences.
            text = readinasset(i) + ". . . ";
            // The \Q\E quoting makes the split on a literal period rather than any character.
            String[] ts = text.split("\\Q.\\E");
            // initpos only offsets the first file; it is reset to 0 after each file.
            for (int j = initpos; j < ts.length; j++) {
                String t = ts[j];
                mutex.lock();
                count++;
                if (starting) {
                    // Only the very first piece flushes whatever the engine was already saying;
                    // later pieces append.
                    tts.speak(t, TextToSpeech.QUEUE_FLUSH, hashMap);
                    starting = false;
                } else tts.speak(t, TextToSpeech.QUEUE_ADD, hashMap);
                // keep at most LEN sentences queued in the engine
                while (count > LEN) textSpoken.await();
                mutex.unlock();
                // buffer is a ring of the last LEN pieces: with LEN 3, position runs 0, 1, 2 and
                // wraps back to 0.
                buffer[position] = t;
                position += 1;
                poss += 1;
                if (position == LEN) position = 0;
            }
            // poss started at initpos and rose once per piece, so lastpos ends equal to the piece
            // count of the file.
            lastpos = poss;
            initpos = 0;
            poss = 0;
            position = 0;
        }
        // Runs once all files up to maxfile are read.
        activity.ttsstarted = false;
        tts.stop();
    }

    /**
     * Every sentence shares one utterance id, so each completion or error releases exactly one
     * slot in the wait loop of speak.
     */
    public void onUtteranceCompleted(String uttId) {
        // signal wakes the speak thread, the only one waiting on textSpoken.
        if (uttId.equals("Text Spoken ID")) {
            mutex.lock();
            count--;
            textSpoken.signal();
            mutex.unlock();
        }

    }



    public String readinasset(Integer filenumber) {
        String contents = "";
        BufferedReader inf;
        //*****************************************************************************
        // The next sequences of instructions and regular expression patterns are
        // critical to this work.  They customize the text for the English word
        // pronunciation algorithm being used.
        final String XML_HEADER = "^.*?<body>";
        Pattern pXmlHeader = Pattern.compile(XML_HEADER, Pattern.DOTALL | Pattern.MULTILINE | Pattern.CASE_INSENSITIVE );
        final String ESC_CHARS = "\\Q&\\E.{2,8}\\Q;\\E";
        Pattern pEscChars = Pattern.compile(ESC_CHARS, Pattern.DOTALL | Pattern.MULTILINE | Pattern.CASE_INSENSITIVE );
        final String XML_TAGS = "<.{1,100}?>";
        Pattern pXmlTags = Pattern.compile(XML_TAGS, Pattern.DOTALL | Pattern.MULTILINE | Pattern.CASE_INSENSITIVE );
        final String NUMBER_PERIOD = "\\d+\\Q.\\E";
        Pattern pNumberPeriod = Pattern.compile(NUMBER_PERIOD, Pattern.DOTALL | Pattern.MULTILINE | Pattern.CASE_INSENSITIVE );
        final String BRACKET_ANY_COLON = "\\Q[\\E.{0,15}?\\Q:\\E.{0,15}?\\Q]\\E";
        Pattern pBracketAnyColon = Pattern.compile(BRACKET_ANY_COLON, Pattern.DOTALL | Pattern.MULTILINE | Pattern.CASE_INSENSITIVE );
        final String ISO_NUM = "\\Q&#\\E\\S{1,6}";
        Pattern pIsoNum = Pattern.compile(ISO_NUM, Pattern.DOTALL | Pattern.MULTILINE | Pattern.CASE_INSENSITIVE );
        //the order of application of regular expressions is important!
        final String HAVE_H1 = "<h1>.+?</h1>";
        Pattern pHaveH1 = Pattern.compile(HAVE_H1, Pattern.DOTALL | Pattern.MULTILINE | Pattern.CASE_INSENSITIVE );
        final String HAVE_A = "<a\\b.+?</a>";
        Pattern pHaveA = Pattern.compile(HAVE_A, Pattern.DOTALL | Pattern.MULTILINE | Pattern.CASE_INSENSITIVE );
        // End of critical code and data
        //******************************************************************************

        String fname = MainActivity.fnames.get(filenumber);
        inf = null;

        try {
            // The file name comes from MainActivity.fnames at filenumber and is opened through
            // MainActivity.assm.
            inf = new BufferedReader(new InputStreamReader
                    (MainActivity.assm.open(fname)));

            try {
                String line = "";

                // Lines are cleaned one at a time and joined with a space, so the later patterns
                // see one long string.
                while ((line = inf.readLine()) != null) {
                    line = line.replace("&mdash;", "");
                    line = line.replace("&aelig;", "ae");
                    line = line.replace("&oelig;", "oe");
                    line = line.replace("&euml;", "e");
                    line = line.replace("Comp.", "");
                    line = line.replace("*", "");
                    line = line.replace("St.", "saint");
                    line = line.replace("St ", "saint ");
                    line = line.replace(" ST ", " saint ");
                    line = line.replace("(", "");
                    line = line.replace("[", "");
                    line = line.replace("]", "");
                    line = line.replace(")", "");
                    line = line.replace("\u201c", "");
                    line = line.replace("\u201d", "");
                    // Entity-like runs such as "&amp;" become a space before the next step, so
                    // their semicolons are not turned into periods.
                    line = pEscChars.matcher(line).replaceAll(" ");
                    // Semicolons become periods so speak also breaks sentences there.
                    line = line.replace(";", ".");
                    line = line.replace("\u2014", "");

                    contents = contents + line + " ";
                }

            } catch (IOException e) {
                // On a read failure the text gathered so far is still returned, possibly empty.
                Log.d("Problem", "Could not open file." + fname);
            }
        } catch (IOException ex) {
            Log.d("Problem", "Could not open file." + fname);
        } finally {

            if (inf != null) {
                try {
                    inf.close();
                } catch (IOException e) {
                }
            }
        }

        //TEXT CLEANUP:  COLLAPSE REGEX PATTERNS TO " " to not eliminate WHITESPACE
        //ORDER OF OPERATIONS IS IMPORTANT
        contents = pXmlHeader.matcher(contents).replaceAll(" ");
        // Links and h1 headings are removed with their inner text before the generic tag strip,
        // which would otherwise leave that text behind.
        contents = pHaveA.matcher(contents).replaceAll(" ");
        contents = pHaveH1.matcher(contents).replaceAll(" ");
        contents = pXmlTags.matcher(contents).replaceAll(" ");
        // Numbers ending in a period, e.g. "12.", become a space so they do not create a sentence
        // break at the split.
        contents = pNumberPeriod.matcher(contents).replaceAll(" ");
        contents = pBracketAnyColon.matcher(contents).replaceAll(" ");
        contents = pIsoNum.matcher(contents).replaceAll(" ");
        // Lowercasing is the last step, after every case-insensitive pattern has run.
        return contents.toLowerCase();
    }

    /**
     * Done and error both release a slot, so a failed piece does not leave speak waiting forever.
     */
    class MyUtteranceProgressListener extends UtteranceProgressListener {
        @Override
        public void onStart(String utteranceId) {
        }

        @Override
        public void onError(String utteranceId) {
            onUtteranceCompleted(utteranceId);
        }

        @Override
        public void onDone(String utteranceId) {
            onUtteranceCompleted(utteranceId);
        }
    }


}
