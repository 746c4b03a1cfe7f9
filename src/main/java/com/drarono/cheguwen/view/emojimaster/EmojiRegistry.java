/*
 * Holds the process-wide set of emoji categories, each split once into pages of 21 for the panel's
 * grids. The single instance is created lazily through a holder class on the first getInstance
 * call. The categories array fixes the order in which the panel's tabs map to categories.
 */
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

public class EmojiRegistry {

    private EmojiCategory peopleCategory = new EmojiCategory(People.DATA);

    private EmojiCategory natureCategory = new EmojiCategory(Nature.DATA);

    private EmojiCategory objectsCategory = new EmojiCategory(Objects.DATA);

    private EmojiCategory placesCategory = new EmojiCategory(Places.DATA);

    private EmojiCategory symbolsCategory = new EmojiCategory(Symbols.DATA);

    /**
     * Built after the category fields above because fields initialize in declaration order; the
     * array order (people, places, objects, nature, symbols) is the tab order, not the declaration
     * order.
     */
    public EmojiCategory[] categories = {
            peopleCategory,
            placesCategory,
            objectsCategory,
            natureCategory,
            symbolsCategory
    };

    private EmojiRegistry() {
    }

    public class EmojiCategory {

        public List<Emojicon[]> getPages() {
            return pages;
        }

        private List<Emojicon[]> pages;

        private Emojicon[] emojis;


        public EmojiCategory(Emojicon[] emojis) {
            this.emojis = emojis;
            paginate();
        }

        // splits the emojis into pages of 21
        private void paginate() {
            // For a null or empty array, pages stays null.
            if (emojis != null && emojis.length > 0) {

                int length = emojis.length;
                pages = new ArrayList<Emojicon[]>();
                // Ceiling division: 116 emojis give 116 % 21 = 11, so 5 + 1 = 6 pages, the last
                // holding indexes 105 to 115.
                int pageCount = (length % 21 == 0) ? length / 21 : length / 21 + 1;
                for (int i = 0; i < pageCount; i++) {
                    int startIndex = i * 21;
                    int endIndex = ((i + 1) * 21 < length) ? (i + 1) * 21 : length;

                    Emojicon[] page = Arrays.copyOfRange(emojis, startIndex, endIndex);
                    pages.add(page);
                }

            }
        }
    }

    private static class InstanceHolder {
        public static EmojiRegistry INSTANCE = new EmojiRegistry();
    }

    public static EmojiRegistry getInstance() {
        return InstanceHolder.INSTANCE;
    }



}
