/*
 * A background service that sends stored queue entries (DBData list type 1) one at a time. Each
 * pass takes the first entry, remembers its id and sends it with asyncHttpRequest when the network
 * is available. The success callback deletes that entry, and the error callback records the joined
 * error messages on it. Both callbacks, and the offline branch, schedule the next pass 30 seconds
 * later through delayedQueue. When the list is empty, the service closes the database and stops
 * itself.
 */
package it.brimeto.brimeto;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import java.util.List;

import org.json.JSONObject;

public class QueueHandler extends Service implements HttpRequestDelegate{

	private static String TAG = "SERVICE";
	
	DBData db;
	List<Utils> lista;
	
	boolean deleteID;
	
	/**
	 * Id of the entry currently being sent; it is set before the request so the callbacks update
	 * the right row.
	 */
	long idToDelete;
	Handler timeOutScoda;
	Runnable runnable;
	String	response;
	Context ctx;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.e(TAG, "onStartCommand");
		
		super.onStartCommand(intent, flags, startId);

		// START_STICKY lets the system recreate the service after it is killed; processing then
		// restarts from onCreate.
		return START_STICKY;
	}
	
	@Override
	public void onCreate() {
		Log.e(TAG, "onCreate");
		ctx = QueueHandler.this;
		// Processing starts from onCreate, not onStartCommand, so repeated start commands do not
		// launch extra passes.
		ScodaElementi();
	}
	
	@Override
	public void onDestroy() {
		Log.e(TAG, "onDestroy");
		// Removes the pending pass so no ScodaElementi runs after the service is destroyed.
		if (timeOutScoda != null)
			timeOutScoda.removeCallbacks(runnable);
		super.onDestroy();
	}
	
	private void ScodaElementi(){
		try {
			db = new DBData(getApplicationContext());
			db.open();
			lista = db.getListDataInfo(1);

			if (lista.size()>0)
			{
				Utils item = lista.get(0);
				idToDelete = item.getID();
				
				// The database stays open: while online it stays open until a response callback
				// has updated the row, and while offline delayedQueue closes it and retries in 30
				// seconds.
				if(Utils.isNetworkAvailable(ctx)) {
					// A non-numeric operation string throws here; the catch below swallows it, and
					// no next pass is scheduled.
					asyncHttpRequest http = new asyncHttpRequest(null, null, Integer.parseInt(item.getOperation()), item.getMethod(), item.getParams());
					http.delegate = QueueHandler.this;
					http.execute();
				}
				else
					delayedQueue();
			}
			else
			{
				db.close();
				stopSelf();
				// The handler reset and STATUS_SERVICE = 0 happen only if at least one delayed
				// pass was scheduled during this run.
				if (timeOutScoda != null)
				{
					timeOutScoda.removeCallbacks(runnable);
					timeOutScoda = null;
					runnable = null;
					Utils.STATUS_SERVICE = 0;
				}
			}	
		} catch (Exception e) {
			e.getMessage();
		}
		
	}

	@Override
	public void  httpResponseData(JSONObject _item, int operation) {
		// Uses the database opened by ScodaElementi, which is still open at this point.
		db.deleteListFromID(idToDelete);
		
		delayedQueue();
		
		Utils.drawNotification(ctx, Notification.class, getString(R.string.brimeto_title), getString(R.string.queue_operation_success));
	}
	
	@Override
	public void  httpResponseMessage(CustomError error) {
		String error_message = "";
		// Joins every message with a trailing newline, for example messages "A" and "B" give
		// "A\nB\n".
		for (int i=0; i<= error.error.size()-1; i++)
		{
			error_message = error_message + error.error.get(i).message +"\n";
		}
		db.UpdateStatusQueue(idToDelete, error_message);
		delayedQueue();
		Utils.drawNotification(ctx, Notification.class, getString(R.string.brimeto_title), getString(R.string.queue_operation));
	}
	
	private void delayedQueue()
	{
		db.close(); // this pass is done with the database; the next one opens it again
		if (timeOutScoda == null) 
			timeOutScoda = new Handler();

		if (runnable == null)
		{
			runnable = new Runnable() {
				@Override
				public void run() {
					ScodaElementi();	
				}
			};
		}
		// 30000 ms is a 30-second pause; the same runnable is reused, so each pass posts one
		// callback.
		timeOutScoda.postDelayed(runnable, 30000);
	}
}
