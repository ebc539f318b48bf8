/*
 * Shows each topic of a push configuration as a row with a title and a checkbox. Checkbox changes
 * are recorded on the adapter's own deep copy of the topics, which getPushConfiguration wraps for
 * saving. Rows are recycled through a ViewHolder kept in each view's tag.
 */
package se.ixdazo.notifications;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.TextView;

import java.util.List;

import se.ixdazo.notifications.NotificationsLoaderTask.PushConfiguration;
import se.ixdazo.notifications.NotificationsLoaderTask.Topic;

public class NotificationListAdapter extends BaseAdapter {

	private LayoutInflater inflater; // used to create listItems
	private List<Topic> notificationList;

	public NotificationListAdapter(Context context, PushConfiguration pushConfig) {
		inflater = LayoutInflater.from(context);
		// The copy keeps the caller's configuration as loaded while the user toggles the boxes.
		notificationList = NotificationsLoaderTask.makeDeepCopy(pushConfig.getTopics());
	}

	public PushConfiguration getPushConfiguration() {
		return new PushConfiguration(notificationList);
	}

	@Override
	public View getView(final int position, View listItem, ViewGroup parent) {
		listItem = listItem == null ? createListItem() : listItem;
		final ViewHolder holder = (ViewHolder) listItem.getTag();
		// The topic is assigned before setChecked, so the change listener that setChecked may fire
		// writes to this row's topic, not to the topic the recycled view showed before.
		holder.topic = notificationList.get(position);
		holder.title.setText(holder.topic.getDescription());
		holder.selectedCheckbox.setChecked(holder.topic.isSubscribed());
		return listItem;
	}

	private View createListItem() {
		View notificationsItem = inflate(R.layout.list_item_notifications);
		final ViewHolder holder = new ViewHolder();
		notificationsItem.setTag(holder);
		holder.title = (TextView) notificationsItem.findViewById(R.id.title);
		holder.selectedCheckbox = (CheckBox) notificationsItem.findViewById(R.id.selectedCheckbox);
		holder.selectedCheckbox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				holder.topic.setSubscribed(isChecked);
			}
		});
		notificationsItem.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// A click anywhere on the row toggles the checkbox, which runs the change listener
				// above.
				holder.selectedCheckbox.performClick();
			}
		});
		return notificationsItem;
	}

	private View inflate(int id) {
		return inflater.inflate(id, null);
	}

	@Override
	public int getCount() {
		return notificationList.size();
	}

	@Override
	public Object getItem(int position) {
		return notificationList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private static class ViewHolder {
		CheckBox selectedCheckbox;
		TextView title;
		Topic topic;
	}
}
