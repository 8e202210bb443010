/*
 * Feeds a list view with badge rows, each showing a badge logo, name and earned-date text. getView
 * inflates a row once, caches its child views in a ViewHolder stored as the row tag, and fills
 * each recycled row from the badge at that position. The logo path is handed to an ImageLoader.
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

import com.velretro.pojos.BadgeInfo;
import com.velretro.virtualorienteering.R;

import java.util.List;

public class BadgesLazyAdapter extends BaseAdapter {
    
    private Activity activity;
    private List<BadgeInfo> lstBadges;    
    /**
     * Static, so every adapter instance shares it, and each constructor replaces it with the
     * inflater of its own activity.
     */
    private static LayoutInflater inflater=null;
    public ImageLoader imageLoader; 
    
    public BadgesLazyAdapter(Activity a, List<BadgeInfo> badges) {
        activity = a;
        lstBadges = badges;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader=new ImageLoader(activity.getApplicationContext());
    }

    public int getCount() {
        return lstBadges.size();
    }

    /**
     * Returns the position, not the badge; callers read the badge through getCurrentBadge.
     */
    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }
    
    public BadgeInfo getCurrentBadge(int position) {
        return lstBadges.get(position);        
    }
    
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi=convertView;
        ViewHolder holder;
        // A null convertView means there is no recycled row, so a new one is inflated and its
        // lookups cached; otherwise the holder stored as the tag is reused.
        if(convertView==null)
        {
            vi = inflater.inflate(R.layout.badgelist_row, null);
            holder=new ViewHolder();
            
            holder.image=(ImageView)vi.findViewById(R.id.icon);
            holder.txtBadgeName=(TextView)vi.findViewById(R.id.txtBadgeName);
            holder.txtEarnDate=(TextView)vi.findViewById(R.id.txtEarnDate);           
            
            vi.setTag(holder);
        }
        else
            holder=(ViewHolder)vi.getTag();
        
        BadgeInfo o = lstBadges.get(position);

        holder.image.setTag(o.getBadgeLogoPath());
        imageLoader.DisplayImage(o.getBadgeLogoPath(), activity, holder.image);     
        
        // The text views are optional in the layout, but the icon is not checked, so the row
        // layout must contain R.id.icon.
        if(holder.txtBadgeName != null)
        	holder.txtBadgeName.setText(o.getBadgeName());
        if(holder.txtEarnDate != null)
        	holder.txtEarnDate.setText(activity.getString(R.string.earned) + " " + o.getFormatedEarnDate());
        
        return vi;
    }
    
    public static class ViewHolder{
        public TextView txtBadgeName;
        public TextView txtEarnDate;
        public ImageView image;        
    }
}
