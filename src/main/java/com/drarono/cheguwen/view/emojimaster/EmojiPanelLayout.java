/*
 * Builds an emoji keyboard panel. Five tab buttons pick a category from the shared registry, a
 * pager shows that category's emojis as pages of grids, a dot indicator tracks the page, and a
 * delete button sends repeated backspace events. The inner pager adapter holds the current
 * category's pages and creates one grid per page. Tapping a cell forwards the emoji to the click
 * listener and, when set, records it in the recents store. Switching tabs reloads the adapter with
 * another category and resets the pager to its first page, and listeners and recents are read at
 * event time.
 */
package com.drarono.cheguwen.view.emojimaster;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.rockerhieu.emojicon.EmojiconGridFragment;
import com.rockerhieu.emojicon.EmojiconRecents;
import com.rockerhieu.emojicon.EmojiconsFragment;
import com.rockerhieu.emojicon.emoji.Emojicon;
import com.drarono.cheguwen.R;

import java.util.ArrayList;
import java.util.List;

public class EmojiPanelLayout extends LinearLayout implements View.OnClickListener {

    private EmojiRegistry registry;


    private ViewPagerFixed viewPager;

    private ImageButton deleteButton;

    private EmojiconGridFragment.OnEmojiconClickedListener emojiconClickedListener;
    private EmojiconsFragment.OnEmojiconBackspaceClickedListener backspaceListener;
    private EmojiconRecents recents;

    private EmojiPagerAdapter pagerAdapter;

    private LayoutInflater inflater;

    private View tabLayout;

    private View[] tabButtons;

    private PageIndicatorDrawable indicator;


    public EmojiPanelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public EmojiPanelLayout(Context context) {
        this(context, null);
    }


    private void init(Context context) {

        inflater = LayoutInflater.from(context);
        registry = EmojiRegistry.getInstance();

        View view = inflater.inflate(R.layout.component_emoji_panel, this);
        viewPager = (ViewPagerFixed) view.findViewById(R.id.emoji_panel_vp);

        indicator = (PageIndicatorDrawable)view.findViewById(R.id.indicator);
        indicator.setDotDrawable(getResources().getDrawable(R.drawable.emoji_page_indicator_dot));

        tabLayout = view.findViewById(R.id.emoji_panel_tab_layout);

        // The array index is the category index passed to selectPage, so button i shows
        // registry.categories[i].
        tabButtons = new View[5];
        tabButtons[0] = (ImageButton) view.findViewById(R.id.emoji_panel_0);
        tabButtons[1] = (ImageButton) view.findViewById(R.id.emoji_panel_1);
        tabButtons[2] = (ImageButton) view.findViewById(R.id.emoji_panel_2);
        tabButtons[3] = (ImageButton) view.findViewById(R.id.emoji_panel_3);
        tabButtons[4] = (ImageButton) view.findViewById(R.id.emoji_panel_4);


        for (View button : tabButtons) {
            button.setOnClickListener(this);
        }

        // Matches the adapter, whose constructor loads category 0.
        tabButtons[0].setSelected(true);

        deleteButton = (ImageButton) view.findViewById(R.id.emoji_panel_del_ib);
        // repeats the backspace action while the button is held down
        deleteButton.setOnTouchListener(new EmojiconsFragment.RepeatListener(1000, 50, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is optional; with none set, holding the button does nothing.
                if (backspaceListener != null) {
                    backspaceListener.onEmojiconBackspaceClicked(v);
                }
            }
        }));

        pagerAdapter = new EmojiPagerAdapter(context);
        viewPager.setAdapter(pagerAdapter);




        // The indicator reads the pager's adapter while drawing, so the adapter is attached before
        // the pager is handed over.
        indicator.setViewPager(viewPager);
    }

    public void setOnEmojiconBackspaceClickedListener(EmojiconsFragment.OnEmojiconBackspaceClickedListener listener) {
        this.backspaceListener = listener;
    }

    public void setOnEmojiconClickedListener(EmojiconGridFragment.OnEmojiconClickedListener listener) {
        this.emojiconClickedListener = listener;
    }

    /**
     * Only consulted when an emoji is tapped; it may stay null.
     */
    public void setRecents(EmojiconRecents recents) {
        this.recents = recents;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            default:
                break;

            case R.id.emoji_panel_0:
            case R.id.emoji_panel_1:
            case R.id.emoji_panel_2:
            case R.id.emoji_panel_3:
            case R.id.emoji_panel_4:
                // Selects the tapped button and clears the rest, so exactly one tab stays
                // selected.
                for (int i = 0; i < tabButtons.length; i++) {
                    if (tabButtons[i].getId() == view.getId()) {
                        selectPage(i);
                        tabButtons[i].setSelected(true);
                    } else {
                        tabButtons[i].setSelected(false);
                    }
                }
                break;
        }
    }


    /**
     * Example: tapping the third tab calls selectPage(2), which loads the objects category (the
     * third entry in the registry's array) and shows its first page.
     */
    private void selectPage(int index) {
        // Tapping the already active tab leaves the pager and its current page untouched.
        if (index == pagerAdapter.currentCategory) return;

        pagerAdapter.setCategory(index);
        // Re-attaching the adapter makes the pager discard its existing page views; with the
        // default PagerAdapter item positions, notifyDataSetChanged alone would keep showing the
        // old category's grids.
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(0);
    }


    /**
     * Holds the 21-emoji pages of one category at a time. currentCategory is a category index, not a
     * pager position.
     */
    public class EmojiPagerAdapter extends PagerAdapter {

        private List<Emojicon[]> pages = new ArrayList<Emojicon[]>();

        /**
         * Starts at -1 so the first setCategory call always loads.
         */
        private int currentCategory = -1;

        private Context context;

        public EmojiPagerAdapter(Context context) {
            this.context = context;
            setCategory(0);
        }


        private void loadPages(EmojiRegistry.EmojiCategory category) {
            pages.clear();
            // Shares the category's page arrays rather than copying them.
            pages.addAll(category.getPages());
            notifyDataSetChanged();
        }

        /**
         * position must be a valid index into registry.categories (0 to 4); an equal value is a
         * no-op, and a new one replaces the pages and notifies the pager.
         */
        public void setCategory(int position) {
            if (position != currentCategory) {
                currentCategory = position;
                loadPages(registry.categories[position]);
            }
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup view, int position, Object object) {
            view.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup view, int position) {
            View item = View.inflate(context, R.layout.emotion_page_item, null);

            GridView gridView = (GridView) item.findViewById(R.id.page_item_grid);

            // Each page gets its own grid adapter over that page's array of up to 21 emojis,
            // always with useSystemDefault off.
            gridView.setAdapter(new EmojiGridAdapter(context, pages.get(position), false));
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // The tapped emoji is read back from the grid's adapter by position.
                    if (emojiconClickedListener != null) {
                        emojiconClickedListener.onEmojiconClicked((Emojicon) adapterView.getItemAtPosition(i));
                    }
                    if (recents != null) {
                        recents.addRecentEmoji(view.getContext(), (Emojicon) adapterView.getItemAtPosition(i));
                    }
                }
            });
            view.addView(gridView);
            // The grid is both the added view and the returned key, which isViewFromObject and the
            // removal in destroyItem rely on.
            return gridView;
        }

    }
}
