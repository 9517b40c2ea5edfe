/*
 * doInBackground opens the playlist URL, reads it line by line and returns the first capture of
 * LINK, so only the first matching line counts. The caller receives that result through the usual
 * AsyncTask execution. Any IOException, a malformed URL included, yields null.
 */
package com.zenrevio.playerService.util;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Downloads a playlist (.pls, .ram or .wax) and returns the first stream address in it, or null
 * when it has none or can't be read.
 */
public class StreamLinkDecoder extends AsyncTask<Void, Void, String> {
    // .pls "File1=http://...", .ram a bare address on its line, .wax <ref href="http://..."/>
    private static final Pattern LINK = Pattern.compile(
            "^\\s*(?:File\\d+\\s*=\\s*|.*?href\\s*=\\s*[\"']?)?(\\w+://[^\"'\\s<>]+)",
            Pattern.CASE_INSENSITIVE);

    private final String mStreamLink;

    public StreamLinkDecoder(String streamLink) {
        mStreamLink = streamLink;
    }

    @Override
    protected String doInBackground(Void... params) {
        // try-with-resources closes the connection's stream on every exit, including the early
        // return on a match.
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new URL(mStreamLink).openStream()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                Matcher matcher = LINK.matcher(line);
                if (matcher.find())
                    return matcher.group(1);
            }
        } catch (IOException e) {
            return null;
        }
        // Reached when the whole playlist was read and no line named an address.
        return null;
    }
}
