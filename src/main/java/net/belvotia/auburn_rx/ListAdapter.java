/*
 * Turns a list of pharmacy objects into list rows, one row per element in list order, using each
 * element's index as its id. getView reuses a recycled row when one is passed in and otherwise
 * inflates the row layout. It then fills in the name and a second line made of the address and
 * phone, and shows the marker image only for the default pharmacy.
 */
package net.belvotia.auburn_rx;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class ListAdapter extends BaseAdapter
{
    ArrayList<pharmacy> data;
    LayoutInflater inflater;
    
    public ListAdapter(Context context, ArrayList<pharmacy> data)
    {
        inflater = LayoutInflater.from(context);
        this.data = data;
    }
    
    public int getCount()
    {
        return data.size();
    }

    public Object getItem(int position)
    {
        return data.get(position);
    }

    public long getItemId(int position)
    {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
        pharmacy pharm = (pharmacy) getItem(position);
        
        if (convertView == null)
        {
            convertView = inflater.inflate(R.layout.pharmrow, null);
        }
        
        ImageView image = (ImageView) convertView.findViewById(R.id.defImg);
        TextView nTv = (TextView) convertView.findViewById(R.id.nameTv);
        TextView aTv = (TextView) convertView.findViewById(R.id.addTv);
        // Both branches are needed because a recycled row keeps whatever visibility its previous
        // pharmacy set. GONE also frees the image's space in the row.
        if (pharm.isDefault)
        {
            image.setVisibility(View.VISIBLE);
        }
        else
        {
            image.setVisibility(View.GONE);
        }
        nTv.setText(pharm.name);
        aTv.setText(pharm.address + "\r\n" + pharm.phone);
        
        return convertView;
    }

}
