/*
 * Builds the SQLite schema for the app as CREATE TABLE IF NOT EXISTS statements, one per table,
 * keyed by table name. The tables array fixes the names and their order, and getDeclarations looks
 * most of them up by index to use as map keys, so the two must stay aligned. Each getDeclarations
 * call builds a fresh map of eleven statements: the ten names in tables plus a qrs table that has
 * no entry in the array.
 */
package ixvilor.movil.muestreo2;

import java.util.HashMap;
import java.util.Map;

public class DBCreation {

    /**
     * getDeclarations reads positions 0 to 5 and 9 by index, so inserting or reordering names here
     * would key a statement under the wrong table name. Positions 6 to 8 are matched there by
     * literal keys instead.
     */
    public String[] tables = new String[]{
            "cat_campos",
            "cat_condiciones",
            "cat_fenologias",
            "cat_num_muestreo",
            "cat_sintomas",
            "cat_variedades",
            "tbl_muestreo",
            "tbl_muestreo_detalle",
            "tbl_submuestras",
            "cat_muestras"
    };
    /**
     * Stays null until getDeclarations runs, then holds the map from the latest call.
     */
    public Map<String, String> declarations;

    /*Getters*/
    public Map<String, String> getDeclarations() {

        // Each call makes a new map, so a map returned by an earlier call is left as it was.
        this.declarations = new HashMap<>();

        /*Catalogos*/
        this.declarations.put(tables[0], " CREATE TABLE IF NOT EXISTS " + "cat_campos" + "" +
                "(" +
                "id  INTEGER  PRIMARY KEY " + "," + "name  TEXT " + "," + "latitud  REAL " + "," + "longitud  REAL " + "," + "municipio_id  INTEGER " + "," + "status  INTEGER " + "," + "created  DATETIME " + "," + "updated  TIMESTAMP  DEFAULT CURRENT_TIMESTAMP " +
                ")");
        // cat_condiciones, cat_num_muestreo, cat_sintomas and cat_variedades share this column
        // layout with an orden column, which cat_fenologias lacks.
        this.declarations.put(tables[1], " CREATE TABLE IF NOT EXISTS " + "cat_condiciones" + "" +
                "(" +
                "id  INTEGER  PRIMARY KEY " + "," + "name  TEXT " + "," + "orden  INTEGER " + "," + "status  INTEGER " + "," + "created  DATETIME " + "," + "updated  TIMESTAMP  DEFAULT CURRENT_TIMESTAMP " +
                ")");
        this.declarations.put(tables[2], " CREATE TABLE IF NOT EXISTS " + "cat_fenologias" + "" +
                "(" +
                "id  INTEGER  PRIMARY KEY " + "," + "name  TEXT " + "," + "status  INTEGER " + "," + "created  DATETIME " + "," + "updated  TIMESTAMP  DEFAULT CURRENT_TIMESTAMP " +
                ")");
        this.declarations.put(tables[3], " CREATE TABLE IF NOT EXISTS " + "cat_num_muestreo" + "" +
                "(" +
                "id  INTEGER  PRIMARY KEY " + "," + "name  TEXT " + "," + "orden  INTEGER " + "," + "status  INTEGER " + "," + "created  DATETIME " + "," + "updated  TIMESTAMP  DEFAULT CURRENT_TIMESTAMP " +
                ")");

        this.declarations.put(tables[4], " CREATE TABLE IF NOT EXISTS " + "cat_sintomas" + "" +
                "(" +
                "id  INTEGER  PRIMARY KEY " + "," + "name  TEXT " + "," + "orden  INTEGER " + "," + "status  INTEGER " + "," + "created  DATETIME " + "," + "updated  TIMESTAMP  DEFAULT CURRENT_TIMESTAMP " +
                ")");
        this.declarations.put(tables[5], " CREATE TABLE IF NOT EXISTS " + "cat_variedades" + "" +
                "(" +
                "id  INTEGER  PRIMARY KEY " + "," + "name  TEXT " + "," + "orden  INTEGER " + "," + "status  INTEGER " + "," + "created  DATETIME " + "," + "updated  TIMESTAMP  DEFAULT CURRENT_TIMESTAMP " +
                ")");

        // The key qrs does not appear in tables, so a loop over getTables() would never reach this
        // statement.
        this.declarations.put("qrs", " CREATE TABLE IF NOT EXISTS " + "qrs" + "" +
                "(" +
                "id  INTEGER  PRIMARY KEY " + "," + "ano  INTEGER " + "," + "junta_id  INTEGER " + "," + "consecutivo  INTEGER " + "," + "status  INTEGER " + "," + "created  DATETIME " + "," + "modified  TIMESTAMP  DEFAULT CURRENT_TIMESTAMP " + "," + "paquete  INTEGER " + "," + "label  TEXT " +
                ")");
        /*tbl principales, info. del muestreo*/
        this.declarations.put("tbl_muestreo", " CREATE TABLE IF NOT EXISTS " + "tbl_muestreo" + "" +
                "(" +
                "id  INTEGER  PRIMARY KEY AUTOINCREMENT" + "," + Constants.campo_fecha + "  TEXT " + "," + "fecha_hora  DATETIME " + "," + "ano  INTEGER " + "," + "semana  INTEGER " + "," + "imei  TEXT " + "," + "id_bd_cel  INTEGER " + "," + "method  INTEGER " + "," + "latitud  REAL " + "," + "longitud  REAL " + "," + "accuracy  REAL " + "," + "fecha_hora_sat  DATETIME " + "," + "distancia_qr  REAL " + "," + "campo_id  INTEGER " + "," + "variedad_id  INTEGER " + "," + "sintoma_id  INTEGER " + "," + "condicion_id  INTEGER " + "," + "fenologia_id  INTEGER " + "," + "edad  INTEGER " + "," + "plantas_inspeccionadas  INTEGER " + "," + "numero_muestras  INTEGER " + "," + "muestreo_num_id  INTEGER " + "," + "folio_muestra  TEXT " + "," + "distancia_plantas  REAL " + "," + "distancia_hileras  REAL " + "," + "resultado_id  INTEGER " + "," + "observaciones  TEXT " + "," + "fecha_resultado  DATETIME " + "," + "status  INTEGER " + "," + "created  DATETIME " + "," + "updated  TIMESTAMP  DEFAULT CURRENT_TIMESTAMP " + ",tipo_muestra INTEGER" + ",muestra_id_padre INTEGER" + ",submuestra_id_padre INTEGER" + ",user_id  INTEGER " +
                ")");

        /*tbl detalles de muestras, Se considera al registros de matriz*/
        this.declarations.put("tbl_muestreo_detalle", " CREATE TABLE IF NOT EXISTS " + "tbl_muestreo_detalle" + "" +
                "(" +
                "id  INTEGER  PRIMARY KEY AUTOINCREMENT " + "," + "method  INTEGER " + "," + "imei  TEXT " + "," + "id_bd_cel  INTEGER " + "," + "muestreo_id  INTEGER " + "," + "indice  INTEGER " + "," + "fecha_hora  DATETIME " + "," + "latitud  REAL " + "," + "longitud  REAL " + "," + "accuracy  REAL " + "," + "fecha_hora_sat  DATETIME " + "," + "distancia_qr  REAL " + "," + "distancia_punto_anterior  REAL " + "," + "sintoma_id  INTEGER " + "," + "plantas_inspeccionadas  INTEGER " + "," + "user_id  INTEGER " + "," + "status  INTEGER " + "," + "created  DATETIME " + "," + "updated  TIMESTAMP  DEFAULT CURRENT_TIMESTAMP " +
                ")");

        /*Se corresponden a detalles de las muestreo,  Corresponden al (submuestras)*/
        this.declarations.put("tbl_submuestras", " CREATE TABLE IF NOT EXISTS " + "tbl_submuestras" + "" +
                "(" +
                "id  INTEGER  PRIMARY KEY " + "," + "muestra_id  INTEGER " + "," + "indice  INTEGER " + "," + Constants.nomLatitud + "  REAL " + "," + Constants.nomLongitud + "  REAL " + "," + "status  INTEGER " + "," + "created  DATETIME " + "," + "updated  TIMESTAMP  DEFAULT CURRENT_TIMESTAMP " +
                ")");


        /*Catalogo cat_ubicaciones*/
        this.declarations.put(tables[9], " CREATE TABLE IF NOT EXISTS " + "cat_muestras" + "" +
                "(" +
                "id  INTEGER  PRIMARY KEY " + "," + "name  TEXT " + "," + "latitud  REAL " + "," + "longitud  REAL " + "," + "distancia_plantas  REAL " + "," + "distancia_hileras  REAL " + "," + "variedad_id INTEGER" + "," + "campo_id INTEGER" + "," + "variedad_name TEXT" + "," + "campo_name TEXT" + "," + "status  INTEGER " + "," + "created  DATETIME " + "," + "updated  TIMESTAMP  DEFAULT CURRENT_TIMESTAMP " +
                ")");

        // tbl_muestreo and tbl_muestreo_detalle use AUTOINCREMENT, so SQLite does not reuse their
        // ids after deletes. Their link columns are literals matching Constants.col_id_principal,
        // col_id_principal_3 and col_id_principal_2, so a rename has to be made in both places.
        // Because of IF NOT EXISTS, running these statements on an existing database leaves old
        // tables unchanged and adds no new columns.
        return this.declarations;
    }

    /**
     * Returns the field itself, not a copy, so changing its entries changes the keys a later
     * getDeclarations call uses.
     */
    public String[] getTables() {
        return this.tables;
    }


}
