/*
 * Keeps a local SQLite store of municipalities, meter groups, meters with their parking spots,
 * violations, and a separate table of snoozed violations, all behind one lazily created helper
 * instance. Callers get the helper from getInstance. The add methods turn model objects into
 * ContentValues rows, and the get methods walk a Cursor back into new model objects. A meter's
 * spot list is stored as a Java-serialized blob and deserialized again when meters are read. The
 * bulk add and list methods close the shared connection in finally, while single-row checks,
 * updates and deletes leave it open; the helper reopens a closed connection on the next
 * get...Database call.
 */
package com.tortavo.mobileOfficer.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.tortavo.mobileOfficer.app_data.MeterGroupModel;
import com.tortavo.mobileOfficer.app_data.MeterModel;
import com.tortavo.mobileOfficer.app_data.MeterSpotModel;
import com.tortavo.mobileOfficer.app_data.MunicipalityDataModel;
import com.tortavo.mobileOfficer.app_data.ViolationDataModel;
import com.tortavo.mobileOfficer.common.Conversions;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

/**
 * Database Helper Class
 * Creates SQLite database for first time installation
 * Updation and deletion of version statements are also provided
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    // Logcat tag
    private static final String LOG = "DatabaseHelper";

    // Make it Singleton
    private static DatabaseHelper mInstance = null;
    /**
     * Application context saved from getInstance. It is passed to every MeterModel that
     * getAllMeters and getSelectedMeterGroupMeters build.
     */
    private Context context;

    /**
     * Creates the helper on the first call only. Later calls return that same object and ignore
     * ctx, so every caller shares one SQLiteOpenHelper and its one cached connection.
     */
    public static DatabaseHelper getInstance(Context ctx) {

        // Use the application context, which will ensure that you
        // don't accidentally leak an Activity's context.
        if (mInstance == null) {
            mInstance = new DatabaseHelper(ctx.getApplicationContext());
        }
        return mInstance;
    }

    /**
     * Private, so getInstance is the only way to get a helper. The null CursorFactory gives
     * default cursors. The super call only records the name and version; the file is opened lazily
     * on the first getReadableDatabase or getWritableDatabase call.
     */
    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    // Database Version
    private static final int DATABASE_VERSION = 9;

    // Database Name
    private static final String DATABASE_NAME = "mps_peo_data";

    // Table names
    private static final String TABLE_MUNICIPALITY = "municipality";
    private static final String TABLE_METER = "meter";
    private static final String TABLE_VIOLATION = "violation";
    /**
     * Has the violation table's columns except the licence-expiration, vehicle make, registration
     * and body-type ones, so a violation stored here keeps none of those values.
     */
    private static final String TABLE_SNOOZED_VIOLATION = "snoozed_violation";
    private static final String TABLE_METER_GROUP = "meter_group";

    // MUNICIPALITY Table - column names
    private static final String MUNICIPALITY_ID = "municipality_id";
    private static final String MUNICIPALITY_SUB_DOMAIN = "sub_domain";
    private static final String MUNICIPALITY_NAME = "name";
    /**
     * Shared column names: the municipality, meter and both violation tables each declare latitude
     * and longitude under these names, as DOUBLE.
     */
    private static final String LATITUDE = "latitude";
    private static final String LONGITUDE = "longitude";

    // Meter table
    private static final String METER_ID = "meter_id";
    private static final String METER_NAME = "meter_name";
    private static final String METER_FRIENDLY_TYPE = "friendly_type";
    private static final String METER_INSTALLATION_STATUS = "installation_status";
    private static final String METER_TOTAL_SPOTS = "total_spots";
    private static final String METER_SPOTS_AVAILABLE = "spots_available";
    /**
     * Holds the Java-serialized spot list written by getByteArrayFromArrayList, not readable text.
     */
    private static final String METER_SPOT_DETAILS = "spot_details";
    /**
     * Key of the meter_group table and a plain INTEGER column in the meter, violation and
     * snoozed_violation tables. No foreign key ties these together, so the schema does not check
     * that a group id exists.
     */
    private static final String METER_GROUP_ID = "meter_group_id";

    // Violation table
    private static final String VIOLATION_ID = "violation_id";
    private static final String VIOLATION_NUMBER = "violation_number";
    private static final String VIOLATION_TICKET_PREFIX = "violation_ticket_prefix";
    private static final String VIOLATION_SUB_DOMAIN = "violation_sub_domain";
    private static final String VIOLATION_METER_ID = "violation_meter_id";
    private static final String VIOLATION_METER_ADDRESS = "violation_meter_address";
    private static final String VIOLATION_ISSUED_AT = "violation_issued_at";
    private static final String VIOLATION_FEE = "violation_fee";
    private static final String VIOLATION_DUE_DATE = "violation_due_date";
    private static final String VIOLATION_LICENSE_PLATE_NUMBER = "license_plate_number";
    private static final String VIOLATION_LICENSE_PLATE_STATE_CODE = "license_plate_state_code";
    private static final String VIOLATION_VEHICLE_COLOR = "vehicle_color";
    private static final String VIOLATION_REASON = "violation_reason";
    private static final String VIOLATION_LOCATION = "violation_location";
    private static final String VIOLATION_IMAGE_URL = "violation_image";
    private static final String VIOLATION_IMAGE_MEDIUM_URL = "violation_image_medium";
    /**
     * Column named insert_time. It is filled from the issued-at string converted to milliseconds,
     * and both violation lists sort on it.
     */
    private static final String VIOLATION_ISSUED_AT_MILLISECONDS = "insert_time";
    /**
     * Free-form state text. checkViolationStatus treats any value other than exactly 'new' as
     * processed, and deleteClaimedViolationsFromTable removes rows whose state equals 'claimed',
     * ignoring case.
     */
    private static final String VIOLATION_STATE = "violation_state";
    /**
     * Holds the spot name taken from the model, not a numeric id.
     */
    private static final String VIOLATION_SPOT_ID = "violation_spot_id";
    private static final String VIOLATION_OFFENSE_CODE = "violation_offense_code";
    private static final String VIOLATION_COURT_ID = "violation_court_id";
    private static final String VIOLATION_LICENSE_PLATE_EXPIRATION_YEAR = "license_plate_expiration_year";
    private static final String VIOLATION_LICENSE_PLATE_EXPIRATION_MONTH = "license_plate_expiration_month";
    private static final String VIOLATION_VEHICLE_MAKE_YEAR = "vehicle_make_year";
    private static final String VIOLATION_VEHICLE_MAKE_CODE = "vehicle_make_code";
    private static final String VIOLATION_REJECTED_REASON = "violation_rejected_reason";
    private static final String VIOLATION_VEHICLE_BODY_TYPE = "vehicle_body_type";
    private static final String VIOLATION_VEHICLE_BODY_TYPE_ID = "vehicle_body_type_id";
    private static final String VIOLATION_VEHICLE_REGISTRATION_TYPE = "vehicle_registration_type";
    private static final String VIOLATION_VEHICLE_REGISTRATION_TYPE_ID = "vehicle_registration_type_id";

    /**
     * Stored as 1 or 0. It reads back as approved only when the value is exactly 1.
     */
    private static final String VIOLATION_IS_APPROVED = "is_approved";

    // Meter group table
    private static final String METER_GROUP_NAME = "meter_group_name";
    /**
     * Selection flag kept as text. getSelectedMeterGroups matches only the exact lowercase string
     * 'true'.
     */
    private static final String IS_METER_GROUP_SELECTED = "is_meter_group_selected";

    private static final String VIOLATION_BADGE_NUMBER = "violation_badge_number";
    private static final String VIOLATION_COMMERCIAL_LICENSE_IND = "commercial_license_ind";
    private static final String VIOLATION_COURT_APPEARANCE_NEEDED = "court_appearance_needed";
    private static final String TICKET_NUMBER = "ticket_number";
    private static final String TICKET_PREFIX = "ticket_prefix";

    // Table Create Statements
    // MUNICIPALITY table create statement
    private static final String CREATE_TABLE_MUNICIPALITY = "CREATE TABLE IF NOT EXISTS "
            + TABLE_MUNICIPALITY
            + "("
            + MUNICIPALITY_ID
            + " INTEGER PRIMARY KEY,"
            + MUNICIPALITY_SUB_DOMAIN
            + " VARCHAR(50)," + MUNICIPALITY_NAME + " VARCHAR(50),"
            + LATITUDE + " DOUBLE,"
            + LONGITUDE + " DOUBLE)";

    // METER groups table create statement
    private static final String CREATE_TABLE_METER_GROUP = "CREATE TABLE IF NOT EXISTS "
            + TABLE_METER_GROUP
            + "("
            + METER_GROUP_ID + " INTEGER PRIMARY KEY,"
            + METER_GROUP_NAME + " VARCHAR(50)," + IS_METER_GROUP_SELECTED
            + " VARCHAR(50))";

    // METERS table create statement
    private static final String CREATE_TABLE_METER = "CREATE TABLE IF NOT EXISTS "
            + TABLE_METER
            + "("
            + METER_ID
            + " INTEGER PRIMARY KEY,"
            + METER_NAME
            + " VARCHAR(50),"
            + LATITUDE
            + " DOUBLE,"
            + LONGITUDE
            + " DOUBLE,"
            + METER_FRIENDLY_TYPE
            + " VARCHAR(50)," + METER_INSTALLATION_STATUS + " VARCHAR(50),"
            + METER_GROUP_ID + " INTEGER," + METER_TOTAL_SPOTS + " INTEGER,"
            + METER_SPOTS_AVAILABLE + " INTEGER," + METER_SPOT_DETAILS + " TEXT)";

    // VIOLATION table create statement
    private static final String CREATE_TABLE_VIOLATION = "CREATE TABLE IF NOT EXISTS "
            + TABLE_VIOLATION
            + "("
            + VIOLATION_ID
            + " INTEGER PRIMARY KEY,"
            + VIOLATION_IS_APPROVED
            + " INTEGER,"
            + VIOLATION_REJECTED_REASON
            + " VARCHAR(25),"
            + VIOLATION_SPOT_ID
            + " VARCHAR(10),"
            + VIOLATION_METER_ID
            + " VARCHAR(10),"
            + VIOLATION_METER_ADDRESS
            + " TEXT,"
            + VIOLATION_COURT_ID
            + " VARCHAR(10),"
            + LATITUDE
            + " DOUBLE,"
            + LONGITUDE
            + " DOUBLE,"
            + VIOLATION_SUB_DOMAIN
            + " VARCHAR(50),"
            + VIOLATION_ISSUED_AT
            + " VARCHAR(30),"
            + VIOLATION_OFFENSE_CODE
            + " VARCHAR(20),"
            + VIOLATION_NUMBER
            + " VARCHAR(20),"
            + VIOLATION_TICKET_PREFIX
            + " VARCHAR(5),"
            + VIOLATION_REASON
            + " VARCHAR(50),"
            + VIOLATION_FEE
            + " VARCHAR(10),"
            + VIOLATION_LOCATION
            + " VARCHAR(50),"
            + VIOLATION_DUE_DATE
            + " VARCHAR(30),"
            + VIOLATION_IMAGE_URL
            + " VARCHAR(200),"
            + VIOLATION_IMAGE_MEDIUM_URL
            + " VARCHAR(200),"
            + VIOLATION_ISSUED_AT_MILLISECONDS
            + " VARCHAR(20),"
            + VIOLATION_STATE
            + " VARCHAR(20),"
            + VIOLATION_LICENSE_PLATE_EXPIRATION_YEAR
            + " VARCHAR(20),"
            + VIOLATION_LICENSE_PLATE_EXPIRATION_MONTH
            + " VARCHAR(20),"
            + VIOLATION_VEHICLE_BODY_TYPE
            + " VARCHAR(20),"
            + VIOLATION_VEHICLE_BODY_TYPE_ID
            + " INTEGER,"
            + VIOLATION_VEHICLE_MAKE_YEAR
            + " VARCHAR(20),"
            + VIOLATION_VEHICLE_MAKE_CODE
            + " VARCHAR(20),"
            + VIOLATION_VEHICLE_REGISTRATION_TYPE
            + " VARCHAR(20),"
            + VIOLATION_VEHICLE_REGISTRATION_TYPE_ID
            + " INTEGER,"
            + VIOLATION_LICENSE_PLATE_NUMBER
            + " VARCHAR(15),"
            + VIOLATION_LICENSE_PLATE_STATE_CODE
            + " VARCHAR(3),"
            + METER_GROUP_ID
            + " INTEGER" + ")";

    // SNOOZED VIOLATION table create statement
    private static final String CREATE_TABLE_SNOOZED_VIOLATION = "CREATE TABLE IF NOT EXISTS "
            + TABLE_SNOOZED_VIOLATION
            + "("
            + VIOLATION_ID
            + " INTEGER PRIMARY KEY,"
            + VIOLATION_IS_APPROVED
            + " INTEGER,"
            + VIOLATION_REJECTED_REASON
            + " VARCHAR(25),"
            + VIOLATION_SPOT_ID
            + " VARCHAR(10),"
            + VIOLATION_METER_ID
            + " VARCHAR(10),"
            + VIOLATION_METER_ADDRESS
            + " TEXT,"
            + VIOLATION_COURT_ID
            + " VARCHAR(10),"
            + LATITUDE
            + " DOUBLE,"
            + LONGITUDE
            + " DOUBLE,"
            + VIOLATION_SUB_DOMAIN
            + " VARCHAR(50),"
            + VIOLATION_ISSUED_AT
            + " VARCHAR(30),"
            + VIOLATION_OFFENSE_CODE
            + " VARCHAR(20),"
            + VIOLATION_NUMBER
            + " VARCHAR(20),"
            + VIOLATION_TICKET_PREFIX
            + " VARCHAR(5),"
            + VIOLATION_REASON
            + " VARCHAR(50),"
            + VIOLATION_FEE
            + " VARCHAR(10),"
            + VIOLATION_LOCATION
            + " VARCHAR(50),"
            + VIOLATION_DUE_DATE
            + " VARCHAR(30),"
            + VIOLATION_IMAGE_URL
            + " VARCHAR(200),"
            + VIOLATION_IMAGE_MEDIUM_URL
            + " VARCHAR(200),"
            + VIOLATION_ISSUED_AT_MILLISECONDS
            + " VARCHAR(20),"
            + VIOLATION_STATE
            + " VARCHAR(20),"
            + VIOLATION_LICENSE_PLATE_NUMBER
            + " VARCHAR(15),"
            + VIOLATION_LICENSE_PLATE_STATE_CODE
            + " VARCHAR(3),"
            + METER_GROUP_ID
            + " INTEGER" + ")";

    /**
     * Runs when the helper opens a database file that does not exist yet, and again from onUpgrade
     * after the drops. Every statement uses CREATE TABLE IF NOT EXISTS, so running it over
     * existing tables leaves them and their rows alone. SQLite does not enforce VARCHAR lengths:
     * those declarations only give the columns text affinity. The spot-details column is declared
     * TEXT but still keeps the blobs written into it unchanged.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Create the Municipalities table
        db.execSQL(CREATE_TABLE_MUNICIPALITY);
        // Create the Meters and spots table
        db.execSQL(CREATE_TABLE_METER);
        // Create the Violations table
        db.execSQL(CREATE_TABLE_VIOLATION);
        // Create the Snoozed Violations table
        db.execSQL(CREATE_TABLE_SNOOZED_VIOLATION);
        // Create the MeterGroups table
        db.execSQL(CREATE_TABLE_METER_GROUP);
    }

    /**
     * Called when the stored version is below DATABASE_VERSION, which is 9 here. It drops all five
     * tables whatever the old version was, so every stored row is lost and only the empty schema
     * is rebuilt. A new column only reaches existing installs through a version bump, because
     * onCreate's IF NOT EXISTS never alters a table that already exists.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // on upgrade, drop older tables (if any) and create new table
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_MUNICIPALITY);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_VIOLATION);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_METER);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_SNOOZED_VIOLATION);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_METER_GROUP);

        // create new tables
        onCreate(db);
    }

    /**
     * getWritableDatabase opens the file, creating it and running onCreate or onUpgrade when
     * needed. If the file cannot be opened it throws SQLiteException rather than leading to false,
     * so a normal return yields true. The connection is left open afterwards.
     */
    public boolean isDatabaseCreated()
    {
        boolean databaseCreated = false;
        SQLiteDatabase db = this.getWritableDatabase();
        if(db != null)
        {
            databaseCreated = true;
        }
        return databaseCreated;
    }

    /**
     * Add Municipality record to table
     */
    public void addMunicipalityDataModelToTable(ArrayList<MunicipalityDataModel> municipalityDataModelArrayList) {
        // One insert per list element, with no surrounding transaction, so rows inserted before a
        // failing element stay. SQLiteDatabase.insert returns -1 instead of throwing on a
        // constraint error, and that result is ignored here, so a municipality_id already in the
        // table is skipped rather than updated. An empty list inserts nothing but still closes the
        // connection.
        SQLiteDatabase db = this.getWritableDatabase();

        try {
            for (MunicipalityDataModel municipalityDataModelObject : municipalityDataModelArrayList) {
                ContentValues values = new ContentValues();

                // municipality_id is the INTEGER PRIMARY KEY, so this value becomes the row id
                // itself.
                values.put(MUNICIPALITY_ID,
                        municipalityDataModelObject.getMunicipalityId());
                values.put(MUNICIPALITY_NAME,
                        municipalityDataModelObject.getMunicipalityName());
                values.put(MUNICIPALITY_SUB_DOMAIN,
                        municipalityDataModelObject.getSubDomain());
                values.put(LATITUDE,
                        municipalityDataModelObject.getLatitude());
                values.put(LONGITUDE,
                        municipalityDataModelObject.getLongitude());

                // insert row
                db.insert(TABLE_MUNICIPALITY, null, values);
            }
        } finally {
            // Closes the helper's shared connection. The next getReadableDatabase or
            // getWritableDatabase call reopens it.
            db.close();
        }
    }

    /**
     * Add MeterGroup record to table
     */
    public void addMeterGroupDataModelToTable(
            ArrayList<MeterGroupModel> meterGroupModelArrayList) {
        // Follows the same pattern as the municipality insert: per-row inserts without a
        // transaction. An existing meter_group_id makes insert return -1 unnoticed, so refreshing
        // a group means deleting its row first, for instance with deleteAllDataInMeterGroupTable.
        SQLiteDatabase db = this.getWritableDatabase();

        try {
            for (MeterGroupModel meterGroupModelObject : meterGroupModelArrayList) {
                ContentValues values = new ContentValues();

                values.put(METER_GROUP_ID,
                        meterGroupModelObject.getGroupId());
                values.put(METER_GROUP_NAME,
                        meterGroupModelObject.getGroupName());
                // The flag is stored as whatever string the model holds. Only exactly 'true' later
                // counts as selected.
                values.put(IS_METER_GROUP_SELECTED,
                        meterGroupModelObject.getIsMeterGroupSelected());

                // insert row
                db.insert(TABLE_METER_GROUP, null, values);
            }
        } finally {
            db.close();
        }
    }

    /**
     * Add Meter record to table
     */
    public void addMeterToTable(ArrayList<MeterModel> metersArrayList) {
        // Each meter's spot list is serialized once per meter, inside the loop, before that
        // meter's row is written. A duplicate meter_id is skipped without notice, because insert
        // returns -1 and the result is ignored.
        SQLiteDatabase db = this.getWritableDatabase();

        try {
            for (MeterModel meterObject : metersArrayList) {
                ContentValues values = new ContentValues();

                values.put(METER_ID,
                        meterObject.getMeterId());
                values.put(METER_NAME,
                        meterObject.getFriendlyName());
                values.put(LATITUDE,
                        meterObject.getLatitude());
                values.put(LONGITUDE,
                        meterObject.getLongitude());
                values.put(METER_FRIENDLY_TYPE,
                        meterObject.getFriendlyType());
                values.put(METER_INSTALLATION_STATUS,
                        meterObject.getInstallationStatus());
                values.put(METER_GROUP_ID,
                        meterObject.getMeterGroupId());
                values.put(METER_TOTAL_SPOTS,
                        meterObject.getTotalSpots());
                values.put(METER_SPOTS_AVAILABLE,
                        meterObject.getSpotsAvailable());

                // Turns the spot list into a Java-serialization byte stream. getAllMeters and
                // getSelectedMeterGroupMeters reverse it with
                // getSpotDetailsArrayListFromByteArray. If serialization fails, whatever bytes
                // were written before the failure are what gets stored.
                byte[] byteArray = getByteArrayFromArrayList(meterObject.getSpotsArray());
                // ContentValues.put with a byte[] binds a blob, and the TEXT column keeps it as a
                // blob.
                values.put(METER_SPOT_DETAILS, byteArray);

                // insert row
                db.insert(TABLE_METER, null, values);
            }
        } finally {
            db.close();
        }
    }

    /**
     * Get all Municipalities
     *
     * @return All municipalities from local DB
     */
    public ArrayList<MunicipalityDataModel> getAllMunicipalities() {
        // Builds a fresh model for each row. An empty table gives an empty list rather than null,
        // because moveToFirst returns false and the loop never runs.
        ArrayList<MunicipalityDataModel> municipalitiesArrayList = new ArrayList<MunicipalityDataModel>();

        String selectQuery = "SELECT  * FROM " + TABLE_MUNICIPALITY;

        Log.e(LOG, selectQuery);

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);

        try {
            // The do-while starts only when moveToFirst found a row. It reads the current row
            // before each moveToNext, so the first row is not skipped.
            if (c.moveToFirst()) {
                do {
                    MunicipalityDataModel municipalityDataModelObject = new MunicipalityDataModel();

                    // getColumnIndex looks up each column by name, so the mapping does not depend
                    // on the column order in the CREATE statement.
                    municipalityDataModelObject.setSubDomain((c.getString(c
                            .getColumnIndex(MUNICIPALITY_SUB_DOMAIN))));
                    municipalityDataModelObject.setMunicipalityName((c.getString(c
                            .getColumnIndex(MUNICIPALITY_NAME))));
                    municipalityDataModelObject.setLatitude((c
                            .getDouble(c.getColumnIndex(LATITUDE))));
                    municipalityDataModelObject.setLongitude((c.getDouble(c
                            .getColumnIndex(LONGITUDE))));
                    municipalityDataModelObject.setMunicipalityId((c.getInt(c
                            .getColumnIndex(MUNICIPALITY_ID))));
                    municipalitiesArrayList.add(municipalityDataModelObject);
                } while (c.moveToNext());
            }
        } finally {
            // The cursor is closed before the connection, and both happen in finally, so an
            // exception while filling a model still releases them.
            c.close();
            db.close();
        }

        return municipalitiesArrayList;
    }

    /**
     * Get all MeterGroups
     *
     * @return All meterGroups from local DB
     */
    public ArrayList<MeterGroupModel> getAllMeterGroups() {
        // Returns every group with its selection flag as stored text. An empty table gives an
        // empty list.
        ArrayList<MeterGroupModel> meterGroupModels = new ArrayList<>();

        String selectQuery = "SELECT  * FROM " + TABLE_METER_GROUP;

        Log.e(LOG, selectQuery);

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);

        try {
            if (c.moveToFirst()) {
                do {
                    MeterGroupModel meterGroupModel = new MeterGroupModel();

                    // Group id, name and flag are copied one to one; no filtering happens here,
                    // unlike getSelectedMeterGroups.
                    meterGroupModel.setGroupId((c.getInt(c
                            .getColumnIndex(METER_GROUP_ID))));
                    meterGroupModel.setGroupName((c.getString(c
                            .getColumnIndex(METER_GROUP_NAME))));
                    meterGroupModel.setIsMeterGroupSelected((c.getString(c
                            .getColumnIndex(IS_METER_GROUP_SELECTED))));
                    meterGroupModels.add(meterGroupModel);

                } while (c.moveToNext());
            }
        } finally {
            c.close();
            db.close();
        }

        return meterGroupModels;
    }

    /**
     * Get selected MeterGroups
     *
     * @return Seleted MeterGroups IDs
     */
    public ArrayList<Integer> getSelectedMeterGroups() {
        // Returns only the ids of selected groups. This list is the input
        // getSelectedMeterGroupMeters expects.
        ArrayList<Integer> meterGroupIds = new ArrayList<>();

        // The literal comparison is case-sensitive under SQLite's default BINARY collation. A flag
        // stored as 'True' or 'TRUE' through updateMeterGroupCheckStatus therefore does not count
        // as selected.
        String selectQuery = "SELECT  * FROM " + TABLE_METER_GROUP + " WHERE "
                + IS_METER_GROUP_SELECTED + " = 'true'";

        Log.e(LOG, selectQuery);

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);

        try {
            if (c.moveToFirst()) {
                do {
                    // Only the id column is read, although the query selects every column.
                    meterGroupIds.add((c.getInt(c
                            .getColumnIndex(METER_GROUP_ID))));
                } while (c.moveToNext());
            }
        } finally {
            c.close();
            db.close();
        }

        return meterGroupIds;
    }

    /**
     * Update MeterGroup status in Table
     */
    public void updateMeterGroupCheckStatus(int id, String isMeterGroupSelected) {
        // Writes the given flag text to the row whose meter_group_id equals id. The int goes
        // straight into the WHERE text, which needs no quoting for an integer. An id with no row
        // updates nothing and reports nothing, and the connection stays open.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();

        // updating row
        values.put(IS_METER_GROUP_SELECTED, isMeterGroupSelected);
        db.update(TABLE_METER_GROUP, values, METER_GROUP_ID + "=" + id, null);
    }

    /**
     * Get Municipality Table Entries
     *
     * @return No of municipalities/towns linked to device
     */
    public long getMunicipalityTableCount() {
        // Delegates to getCount, which runs a COUNT(*) through DatabaseUtils.queryNumEntries. A
        // result of 0 means no municipalities have been stored yet.
        long count = getCount(TABLE_MUNICIPALITY);
        Log.d(LOG, "getMunicipalityTableCount() " + String.valueOf(count));
        return (count);
    }

    /**
     * Get all Meters from Database
     *
     * @return All meters present in local DB
     */
    public ArrayList<MeterModel> getAllMeters() {
        // Reads every meter row back into a MeterModel and rebuilds each spot list from its
        // serialized blob.
        ArrayList<MeterModel> metersArrayList = new ArrayList<MeterModel>();

        String selectQuery = String.format("SELECT * FROM %s", TABLE_METER);

        Log.e(LOG, selectQuery);

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);

        try {
            if (c.moveToFirst()) {
                do {
                    // MeterModel takes a Context, so the application context kept from getInstance
                    // is passed here.
                    MeterModel meter = new MeterModel(context);

                    meter.setMeterId(c.getInt(c.getColumnIndex(METER_ID)));
                    meter.setFriendlyName((c.getString(c
                            .getColumnIndex(METER_NAME))));
                    meter.setLatitude((c.getDouble(c.getColumnIndex(LATITUDE))));
                    meter.setLongitude((c.getDouble(c.getColumnIndex(LONGITUDE))));
                    meter.setFriendlyType((c.getString(c
                            .getColumnIndex(METER_FRIENDLY_TYPE))));
                    meter.setInstallationStatus((c.getString(c
                            .getColumnIndex(METER_INSTALLATION_STATUS))));
                    meter.setMeterGroupId((c.getInt(c
                            .getColumnIndex(METER_GROUP_ID))));
                    meter.setTotalSpots((c.getInt(c
                            .getColumnIndex(METER_TOTAL_SPOTS))));
                    meter.setSpotsAvailable((c.getInt(c
                            .getColumnIndex(METER_SPOTS_AVAILABLE))));

                    // getBlob returns the raw serialized bytes that addMeterToTable wrote.
                    byte[] byteArray = c.getBlob(c
                            .getColumnIndex(METER_SPOT_DETAILS));
                    // A blob that cannot be deserialized gives a null list, and that null is set
                    // on the meter unchanged.
                    ArrayList<MeterSpotModel> spotDetailsArrayList = getSpotDetailsArrayListFromByteArray(byteArray);
                    meter.setSpotsArray(spotDetailsArrayList);
                    metersArrayList.add(meter);
                } while (c.moveToNext());
            }
        } finally {
            c.close();
            db.close();
        }

        Log.d("dbhelper", "" + metersArrayList.size());
        return metersArrayList;
    }

    /**
     * Get the meters belonging to the given meter groups
     *
     * @return Meters of the given MeterGroups
     */
    public ArrayList<MeterModel> getSelectedMeterGroupMeters(ArrayList<Integer> meterGroupIds) {

        // Builds one '?' placeholder per group id, comma separated, along with a String array of
        // the ids to bind. For ids [3, 7], temp ends as '?,?' and groupIds as {"3", "7"}.
        String temp = "";
        String[] groupIds = new String[meterGroupIds.size()];
        for (int i = 0; i < meterGroupIds.size(); i++) {
            groupIds[i] = meterGroupIds.get(i).toString();
            // The last index gets a bare '?' and every other index gets '?,', so the list never
            // ends with a comma.
            if ((i == (meterGroupIds.size()) - 1)) {
                temp = temp.concat("?");
            } else {
                temp = temp.concat("?,");
            }
        }
        ArrayList<MeterModel> metersArrayList = new ArrayList<MeterModel>();

        // For [3, 7] the executed SQL is SELECT * FROM meter where meter_group_id IN  (?,?) with
        // '3' and '7' bound. The INTEGER affinity of meter_group_id turns those bound strings into
        // 3 and 7 for the comparison. An empty id list gives IN (), which SQLite accepts and which
        // matches no row, so the method returns an empty list.
        SQLiteDatabase db = this.getWritableDatabase();
        String selectQuery = String.format("SELECT * FROM %s where %s IN ",
                TABLE_METER, METER_GROUP_ID);
        Cursor c = db.rawQuery(selectQuery + " (" + temp + ")", groupIds);

        // Builds only a log string with the ids written inline, for example ...IN 3,7. It runs
        // after the query and does not affect it.
        for (int i = 0; i < meterGroupIds.size(); i++) {
            if (i == 0) {
                selectQuery = selectQuery.concat(String.valueOf(meterGroupIds.get(i)));
            } else {
                selectQuery = selectQuery.concat(",");
                selectQuery = selectQuery.concat(String.valueOf(meterGroupIds.get(i)));
            }
        }
        Log.e(LOG + "TEMP_KIM", selectQuery);

        try {
            if (c.moveToFirst()) {
                do {
                    // Maps each row column for column the same way getAllMeters does, including
                    // the spot-blob decoding.
                    MeterModel meter = new MeterModel(context);

                    meter.setMeterId(c.getInt(c.getColumnIndex(METER_ID)));
                    meter.setFriendlyName((c.getString(c
                            .getColumnIndex(METER_NAME))));
                    meter.setLatitude((c.getDouble(c.getColumnIndex(LATITUDE))));
                    meter.setLongitude((c.getDouble(c.getColumnIndex(LONGITUDE))));
                    meter.setFriendlyType((c.getString(c
                            .getColumnIndex(METER_FRIENDLY_TYPE))));
                    meter.setInstallationStatus((c.getString(c
                            .getColumnIndex(METER_INSTALLATION_STATUS))));
                    meter.setMeterGroupId((c.getInt(c
                            .getColumnIndex(METER_GROUP_ID))));
                    meter.setTotalSpots((c.getInt(c
                            .getColumnIndex(METER_TOTAL_SPOTS))));
                    meter.setSpotsAvailable((c.getInt(c
                            .getColumnIndex(METER_SPOTS_AVAILABLE))));

                    byte[] byteArray = c.getBlob(c
                            .getColumnIndex(METER_SPOT_DETAILS));
                    ArrayList<MeterSpotModel> spotDetailsArrayList = getSpotDetailsArrayListFromByteArray(byteArray);
                    meter.setSpotsArray(spotDetailsArrayList);
                    metersArrayList.add(meter);

                } while (c.moveToNext());
            }
        } finally {
            c.close();
            db.close();
        }

        return metersArrayList;
    }

    /**
     * Returns arrayList of MeterSpotModel by reading the byte array
     */
    private ArrayList<MeterSpotModel> getSpotDetailsArrayListFromByteArray(byte[] byteArray) {

        // Reverses getByteArrayFromArrayList. The cast is unchecked, so the element type is not
        // verified when reading. The method returns null when the stream cannot be read or a
        // serialized class cannot be found. A MeterSpotModel class that changed incompatibly since
        // the blob was written also ends here, because InvalidClassException is an IOException.
        ArrayList<MeterSpotModel> meterSpots = null;
        ObjectInputStream ois = null;

        try {
            ois = new ObjectInputStream(new ByteArrayInputStream(byteArray));

            meterSpots = (ArrayList<MeterSpotModel>) ois.readObject();

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            //close the ObjectInputStream
            try {
                // The null guard is needed because ois stays null when the ObjectInputStream
                // constructor itself fails while reading the stream header.
                if (ois != null)
                    ois.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return meterSpots;
    }

    /**
     * Add Violation record to table
     */
    public long addViolationToTable(ViolationDataModel violationDataModelObject) {
        // Inserts only when checkIfViolationIsPresent finds no row with this id. It returns -1
        // both for an id already present and for a failed insert. On success the result equals the
        // violation id, because violation_id is the INTEGER PRIMARY KEY and therefore the row id;
        // an id string that is not an integer cannot go in that column, so insert returns -1.
        Log.d(LOG, "addViolationToTable()");
        long rowNo = -1;

        if (checkIfViolationIsPresent(violationDataModelObject
                .getViolationId()) == false) {
            // Should not be already present
            SQLiteDatabase db = this.getWritableDatabase();

            // Wrap in try/finally to prevent DB from remaining open
            try {
                ContentValues values = new ContentValues();

                // The id string goes into the integer key column, so '1042' is stored as the
                // integer 1042.
                values.put(VIOLATION_ID, violationDataModelObject.getViolationId());
                // SQLite has no boolean type, so approval is stored as 1 or 0.
                if (violationDataModelObject.isApproved()) {
                    values.put(VIOLATION_IS_APPROVED, 1);
                } else {
                    Log.d(LOG, "Claim only is false");
                    values.put(VIOLATION_IS_APPROVED, 0);
                }
                values.put(VIOLATION_REJECTED_REASON,
                        violationDataModelObject.getApprovalRejectedReason());
                values.put(VIOLATION_SPOT_ID,
                        violationDataModelObject.getViolationSpotName());
                values.put(VIOLATION_METER_ID,
                        violationDataModelObject.getMeterId());
                values.put(VIOLATION_COURT_ID,
                        violationDataModelObject.getCourtID());
                values.put(LATITUDE,
                        violationDataModelObject.getLatitude());
                values.put(LONGITUDE,
                        violationDataModelObject.getLongitude());
                values.put(VIOLATION_SUB_DOMAIN,
                        violationDataModelObject.getSubDomain());
                values.put(VIOLATION_ISSUED_AT,
                        violationDataModelObject.getIssuedAt());
                // Only the first offense code is stored; a list of two codes loses the second. An
                // empty list throws from get(0) before any insert, and finally still closes the
                // connection.
                values.put(VIOLATION_OFFENSE_CODE,
                        violationDataModelObject.getParkingOffenseCodeArrayList().get(0));
                values.put(VIOLATION_NUMBER,
                        violationDataModelObject.getViolationNumber());
                values.put(VIOLATION_TICKET_PREFIX,
                        violationDataModelObject.getTicketPrefix());
                // Likewise only the first reason is kept. getAllViolations rebuilds a one-element
                // list from it.
                values.put(VIOLATION_REASON, violationDataModelObject
                        .getViolationReasonsArrayList().get(0));
                values.put(VIOLATION_FEE,
                        violationDataModelObject.getViolationFee());
                values.put(VIOLATION_LOCATION,
                        violationDataModelObject.getLocation());
                values.put(VIOLATION_DUE_DATE,
                        violationDataModelObject.getPaymentDueDate());
                values.put(VIOLATION_IMAGE_URL,
                        violationDataModelObject.getViolationImageURL());
                values.put(VIOLATION_IMAGE_MEDIUM_URL,
                        violationDataModelObject.getViolationImageURL_Medium());
                values.put(VIOLATION_STATE,
                        violationDataModelObject.getViolationState());
                values.put(VIOLATION_LICENSE_PLATE_NUMBER,
                        violationDataModelObject.getLicensePlateNumber());
                values.put(VIOLATION_LICENSE_PLATE_STATE_CODE,
                        violationDataModelObject.getLicensePlateStateCode());
                values.put(VIOLATION_METER_ADDRESS,
                        violationDataModelObject.getViolationMeterAddress());
                values.put(VIOLATION_LICENSE_PLATE_EXPIRATION_YEAR,
                        violationDataModelObject.getLicensePlateExpirationYear());
                values.put(VIOLATION_LICENSE_PLATE_EXPIRATION_MONTH,
                        violationDataModelObject.getLicensePlateExpirationMonth());
                values.put(VIOLATION_VEHICLE_MAKE_YEAR,
                        violationDataModelObject.getVehicleMakeYear());
                values.put(VIOLATION_VEHICLE_MAKE_CODE,
                        violationDataModelObject.getVehicleMakeCode());
                values.put(VIOLATION_VEHICLE_REGISTRATION_TYPE,
                        violationDataModelObject.getVehicleRegistrationType());
                values.put(VIOLATION_VEHICLE_REGISTRATION_TYPE_ID,
                        violationDataModelObject.getVehicleRegistrationTypeId());
                values.put(VIOLATION_VEHICLE_BODY_TYPE,
                        violationDataModelObject.getVehicleBodyType());
                values.put(VIOLATION_VEHICLE_BODY_TYPE_ID,
                        violationDataModelObject.getVehicleBodyTypeId());
                // insert_time comes from Conversions.convertTimeStringToMilliseconds applied to
                // the same issued-at string, and getAllViolations sorts on it.
                values.put(VIOLATION_ISSUED_AT_MILLISECONDS,
                        Conversions
                                .convertTimeStringToMilliseconds(violationDataModelObject
                                        .getIssuedAt()));

                // Looks up the violation's meter in the meter table. This runs on the connection
                // opened above and must not close it, because the insert still follows.
                int meterGroupId = getMeterGroupId(violationDataModelObject
                        .getMeterId());

                // 0 covers a meter missing from the meter table as well as one whose group id
                // reads as 0. In either case meter_group_id is left unset in the row instead of
                // being written as 0.
                if (meterGroupId != 0) {
                    values.put(METER_GROUP_ID, meterGroupId);
                }
                // insert row
                rowNo = db.insert(TABLE_VIOLATION, null, values);
                // Logs the returned row id, which is -1 when SQLite rejected the row.
                Log.d(LOG, "Inserted @ " + rowNo);
            } finally {
                db.close();
            }
        }

        return rowNo;
    }

    /**
     * Add Snoozed violation to table
     */
    public long addSnoozedViolationToTable(ViolationDataModel violationDataModelObject) {

        // Same flow as addViolationToTable, but checked against and written to snoozed_violation.
        // The vehicle and licence-expiration fields are not written, because this table has no
        // columns for them.
        Log.d(LOG, "addViolationToTable()");
        // -1 means either that the ID was found by checkIfSnoozedViolationIsPresent or that insert
        // failed.
        long rowNo = -1;

        if (checkIfSnoozedViolationIsPresent(violationDataModelObject
                .getViolationId()) == false) {
            // Should not be already present
            SQLiteDatabase db = this.getWritableDatabase();

            // Wrap in try/finally to prevent DB from remaining open
            try {
                ContentValues values = new ContentValues();

                // The id becomes this table's integer key, exactly as in the main violation table.
                values.put(VIOLATION_ID, violationDataModelObject.getViolationId());
                if (violationDataModelObject.isApproved()) {
                    values.put(VIOLATION_IS_APPROVED, 1);
                } else {
                    Log.d(LOG, "Claim only is false");
                    values.put(VIOLATION_IS_APPROVED, 0);
                }
                values.put(VIOLATION_REJECTED_REASON,
                        violationDataModelObject.getApprovalRejectedReason());
                values.put(VIOLATION_SPOT_ID,
                        violationDataModelObject.getViolationSpotName());
                values.put(VIOLATION_METER_ID,
                        violationDataModelObject.getMeterId());
                values.put(VIOLATION_COURT_ID,
                        violationDataModelObject.getCourtID());
                values.put(LATITUDE,
                        violationDataModelObject.getLatitude());
                values.put(LONGITUDE,
                        violationDataModelObject.getLongitude());
                values.put(VIOLATION_SUB_DOMAIN,
                        violationDataModelObject.getSubDomain());
                values.put(VIOLATION_ISSUED_AT,
                        violationDataModelObject.getIssuedAt());
                // Only the first offense code and, below, the first reason are kept, and an empty
                // list throws from get(0) as in addViolationToTable.
                values.put(VIOLATION_OFFENSE_CODE,
                        violationDataModelObject.getParkingOffenseCodeArrayList().get(0));
                values.put(VIOLATION_NUMBER,
                        violationDataModelObject.getViolationNumber());
                values.put(VIOLATION_TICKET_PREFIX,
                        violationDataModelObject.getTicketPrefix());
                values.put(VIOLATION_REASON, violationDataModelObject
                        .getViolationReasonsArrayList().get(0));
                values.put(VIOLATION_FEE,
                        violationDataModelObject.getViolationFee());
                values.put(VIOLATION_LOCATION,
                        violationDataModelObject.getLocation());
                values.put(VIOLATION_DUE_DATE,
                        violationDataModelObject.getPaymentDueDate());
                values.put(VIOLATION_IMAGE_URL,
                        violationDataModelObject.getViolationImageURL());
                values.put(VIOLATION_IMAGE_MEDIUM_URL,
                        violationDataModelObject.getViolationImageURL_Medium());
                values.put(VIOLATION_STATE,
                        violationDataModelObject.getViolationState());
                values.put(VIOLATION_LICENSE_PLATE_NUMBER,
                        violationDataModelObject.getLicensePlateNumber());
                values.put(VIOLATION_LICENSE_PLATE_STATE_CODE,
                        violationDataModelObject.getLicensePlateStateCode());
                values.put(VIOLATION_METER_ADDRESS,
                        violationDataModelObject.getViolationMeterAddress());
                values.put(VIOLATION_ISSUED_AT_MILLISECONDS,
                        Conversions
                                .convertTimeStringToMilliseconds(violationDataModelObject
                                        .getIssuedAt()));

                // Same meter-group lookup as for the main table; a result of 0 means no group id
                // is written.
                int meterGroupId = getMeterGroupId(violationDataModelObject
                        .getMeterId());

                if (meterGroupId != 0) {
                    values.put(METER_GROUP_ID, meterGroupId);
                }
                // insert row
                rowNo = db.insert(TABLE_SNOOZED_VIOLATION, null, values);
                Log.d(LOG, "Inserted @ " + rowNo);
            } finally {
                db.close();
            }
        }

        return rowNo;
    }

    /**
     * Get meter group id from meter id in meter table
     */
    private int getMeterGroupId(int meterId) {
        // Returns 0 when no meter has this id; for example, meter 12 in group 4 returns 4. The
        // cursor is closed but the connection is not, so the add methods can insert on it
        // afterwards. getReadableDatabase returns the same object as getWritableDatabase unless
        // the database had to be opened read-only.
        int meterGroupId = 0;

        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT " + METER_GROUP_ID + " FROM "
                + TABLE_METER + " WHERE " + METER_ID + "=" + meterId;

        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            meterGroupId = (cursor.getInt(cursor
                    .getColumnIndex(METER_GROUP_ID)));
        }
        cursor.close();

        return meterGroupId;
    }

    /**
     * Check if the violation is present in the table
     */
    public boolean checkIfViolationIsPresent(String violationID) {
        // Binds the id as a string. Because violation_id has integer affinity, '42' matches the
        // stored integer 42. String.valueOf turns a null id into the text 'null', which matches no
        // row, so a null id is reported as absent. The connection is left open for the caller.
        SQLiteDatabase db = this.getReadableDatabase();

        String Query = "Select * from " + TABLE_VIOLATION + " where "
                + VIOLATION_ID + "=?";

        Cursor cursor = db.rawQuery(Query, new String[]{String.valueOf(violationID)});
        if (cursor.moveToFirst()) {
            Log.i("DBHELPHER", "Violation already in table");
        }

        // Calling moveToFirst again gives the same answer as the logging check above, because the
        // cursor has not moved since.
        boolean isPresent = cursor.moveToFirst();
        cursor.close();
        return isPresent;
    }

    /**
     * Check if the Snoozed violation is present in the table
     */
    public boolean checkIfSnoozedViolationIsPresent(String violationID) {
        // Same check against snoozed_violation. One id can be present in both tables, since each
        // add method checks only its own table.
        SQLiteDatabase db = this.getReadableDatabase();

        String Query = "Select * from " + TABLE_SNOOZED_VIOLATION + " where "
                + VIOLATION_ID + "=?";

        Cursor cursor = db.rawQuery(Query, new String[]{String.valueOf(violationID)});
        if (cursor.moveToFirst()) {
            Log.i("DBHELPHER", "Violation already in table");
        }

        boolean isPresent = cursor.moveToFirst();
        cursor.close();
        return isPresent;
    }

    /**
     * Update the state of a violation
     */
    public void updateViolationStatus(String violationID, String violationStatus) {
        // Changes only the state column of the main violation table; snoozed rows are untouched.
        // An unknown id updates zero rows without any signal, and the connection stays open.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();

        // updating row
        values.put(VIOLATION_STATE, violationStatus);
        db.update(TABLE_VIOLATION, values, VIOLATION_ID + "=?",
                new String[]{String.valueOf(violationID)});
    }

    /**
     * Get all Violations from Database
     *
     * @return All violations present in local DB
     */
    public ArrayList<ViolationDataModel> getAllViolations() {
        // Rebuilds every violation, sorted by insert_time in descending order, including the
        // vehicle and licence-expiration fields that the snoozed reader leaves out.
        ArrayList<ViolationDataModel> violationsArrayList = new ArrayList<>();

        String selectQuery = "SELECT  * FROM " + TABLE_VIOLATION + " ORDER BY "
                + VIOLATION_ISSUED_AT_MILLISECONDS + " DESC";
        Log.e(LOG, selectQuery);

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);

        try {
            if (c.moveToFirst()) {
                do {
                    ViolationDataModel violationDataModel = new ViolationDataModel();

                    // The integer key is formatted back to a decimal string, so id 42 returns as
                    // '42', the form that checkIfViolationIsPresent and deleteViolation take.
                    violationDataModel.setViolationId(String.format("%d", c.getInt(c.getColumnIndex(VIOLATION_ID))));

                    // Any stored value other than 1, including 0, maps to not approved.
                    if (c.getInt(c.getColumnIndex(VIOLATION_IS_APPROVED)) == 1) {
                        violationDataModel.setApproved(true);
                    } else {
                        violationDataModel.setApproved(false);
                    }

                    violationDataModel.setApprovalRejectedReason((c.getString(c
                            .getColumnIndex(VIOLATION_REJECTED_REASON))));
                    violationDataModel.setViolationSpotName((c.getString(c
                            .getColumnIndex(VIOLATION_SPOT_ID))));
                    violationDataModel.setMeterId((c.getInt(c
                            .getColumnIndex(VIOLATION_METER_ID))));
                    violationDataModel.setCourtID((c.getString(c
                            .getColumnIndex(VIOLATION_COURT_ID))));
                    violationDataModel.setLatitude((c
                            .getDouble(c.getColumnIndex(LATITUDE))));
                    violationDataModel.setLongitude((c.getDouble(c
                            .getColumnIndex(LONGITUDE))));
                    violationDataModel.setSubDomain((c.getString(c
                            .getColumnIndex(VIOLATION_SUB_DOMAIN))));
                    violationDataModel.setIssuedAt((c.getString(c
                            .getColumnIndex(VIOLATION_ISSUED_AT))));

                    // The single stored offense code becomes a one-element list, matching the
                    // get(0) used when saving.
                    ArrayList<String> tempOffenseCodeList = new ArrayList<String>();
                    tempOffenseCodeList.add(c.getString(c
                            .getColumnIndex(VIOLATION_OFFENSE_CODE)));

                    violationDataModel.setParkingOffenseCodeArrayList(tempOffenseCodeList);

                    violationDataModel.setViolationNumber((c.getString(c
                            .getColumnIndex(VIOLATION_NUMBER))));
                    violationDataModel.setTicketPrefix((c.getString(c
                            .getColumnIndex(VIOLATION_TICKET_PREFIX))));

                    ArrayList<String> tempViolationReasonsArrayList = new ArrayList<String>();
                    tempViolationReasonsArrayList
                            .add((c.getString(c
                                    .getColumnIndex(VIOLATION_REASON))));

                    violationDataModel
                            .setViolationReasonsArrayList(tempViolationReasonsArrayList);
                    violationDataModel.setViolationFee((c.getString(c
                            .getColumnIndex(VIOLATION_FEE))));
                    violationDataModel.setLocation((c.getString(c
                            .getColumnIndex(VIOLATION_LOCATION))));
                    violationDataModel.setPaymentDueDate((c.getString(c
                            .getColumnIndex(VIOLATION_DUE_DATE))));
                    violationDataModel.setViolationImageURL((c.getString(c
                            .getColumnIndex(VIOLATION_IMAGE_URL))));
                    violationDataModel.setViolationImageURL_Medium((c.getString(c
                            .getColumnIndex(VIOLATION_IMAGE_MEDIUM_URL))));
                    violationDataModel.setViolationState((c.getString(c
                            .getColumnIndex(VIOLATION_STATE))));
                    violationDataModel
                            .setLicensePlateNumber((c.getString(c
                                    .getColumnIndex(VIOLATION_LICENSE_PLATE_NUMBER))));
                    violationDataModel.setLicensePlateStateCode((c.getString(c
                            .getColumnIndex(VIOLATION_LICENSE_PLATE_STATE_CODE))));

                    violationDataModel
                            .setViolationMeterAddress((c.getString(c
                                    .getColumnIndex(VIOLATION_METER_ADDRESS))));

                    // The group id is present only when addViolationToTable found a non-zero group
                    // for the meter.
                    violationDataModel.setMeterGroupId(c.getInt(c
                            .getColumnIndex(METER_GROUP_ID)));

                    violationDataModel.setLicensePlateExpirationYear(c.getString(c
                            .getColumnIndex(VIOLATION_LICENSE_PLATE_EXPIRATION_YEAR)));
                    violationDataModel.setLicensePlateExpirationMonth(c.getString(c
                            .getColumnIndex(VIOLATION_LICENSE_PLATE_EXPIRATION_MONTH)));
                    violationDataModel.setVehicleMakeYear(c.getString(c
                            .getColumnIndex(VIOLATION_VEHICLE_MAKE_YEAR)));
                    violationDataModel.setVehicleMakeCode(c.getString(c
                            .getColumnIndex(VIOLATION_VEHICLE_MAKE_CODE)));
                    violationDataModel
                            .setVehicleRegistrationType((c.getString(c
                                    .getColumnIndex(VIOLATION_VEHICLE_REGISTRATION_TYPE))));
                    violationDataModel
                            .setVehicleRegistrationTypeId((c.getInt(c
                                    .getColumnIndex(VIOLATION_VEHICLE_REGISTRATION_TYPE_ID))));
                    violationDataModel
                            .setVehicleBodyType((c.getString(c
                                    .getColumnIndex(VIOLATION_VEHICLE_BODY_TYPE))));
                    violationDataModel
                            .setVehicleBodyTypeId((c.getInt(c
                                    .getColumnIndex(VIOLATION_VEHICLE_BODY_TYPE_ID))));

                    violationsArrayList.add(violationDataModel);
                } while (c.moveToNext());
            }
        } finally {
            c.close();
            db.close();
        }

        return violationsArrayList;
    }

    /**
     * Get all Snoozed Violations from Snoozed Table
     *
     * @return All violations from the table
     */
    public ArrayList<ViolationDataModel> getAllSnoozedViolations() {

        // Reads the same columns as getAllViolations except the vehicle and licence-expiration
        // ones, which this table lacks. Those fields therefore keep whatever a new
        // ViolationDataModel starts with.
        ArrayList<ViolationDataModel> violationsArrayList = new ArrayList<>();

        String selectQuery = "SELECT  * FROM " + TABLE_SNOOZED_VIOLATION + " ORDER BY "
                + VIOLATION_ISSUED_AT_MILLISECONDS + " DESC";
        Log.e(LOG, selectQuery);

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);

        try {
            if (c.moveToFirst()) {
                do {
                    ViolationDataModel violationDataModel = new ViolationDataModel();

                    // Same id formatting as in getAllViolations, so snoozed ids also come back as
                    // decimal strings.
                    violationDataModel.setViolationId(String.format("%d", c.getInt(c.getColumnIndex(VIOLATION_ID))));

                    if (c.getInt(c.getColumnIndex(VIOLATION_IS_APPROVED)) == 1) {
                        violationDataModel.setApproved(true);
                    } else {
                        violationDataModel.setApproved(false);
                    }

                    violationDataModel.setApprovalRejectedReason((c.getString(c
                            .getColumnIndex(VIOLATION_REJECTED_REASON))));
                    violationDataModel.setViolationSpotName((c.getString(c
                            .getColumnIndex(VIOLATION_SPOT_ID))));
                    violationDataModel.setMeterId((c.getInt(c
                            .getColumnIndex(VIOLATION_METER_ID))));
                    violationDataModel.setCourtID((c.getString(c
                            .getColumnIndex(VIOLATION_COURT_ID))));
                    violationDataModel.setLatitude((c
                            .getDouble(c.getColumnIndex(LATITUDE))));
                    violationDataModel.setLongitude((c.getDouble(c
                            .getColumnIndex(LONGITUDE))));
                    violationDataModel.setSubDomain((c.getString(c
                            .getColumnIndex(VIOLATION_SUB_DOMAIN))));
                    violationDataModel.setIssuedAt((c.getString(c
                            .getColumnIndex(VIOLATION_ISSUED_AT))));

                    // As in the main reader, the saved first offense code and the first reason
                    // each become a one-element list.
                    ArrayList<String> tempOffenseCodeList = new ArrayList<String>();
                    tempOffenseCodeList.add(c.getString(c
                            .getColumnIndex(VIOLATION_OFFENSE_CODE)));

                    violationDataModel.setParkingOffenseCodeArrayList(tempOffenseCodeList);

                    violationDataModel.setViolationNumber((c.getString(c
                            .getColumnIndex(VIOLATION_NUMBER))));
                    violationDataModel.setTicketPrefix((c.getString(c
                            .getColumnIndex(VIOLATION_TICKET_PREFIX))));

                    ArrayList<String> tempViolationReasonsArrayList = new ArrayList<String>();
                    tempViolationReasonsArrayList
                            .add((c.getString(c
                                    .getColumnIndex(VIOLATION_REASON))));

                    violationDataModel
                            .setViolationReasonsArrayList(tempViolationReasonsArrayList);
                    violationDataModel.setViolationFee((c.getString(c
                            .getColumnIndex(VIOLATION_FEE))));
                    violationDataModel.setLocation((c.getString(c
                            .getColumnIndex(VIOLATION_LOCATION))));
                    violationDataModel.setPaymentDueDate((c.getString(c
                            .getColumnIndex(VIOLATION_DUE_DATE))));
                    violationDataModel.setViolationImageURL((c.getString(c
                            .getColumnIndex(VIOLATION_IMAGE_URL))));
                    violationDataModel.setViolationImageURL_Medium((c.getString(c
                            .getColumnIndex(VIOLATION_IMAGE_MEDIUM_URL))));
                    violationDataModel.setViolationState((c.getString(c
                            .getColumnIndex(VIOLATION_STATE))));
                    violationDataModel
                            .setLicensePlateNumber((c.getString(c
                                    .getColumnIndex(VIOLATION_LICENSE_PLATE_NUMBER))));
                    violationDataModel.setLicensePlateStateCode((c.getString(c
                            .getColumnIndex(VIOLATION_LICENSE_PLATE_STATE_CODE))));
                    violationDataModel
                            .setViolationMeterAddress((c.getString(c
                                    .getColumnIndex(VIOLATION_METER_ADDRESS))));

                    violationDataModel.setMeterGroupId(c.getInt(c
                            .getColumnIndex(METER_GROUP_ID)));

                    violationsArrayList.add(violationDataModel);

                } while (c.moveToNext());
            }
        } finally {
            c.close();
            db.close();
        }
        return violationsArrayList;
    }

    /**
     * Check whether any violation in the table is no longer in the 'new' state
     *
     * @return Boolean value indicating presence of a processed violation
     */
    public boolean checkViolationStatus() {
        // The comparison is case-sensitive and skips NULL: a row whose state is NULL gives NULL
        // for <> 'new' and does not match, while 'New' or 'claimed' both count. Returns true when
        // at least one such row exists, and leaves the connection open.
        SQLiteDatabase db = this.getReadableDatabase();

        String Query = "Select * from " + TABLE_VIOLATION + " where "
                + VIOLATION_STATE + " <> 'new'";

        Cursor cursor = db.rawQuery(Query, null);
        if (cursor.moveToFirst()) {
            Log.i("DBHELPHER", "Provessed violation is present in the table");
        }
        boolean isPresent = cursor.moveToFirst();
        cursor.close();
        return isPresent;
    }


    /**
     * Get all Violation IDs from Database
     *
     * @return IDs of all violations present in local DB
     */
    public ArrayList<String> getAllViolationIds() {
        // Returns ids only, as decimal strings such as '42', from the main violation table;
        // snoozed ids are not included.
        ArrayList<String> violationsArrayList = new ArrayList<String>();

        String selectQuery = "SELECT " + VIOLATION_ID + " FROM " + TABLE_VIOLATION;
        Log.e(LOG, selectQuery);

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);

        try {
            if (c.moveToFirst()) {
                do {
                    violationsArrayList.add((String.format("%d",c.getInt(c
                            .getColumnIndex(VIOLATION_ID)))));
                } while (c.moveToNext());
            }
        } finally {
            c.close();
            db.close();
        }
        return violationsArrayList;
    }

    /**
     * Delete a violation from the violation table
     *
     * @param violationID Violation ID : Value to be deleted from the local DB
     * @return Number of rows deleted
     */
    public long deleteViolation(String violationID) {
        // Deletes the row whose id matches the bound string, using the same integer-affinity match
        // as checkIfViolationIsPresent. Since the id is the primary key, the result is 1 for an
        // existing id and 0 otherwise. getReadableDatabase normally hands back the writable
        // connection, which lets the delete run. The connection stays open.
        Log.d(LOG, "deleteViolation()" + " for id " + violationID);

        SQLiteDatabase db = this.getReadableDatabase();
        String whereClause = VIOLATION_ID + "= ?";
        String[] whereArgs = new String[]{violationID};
        // delete row
        int rowNo = db.delete(TABLE_VIOLATION, whereClause, whereArgs);

        if (rowNo > 0) {
            Log.d(LOG, "Succesfully deleted violation");
        }

        return rowNo;
    }

    /**
     * Delete all claimed violations from violation table
     * Subset of all violation deletion
     */
    private void deleteClaimedViolationsFromTable() {
        // A violation with a null state is not claimed and is kept. The match is
        // case-insensitive, so "Claimed" and "CLAIMED" are deleted too.
        ArrayList<ViolationDataModel> violationsArrayList = getAllViolations();
        // getAllViolations loads every row and closes the connection. The first deleteViolation
        // below reopens it, and each claimed row is then removed by its own DELETE by id.
        for (ViolationDataModel violationObject : violationsArrayList) {
            if ("claimed".equalsIgnoreCase(violationObject.getViolationState())) {
                deleteViolation(violationObject.getViolationId());
            }
        }
    }

    /**
     * Delete a violation from the snoozed violation table
     *
     * @param violationID Violation ID : Value to be deleted from the local DB
     * @return Number of rows deleted
     */
    public long deleteSnoozedViolation(String violationID) {
        // Same as deleteViolation but against snoozed_violation. Returns 1 when the id was there
        // and 0 when not.
        Log.d(LOG, "deleteViolation()" + " for id " + violationID);

        SQLiteDatabase db = this.getReadableDatabase();
        String whereClause = VIOLATION_ID + "= ?";
        String[] whereArgs = new String[]{violationID};
        // delete row
        int rowNo = db.delete(TABLE_SNOOZED_VIOLATION, whereClause, whereArgs);

        if (rowNo > 0) {
            Log.d(LOG, "Succesfully deleted violation");
        }

        return rowNo;
    }

    /**
     * Get the number of rows present in the given table
     *
     * @return Number of rows in the table
     */
    public long getCount(String tableName) {
        // tableName goes into the query unbound, so it is expected to be one of the table-name
        // constants; an unknown name makes the query throw SQLiteException.
        // DatabaseUtils.queryNumEntries runs SELECT COUNT(*) and returns a long. The connection
        // stays open.
        SQLiteDatabase db = this.getReadableDatabase();

        long rows = DatabaseUtils.queryNumEntries(db, tableName);

        return rows;
    }

    /**
     * Java-serializes any object into a byte array; addMeterToTable passes a meter's spot list.
     * The object and everything it references must be Serializable. Otherwise writeObject throws
     * NotSerializableException, an IOException that is only printed here, and the bytes written so
     * far are still returned.
     */
    private byte[] getByteArrayFromArrayList(Object arrayListObject) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos;
        try {
            oos = new ObjectOutputStream(baos);
            oos.writeObject(arrayListObject);
            // Flush and close drain ObjectOutputStream's internal block buffer into baos.
            // toByteArray is read afterwards so the stored blob holds the whole stream.
            oos.flush();
            oos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return baos.toByteArray();
    }

    /**
     * Delete all municipality, meter group and meter data, and the claimed violations
     */
    public void deleteAllDataInTables() {
        // Empties the municipality, meter group and meter tables completely, then removes only
        // claimed violations. Unclaimed violations and the whole snoozed table are kept. The three
        // deletes run first on the open connection; deleteClaimedViolationsFromTable then closes
        // it and reopens it when a claimed row needs deleting.
        SQLiteDatabase db = this.getReadableDatabase();
        db.delete(TABLE_MUNICIPALITY, null, null);
        db.delete(TABLE_METER_GROUP, null, null);
        db.delete(TABLE_METER, null, null);
        deleteClaimedViolationsFromTable();

    }

    /**
     * Delete all MeterGroups Data
     */
    public void deleteAllDataInMeterGroupTable() {
        // Removes every row but keeps the table, so addMeterGroupDataModelToTable can insert fresh
        // groups with the same ids afterwards.
        SQLiteDatabase db = this.getReadableDatabase();
        db.execSQL("delete from " + TABLE_METER_GROUP);
    }

    /**
     * Delete all Meters Data
     */
    public void deleteAllDataInMeterTable() {
        // Same for meters; their serialized spot lists go with the rows, so the meter list readers
        // return empty lists until meters are added again.
        SQLiteDatabase db = this.getReadableDatabase();
        db.execSQL("delete from " + TABLE_METER);
    }

    /**
     * Delete all Violations Data
     */
    public void deleteAllViolationsFromTable() {
        // Removes every violation whatever its state, unlike the claimed-only cleanup in
        // deleteAllDataInTables. Snoozed rows stay.
        SQLiteDatabase db = this.getReadableDatabase();
        db.execSQL("delete from " + TABLE_VIOLATION);
    }

    /**
     * Delete all Snoozed Violations Data
     */
    public void deleteAllSnoozedViolationsFromTable() {
        // Clears only snoozed_violation; the main violation table is not affected.
        SQLiteDatabase db = this.getReadableDatabase();
        db.execSQL("delete from " + TABLE_SNOOZED_VIOLATION);
    }
}
