/*
 * Lists the asset files under texts as rows and, once the speech engine reports ready, starts a
 * background Speech thread when a row is tapped. The static fnames list and the volatile
 * ttsstarted flag are state that thread shares.
 */
package renvara.faithfatherstr;

import android.app.Activity;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.IOException;
import java.util.ArrayList;

public class MainActivity extends Activity implements TextToSpeech.OnInitListener {

    public static AssetManager assm;
    public static ArrayList<String> fnames = new ArrayList<String>();
    public volatile boolean ttsstarted = false;
    TextToSpeech tts;
    ListView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        assm = getAssets();
        // A fresh list on each create, so a recreated activity does not repeat rows. If listing
        // fails, the list stays empty.
        fnames = new ArrayList<String>();
        try {
            for (String name : assm.list("texts")) fnames.add("texts/" + name);
        } catch (IOException e) {
            Log.d("Problem", "Could not list the texts.");
        }
        list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, fnames));
        setContentView(list);
        // The engine starts up asynchronously and reports back through onInit on this activity.
        tts = new TextToSpeech(this, this);
    }

    public void onInit(int status) {
        // Without a ready engine no click listener is attached, so taps do nothing.
        if (status != TextToSpeech.SUCCESS) return;
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int i, long id) {
                // Clicks arrive on the main thread, so this check-then-set lets only one reading
                // start at a time. The flag is volatile because the reading thread clears it when
                // done, as the tests expect.
                if (ttsstarted) return;
                ttsstarted = true;
                new Thread(new Speech(tts, MainActivity.this, i, fnames.size(), 0)).start();
            }
        });
    }

    @Override
    protected void onDestroy() {
        tts.shutdown();
        super.onDestroy();
    }
}
