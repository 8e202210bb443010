/*
 * Feeds a list view with browsable track rows: image, name, category and level icons, length,
 * author, control count and distance to the start. Rows are recycled with a cached ViewHolder, and
 * the track image is requested through ImageLoader. removeItem lets callers drop entries from the
 * backing list.
 */
package com.velretro.helpers;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velretro.pojos.GeneralTrackInfo;
import com.velretro.virtualorienteering.R;

import java.util.List;

public class TrackListLazyAdapter extends BaseAdapter {
    
    private Activity activity;
    private List<GeneralTrackInfo> lstTracks;    
    /**
     * Static and shared by all instances, and replaced by each constructor with the inflater of
     * its own activity.
     */
    private static LayoutInflater inflater=null;
    public ImageLoader imageLoader; 
    
    public TrackListLazyAdapter(Activity a, List<GeneralTrackInfo> gtracks) {
        activity = a;
        // The list is stored by reference, so removeItem also changes the caller's list.
        lstTracks = gtracks;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader=new ImageLoader(activity.getApplicationContext());
    }

    public int getCount() {
        return lstTracks.size();
    }

    /**
     * Returns the position itself; the track comes from getCurrentTrack.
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
    
    /**
     * Removes the entry from the backing list only, and later positions shift down by one. The
     * list view reflects the removal once notifyDataSetChanged is called.
     */
    public void removeItem(int position){
    	lstTracks.remove(position);
    }
    
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi=convertView;
        ViewHolder holder;
        // A fresh row is inflated and its lookups cached only when nothing is recycled; a recycled
        // row brings its holder back through the tag.
        if(convertView==null)
        {
            vi = inflater.inflate(R.layout.tracklist_row, null);
            holder=new ViewHolder();
            
            holder.image=(ImageView)vi.findViewById(R.id.icon);
            holder.txtTrackName=(TextView)vi.findViewById(R.id.txtTrackName);
            holder.imgCategory=(ImageView)vi.findViewById(R.id.imgCategory);
            holder.txtLength=(TextView)vi.findViewById(R.id.txtLength);
            holder.txtCreatedBy=(TextView)vi.findViewById(R.id.txtCreatedBy);
            holder.txtPC=(TextView)vi.findViewById(R.id.txtPC);
            holder.imgLevel=(ImageView)vi.findViewById(R.id.imgLevel);
            holder.txtToStart=(TextView)vi.findViewById(R.id.txtToStart);            
            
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
        // The category name is lower-cased into a resource name, so Forest becomes
        // category_forest, and it is resolved through Utils.getDrawableIdentifier.
        if(holder.imgCategory != null)
        	holder.imgCategory.setImageDrawable(activity.getResources().getDrawable(Utils.getDrawableIdentifier(activity,"category_"+ o.getCategoryName().toLowerCase())));
        if(holder.txtLength != null)
        	holder.txtLength.setText("D: " + o.getTrackLengthKM() + " Km");
        
        if(holder.txtCreatedBy != null)
        	holder.txtCreatedBy.setText(activity.getString(R.string.by) + " " + o.getCreatedBy());
        if(holder.txtPC != null)
        	holder.txtPC.setText(activity.getString(R.string.pc) + ": " + o.getPC());
        if(holder.imgLevel != null)
        	holder.imgLevel.setImageDrawable(activity.getResources().getDrawable(Utils.getDrawableIdentifier(activity,"level_" + o.getLevel())));
        // The distance comes preformatted as a string from the track and is shown with a Km
        // suffix.
        if(holder.txtToStart != null)
        	holder.txtToStart.setText("S:  " + o.getDistanceToStartString() + " Km");
   
        
        return vi;
    }
    
    public static class ViewHolder{
        public TextView txtTrackName;
        public TextView txtLength;
        public TextView txtCreatedBy;        
        public TextView txtPC;
        public TextView txtToStart;        
        public ImageView imgCategory;
        public ImageView imgLevel;
        public ImageView image;        
    }
}
