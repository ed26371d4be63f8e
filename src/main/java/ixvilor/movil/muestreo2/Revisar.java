/*
 * Shows the contents of local database tables as HTML in a WebView. On creation the fragment
 * registers itself in Constants.MAP_FR, marks its tab active, fills a spinner with table names,
 * and makes each selection render that table. The date filter is shown only for the main table,
 * and its button renders only that table's records between the two chosen dates.
 */
package ixvilor.movil.muestreo2;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.HashSet;

public class Revisar extends Fragment
{
	String style;
	View rootView;		
	Spinner cbo;
	Context cntxt;
	FuncionesGenerales func;
	DBHelper dbH;
	WebView wv;   
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
		try
		{
			rootView = inflater.inflate(R.layout.revisar, container, false);
			// Registering under tab_revision lets other code find this fragment through MAP_FR.
			Constants.MAP_FR.put(Constants.tab_revision, this);
			Constants.tab_active = Constants.tab_revision;	            
            setDefaults();
            setButtonListeners();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			// On failure the fragment gets no view.
			return null;
		}
        return rootView;     
    }
	
	public void setDefaults()
	{
		try
		{
			// Must run after inflation, since every lookup here goes through rootView.
			cntxt = getActivity();	
			func = new FuncionesGenerales(cntxt);	
			dbH = new DBHelper(cntxt,Constants.SQLITE_DB_NAME, null, Constants.SQLITE_DB_VERSION);					
			cbo = (Spinner) rootView.findViewById(R.id.cboTablas);
			wv = (WebView) rootView.findViewById(R.id.wbv);
			Cursor cTablas;
			
			HashSet<String> setTablas = new HashSet<String>();
			setTablas.add("cat_fenologias");
			setTablas.add("cat_muestras");
			setTablas.add("tbl_submuestras");
			setTablas.add(Constants.table1);
		    // The four names, including the main table, are passed to getTablesFromDatabase, whose
		    // cursor fills the spinner.
		    cTablas = dbH.getTablesFromDatabase(setTablas);			
			
			func.fillCombo(cbo, cTablas,false,false);
			cbo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
			{
				@Override
				public void onItemSelected(AdapterView<?> adapter, View spnrView, int pos, long arg3)
				{
					// The loading text is set first and then replaced by the table page in the
					// same call.
					func.setHTMLValue(wv,getString(R.string.msg_cargando));
					func.setHTMLValue(wv,getTableInfo(func.changeSpaces(cbo.getSelectedItem().toString(),false)));				
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0){}				
			});
			// The page stays blank until a table is selected.
			wv.loadUrl("about:blank");
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}	
	}
	
	private void mostrarFiltroFecha(boolean mostrar)
	{	
		int v = ((mostrar)?View.VISIBLE:View.GONE);
		rootView.findViewById(R.id.divFechas).setVisibility(v);		
		
		// Both date fields start at the same getDateLimit("max") value, so the first range covers
		// a single date.
		if(mostrar)
		{
			((DateDisplayPicker) rootView.findViewById(R.id.txtInicio)).setText(dbH.getDateLimit("max"));
			((DateDisplayPicker) rootView.findViewById(R.id.txtFin)).setText(dbH.getDateLimit("max"));
		}		
	}
	
	public void fnGenerar(View v)
	{
		String query;
		String inicio = ((TextView) rootView.findViewById(R.id.txtInicio)).getText().toString();
		String fin = ((TextView) rootView.findViewById(R.id.txtFin)).getText().toString();
		// With dates A and B the query becomes "SELECT * FROM <main table> WHERE 1 = 1  AND fecha
		// BETWEEN 'A' AND 'B'"; BETWEEN includes both ends.
		String dates = " AND fecha BETWEEN '" + inicio + "' AND '" + fin + "'";
		
		// Nothing is rendered when validaFecha rejects the pair.
		if (func.validaFecha(inicio, fin))
		{			
			query = getRegistrosQuery(dates);
			try
			{
				
				try (Cursor c = dbH.getCursorFromQuery(query))
				{		
					String str = func.getHTMLTableFromCursor(c, "", "", "ver", Constants.table1);
					func.setHTMLValue(wv,str);    		
		    	}
			}
			catch(Exception e){e.printStackTrace();}
		}
		
	}

	private String getRegistrosQuery(String dates) 
	{
		String query = "";
		// The always-true "1 = 1" lets the date clause start with AND.
		query = "SELECT * FROM " + Constants.table1 + " WHERE 1 = 1 " + dates;
		return query;		
	}
	
	private String getTableInfo(String table)
	{
	    try
	    {  
	    	String str = "";
		    // A new helper is made on each call and closed in the finally below.
		    dbH = new DBHelper(cntxt,Constants.SQLITE_DB_NAME, null, Constants.SQLITE_DB_VERSION);
		    String table1 = Constants.table1;
		
		    // The date filter lists records of the main table only.
		    mostrarFiltroFecha(table.equals(table1));
		    String query = "";
		    
			// Table names are lower-cased before they are queried.
			query = "SELECT * FROM " + table.toLowerCase();
		    
			// The cursor and the helper are closed also when the page fails, and then an empty
			// string is returned.
		    try (Cursor c = dbH.getCursorFromQuery(query)) {
				str = func.getHTMLTableFromCursor(c,"","","ver",table);
		    } finally {
		    	dbH.close();
		    }
		    return str;
	   }
	   catch(Exception e){e.printStackTrace();return "";}
	}
	
	public void setButtonListeners()
	{
		Button btnGenerar = (Button) rootView.findViewById(R.id.btnGenerar);		
				
		btnGenerar.setOnClickListener
		(
			new View.OnClickListener()
			{				
				@Override
				public void onClick(View v)
				{
					fnGenerar(v);					
				}
			}
		);

	}	
	
	
}
