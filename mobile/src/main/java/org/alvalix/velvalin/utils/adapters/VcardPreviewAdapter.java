package org.alvalix.velvalin.utils.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import ezvcard.parameter.VCardParameter;
import ezvcard.property.Email;
import ezvcard.property.Telephone;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.alvalix.velvalin.utils.VcardParser;
import org.velvalin.nettalktext.R;

/**
 * Rows of a contact card: its name, every phone number, then every e-mail address. Each row shows
 * the value and its kind ("Name", or "Phone" or "Email" followed by the card's type parameters
 * when it has some).
 */
public class VcardPreviewAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private List<String[]> mRows = new ArrayList<String[]>();

	public VcardPreviewAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
	}

	/**
	 * Replaces the rows with those of the parser's card. A null parser or card empties the list.
	 */
	public void setParser(VcardParser parser) {
		mRows = new ArrayList<String[]>();
		if (parser != null) {
			mRows.add(new String[] { parser.getFormattedName(), "Name" });
			List<Telephone> phones = parser.getPhoneNumbers();
			if (phones != null) {
				for (Telephone each : phones) {
					if (each.getText() != null) {
						mRows.add(new String[] { each.getText(), typeLabel("Phone", each.getTypes()) });
					}
				}
			}
			List<Email> emails = parser.getEmails();
			if (emails != null) {
				for (Email each : emails) {
					if (each.getValue() != null) {
						mRows.add(new String[] { each.getValue(), typeLabel("Email", each.getTypes()) });
					}
				}
			}
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mRows.size();
	}

	/**
	 * The row's value: the number or the address.
	 */
	@Override
	public Object getItem(int position) {
		return mRows.get(position)[0];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.cell_vcard_preview_item, parent, false);
			holder = new ViewHolder();
			holder.value = (TextView) convertView.findViewById(R.id.cell_vcard_preview_item_value);
			holder.type = (TextView) convertView.findViewById(R.id.cell_vcard_preview_item_type);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		String[] row = mRows.get(position);
		holder.value.setText(row[0]);
		holder.type.setText(row[1]);
		return convertView;
	}

	/**
	 * "Phone" or "Email", then the type parameters in lower case, e.g. "Phone (cell, voice)".
	 */
	private static String typeLabel(String kind, List<? extends VCardParameter> types) {
		if (types == null || types.isEmpty()) {
			return kind;
		}
		StringBuilder label = new StringBuilder(kind).append(" (");
		for (int i = 0; i < types.size(); i++) {
			if (i > 0) {
				label.append(", ");
			}
			label.append(String.valueOf(types.get(i).getValue()).toLowerCase(Locale.US));
		}
		return label.append(")").toString();
	}

	private class ViewHolder {
		TextView value;
		TextView type;
	}
}
