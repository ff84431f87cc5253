package ru.ixtelor.dubsteponline.tools;

public class ParserO {

    public static class Playlist {
        public String mNowPlaying = "";
        public String[] mHistory = new String[0];
        public int mListeners = 0;
    }

    private static final String LINE_A = "Сейчас в эфире:";
    private static final String LINE_B = "Предыдущие треки:";
    private static final String LINE_C = "Слушателей:";

    /**
     * Expects LINE_A, the current track, LINE_B, the history one item per line, LINE_C, then the
     * listener count. If raw is null, or LINE_B or LINE_C is missing, the fields parsed so far are
     * returned.
     */
    public static final Playlist parse(String raw) {
        Playlist data = new Playlist();

        String text;
        try {
            raw = raw.trim();

            int index = 0;

            //*** NOW PLAYING ***//
            {
                // Skips LINE_A without searching for it, so raw must begin with it.
                index += LINE_A.length();
                int new_index = raw.indexOf(LINE_B);
                text = raw.substring(index, new_index);
                data.mNowPlaying = text.trim();
                index = new_index;
            }

            //*** HISTORY ***//
            {
                index += LINE_B.length();
                int new_index = raw.indexOf(LINE_C);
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
                index += LINE_C.length();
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
