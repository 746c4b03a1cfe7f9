/*
 * Pins rules of the app's utility code by calling it with fixed inputs and asserting exact
 * outputs. Dates must parse strictly and fall back without throwing, and contacts must group by
 * the first letter of their spelling. Comparators and version checks must order as asserted, and
 * ByteCodec must round-trip text and reject malformed hex. The tests share no state. daysSince and
 * parseMillis read the clock, so their expectations are measured against a time taken inside the
 * test.
 */
package com.drarono.cheguwen.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.drarono.cheguwen.bean.DBLocation;
import com.drarono.cheguwen.bean.SortContact;
import com.drarono.cheguwen.ui.contacts.ContactsAddActivity;
import com.drarono.cheguwen.utils.sort.PhoneComparator;
import com.drarono.cheguwen.utils.sort.SpellingComparator;
import com.drarono.cheguwen.utils.sort.StringComparator;
import com.drarono.cheguwen.view.stickyheaderlist.Section;
import com.velraria.identity.util.ByteCodec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;

/** Date, sort, version and codec rules the screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void datesParseStrictlyAsDateOrDateTime() {
        // GregorianCalendar months start at 0, so 4 is May. The spaces around the input show it is
        // trimmed before parsing.
        assertEquals(new GregorianCalendar(2016, 4, 1).getTime(), DateUtils.parseDate(" 2016-05-01 "));
        assertEquals(new GregorianCalendar(2016, 4, 1, 10, 20, 30).getTime(), DateUtils.parseDate("2016-05-01 10:20:30"));
        // February 30 and hour 25 both give null, so out-of-range fields are rejected rather than
        // rolled over.
        assertNull(DateUtils.parseDate("2016-02-30"));
        assertNull(DateUtils.parseDate("2016-05-01 25:00:00"));
        assertNull(DateUtils.parseDate(""));
        // Formats in the default time zone as year/month/day hour:minute, with no seconds.
        assertEquals("2016/05/01 15:20", DateUtils.formatTime(new GregorianCalendar(2016, 4, 1, 15, 20).getTimeInMillis()));
        long before = System.currentTimeMillis();
        // An unparsable string falls back to the current time instead of failing, so the result is
        // at least the time read just before the call.
        assertTrue(DateUtils.parseMillis("not a date") >= before);
    }

    @Test
    public void daysSinceCountsWholeDaysAndZeroForBadInput() {
        long now = System.currentTimeMillis();
        // 36 hours is 1.5 days and gives 1.0, while 23 hours gives 0.0, so partial days are
        // dropped.
        assertEquals(1.0, DateUtils.daysSince(String.valueOf(now - 36 * 3600 * 1000L)), 0);
        assertEquals(0.0, DateUtils.daysSince(String.valueOf(now - 23 * 3600 * 1000L)), 0);
        assertEquals(30.0, DateUtils.daysSince(String.valueOf(now - 30 * 24 * 3600 * 1000L)), 0);
        // A non-numeric argument gives 0 rather than throwing.
        assertEquals(0.0, DateUtils.daysSince("abc"), 0);
    }

    @Test
    public void contactsGroupByPinyinInitialWithOthersLast() {
        List<SortContact> contacts = new ArrayList<>(Arrays.asList(new SortContact("1", "王五", "13800000001"),
                new SortContact("2", "123", "13800000002"), new SortContact("3", "李明", "13800000003"),
                new SortContact("4", "lucy", "13800000004"), new SortContact("5", "阿三", "13800000005"),
                new SortContact("6", "456", "13800000006")));

        // Expected groups: 阿三 under A, 李明 and lucy under L, 王五 under W. Names starting with digits
        // fall into # after all the letters.
        List<Section<SortContact>> sections = ContactsAddActivity.groupByLetter(contacts);

        List<String> titles = new ArrayList<>();
        for (Section<SortContact> s : sections) {
            titles.add(s.getTitle() + s.getItems().size());
        }
        assertEquals(Arrays.asList("A1", "L2", "W1", "#2"), titles);
        assertEquals("456", sections.get(3).getItems().get(1).getName()); // equal letters keep their order
        assertEquals("li ming", DataManager.getInstance().getSpelling("李明"));
    }

    @Test
    public void comparatorsOrderLettersSpellingsAndPhones() {
        List<String> letters = new ArrayList<>(Arrays.asList("#", "B", "@", "A"));
        Collections.sort(letters, new StringComparator());
        // @ sorts before the letters and # after them.
        assertEquals(Arrays.asList("@", "A", "B", "#"), letters);

        List<DBLocation> regions = new ArrayList<>(Arrays.asList(new DBLocation("1", "1", "上海", "0", "shanghai"),
                new DBLocation("2", "1", "北京", "0", "Beijing"), new DBLocation("3", "1", "未知", "0", "")));
        // The empty spelling comes first, and Beijing comes before shanghai.
        Collections.sort(regions, new SpellingComparator());
        assertEquals("未知", regions.get(0).getName());
        assertEquals("北京", regions.get(1).getName());

        List<SortContact> phones = new ArrayList<>(Arrays.asList(new SortContact("1", "a", "13800000001"),
                new SortContact("2", "b", "18900000000")));
        // The larger number comes first, so phones sort in descending order.
        Collections.sort(phones, new PhoneComparator());
        assertEquals("18900000000", phones.get(0).getPhone());
    }

    @Test
    public void versionCompareIsNumericPerPart() {
        // Parts compare as numbers, so 10 beats 9 where text order would not.
        assertTrue(AppInfoUtils.isNewerVersion("1.10.0", "1.9.9"));
        assertTrue(AppInfoUtils.isNewerVersion("2.0.0", "1.9.9"));
        // An empty old version counts as older than any version.
        assertTrue(AppInfoUtils.isNewerVersion("1.0.0", ""));
        assertFalse(AppInfoUtils.isNewerVersion("1.2.0", "1.2.0"));
        assertFalse(AppInfoUtils.isNewerVersion("1.2.0", "1.10.0"));
        // A missing part counts as lower, so 1.2.1 is newer than 1.2 but not the other way round.
        assertTrue(AppInfoUtils.isNewerVersion("1.2.1", "1.2"));
        assertFalse(AppInfoUtils.isNewerVersion("1.2", "1.2.1"));
    }

    @Test
    public void byteCodecRoundTripsAndRejectsBadHex() {
        // Each encoded byte is written as two uppercase hex digits.
        assertEquals("D7", ByteCodec.encode("A", 25));
        assertEquals("车顾问 id-42", ByteCodec.decode(ByteCodec.encode("车顾问 id-42", 25), 25));
        assertEquals("0AFF", ByteCodec.toHex(new byte[]{0x0A, (byte) 0xFF}));
        assertArrayEquals(new byte[]{0x0A, (byte) 0xFF}, ByteCodec.fromHex("0aff"));
        // Odd-length or non-hex input gives null from fromHex. decode turns such input into an
        // empty string instead of throwing.
        assertNull(ByteCodec.fromHex("ABC"));
        assertNull(ByteCodec.fromHex("ZZ"));
        assertEquals("", ByteCodec.decode("ABC", 25));
    }
}
