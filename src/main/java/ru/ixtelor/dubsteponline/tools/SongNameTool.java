/*
 * Pulls song names out of station pages. getPlaylistList converts an HTML page to plain text and
 * hands it to PlaylistParser. getCurrentSongs downloads a status page through HttpDownloader and
 * collects the text of each "Current Song" data cell.
 */
package ru.ixtelor.dubsteponline.tools;

import android.text.Html;

import java.util.ArrayList;

public class SongNameTool {

    private static final String CURRENT_SONG_CELL = "<td>Current Song:</td>";
    private static final String STREAMDATA_CELL = "<td class=\"streamdata\">";
    private static final String CELL_END = "</td>";

    /**
     * Called on HttpDownloader's worker thread, not the UI thread.
     */
    public static interface OnSongResultListener {
        public void onSongResult(String[] songs);
    }


    /**
     * Strips HTML, then parses with PlaylistParser. Returns null if stripping throws.
     */
    public static final PlaylistParser.Playlist getPlaylistList(String page) {
        PlaylistParser.Playlist res = null;

        try {
            //Remove HTML related stuff
            res = PlaylistParser.parse(Html.fromHtml(page).toString());

        } catch (Throwable e) {

        }


        return res;
    }

    /**
     * A failed download gives a null text, which throws inside the callback, so the listener then
     * receives an empty array rather than null.
     */
    public static final void getCurrentSongs(String url, final OnSongResultListener listener) {
        // Covers only the scheduling of the download; errors in parsing are handled inside the
        // callback.
        try {

            HttpDownloader.getPage(url, new HttpDownloader.OnResultListener() {
                public void onResult(String text) {
                    try {

                        //- Get name from meta
                        int index = 0;

                        ArrayList<String> buffer = new ArrayList<String>();

                        // Each CURRENT_SONG_CELL yields the text between the next STREAMDATA_CELL
                        // and CELL_END, kept as raw HTML. Example: CURRENT_SONG_CELL followed by
                        // <td class="streamdata">A - B</td> gives "A - B".
                        while (true) {
                            // Each search starts from the end of the previous match, so the cells
                            // are collected in page order.
                            index = text.indexOf(CURRENT_SONG_CELL, index);
                            if (index < 0) {
                                break;
                            }

                            index += CURRENT_SONG_CELL.length();
                            index = text.indexOf(STREAMDATA_CELL, index);
                            index += STREAMDATA_CELL.length();

                            // If CELL_END is missing, substring throws and the catch below reports
                            // an empty array, dropping any names already collected.
                            int end_index = text.indexOf(CELL_END, index);
                            String song_name = text.substring(index, end_index);
                            buffer.add(song_name);

                        }//while(true)
                        String[] song_list = new String[buffer.size()];
                        for (int i = 0; i < song_list.length; i++) {
                            song_list[i] = buffer.get(i);
                        }

                        // The names are passed on as raw HTML, with no entity decoding.
                        listener.onSongResult(song_list);

                    } catch (Throwable e) {
                        e.printStackTrace();
                        // Always calls the listener, so callers waiting for a result are not left
                        // without one.
                        listener.onSongResult(new String[0]);
                    }
                }
            });


        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

}
