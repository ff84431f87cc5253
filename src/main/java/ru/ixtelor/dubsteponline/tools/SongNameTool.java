package ru.ixtelor.dubsteponline.tools;

import android.text.Html;

import java.util.ArrayList;

public class SongNameTool {

    private static final String PART1 = "<td>Current Song:</td>";
    private static final String PART2 = "<td class=\"streamdata\">";
    private static final String PART3 = "</td>";

    public static interface OnSongResultListener {
        public void onSongResult(String[] songs);
    }


    /**
     * Strips HTML, then parses with ParserO. Returns null if stripping throws.
     */
    public static final ParserO.Playlist getPlaylistList(String page) {
        ParserO.Playlist res = null;

        try {
            //Remove HTML related stuff
            res = ParserO.parse(Html.fromHtml(page).toString());

        } catch (Throwable e) {

        }


        return res;
    }

    /**
     * The listener runs on the downloader thread. A failed download or parse gives an empty array.
     */
    public static final void getCurrentSongs(String url, final OnSongResultListener listener) {
        try {

            HttpDownloader.getPage(url, new HttpDownloader.OnResultListener() {
                public void onResult(String text) {
                    try {

                        //- Get name from meta
                        int index = 0;

                        ArrayList<String> buffer = new ArrayList<String>();

                        // Each PART1 cell yields the text between the next PART2 and PART3, kept
                        // as raw HTML. Example: PART1 followed by <td class="streamdata">A -
                        // B</td> gives "A - B".
                        while (true) {
                            index = text.indexOf(PART1, index);
                            if (index < 0) {
                                break;
                            }

                            index += PART1.length();
                            index = text.indexOf(PART2, index);
                            index += PART2.length();

                            int end_index = text.indexOf(PART3, index);
                            String song_name = text.substring(index, end_index);
                            buffer.add(song_name);

                        }//while(true)
                        String[] song_list = new String[buffer.size()];
                        for (int i = 0; i < song_list.length; i++) {
                            song_list[i] = buffer.get(i);
                        }

                        listener.onSongResult(song_list);

                    } catch (Throwable e) {
                        e.printStackTrace();
                        listener.onSongResult(new String[0]);
                    }
                }
            });


        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

}
