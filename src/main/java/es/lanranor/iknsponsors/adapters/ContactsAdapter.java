/*
 * Lists contacts (Visitor records) in a RecyclerView and lets the user edit a contact's note and
 * favourite flag in a dialog. onBindViewHolder fills each row and sets a click listener that
 * builds the dialog in code, using Appikn's current activity as context. Saving sends a changed
 * note to the server in a Volley GET request and stores it through the current MainActivity's
 * contactsDBH only after a successful reply. A favourite change is applied and stored at once. The
 * items list passed in is kept by reference and is public.
 */
package es.lanranor.iknsponsors.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import es.lanranor.iknsponsors.R;
import es.lanranor.iknsponsors.activities.MainActivity;
import es.lanranor.iknsponsors.model.Visitor;
import es.lanranor.iknsponsors.utils.Appikn;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactsAdapter extends RecyclerView.Adapter<ContactsAdapter.ViewHolder> {
	private MainActivity activity;
	public ArrayList<Visitor> items;

	/**
	 * Empty list and no activity; onBindViewHolder reads the activity for the event name, so rows
	 * need the two-argument constructor.
	 */
	public ContactsAdapter() {
		super();
		items = new ArrayList<>();
	}

	public ContactsAdapter(ArrayList<Visitor> items, MainActivity activity) {
		super();
		this.items = items;
		this.activity = activity;
	}

	@Override
	public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_visitor, parent, false);
		return new ViewHolder(view);
	}

	@Override
	public void onBindViewHolder(final ViewHolder holder, final int position) {
		holder.item = items.get(position);
		// Rows show "surname, name" and "company (position)".
		holder.nameLabel.setText(holder.item.surname + ", " + holder.item.name);
		holder.companyLabel.setText(holder.item.company + " (" + holder.item.position + ")");
		holder.emailLabel.setText(holder.item.email);
		// Mobile wins over landline. A null, the text "null" or an empty string counts as missing,
		// and with neither number a single space is shown.
		if (holder.item.mobilePhone != null && holder.item.mobilePhone.compareTo("null") != 0 && holder.item.mobilePhone.compareTo("") != 0) {
			holder.phoneLabel.setText(holder.item.mobilePhone);
		} else if (holder.item.phone != null && holder.item.phone.compareTo("null") != 0 && holder.item.phone.compareTo("") != 0) {
			holder.phoneLabel.setText(holder.item.phone);
		} else {
			holder.phoneLabel.setText(" ");
		}
		holder.noteLabel.setText(holder.item.note);
		// The event name comes from the activity, looked up by the contact's event id.
		holder.eventName.setText(activity.getEventName(holder.item.eventId));
		// Each bind replaces the row's listener; it reads holder.item when clicked, so the dialog
		// shows the row's current contact.
		holder.view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Built on Appikn's current activity rather than the adapter's activity field, so
				// the dialog opens over whichever activity is current at click time.
				AlertDialog.Builder builder = new AlertDialog.Builder(Appikn.getInstance().mCurrentActivity);
				builder.setTitle(holder.item.getName() + " " + holder.item.getSurname());

				// Vertical container of label/value rows. Each row below pairs a plain label sized
				// to its text with a bold value that fills the rest of the width.
				LinearLayout linearLayout = new LinearLayout(builder.getContext());
				linearLayout.setOrientation(LinearLayout.VERTICAL);
				LinearLayout inlineLayout;

				// Company
				inlineLayout = new LinearLayout(builder.getContext());
				inlineLayout.setOrientation(LinearLayout.HORIZONTAL);
				inlineLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				TextView keyCompany = new TextView(Appikn.getInstance().mCurrentActivity);
				keyCompany.setText("Empresa: ");
				inlineLayout.addView(keyCompany, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
				TextView valueCompany = new TextView(Appikn.getInstance().mCurrentActivity);
				valueCompany.setText(holder.item.company);
				valueCompany.setTypeface(Typeface.DEFAULT_BOLD);
				inlineLayout.addView(valueCompany, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

				linearLayout.addView(inlineLayout);

				// Position
				inlineLayout = new LinearLayout(builder.getContext());
				inlineLayout.setOrientation(LinearLayout.HORIZONTAL);
				inlineLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				TextView keyPosition = new TextView(Appikn.getInstance().mCurrentActivity);
				keyPosition.setText("Cargo: ");
				inlineLayout.addView(keyPosition, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
				TextView valuePosition = new TextView(Appikn.getInstance().mCurrentActivity);
				valuePosition.setText(holder.item.position);
				valuePosition.setTypeface(Typeface.DEFAULT_BOLD);
				inlineLayout.addView(valuePosition, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

				linearLayout.addView(inlineLayout);

				// Email
				inlineLayout = new LinearLayout(builder.getContext());
				inlineLayout.setOrientation(LinearLayout.HORIZONTAL);
				inlineLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				TextView keyEmail = new TextView(Appikn.getInstance().mCurrentActivity);
				keyEmail.setText("Email: ");
				inlineLayout.addView(keyEmail, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
				TextView valueEmail = new TextView(Appikn.getInstance().mCurrentActivity);
				valueEmail.setText(holder.item.email);
				valueEmail.setTypeface(Typeface.DEFAULT_BOLD);
				inlineLayout.addView(valueEmail, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

				linearLayout.addView(inlineLayout);

				// Phones
				inlineLayout = new LinearLayout(builder.getContext());
				inlineLayout.setOrientation(LinearLayout.HORIZONTAL);
				inlineLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				TextView keyPhones = new TextView(Appikn.getInstance().mCurrentActivity);
				keyPhones.setText("Teléfono(s): ");
				inlineLayout.addView(keyPhones, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
				TextView valuePhones = new TextView(Appikn.getInstance().mCurrentActivity);
				// Only the numbers there are; the line break is added only when both are non-null.
				valuePhones.setText(new StringBuilder()
						.append(holder.item.mobilePhone != null ? holder.item.mobilePhone : "")
						.append((holder.item.phone != null && holder.item.mobilePhone != null) ? "\n" : "")
						.append(holder.item.phone != null ? holder.item.phone : "")
						.toString()
				);
				valuePhones.setTypeface(Typeface.DEFAULT_BOLD);
				inlineLayout.addView(valuePhones, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

				linearLayout.addView(inlineLayout);

				// Note
				final EditText input = new EditText(Appikn.getInstance().mCurrentActivity);
				input.setHint("añadir nota o comentario");
				input.setText(holder.item.note);
				// Single-line text with sentence capitalisation.
				input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
				linearLayout.addView(input);

				// Favourite toggle
				final CheckBox favouriteCheckBox = new CheckBox(Appikn.getInstance().mCurrentActivity);
				// Starts from the contact's current favourite state; Save acts on it only if it
				// was changed.
				favouriteCheckBox.setChecked(holder.item.isFavourite());
				favouriteCheckBox.setText("  listar en favoritos");
				linearLayout.addView(favouriteCheckBox);

				// Dialog
				builder.setView(linearLayout, Appikn.dpToPx(40), 20, Appikn.dpToPx(40), 20);
				builder.setPositiveButton("Guardar", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// A null note always counts as changed, so saving a contact that has no
						// note sends a request even when the field is left empty.
						if (holder.item.note == null || holder.item.note.compareTo(input.getText().toString()) != 0) {
							// Get the sharedPreferences file
							SharedPreferences sharedPreferences = activity.getApplicationContext().getSharedPreferences(String.valueOf(R.string.preferences_file), Context.MODE_PRIVATE);
							// When the key is absent, sponsorId is null and string concatenation
							// puts the text null in the URL.
							String sponsorId = sharedPreferences.getString("sponsorId", null);

							// Send the updated note to the server; the reply goes to this contact even
							// if the row shows another one by then
							final Visitor item = holder.item;
							// Only the note is URI-encoded; the ids go into the query string as
							// they are.
							String url = activity.getApplicationContext().getString(R.string.host_url) + "?action=update_relation&sponsor_id=" + sponsorId + "&visitor_id=" + item.id + "&event_id=" + item.eventId + "&note=" + Uri.encode(input.getText().toString());
							RequestQueue queue = Appikn.getInstance().getRequestQueue();
							StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
									new Response.Listener<String>() {
										@Override
										public void onResponse(String response) {
											try {
												JSONObject jsonObject = new JSONObject(response);
												// The local note is updated and stored only when the
												// reply has a non-null "success" key. Any other
												// reply leaves the old note in place and says so.
												if (jsonObject.has("success") && !jsonObject.isNull("success")) {
													// The edited text is read again from the dialog's
													// EditText when the reply arrives.
													item.note = input.getText().toString();
													((MainActivity)Appikn.getInstance().mCurrentActivity).contactsDBH.add(item);
													notifyDataSetChanged();
												} else {
													// Any reply without that key leaves the note
													// unchanged and reports it on the current fragment's
													// view.
													Snackbar.make(activity.currentFragment.getView(), "El comentario no ha podido ser actualizado", Snackbar.LENGTH_LONG)
															.setAction("Action", null)
															.show();
												}
											} catch (JSONException ex) {
												// A body that is not JSON is reported the same way
												// as an unsuccessful reply.
												ex.printStackTrace();
												Snackbar.make(activity.currentFragment.getView(), "El comentario no ha podido ser actualizado", Snackbar.LENGTH_LONG)
														.setAction("Action", null)
														.show();
											}
										}
									}, new Response.ErrorListener() {
										@Override
										public void onErrorResponse(VolleyError volleyError) {
											// Network or HTTP errors also leave the note
											// unchanged.
											Snackbar.make(activity.currentFragment.getView(), "El comentario no ha podido ser actualizado", Snackbar.LENGTH_LONG)
													.setAction("Action", null)
													.show();
										}
									});
							// Volley sends the request asynchronously; the favourite check below
							// runs without waiting for it.
							queue.add(stringRequest);
						}
						// Applied whatever the note request's outcome. The contact leaves this
						// adapter's list whether the flag was turned on or off, and is then stored
						// through contactsDBH.
						if (holder.item.isFavourite() != favouriteCheckBox.isChecked()) {
							holder.item.toggleFavourite();
							items.remove(holder.item);
							((MainActivity)Appikn.getInstance().mCurrentActivity).contactsDBH.add(holder.item);
							notifyDataSetChanged();
						}
					}
				});
				builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Cancel discards the edits; nothing is sent or stored.
						dialog.cancel();
					}
				});

				builder.show();
			}
		});
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	/**
	 * Holds the row's views, found once per inflated row, and the contact currently bound to it.
	 */
	public class ViewHolder extends RecyclerView.ViewHolder {
		public final View view;
		public final TextView nameLabel;
		public final TextView companyLabel;
		public final TextView emailLabel;
		public final TextView phoneLabel;
		public final TextView noteLabel;
		public final TextView eventName;
		public Visitor item;

		public ViewHolder(final View view) {
			super(view);
			this.view = view;
			nameLabel = (TextView) view.findViewById(R.id.name);
			companyLabel = (TextView) view.findViewById(R.id.company);
			emailLabel = (TextView) view.findViewById(R.id.email);
			phoneLabel = (TextView) view.findViewById(R.id.phone);
			noteLabel = (TextView) view.findViewById(R.id.note);
			eventName = (TextView) view.findViewById(R.id.eventName);
		}
	}
}
