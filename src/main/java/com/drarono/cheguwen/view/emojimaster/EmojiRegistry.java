package com.drarono.cheguwen.view.emojimaster;

import com.rockerhieu.emojicon.emoji.Emojicon;
import com.rockerhieu.emojicon.emoji.Nature;
import com.rockerhieu.emojicon.emoji.Objects;
import com.rockerhieu.emojicon.emoji.People;
import com.rockerhieu.emojicon.emoji.Places;
import com.rockerhieu.emojicon.emoji.Symbols;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Process-wide singleton that holds each emoji category already split into pages.
 */
public class EmojiRegistry {

    private EmojiPage peopleCategory = new EmojiPage(People.DATA);

    private EmojiPage natureCategory = new EmojiPage(Nature.DATA);

    private EmojiPage objectsCategory = new EmojiPage(Objects.DATA);

    private EmojiPage placesCategory = new EmojiPage(Places.DATA);

    private EmojiPage symbolsCategory = new EmojiPage(Symbols.DATA);

    /**
     * Array order is the panel's tab order. Field initializers run in declaration order, so the
     * categories exist before this array is filled.
     */
    public EmojiPage[] categories = {
            peopleCategory,
            placesCategory,
            objectsCategory,
            natureCategory,
            symbolsCategory
    };

    private EmojiRegistry() {
    }

    public class EmojiPage {

        public List<Emojicon[]> getRows() {
            return rows;
        }

        private List<Emojicon[]> rows;

        private Emojicon[] emojis;


        public EmojiPage(Emojicon[] emojis) {
            this.emojis = emojis;
            paginate();
        }

        // splits the emojis into pages of 21
        private void paginate() {
            // For a null or empty array, rows stays null.
            if (emojis != null && emojis.length > 0) {

                int length = emojis.length;
                rows = new ArrayList<Emojicon[]>();
                // Ceiling division, e.g. 50 emojis give 3 pages of 21, 21 and 8.
                int pageCount = (length % 21 == 0) ? length / 21 : length / 21 + 1;
                for (int i = 0; i < pageCount; i++) {
                    int startIndex = i * 21;
                    int endIndex = ((i + 1) * 21 < length) ? (i + 1) * 21 : length;

                    // Each page is its own copy of its range of the source array.
                    Emojicon[] rowPage = Arrays.copyOfRange(emojis, startIndex, endIndex);
                    rows.add(rowPage);
                }

            }
        }
    }

    /**
     * Holder idiom: the instance is created on the first getInstance call, and class
     * initialization makes that thread-safe.
     */
    private static class InstanceHolder {
        public static EmojiRegistry INSTANCE = new EmojiRegistry();
    }

    public static EmojiRegistry getInstance() {
        return InstanceHolder.INSTANCE;
    }



}
