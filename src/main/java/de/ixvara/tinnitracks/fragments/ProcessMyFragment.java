/*
 * Base for one step of a multi-step process. Subclasses draw the step, say whether moving backward
 * or forward is allowed, and perform the move, while this class holds the shared ProcessData and
 * redraws on every resume. Base data and terms are read through chains that yield null when a link
 * is missing, and text files are read from the html/mapi asset folder.
 */
package de.ixvara.tinnitracks.fragments;

import android.content.res.AssetManager;

import com.google.common.io.CharStreams;

import de.ixvara.tinnitracks.models.register.ProcessData;
import de.ixvara.tinnitracks.models.register.RegisterDataBase;
import de.ixvara.tinnitracks.models.remote.APITerms;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public abstract class ProcessMyFragment extends MyFragment {

    private ProcessData mProcessData;

    public abstract void updateUI();

    public abstract boolean isNextValid();

    public abstract boolean isPrevValid();

    public abstract void prev();

    public abstract void next();

    @Override
    public void onResume() {
        super.onResume();
        // Every subclass is redrawn when resumed, after setData has supplied the current process
        // data.
        updateUI();
    }

    // process data

    public void setData(ProcessData theData) {
        mProcessData = theData;
    }

    public ProcessData getProcessData() {
        return mProcessData;
    }

    // base data

    public RegisterDataBase getBaseData() {
        // Returns null when no data was set, and getTerms passes that null on.
        ProcessData data = mProcessData;

        if (data != null) {
            return data.getBaseData();
        }

        return null;
    }

    // Terms & Conditions

    public APITerms getTerms() {
        RegisterDataBase baseData = getBaseData();

        if (baseData != null) {
            return baseData.getTerms();
        }

        return null;
    }

    // assets

    public String getContentFromAsset(String theFilename) {
        // Reads assets/html/mapi/<theFilename> whole as UTF-8. It returns null when there is no
        // asset manager or opening or reading fails, and try-with-resources closes the stream
        // either way.
        AssetManager am = getMyApplication().getAssets();

        if (am != null) {
            try (InputStream in = am.open("html/mapi/" + theFilename)) {
                InputStreamReader inR = new InputStreamReader(in, "UTF-8");

                String content = CharStreams.toString(inR);
                return content;
            } catch (IOException e) {
                e.printStackTrace();
            }


        }

        return null;
    }


}
