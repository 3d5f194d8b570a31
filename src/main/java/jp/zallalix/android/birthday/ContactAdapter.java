/*
 * Adapter that shows a list of Contact objects as rows with a photo, a name and a birthday. Count,
 * item and id are read straight from the list object passed to the constructor, so they reflect
 * that list as it stands at each call.
 */
package jp.zallalix.android.birthday;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class ContactAdapter extends ArrayAdapter<Contact> {
    LayoutInflater layoutInflater = null;
    Context context;
    List<Contact> contactsList;
    public ContactAdapter(Context context, int resource, List<Contact> contactsList ) {
        super(context, resource, contactsList);
        this.context = context;
        this.contactsList = contactsList;
        this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return contactsList.size();
    }

    @Override
    public Contact getItem(int position) {
        return contactsList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the contact's own id.
        return contactsList.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A new row is inflated on every call without being attached to parent. Its three views
        // are then filled from the contact at position.
        convertView = layoutInflater.inflate(R.layout.contacts_item, parent, false);

        ImageView imageView = convertView.findViewById(R.id.imagePerson);
        imageView.setImageBitmap( contactsList.get(position).getFaceimage() );

        TextView textView = convertView.findViewById(R.id.textPersonName);
        textView.setText(contactsList.get(position).getName());
        TextView textBirthday = convertView.findViewById(R.id.textPersonBirthday);
        textBirthday.setText(contactsList.get(position).getBirthday());

        return convertView;
    }

}
