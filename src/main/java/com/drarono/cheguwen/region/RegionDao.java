/*
 * Reads the region table of a bundled SQLite database. openDatabase copies the raw resource into
 * the app data directory and opens it there. Each query method opens its own connection, reads
 * permission_area rows into DBLocation objects, closes the cursor and the database, and sorts with
 * SpellingComparator. loadRegionTree builds a two-level list: a nationwide entry, then the
 * children of a root, each holding its own children.
 */
package com.drarono.cheguwen.region;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.feedss.lib.util.FileUtil;
import com.feedss.lib.util.LogUtil;
import com.drarono.cheguwen.App;
import com.drarono.cheguwen.AppConfig;
import com.drarono.cheguwen.R;
import com.drarono.cheguwen.bean.DBLocation;
import com.drarono.cheguwen.utils.sort.SpellingComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 地区数据底层访问
 */
public class RegionDao {

    /**
     * Returns null when the copy reports failure or opening throws, and callers test for null
     * before querying.
     */
    public static SQLiteDatabase openDatabase(Context context) {
        SQLiteDatabase sqlDb = null;
        String dbPath = AppConfig.StoragePaths.dataDir + "dsadb.db";
        boolean exists = FileUtil.copyRawResource(context, R.raw.dsadb, dbPath);
        if (exists) {
            try {
                sqlDb = SQLiteDatabase.openOrCreateDatabase(dbPath, null);
            } catch (Exception e) {
                LogUtil.printException(e);
            }
        }
        return sqlDb;
    }

    /**
     * 查询所有地区
     */
    public static List<DBLocation> loadAllRegions() {
        // The result stays null when the database cannot be opened, so callers can tell that case
        // apart from an empty table.
        List<DBLocation> dbLocations = null;
        Context context = App.getAppContext();
        SQLiteDatabase db = openDatabase(context);
        if (db != null) {
            dbLocations = new ArrayList<DBLocation>();
            Cursor dbcursor = db.query("permission_area", new String[]{"AreaId", "RegionId", "Name", "ParentId", "Spelling"}, null, null, null, null, null);
            if (dbcursor != null) {
                int indexRegionId = dbcursor.getColumnIndex("RegionId");
                int indexAreaId = dbcursor.getColumnIndex("AreaId");
                int indexParentId = dbcursor.getColumnIndex("ParentId");
                int indexName = dbcursor.getColumnIndex("Name");
                int indexSpelling = dbcursor.getColumnIndex("Spelling");
                // On an empty result, moveToFirst fails and isAfterLast is already true, so the
                // loop adds nothing.
                dbcursor.moveToFirst();
                while (!dbcursor.isAfterLast()) {
                    dbLocations.add(new DBLocation(dbcursor.getString(indexAreaId), dbcursor.getString(indexRegionId), dbcursor.getString(indexName), dbcursor.getString(indexParentId), dbcursor.getString(indexSpelling)));
                    dbcursor.moveToNext();
                }
                dbcursor.close();
            }
            // Sorting happens after the cursor is closed and covers every row read.
            Collections.sort(dbLocations, new SpellingComparator());
            db.close();
        }
        return dbLocations;
    }

    /**
     * 加载指定地区下级节点
     *
     * @param parentId 父级RegionId
     */
    public static List<DBLocation> loadChildRegions(String parentId) {
        List<DBLocation> dbLocations = null;
        Context context = App.getAppContext();
        SQLiteDatabase database = openDatabase(context);
        if (database != null) {
            dbLocations = new ArrayList<DBLocation>();
            // Works like loadAllRegions but keeps only rows whose ParentId equals the given id,
            // which is passed as a bound argument.
            Cursor cursor = database.query("permission_area", new String[]{"AreaId", "RegionId", "Name", "ParentId", "Spelling"},
                    "ParentId = ?", new String[]{parentId}, null, null, null);
            if (cursor != null) {
                int indexRegionId = cursor.getColumnIndex("RegionId");
                int indexAreaId = cursor.getColumnIndex("AreaId");
                int indexParentId = cursor.getColumnIndex("ParentId");
                int indexName = cursor.getColumnIndex("Name");
                int indexSpelling = cursor.getColumnIndex("Spelling");
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    dbLocations.add(new DBLocation(cursor.getString(indexAreaId), cursor.getString(indexRegionId),
                            cursor.getString(indexName), cursor.getString(indexParentId), cursor.getString(indexSpelling)));
                    cursor.moveToNext();
                }
                cursor.close();
            }
            Collections.sort(dbLocations, new SpellingComparator());
            database.close();
        }
        return dbLocations;
    }

    /**
     * 根据AreaId查询地区名称
     */
    public static String getAreaName(String areaId) {
        // The result is null when the database cannot be opened, empty when no row has this
        // AreaId, and otherwise the first matching Name.
        String name = null;
        Context context = App.getAppContext();
        SQLiteDatabase sqlDb = openDatabase(context);
        if (sqlDb != null) {
            Cursor dbcursor = sqlDb.query("permission_area", new String[]{"Name"}, "AreaId = ?", new String[]{areaId}, null, null, null);
            LogUtil.debug("district 的parentid" + areaId);
            if (dbcursor != null) {
                name = dbcursor.moveToFirst() ? dbcursor.getString(0) : "";
                dbcursor.close();
            } else {
                name = "";
            }
            sqlDb.close();
        }
        return name;
    }


    /**
     * Returns null when the database cannot be opened. Otherwise it returns a list that starts
     * with a nationwide entry of AreaId "0", followed by one entry per child of rootId, each
     * carrying its own children as its city list.
     */
    public static List<DBLocation> loadRegionTree(String rootId) {
        List<DBLocation> dbLocations = new ArrayList<DBLocation>();
        Context context = App.getAppContext();
        SQLiteDatabase db = openDatabase(context);
        if (db != null) {
            Cursor cursor = db.query("permission_area", new String[]{"AreaId", "RegionId", "Name", "ParentId", "Spelling"},
                    "ParentId = ?", new String[]{rootId}, null, null, null);
            // The nationwide entry has only AreaId and name set, so it has no RegionId, ParentId
            // or spelling.
            DBLocation dbLocation = new DBLocation();
            dbLocation.setAreaId("0");
            dbLocation.setName("全国");
            dbLocations.add(dbLocation);
            if (cursor != null) {
                int indexRegionId = cursor.getColumnIndex("RegionId");
                int indexAreaId = cursor.getColumnIndex("AreaId");
                int indexParentId = cursor.getColumnIndex("ParentId");
                int indexName = cursor.getColumnIndex("Name");
                int indexSpelling = cursor.getColumnIndex("Spelling");
                // moveToNext starts from the position before the first row, so it visits every
                // row, including the first.
                while (cursor.moveToNext()) {
                    dbLocation = new DBLocation();
                    dbLocation.setAreaId(cursor.getString(indexAreaId));
                    dbLocation.setName(cursor.getString(indexName));
                    dbLocation.setParentId(cursor.getString(indexParentId));
                    dbLocation.setRegionId(cursor.getString(indexRegionId));
                    dbLocation.setSpelling(cursor.getString(indexSpelling));
                    // Children are looked up by RegionId, not AreaId, and loadChildRegions opens a
                    // second connection while this one is still open. The tree goes only two
                    // levels deep, because those children get no children of their own.
                    List<DBLocation> child = loadChildRegions(cursor.getString(indexRegionId));
                    dbLocation.setCityList(child);
                    dbLocations.add(dbLocation);
                }
            }
            cursor.close();
            db.close();

            // The sort includes the nationwide entry, so where it ends up depends on how
            // SpellingComparator orders its missing spelling.
            Collections.sort(dbLocations, new SpellingComparator());

            return dbLocations;
        }
        return null;
    }
}
