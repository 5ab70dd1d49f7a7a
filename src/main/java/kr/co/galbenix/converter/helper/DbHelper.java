package kr.co.galbenix.converter.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.orhanobut.logger.Logger;

import kr.co.galbenix.converter.utils.GlobalAppContext;

/**
 * Keeps one SQLiteOpenHelper for converter.db; getInstance hands out the shared instance.
 */
public class DbHelper {
    public static final String DB_NAME = "converter.db";
    /**
     * Read as major * 10000 + minor * 100 + patch, so 10000 is version 1.0.0.
     */
    public static final int DB_VERSION_INT = 10000;
    /**
     * volatile is needed by the double-checked lock in getInstance, so no thread sees a half-built
     * instance.
     */
    public static volatile DbHelper m_db;

    //db helpers.
    public CustomDBOpenHelper m_customdb_open_helper = null;

    public DbHelper() {
        // Uses the application context, so the helper outlives no activity.
        m_customdb_open_helper = new CustomDBOpenHelper(GlobalAppContext.getApplicationContext());
    }

    public class CustomDBOpenHelper extends SQLiteOpenHelper {

        public CustomDBOpenHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION_INT);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createTables(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int old_version, int new_version) {
            // old_version is encoded as major * 10000 + minor * 100 + patch
            int v1 = old_version / 10000;
            // For example, 10203 gives v1 = 1, v2 = 2, v3 = 3, so "1.2.3".
            int v2 = (old_version / 100) % 100;
            int v3 = old_version % 100;

            String version_old = String.format("%d.%d.%d", v1, v2, v3);
            DBUpdate(db, version_old);
        }

    }

    private void createTables(SQLiteDatabase db) {
        db.beginTransaction();

        //코드별로 테이블을 만들 수 있도록 한다.

        db.setTransactionSuccessful();
        // endTransaction commits only because setTransactionSuccessful ran first; without it the
        // work rolls back.
        db.endTransaction();
    }

    /**
     * @Method Name : DBUpdate
     * @Method description : db update 를 수행한다.
     * @param version_old : 이전 db 버전을 문자열 버전으로 받는다.
     */
    private void DBUpdate(SQLiteDatabase db, String version_old) {
        db.beginTransaction();
        Logger.d("[DBUpdate]");

        //코드별로 테이블을 업데이트 할 수 있도록 한다.

        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * @Method Name : getInstance
     * @Method description : SingleTon 패턴으로 DbHelper Instrance 를 가져온다.
     */
    public static DbHelper getInstance() {
        if (m_db == null) {
            synchronized (DbHelper.class) {
                // Checked again under the lock because another thread may have built it while this
                // one waited.
                if (m_db == null) {
                    m_db = new DbHelper();
                }
            }
        }

        return m_db;
    }

    /**
     * @Method Name : deleteTable
     * @Method description : 테이블의 전체 내용을 삭제한다.
     * @param tablename : 삭제할 테이블명
     */
    public void deleteTable(String tablename) {
        try {
            // A null where clause removes every row but keeps the table; a SQLiteException, such
            // as for a missing table, is ignored.
            rw().delete(tablename, null, null);
        } catch (SQLiteException e) {
            // pass
        }
    }

    /**
     * The first open may create or upgrade the file, running onCreate or onUpgrade.
     */
    public SQLiteDatabase ro() {
        return m_customdb_open_helper.getReadableDatabase();
    }

    public SQLiteDatabase rw() {
        return m_customdb_open_helper.getWritableDatabase();
    }

    public void closeDBManager() {
    }

}
