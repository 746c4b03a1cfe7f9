/*
 * Helpers that reach the used-car screens through the UI the way a user does, shared by this
 * package's tests and those of TaoCheClueFragment. They chain: certifiedAdviser gives the main
 * screen, usedCarClues and openClue reach a clue's detail, acceptFirstClue reaches the order
 * screen, chooseCar and saveOrder pick a car and save, and openOrder and photo work on a saved
 * order. Each step waits with AppRun.waitFor for the loaded data before acting. back must follow
 * every finished screen so its starter receives the result.
 */
package com.drarono.cheguwen.ui.usedcar;

import static com.drarono.cheguwen.AppRun.text;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TabHost;

import com.drarono.cheguwen.AppRun;
import com.drarono.cheguwen.NewMainActivity;
import com.drarono.cheguwen.R;
import com.drarono.cheguwen.stubserver.StandInServer;
import com.drarono.cheguwen.ui.fragment.TaoCheClueFragment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The used-car screens as a user reaches them, for the tests of this package and of TaoCheClueFragment. */
public final class UsedCarRun {

    /**
     * The class has no instances; every member is static.
     */
    private UsedCarRun() {
    }

    /** A new adviser whose certifications passed (set up on the stand-in), the app started again: the main screen. */
    public static NewMainActivity certifiedAdviser(String phone) {
        // Registers through the login screen with a fixed password, then marks the user certified
        // directly in the server store. Relaunching makes the app pick up the certified state when
        // it starts.
        AppRun.register(AppRun.toLogin(), phone, "abc123");
        StandInServer.store().certify(StandInServer.store().userId(phone), true);
        return (NewMainActivity) AppRun.launch();
    }

    /** The clue tab's used-car page: its list. */
    public static ListView usedCarClues(NewMainActivity main) {
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(2);
        // Idling after each switch lets the tab, and then the pager, create their fragments before
        // the lookup below. Tab 2, pager item 1 is where the used-car clue page sits.
        AppRun.idle();
        ((ViewPager) main.findViewById(R.id.lyl_viewpager)).setCurrentItem(1);
        AppRun.idle();
        // The clue tab fragment is found by its tag string. Its child fragments include the
        // pager's pages, and the first TaoCheClueFragment among them owns the list.
        Fragment tab = main.getSupportFragmentManager().findFragmentByTag(main.getString(R.string.tab_clue));
        for (Fragment page : tab.getChildFragmentManager().getFragments()) {
            if (page instanceof TaoCheClueFragment) {
                return (ListView) page.getView().findViewById(R.id.lv_list);
            }
        }
        // Reached only when no child fragment is a TaoCheClueFragment, and it fails the test.
        throw new AssertionError("no used-car clue page");
    }

    /** Taps a row of the used-car clue list; the detail screen it opens. */
    public static UsedCarReserveDetailActivity openClue(NewMainActivity main, ListView clues, int row) {
        // Needs more than row + 1 items before tapping. For example, opening row 1 waits for at
        // least three clues.
        AppRun.waitFor("the used-car clues", () -> clues.getAdapter().getCount() > row + 1);
        AppRun.pick(clues, row);
        // AppRun.next returns the activity the main screen started, typed as the detail class.
        return AppRun.next(main, UsedCarReserveDetailActivity.class);
    }

    /** From the main screen: the first clue accepted, the order screen it opens. */
    public static UsedCarOrderCreateActivity acceptFirstClue(NewMainActivity main) {
        UsedCarReserveDetailActivity detail = openClue(main, usedCarClues(main), 0);
        // The name field fills only when the clue loads, so accept is tapped only after the clue
        // is on screen.
        AppRun.waitFor("the clue", () -> text(detail, R.id.tv_used_car_user_value).length() > 0);
        AppRun.click(detail, R.id.save_customer_btn);
        return AppRun.next(detail, UsedCarOrderCreateActivity.class);
    }

    /** The order screen's "choose a car": the result list, loaded. */
    public static UsedCarSearchResultShowActivity chooseCar(UsedCarOrderCreateActivity create) {
        // The tv_yes view on the order screen opens the list of cars for sale.
        AppRun.click(create, R.id.tv_yes);
        UsedCarSearchResultShowActivity result = AppRun.next(create, UsedCarSearchResultShowActivity.class);
        ListView cars = (ListView) result.findViewById(R.id.used_car_loadmore_lv);
        // Returns only once at least two cars are listed.
        AppRun.waitFor("the cars for sale", () -> cars.getAdapter().getCount() > 1);
        return result;
    }

    /** From the main screen: the first clue accepted, the first car found picked, the order saved (status 1). */
    public static void savedOrder(NewMainActivity main) {
        // Composes acceptFirstClue and saveOrder, so the main screen must list at least one
        // used-car clue.
        saveOrder(acceptFirstClue(main));
    }

    /** On the order screen: the first car found picked, the order saved (status 1). */
    public static void saveOrder(UsedCarOrderCreateActivity create) {
        // Picking row 0 finishes the result screen with the chosen car, and back carries it to the
        // order screen before save is tapped. The save counts as done only when the order screen
        // finishes.
        UsedCarSearchResultShowActivity result = chooseCar(create);
        AppRun.pick((ListView) result.findViewById(R.id.used_car_loadmore_lv), 0);
        back(result, create);
        AppRun.click(create, R.id.btn_used_car_order_save);
        AppRun.waitFor("the order saved", create::isFinishing);
    }

    /** The orders tab's first order opened, its detail loaded. */
    public static UsedCarOrderDetailActivity openOrder(NewMainActivity main) {
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        // Tab index 1 holds the orders. Idling lets that fragment attach before it is looked up by
        // tag.
        AppRun.idle();
        Fragment orders = main.getSupportFragmentManager().findFragmentByTag(main.getString(R.string.tab_order));
        ListView list = (ListView) orders.getView().findViewById(R.id.list);
        // The adapter stays null until the orders load, so it is checked before its count.
        AppRun.waitFor("the orders", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        AppRun.pick(list, 0);
        UsedCarOrderDetailActivity detail = AppRun.next(main, UsedCarOrderDetailActivity.class);
        // The order code fills once the detail has loaded.
        AppRun.waitFor("the order", () -> text(detail, R.id.tv_order_code).length() > 0);
        return detail;
    }

    /** A finished screen's result handed to the screen that started it. */
    public static void back(Activity from, Activity to) {
        // Fails early if the screen has not finished, because only a finished screen has a final
        // result code and intent to hand over.
        assertTrue(from + " finished", from.isFinishing());
        // A new intent naming the finished screen's class stands for the original request. The
        // result code and data come from the finished screen's shadow.
        AppRun.back(to, new Intent(to, from.getClass()), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    /** A photo slot of the order detail filled: gallery pick, crop (the host's crop writes the output), upload. */
    public static void photo(UsedCarOrderDetailActivity detail, int slot) throws IOException {
        // The slot view opens a popup, and its photo item starts the gallery pick read next.
        AppRun.click(detail, slot);
        AppRun.click(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.item_popupwindows_Photo));
        Intent pick = AppRun.started(detail);
        File picture = File.createTempFile("doc", ".png");
        // The gallery result points to this temp file. Its last byte differs from the cropped
        // output written below, so the two files can be told apart.
        Files.write(picture.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G', 1});
        AppRun.back(detail, pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // The detail then starts a crop intent whose EXTRA_OUTPUT names the file it expects. The
        // test writes that file itself before returning RESULT_OK.
        Intent crop = AppRun.started(detail);
        Uri output = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Files.write(new File(output.getPath()).toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G', 2});
        AppRun.back(detail, crop, Activity.RESULT_OK, null);
        // The upload shows a progress dialog, and its closing marks the upload as done. It is
        // grabbed right after the crop result, while it is the latest dialog.
        Dialog progress = ShadowDialog.getLatestDialog();
        AppRun.waitFor("the upload", () -> !progress.isShowing());
    }

    /** A clue's status on the stand-in (2 waiting, 3 accepted). */
    public static int clueStatus(int clueId) {
        // The store nests the clue's fields under the clue key. clues_status is read as a Number
        // so that any numeric type the store holds converts to int.
        return ((Number) ((Map<?, ?>) StandInServer.store().clue(clueId).get("clue")).get("clues_status")).intValue();
    }
}
