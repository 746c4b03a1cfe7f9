/*
 * A LinearLayout of four medal images in display order. setRank chooses filled and empty artwork
 * from rank and shows the first level images filled and the rest empty. A rank outside 1–4 leaves
 * the images unchanged.
 */
package com.drarono.cheguwen.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.drarono.cheguwen.R;

import java.util.ArrayList;

/**
 * @Description: 用户主持层级的控件  金银铜王冠
 */
public class UserRankLayout extends LinearLayout {


    private ImageView rankImage1;
    private ImageView rankImage2;
    private ImageView rankImage3;
    private ImageView rankImage4;

    /**
     * Holds the four images in order, so index i is filled when i is less than the level.
     */
    private ArrayList<ImageView> rankImages;

    public UserRankLayout(Context context) {
        this(context, null);
    }

    public UserRankLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UserRankLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Inflating with this as the root attaches the children and returns this, so the lookups
        // in initViews find them.
        initViews(LayoutInflater.from(context).inflate(R.layout.layout_rank_item, this));
    }

    /**
     * Example: rank 2 with level 3 shows silver_medal on the first three images and medal_normal
     * on the fourth.
     */
    public void setRank(int rank, int level) {
        setRankMedal(rank, level);
    }

    private void initViews(View inflateView) {
        rankImages = new ArrayList<>();
        rankImage1 = (ImageView) inflateView.findViewById(R.id.iv_rank_level_1);
        rankImage2 = (ImageView) inflateView.findViewById(R.id.iv_rank_level_2);
        rankImage3 = (ImageView) inflateView.findViewById(R.id.iv_rank_level_3);
        rankImage4 = (ImageView) inflateView.findViewById(R.id.iv_rank_level_4);
        rankImages.add(rankImage1);
        rankImages.add(rankImage2);
        rankImages.add(rankImage3);
        rankImages.add(rankImage4);
    }


    /**
     * 1 铜牌
     * 2 银牌
     * 3 金牌
     * 4 皇冠
     */
    private void setRankMedal(int rank, int level) {
        // The crown rank has its own empty artwork, king_medal_normal, while ranks 1–3 share
        // medal_normal.
        switch (rank) {
            case 1:
                setMedalImages(level, R.mipmap.bronze_medal, R.mipmap.medal_normal);
                break;
            case 2:
                setMedalImages(level, R.mipmap.silver_medal, R.mipmap.medal_normal);
                break;
            case 3:
                setMedalImages(level, R.mipmap.gold_medal, R.mipmap.medal_normal);
                break;
            case 4:
                setMedalImages(level, R.mipmap.king_medal, R.mipmap.king_medal_normal);
                break;
            default:
                break;
        }
    }

    /**
     * A count of 0 or less shows all four empty, and a count of 4 or more shows all four filled.
     */
    private void setMedalImages(int count, int filledResId, int emptyResId) {

        int rankCount = rankImages.size();
        if (rankCount > 0) {
            for (int i = 0; i < rankCount; i++) {
                if(i<count)
                    rankImages.get(i).setImageResource(filledResId);
                else
                    rankImages.get(i).setImageResource(emptyResId);
            }
        }

    }


}
