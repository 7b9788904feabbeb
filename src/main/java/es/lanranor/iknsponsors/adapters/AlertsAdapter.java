/*
 * Shows a visitor's alerts in a RecyclerView, each row with two check boxes that mark the alert
 * done (1), cancelled (0) or neither (-1). onBindViewHolder sets the boxes from the item's done
 * value and installs listeners that change done and call sendTimeToServer. That method posts the
 * change through IknServerConnector. On a reply it writes the item to the activity's
 * managedAlertsDBH; on an error it reloads the list from that same handler.
 */
package es.lanranor.iknsponsors.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import es.lanranor.iknsponsors.R;
import es.lanranor.iknsponsors.activities.ManagedVisitorActivity;
import es.lanranor.iknsponsors.model.ManagedAlert;
import es.lanranor.iknsponsors.utils.IknServerConnector;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AlertsAdapter extends RecyclerView.Adapter<AlertsAdapter.ViewHolder> {
	private ManagedVisitorActivity activity;
	private ArrayList<ManagedAlert> items;
	
	/**
	 * Starts with an empty list and no activity; sendTimeToServer uses the activity given to the
	 * other constructor.
	 */
	public AlertsAdapter() {
		super();
		items = new ArrayList<>();
	}
	
	public AlertsAdapter(ArrayList<ManagedAlert> items, ManagedVisitorActivity activity) {
		super();
		this.items = items;
		this.activity = activity;
	}
	
	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_alert, parent, false);
		return new ViewHolder(view);
	}
	
	@Override
	public void onBindViewHolder(final ViewHolder holder, int position) {
		holder.item = items.get(position);
		holder.alertName.setText(holder.item.alertName);
		String time = holder.item.time;
		// A time equal to the text "null" marks an alert with no time; the label is then emptied
		// and hidden.
		holder.timeLabel.setText(time.compareTo("null") != 0 ? time : "");
		holder.timeLabel.setVisibility(time.compareTo("null") != 0 ? View.VISIBLE : View.GONE);

		// Both boxes are cleared first because holders are reused. A done value other than 0 or 1,
		// such as -1, leaves both unchecked.
		holder.doAlertCheckbox.setChecked(false);
		holder.cancelAlertCheckbox.setChecked(false);

		if (holder.item.done.intValue() == 0) {
			holder.cancelAlertCheckbox.setChecked(true);
		} else if (holder.item.done.intValue() == 1) {
			holder.doAlertCheckbox.setChecked(true);
		}

		// Listeners are replaced on each bind and read holder.item at click time, so they act on
		// the alert the row currently shows.
		holder.doAlertCheckbox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckBox cb = (CheckBox) v;
				// Checking one box unchecks the other, which keeps them exclusive; unchecking
				// gives -1. Example: a click on an unchecked done box sets done to 1 and clears
				// the cancel box.
				if (cb.isChecked()) {
					holder.item.done = 1;
					holder.cancelAlertCheckbox.setChecked(false);
				} else {
					holder.item.done = -1;
				}
				sendTimeToServer(holder.item);
			}
		});

		holder.cancelAlertCheckbox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckBox cb = (CheckBox) v;
				if (cb.isChecked()) {
					holder.item.done = 0;
					holder.doAlertCheckbox.setChecked(false);
				} else {
					holder.item.done = -1;
				}
				sendTimeToServer(holder.item);
			}
		});
	}
	
	@Override
	public int getItemCount() {
		return items.size();
	}
	
	public class ViewHolder extends RecyclerView.ViewHolder {
		public final View view;
		public final TextView alertName;
		public final TextView timeLabel;
		public final CheckBox doAlertCheckbox;
		public final CheckBox cancelAlertCheckbox;
		public ManagedAlert item;
		
		public ViewHolder(View view) {
			super(view);
			this.view = view;
			timeLabel = (TextView) view.findViewById(R.id.time);
			alertName = (TextView) view.findViewById(R.id.alertName);
			doAlertCheckbox = (CheckBox) view.findViewById(R.id.doAlertCheckbox);
			cancelAlertCheckbox = (CheckBox) view.findViewById(R.id.cancelAlertCheckbox);
		}
	}
	
	/**
	 * Stamps the local time, or "null" when done is -1, on the item before posting. The local
	 * database stores the item only after the server replies. On error, the rows go back to the
	 * stored state.
	 */
	public void sendTimeToServer(final ManagedAlert managedAlert) {
		Date date = new Date();
		String pattern = "yyyy-MM-dd HH:mm:ss";
		SimpleDateFormat sdf = new SimpleDateFormat(pattern);
		String time = sdf.format(date);
		// With done -1 the time becomes the text "null", the same marker onBindViewHolder hides.
		// The item is changed in memory before the request, so the row already shows the new state
		// while it is pending.
		managedAlert.time = managedAlert.done.intValue() == -1 ? "null" : time;

		// Only alert_id and done are posted; the time stamped above stays local.
		Map<String, String> extraParams = new HashMap<>();
		extraParams.put("alert_id", managedAlert.id);
		extraParams.put("done", managedAlert.done.toString());

		// Callback for POST request
		Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				// Stores the item as already changed; notifyDataSetChanged redraws every row.
				activity.managedAlertsDBH.add(managedAlert);
				notifyDataSetChanged();
			}
		};

		// Callback for POST errors
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				error.printStackTrace();
				// Clearing and refilling replaces the in-memory items and drops the unsent change,
				// since the database still holds the previous state.
				items.clear();
				items.addAll(activity.managedAlertsDBH.getManagedAlertsByVisitor(managedAlert.visitorId));
				notifyDataSetChanged();
				Toast.makeText(activity, "La alerta no ha podido ser actualizada", Toast.LENGTH_LONG).show();
			}
		};

		IknServerConnector.get(activity).makeQuery(Request.Method.POST,
				"alert",
				extraParams,
				responseListener,
				errorListener
		);
	}
}
