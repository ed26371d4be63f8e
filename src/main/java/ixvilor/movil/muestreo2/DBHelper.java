/*
 * Wraps the app's SQLite database: the first open creates each table from the declarations map and
 * seeds it from a pipe-separated asset file, and a version upgrade drops those tables and rebuilds
 * them the same way. The rest of the class is a set of query helpers that build SQL text, mostly
 * by joining caller-given table names, ids and clauses into the string, with some methods binding
 * values as ? parameters instead. Write helpers open the writable database, run one statement and
 * in most cases close it again, answering with a row id, a count check or a boolean. Read helpers
 * hand back an open Cursor, or a single value taken from one. Most methods catch SQLiteException
 * (some catch any Exception), print it and turn it into null, false, -1 or an empty result; a few
 * let exceptions reach the caller.
 */
package ixvilor.movil.muestreo2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.text.format.DateFormat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;

public class DBHelper extends SQLiteOpenHelper {

    /**
     * Used only by fillTable, to open seed files from the app's assets during onCreate.
     */
    Context context;
    /**
     * Table name to CREATE statement, refilled on each onCreate and onUpgrade; the iteration order
     * of this map is the order in which tables are created, seeded and dropped.
     */
    Map<String, String> Declarations;
    int counter = 0;
    /**
     * Scratch SQL text shared by both selectDetalles overloads and the two- and three-argument
     * selectFromTable overloads, which each overwrite it before their rawQuery; methods that
     * declare their own local qry hide this field.
     */
    String qry = "";
    /**
     * Identifier column compared with the caller's value in the two-argument getIDFechaCampo; it
     * is read once, when the helper is constructed.
     */
    String fldId = Constants.nomIdentif;

    /**
     * Only stores the arguments; the database file is not opened until the first
     * getWritableDatabase or getReadableDatabase call, which is where SQLiteOpenHelper runs
     * onCreate or onUpgrade.
     */
    public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
        this.context = context;

    }

    /**
     * Runs once, when the database file is first created, and builds every declared table with its
     * seed rows on the connection the helper passes in.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        DBCreation sq;

        try {
            sq = new DBCreation();
            Declarations = sq.getDeclarations();
            // Each entry is handled fully, CREATE first and then seeding, before the next entry is
            // read, so a seed file is only loaded into a table that already exists.
            for (Map.Entry<String, String> entry : Declarations.entrySet()) {
                db.execSQL(entry.getValue());
                // The boolean from fillTable is ignored: a missing seed file, or a seed batch that
                // fails with SQLiteException, leaves that table empty or partly filled while
                // creation goes on with the next table.
                fillTable(db, entry.getKey());   // Rellena tabla desde txt
            }
        } catch (Exception ex) {
            // Any other exception ends the loop here, so tables after the one that failed are
            // neither created nor seeded; the error is only printed.
            ex.printStackTrace();
        }
    }

    /**
     * Rebuilds the schema from scratch when the helper's version number goes up; no data is
     * migrated between versions.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        DBCreation sq;

        try {
            sq = new DBCreation();
            Declarations = sq.getDeclarations();

            for (Map.Entry<String, String> entry : Declarations.entrySet()) {
                // Each table is dropped by its declaration key, so a table name that is no longer
                // in the declarations stays in the file untouched.
                db.execSQL("drop table if exists " + entry.getKey() + ";");
            }
            // Recreating through onCreate also reseeds from the assets, so every row written on
            // the device into the declared tables is gone after an upgrade.
            onCreate(db);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    //**** Nuevos métodos ****
    //Inserta un registro
    public long insertar(List<NameValuePair> pairList) {
        // Writes one row into Constants.table1 from name/value pairs, for example pairs (status,
        // 2) and (fecha, text) become the columns status and fecha of the new row.
        try {
            //abrir base en modo escritura
            SQLiteDatabase bd = getWritableDatabase();

            //Toma en base a nombre y valor y forma un SQL de insert a la tabla.
            ContentValues nuevoRegistro = new ContentValues();

            //Recorrer los parámetros y agregar al insert
            for (int i = 0; i < pairList.size(); i++) {
                // Each value is stored as its toString form, so SQLite column affinity decides the
                // stored type; a pair with a null name or value throws here and the method answers
                // -1.
                nuevoRegistro.put(pairList.get(i).getName().toString(), pairList.get(i).getValue().toString());
            }
            //inserta el registro y devuelve el resultado
            long id = bd.insert(Constants.table1, null, nuevoRegistro);

            // Closing here means the next helper call reopens the database through
            // getWritableDatabase.
            bd.close();

            // SQLiteDatabase.insert already answers -1 when the insert fails, so callers get -1
            // both for that and for a caught exception, and the new row id otherwise.
            return id;
        } catch (Exception ex) {
            ex.printStackTrace();
            return -1;
        }
    }

    //======= Inserta en base a un mapa (omite la clave "id")
    public long insertar(String table, Map<String, String> data) {
        // Unlike the pair-list overload, the caller names the table, and insertOrThrow raises on
        // constraint errors, which the catch below turns into -1.
        try {
            //abrir base en modo escritura
            SQLiteDatabase bd = getWritableDatabase();

            //Toma en base a nombre y valor y forma un SQL de insert a la tabla.
            ContentValues nuevoRegistro = new ContentValues();

            Set<String> claves = data.keySet();

            //Recorrer los parámetros y agregar al insert
            for (String clave : claves) {
                // The id key is dropped so SQLite assigns the row id; the match is exact and
                // case-sensitive, so a key spelled ID or Id is still inserted as a column.
                if (clave.compareTo("id") != 0) {
                    nuevoRegistro.put(clave, data.get(clave));
                }
            }
            //inserta el registro y devuelve el resultado
            long id = bd.insertOrThrow(table, null, nuevoRegistro);

            bd.close();

            return id;
        } catch (Exception ex) {
            ex.printStackTrace();
            return -1;
        }
    }


    public long insertReplace(String table, Map<String, String> data) {
        // Same map handling as insertar, but through replaceOrThrow, so a row that clashes with an
        // existing one on a unique constraint of the table replaces it instead of failing.
        try {
            //abrir base en modo escritura
            SQLiteDatabase bd = getWritableDatabase();

            //Toma en base a nombre y valor y forma un SQL de insert a la tabla.
            ContentValues nuevoRegistro = new ContentValues();

            Set<String> claves = data.keySet();

            //Recorrer los parámetros y agregar al insert
            for (String clave : claves) {
                // Because id is removed, whether a row is replaced depends on the table's other
                // unique columns among the given keys; with none, a new row with a new id is
                // written.
                if (clave.compareTo("id") != 0) {
                    nuevoRegistro.put(clave, data.get(clave));
                }
            }
            //inserta o reemplaza el registro y devuelve el resultado
            long id = bd.replaceOrThrow(table, null, nuevoRegistro);

            bd.close();

            // Row id of the written row, or -1 when SQLite reports a failure or an exception was
            // caught.
            return id;
        } catch (Exception ex) {
            ex.printStackTrace();
            return -1;
        }
    }


    //  Edita un registro
    public boolean modificar(int id, List<NameValuePair> pairList) {
        // Updates the Constants.table1 row whose id matches, setting each pair's name to its value
        // as text.
        try {
            SQLiteDatabase bd = getWritableDatabase();

            ContentValues registroEditado = new ContentValues();

            for (int i = 0; i < pairList.size(); i++) {
                registroEditado.put(pairList.get(i).getName().toString(), pairList.get(i).getValue().toString());
            }
            // The id is an int, so the where clause is plain text such as " id=17" and needs no
            // bound argument.
            int cant = bd.update(Constants.table1, registroEditado, " id=" + id, null);
            bd.close();

            // True only when exactly one row changed: no row with that id gives false, and so
            // would a count above one.
            if (cant == 1)
                return true;
            else
                return false;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    //=== Modificar dato
    public boolean modificar(int id, Map<String, String> data) {
        // Map form of modificar for Constants.table1; unlike insertar, an id key in the map is not
        // skipped and is written as a column like any other.
        try {
            SQLiteDatabase bd = getWritableDatabase();

            ContentValues registroEditado = new ContentValues();

            for (String key : data.keySet()) {
                registroEditado.put(key, data.get(key));
            }
            // The id in the map and the id in the where clause are separate; giving a different id
            // key in the map moves the matched row to that id.
            int cant = bd.update(Constants.table1, registroEditado, " id=" + id, null);

            bd.close();

            if (cant == 1)
                return true;
            else
                return false;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }


    //====== rMetodo GENERAL DE MODIFICAR DATO ======
    public boolean updateWithMap(String table, int id, Map<String, String> data) {
        // Table-agnostic update of the row with the given numeric id, counted as success only when
        // exactly one row changed.
        try {
            SQLiteDatabase bd = getWritableDatabase();

            ContentValues registroEditado = new ContentValues();

            for (String key : data.keySet()) {
                registroEditado.put(key, data.get(key));
            }
            int cant = bd.update(table, registroEditado, " id=" + id, null);

            bd.close();

            if (cant == 1)
                return true;
            else
                return false;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }


    //====== Metodo GENERAL DE MODIFICAR DATO con cualquier Where ======
    public boolean updateWithMap(String table, String where, Map<String, String> data) {
        // The where text is passed to SQLiteDatabase.update as written, without the WHERE keyword
        // and with no arguments, for example "status = 2 AND fecha = '...'".
        try {
            SQLiteDatabase bd = getWritableDatabase();

            ContentValues registroEditado = new ContentValues();

            for (String key : data.keySet()) {
                registroEditado.put(key, data.get(key));
            }
            // A null where updates every row of the table; the method then answers true only if
            // the table held exactly one row.
            int cant = bd.update(table, registroEditado, where, null);

            bd.close();

            // More than one matched row still changes all of them but returns false, so callers
            // that expect a single match can tell the difference.
            if (cant == 1)
                return true;
            else
                return false;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }


    // regresar todos los REGISTROS A ESTATUS 2
    public boolean regresarTodos() {
        // Sets status to 2 on every row of each table in the set; only Constants.table1 is added,
        // so the loop runs once.
        try {
            // tablas
            Set<String> tables = new HashSet<>();
            tables.add(Constants.table1);
            //abrir base en modo escritura
            SQLiteDatabase bd = getWritableDatabase();

            for (String table : tables) {
                // No where clause, so every row of the table is updated regardless of its current
                // status.
                String sql = "update " + table + " SET status = 2";
                bd.execSQL(sql);
            }

            bd.close();

            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }


    /**
     * Loads seed rows from the asset "db/" + table + ".txt": the first line gives the column names
     * separated by |, and each later line gives one row of values. Rows are turned into multi-row
     * INSERT statements of up to 200 rows each, collected in a map, and executed after the whole
     * file has been read. Answers false when the asset can't be read or a statement fails, true
     * otherwise, including for an empty or header-only file.
     */
    public boolean fillTable(SQLiteDatabase db, String table) {
        BufferedReader reader;
        Map<Integer, String> inserts = new HashMap<Integer, String>();
        String insert = "";
        String principio = "";
        try {
            // A missing asset throws IOException from open, which the inner catch turns into false
            // before any SQL runs.
            try (InputStream inputStream = context.getAssets().open("db/" + table + ".txt")) {
                int cont = 0;
                boolean isheader = true;

                // A stream that reports nothing available is treated as an empty file: no
                // statements are built and the method answers true.
                if (inputStream.available() > 0) {
                    reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                    String line;
                    String[] data;

                    while (true) {                     // RECORRE LAS LINEAS DEL ARCHIVO DE TEXTO

                        // Lines are read until readLine returns null at end of file.
                        if (!((line = reader.readLine()) != null))
                            break;

                        // The -1 limit keeps trailing empty fields, so "5|" gives ["5", ""] and
                        // the row still has two values, the second stored as an empty string.
                        data = line.split("\\|", -1);

                        if (isheader) {

                            // The header is turned into "INSERT INTO table ( col1,col2,...)
                            // VALUES " and kept in insert, which every batch starts from.
                            principio = "INSERT INTO " + table + " ( ";
                            for (int i = 0; i < data.length; i++) {
                                // columnas
                                principio = principio + data[i] + ",";
                            }

                            // encabezado del insert, se reutiliza en cada bloque
                            insert = principio.substring(0, principio.length() - 1) + ")  VALUES ";
                            // principio is the statement being built; insert stays fixed as the
                            // prefix to restart from after each batch.
                            principio = insert;
                            isheader = false;
                        } else {

                            // Every value is written as a quoted string literal, so numbers in the
                            // file also go in as text and the column affinity converts them.
                            String row = "(";
                            for (int i = 0; i < data.length; i++) {

                                // The two-character text \*n in the file becomes a real newline,
                                // double quotes are removed, and each single quote is doubled so
                                // the value can sit between quotes: Bob's becomes 'Bob''s'.
                                data[i] = data[i].replace("\\*n", "\n").replace("\"", "").replace("'", "''");

                                row = row + "'" + data[i] + "',";
                            }

                            // The row's last comma is replaced by "),", giving for header
                            // "id|name" and line "1|Bob's" the piece ('1','Bob''s'), appended to
                            // the statement.
                            row = row.substring(0, row.length() - 1) + "),";
                            principio = principio + row;
                            cont++;
                            //  Ejecución por 200
                            if (cont == 200) {
                                // At 200 rows the trailing comma after the last row becomes ";"
                                // and the finished statement is stored under the next key, 1, 2, 3
                                // and so on.
                                principio = principio.substring(0, principio.length() - 1) + ";";
                                inserts.put(inserts.size() + 1, principio);     // agrega sql

                                // Restarting from the header prefix begins the next batch, so 450
                                // data rows give statements of 200, 200 and 50 rows.
                                principio = insert;
                                cont = 0;

                            }
                            //  Ejecución por 200
                        }
                    }

                    // Rows left over after the last full batch form one more statement; when the
                    // row count is an exact multiple of 200, cont is 0 and nothing extra is added.
                    if (cont > 0) {
                        principio = principio.substring(0, principio.length() - 1) + ";";
                        inserts.put(inserts.size() + 1, principio);
                    }


                }
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            //EJECUTA
            for (Integer key : inserts.keySet()) {
                //ejecuta cada arreglo
                db.execSQL(inserts.get(key));
            }

            // Statements run one by one on the connection passed in; a failing batch raises
            // SQLiteException, the remaining batches are skipped and the method answers false,
            // while batches already run stay in the table.
            return true;
        } catch (SQLiteException ex) {
            ex.printStackTrace();
            return false;
        }
    }

    public boolean eliminar(int id) {
        // Deletes the Constants.table1 row with this id; true only when exactly one row was
        // removed, so an id with no row gives false.
        try {

            SQLiteDatabase bd = getWritableDatabase();

            int cant = bd.delete(Constants.table1, " id=" + id, null);
            bd.close();
            if (cant == 1)
                return true;
            else
                return false;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Devuelve lista de opciones para combobox de tablas varias
     *
     * @param tabla Nombre de la tabla.
     * @return Devuelve Cursor
     */
    public Cursor selectFromTabla(String tabla) {
        // The returned cursor has the columns id and name, sorted by the second column; the caller
        // must close it, and it is null if the query failed.
        Cursor fila = null;
        try {


            SQLiteDatabase bd = getWritableDatabase();

            // The table name is placed directly in the SQL, so it must name an existing table that
            // has both id and name columns.
            fila = bd.rawQuery("SELECT id, name from " + tabla + " order by 2", null);


        } catch (SQLiteException ex) {
            ex.printStackTrace();
        }
        return fila;
    }


    /**
     * Devuelve ciclos por terreno
     *
     * @param terreno_id id de terreno
     * @return Devuelve Cursor
     */
    public Cursor SelectCiclos(String terreno_id) {
        // Lists the cycles of one selected field with their crop name; the caller owns and closes
        // the cursor.
        Cursor fila = null;
        try {

            SQLiteDatabase bd = getWritableDatabase();

            // Column aliases Ciclo, Año and Cultivo become the cursor's column names; the inner
            // join leaves out any cycle whose cultivo_id has no row in cultivos. The terreno_id
            // text is inserted unquoted, so it must be a numeric literal.
            fila = bd.rawQuery("SELECT d.id, d.ciclo_id as 'Ciclo', d.ano_produccion as 'Año', cult.name as Cultivo " +
                    "FROM seleccion_terreno_ciclo d " +
                    "INNER JOIN cultivos cult ON d.cultivo_id = cult.id " +
                    "WHERE d.seleccion_terreno_id = " + terreno_id + " order by 2 ", null);

        } catch (SQLiteException ex) {
            ex.printStackTrace();
        }
        return fila;
    }


    /**
     * Devuelve un cursor con datos de ubicación desde la tabla de ubicaciones
     *
     * @param id   id de ubicación.
     * @param tabl id de la tabla ligada
     * @return Devuelve Cursor
     */
    public Cursor selectRecordFromUbicaciones(String id, String tabl) {
        // Both the location id and its table_id must match, since the same id can occur under
        // different table_id values in this table.
        Cursor fila = null;
        try {
            SQLiteDatabase bd = getReadableDatabase();

            // Both arguments are inserted unquoted, so they must be numeric text; a non-numeric
            // value makes rawQuery throw and the method answers null.
            fila = bd.rawQuery("SELECT " +
                    "* FROM " + Constants.cat_ubicaciones_name + " " +
                    "WHERE id = " + id + " " +
                    "AND table_id = " + tabl, null);

        } catch (SQLiteException ex) {
            ex.printStackTrace();
        }
        return fila;
    }


    /**
     * Looks the location up by the configured location-id column instead of id, and does not
     * filter on table_id, so several rows can come back.
     */
    public Cursor selectRecordFromUbicaciones(String id) {
        Cursor fila = null;
        try {
            SQLiteDatabase db = getWritableDatabase();
            fila = db.rawQuery("SELECT " +
                    "* FROM  " + Constants.cat_ubicaciones_name + " " +
                    "  WHERE " + Constants.fld_ubicacion_id + " = " + id, null);

        } catch (SQLiteException ex) {
            ex.printStackTrace();
        }

        return fila;
    }


    //selecciona registro que tenga la clave indicada
    public Cursor selectRecordFromClave(String clave) {
        // Finds rows of Constants.table1 by their clave column; the value is bound as a ?
        // argument, so quotes in it need no escaping.
        Cursor fila = null;
        String tabl = Constants.table1;
        try {
            SQLiteDatabase bd = getWritableDatabase();

            // An exact, case-sensitive text comparison, so leading or trailing spaces in clave
            // make it miss.
            fila = bd.rawQuery(" SELECT * FROM " + tabl + " " +
                    " WHERE clave = ?", new String[]{clave});

        } catch (SQLiteException ex) {
            ex.printStackTrace();
        }
        return fila;
    }


    // Obtiene un caso por su ID
    public Cursor selectRecordFromID(String id) {
        // Returns every column of the Constants.table1 row with this id; the id text goes into the
        // SQL unquoted.
        Cursor fila = null;
        String tabl = Constants.table1;
        try {
            SQLiteDatabase bd = getWritableDatabase();

            fila = bd.rawQuery("SELECT * FROM " + tabl + " " +
                    "WHERE id = " + id, null);

        } catch (SQLiteException ex) {
            ex.printStackTrace();
        }
        return fila;
    }

    // Obtiene un caso por su ID y tabla
    public Cursor selectRecordFromID(String tabl, String id) {
        // Same lookup as the one-argument overload, with the table named by the caller.
        Cursor fila = null;
        try {
            SQLiteDatabase bd = getWritableDatabase();

            fila = bd.rawQuery("SELECT * FROM " + tabl + " " +
                    "WHERE id = " + id, null);

        } catch (SQLiteException ex) {
            ex.printStackTrace();
        }
        return fila;
    }


    //======= Obtiene los detalles del caso ==================
    public Cursor selectDetalles(String tipo, String id) {
        // Builds a display query for one record: "records" and "locations" (in any letter case)
        // get fixed column lists with readable Spanish aliases, and any other tipo is treated as a
        // table name and read with SELECT *. The caller owns and closes the cursor; null means the
        // query failed.
        Cursor fila = null;
        try {
            SQLiteDatabase bd = getWritableDatabase();

            // toUpperCase makes the case labels match regardless of how the caller spells the
            // type.
            switch (tipo.toUpperCase()) {
                case "RECORDS":
                    // The left join keeps records whose location is missing, and the CASE then
                    // shows "(id) " followed by the stored location id, for example "(id) 42". The
                    // inner joins on actions and phenology drop any record whose action or
                    // phenology id has no catalog row, and the status CASE turns 1, 2 and 3 into
                    // Enviado, Por Enviar and Pendiente and anything else into Otro.
                    qry = "SELECT  " +
                            "t.datetime_cel as Fecha_Hora," +
                            " t.datetime_satellite as Hora_Sat," +
                            " CASE WHEN u." + " name IS NOT NULL THEN u." + " name ELSE '(id) ' || " +
                            "t." + Constants.fld_ubicacion_id + "  END as Ubicacion, " +
                            " t.longitude as Longitud," +
                            " t.latitude as Latitud," +
                            " t.accuracy as Precisión," +
                            " t.distance_location as Distancia_a_Trampa," +
                            " CASE WHEN t.status = 1 THEN 'Enviado' " +
                            "WHEN t.status = 2 THEN 'Por Enviar' " +
                            "WHEN t.status = 3 THEN 'Pendiente' ELSE 'Otro' END as Status," +
                            " act.description as Actividad," +
                            " fen.description as Fenologia," +
                            " t.table_id, " +
                            "t.capture as Captura " +
                            "FROM " + Constants.table1 + " as t " +
                            "LEFT JOIN " + Constants.cat_ubicaciones_name + " as u ON t." + Constants.fld_ubicacion_id + " = u.id AND t.table_id = u.table_id " +
                            "INNER JOIN actions as act on act.action_id = t.action_id " +
                            "INNER JOIN phenology as fen on fen.phenology_id = t.phenology_id WHERE t.id = " + id;
                    break;
                case "LOCATIONS":
                    // Location details by id only; unlike the three-argument overload this ignores
                    // table_id, so a repeated id returns one row per table.
                    qry = "SELECT " +
                            " id, " +
                            " name as 'Código', " +
                            " program_id as 'Programa ID', " +
                            " program_name as 'Programa', " +
                            " fld_city_name as 'Campo/Comunidad', " +
                            " trap_type_id as 'Tipo Trampa ID', " +
                            " trap_type_name as 'Tipo Trampa', " +
                            " lure_id as 'Atrayente ID', " +
                            " lure_name as 'Atrayente', " +
                            " problem_id as 'Problema ID', " +
                            " problem_name as 'Problema', " +
                            " latitude as 'Latitud', " +
                            " longitude as 'Longitud', " +
                            " table_id as 'Tabla ID', " +
                            " status " +
                            " FROM locations " +
                            " WHERE id = " + id;
                    break;
                default:
                    // The default case makes tipo a table name and aliases it as t; the id is
                    // inserted unquoted.
                    qry = " SELECT * FROM " + tipo + " as t WHERE id = " + id + " ";
                    break;
            }
            // All three branches end here with the field qry holding the chosen SQL.
            fila = bd.rawQuery(qry, null);

        } catch (SQLiteException ex) {
            ex.printStackTrace();
        }
        return fila;
    }
    //======= Obtiene los detalles del caso ==================


    //======= Obtiene los detalles del caso ==================
    public Cursor selectDetalles(String tipo, String id, String t) {
        // Like the two-argument selectDetalles, with the third argument used only by the
        // "locations" case to require table_id = t.
        Cursor fila = null;
        try {
            SQLiteDatabase bd = getWritableDatabase();

            switch (tipo.toUpperCase()) {
                case "RECORDS":
                    // This record query is the same as in the other overload except that it does
                    // not return the t.table_id column, so callers that read that column must use
                    // the two-argument form.
                    qry = "SELECT  " +
                            "t.datetime_cel as Fecha_Hora," +
                            " t.datetime_satellite as Hora_Sat," +
                            " CASE WHEN u." + " name IS NOT NULL THEN u." + " name ELSE '(id) ' || " +
                            "t." + Constants.fld_ubicacion_id + "  END as Ubicacion, " +
                            " t.longitude as Longitud," +
                            " t.latitude as Latitud," +
                            " t.accuracy as Precisión," +
                            " t.distance_location as Distancia_a_Trampa," +
                            " CASE WHEN t.status = 1 THEN 'Enviado' " +
                            "WHEN t.status = 2 THEN 'Por Enviar' " +
                            "WHEN t.status = 3 THEN 'Pendiente' ELSE 'Otro' END as Status," +
                            " act.description as Actividad," +
                            " fen.description as Fenologia," +
                            "t.capture as Captura " +
                            "FROM " + Constants.table1 + " as t " +
                            "LEFT JOIN " + Constants.cat_ubicaciones_name + " as u ON t." + Constants.fld_ubicacion_id + " = u.id AND t.table_id = u.table_id " +
                            "INNER JOIN actions as act on act.action_id = t.action_id " +
                            "INNER JOIN phenology as fen on fen.phenology_id = t.phenology_id WHERE t.id = " + id;
                    break;
                case "LOCATIONS":
                    // With both id and table_id fixed, at most the matching location rows for that
                    // pair come back.
                    qry = "SELECT " +
                            " id, " +
                            " name as 'Código', " +
                            " program_id as 'Programa ID', " +
                            " program_name as 'Programa', " +
                            " fld_city_name as 'Campo/Comunidad', " +
                            " trap_type_id as 'Tipo Trampa ID', " +
                            " trap_type_name as 'Tipo Trampa', " +
                            " lure_id as 'Atrayente ID', " +
                            " lure_name as 'Atrayente', " +
                            " problem_id as 'Problema ID', " +
                            " problem_name as 'Problema', " +
                            " latitude as 'Latitud', " +
                            " longitude as 'Longitud', " +
                            " table_id as 'Tabla ID', " +
                            " status " +
                            " FROM locations " +
                            " WHERE id = " + id + " AND table_id = " + t;
                    break;
                default:
                    // The third argument is not applied in the default case; only id filters the
                    // named table.
                    qry = " SELECT * FROM " + tipo + " as t WHERE id = " + id + " ";
                    break;
            }

            fila = bd.rawQuery(qry, null);

        } catch (SQLiteException ex) {
            ex.printStackTrace();
        }
        return fila;
    }
    //======= Obtiene los detalles del caso ==================


    //Ejecuta una consulta con los campos y id especificados y devuelve el cursor, o null si falla
    public Cursor selectRecordFromID(HashSet<String> campos, String table, String id) {
        // Reads only the named columns of one row; the answer is null both when the query fails
        // and when it can't be built.
        try {
            SQLiteDatabase bd = getWritableDatabase();

            String QryCampos = " SELECT ";

            // HashSet iteration order is unspecified, so the cursor's column order can differ
            // between calls; read values by column name, not by position.
            for (String cfld : campos) {
                QryCampos += cfld + ",";
            }
            // Strips the last comma, so {"id","name"} gives " SELECT id,name "; with an empty set
            // it cuts the T of SELECT instead, rawQuery throws and the method answers null.
            QryCampos = QryCampos.substring(0, QryCampos.length() - 1) + " ";

            // The id is appended unquoted after "WHERE id = ".
            return bd.rawQuery(QryCampos + "FROM " +
                    table + " " +
                    "WHERE id = " + id, null);

        } catch (SQLiteException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    //Obtiene los IDs segun status
    public Cursor selectClavesPorStatus(int status) {
        // Lists each distinct muestra_id_padre of Constants.table1 rows with the given status,
        // returned under the column name id; a NULL parent forms its own row.
        Cursor fila = null;
        try {
            SQLiteDatabase bd = getWritableDatabase();

            // The status is an int, so it is written into the SQL as a plain number.
            fila = bd.rawQuery("SELECT DISTINCT(muestra_id_padre) as id " +
                    "FROM " + Constants.table1 + " t " +
                    "WHERE t.status = " + status, null);

        } catch (SQLiteException ex) {
            ex.printStackTrace();
        }
        return fila;
    }

    //Obtiene los IDs de acuerdo a fecha y campo/id
    public Cursor getIDFechaCampo(String fecha, String Valor) {
        // Finds Constants.table1 ids for one date and one value of the fldId column; fecha is
        // bound as an argument, so it must match the stored date text exactly.
        Cursor fila = null;
        String tabl = Constants.table1;
        try {
            SQLiteDatabase bd = getWritableDatabase();

            // Valor is inserted unquoted, so it must be numeric text unless the caller adds its
            // own quotes.
            fila = bd.rawQuery("SELECT id from " + tabl + " WHERE fecha = ? AND " + fldId + " = " + Valor, new String[]{fecha});

        } catch (SQLiteException ex) {
            ex.printStackTrace();
        }
        return fila;
    }

    //Obtiene los IDs de acuerdo a fecha y id
    public Cursor getIDFechaCampo(String fecha, String Valor, String status) {
        // Same date filter, but matched on muestra_id_padre and a status, and returning only the
        // newest matching id.
        Cursor fila = null;
        String tabl = Constants.table1;
        try {
            SQLiteDatabase bd = getWritableDatabase();

            // ORDER BY 1 DESC sorts by the id column, so LIMIT 1 keeps the largest id, for example
            // 57 out of 12, 40 and 57.
            fila = bd.rawQuery("SELECT id from " + tabl + " WHERE fecha = ? AND muestra_id_padre = " + Valor + " AND status = " + status + " ORDER BY 1 DESC LIMIT 1 ", new String[]{fecha});

        } catch (SQLiteException ex) {
            ex.printStackTrace();
        }
        return fila;
    }


    //Obtiene los IDs de acuerdo a fecha y id dentro de una tabla específica
    public Cursor getIDFechaCampo(String tabla, String fecha, String Valor, String status) {
        // Same as the three-argument overload with the table chosen by the caller.
        Cursor fila = null;
        try {
            SQLiteDatabase bd = getWritableDatabase();
            fila = bd.rawQuery("SELECT id from " + tabla + " WHERE fecha = ? AND muestra_id_padre = " + Valor + " AND status = " + status + " ORDER BY 1 DESC LIMIT 1 ", new String[]{fecha});

        } catch (SQLiteException ex) {
            ex.printStackTrace();
        }
        return fila;
    }


    /**
     * Lists detail ids of Constants.table2 under one parent, narrowed by extra equality filters,
     * all passed as bound arguments.
     */
    public Cursor getIDDetalleVerif(String VerificacionID, Map<String, String> filtros) {
        Cursor fila = null;
        // The parent id is the first argument in args, matching the first ? in the SQL; the
        // filters append theirs after it in the same order as their placeholders.
        String qry = " SELECT id from " + Constants.table2 + " WHERE muestra_id_padre = ? ";
        List<String> args = new ArrayList<>();
        args.add(VerificacionID);
        try {
            SQLiteDatabase bd = getWritableDatabase();

            // Each map key becomes " AND key = ? " and its value is appended to args, so {status:
            // "1"} adds " AND status = ? " and "1".
            qry += getFiltrosFromMap(filtros, args);
            fila = bd.rawQuery(qry, args.toArray(new String[0]));

        } catch (SQLiteException ex) {
            ex.printStackTrace();
        }
        return fila;
    }


    /**
     * Finds the id of the catalog row whose name matches valor ignoring case and surrounding
     * spaces. Answers the id as text, "" when nothing matches, and "-1" when SQLite fails.
     */
    public String getIDPorValor(String tabla, String valor) {
        String id = "";
        try {
            SQLiteDatabase bd = getWritableDatabase();

            // id is the default key column; Constants.mapCatalogosID can name a different one for
            // a given table.
            String fld = "id";
            //Verifica si la tabla tiene un campo con otro nombre pra el ID
            try {
                // The lookup sits in its own try so that any exception from it falls back to id
                // instead of failing the whole method.
                fld = Constants.mapCatalogosID.get(tabla);
            } catch (Exception ex) {
                fld = "id";
            }

            // A table missing from the map gives null, which also falls back to id.
            fld = (fld == null) ? "id" : fld;

            // Both sides are compared lowercased and trimmed: "  Maíz " finds a row named "maíz".
            // SQLite lower() only changes ASCII letters, while Java toLowerCase changes all
            // letters, so names with uppercase accented letters may not match.
            Cursor fila = bd.rawQuery("SELECT " + fld + " FROM " + tabla + " WHERE lower(trim(name)) = ? LIMIT 1 ", new String[]{valor.toLowerCase().trim()});

            // LIMIT 1 gives at most one row, so the loop sets id at most once.
            if (fila.moveToFirst()) {
                do {
                    id = fila.getString(0);
                } while (fila.moveToNext());
            }
            fila.close();

            bd.close();
        } catch (SQLiteException ex) {
            ex.printStackTrace();
            id = "-1";
        }
        return id;
    }


    /**
     * Matches valor against the column fld, lowercased and trimmed on both sides, but always
     * answers the id column of that row; "" for no match, "-1" on failure.
     */
    public String getIDPorValor(String tabla, String valor, String fld) {
        String id = "";
        try {
            SQLiteDatabase bd = getWritableDatabase();
            // The value is lowercased in Java and again in SQL; fld is placed in the SQL as
            // written, so it must be a column of the table.
            Cursor fila = bd.rawQuery("SELECT id from " + tabla + " WHERE lower(trim(" + fld + ")) = lower(trim(?)) LIMIT 1 ", new String[]{valor.toLowerCase().trim()});
            if (fila.moveToFirst()) {
                do {
                    id = fila.getString(0);
                } while (fila.moveToNext());
            }
            bd.close();
        } catch (SQLiteException ex) {
            ex.printStackTrace();
            id = "-1";
        }
        return id;
    }


    /**
     * Returns the chosen column of the first row whose name equals the given name exactly,
     * including case; the name is bound, and the caller closes the cursor.
     */
    public Cursor getCursorByName(String tabla, String name, String campo) {
        Cursor fila = null;
        try {
            SQLiteDatabase bd = getWritableDatabase();

            // campo goes into the select list as written, so it can be a single column or a comma
            // list.
            fila = bd.rawQuery("SELECT " + campo + " from " + tabla + " WHERE name = ? LIMIT 1 ", new String[]{name});

        } catch (SQLiteException ex) {
            ex.printStackTrace();
        }
        return fila;
    }


    /**
     * Reads the name of the row with the given id, answering "" when no row matches and "-1" when
     * the query fails.
     */
    public String getValorPorID(String tabla, String id) {
        String valor = "";
        try {
            SQLiteDatabase bd = getWritableDatabase();


            // The id is inserted unquoted; LIMIT 1 makes the loop below run at most once.
            Cursor fila = bd.rawQuery("SELECT name from " + tabla + " WHERE id = " + id + " LIMIT 1 ", null);

            if (fila.moveToFirst()) {
                do {
                    valor = fila.getString(0);
                } while (fila.moveToNext());
            }

            bd.close();
        } catch (SQLiteException ex) {
            ex.printStackTrace();
            valor = "-1";
        }
        return valor;
    }


    /**
     * Same as the two-argument getValorPorID but reading the column given by campo, which is
     * placed in the SQL as written.
     */
    public String getValorPorID(String tabla, String id, String campo) {
        String valor = "";
        try {
            SQLiteDatabase bd = getWritableDatabase();


            Cursor fila = bd.rawQuery("SELECT " + campo + " from " + tabla + " WHERE id = " + id + " LIMIT 1 ", null);

            if (fila.moveToFirst()) {
                do {
                    valor = fila.getString(0);
                } while (fila.moveToNext());
            }

            bd.close();
        } catch (SQLiteException ex) {
            ex.printStackTrace();
            valor = "-1";
        }
        return valor;
    }

    /**
     * Finds a production unit's company name through empresa_id; "" when the unit or its company
     * doesn't exist, "-1" on failure.
     */
    public String getEmpresaFromUP(String up_id) {
        String empresa = "";
        try {
            SQLiteDatabase bd = getWritableDatabase();
            // The inner join returns no row when the unit's empresa_id has no match in
            // cat_empresas, which leaves the answer as "".
            Cursor fila = bd.rawQuery("SELECT cat_empresas.name FROM cat_empresas INNER JOIN cat_unidad_produccion ON " +
                    "cat_unidad_produccion.empresa_id = cat_empresas.id WHERE cat_unidad_produccion.id = " + up_id + " LIMIT 1 ", null);

            if (fila.moveToFirst()) {
                do {
                    empresa = fila.getString(0);
                } while (fila.moveToNext());
            }

            bd.close();
        } catch (SQLiteException ex) {
            ex.printStackTrace();
            empresa = "-1";
        }
        return empresa;
    }


    /**
     * Runs any single statement that returns no rows; true unless SQLite throws.
     */
    public boolean execute(String qry) {
        try {
            SQLiteDatabase bd = getWritableDatabase();
            bd.execSQL(qry);
            bd.close();
        } catch (SQLiteException ex) {
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    //Ejecuta un "INSERT INTO tabla (campos) VALUES (valores)" recibido del servidor con los valores
    //como parámetros: texto entre comillas, NULL o un número. Cualquier otra sentencia se rechaza.
    public boolean insertFromQuery(String tabla, String qry) {
        // The whole text must be one INSERT into exactly the table given (matched
        // case-insensitively), with a column list made only of letters, digits, underscores,
        // spaces and commas, then VALUES (...) and an optional semicolon; anything else gives
        // false before the database is opened.
        Matcher m = Pattern.compile("(?is)\\s*INSERT\\s+INTO\\s+" + Pattern.quote(tabla)
                + "\\s*\\(([\\w\\s,]+)\\)\\s*VALUES\\s*\\((.*)\\)\\s*;?\\s*").matcher(qry);
        // matches() requires the pattern to cover the whole string, so a second statement after
        // the VALUES list can't get through.
        if (!m.matches()) {
            return false;
        }
        // Group 2 is greedy and runs to the last closing parenthesis, so parentheses inside quoted
        // values stay part of the list.
        String valores = m.group(2);
        // Each value is a single-quoted string with quotes doubled inside, the word NULL, or a run
        // of digits and dots with an optional sign, followed by a comma or the end of the list.
        Matcher v = Pattern.compile("(?i)\\s*(?:'((?:[^']|'')*)'|(NULL|[-+]?[\\d.]+))\\s*(?:,|$)").matcher(valores);
        List<String> args = new ArrayList<>();
        // Each step matches one value at the current position and moves to where that match ended;
        // a match always takes at least one character, so the loop advances until the list is used
        // up.
        for (int at = 0; at < valores.length(); at = v.end()) {
            // lookingAt anchors the match at the start of the region, so any text that is not a
            // valid value, such as a function call, stops with false.
            if (!v.region(at, valores.length()).lookingAt()) {
                return false;
            }
            // For VALUES ('it''s', NULL, 3.5) the arguments are "it's", a SQL NULL and the text
            // "3.5"; numbers are bound as text and converted by the column affinity.
            args.add(v.group(1) != null ? v.group(1).replace("''", "'")
                    : v.group(2).equalsIgnoreCase("NULL") ? null : v.group(2));
        }
        // The number of values must equal the number of columns: "a, b" against three values gives
        // false.
        if (args.size() != m.group(1).split(",").length) {
            return false;
        }
        try {
            SQLiteDatabase bd = getWritableDatabase();
            // The accepted columns are reused as written, and every value goes in through a ?
            // placeholder, so "(a, b, c)" becomes "VALUES (?,?,?)" with the parsed arguments.
            bd.execSQL("INSERT INTO " + tabla + " (" + m.group(1) + ") VALUES ("
                    + TextUtils.join(",", Collections.nCopies(args.size(), "?")) + ")", args.toArray());
            bd.close();
        } catch (SQLiteException ex) {
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Same query as selectFromTabla: columns id and name, ordered by the name column.
     */
    public Cursor selectFromTable(String tabla) {
        Cursor fila = null;

        try {
            SQLiteDatabase bd = getWritableDatabase();

            fila = bd.rawQuery("SELECT id, name from " + tabla + " order by 2", null);

        } catch (SQLiteException ex) {
            ex.printStackTrace();
        }
        return fila;
    }

    /**
     * Lists the varieties of one crop ordered by name; cultivo_id is inserted unquoted.
     */
    public Cursor getVariedades(String cultivo_id) {
        Cursor fila = null;

        try {
            SQLiteDatabase bd = getWritableDatabase();

            fila = bd.rawQuery("SELECT id, name from variedades WHERE cultivo_id = " + cultivo_id + " order by 2", null);

        } catch (SQLiteException ex) {
            ex.printStackTrace();
        }
        return fila;
    }

    /**
     * Returns id and name of the given table ordered by name, with the same shape as
     * selectFromTable.
     */
    public Cursor getQuimicos(String tabla) {
        Cursor fila = null;

        try {
            SQLiteDatabase bd = getWritableDatabase();

            fila = bd.rawQuery("SELECT id,name from " + tabla + " order by 2", null);

        } catch (SQLiteException ex) {
            ex.printStackTrace();
        }
        return fila;
    }


    /**
     * Option list query with per-table rules; the boolean only picks this overload and is not
     * read.
     */
    public Cursor selectFromTable(String tabla, boolean estimacion) {
        Cursor fila = null;

        try {
            SQLiteDatabase bd = getWritableDatabase();

            // The table name is compared uppercased, so "cat_modulos_nueva" in any letter case
            // takes the first branch.
            switch (tabla.toUpperCase()) {
                case "CAT_MODULOS_NUEVA":
                    // Each label is prefixed with the punto value, for example punto 3 and name
                    // Riego give "3 - Riego", sorted by punto and then by that label; status is
                    // returned as a third column.
                    qry = "SELECT id, punto || ' - ' || name as name, status FROM " + tabla + " ORDER BY punto,2 ";
                    break;

                default:
                    // Rows with a NULL name are left out so every option has a label.
                    qry = "SELECT id, name from " + tabla + " WHERE name IS NOT NULL order by 2";

                    // When the table has an orden column it sorts first, and name breaks ties;
                    // existsColumn runs its own zero-row query to find out.
                    if (existsColumn(tabla, "orden"))
                        qry = "SELECT id, name from " + tabla + " WHERE name IS NOT NULL order by orden, 2";
                    break;
            }

            fila = bd.rawQuery(qry, null);

        } catch (SQLiteException ex) {
            ex.printStackTrace();
        }

        return fila;
    }

    /**
     * The order argument is placed in the select list, not in an ORDER BY, for example ("actions",
     * "description") gives "SELECT action_id as id, description FROM actions".
     */
    public Cursor selectFromTable(String tabla, String order) {
        Cursor fila = null;

        try {
            SQLiteDatabase bd = getReadableDatabase();

            // phenology and actions keep their key in differently named columns, so those are
            // aliased to id and callers can read id from any catalog.
            switch (tabla.toUpperCase()) {
                case "PHENOLOGY":
                    qry = "SELECT phenology_id as id, " + order + " FROM " + tabla;
                    break;

                case "ACTIONS":
                    qry = "SELECT action_id as id, " + order + " FROM " + tabla;
                    break;

                default:
                    // Other tables get only the given text as the select list, with no id column
                    // added.
                    qry = "SELECT " + order + " FROM " + tabla;
            }

            fila = bd.rawQuery(qry, null);

        } catch (SQLiteException ex) {
            ex.printStackTrace();
        }

        return fila;
    }

    /**
     * Same query as the two-argument overload followed by the where text, which must carry its own
     * WHERE keyword or be empty.
     */
    public Cursor selectFromTable(String tabla, String order, String where) {
        Cursor fila = null;

        try {
            SQLiteDatabase bd = getReadableDatabase();

            switch (tabla.toUpperCase()) {
                case "PHENOLOGY":
                    qry = "SELECT phenology_id as id, " + order + " FROM " + tabla;
                    break;

                case "ACTIONS":
                    qry = "SELECT action_id as id, " + order + " FROM " + tabla;
                    break;

                default:
                    qry = "SELECT " + order + " FROM " + tabla;
            }
            // A space separates the table name from the clause, so "WHERE status = 1" can be
            // passed as is.
            qry += " " + where;
            fila = bd.rawQuery(qry, null);

        } catch (SQLiteException ex) {
            ex.printStackTrace();
        }

        return fila;
    }

    /**
     * Cursor with one row and the column Cuenta; when estimacion is true only rows with status 1
     * are counted.
     */
    public Cursor getCountFromTable(String tabla, boolean estimacion) {
        Cursor fila = null;

        try {
            String af = "";

            // WHERE 1 = 1 lets this optional filter start with AND whether or not it is present.
            if (estimacion)
                af = " AND status = 1 ";

            SQLiteDatabase bd = getReadableDatabase();

            fila = bd.rawQuery("SELECT COUNT(1) AS Cuenta FROM " + tabla + " WHERE 1 = 1 " + af, null);

        } catch (SQLiteException ex) {
            ex.printStackTrace();
        }

        return fila;
    }

    //Obtiene el número de registros de la tabla
    public int getCountFromTable(String tabla, String where) {
        // The where text must start with AND or be empty, for example " AND status = 2"; the
        // answer is the count, or 0 when the query fails.
        String qry = "SELECT COUNT(1) AS Cuenta FROM " + tabla + " WHERE 1 = 1 " + where;
        SQLiteDatabase db = getReadableDatabase();
        int cont = 0;

        // Opening the database happens before this try, so an error there reaches the caller
        // instead of giving 0.
        try {
            Cursor cursor = db.rawQuery(qry, null);
            if (cursor.moveToFirst()) {
                do {
                    cont = cursor.getInt(0);
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (SQLiteException ex) {
            ex.printStackTrace();
        }
        return cont;
    }


    /**
     * Devuelve lista de puntos cercanos a la ubicación actual.
     * Permite determinar si se está a cierta distancia de los puntos registrados.
     *
     * @param lat Latitud actual
     * @param lon Longitud actual
     * @return Devuelve Cursor con la información de la ubicación.
     */
    public Cursor getNearlyPoints(Double lat, Double lon) {
        // Cursor of locations inside a latitude/longitude box around the given point, leaving out
        // locations that already have records with status 1 or 2.
        Double meters = 111000.0;

        Double Var1Meters = Constants.distLat;
        Double Var2Meters = Constants.distLon;

        // About 111000 meters make one degree of latitude, so a configured 555 m gives a
        // half-width of 0.005 degrees; the same divisor is used for longitude.
        Double dLat = Var1Meters / meters;
        Double dLon = Var2Meters / meters;

        String loca = Constants.cat_ubicaciones_name;
        Cursor cursor = null;

        try {
            SQLiteDatabase bd = getWritableDatabase();

            // The box test uses BETWEEN on raw degrees, so it is a rectangle rather than a circle,
            // and the point's coordinates are written into the SQL as Java number text.
            cursor = bd.rawQuery("SELECT " + Constants.fld_ubicacion_id +
                            ", name, longitud, latitud " +
                            "FROM " + loca +
                            // SOLO VALIDA ZONA A CIERTA DISTANCIA
                            " WHERE  " +
                            "longitud BETWEEN (" + lon + " - " + dLon + " ) AND (" + lon + " + " + dLon + " )  AND  " +
                            "latitud BETWEEN (" + lat + " - " + dLat + " ) AND (" + lat + " + " + dLat + " )  AND  " +
                            // EXCLUYE PUNTOS QUE YA TIENEN REGISTROS CON STATUS 1 O 2
                            Constants.fld_ubicacion_id + " NOT IN (" +
                            " SELECT DISTINCT (CASE WHEN muestra_id_padre IS NULL THEN 0 ELSE muestra_id_padre END) AS mid " +
                            "FROM " + Constants.table1 + " WHERE " + Constants.table1 + ".status IN (1,2) ) ",
                    null);
        } catch (SQLiteException ex) {
            ex.printStackTrace();
        }

        return cursor;
    }


    /**
     * Same box search as the two-argument overload, returning id, name, coordinates and table_id,
     * but excluding only locations that already have records with status 1 or 2 on today's date.
     */
    public Cursor getNearlyPoints(Double lat, Double lon, boolean dummy) {
        Double meters = 111000.0;

        Double Var1Meters = Constants.distLat;
        Double Var2Meters = Constants.distLon;

        Double dLat = Var1Meters / meters;
        Double dLon = Var2Meters / meters;

        String loca = Constants.cat_ubicaciones_name;
        Cursor cursor = null;

        try {
            SQLiteDatabase bd = getWritableDatabase();

            // A location is identified by id and table_id joined with a dash, for example id 12 in
            // table 3 gives "12-3", and it is left out when a record of today carries the same
            // pair.
            cursor = bd.rawQuery("SELECT " +
                            "id, " +
                            "name, " +
                            "longitud, " +
                            "latitud, " +
                            "table_id " +
                            "FROM " + loca +
                            " WHERE  " +
                            "longitud BETWEEN (" + lon + " - " + dLon + " ) AND (" + lon + " + " + dLon + " )  AND  " +
                            "latitud BETWEEN (" + lat + " - " + dLat + " ) AND (" + lat + " + " + dLat + " )  AND  " +
                            "id || '-' || table_id NOT IN " +
                            "(" +
                            " SELECT DISTINCT location_id || '-' || table_id FROM  " +
                            Constants.table1 + " WHERE  fecha = '" + DateFormat.format("yyyy-MM-dd", new Date()).toString() + "' " +
                            " AND status BETWEEN 1 AND 2" +
                            ") ",
                    null);
        } catch (SQLiteException ex) {
            ex.printStackTrace();
        }

        return cursor;
    }


    /**
     * Generic select with an optional column list and a filter that must begin with AND or be
     * empty, since it follows "WHERE 1 = 1".
     */
    public Cursor SelectFromTabla(String tabla, String campos, String filtro) {
        Cursor fila = null;
        // A null or empty column list selects every column.
        campos = (campos == null || campos.compareTo("") == 0) ? "*" : campos;
        String qry = "SELECT " + campos + " FROM " + tabla + " WHERE 1 = 1 " + filtro;

        try {
            SQLiteDatabase bd = getWritableDatabase();

            fila = bd.rawQuery(qry, null);

        } catch (SQLiteException ex) {
            ex.printStackTrace();
        }

        return fila;
    }


    /**
     * Same as the three-argument overload, with an optional ORDER BY clause that is skipped when
     * orden is null.
     */
    public Cursor SelectFromTabla(String tabla, String campos, String filtro, String orden) {
        Cursor fila = null;
        campos = (campos == null || campos.compareTo("") == 0) ? "*" : campos;
        String qry = "SELECT " + campos + " FROM " + tabla + " WHERE 1 = 1 " + filtro;

        if (orden != null)
            qry += " ORDER BY  " + orden;

        try {
            SQLiteDatabase bd = getWritableDatabase();

            fila = bd.rawQuery(qry, null);

        } catch (SQLiteException ex) {
            ex.printStackTrace();
        }

        return fila;
    }

    public Cursor getColumns() {


        Cursor cursor = null;
        String qry = " PRAGMA table_info('" + Constants.table1 + "')";

        try {

            SQLiteDatabase bd = getWritableDatabase();
            cursor = bd.rawQuery(qry, null);

        } catch (SQLiteException ex) {
            ex.printStackTrace();
        }

        return cursor;
    }


    /**
     * Cursor holding the count of detail rows under one visit, with extra filters bound as
     * arguments.
     */
    public Cursor getCountDetalle(String VisitID, Map<String, String> filtros) {
        Cursor fila = null;
        // VisitID is written into the SQL, while the filter values travel in args, so args holds
        // only the filter values in placeholder order.
        String qry = " SELECT count(1) FROM " + Constants.table2 + " WHERE muestra_id_padre = " + VisitID;
        List<String> args = new ArrayList<>();

        try {
            SQLiteDatabase bd = getWritableDatabase();
            qry += getFiltrosFromMap(filtros, args);
            fila = bd.rawQuery(qry, args.toArray(new String[0]));

        } catch (SQLiteException ex) {
            ex.printStackTrace();
        }

        return fila;
    }


    public Cursor getColumns(String tabl) {
        Cursor cursor = null;
        String qry = " PRAGMA table_info('" + tabl + "')";

        try {
            SQLiteDatabase bd = getWritableDatabase();
            cursor = bd.rawQuery(qry, null);
        } catch (SQLiteException ex) {
            ex.printStackTrace();
        }

        return cursor;
    }

    /**
     * Comma-joined column names of a table, for example " id, name, status"; "" when the table has
     * no columns or doesn't exist.
     */
    public String getColumns(String tabl, boolean text) {
        String cursor = "";
        String qry = " PRAGMA table_info('" + tabl + "')";

        try {
            SQLiteDatabase bd = getReadableDatabase();
            Cursor fila = bd.rawQuery(qry, null);

            if (fila.moveToFirst()) {
                do {
                    // Each name is preceded by a space and followed by a comma, which is why the
                    // result starts with a space.
                    cursor += " " + fila.getString(fila.getColumnIndex("name")) + ",";
                } while (fila.moveToNext());
                // Only the final comma is removed, and only when at least one column was read.
                cursor = cursor.substring(0, cursor.length() - 1);
            }

        } catch (SQLiteException ex) {
            ex.printStackTrace();
        }

        return cursor;
    }

    /**
     * Runs any query text as given with no arguments; the caller closes the cursor.
     */
    public Cursor getCursorFromQuery(String qry) {
        Cursor cursor = null;
        try {
            SQLiteDatabase bd = getWritableDatabase();
            cursor = bd.rawQuery(qry, null);
        } catch (SQLiteException ex) {
            ex.printStackTrace();
        }

        return cursor;
    }


    /**
     * Lists the app's tables by name, skipping the two tables SQLite and Android keep for
     * themselves; the constant 1 fills the first column.
     */
    public Cursor getTablesFromDatabase() {
        Cursor cursor = null;
        String qry = "";
        SQLiteDatabase bd = null;
        try {
            bd = getWritableDatabase();
            qry = "SELECT 1, name FROM sqlite_master WHERE type='table' " +
                    "AND name NOT IN ('android_metadata','sqlite_sequence') " +
                    "ORDER BY name";
            cursor = bd.rawQuery(qry, null);
        } catch (SQLiteException ex) {
            ex.printStackTrace();
        }

        return cursor;
    }


    /**
     * Like the no-argument overload, narrowed to tables whose names contain any of the given
     * substrings.
     */
    public Cursor getTablesFromDatabase(HashSet<String> h) {
        Cursor cursor = null;
        String qry = "";
        SQLiteDatabase bd = null;

        try {
            String filtros = "(";
            List<String> args = new ArrayList<>();
            bd = getWritableDatabase();
            qry = "SELECT 1, name FROM sqlite_master WHERE type='table' " +
                    "AND name NOT IN ('android_metadata','sqlite_sequence') ";

            // Each substring becomes "name LIKE ?" with %s% as its argument, so "cat" matches
            // cat_empresas and cat_modulos_nueva; LIKE ignores ASCII case, and % or _ inside a
            // substring act as wildcards.
            for (String s : h) {
                filtros += "name LIKE ? OR ";
                args.add("%" + s + "%");
            }

            // An empty set adds no condition and no arguments, so every app table is listed.
            if (!h.isEmpty()) {
                filtros = filtros.substring(0, filtros.length() - 3);  //Se eliminan los últimos 3 caracteres ("OR ")
                filtros += ")";
                qry = "SELECT 1, name FROM sqlite_master WHERE type='table' " +
                        "AND name NOT IN ('android_metadata','sqlite_sequence')  AND " + filtros;
            }

            // The filter ends with ")" and the unfiltered text ends with a space, so ORDER BY can
            // be appended directly in both cases.
            qry += "ORDER BY name";

            cursor = bd.rawQuery(qry, args.toArray(new String[0]));
        } catch (SQLiteException ex) {
            ex.printStackTrace();
        }

        return cursor;
    }


    /**
     * Verification points for one production-unit type, with the name returned as Nombre;
     * tipo_up_id is inserted unquoted.
     */
    public Cursor getPuntosVerificacion(String tipo_up_id) {
        Cursor cursor = null;
        String qry = "SELECT id, name as Nombre FROM cat_puntos_verif WHERE tipo_up_id = " + tipo_up_id + " ORDER BY name ";
        SQLiteDatabase bd = null;

        try {
            bd = getWritableDatabase();
            cursor = bd.rawQuery(qry, null);
        } catch (SQLiteException ex) {
            ex.printStackTrace();
        }

        return cursor;
    }


    /**
     * Verifications of one point ordered by name; punto_verif_id is inserted unquoted.
     */
    public Cursor getVerificaciones(String punto_verif_id) {
        Cursor cursor = null;
        String qry = "SELECT id, name FROM cat_verificaciones WHERE punto_verif_id = " + punto_verif_id + " ORDER BY name ";
        SQLiteDatabase bd = null;

        try {
            bd = getWritableDatabase();
            cursor = bd.rawQuery(qry, null);
        } catch (SQLiteException ex) {
            ex.printStackTrace();
        }

        return cursor;
    }

    /**
     * Verifications of a module and question type, labeled "punto - name" and ordered by punto and
     * then the label.
     */
    public Cursor getVerificacionesPorModuloYTipo(String modulo_id, String tipo_cuestion_id) {
        Cursor cursor = null;
        String qry = "SELECT id, punto || ' - ' || name  as name FROM cat_verificaciones_nueva WHERE modulo_id = " + modulo_id + " AND tipo_cuestion_id = " + tipo_cuestion_id + " ORDER BY punto ASC, 2";
        SQLiteDatabase bd = null;

        try {
            bd = getWritableDatabase();
            cursor = bd.rawQuery(qry, null);
        } catch (SQLiteException ex) {
            ex.printStackTrace();
        }

        return cursor;
    }


    /**
     * Observations of one verification, with the observacion column returned as Nombre.
     */
    public Cursor getObservaciones(String verificacion_id) {
        Cursor cursor = null;
        String qry = "SELECT id, observacion as Nombre FROM cat_observaciones WHERE verificacion_id = " + verificacion_id + " ORDER BY name ";
        SQLiteDatabase bd = null;

        try {
            bd = getWritableDatabase();
            cursor = bd.rawQuery(qry, null);
        } catch (SQLiteException ex) {
            ex.printStackTrace();
        }

        return cursor;
    }


    /**
     * id and name of any catalog, in the table's stored order, with name returned as Nombre.
     */
    public Cursor getCursorCatalogo(String tabla) {
        Cursor cursor = null;
        String qry = "SELECT id, name as Nombre FROM " + tabla;
        SQLiteDatabase bd = null;

        try {
            bd = getWritableDatabase();
            cursor = bd.rawQuery(qry, null);
        } catch (SQLiteException ex) {
            ex.printStackTrace();
        }

        return cursor;
    }


    /**
     * funcion is the name of an SQL aggregate put before (fecha), for example MIN or MAX, giving
     * the earliest or latest date of Constants.table1.
     */
    public String getDateLimit(String funcion) {
        Cursor cursor;
        String qry = "SELECT " + funcion + "(fecha) as Fecha FROM " + Constants.table1;
        String fecha = null;
        SQLiteDatabase bd;

        try {
            bd = getWritableDatabase();
            cursor = bd.rawQuery(qry, null);

            // An aggregate over no rows gives one row holding NULL.
            if (cursor.moveToFirst() && !cursor.isNull(0))
                fecha = cursor.getString(0);
            else // devuelve fecha actual
            {
                // The fallback is today's date from the device clock, in the same yyyy-MM-dd text
                // form.
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                Calendar calobj = Calendar.getInstance();
                fecha = df.format(calobj.getTime()).toString();
            }

        } catch (SQLiteException ex) {
            // null only when SQLite fails; an empty table gives today instead.
            fecha = null;
            ex.printStackTrace();
        }

        return fecha;
    }


    /**
     * Builds filters with values quoted inline, for example {status: "2"} gives " AND status = '2'
     * "; an empty map gives "".
     */
    public String getFiltrosFromMap(Map<String, String> filtros) {
        String res = "";
        if (filtros.size() > 0) {
            for (String x : filtros.keySet()) {
                // Each value is wrapped in single quotes without escaping, so a value containing a
                // quote ends the literal early and the SQL fails.
                res += " AND " + x + " = '" + filtros.get(x) + "' ";
            }
        }
        return res;
    }

    /**
     * Bound-parameter version: appends a ? for each filter and adds the value to args in the same
     * iteration, keeping placeholders and arguments in the same order.
     */
    private String getFiltrosFromMap(Map<String, String> filtros, List<String> args) {
        String res = "";
        for (String x : filtros.keySet()) {
            res += " AND " + x + " = ? ";
            args.add(filtros.get(x));
        }
        return res;
    }

    /**
     * Details of one visit that carry an observation, with module and verification names; the
     * caller closes the cursor.
     */
    public Cursor getDetallesFromVisita(String visita_id) {
        Cursor cursor = null;
        // The WHERE keeps only rows with tipo_observacion_id 2, so both CASE columns show the
        // stored observation and recommendation. The inner join with cat_unidad_produccion selects
        // nothing from it but still drops visits whose production unit is missing.
        String qry = "SELECT VD.fechaHora as Fecha," +
                "CM.name as 'Módulo'," +
                "CV.name as 'Verificación'," +
                "CASE WHEN VD.tipo_observacion_id = 1 THEN 'OK' ELSE VD.observacion END as 'Observación', " +
                "CASE WHEN VD.tipo_observacion_id = 1 THEN 'N/A' ELSE VD.recomendacion END as 'Recomendación' " +
                " FROM " + Constants.table1 + " AS V " +
                "INNER JOIN " + Constants.table2 + " AS VD ON VD.muestra_id_padre = V.id " +
                "INNER JOIN cat_verificaciones_nueva AS CV ON VD.verificacion_id = CV.id " +
                "INNER JOIN cat_unidad_produccion AS CUP ON V.unidad_produccion_id = CUP.id " +
                "INNER JOIN cat_modulos_nueva AS CM ON VD.modulo_id = CM.id " +
                "WHERE V.id = " + visita_id + " AND VD.tipo_observacion_id = 2 ";
        SQLiteDatabase bd;

        try {
            bd = getReadableDatabase();
            cursor = bd.rawQuery(qry, null);
        } catch (SQLiteException ex) {
            ex.printStackTrace();
        }

        return cursor;
    }


    //Obtiene el número de registros con el status indicado
    public int getNumRegistrosPorStatus(String table, int status) {
        // Number of distinct muestra_id_padre values among rows with the given status; NULL
        // parents are not counted by COUNT(DISTINCT).
        int num = 0;

        String sql = "SELECT COUNT(DISTINCT muestra_id_padre) FROM " + table + " AS t  Where t.status = " + String.valueOf(status);
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;


        // There is no try here, so a failing query reaches the caller as an exception.
        cursor = db.rawQuery(sql, null);

        if (cursor.moveToFirst()) {
            num = cursor.getInt(0);
        }
        cursor.close();
        db.close();
        return num;
    }


    //Devuelve el query para crear la tabla de catálogo indicada
    public String getCreateQryCatalogos(String nomTabla) {
        // Builds, without running it, a CREATE TABLE IF NOT EXISTS statement for a catalog with
        // key, label, order_by and status columns.
        String qry = " CREATE TABLE IF NOT EXISTS " + nomTabla + " ( ";
        String flds = "", pk = "", desc = "";
        // phenology and actions use their own key names and a description label; other tables get
        // id and name.
        switch (nomTabla.toUpperCase()) {
            case "PHENOLOGY":
                pk = "phenology_id";
                desc = "description";
                break;

            case "ACTIONS":
                pk = "action_id";
                desc = "description";
                break;

            default:
                pk = "id";
                desc = "name";
                break;
        }

        // For "actions" this gives " CREATE TABLE IF NOT EXISTS actions ( action_id integer
        // primary key, description text,order_by int,status int)".
        flds = pk + " integer primary key, " +
                desc + " text," +
                "order_by int," +
                "status int";

        qry += flds + ")";
        return qry;
    }


    //Obtiene todos los detalles de la visita e id especifico
    public Cursor getAllDetallesWithMainId(String id) {
        // Every Constants.table2 row whose muestra_id_padre equals the given id, which is inserted
        // unquoted.
        Cursor cursor = null;
        String qry = "SELECT * FROM " + Constants.table2 + " WHERE muestra_id_padre = " + id;
        SQLiteDatabase db = null;

        try {
            db = getReadableDatabase();
            cursor = db.rawQuery(qry, null);
        } catch (SQLiteException ex) {
            ex.printStackTrace();
        }

        return cursor;
    }

    //Obtiene el número de detalles con el id especifico y, si se indica, el status
    public int getCountDetallesWithMainId(String tabla, String campo, String id, String addon) {
        // -1 means the query failed; otherwise the count, 0 included.
        int cuenta = -1;
        String qry = "SELECT count(1) as cuenta FROM " + tabla + " WHERE " + campo + " = " + id;

        // A null addon counts rows of every status; otherwise status must equal the addon text,
        // for example "1".
        if (addon != null)
            qry += " AND status = " + addon;
        try {
            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = db.rawQuery(qry, null);
            if (cursor.moveToFirst())
                cuenta = cursor.getInt(0);
        } catch (SQLiteException ex) {
            ex.printStackTrace();
        }

        return cuenta;
    }


    //Obtiene todos los detalles de la visita e id especifico si se indica
    public Cursor getAllDetallesWithMainId(String tabla, String id, String campo, boolean addon) {
        // All rows whose campo equals id, limited to status 1 when addon is true.
        Cursor cursor = null;
        String qry = "SELECT * FROM " + tabla + " WHERE " + campo + " = " + id;

        if (addon)
            qry += " AND status = 1 ";

        SQLiteDatabase db = null;

        try {
            db = getReadableDatabase();
            cursor = db.rawQuery(qry, null);
        } catch (SQLiteException ex) {
            ex.printStackTrace();
        }

        return cursor;
    }


    //Obtiene todos los detalles de la visita e id y status especificos
    public Cursor getAllDetallesWithMainId(String tabla, String id, String campo, String status) {
        // All rows whose campo equals id and whose status equals the given text; both values are
        // inserted unquoted.
        Cursor cursor = null;
        String qry = "SELECT * FROM " + tabla + " WHERE " + campo + " = " + id;

        qry += " AND status = " + status;

        SQLiteDatabase db = null;

        try {
            db = getReadableDatabase();
            cursor = db.rawQuery(qry, null);

        } catch (SQLiteException ex) {
            ex.printStackTrace();
        }

        return cursor;
    }


    /**
     * Every column of the row with this id, opened through the writable database; getAllWithId
     * runs the same query through the readable one.
     */
    public Cursor getWithId(String tabla, String id) {
        Cursor cursor = null;
        String qry = " SELECT * FROM " + tabla + " WHERE id = " + id;

        try {
            SQLiteDatabase bd = getWritableDatabase();
            cursor = bd.rawQuery(qry, null);
        } catch (SQLiteException ex) {
            ex.printStackTrace();
        }

        return cursor;
    }


    //Obtiene el número de detalles contenidos en la visita
    public int getCuentaDetallesFromMain(String visita_id) {

        // Detail count for a visit read by the column name cuenta; a COUNT query always returns
        // one row, so the else branch sets 0 only defensively.
        int num = 0;

        String sql = "SELECT count(1) as cuenta FROM " + Constants.table2 + " WHERE muestra_id_padre = " + visita_id;
        Cursor cursor = null;

        try {
            SQLiteDatabase db = getReadableDatabase();

            cursor = db.rawQuery(sql, null);

            if (cursor.moveToFirst()) {
                num = cursor.getInt(cursor.getColumnIndex("cuenta"));
            } else {
                num = 0;
            }

        } catch (SQLiteException ex) {
            ex.printStackTrace();
        }

        return num;
    }


    //Metodo GENERICO que actualiza un caso dependiendo de un mapa con filtros
    public boolean updateFromMap(String tabla, Map<String, String> data, Map<String, String> filtros) {
        // Generic UPDATE whose values and filters are both bound, returning true once the
        // statement has run whether or not any row matched.
        try {
            SQLiteDatabase bd = getWritableDatabase();
            // Each data key becomes " key = ?," and its value is added to args first, so the SET
            // placeholders come before the filter placeholders.
            String qry = "UPDATE " + tabla + " SET ";
            List<String> args = new ArrayList<>();
            for (String key : data.keySet()) {
                qry += " " + key + " = ?,";
                args.add(data.get(key));
            }
            // For data {status: "1"} and filters {id: "7"} the final text is "UPDATE t SET  status
            // = ? WHERE 1 = 1  AND id = ? " with args ["1", "7"].
            qry = qry.substring(0, qry.length() - 1) + " WHERE 1 = 1 ";
            // An empty filter map adds nothing, so the update applies to every row of the table.
            qry += getFiltrosFromMap(filtros, args);
            // execSQL reports no row count, so true only says the statement ran; an empty data map
            // leaves "SET" with nothing after it and the statement fails, giving false.
            bd.execSQL(qry, args.toArray());
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }


    //Obtiene un registro con el ID especificado
    public Cursor getAllWithId(String tabla, String id) {
        // Every column of the row with this id from the readable database.
        Cursor cursor = null;
        String qry = "SELECT * FROM " + tabla + " WHERE id = " + id;

        try {
            SQLiteDatabase db = getReadableDatabase();
            cursor = db.rawQuery(qry, null);
        } catch (SQLiteException ex) {
            ex.printStackTrace();
        }

        return cursor;
    }

    /**
     * Value of one column from the first row matching every filter, or "" when nothing matches.
     */
    public String getColumnValueFromTable(String table, String columna, Map<String, String> filtros) {
        String qry = " SELECT " + columna + " FROM " + table + " WHERE 1 = 1 ";
        String valor = "";
        List<String> args = new ArrayList<>();
        // Filter values are bound in key order, so {up_id: "4", status: "1"} adds " AND up_id = ?
        // AND status = ?" with the two values.
        for (String key : filtros.keySet()) {
            qry += " AND " + key + " = ?";
            args.add(filtros.get(key));
        }
        SQLiteDatabase bd = getReadableDatabase();
        Cursor cursor = bd.rawQuery(qry, args.toArray(new String[0]));

        // The column is looked up by the same name that was selected, so columna has to be a plain
        // column name; an expression would not be found by that name.
        if (cursor.moveToFirst())
            valor = cursor.getString(cursor.getColumnIndex(columna));
        cursor.close();

        return valor;
    }


    public Cursor checkSeguimiento(String up_id) {
        // Open follow-up entries of a production unit, with date, module, point, observation and
        // recommendation; null when there are none.
        Cursor cursor = null;
        try {
            // An entry counts as open when fecha_final is NULL or an empty string.
            String qry = " SELECT vdh.id, vdh.fecha_inicio as 'Fecha Inicio', cm.name as 'Módulo', " +
                    "cv.punto as 'Punto', vdh.observacion as 'Observación', vdh.recomendacion as 'Recomendación' " +
                    "FROM visitas_detalle_historial vdh " +
                    "INNER JOIN cat_verificaciones_nueva cv ON vdh.verificacion_id = cv.id " +
                    "INNER JOIN cat_modulos_nueva cm ON cv.modulo_id = cm.id " +
                    "WHERE vdh.up_id = " + up_id + " " +
                    "AND (vdh.fecha_final IS NULL OR vdh.fecha_final = '' OR vdh.fecha_final = null) ";
            SQLiteDatabase db = getReadableDatabase();
            cursor = db.rawQuery(qry, null);

            // The cursor comes back already on its first row, so callers read that row before
            // moving on; an empty cursor is closed here and null returned instead.
            if (cursor.moveToFirst())
                return cursor;
            cursor.close();
            return null;

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }


    public Cursor getSeguimiento(String up_id) {
        // Same open-entry filter as checkSeguimiento, returning only verification id, observation
        // and recommendation, with the cursor already positioned on its first row.
        Cursor cursor = null;
        try {
            String qry = " SELECT vdh.verificacion_id, vdh.observacion, vdh.recomendacion " +
                    "FROM visitas_detalle_historial vdh " +
                    "WHERE vdh.up_id = " + up_id + " " +
                    "AND (vdh.fecha_final IS NULL OR vdh.fecha_final = '' OR vdh.fecha_final = null) ";

            SQLiteDatabase db = getReadableDatabase();
            cursor = db.rawQuery(qry, null);

            // An empty result returns null without closing its cursor; a loop that starts with
            // moveToNext on the returned cursor would skip the first row.
            if (cursor.moveToFirst())
                return cursor;
            else
                return null;

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }


    /**
     * NUEVOS MÉTODOS PARA ENTUBADO
     */
    public int getStatusForCaso(String id) {
        // Reads estatus_caso_id for one location; 0 when no row matches or the query fails.
        int status = 0;
        String qry = "SELECT estatus_caso_id AS estatus " +
                "FROM " + Constants.cat_ubicaciones_name + " WHERE " + Constants.fld_ubicacion_id + " = " + id;

        try {
            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = db.rawQuery(qry, null);

            if (cursor.moveToFirst())
                status = cursor.getInt(cursor.getColumnIndex("estatus"));

        } catch (SQLiteException ex) {
            ex.printStackTrace();
        }

        return status;
    }


    /**
     * Obtiene la info de un registro en un punto dado si se encuentra enviado
     *
     * @param id    punto
     * @param table tabla a consultar
     * @return valor de tipo Cursor
     */
    public Cursor getInfoCasoFromTable(String id, String table) {
        // Returns the row with this id only when its status is above 1, with the cursor on that
        // row, or null otherwise.
        Cursor cursor = null;
        String qry = "SELECT * FROM " + table + " WHERE id = " + id + " AND status > 1 ";

        try {
            SQLiteDatabase bd = getReadableDatabase();
            cursor = bd.rawQuery(qry, null);

            if (cursor.moveToFirst())
                return cursor;
            else
                return null;

        } catch (SQLiteException ex) {
            ex.printStackTrace();
        }

        return null;
    }


    /**
     * Same status rule as getInfoCasoFromTable but matched on muestreo_id, so several rows can
     * come back.
     */
    public Cursor getInfoCasoFromTable2(String id, String table) {
        Cursor cursor = null;
        String qry = "SELECT * FROM " + table + " WHERE muestreo_id = " + id + " AND status > 1 ";

        try {
            SQLiteDatabase bd = getReadableDatabase();
            cursor = bd.rawQuery(qry, null);

            if (cursor.moveToFirst())
                return cursor;
            else
                return null;

        } catch (SQLiteException ex) {
            ex.printStackTrace();
        }

        return null;
    }


    /**
     * Obtiene el valor dado el ID, la tabla padre y la tabla ligada
     *
     * @param id         identificador del registro de la tabla
     * @param tabla_padre Tabla principal de donde se obtendrá el ID
     * @param tabla_hija    Tabla ligada
     * @param campo_relac campo que liga ambas tablas
     * @return valor de tipo Cursor
     */
    public Cursor getInfoCasoFromDetallesTable(String id, String tabla_padre, String tabla_hija, String campo_relac) {
        // Child rows with status 1 or more whose link column points to the parent row with this
        // id.
        Cursor cursor = null;
        // For parent visitas, child detalles and link visita_id this reads "SELECT detalles.* FROM
        // detalles INNER JOIN visitas on detalles.visita_id = visitas.id WHERE visitas.id = 5 AND
        // detalles.status >= 1".
        String qry = "SELECT " + tabla_hija + ".* FROM " + tabla_hija + " INNER JOIN " + tabla_padre + " on " + tabla_hija + "." + campo_relac + " = " + tabla_padre +
                ".id  WHERE " + tabla_padre + ".id = " + id + " AND " + tabla_hija + ".status >= 1 ";

        try {
            SQLiteDatabase bd = getReadableDatabase();
            cursor = bd.rawQuery(qry, null);
            if (cursor.moveToFirst())
                return cursor;
            else
                return null;
        } catch (SQLiteException ex) {
            ex.printStackTrace();
        }

        return null;
    }


    /**
     * @param id         identificador de la muestra padre
     * @param tabla_hija Tabla de donde se obtendrá el ID
     * @param fld        campo que liga ambas tablas
     * @return valor de tipo Cursor
     */
    public Cursor getAllMuestrasWithMuestraPadre(String id, String tabla_hija, String fld) {
        // Child rows whose fld equals the parent id and whose status is 1 or more, without joining
        // the parent table; null when there are none.
        Cursor cursor = null;
        String qry = "SELECT " + tabla_hija + ".* FROM " + tabla_hija +
                " WHERE " + tabla_hija + "." + fld + " = " + id + " AND " + tabla_hija + ".status >= 1 ";

        try {
            SQLiteDatabase bd = getReadableDatabase();
            cursor = bd.rawQuery(qry, null);

            if (cursor.moveToFirst())
                return cursor;
            else
                return null;
        } catch (SQLiteException ex) {
            ex.printStackTrace();
        }

        return null;
    }


    /**
     * @param tabla Tabla origen
     * @param campo campo filtro
     * @param ID    identificador del filtro
     * @return valor de tipo Cursor
     */
    public Cursor getResumenFromDetalles(String tabla, String campo, String ID) {
        // Averages for one of four fixed tables, returned with the cursor on its single row; for
        // the last two cases campo is not used.
        Cursor cursor = null;
        String qry3 = "";

        // A String switch is case-sensitive, and any other table name leaves qry3 empty.
        switch (tabla) {
            case "detalles_estimacion_cosecha":
                // These first two cases have no GROUP BY, so they always return one row, with NULL
                // averages when nothing matches, and never return null for an empty match.
                qry3 = "SELECT " +
                        " AVG(altura_planta) as prom_altura, " +
                        " AVG(altura_insercion) as prom_altura_insercion, " +
                        " AVG(num_nudos) as prom_nudos, " +
                        " AVG(num_ramas) as prom_ramas, " +
                        " AVG(num_of_sanos) as prom_or_frutales_sanos, " +
                        " AVG(num_of_danados) as prom_or_frutales_danados, " +
                        " AVG(num_of_totales) as prom_or_frutales, " +
                        " AVG(num_of_semilla) as prom_organos_semilla " +
                        " FROM " +
                        " " + tabla +
                        " WHERE " +
                        " " + campo + " = " + ID;
                break;

            case "detalles_evaluacion_tecnica":
                qry3 = "SELECT " +
                        " AVG(altura) as prom_altura, " +
                        "AVG(nudos) as prom_nudos, " +
                        "AVG(hojas) as prom_hojas, " +
                        "AVG(ramas) as prom_ramas " +
                        "FROM " +
                        " " + tabla +
                        " WHERE " +
                        " " + campo + " = " + ID;
                break;

            // Grouped by evaluacion_tecnica_id, so an evaluation without station rows gives no row
            // and the method returns null.
            case "resumen_estacion":
                // plantas_ha is the average plant count times 10000, so an average of 4.5 gives
                // 45000.
                qry3 = "SELECT " +
                        " AVG(re.num_plantas) AS prom_plantas, " +
                        "(AVG(re.num_plantas) * 10000) as plantas_ha, " +
                        "AVG(re.prom_altura) AS prom_altura, " +
                        "AVG(re.prom_nudos) AS prom_nudos, " +
                        "AVG(re.prom_hojas) AS prom_hojas, " +
                        "AVG(re.prom_ramas) AS prom_ramas, " +
                        "AVG(re.prom_atipicas) AS prom_atipicas, " +
                        "AVG(re.prom_enfermas) AS prom_enfermas, " +
                        "AVG(re.prom_arvenses) AS prom_arvenses, " +
                        "AVG(re.prom_hembras_lp) AS prom_hembras_lp, " +
                        "AVG(re.prom_hembras_er) AS prom_hembras_er, " +
                        "AVG(re.prom_machos_lp) AS prom_machos_lp, " +
                        "AVG(re.prom_polinizadas) AS prom_polinizadas " +

                        "  FROM " +
                        "        evaluacion_tecnica et " +
                        "   INNER JOIN " +
                        "        " + "resumen_estacion re ON et.id = re.evaluacion_tecnica_id " +
                        "   WHERE re.evaluacion_tecnica_id = " + ID + " " +
                        "GROUP BY " +
                        " re.evaluacion_tecnica_id";
                break;

            case "resumen_estacion_cosecha":
                // area_cosechar multiplies the average productive plants times 10000 by the
                // averages of healthy fruit organs and seeds: 3, 2 and 5 give 3 × 10000 × 2 × 5 =
                // 300000.
                qry3 = "SELECT " +
                        " AVG(rec.num_plantas) as prom_plantas, " +
                        "AVG(rec.num_plantas_productivas) as prom_p_productivas, " +
                        "AVG(rec.num_plantas_improductivas) as prom_p_improductivas, " +
                        "AVG(rec.num_plantas_acamadas) as prom_acamadas, " +
                        "AVG(dec.altura_planta) as prom_altura, " +
                        "AVG(dec.altura_insercion) as prom_altura_insercion, " +
                        "AVG(dec.num_ramas) as prom_ramas, " +
                        "AVG(dec.num_nudos) as prom_nudos, " +
                        "AVG(dec.num_of_sanos) as prom_or_frutales_sanos, " +
                        "AVG(dec.num_of_danados) as prom_or_frutales_danados, " +
                        "AVG(dec.num_of_totales) as prom_or_frutales, " +
                        "AVG(dec.num_of_semilla) as prom_organos_semilla, " +
                        "(AVG(rec.num_plantas_productivas) * 10000) as plantas_ha, " +
                        "(AVG(rec.num_plantas_productivas) * 10000) *  AVG(dec.num_of_sanos) * AVG(dec.num_of_semilla) as area_cosechar  " +
                        "  FROM " +
                        "        resumen_estacion_cosecha rec " +
                        "   INNER JOIN " +
                        "        detalles_estimacion_cosecha dec ON rec.id = dec.resumen_estacion_cosecha_id " +
                        "   WHERE rec.estimacion_cosecha_id = " + ID + " " +
                        "GROUP BY " +
                        " dec.estimacion_cosecha_id";
                break;
        }

        try {
            SQLiteDatabase bd = getReadableDatabase();
            cursor = bd.rawQuery(qry3, null);

            // Returning the cursor on its first row lets callers read the summary without moving
            // it.
            if (cursor.moveToFirst()) {
                return cursor;
            } else {
                return null;
            }

        } catch (SQLiteException ex) {
            ex.printStackTrace();
        }

        return null;
    }


    //Metodo GENERICO que actualiza el status de un caso dependiendo de los IDs especificados
    public boolean updateStatusWithIds(String tabla, String status, String IDs) {
        // IDs is a ready comma list such as "3,5,9" placed inside IN (...); true when at least one
        // row changed.
        int filas = 0;
        try {
            SQLiteDatabase bd = getWritableDatabase();
            ContentValues registroEditado = new ContentValues();
            registroEditado.put("status", status);

            String sql = " id IN (" + IDs + ")";
            filas = bd.update(tabla, registroEditado, sql, null);
            bd.close();
            return (filas >= 1) ? true : false;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }


    //Metodo GENERICO que actualiza el status de un caso dependiendo de los IDs especificados
    public boolean updateStatusWithIds(String tabla, String status, String[] IDs) {
        // Same as the string overload, building the comma list from the array.
        int filas = 0;
        try {
            SQLiteDatabase bd = getWritableDatabase();
            ContentValues registroEditado = new ContentValues();
            registroEditado.put("status", status);
            String ids_list = "";

            // Elements are joined as written, so each has to be numeric text or already quoted.
            for (int x = 0; x < IDs.length; x++) {
                ids_list += IDs[x] + ",";
            }
            // An empty array makes this substring call throw, which the catch turns into false
            // before the database is changed.
            ids_list = ids_list.substring(0, ids_list.length() - 1);
            String sql = " id IN (" + ids_list + ")";
            filas = bd.update(tabla, registroEditado, sql, null);
            bd.close();
            return (filas >= 1) ? true : false;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }


    public Cursor getOpcionesPorPregunta(String pregunta_id) {
        // Options linked to one question through active relation rows (status 1), with the cursor
        // on its first row or null when there are none.
        Cursor cursor = null;
        SQLiteDatabase db = null;
        String qry = "" +
                "SELECT " +
                " opciones.id, " +
                " opciones.name " +
                " FROM opciones " +
                "INNER JOIN rel_preguntas_opciones ON " +
                " rel_preguntas_opciones.opcion_id = opciones.id AND " +
                " rel_preguntas_opciones.status = 1 " +
                " WHERE " +
                " rel_preguntas_opciones.pregunta_id = " + pregunta_id;

        try {
            db = getReadableDatabase();
            cursor = db.rawQuery(qry, null);

            if (cursor.moveToFirst())
                return cursor;
            else
                return null;

        } catch (SQLiteException ex) {
            ex.printStackTrace();
        }

        return null;
    }


    public int getCuentaPorEncuesta(String muestra_padre_id) {
        // One more than the number of rows with status 1 or 2 under the given parent, for example
        // 4 rows give 5; -1 on failure.
        Cursor cursor = null;
        SQLiteDatabase db = null;
        int num = -1;

        String qry = "SELECT COUNT(*) AS numero FROM " + Constants.table1 + " WHERE muestra_id_padre = " + muestra_padre_id + " AND status IN (1,2) ";

        try {
            db = getReadableDatabase();
            cursor = db.rawQuery(qry, null);

            if (cursor.moveToFirst())
                num = cursor.getInt(cursor.getColumnIndex("numero"));
            else
                num = 0;
            cursor.close();

        } catch (SQLiteException ex) {
            ex.printStackTrace();
            return -1;
        }

        // The increment applies to the count, so a parent with no rows gives 1.
        return num + 1;
    }


    public int getCuentaPorBitacora(String muestreo_id) {
        // One more than the highest indice among rows of the given muestreo_id with status above
        // 0, for example 7 gives 8; -1 on failure.
        int num = -9999;
        String qry = "SELECT MAX(indice) AS numero FROM " + Constants.table2 + " WHERE muestreo_id = " + muestreo_id + " AND status > 0 ";

        try {
            SQLiteDatabase db = getReadableDatabase();
            try (Cursor c = db.rawQuery(qry, null)) {
                // MAX over no rows still returns one row holding NULL, so moveToFirst succeeds and
                // the result is whatever getInt gives for NULL, plus one.
                if (c.moveToFirst())
                    num = c.getInt(c.getColumnIndex("numero"));
                else
                    num = 0;

            } catch (SQLiteException ex1) {
                ex1.printStackTrace();
                return -1;
            }

            return num + 1;

        } catch (SQLiteException ex) {
            ex.printStackTrace();
            return -1;
        }
    }


    public boolean existsColumn(String tabla, String campo) {
        // WHERE 1 = 2 returns no rows, but the cursor still carries the table's column names,
        // which is all this check needs.
        String qry = "SELECT * FROM " + tabla + " WHERE 1 = 2";

        try {
            SQLiteDatabase db = getReadableDatabase();
            try (Cursor c = db.rawQuery(qry, null)) {
                // getColumnIndex gives -1 for a name that isn't a column, and an unknown table
                // throws and answers false.
                int index = c.getColumnIndex(campo);
                if (index >= 0)
                    return true;
                else
                    return false;
            } catch (SQLiteException ex1) {
                ex1.printStackTrace();
                return false;
            }
        } catch (SQLiteException ex) {
            ex.printStackTrace();
            return false;
        }
    }


    public boolean updateLastValidValues(String muestreo_id) {

        // Takes the newest row (highest id) with status above 0 for this muestreo_id and copies
        // its coordinates into the shared fields Constants.lastLat and Constants.lastLon.
        String qry = "SELECT * FROM " + Constants.table2 + " WHERE muestreo_id = " + muestreo_id + " AND status > 0 ORDER BY id DESC LIMIT 1";

        try {
            SQLiteDatabase db = getReadableDatabase();
            try (Cursor c = db.rawQuery(qry, null)) {
                // With no matching row those fields keep their earlier values and the method still
                // answers true.
                if (c.moveToFirst()) {
                    // Each coordinate is copied only when the table has that column, so a table
                    // without latitud or longitud leaves that field as it was.
                    if (c.getColumnIndex("latitud") >= 0)
                        Constants.lastLat = c.getFloat(c.getColumnIndex("latitud"));

                    if (c.getColumnIndex("longitud") >= 0)
                        Constants.lastLon = c.getFloat(c.getColumnIndex("longitud"));
                }
            } catch (SQLiteException ex1) {
                ex1.printStackTrace();
                return false;
            }
            return true;
        } catch (SQLiteException ex) {
            ex.printStackTrace();
            return false;
        }
    }


    public Cursor getMuestrasIniciadas(String visita_id) {
        // Rows of one parent with status 3 whose fecha is no older than two days, with the cursor
        // on its first row or null when there are none.
        Cursor c = null;
        SQLiteDatabase bd = getReadableDatabase();
        // date('now', '-2 days') is a UTC date, and the test compares text, so fecha must be
        // stored as yyyy-MM-dd for the comparison to hold.
        String qry = " \tSELECT " +
                " \t\t* " +
                " \tFROM " + Constants.table1 + " " +
                " \tWHERE " +
                " \t\tstatus = 3 " +
                " \t\tAND muestra_id_padre = " + visita_id + " " +
                " \t\tAND fecha >= date('now', '-2 days') ";
        try {
            Cursor cursor = bd.rawQuery(qry, null);
            if (cursor.moveToFirst())
                return cursor;
            else //devolver nulo
                return null;

        } catch (SQLiteException ex) {
            ex.printStackTrace();
        }

        return c;
    }


    public boolean existsNumfolio(String folio) {

        // True when any row with status above 0 has this folio after trimming spaces on both
        // sides; false when none does or SQLite fails.
        boolean exists = false;

        // The folio is bound as an argument, so quotes in it need no escaping.
        String qry = "SELECT id FROM " + Constants.table1 +
                " WHERE status > 0 AND trim(folio_muestra) = ?";

        try {
            SQLiteDatabase db = getReadableDatabase();
            try (Cursor c = db.rawQuery(qry, new String[]{folio.trim()})) {
                if (c.moveToFirst()) {
                    return true;
                } else {
                    return false;
                }
            } catch (SQLiteException ex1) {
                ex1.printStackTrace();
                return false;
            }
        } catch (SQLiteException ex) {
            ex.printStackTrace();
        }

        return exists;
    }


    public boolean updateMainWithDetail(String id_padre) {
        boolean updated = true;
        return updated;
    }
}
