/*
 * Feeds a list view with rows for completed tracks: image, name, category and level icons, length,
 * author, control count, time, start and end dates, and publish status. It uses the same
 * recycled-row pattern as the other list adapters. A ViewHolder is cached as each row's tag, and
 * the track image is requested through ImageLoader.
 */
package com.velretro.helpers;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velretro.pojos.GeneralTrackInfo;
import com.velretro.virtualorienteering.R;

import java.util.List;

public class DoneTracksLazyAdapter extends BaseAdapter {
    
    private Activity activity;
    private List<GeneralTrackInfo> lstTracks;    
    /**
     * Static, so all instances share one inflater, and each constructor replaces it with the
     * inflater of its own activity.
     */
    private static LayoutInflater inflater=null;
    public ImageLoader imageLoader; 
    
    public DoneTracksLazyAdapter(Activity a, List<GeneralTrackInfo> gtracks) {
        activity = a;
        lstTracks = gtracks;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader=new ImageLoader(activity.getApplicationContext());
    }

    public int getCount() {
        return lstTracks.size();
    }

    /**
     * Returns the position, not the track; callers read the track through getCurrentTrack.
     */
    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }
    
    public GeneralTrackInfo getCurrentTrack(int position) {
        return lstTracks.get(position);        
    }
    
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi=convertView;
        ViewHolder holder;
        // Without a recycled row a new one is inflated and its child lookups are stored once in
        // the holder; otherwise the holder is read back from the tag.
        if(convertView==null)
        {
            vi = inflater.inflate(R.layout.donetrackslist_row, null);
            holder=new ViewHolder();
            
            holder.image=(ImageView)vi.findViewById(R.id.icon);
            holder.txtTrackName=(TextView)vi.findViewById(R.id.txtTrackName);
            holder.imgCategory=(ImageView)vi.findViewById(R.id.imgCategory);
            holder.txtLength=(TextView)vi.findViewById(R.id.txtLength);
            holder.txtCreatedBy=(TextView)vi.findViewById(R.id.txtCreatedBy);
            holder.txtPC=(TextView)vi.findViewById(R.id.txtPC);
            holder.imgLevel=(ImageView)vi.findViewById(R.id.imgLevel);
            holder.txtTime=(TextView)vi.findViewById(R.id.txtTime);
            holder.txtStartDate=(TextView)vi.findViewById(R.id.txtStartDate);
            holder.txtEndDate=(TextView)vi.findViewById(R.id.txtEndDate);
            holder.txtPublishStatus=(TextView)vi.findViewById(R.id.txtPublishStatus);
            
            vi.setTag(holder);
        }
        else
            holder=(ViewHolder)vi.getTag();
        
        GeneralTrackInfo o = lstTracks.get(position);

        // The image view is used without a null check, so the row layout must contain R.id.icon.
        holder.image.setTag(o.getTrackImagePath());
        imageLoader.DisplayImage(o.getTrackImagePath(), activity, holder.image);     
        
        if(holder.txtTrackName != null)
        	holder.txtTrackName.setText(o.getTrackName());
        // The icon resource name is built from the lower-cased category, so Forest becomes
        // category_forest, and it is resolved through Utils.getDrawableIdentifier.
        if(holder.imgCategory != null)
        	holder.imgCategory.setImageDrawable(activity.getResources().getDrawable(Utils.getDrawableIdentifier(activity,"category_"+ o.getCategoryName().toLowerCase())));
        if(holder.txtLength != null)
        	holder.txtLength.setText("D: " + o.getTrackLengthKM() + " Km");
        
        if(holder.txtCreatedBy != null)
        	holder.txtCreatedBy.setText(activity.getString(R.string.by) + " " + o.getCreatedBy());
        if(holder.txtPC != null)
        	holder.txtPC.setText(activity.getString(R.string.pc) + ": " + o.getPC());
        // A level of 3, for example, looks up level_3.
        if(holder.imgLevel != null)
        	holder.imgLevel.setImageDrawable(activity.getResources().getDrawable(Utils.getDrawableIdentifier(activity,"level_" + o.getLevel())));
        if(holder.txtTime != null)
        	holder.txtTime.setText(activity.getString(R.string.time) + ": " + o.getTotalTime()); 
        if(holder.txtStartDate != null)
        	holder.txtStartDate.setText(activity.getString(R.string.start) + ": " + o.getStartDate());
        if(holder.txtEndDate != null)
        	holder.txtEndDate.setText(activity.getString(R.string.end) + ":   " + o.getEndDate());
        // An unpublished track (flag 0) shows red status text and any other flag shows white. The
        // colour is set on every bind because a recycled row would otherwise keep the previous
        // row's colour.
        if(holder.txtPublishStatus != null){
        	holder.txtPublishStatus.setText(o.getIsPublishedDisplayed());
        	if(o.getIsPublished() == 0)
        		holder.txtPublishStatus.setTextColor(Color.RED);
        	else
        		holder.txtPublishStatus.setTextColor(Color.WHITE);
        }
        
        return vi;
    }
    
    /**
     * Caches the row's child lookups so recycled rows skip findViewById. Any field except image
     * may be null when the layout lacks that id.
     */
    public static class ViewHolder{
        public TextView txtTrackName;
        public TextView txtLength;
        public TextView txtCreatedBy;        
        public TextView txtPC;
        public TextView txtTime;
        public TextView txtStartDate;
        public TextView txtEndDate;
        public TextView txtPublishStatus;        
        public ImageView imgCategory;
        public ImageView imgLevel;
        public ImageView image;        
    }
}
