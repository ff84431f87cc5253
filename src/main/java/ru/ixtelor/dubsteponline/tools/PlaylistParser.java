package ru.ixtelor.dubsteponline.tools;

public class PlaylistParser {

    public static class Playlist {
        public String mNowPlaying = "";
        public String[] mHistory = new String[0];
        public int mListeners = 0;
    }

    private static final String NOW_PLAYING_HEADER = "Сейчас в эфире:";
    private static final String HISTORY_HEADER = "Предыдущие треки:";
    private static final String LISTENERS_HEADER = "Слушателей:";

    /**
     * Expects NOW_PLAYING_HEADER, the current track, HISTORY_HEADER, the history one item per
     * line, LISTENERS_HEADER, then the listener count. If raw is null, or HISTORY_HEADER or
     * LISTENERS_HEADER is missing, the fields parsed so far are returned.
     */
    public static final Playlist parse(String raw) {
        Playlist data = new Playlist();

        String text;
        try {
            raw = raw.trim();

            int index = 0;

            //*** NOW PLAYING ***//
            {
                // Skips NOW_PLAYING_HEADER without searching for it, so raw must begin with it.
                index += NOW_PLAYING_HEADER.length();
                int new_index = raw.indexOf(HISTORY_HEADER);
                text = raw.substring(index, new_index);
                data.mNowPlaying = text.trim();
                index = new_index;
            }

            //*** HISTORY ***//
            {
                index += HISTORY_HEADER.length();
                int new_index = raw.indexOf(LISTENERS_HEADER);
                text = raw.substring(index, new_index);
                text = text.trim();
                //Parse
                {
                    // An empty history section still yields one empty entry.
                    String[] items = text.split("\n");
                    data.mHistory = items;
                }
                index = new_index;
            }

            //*** LISTENERS ***//
            {
                index += LISTENERS_HEADER.length();
                text = raw.substring(index, raw.length());
                text = text.trim();
            }

        } catch (Exception e) {
            e.printStackTrace();
            return data;
        }//catch

        //Number of listeners?
        try {
            // A non-numeric count leaves mListeners at 0.
            data.mListeners = Integer.parseInt(text);
        } catch (Exception e) {

        }

        return data;
    }

}
