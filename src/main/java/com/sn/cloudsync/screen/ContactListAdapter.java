/*
 * Binds the activity's list of merged contact ids to rows that show a photo and a label. Each row
 * looks up its id in the activity's contactDataMap, whose entries map keys such as name, phone and
 * photo to string arrays, and takes the first value of each. The photo value is parsed as a
 * numeric id for the activity's photo loader. The label falls back from name to phone to a fixed
 * unknown-name string.
 */
package com.sn.cloudsync.screen;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sn.cloudsync.activity.R;

class ContactListAdapter extends BaseAdapter {

    final MergeContactsListActivity activity;

    ContactListAdapter(MergeContactsListActivity mergeContactsListActivity) {
        activity = mergeContactsListActivity;
    }

    @Override
    public int getCount() {
        return activity.mergedIds.size();
    }

    @Override
    public Object getItem(int position) {
        return activity.mergedIds.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        // A recycled view is reused only if it carries a tag. Every view bound here is tagged with
        // its contact id, so a view with no tag is inflated afresh.
        if (convertView == null || convertView.getTag() == null) {
            view = activity.getLayoutInflater().inflate(R.layout.contacts_listitem_layout,
                    null);
        } else {
            view = convertView;
        }

        Long contactId = (Long) activity.mergedIds.get(position);
        view.setTag(contactId);
        ImageView iconImageView = (ImageView) view.findViewById(R.id.contact_photo);

        TextView labelTextView = (TextView) view.findViewById(R.id.contact_display_name);
        String name = null;
        String phone = null;
        String photoTag = null;

        if (activity.contactDataMap.containsKey(contactId)) {
            if (activity.contactDataMap.get(contactId).containsKey("name")) {

                name = activity.contactDataMap.get(contactId).get("name")[0];
            }
            if (activity.contactDataMap.get(contactId).containsKey("phone")) {
                phone = activity.contactDataMap.get(contactId).get("phone")[0];
            }
            if (activity.contactDataMap.get(contactId).containsKey("photo")) {
                String photos[] = activity.contactDataMap.get(contactId)
                        .get("photo");
                if (photos != null && photos.length != 0) {
                    photoTag = photos[0];
                }

            }
        }

        // With no photo value the loader gets id 0, and a value such as "42" becomes 42. A
        // non-numeric value makes Long.valueOf throw NumberFormatException.
        long photoId = 0;
        if (TextUtils.isEmpty(photoTag)) {
        } else {
            photoId = Long.valueOf(photoTag);
        }
        activity.photoLoader.loadPhoto(iconImageView, photoId);
        // Example: an empty name with phone "123" shows "123", and when both are empty the
        // unknown-name string is shown.
        if (TextUtils.isEmpty(name)) {
            if (TextUtils.isEmpty(phone)) {
                labelTextView.setText(R.string.merge_contact_unknown_name);
            } else {
                labelTextView.setText(phone);
            }
        } else {
            labelTextView.setText(name);
        }
        return view;

    }

}
