/*
 * Implements the Room database over three tables: question_list, test_list and the TestQuestion
 * join table, which links them by foreign keys. createOpenHelper builds a RoomOpenHelper whose
 * delegate creates, drops, opens and validates the version 3 schema, and wraps it in the
 * SupportSQLiteOpenHelper made by the configured factory. clearAllTables empties all three tables
 * through that helper's writable database. createInvalidationTracker registers the same three
 * table names for change tracking. questionDAO lazily builds one QuestionDAO_Impl and returns it
 * to every caller.
 */
package fenritra.testmaker.database;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("unchecked")
public final class AppDataBase_Impl extends AppDataBase {
  /**
   * Volatile so that a DAO published inside the synchronized block in questionDAO is seen fully
   * built by threads that take the unsynchronized fast path.
   */
  private volatile QuestionDAO _questionDAO;

  @Override
  public void clearAllTables() {
    // Clearing runs on the writable database and can block, so calls from the main thread are
    // rejected before any work starts.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    // Decides between two ways of keeping foreign keys from failing the deletes: deferral from
    // Lollipop up, or switching checks off below it. The switch-off must happen before
    // beginTransaction because SQLite ignores a change to foreign_keys inside an open transaction.
    final boolean _supportsDeferForeignKeys = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP;
    try {
      if (!_supportsDeferForeignKeys) {
        _db.execSQL("PRAGMA foreign_keys = FALSE");
      }
      super.beginTransaction();
      if (_supportsDeferForeignKeys) {
        // Deferring makes SQLite check foreign keys only at commit, so TestQuestion rows may
        // briefly point at deleted parents; the setting lapses when the transaction ends.
        _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
      }
      // The join table is emptied first, and with all three tables empty at commit no reference is
      // left dangling.
      _db.execSQL("DELETE FROM `TestQuestion`");
      _db.execSQL("DELETE FROM `question_list`");
      _db.execSQL("DELETE FROM `test_list`");
      super.setTransactionSuccessful();
    } finally {
      // endTransaction rolls back if setTransactionSuccessful was not reached, so a failing DELETE
      // leaves all three tables as they were.
      super.endTransaction();
      if (!_supportsDeferForeignKeys) {
        _db.execSQL("PRAGMA foreign_keys = TRUE");
      }
      // A full checkpoint copies the write-ahead log into the main file and VACUUM then shrinks
      // it. VACUUM fails inside a transaction, so it runs only when no outer transaction is still
      // open on this connection.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // The schema has no FTS shadow tables and no views, so both maps are empty and only the three
    // listed tables are watched.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "question_list","test_list","TestQuestion");
  }

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The 3 is the schema version that RoomOpenHelper compares with the version stored in the file
    // to choose between creating, migrating and plain opening.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(3) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // The key columns ___id, __id and _id differ only by underscore count. onValidateSchema
        // repeats every name, type and NOT NULL flag, so a change here must be mirrored there or
        // opening fails validation.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `question_list` (`___id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `question` TEXT, `answer1` TEXT, `answer2` TEXT, `answer3` TEXT, `answer4` TEXT, `rightanswer` INTEGER NOT NULL, `isanswered` INTEGER NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `test_list` (`__id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `title` TEXT, `result` TEXT, `numberofquestions` INTEGER NOT NULL, `testkey` TEXT, `password` TEXT)");
        // TestQuestion holds one row per question placed in a test. Both foreign keys use NO
        // ACTION, so while foreign_keys is on, deleting a referenced test or question is refused
        // rather than cascaded.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `TestQuestion` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `test_id` INTEGER NOT NULL, `question_id_for_test` INTEGER NOT NULL, FOREIGN KEY(`test_id`) REFERENCES `test_list`(`__id`) ON UPDATE NO ACTION ON DELETE NO ACTION , FOREIGN KEY(`question_id_for_test`) REFERENCES `question_list`(`___id`) ON UPDATE NO ACTION ON DELETE NO ACTION )");
        // Indexes on both foreign key columns keep lookups by test or by question, and the checks
        // on parent deletes, from scanning the whole join table.
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_TestQuestion_test_id` ON `TestQuestion` (`test_id`)");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_TestQuestion_question_id_for_test` ON `TestQuestion` (`question_id_for_test`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Row 42 stores the identity hash that RoomOpenHelper reads back on open and compares with
        // the first hash passed to its constructor below. If the two differ, the file is rejected.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '448ec155d43a7a4fc040d9fe295e2f64')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `question_list`");
        _db.execSQL("DROP TABLE IF EXISTS `test_list`");
        _db.execSQL("DROP TABLE IF EXISTS `TestQuestion`");
        // Callbacks hear of the destructive drop only after all three tables are gone.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        mDatabase = _db;
        // foreign_keys is a per-connection setting that SQLite leaves off by default, so it is
        // enabled on every open; without it the TestQuestion references would go unchecked.
        _db.execSQL("PRAGMA foreign_keys = ON");
        // The invalidation tracker is initialised before the user callbacks run, so they receive a
        // connection that is already being tracked.
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Removes FTS sync triggers so that migrations do not fire them; this schema itself
        // declares no FTS tables.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Each Column takes name, type, NOT NULL flag, primary key position (1 for the key, 0
        // otherwise), default value and origin. For example, ___id is INTEGER, NOT NULL and the
        // first key column, matching the CREATE TABLE above.
        final HashMap<String, TableInfo.Column> _columnsQuestionList = new HashMap<String, TableInfo.Column>(8);
        _columnsQuestionList.put("___id", new TableInfo.Column("___id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsQuestionList.put("question", new TableInfo.Column("question", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsQuestionList.put("answer1", new TableInfo.Column("answer1", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsQuestionList.put("answer2", new TableInfo.Column("answer2", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsQuestionList.put("answer3", new TableInfo.Column("answer3", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsQuestionList.put("answer4", new TableInfo.Column("answer4", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsQuestionList.put("rightanswer", new TableInfo.Column("rightanswer", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsQuestionList.put("isanswered", new TableInfo.Column("isanswered", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysQuestionList = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesQuestionList = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoQuestionList = new TableInfo("question_list", _columnsQuestionList, _foreignKeysQuestionList, _indicesQuestionList);
        // TableInfo.read inspects the table actually in the file. Equality compares columns,
        // foreign keys and indices, and the first table that differs ends validation with an
        // Expected/Found message.
        final TableInfo _existingQuestionList = TableInfo.read(_db, "question_list");
        if (! _infoQuestionList.equals(_existingQuestionList)) {
          return new RoomOpenHelper.ValidationResult(false, "question_list(fenritra.testmaker.database.Question).\n"
                  + " Expected:\n" + _infoQuestionList + "\n"
                  + " Found:\n" + _existingQuestionList);
        }
        final HashMap<String, TableInfo.Column> _columnsTestList = new HashMap<String, TableInfo.Column>(6);
        _columnsTestList.put("__id", new TableInfo.Column("__id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTestList.put("title", new TableInfo.Column("title", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTestList.put("result", new TableInfo.Column("result", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTestList.put("numberofquestions", new TableInfo.Column("numberofquestions", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTestList.put("testkey", new TableInfo.Column("testkey", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTestList.put("password", new TableInfo.Column("password", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTestList = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTestList = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoTestList = new TableInfo("test_list", _columnsTestList, _foreignKeysTestList, _indicesTestList);
        final TableInfo _existingTestList = TableInfo.read(_db, "test_list");
        if (! _infoTestList.equals(_existingTestList)) {
          return new RoomOpenHelper.ValidationResult(false, "test_list(fenritra.testmaker.database.Test).\n"
                  + " Expected:\n" + _infoTestList + "\n"
                  + " Found:\n" + _existingTestList);
        }
        final HashMap<String, TableInfo.Column> _columnsTestQuestion = new HashMap<String, TableInfo.Column>(3);
        _columnsTestQuestion.put("_id", new TableInfo.Column("_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTestQuestion.put("test_id", new TableInfo.Column("test_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTestQuestion.put("question_id_for_test", new TableInfo.Column("question_id_for_test", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Only TestQuestion has foreign keys and indices, and they must match the REFERENCES
        // clauses and both CREATE INDEX statements, including the NO ACTION rules and ASC order.
        final HashSet<TableInfo.ForeignKey> _foreignKeysTestQuestion = new HashSet<TableInfo.ForeignKey>(2);
        _foreignKeysTestQuestion.add(new TableInfo.ForeignKey("test_list", "NO ACTION", "NO ACTION", Arrays.asList("test_id"), Arrays.asList("__id")));
        _foreignKeysTestQuestion.add(new TableInfo.ForeignKey("question_list", "NO ACTION", "NO ACTION", Arrays.asList("question_id_for_test"), Arrays.asList("___id")));
        final HashSet<TableInfo.Index> _indicesTestQuestion = new HashSet<TableInfo.Index>(2);
        _indicesTestQuestion.add(new TableInfo.Index("index_TestQuestion_test_id", false, Arrays.asList("test_id"), Arrays.asList("ASC")));
        _indicesTestQuestion.add(new TableInfo.Index("index_TestQuestion_question_id_for_test", false, Arrays.asList("question_id_for_test"), Arrays.asList("ASC")));
        final TableInfo _infoTestQuestion = new TableInfo("TestQuestion", _columnsTestQuestion, _foreignKeysTestQuestion, _indicesTestQuestion);
        final TableInfo _existingTestQuestion = TableInfo.read(_db, "TestQuestion");
        if (! _infoTestQuestion.equals(_existingTestQuestion)) {
          return new RoomOpenHelper.ValidationResult(false, "TestQuestion(fenritra.testmaker.database.TestQuestion).\n"
                  + " Expected:\n" + _infoTestQuestion + "\n"
                  + " Found:\n" + _existingTestQuestion);
        }
        // Reached only when all three tables match their expected shape.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "448ec155d43a7a4fc040d9fe295e2f64", "6653406556a41769c57033028270a630");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The callback above is what drives creation, migration and validation when the helper first
    // opens the file.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  public List<Migration> getAutoMigrations(
      @NonNull Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecsMap) {
    // No automatic migrations are declared, so the list is empty and the spec map is not
    // consulted.
    return Arrays.asList();
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // Empty because there are no automatic migrations needing a spec class.
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // Maps the only DAO to the converter classes its implementation reports needing.
    _typeConvertersMap.put(QuestionDAO.class, QuestionDAO_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public QuestionDAO questionDAO() {
    // Double-checked locking: the unsynchronized read returns the cached DAO cheaply. The second
    // null check inside the lock stops two threads that both saw null from creating two instances.
    if (_questionDAO != null) {
      return _questionDAO;
    } else {
      synchronized(this) {
        if(_questionDAO == null) {
          _questionDAO = new QuestionDAO_Impl(this);
        }
        return _questionDAO;
      }
    }
  }
}
