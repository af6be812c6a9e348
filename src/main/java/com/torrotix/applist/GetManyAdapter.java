/*
 * List adapter for the multi-select popup that keeps each row's checked state in a boolean array
 * parallel to the AppData list. The array is filled from each AppData's choice when the adapter is
 * created, changed only through toggleCheckedItem and read back with getCheckedConfrim. getView
 * draws every checkbox from this array, not from AppData.
 */
package com.torrotix.applist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.torrotix.R;
import com.torrotix.widget.CustomToast;

import java.util.List;

public class GetManyAdapter extends ArrayAdapter<AppData> {

	private ViewHolder viewHolder = null;
	private List<AppData> appsList = null;
	private Context context;
	/**
	 * One entry per list position, sized once from the list given to the constructor.
	 */
	private boolean[] isCheckedConfrim;   
    private CustomToast toast;
    
	public GetManyAdapter(Context context, int textViewResourceId,
			List<AppData> appsList) {
		super(context, textViewResourceId, appsList);
		this.context = context;
		this.appsList = appsList;
		
		isCheckedConfrim = new boolean[appsList.size()]; 
		
		for(int i=0; i<appsList.size(); i++){
			isCheckedConfrim[i] = appsList.get(i).getAppChoice();
		}

		toast = new CustomToast(context);
	}

	@Override
	public int getCount() {
		return ((null != appsList) ? appsList.size() : 0);
	}

	@Override
	public AppData getItem(int position) {
		return ((null != appsList) ? appsList.get(position) : null);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	

	public void toggleCheckedItem(int position, int max_count ){
		
		// The flip happens first and all checks are counted afterwards, so unchecking always
		// stands, because it can only lower the total.
		isCheckedConfrim[position] = !isCheckedConfrim[position];       
		
		int totalCnt = 0;
		for(int i=0; i<isCheckedConfrim.length; i++){  
			
			if(isCheckedConfrim[i]){
				totalCnt++;
			}
		}
		
		// Example: with max_count 3 and three rows checked, checking a fourth makes totalCnt 4, so
		// a toast is shown and the flip below returns that row to unchecked. A cap of 0 uses a
		// separate message.
		if(totalCnt > max_count){
			
			if(max_count == 0)
			{
				toast.showToast(context.getResources().getString(R.string.getmany_exceded_message),Toast.LENGTH_SHORT);
			}
			else
			{
				toast.showToast(context.getResources().getString(R.string.getmany_max_exceded,max_count),Toast.LENGTH_SHORT);
			}
			isCheckedConfrim[position] = !isCheckedConfrim[position]; 
		}
	}
	
	public boolean getCheckedConfrim(int i){
		return isCheckedConfrim[i];
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (null == view) {
			
			viewHolder = new ViewHolder();
			
			LayoutInflater layoutInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = layoutInflater.inflate(R.layout.getmanylist_row, null);
			viewHolder.appchoice = ((CheckBox) view.findViewById(R.id.getmany_check));
			viewHolder.appname = ((TextView) view.findViewById(R.id.getmany_name));
			viewHolder.appicon = ((ImageView) view.findViewById(R.id.getmany_icon));
			// The holder is stored on the row, so a recycled view skips the findViewById lookups.
			view.setTag(viewHolder);
		}else{
            viewHolder = (ViewHolder) view.getTag();
        }

		AppData data = appsList.get(position);
		if (null != data) {
		
			// The checkbox takes no clicks or focus, so a tap reaches the list's item click and
			// goes through toggleCheckedItem.
			viewHolder.appchoice.setClickable(false);
			viewHolder.appchoice.setFocusable(false);
			viewHolder.appchoice.setChecked(isCheckedConfrim[position]);
			viewHolder.appname.setText(data.getAppName());
			viewHolder.appicon.setImageDrawable(data.getAppIcon());
		}
		return view;
	}
	
	
	class ViewHolder {
		
		private CheckBox appchoice = null;
		private TextView appname = null;
		private ImageView appicon = null;
	}
}
